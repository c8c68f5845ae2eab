/*
 * Disables both kinds of right-click on the fruit basket block whenever the level is the realms
 * world, regardless of which player acts. Both hooks call crcore$isRealmsWorld with the level
 * argument and, on true, set FAIL, which cancels the original method; otherwise they return and
 * the block behaves normally. Unlike the backpack mixins, no per-player restriction or bypass is
 * checked.
 */
package net.alrinix.crcore.neoforge.mixin.cookingforblockheads;

import net.alrinix.crcore.realmsworld.RealmsWorldManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.blay09.mods.cookingforblockheads.block.FruitBasketBlock")
public abstract class FruitBasketBlockMixin {

    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void crcore$blockFruitBasketItemInteraction(
        ItemStack stack,
        BlockState state,
        Level level,
        BlockPos pos,
        Player player,
        InteractionHand hand,
        BlockHitResult hit,
        CallbackInfoReturnable<ItemInteractionResult> cir
    ) {
        // This hook fires for item-in-hand clicks; the next one covers empty-hand clicks, so both
        // paths must be blocked.
        if (!crcore$isRealmsWorld(level)) return;
        cir.setReturnValue(ItemInteractionResult.FAIL);
    }

    @Inject(method = "useWithoutItem", at = @At("HEAD"), cancellable = true)
    private void crcore$blockFruitBasketInteraction(
        BlockState state,
        Level level,
        BlockPos pos,
        Player player,
        BlockHitResult hit,
        CallbackInfoReturnable<InteractionResult> cir
    ) {
        if (!crcore$isRealmsWorld(level)) return;
        cir.setReturnValue(InteractionResult.FAIL);
    }

    /**
     * A level matches if its dimension key equals RealmsWorldManager.REALMS_WORLD_KEY, or if its
     * dimension id path is realms_world under any namespace, so somemod:realms_world also counts;
     * a null level never matches.
     */
    private static boolean crcore$isRealmsWorld(Level level) {
        if (level == null) return false;
        // The exact key comparison comes first; the path comparison below is the broader fallback.
        if (level.dimension().equals(RealmsWorldManager.REALMS_WORLD_KEY)) return true;

        ResourceLocation dimId = level.dimension().location();
        return "realms_world".equals(dimId.getPath());
    }
}
