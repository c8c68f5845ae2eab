/*
 * Sends CobbleSafari's entry fee check and charge to the wallet compat when it applies for the
 * given enableFee flag. The wallet's boolean answer becomes the result and the original method is
 * skipped. Both hooks use the same gate, so with the same flag a check and its charge go to the
 * same backend; otherwise the original item or Cobbledollar logic runs.
 */
package net.alrinix.crcore.neoforge.mixin.compat.cobblesafari;

import net.alrinix.crcore.compat.CobbleSafariWalletFeeCompat;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "maxigregrze.cobblesafari.compat.EntryFeeHelper", remap = false)
public abstract class EntryFeeHelperMixin {

    @Inject(method = "hasEnoughForFee", at = @At("HEAD"), cancellable = true)
    private static void crcore$useWalletForFeeCheck(ServerPlayer player, boolean enableFee, String entryFeeItem, boolean useCobbledollar, int entryFeeAmount, CallbackInfoReturnable<Boolean> cir) {
        if (!CobbleSafariWalletFeeCompat.shouldUseWalletFee(enableFee)) {
            return;
        }

        // Setting a return value on this cancellable callback ends the original method, so
        // entryFeeItem and useCobbledollar are never read on this path.
        cir.setReturnValue(CobbleSafariWalletFeeCompat.hasEnough(player, entryFeeAmount));
    }

    @Inject(method = "tryChargeFee", at = @At("HEAD"), cancellable = true)
    private static void crcore$useWalletForFeeCharge(ServerPlayer player, boolean enableFee, String entryFeeItem, boolean useCobbledollar, int entryFeeAmount, CallbackInfoReturnable<Boolean> cir) {
        if (!CobbleSafariWalletFeeCompat.shouldUseWalletFee(enableFee)) {
            return;
        }

        // The wallet's result replaces the original return value as is, with the same gate as the
        // check above.
        cir.setReturnValue(CobbleSafariWalletFeeCompat.tryCharge(player, entryFeeAmount));
    }
}
