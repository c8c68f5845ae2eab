/*
 * Filters incoming use and interact packets from Realms World players before the vanilla handlers
 * process them. Each injection runs at HEAD and cancels the packet, so no vanilla handling happens
 * for it at all. The two helpers are shared. One tells whether the player is in the Realms World.
 * The other tells whether the player can bypass or holds an allowed item in either hand. Block
 * use, item use and entity interaction each check these in their own order.
 */
package net.alrinix.crcore.neoforge.mixin;

import net.alrinix.crcore.realmsworld.RealmsWorldAccess;
import net.alrinix.crcore.realmsworld.RealmsWorldManager;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Packet-layer enforcement for restricted item/block/entity usage in the Realms World.
 *
 * Exempt from restrictions:
 * - Players that can bypass Realms World restrictions
 * - Players holding an allowed restricted item in either hand
 */
@Mixin(value = ServerGamePacketListenerImpl.class, priority = 2000)
public abstract class ServerGamePacketListenerImplMixin {

    /**
     * The listener's player field, read directly; it is null-checked before use.
     */
    @Shadow public ServerPlayer player;

    /**
     * False when the player is null, so every handler returns early and leaves vanilla untouched
     * in that case.
     */
    private boolean crcore$isInRealmsWorld() {
        return player != null
                && player.level().dimension().equals(RealmsWorldManager.REALMS_WORLD_KEY);
    }

    /**
     * Either hand counts, so an allowed item in the off hand also exempts a main-hand action.
     */
    private boolean crcore$canUseRestrictedItem() {
        if (player == null) return false;
        if (RealmsWorldAccess.canBypassRestrictions(player)) return true;

        ItemStack mainHand = player.getMainHandItem();
        ItemStack offHand = player.getOffhandItem();
        return RealmsWorldAccess.isAllowedRestrictedItem(mainHand) || RealmsWorldAccess.isAllowedRestrictedItem(offHand);
    }

    /**
     * Order matters here. Spawn-crop protection cancels first, then always-allowed blocks pass
     * before any item check. The off-hand door and trapdoor cancel comes after the item exemption,
     * so bypassing players and those holding an allowed item are not affected by it.
     */
    @Inject(method = "handleUseItemOn", at = @At("HEAD"), cancellable = true)
    private void crcore$blockRestrictedUseItemOn(ServerboundUseItemOnPacket packet, CallbackInfo ci) {
        if (!crcore$isInRealmsWorld()) return;
        if (player != null && RealmsWorldAccess.isProtectedSpawnCropInteraction(player.serverLevel(), packet.getHitResult().getBlockPos())) {
            ci.cancel();
            return;
        }
        if (player != null && RealmsWorldAccess.isAlwaysAllowedBlockInteraction(player.serverLevel(), packet.getHitResult().getBlockPos())) {
            return;
        }
        if (crcore$canUseRestrictedItem()) return;
        if (player != null && packet.getHand() == InteractionHand.OFF_HAND
                && RealmsWorldAccess.isDoorOrTrapdoorInteraction(player.serverLevel(), packet.getHitResult().getBlockPos())) {
            ci.cancel();
            return;
        }
        if (player != null && RealmsWorldAccess.isAllowedRestrictedBlockInteraction(player.serverLevel(), packet.getHitResult().getBlockPos())) return;
        if (player != null && RealmsWorldAccess.canHarvestRestrictedCrop(player.serverLevel(), packet.getHitResult().getBlockPos())) return;
        ci.cancel();
    }

    /**
     * Only stacks flagged as protected are filtered; any other item use passes straight to
     * vanilla.
     */
    @Inject(method = "handleUseItem", at = @At("HEAD"), cancellable = true)
    private void crcore$blockRestrictedUseItem(ServerboundUseItemPacket packet, CallbackInfo ci) {
        if (!crcore$isInRealmsWorld()) return;
        if (player != null) {
            ItemStack stack = player.getItemInHand(packet.getHand());
            if (!RealmsWorldAccess.isProtectedRestrictedItem(stack)) return;
        }
        // With a null player the item check is skipped, and this helper returns false, so the
        // packet is cancelled.
        if (crcore$canUseRestrictedItem()) return;
        ci.cancel();
    }

    @Inject(method = "handleInteract", at = @At("HEAD"), cancellable = true)
    private void crcore$blockRestrictedEntityInteract(ServerboundInteractPacket packet, CallbackInfo ci) {
        if (!crcore$isInRealmsWorld()) return;
        // The player is known to be non-null here, because crcore$isInRealmsWorld returned true.
        if (RealmsWorldAccess.canBypassRestrictions(player)) return;
        Entity target = packet.getTarget(player.serverLevel());
        if (RealmsWorldAccess.isAlwaysAllowedEntityInteraction(target)) return;
        if (RealmsWorldAccess.isAllowedEntityInteraction(target)) return;
        ci.cancel();
    }

}
