/*
 * Blocks flower pot interaction, with or without a held item, for server players whose current
 * level is the realms world. Both injections return FAIL before vanilla's pot logic runs.
 */
package net.alrinix.crcore.neoforge.mixin.vanilla;

import net.alrinix.crcore.realmsworld.RealmsWorldManager;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Disables flower pot interaction for players in realms_world.
 */
@Mixin(value = FlowerPotBlock.class, priority = 3000)
public abstract class FlowerPotBlockMixin {

    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void crcore$denyFlowerPotUseItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit, CallbackInfoReturnable<ItemInteractionResult> cir) {
        // Client-side players are not ServerPlayers, so the client runs vanilla logic and the
        // server's FAIL decides the outcome.
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        // This checks the player's own level, not the level parameter, and matches only the exact
        // REALMS_WORLD_KEY.
        if (!serverPlayer.level().dimension().equals(RealmsWorldManager.REALMS_WORLD_KEY)) return;
        cir.setReturnValue(ItemInteractionResult.FAIL);
    }

    /**
     * This is the empty-hand path, guarded in the same way as useItemOn above.
     */
    @Inject(method = "useWithoutItem", at = @At("HEAD"), cancellable = true)
    private void crcore$denyFlowerPotUseWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        if (!serverPlayer.level().dimension().equals(RealmsWorldManager.REALMS_WORLD_KEY)) return;
        cir.setReturnValue(InteractionResult.FAIL);
    }
}
