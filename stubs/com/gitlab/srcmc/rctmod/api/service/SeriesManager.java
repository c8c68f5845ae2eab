// Stand-in for RCT's SeriesManager: series (data/rctmod/series/<id>.json) and their trainer graphs, built from each
// trainer's data/rctmod/mobs/trainers/single/<id>.json ("series", "requiredDefeats", "rewardLevelCap").
package com.gitlab.srcmc.rctmod.api.service;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class SeriesManager {
    private final Map<String, SeriesGraph> graphs = new HashMap<>();
    private MinecraftServer loadedFor;

    public record TrainerNode(String id, List<String> requires, int levelCap) {}

    public record SeriesGraph(String id, int initialLevelCap, List<TrainerNode> trainers) {
        // Trainers whose required defeats are all in defeatedIds (and, unless includeDefeated, not defeated yet).
        public List<TrainerNode> getNext(Set<String> defeatedIds, boolean includeDefeated, boolean ignoreRequirements) {
            return trainers.stream().filter(n -> (includeDefeated || !defeatedIds.contains(n.id()))
                    && (ignoreRequirements || defeatedIds.containsAll(n.requires()))).toList();
        }
    }

    public SeriesGraph getGraph(String seriesId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null && server != loadedFor) {
            loadedFor = server;
            graphs.clear();
            read(server, "series", (id, json) -> graphs.put(id, new SeriesGraph(id, json.get("initialLevelCap").getAsInt(), new ArrayList<>())));
            read(server, "mobs/trainers/single", (id, json) -> {
                List<String> requires = new ArrayList<>();
                json.getAsJsonArray("requiredDefeats").forEach(r -> requires.add(r.getAsString()));
                TrainerNode node = new TrainerNode(id, requires, json.get("rewardLevelCap").getAsInt());
                json.getAsJsonArray("series").forEach(s -> graphs.get(s.getAsString()).trainers().add(node));
            });
        }
        return graphs.get(seriesId);
    }

    private static void read(MinecraftServer server, String dir, BiConsumer<String, JsonObject> sink) {
        server.getResourceManager().listResources(dir, rl -> rl.getNamespace().equals("rctmod") && rl.getPath().endsWith(".json")).forEach((rl, res) -> {
            try (Reader reader = res.openAsReader()) {
                sink.accept(rl.getPath().substring(dir.length() + 1, rl.getPath().length() - 5), JsonParser.parseReader(reader).getAsJsonObject());
            } catch (Exception e) {
                throw new IllegalStateException("Bad RCT data " + rl, e);
            }
        });
    }

    public boolean isTrainer(String trainerId) {
        getGraph("");
        return graphs.values().stream().anyMatch(g -> g.trainers().stream().anyMatch(n -> n.id().equals(trainerId)));
    }
}
