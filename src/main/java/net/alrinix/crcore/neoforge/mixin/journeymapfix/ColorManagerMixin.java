/*
 * Wraps the getModNames call made while initDefaultBlockColors runs, so that method never receives
 * null from it. The redirect is handed the receiver the call would have used, which may itself be
 * null.
 */
package net.alrinix.crcore.neoforge.mixin.journeymapfix;

import journeymap.api.services.CommonPlatformService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "journeymap.client.cartography.color.ColorManager", remap = false)
abstract class ColorManagerMixin {

    // Returns an empty string when the platform service or its mod names are missing.
    @Redirect(
        method = "initDefaultBlockColors()V",
        at = @At(
            value = "INVOKE",
            target = "Ljourneymap/api/services/CommonPlatformService;getModNames()Ljava/lang/String;"
        )
    )
    private String crcore$safeGetModNames(CommonPlatformService service) {
        if (service == null) {
            return "";
        }

        // Exceptions thrown by getModNames are not caught and still reach initDefaultBlockColors.
        String modNames = service.getModNames();
        return modNames != null ? modNames : "";
    }
}
