/*
 * Declares the mod's menu types through a deferred register under the "cobblemonrealms" namespace.
 * CobblemonRealmsCoreNeoForge attaches MENUS to the mod bus at construction and later copies
 * REALMSCOIN_CONVERT into RealmsCoinConvertMenu.TYPE.
 */
package net.alrinix.crcore.neoforge;

import net.alrinix.crcore.client.shop.ShopMenu;
import net.alrinix.crcore.realmscoin.RealmsCoinConvertMenu;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class RealmsCoinNeoForge {

    /**
     * Holds the menu entries until the mod bus fills the menu registry; it has no effect unless
     * register is called on that bus.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(BuiltInRegistries.MENU, "cobblemonrealms");

    /**
     * Calling get() on this holder fails before registration has run.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<RealmsCoinConvertMenu>> REALMSCOIN_CONVERT =
            MENUS.register("realmscoin_convert", () ->
                    new MenuType<>(RealmsCoinConvertMenu::new, FeatureFlags.DEFAULT_FLAGS)
            );

    /**
     * Both menus use the default feature flags, so neither is tied to an experimental feature set.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ShopMenu>> POKESTORE_MENU =
            MENUS.register("pokestore", () ->
                    new MenuType<>(ShopMenu::new, FeatureFlags.DEFAULT_FLAGS)
            );

    /**
     * Private constructor: the class only holds static registry fields.
     */
    private RealmsCoinNeoForge() {
    }
}
