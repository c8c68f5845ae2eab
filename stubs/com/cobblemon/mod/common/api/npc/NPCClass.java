// Stand-in for Cobblemon's NPCClass: an NPC preset loaded from data/<ns>/npcs/<name>.json.
package com.cobblemon.mod.common.api.npc;

import com.cobblemon.mod.common.api.npc.configuration.NPCInteractConfiguration;
import net.minecraft.resources.ResourceLocation;

public record NPCClass(ResourceLocation id, NPCInteractConfiguration interaction) {
    public ResourceLocation getResourceIdentifier() { return id; }
    public NPCInteractConfiguration getInteraction() { return interaction; }
}
