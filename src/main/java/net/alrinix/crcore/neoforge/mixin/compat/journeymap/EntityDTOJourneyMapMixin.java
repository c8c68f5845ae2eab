/*
 * After JourneyMap fills an entity's display data, swaps the icon for Cobblemon NPCs to a bundled
 * head image derived from the NPC's texture path. The shadowed EntityDTO fields are written
 * directly. Running at TAIL means update's own assignments come first and are overwritten here.
 */
package net.alrinix.crcore.neoforge.mixin.compat.journeymap;

import com.cobblemon.mod.common.entity.npc.NPCEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Swapt JourneyMap's Mob-Icon fuer Cobblemon-NPCs auf das Profil-Foto
 * (textures/npcs/X.png -> textures/journeymap_heads/X.png).
 */
@Pseudo
@Mixin(targets = "journeymap.client.model.entity.EntityDTO", remap = false)
public abstract class EntityDTOJourneyMapMixin {

    /**
     * These shadows must match JourneyMap's field names exactly, since remap is off for this
     * target.
     */
    @Shadow public transient ResourceLocation entityTextureLocation;
    @Shadow public transient ResourceLocation entityIconLocation;
    @Shadow public transient ResourceLocation entityTypeLocation;
    @Shadow public transient boolean hasCustomIcon;
    @Shadow public String iconLocation;

    @Inject(method = "update(Lnet/minecraft/world/entity/LivingEntity;Z)V", at = @At("TAIL"))
    private void crcore$useBundledNpcHeadIcon(LivingEntity entity, boolean hostile, CallbackInfo ci) {
        // Non-NPC entities keep whatever icon JourneyMap picked.
        if (!(entity instanceof NPCEntity)) {
            return;
        }

        // A null result means the texture path did not match, and then the DTO is left unchanged.
        ResourceLocation customHead = toBundledHeadIcon(this.entityTextureLocation);
        if (customHead == null) {
            return;
        }

        this.entityIconLocation = customHead;
        // Stores a string form of the same location next to the ResourceLocation field.
        this.iconLocation = customHead.toString();
        this.hasCustomIcon = true;
        // entityTypeLocation in JM auf dieselbe RL zeigen lassen
        this.entityTypeLocation = customHead;
    }

    /**
     * Returns null for a null location or any path outside textures/npcs/ or not ending in .png;
     * whether the target file exists is not checked.
     */
    private static ResourceLocation toBundledHeadIcon(ResourceLocation textureLocation) {
        if (textureLocation == null) {
            return null;
        }

        String path = textureLocation.getPath();
        if (!path.startsWith("textures/npcs/") || !path.endsWith(".png")) {
            return null;
        }
        // Example: ns:textures/npcs/town/guard.png becomes
        // ns:textures/journeymap_heads/town/guard.png, which keeps the namespace and any
        // subfolders.
        String relative = path.substring("textures/npcs/".length());
        return ResourceLocation.fromNamespaceAndPath(
                textureLocation.getNamespace(),
                "textures/journeymap_heads/" + relative
        );
    }
}
