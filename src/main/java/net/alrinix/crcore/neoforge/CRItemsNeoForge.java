/*
 * Declares the mod's items for NeoForge deferred registration under cobblemonrealms;
 * CRBlocksNeoForge also adds its block items to this register. Each supplier builds its item only
 * when the register fires, so the fields must be read through get() after that.
 */
package net.alrinix.crcore.neoforge;

import java.util.function.Supplier;

import net.alrinix.crcore.item.CoolestGlassesItem;
import net.alrinix.crcore.item.RamHornsItem;
import net.alrinix.crcore.item.RealmsCoinItem;
import net.alrinix.crcore.item.TrainerSprintShoesItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CRItemsNeoForge {
    private CRItemsNeoForge() {
    }

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("cobblemonrealms");

    /**
     * Wearables are capped at one per stack.
     */
    public static final Supplier<Item> COOLEST_GLASSES = ITEMS.register(
        "1coolest_glasses",
        () -> new CoolestGlassesItem(new Item.Properties().stacksTo(1))
    );

    public static final Supplier<Item> RAM_HORNS = ITEMS.register(
        "ram_horns",
        () -> new RamHornsItem(new Item.Properties().stacksTo(1))
    );

    public static final Supplier<Item> TRAINER_SPRINT_SHOES = ITEMS.register(
        "trainer_sprint_shoes",
        () -> new TrainerSprintShoesItem(new Item.Properties().stacksTo(1))
    );

    /**
     * Both coin kinds share RealmsCoinItem and stack to 64, differing only in registry id.
     */
    public static final Supplier<Item> REALMS_COIN = ITEMS.register(
        "realms_coin",
        () -> new RealmsCoinItem(new Item.Properties().stacksTo(64))
    );

    public static final Supplier<Item> CORRUPTED_REALMS_COIN = ITEMS.register(
        "corrupted_realms_coin",
        () -> new RealmsCoinItem(new Item.Properties().stacksTo(64))
    );
}
