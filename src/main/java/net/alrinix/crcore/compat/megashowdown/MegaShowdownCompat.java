/*
 * Reports whether a living entity holds or wears the item registered under the cobblemonrealms id
 * "1coolest_glasses". The item is looked up in the item registry on every check. The check tries
 * the main hand, then the off hand, then every stack the Accessories API reports as equipped, and
 * returns at the first match.
 */
package net.alrinix.crcore.compat.megashowdown;

import io.wispforest.accessories.api.AccessoriesCapability;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class MegaShowdownCompat {

    private MegaShowdownCompat() {}

    private static final ResourceLocation COOLEST_GLASSES_RL =
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "1coolest_glasses");
    private static final ResourceLocation RAM_HORNS_RL =
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "ram_horns");

    private static Item resolveCoolestGlassesItem() {
        // No lookup result is cached, so the item is resolved again for each stack tested.
        return BuiltInRegistries.ITEM.get(COOLEST_GLASSES_RL);
    }

    private static Item resolveRamHornsItem() {
        return BuiltInRegistries.ITEM.get(RAM_HORNS_RL);
    }

    private static boolean isCoolestGlasses(ItemStack stack) {
        // Null or empty stacks never match, which covers empty hands and empty accessory slots.
        if (stack == null || stack.isEmpty()) return false;
        Item target = resolveCoolestGlassesItem();
        if (target == null) return false;
        return stack.is(target);
    }

    private static boolean isRamHorns(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        Item target = resolveRamHornsItem();
        if (target == null) return false;
        return stack.is(target);
    }

    public static boolean hasCoolestGlassesEquipped(LivingEntity user) {
        if (user == null) return false;

        // Hands are checked before the accessories lookup, so a held item short-circuits it.
        if (isCoolestGlasses(user.getMainHandItem())) return true;

        if (isCoolestGlasses(user.getOffhandItem())) return true;

        var capability = AccessoriesCapability.get(user);
        // An entity whose accessories lookup yields null can only match through its hands.
        if (capability == null) return false;

        // A single matching accessory stack in any slot is enough.
        return capability.getAllEquipped().stream()
                .anyMatch(entry -> isCoolestGlasses(entry.stack()));
    }
}
