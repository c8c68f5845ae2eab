/*
 * Blocks use of backpack items, both on a block (useOn) and in the air (use), for server players
 * whom RealmsWorldAccess reports as restricted and who cannot bypass. Both hooks run at HEAD and
 * replace the return value with a failure, which cancels the original method. Players failing
 * either check, and all client-side players, reach the original code unchanged.
 */
package net.alrinix.crcore.neoforge.mixin.compat.sophisticatedbackpacks;

import net.alrinix.crcore.realmsworld.RealmsWorldAccess;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackItem")
public abstract class BackpackItemMixin {

    @Inject(
        method = "useOn",
        at = @At("HEAD"),
        cancellable = true
    )
    private void crcore$blockBackpackUseOn(
        UseOnContext context,
        CallbackInfoReturnable<InteractionResult> cir
    ) {
        // getPlayer() can be null for this context; the instanceof test below rejects null as well
        // as client players.
        Player player = context.getPlayer();
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        if (!RealmsWorldAccess.isRestricted(serverPlayer)) return;
        if (RealmsWorldAccess.canBypassRestrictions(serverPlayer)) return;

        cir.setReturnValue(InteractionResult.FAIL);
    }

    @Inject(
        method = "use",
        at = @At("HEAD"),
        cancellable = true
    )
    private void crcore$blockBackpackUse(
        Level level,
        Player player,
        InteractionHand hand,
        CallbackInfoReturnable<InteractionResultHolder<ItemStack>> cir
    ) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        if (!RealmsWorldAccess.isRestricted(serverPlayer)) return;
        if (RealmsWorldAccess.canBypassRestrictions(serverPlayer)) return;

        // The fail holder wraps the stack still in the used hand, so the item is returned as it
        // was.
        cir.setReturnValue(InteractionResultHolder.fail(player.getItemInHand(hand)));
    }
}
