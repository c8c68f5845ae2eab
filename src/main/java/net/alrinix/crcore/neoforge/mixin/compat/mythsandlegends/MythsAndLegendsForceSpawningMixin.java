/*
 * Intercepts the target class's forceSpawnInternal at its head and, when
 * MythsAndLegendsForceSpawnCompat.hasLegacySpawnBucketApi() returns false, supplies the compat
 * class's forceSpawn result as the method's return value. When that check returns true, the
 * injector returns without touching the callback, so the original method runs unchanged. @Pseudo
 * lets the mixin be declared against a class named only by string.
 */
package net.alrinix.crcore.neoforge.mixin.compat.mythsandlegends;

import net.alrinix.crcore.neoforge.compat.mythsandlegends.MythsAndLegendsForceSpawnCompat;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.github.d0ctorleon.mythsandlegends.utils.ForceSpawningUtils", remap = false)
abstract class MythsAndLegendsForceSpawningMixin {
    @Inject(
            method = "forceSpawnInternal",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void crcore$adaptForceSpawnToCurrentCobblemon(
            Level world,
            ServerPlayer player,
            String keyItemIdentifierPath,
            boolean consumeVoucher,
            boolean ignoreCooldown,
            CommandSourceStack feedbackSource,
            ItemStack itemStackUsed,
            CallbackInfoReturnable<InteractionResult> cir
    ) {
        // The original body is replaced only when the legacy check fails; a true result leaves the
        // callback untouched.
        if (!MythsAndLegendsForceSpawnCompat.hasLegacySpawnBucketApi()) {
            // All seven original arguments pass through in the same order, and setting a return
            // value on a cancellable callback also cancels it, so none of the original body runs
            // on this path.
            cir.setReturnValue(
                    MythsAndLegendsForceSpawnCompat.forceSpawn(
                            world,
                            player,
                            keyItemIdentifierPath,
                            consumeVoucher,
                            ignoreCooldown,
                            feedbackSource,
                            itemStackUsed
                    )
            );
        }
    }
}
