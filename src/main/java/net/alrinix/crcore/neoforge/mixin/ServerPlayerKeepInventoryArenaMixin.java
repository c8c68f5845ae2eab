/*
 * Keeps a player's inventory, experience and score when they die in an arena dimension, by copying
 * them from the old player after vanilla's respawn copy has finished.
 */
package net.alrinix.crcore.neoforge.mixin;

import net.alrinix.crcore.arena.ArenaDimensionManager;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerKeepInventoryArenaMixin {
    @Inject(method = "restoreFrom", at = @At("TAIL"))
    private void crcore$restoreArenaInventory(ServerPlayer that, boolean keepEverything, CallbackInfo ci) {
        ServerPlayer self = (ServerPlayer) (Object) this;
        // keepEverything is true for non-death copies, which vanilla already copies in full. The
        // dimension checked is the one the old player died in.
        if (keepEverything || !ArenaDimensionManager.isArenaDimension(that.serverLevel())) {
            return;
        }

        // Dying in an arena keeps inventory and experience
        self.getInventory().replaceWith(that.getInventory());
        self.experienceLevel = that.experienceLevel;
        self.totalExperience = that.totalExperience;
        self.experienceProgress = that.experienceProgress;
        self.setScore(that.getScore());
    }
}
