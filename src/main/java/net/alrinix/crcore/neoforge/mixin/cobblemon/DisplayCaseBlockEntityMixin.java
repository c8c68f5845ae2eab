/*
 * Cancels Cobblemon's display case item update at its head whenever the acting player stands in
 * the realms world dimension. The update returns FAIL and the original updateItem body never runs.
 * In every other dimension the method runs untouched.
 */
package net.alrinix.crcore.neoforge.mixin.cobblemon;

import com.cobblemon.mod.common.block.entity.DisplayCaseBlockEntity;

import net.alrinix.crcore.realmsworld.RealmsWorldManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DisplayCaseBlockEntity.class)
public abstract class DisplayCaseBlockEntityMixin {

    @Inject(method = "updateItem", at = @At("HEAD"), cancellable = true)
    private void crcore$blockDisplayCaseUpdate(Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
        // A null player gives a null level, which the check below treats as outside the realms
        // world, so the original update runs.
        Level level = player == null ? null : player.level();
        if (!crcore$isRealmsWorld(level)) {
            return;
        }

        cir.setReturnValue(InteractionResult.FAIL);
    }

    private static boolean crcore$isRealmsWorld(Level level) {
        if (level == null) {
            return false;
        }

        // The exact registered key matches first, and the path test below also accepts any
        // namespace whose path is realms_world.
        if (level.dimension().equals(RealmsWorldManager.REALMS_WORLD_KEY)) {
            return true;
        }

        ResourceLocation dimId = level.dimension().location();
        return "realms_world".equals(dimId.getPath());
    }
}
