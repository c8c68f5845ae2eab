/*
 * Stops JourneyMap's WorldIdData from giving up when its platform service returns no server or
 * throws. Both redirects below send the constructor's getServer call and the static get() call to
 * one shared resolver. The resolver tries four sources in a fixed order and returns the first
 * MinecraftServer it finds: the platform service, JourneyMap's own instance, NeoForge's
 * ServerLifecycleHooks, and then the client's singleplayer server. It returns null only when every
 * source fails.
 */
package net.alrinix.crcore.neoforge.mixin.journeymapfix;

import journeymap.api.services.CommonPlatformService;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "journeymap.common.nbt.WorldIdData", remap = false)
abstract class WorldIdDataMixin {

    // Guard for the constructor's getServer call site.
    @Redirect(method = "<init>()V", at = @At(value = "INVOKE", target = "Ljourneymap/api/services/CommonPlatformService;getServer()Lnet/minecraft/server/MinecraftServer;"))
    private MinecraftServer crcore$safeGetServerInCtor(CommonPlatformService service) {
        return crcore$resolveServer(service);
    }

    // Same guard for static factory path.
    @Redirect(method = "get()Ljourneymap/common/nbt/WorldIdData;", at = @At(value = "INVOKE", target = "Ljourneymap/api/services/CommonPlatformService;getServer()Lnet/minecraft/server/MinecraftServer;"))
    private static MinecraftServer crcore$safeGetServer(CommonPlatformService service) {
        return crcore$resolveServer(service);
    }

    /**
     * Each step catches Throwable, so a failing source never stops the later ones from being
     * tried.
     */
    private static MinecraftServer crcore$resolveServer(CommonPlatformService service) {
        if (service != null) {
            try {
                MinecraftServer resolved = service.getServer();
                if (resolved != null) return resolved;
            } catch (Throwable ignored) {
                // Fall through to alternate sources for singleplayer/front-end states.
            }
        }

        try {
            // The lookup is done by reflection, so there is no compile-time dependency on this
            // class. A missing class or method throws, and the catch skips the step.
            Class<?> journeymapClass = Class.forName("journeymap.common.Journeymap");
            Object instance = journeymapClass.getMethod("getInstance").invoke(null);
            if (instance != null) {
                Object server = journeymapClass.getMethod("getServer").invoke(instance);
                if (server instanceof MinecraftServer minecraftServer) {
                    return minecraftServer;
                }
            }
        } catch (Throwable ignored) {
            // Continue with platform fallbacks.
        }

        try {
            Class<?> lifecycleHooks = Class.forName("net.neoforged.neoforge.server.ServerLifecycleHooks");
            // getCurrentServer is static, hence invoke(null). The instanceof check also rejects a
            // null result.
            Object server = lifecycleHooks.getMethod("getCurrentServer").invoke(null);
            if (server instanceof MinecraftServer minecraftServer) {
                return minecraftServer;
            }
        } catch (Throwable ignored) {
            // Continue with client-side fallback.
        }

        try {
            // On a dedicated server this client class is absent. Class.forName then throws and the
            // catch returns null.
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            Object minecraft = minecraftClass.getMethod("getInstance").invoke(null);
            // This is the last source, so a miss returns null directly instead of falling through.
            if (minecraft == null) return null;

            Object server = minecraftClass.getMethod("getSingleplayerServer").invoke(minecraft);
            if (!(server instanceof MinecraftServer minecraftServer)) return null;
            return minecraftServer;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
