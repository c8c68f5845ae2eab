/*
 * Registers a single creative tab under cobblemonrealms that lists the mod's arena blocks, coins
 * and wearable items. Its contents come from suppliers in CRBlocksNeoForge and CRItemsNeoForge.
 * These are read only when the tab builds its display, so those entries must be registered by
 * then.
 */
package net.alrinix.crcore.neoforge;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CRCreativeTabsNeoForge {
    private CRCreativeTabsNeoForge() {
    }

    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
        DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "cobblemonrealms");

    public static final Supplier<CreativeModeTab> CRCORE_TAB = CREATIVE_TABS.register(
        "crcore",
        () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.cobblemonrealms.crcore"))
            .icon(() -> new ItemStack(CRItemsNeoForge.REALMS_COIN.get()))
            .displayItems((parameters, output) -> {
                // The order of the accept calls sets the order in which items appear in the tab. A
                // new item shows here only if it is added to this list.
                output.accept(CRBlocksNeoForge.ARENA_ENTRY_BLOCK_ITEM.get());
                output.accept(CRBlocksNeoForge.ARENA_EXIT_BLOCK_ITEM.get());
                output.accept(CRItemsNeoForge.REALMS_COIN.get());
                output.accept(CRItemsNeoForge.CORRUPTED_REALMS_COIN.get());
                output.accept(CRItemsNeoForge.COOLEST_GLASSES.get());
                output.accept(CRItemsNeoForge.RAM_HORNS.get());
                output.accept(CRItemsNeoForge.TRAINER_SPRINT_SHOES.get());
            })
            .build()
    );
}
