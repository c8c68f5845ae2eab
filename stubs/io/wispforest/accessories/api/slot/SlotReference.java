// Stand-in for Accessories' SlotReference: one accessory slot (name and index) of an entity.
package io.wispforest.accessories.api.slot;

import net.minecraft.world.entity.LivingEntity;

public record SlotReference(LivingEntity entity, String slotName, int slot) {}
