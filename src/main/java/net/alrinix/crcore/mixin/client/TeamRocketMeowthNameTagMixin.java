/*
 * Moves the Team Rocket Meowth NPC's nametag. It pushes a pose and shifts it 0.40 along Y at the
 * start of renderNameTag, then pops that pose when the method returns. Both hooks run the same
 * check, so each push is matched by one pop, and other entities' nametags are untouched.
 */
package net.alrinix.crcore.mixin.client;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.alrinix.crcore.pokemon.TeamRocketMeowthNpc;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderer.class)
public abstract class TeamRocketMeowthNameTagMixin {
    @Inject(method = "renderNameTag", at = @At("HEAD"))
    private void crcore$pushLowerTeamRocketMeowthNameTag(
        Entity entity,
        Component displayName,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        int packedLight,
        float partialTick,
        CallbackInfo ci
    ) {
        // Same test as the pop hook; if the two disagreed, the pose stack would be left
        // unbalanced.
        if (isTeamRocketMeowthNpc(entity)) {
            poseStack.pushPose();
            // Offset only this NPC's nametag; the hitbox is left unchanged.
            poseStack.translate(0.0D, 0.40D, 0.0D);
        }
    }

    @Inject(method = "renderNameTag", at = @At("RETURN"))
    private void crcore$popLowerTeamRocketMeowthNameTag(
        Entity entity,
        Component displayName,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        int packedLight,
        float partialTick,
        CallbackInfo ci
    ) {
        if (isTeamRocketMeowthNpc(entity)) {
            poseStack.popPose();
        }
    }

    private static boolean isTeamRocketMeowthNpc(Entity entity) {
        // The type check runs first, so the Meowth lookup only sees NPC entities.
        return entity instanceof NPCEntity
            && TeamRocketMeowthNpc.isTeamRocketMeowth(entity);
    }
}
