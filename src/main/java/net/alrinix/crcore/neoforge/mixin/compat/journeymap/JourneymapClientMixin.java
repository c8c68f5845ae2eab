/*
 * Wraps two platform service calls in JourneyMap client startup so that a null service does not
 * throw. In init, a null CommonPlatformService falls back to NeoForge's ModList for the mod-loaded
 * check. In commonSetup, a null ClientPlatformService gives an empty plugin scan list, and a
 * present service passes each call straight through.
 */
package net.alrinix.crcore.neoforge.mixin.compat.journeymap;

import java.util.Collections;
import java.util.List;

import journeymap.api.services.ClientPlatformService;
import journeymap.api.services.CommonPlatformService;

import net.neoforged.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "journeymap.client.JourneymapClient", remap = false)
abstract class JourneymapClientMixin {

    /**
     * Replaces only the isModLoaded call inside init(); the rest of init runs as before.
     */
    @Redirect(
            method = "init()V",
            at = @At(
                    value = "INVOKE",
                    target = "Ljourneymap/api/services/CommonPlatformService;isModLoaded(Ljava/lang/String;)Z"
            )
    )
    private boolean crcore$safeIsModLoaded(CommonPlatformService service, String modId) {
        if (service == null) {
            return ModList.get().isLoaded(modId);
        }

        return service.isModLoaded(modId);
    }

    @Redirect(
            method = "commonSetup()V",
            at = @At(
                    value = "INVOKE",
                    target = "Ljourneymap/api/services/ClientPlatformService;getClientPluginScanResult()Ljava/util/List;"
            )
    )
    private List<Class<?>> crcore$safeGetClientPluginScanResult(ClientPlatformService service) {
        if (service == null) {
            // commonSetup then sees no scanned plugin classes instead of receiving null.
            return Collections.emptyList();
        }

        return service.getClientPluginScanResult();
    }
}
