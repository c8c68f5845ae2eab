/*
 * Immutable description of one NPC loaded from JSON, with per-language class ids and extra tags.
 */
package net.alrinix.crcore.npc;

import net.minecraft.resources.ResourceLocation;

public record CRNpcDefinition(
        String id,
        String nameKey,
        ResourceLocation modelId,
        ResourceLocation classEn,
        ResourceLocation classFr,
        ResourceLocation classEs,
        String[] tags
) {
}
