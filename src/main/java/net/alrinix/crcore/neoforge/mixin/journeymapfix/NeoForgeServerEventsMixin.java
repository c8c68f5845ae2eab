/*
 * Gates three Journeymap server event handlers by cancelling them at HEAD. The tick handler
 * records the time of the first tick in a shared static field and skips ticks for the first 15
 * seconds after it, and also whenever Services.COMMON_SERVICE is null. The entity-join handler
 * applies the same window and treats a first tick not yet recorded as still inside it. The login
 * handler checks only for a null service.
 */
package net.alrinix.crcore.neoforge.mixin.journeymapfix;

import journeymap.api.services.Services;

import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "journeymap.common.event.NeoForgeServerEvents", remap = false)
abstract class NeoForgeServerEventsMixin {

    /**
     * Grace period in milliseconds: 15000 ms is 15 s after the first observed tick.
     */
    private static final long CRCORE_STARTUP_GRACE_MS = 15000L;
    /**
     * -1 means no tick seen yet; volatile makes the tick handler's write visible to other threads
     * reading it.
     */
    private static volatile long crcore$firstServerTickAt = -1L;

    @Inject(method = "onServerTickEvent", at = @At("HEAD"), cancellable = true)
    private void crcore$skipTickWhenCommonServiceMissing(CallbackInfo ci) {
        long now = System.currentTimeMillis();
        // Only the first tick sets the timestamp; later ticks keep it.
        if (crcore$firstServerTickAt < 0L) {
            crcore$firstServerTickAt = now;
        }

        // Example: with the first tick at 1000 ms, a tick at 15999 is skipped because 14999 <
        // 15000, while a tick at 16000 runs if the service exists.
        boolean withinStartupGrace = (now - crcore$firstServerTickAt) < CRCORE_STARTUP_GRACE_MS;
        if (withinStartupGrace || Services.COMMON_SERVICE == null) {
            ci.cancel();
        }
    }

    @Inject(method = "onEntityJoinWorldEvent", at = @At("HEAD"), cancellable = true)
    private void crcore$skipJoinWhenCommonServiceMissing(EntityJoinLevelEvent event, CallbackInfo ci) {
        // Reading the volatile once into a local keeps both checks on the same value; before any
        // tick (-1), entity joins are always cancelled.
        long firstTickAt = crcore$firstServerTickAt;
        boolean withinStartupGrace = firstTickAt < 0L
            || (System.currentTimeMillis() - firstTickAt) < CRCORE_STARTUP_GRACE_MS;
        if (withinStartupGrace || Services.COMMON_SERVICE == null) {
            ci.cancel();
        }
    }

    @Inject(method = "onPlayerLoggedInEvent", at = @At("HEAD"), cancellable = true)
    private void crcore$skipLoginWhenCommonServiceMissing(PlayerEvent.PlayerLoggedInEvent event, CallbackInfo ci) {
        // Logins have no time window and are skipped only while the service is null.
        if (Services.COMMON_SERVICE == null) {
            ci.cancel();
        }
    }
}
