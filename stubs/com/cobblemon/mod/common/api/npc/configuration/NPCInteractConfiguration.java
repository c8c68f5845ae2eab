// Stand-in for Cobblemon's NPCInteractConfiguration: what happens when a player interacts with an NPC.
package com.cobblemon.mod.common.api.npc.configuration;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import net.minecraft.server.level.ServerPlayer;

public interface NPCInteractConfiguration {
    boolean interact(NPCEntity npc, ServerPlayer player);
}
