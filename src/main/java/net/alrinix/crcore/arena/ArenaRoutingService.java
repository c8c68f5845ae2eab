/*
 * Reads a player's progress from RCTMod's trainer data and series graph to find the next trainer
 * to face, the player's level cap, and the arena types they have unlocked. Routing applies only
 * while the player's current series is the configured arena series. Next-trainer lookups also
 * require that the series is neither completed nor empty; every other case gives an empty result.
 * resolveUnlockedArenaTypes builds on resolveNextTrainerId, and both use ArenaTypeResolver to map
 * trainer ids to arena types.
 */
package net.alrinix.crcore.arena;

import com.gitlab.srcmc.rctmod.api.RCTMod;
import com.gitlab.srcmc.rctmod.api.data.save.TrainerPlayerData;
import com.gitlab.srcmc.rctmod.api.service.SeriesManager;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

public final class ArenaRoutingService {
    private ArenaRoutingService() {
    }

    public static boolean isPlayerInBattle(ServerPlayer player) {
        return RCTMod.getInstance().isInBattle(player);
    }

    public static Optional<String> resolveNextTrainerId(ServerPlayer player) {
        TrainerPlayerData playerData = RCTMod.getInstance().getTrainerManager().getData(player);
        if (playerData == null) {
            return Optional.empty();
        }

        String currentSeries = playerData.getCurrentSeries();
        if (currentSeries == null || currentSeries.isBlank()) {
            return Optional.empty();
        }

        if (!ArenaSeriesConfig.CONFIGURED_SERIES_ID.equals(currentSeries)) {
            return Optional.empty();
        }

        if (playerData.isSeriesCompleted() || playerData.isInEmptySeries()) {
            return Optional.empty();
        }

        SeriesManager.SeriesGraph graph = RCTMod.getInstance().getSeriesManager().getGraph(ArenaSeriesConfig.CONFIGURED_SERIES_ID);
        if (graph == null) {
            return Optional.empty();
        }

        // Takes the first node the graph returns for the defeated set and drops a null or blank
        // id, so a graph with no next node gives empty.
        return graph.getNext(playerData.getDefeatedTrainerIds(), false, false).stream()
                .findFirst()
                .map(node -> node.id())
                .filter(id -> id != null && !id.isBlank());
    }

    /**
     * Runs the same checks as resolveNextTrainerId, but treats currentTrainerId as already
     * defeated even if player data does not list it yet. The result is the trainer that follows
     * it.
     */
    public static Optional<String> resolveTrainerAfter(ServerPlayer player, String currentTrainerId) {
        if (currentTrainerId == null || currentTrainerId.isBlank()) {
            return Optional.empty();
        }

        TrainerPlayerData playerData = RCTMod.getInstance().getTrainerManager().getData(player);
        if (playerData == null) {
            return Optional.empty();
        }

        String currentSeries = playerData.getCurrentSeries();
        if (currentSeries == null || currentSeries.isBlank()) {
            return Optional.empty();
        }

        if (!ArenaSeriesConfig.CONFIGURED_SERIES_ID.equals(currentSeries)) {
            return Optional.empty();
        }

        if (playerData.isSeriesCompleted() || playerData.isInEmptySeries()) {
            return Optional.empty();
        }

        SeriesManager.SeriesGraph graph = RCTMod.getInstance().getSeriesManager().getGraph(ArenaSeriesConfig.CONFIGURED_SERIES_ID);
        if (graph == null) {
            return Optional.empty();
        }

        // Copied into a new set so the addition below never touches the collection returned by
        // player data.
        Set<String> defeatedTrainerIds = new HashSet<>(playerData.getDefeatedTrainerIds());
        defeatedTrainerIds.add(currentTrainerId);

        return graph.getNext(defeatedTrainerIds, false, false).stream()
                .findFirst()
                .map(node -> node.id())
                .filter(id -> id != null && !id.isBlank());
    }

    /**
     * Returns -1 when there is no player or no trainer data, so callers must treat a negative
     * value as unknown; otherwise RCTMod's level cap passes through unchanged.
     */
    public static int resolvePlayerLevelCap(ServerPlayer player) {
        if (player == null) {
            return -1;
        }

        TrainerPlayerData playerData = RCTMod.getInstance().getTrainerManager().getData(player);
        if (playerData == null) {
            return -1;
        }

        return playerData.getLevelCap();
    }

    /**
     * Returns an insertion-ordered set that is empty for a null player, missing data or any other
     * series. Unlike the next-trainer lookup, a completed series still reports the types of
     * defeated trainers.
     */
    public static Set<ArenaType> resolveUnlockedArenaTypes(ServerPlayer player) {
        Set<ArenaType> unlockedTypes = new LinkedHashSet<>();
        if (player == null) {
            return unlockedTypes;
        }

        TrainerPlayerData playerData = RCTMod.getInstance().getTrainerManager().getData(player);
        if (playerData == null) {
            return unlockedTypes;
        }

        String currentSeries = playerData.getCurrentSeries();
        if (currentSeries == null || currentSeries.isBlank()) {
            return unlockedTypes;
        }

        if (!ArenaSeriesConfig.CONFIGURED_SERIES_ID.equals(currentSeries)) {
            return unlockedTypes;
        }

        // Each defeated trainer adds its resolved type in enum declaration order, skipping ids
        // that do not resolve and DEFAULT; repeated types collapse in the set.
        playerData.getDefeatedTrainerIds().stream()
                .map(ArenaTypeResolver::resolve)
                .flatMap(Optional::stream)
                .filter(type -> type != ArenaType.DEFAULT)
                .sorted(Comparator.comparingInt(Enum::ordinal))
                .forEach(unlockedTypes::add);

        // The upcoming trainer's type is added last, so it counts as unlocked before that trainer
        // is beaten. Nothing is added when the series is completed or empty.
        resolveNextTrainerId(player)
                .flatMap(ArenaTypeResolver::resolve)
                .filter(type -> type != ArenaType.DEFAULT)
                .ifPresent(unlockedTypes::add);

        return unlockedTypes;
    }
}
