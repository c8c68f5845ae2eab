/*
 * Stops server players from trampling farmland inside the spawn hub area, as reported by
 * RealmsWorldManager.isSpawnHubArea.
 */
package net.alrinix.crcore.neoforge.mixin.vanilla;

import net.alrinix.crcore.realmsworld.RealmsWorldManager;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Priority 3000 is set above Mixin's default of 1000.
 */
@Mixin(value = FarmBlock.class, priority = 3000)
public abstract class FarmBlockMixin {

    /**
     * Cancelling at HEAD skips the whole fallOn body, not only the trample check. Non-player
     * entities are still handled normally.
     */
    @Inject(method = "fallOn", at = @At("HEAD"), cancellable = true)
    private void crcore$preventSpawnCropTrample(Level level, BlockState state, BlockPos pos, Entity entity, float fallDistance, CallbackInfo ci) {
        if (!(entity instanceof ServerPlayer)) return;
        if (!RealmsWorldManager.isSpawnHubArea(level, pos)) return;
        ci.cancel();
    }
}
