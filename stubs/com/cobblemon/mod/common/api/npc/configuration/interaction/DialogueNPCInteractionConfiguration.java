// Stand-in for Cobblemon's DialogueNPCInteractionConfiguration: interacting opens a dialogue for the player.
package com.cobblemon.mod.common.api.npc.configuration.interaction;

import com.cobblemon.mod.common.api.npc.configuration.NPCInteractConfiguration;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.mojang.logging.LogUtils;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public record DialogueNPCInteractionConfiguration(ResourceLocation dialogue) implements NPCInteractConfiguration {
    // The dialogue each player has open (Cobblemon's active dialogues), by player UUID.
    public static final Map<UUID, ResourceLocation> OPEN_DIALOGUES = new HashMap<>();

    @Override
    public boolean interact(NPCEntity npc, ServerPlayer player) {
        OPEN_DIALOGUES.put(player.getUUID(), dialogue);
        LogUtils.getLogger().info("[{} dialogue] {}", player.getGameProfile().getName(), dialogue);
        return true;
    }
}
