/*
 * Takes over CobbleSafari's dungeon teleport fee refund whenever the wallet fee compat applies.
 * The refund is paid through the wallet and the original refundFee is cancelled. Otherwise the
 * original refund runs unchanged.
 */
package net.alrinix.crcore.neoforge.mixin.compat.cobblesafari;

import maxigregrze.cobblesafari.compat.EntryFeeHelper;

import net.alrinix.crcore.compat.CobbleSafariWalletFeeCompat;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "maxigregrze.cobblesafari.dungeon.DungeonTpAcceptHandler", remap = false)
public abstract class DungeonTpAcceptHandlerMixin {

    @Inject(method = "refundFee(Lnet/minecraft/server/level/ServerPlayer;Lmaxigregrze/cobblesafari/compat/EntryFeeHelper$FeeType;Ljava/lang/String;I)V", at = @At("HEAD"), cancellable = true)
    private static void crcore$refundWalletFee(ServerPlayer player, EntryFeeHelper.FeeType feeType, String feeItem, int feeAmount, CallbackInfo ci) {
        // Passes true as the enable flag because refundFee has no such argument. Here only
        // feeAmount reaches the wallet, while feeType and feeItem are ignored.
        if (!CobbleSafariWalletFeeCompat.shouldUseWalletFee(true)) {
            return;
        }

        CobbleSafariWalletFeeCompat.refund(player, feeAmount);
        ci.cancel();
    }
}
