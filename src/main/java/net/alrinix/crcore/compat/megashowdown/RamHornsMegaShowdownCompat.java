/*
 * Reports whether a living entity holds or wears the item registered under the cobblemonrealms id
 * "ram_horns". It resolves the item from the item registry on each stack test. It then checks the
 * main hand, the off hand and finally all equipped Accessories stacks, stopping at the first
 * match.
 */
package net.alrinix.crcore.compat.megashowdown;

import io.wispforest.accessories.api.AccessoriesCapability;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class RamHornsMegaShowdownCompat {

    private RamHornsMegaShowdownCompat() {}

    private static final ResourceLocation RAM_HORNS_RL =
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "ram_horns");

    private static Item resolveRamHornsItem() {
        return BuiltInRegistries.ITEM.get(RAM_HORNS_RL);
    }

    private static boolean isRamHorns(ItemStack stack) {
        // Null or empty stacks are rejected before any registry lookup.
        if (stack == null || stack.isEmpty()) return false;
        Item target = resolveRamHornsItem();
        if (target == null) return false;
        return stack.is(target);
    }

    public static boolean hasRamHornsEquipped(LivingEntity user) {
        if (user == null) return false;

        if (isRamHorns(user.getMainHandItem())) return true;

        if (isRamHorns(user.getOffhandItem())) return true;

        var capability = AccessoriesCapability.get(user);
        // A null accessories lookup means only the two hands were checked.
        if (capability == null) return false;

        return capability.getAllEquipped().stream()
                .anyMatch(entry -> isRamHorns(entry.stack()));
    }
}
