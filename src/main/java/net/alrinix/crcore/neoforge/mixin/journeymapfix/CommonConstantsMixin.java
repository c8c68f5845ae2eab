/*
 * Replaces the getServer call in CommonConstants.getServerConfigDir with a resolver that tries
 * four sources in order and returns the first MinecraftServer found. The sources are the platform
 * service, Journeymap.getInstance().getServer(), NeoForge's
 * ServerLifecycleHooks.getCurrentServer() and the client's singleplayer server. The last three are
 * reached by reflection, so a class absent at runtime, such as the client class on a dedicated
 * server, only moves the search on. Each failure is swallowed, and null is returned when no source
 * yields a server.
 */
package net.alrinix.crcore.neoforge.mixin.journeymapfix;

import journeymap.api.services.CommonPlatformService;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "journeymap.common.CommonConstants", remap = false)
abstract class CommonConstantsMixin {

    @Redirect(
        method = "getServerConfigDir()Ljava/lang/String;",
        at = @At(value = "INVOKE", target = "Ljourneymap/api/services/CommonPlatformService;getServer()Lnet/minecraft/server/MinecraftServer;")
    )
    private static MinecraftServer crcore$safeGetServerConfigDirServer(CommonPlatformService service) {
        // A service that throws or returns null is treated like a missing one: the next source is
        // tried.
        if (service != null) {
            try {
                MinecraftServer resolved = service.getServer();
                if (resolved != null) {
                    return resolved;
                }
            } catch (Throwable ignored) {
                // Fall through to fallback lookups.
            }
        }

        // A missing class or method, a null singleton, or a non-server result all fall through to
        // the next lookup.
        try {
            Class<?> journeymapClass = Class.forName("journeymap.common.Journeymap");
            Object instance = journeymapClass.getMethod("getInstance").invoke(null);
            if (instance != null) {
                Object server = journeymapClass.getMethod("getServer").invoke(instance);
                if (server instanceof MinecraftServer minecraftServer) {
                    return minecraftServer;
                }
            }
        } catch (Throwable ignored) {
            // Fall through to server lifecycle/client fallback.
        }

        // getCurrentServer is static, so invoke is given null as its receiver.
        try {
            Class<?> lifecycleHooks = Class.forName("net.neoforged.neoforge.server.ServerLifecycleHooks");
            Object server = lifecycleHooks.getMethod("getCurrentServer").invoke(null);
            if (server instanceof MinecraftServer minecraftServer) {
                return minecraftServer;
            }
        } catch (Throwable ignored) {
            // Fall through to client-side singleplayer lookup.
        }

        // Client-side singleplayer server fallback.
        try {
            // On a dedicated server the client class cannot be loaded; the catch below then
            // returns null to getServerConfigDir.
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            Object minecraft = minecraftClass.getMethod("getInstance").invoke(null);
            if (minecraft == null) {
                return null;
            }

            // getSingleplayerServer yields a server only while an integrated world is running; any
            // other value ends the search with null.
            Object server = minecraftClass.getMethod("getSingleplayerServer").invoke(minecraft);
            if (server instanceof MinecraftServer minecraftServer) {
                return minecraftServer;
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
