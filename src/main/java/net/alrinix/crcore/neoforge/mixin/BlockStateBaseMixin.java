/*
 * Stops block use in the Realms World at the block-state level, for server players only. Both
 * handlers run the same chain. A protected spawn crop always fails, even for players who can
 * bypass. After that, the first check that passes returns and lets vanilla run: bypass, an
 * always-allowed block, an allowed item (item use only), an allowed restricted block, or a
 * harvestable restricted crop. If none passes, the result is FAIL, which stops the vanilla block
 * logic.
 */
package net.alrinix.crcore.neoforge.mixin;

import net.alrinix.crcore.realmsworld.RealmsWorldAccess;
import net.alrinix.crcore.realmsworld.RealmsWorldManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Blocks restricted block interaction in the Realms World.
 *
 * Exempt from restrictions:
 * - Players that can bypass Realms World restrictions
 * - Players using an allowed restricted item
 */
@Mixin(value = BlockBehaviour.BlockStateBase.class, priority = 2000)
public abstract class BlockStateBaseMixin {

    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void crcore$blockRestrictedUseItemOn(ItemStack stack, Level level, Player player,
            InteractionHand hand, BlockHitResult hitResult,
            CallbackInfoReturnable<ItemInteractionResult> cir) {
        // Client-side players return at once, so prediction on the client is never blocked here.
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        if (!serverPlayer.level().dimension().equals(RealmsWorldManager.REALMS_WORLD_KEY)) return;

        // Checked before the bypass test, so the spawn-crop protection also holds for players who
        // can bypass.
        if (RealmsWorldAccess.isProtectedSpawnCropInteraction(level, hitResult.getBlockPos())) {
            cir.setReturnValue(ItemInteractionResult.FAIL);
            return;
        }

        if (RealmsWorldAccess.canBypassRestrictions(serverPlayer)) return;
        if (RealmsWorldAccess.isAlwaysAllowedBlockInteraction(level, hitResult.getBlockPos())) return;
        if (RealmsWorldAccess.isAllowedRestrictedItem(stack)) return;
        if (RealmsWorldAccess.isAllowedRestrictedBlockInteraction(level, hitResult.getBlockPos())) return;
        if (RealmsWorldAccess.canHarvestRestrictedCrop(level, hitResult.getBlockPos())) return;

        // Setting a return value at HEAD cancels the vanilla method, so the block's own behavior
        // never runs.
        cir.setReturnValue(ItemInteractionResult.FAIL);
    }

    /**
     * Same chain as for item use, minus the allowed-item check, since no stack is involved.
     */
    @Inject(method = "useWithoutItem", at = @At("HEAD"), cancellable = true)
    private void crcore$blockRestrictedUseWithoutItem(Level level, Player player,
            BlockHitResult hitResult, CallbackInfoReturnable<InteractionResult> cir) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        if (!serverPlayer.level().dimension().equals(RealmsWorldManager.REALMS_WORLD_KEY)) return;

        if (RealmsWorldAccess.isProtectedSpawnCropInteraction(level, hitResult.getBlockPos())) {
            cir.setReturnValue(InteractionResult.FAIL);
            return;
        }

        if (RealmsWorldAccess.canBypassRestrictions(serverPlayer)) return;
        if (RealmsWorldAccess.isAlwaysAllowedBlockInteraction(level, hitResult.getBlockPos())) return;
        if (RealmsWorldAccess.isAllowedRestrictedBlockInteraction(level, hitResult.getBlockPos())) return;
        if (RealmsWorldAccess.canHarvestRestrictedCrop(level, hitResult.getBlockPos())) return;

        cir.setReturnValue(InteractionResult.FAIL);
    }
}
