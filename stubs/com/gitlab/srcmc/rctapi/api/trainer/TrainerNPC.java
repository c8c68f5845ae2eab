// Stand-in for the RCT API's TrainerNPC: a participant that is a trainer entity.
package com.gitlab.srcmc.rctapi.api.trainer;

import net.minecraft.world.entity.LivingEntity;

public record TrainerNPC(LivingEntity entity) implements Trainer {
    public LivingEntity getEntity() { return entity; }
}
