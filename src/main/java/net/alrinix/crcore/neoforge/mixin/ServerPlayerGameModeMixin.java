/*
 * Enforces Realms World rules on the server's block-use entry point, before the per-block checks.
 * A protected spawn crop fails for everyone, then players who can bypass pass untouched. For
 * always-allowed blocks, the method runs the block interaction itself and maps the result, instead
 * of letting vanilla decide. Other blocks pass for an allowed item, an allowed restricted block or
 * a harvestable restricted crop, and otherwise return FAIL.
 */
package net.alrinix.crcore.neoforge.mixin;

import net.alrinix.crcore.realmsworld.RealmsWorldAccess;
import net.alrinix.crcore.realmsworld.RealmsWorldManager;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Server-authoritative block interaction enforcement for Realms World.
 *
 * Exempt from restrictions:
 * - Players that can bypass Realms World restrictions
 * - Players using an allowed restricted item
 */
@Mixin(value = ServerPlayerGameMode.class, priority = 2000)
public abstract class ServerPlayerGameModeMixin {

    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void crcore$blockRestrictedUseItemOn(ServerPlayer player, Level level, ItemStack stack,
            InteractionHand hand, BlockHitResult hitResult,
            CallbackInfoReturnable<InteractionResult> cir) {
        // The player parameter is already a ServerPlayer, so only the dimension needs checking.
        if (!player.level().dimension().equals(RealmsWorldManager.REALMS_WORLD_KEY)) return;

        if (RealmsWorldAccess.isProtectedSpawnCropInteraction(level, hitResult.getBlockPos())) {
            cir.setReturnValue(InteractionResult.FAIL);
            return;
        }

        if (RealmsWorldAccess.canBypassRestrictions(player)) return;
        if (RealmsWorldAccess.isAlwaysAllowedBlockInteraction(level, hitResult.getBlockPos())) {
            // Spectators and sneaking players holding an item keep the normal game-mode and sneak handling
            if (player.isSpectator() || player.isShiftKeyDown()
                    && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty())) return;
            // Run the block interaction directly so always-allowed blocks work regardless of later checks
            BlockPos pos = hitResult.getBlockPos();
            BlockState state = level.getBlockState(pos);
            ItemInteractionResult result = state.useItemOn(stack, level, player, hand, hitResult);
            // Result mapping: a consuming result returns its InteractionResult, and FAIL returns
            // FAIL. PASS_TO_DEFAULT_BLOCK_INTERACTION falls through to the block's item-less use.
            // Any other result sets nothing, so the vanilla method continues.
            if (result.consumesAction()) {
                cir.setReturnValue(result.result());
            } else if (result == ItemInteractionResult.FAIL) {
                cir.setReturnValue(InteractionResult.FAIL);
            } else if (result == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                cir.setReturnValue(state.useWithoutItem(level, player, hitResult));
            }
            return;
        }
        // Reached only for blocks that are not always-allowed; each passing check leaves vanilla
        // to run normally.
        if (RealmsWorldAccess.isAllowedRestrictedItem(stack)) return;
        if (RealmsWorldAccess.isAllowedRestrictedBlockInteraction(level, hitResult.getBlockPos())) return;
        if (RealmsWorldAccess.canHarvestRestrictedCrop(level, hitResult.getBlockPos())) return;
        cir.setReturnValue(InteractionResult.FAIL);
    }

}
