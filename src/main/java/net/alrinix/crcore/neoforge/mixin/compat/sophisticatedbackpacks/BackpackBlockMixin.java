/*
 * Stops players from interacting with backpack blocks by hooking three entry points at their head:
 * the static RightClickBlock handler playerInteract, useWithoutItem and useItemOn. Each hook
 * applies the same gate: only a ServerPlayer is checked, and the interaction is refused only when
 * RealmsWorldAccess.isRestricted is true and canBypassRestrictions is false. Client-side players
 * therefore fall through to the original code, and the refusal is decided on the server.
 */
package net.alrinix.crcore.neoforge.mixin.compat.sophisticatedbackpacks;

import net.alrinix.crcore.realmsworld.RealmsWorldAccess;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackBlock")
public abstract class BackpackBlockMixin {

    @Inject(
        method = "playerInteract",
        at = @At("HEAD"),
        cancellable = true
    )
    private static void crcore$blockBackpackShiftPickup(
        PlayerInteractEvent.RightClickBlock event,
        CallbackInfo ci
    ) {
        // Non-server players and any other entity leave the event untouched.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        if (!RealmsWorldAccess.isRestricted(player)) return;
        // A restricted player for whom the bypass check returns true continues into the original
        // handler.
        if (RealmsWorldAccess.canBypassRestrictions(player)) return;

        // Marking the event canceled with a FAIL result tells NeoForge to abort this click, while
        // ci.cancel() separately skips the rest of playerInteract itself; both are needed because
        // the event and the method body are distinct.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        ci.cancel();
    }

    @Inject(
        method = "useWithoutItem",
        at = @At("HEAD"),
        cancellable = true
    )
    private void crcore$blockBackpackInteraction(
        BlockState state,
        Level level,
        BlockPos pos,
        Player player,
        BlockHitResult hit,
        CallbackInfoReturnable<InteractionResult> cir
    ) {
        // The instanceof test rejects client-side players, so this hook only acts on the server.
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        if (!RealmsWorldAccess.isRestricted(serverPlayer)) return;
        if (RealmsWorldAccess.canBypassRestrictions(serverPlayer)) return;

        // Setting FAIL cancels the callback, so the original useWithoutItem body never runs for a
        // restricted player.
        cir.setReturnValue(InteractionResult.FAIL);
    }

    @Inject(
        method = "useItemOn",
        at = @At("HEAD"),
        cancellable = true
    )
    private void crcore$blockBackpackItemInteraction(
        ItemStack stack,
        BlockState state,
        Level level,
        BlockPos pos,
        Player player,
        InteractionHand hand,
        BlockHitResult hit,
        CallbackInfoReturnable<ItemInteractionResult> cir
    ) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        if (!RealmsWorldAccess.isRestricted(serverPlayer)) return;
        if (RealmsWorldAccess.canBypassRestrictions(serverPlayer)) return;

        // useItemOn returns ItemInteractionResult rather than InteractionResult, hence the
        // separate FAIL constant; the gate is the same as in the other two hooks.
        cir.setReturnValue(ItemInteractionResult.FAIL);
    }
}
