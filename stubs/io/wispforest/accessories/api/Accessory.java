// Stand-in for Accessories' Accessory: an item's behaviour while worn in an accessory slot.
package io.wispforest.accessories.api;

import io.wispforest.accessories.api.attributes.AccessoryAttributeBuilder;
import io.wispforest.accessories.api.slot.SlotReference;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;

public interface Accessory {
    default void getDynamicModifiers(ItemStack stack, SlotReference reference, AccessoryAttributeBuilder builder) {}

    default boolean canEquip(ItemStack stack, SlotReference reference) { return true; }

    default DropRule getDropRule(ItemStack stack, SlotReference reference, DamageSource source) { return DropRule.DEFAULT; }
}
