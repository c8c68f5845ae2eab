/*
 * Lets players keep their inventory when they die in an arena dimension by skipping
 * Player.dropEquipment.
 */
package net.alrinix.crcore.neoforge.mixin.vanilla;

import net.alrinix.crcore.arena.ArenaDimensionManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class PlayerKeepInventoryArenaMixin {

    @Inject(method = "dropEquipment", at = @At("HEAD"), cancellable = true)
    private void crcore$keepArenaInventoryOnDeath(CallbackInfo ci) {
        // The pattern cast limits this to server-side players.
        if (!((Object) this instanceof ServerPlayer player)) return;
        if (!ArenaDimensionManager.isArenaDimension(player.serverLevel())) return;
        // Cancelling at HEAD means none of dropEquipment's drops happen.
        ci.cancel();
    }
}
