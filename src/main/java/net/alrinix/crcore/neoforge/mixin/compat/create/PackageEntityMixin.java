/*
 * Hooks Create's package entity in two places. Each tick reports the entity to RealmsWorldManager.
 * Right-clicking fails for server players who are under realms world restrictions and lack bypass
 * rights, and every other interaction falls through to the original method.
 */
package net.alrinix.crcore.neoforge.mixin.compat.create;

import net.alrinix.crcore.realmsworld.RealmsWorldAccess;
import net.alrinix.crcore.realmsworld.RealmsWorldManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.simibubi.create.content.logistics.box.PackageEntity")
public abstract class PackageEntityMixin {

	@Inject(method = "tick", at = @At("HEAD"))
	private void crcore$trackPackageInRealmsWorld(CallbackInfo ci) {
		// Runs at the head of every tick in any dimension; the manager decides what to do with the
		// entity.
		RealmsWorldManager.trackCreatePackageEntity((Entity) (Object) this);
	}

	@Inject(method = "interact", at = @At("HEAD"), cancellable = true)
	private void crcore$blockPackageInteractInRealmsWorld(Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return;
		}

		if (!RealmsWorldAccess.isRestricted(serverPlayer)) {
			return;
		}

		if (RealmsWorldAccess.canBypassRestrictions(serverPlayer)) {
			return;
		}

		// Only server players get this far, so a client-side call of interact is never cancelled
		// here.
		cir.setReturnValue(InteractionResult.FAIL);
	}
}
