/*
 * Redirects the getLoaderVersion call in JMLogger.getPropertiesSummary so that the summary text
 * can still be built when the platform service reference is null.
 */
package net.alrinix.crcore.neoforge.mixin.journeymapfix;

import journeymap.api.services.CommonPlatformService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "journeymap.client.log.JMLogger", remap = false)
public abstract class JMLoggerMixin {

    // Returns a fallback version instead of dereferencing a missing platform service.
    @Redirect(
        method = "getPropertiesSummary()Ljava/lang/String;",
        at = @At(
            value = "INVOKE",
            target = "Ljourneymap/api/services/CommonPlatformService;getLoaderVersion()Ljava/lang/String;"
        )
    )
    private static String crcore$safeGetLoaderVersion(CommonPlatformService service) {
        if (service == null) {
            return "unknown";
        }
        // With a service present, its result is returned unchanged, even if null, and any
        // exception it throws propagates.
        return service.getLoaderVersion();
    }
}
