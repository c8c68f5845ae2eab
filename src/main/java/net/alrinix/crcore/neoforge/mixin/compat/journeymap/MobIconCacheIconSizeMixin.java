/*
 * Replaces the clampFallbackIconSize call inside MobIconCache.getMobIcon with its own sizing rule.
 * It reads the entity's icon location from EntityDTO and the texture's size through JourneyMap's
 * TextureAccess interface. Only the display width and height are set, while the texture's pixels
 * are left as loaded.
 */
package net.alrinix.crcore.neoforge.mixin.compat.journeymap;

import journeymap.client.model.entity.EntityDTO;
import journeymap.client.texture.TextureAccess;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Ersetzt JMs clampFallbackIconSize in getMobIcon: Cobblemon-Icons
 * (cobblemon:textures/entity_icon/...) bleiben unskaliert, alle anderen
 * Icons mit einer Seite groesser als 22px werden auf 16px verkleinert.
 */
@Pseudo
@Mixin(targets = "journeymap.client.render.draw.MobIconCache", remap = false)
public abstract class MobIconCacheIconSizeMixin {

    /**
     * require = 0 lets loading continue if the call isn't found, and the redirect then does not
     * apply. The entity and webMap parameters are getMobIcon's own arguments, added after the
     * redirected call's texture argument.
     */
    @Redirect(
            method = "getMobIcon(Ljourneymap/client/model/entity/EntityDTO;Z)Ljourneymap/api/v2/common/tuple/Tuple2;",
            at = @At(
                    value = "INVOKE",
                    target = "Ljourneymap/client/render/draw/MobIconCache;clampFallbackIconSize(Lnet/minecraft/client/renderer/texture/DynamicTexture;)V"
            ),
            require = 0
    )
    private static void crcore$preserveCobblemonIconSize(DynamicTexture texture, EntityDTO entity, boolean webMap) {
        ResourceLocation icon = entity.entityIconLocation;
        if (icon != null && "cobblemon".equals(icon.getNamespace()) && icon.getPath().startsWith("textures/entity_icon/")) {
            return;
        }
        TextureAccess access = (TextureAccess) texture;
        int width = access.journeymap$getWidth();
        int height = access.journeymap$getHeight();
        int longestSide = Math.max(width, height);
        // An icon whose longer side is 22px or less keeps its size.
        if (longestSide <= 22 || longestSide <= 0) {
            return;
        }

        // Example: a 64x32 icon gives a scale of 0.25 and displays at 16x8. A 23x5 icon gives a
        // scale of about 0.696, a width of 16 and a height of round(3.48)=3; Math.max keeps each
        // side at least 1px.
        float scale = 16.0f / longestSide;
        access.journeymap$setDisplayWidth(Math.max(1, Math.round(width * scale)));
        access.journeymap$setDisplayHeight(Math.max(1, Math.round(height * scale)));
    }
}
