/*
 * Lets Mega Evolution count as available when the user wears either of two accessories, on top of
 * Mega Showdown's own gimmick check. It runs after hasGimmick returns and can only turn a false
 * result into true.
 */
package net.alrinix.crcore.mixin.megashowdown;

import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.github.yajatkaul.mega_showdown.gimmick.GimmickTurnCheck;

import net.alrinix.crcore.compat.megashowdown.MegaShowdownCompat;
import net.alrinix.crcore.compat.megashowdown.RamHornsMegaShowdownCompat;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = GimmickTurnCheck.class, remap = false)
public class GimmickTurnCheckMixin {
    @Inject(
        method = "hasGimmick",
        at = @At("RETURN"),
        cancellable = true
    )
    private static void crcore$allowMegaWithGlasses(
        ShowdownMoveset.Gimmick gimmick,
        LivingEntity user,
        CallbackInfoReturnable<Boolean> cir
    ) {
        // A true result from the original check is kept as is.
        if (Boolean.TRUE.equals(cir.getReturnValue())) {
            return;
        }

        // Other gimmicks keep their original answer. The glasses check runs first, and the horns
        // check runs only when it fails.
        if (gimmick == ShowdownMoveset.Gimmick.MEGA_EVOLUTION &&
            (MegaShowdownCompat.hasCoolestGlassesEquipped(user) || RamHornsMegaShowdownCompat.hasRamHornsEquipped(user))) {
            cir.setReturnValue(true);
        }
    }
}
