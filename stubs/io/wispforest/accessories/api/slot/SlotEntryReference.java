// Stand-in for Accessories' SlotEntryReference: an equipped stack and the slot it sits in.
package io.wispforest.accessories.api.slot;

import net.minecraft.world.item.ItemStack;

public record SlotEntryReference(SlotReference reference, ItemStack stack) {}
