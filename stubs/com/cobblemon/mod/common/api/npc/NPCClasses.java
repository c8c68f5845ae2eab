// Stand-in for Cobblemon's NPCClasses registry: reads data/<ns>/npcs/*.json from the server's resources.
package com.cobblemon.mod.common.api.npc;

import com.cobblemon.mod.common.api.npc.configuration.interaction.DialogueNPCInteractionConfiguration;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class NPCClasses {
    private static final Map<ResourceLocation, NPCClass> CLASSES = new HashMap<>();
    private static MinecraftServer loadedFor;

    private NPCClasses() {}

    public static NPCClass getByIdentifier(ResourceLocation id) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null && server != loadedFor) {
            loadedFor = server;
            CLASSES.clear();
            server.getResourceManager().listResources("npcs", rl -> rl.getPath().endsWith(".json")).forEach((rl, res) -> {
                try (Reader reader = res.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    ResourceLocation key = rl.withPath(rl.getPath().substring(5, rl.getPath().length() - 5));
                    JsonObject i = json.getAsJsonObject("interaction");
                    // Only an interaction of type dialogue is built. Any other type gives a null
                    // interaction in this stub, unlike Cobblemon, which builds each configured
                    // interaction type.
                    CLASSES.put(key, new NPCClass(key, i != null && "dialogue".equals(i.get("type").getAsString())
                            ? new DialogueNPCInteractionConfiguration(ResourceLocation.parse(i.get("dialogue").getAsString())) : null));
                } catch (Exception e) {
                    LogUtils.getLogger().error("Bad NPC class {}", rl, e);
                }
            });
        }
        return CLASSES.get(id);
    }
}
