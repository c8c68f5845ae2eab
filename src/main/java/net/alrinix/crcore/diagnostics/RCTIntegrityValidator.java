/*
 * Checks that the strict RCT gym series is wired up correctly and reports problems as text instead
 * of throwing. validate walks the series graph by pretending each trainer in turn is defeated,
 * records every trainer and its successor in an adjacency map, and then runs the cycle,
 * connectivity and resource checks on that map and on the server's resource manager. Any Throwable
 * raised during the checks becomes one more error. validateAndLog calls validate and writes the
 * outcome to the server log. Result holds immutable copies of the messages and is healthy exactly
 * when there are no errors.
 */
package net.alrinix.crcore.diagnostics;

import com.gitlab.srcmc.rctmod.api.RCTMod;
import com.gitlab.srcmc.rctmod.api.service.SeriesManager;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alrinix.crcore.arena.ArenaSeriesConfig;
import net.alrinix.crcore.arena.ArenaType;
import net.alrinix.crcore.arena.ArenaTypeResolver;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public final class RCTIntegrityValidator {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String LOG_PREFIX = "[CRCore][RCT Validation]";

    private RCTIntegrityValidator() {}

    /**
     * Returns early with a trainer count of 0 when the server, the RCTMod instance, its
     * SeriesManager or the named series graph is null, so later checks never run against missing
     * objects.
     */
    public static Result validate(MinecraftServer server) {
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        // The LinkedHashSet keeps trainers in series order for the later loops and messages, and
        // its add returning false is how repeats are caught.
        Set<String> trainerIds = new LinkedHashSet<>();

        if (server == null) {
            errors.add("MinecraftServer is unavailable.");
            return new Result(0, errors, warnings);
        }
        try {
            RCTMod rct = RCTMod.getInstance();
            if (rct == null) {
                errors.add("RCTMod instance is unavailable.");
                return new Result(0, errors, warnings);
            }

            SeriesManager seriesManager = rct.getSeriesManager();
            if (seriesManager == null) {
                errors.add("RCT SeriesManager is unavailable.");
                return new Result(0, errors, warnings);
            }

            SeriesManager.SeriesGraph graph = seriesManager.getGraph("cobblemonrealms_gym_world_tour");
            if (graph == null) {
                errors.add("Missing RCT series graph: cobblemonrealms_gym_world_tour");
                return new Result(0, errors, warnings);
            }

            // Walk the series by pretending each resolved trainer is defeated in turn
            Set<String> defeated = new LinkedHashSet<>();
            Map<String, Set<String>> adjacency = new HashMap<>();
            String current = null;
            // Runs EXPECTED_TRAINER_COUNT + 1 steps so that a longer series can overshoot the
            // count. For example, if the expected count were 3, a 4-trainer chain would add 4 ids
            // and fail the size check below.
            for (int step = 0; step <= ArenaSeriesConfig.EXPECTED_TRAINER_COUNT; step++) {
                List<SeriesManager.TrainerNode> nextTrainers = graph.getNext(defeated, false, false).stream().toList();
                if (nextTrainers.isEmpty()) break;
                // More than one candidate means the series branches at this point, so the walk
                // cannot pick a single path and stops.
                if (nextTrainers.size() != 1) {
                    errors.add("Strict RCT series expected exactly one next trainer at step " + (step + 1)
                            + ", found " + nextTrainers.size() + ": "
                            + nextTrainers.stream().map(SeriesManager.TrainerNode::id).toList());
                    break;
                }
                SeriesManager.TrainerNode next = nextTrainers.iterator().next();
                String id = next.id();
                if (id == null || id.isBlank()) {
                    errors.add("RCT series contains a trainer with a blank ID at step " + (step + 1) + ".");
                    break;
                }
                // A trainer offered again after it was already marked defeated means the graph
                // loops back, so the walk stops instead of running on.
                if (!trainerIds.add(id)) {
                    errors.add("Cycle/duplicate trainer encountered while traversing configured RCT series: " + id);
                    break;
                }
                // putIfAbsent gives every trainer a key, even the last one with no successor, so
                // the cycle and connectivity checks see all nodes. Walking A then B yields {A:[B],
                // B:[]}.
                adjacency.putIfAbsent(id, new LinkedHashSet<>());
                if (current != null) adjacency.computeIfAbsent(current, ignored -> new LinkedHashSet<>()).add(id);
                defeated.add(id);
                current = id;
            }
            // A short count means the walk stopped early, and a long count means it overshot. Only
            // when the count matches is one more lookup with every trainer defeated needed to
            // confirm the series ends there.
            if (trainerIds.size() != ArenaSeriesConfig.EXPECTED_TRAINER_COUNT) {
                errors.add("Expected 66 trainers in configured RCT series 'cobblemonrealms_gym_world_tour', traversed "
                        + trainerIds.size() + ".");
            } else {
                List<SeriesManager.TrainerNode> afterFinal = graph.getNext(defeated, false, false).stream().toList();
                if (!afterFinal.isEmpty()) {
                    errors.add("Configured RCT series continues after expected 66 trainers: "
                            + afterFinal.stream().map(SeriesManager.TrainerNode::id).toList());
                }
            }

            // Each traversed trainer needs an explicit arena mapping and five resource files, and
            // each gap is reported on its own.
            for (String trainerId : trainerIds) {
                if (!ArenaTypeResolver.hasExplicitMapping(trainerId)) {
                    errors.add("Missing explicit arena mapping for trainer: " + trainerId);
                }
                validateTrainerResources(server, trainerId, errors);
            }
            // The reverse direction only warns: a mapping for a trainer outside the series does
            // not block progression.
            for (String mapped : ArenaTypeResolver.mappedTrainerIds()) {
                if (!trainerIds.contains(mapped)) {
                    warnings.add("Arena mapping exists for trainer outside configured RCT series: " + mapped);
                }
            }

            // These checks run on the adjacency map built above, after the per-trainer checks, and
            // add their findings to the same error list.
            detectCycles(adjacency, errors);
            validateConnectivity(adjacency, trainerIds, errors);
            validateArenaResources(server, errors);
        } catch (Throwable throwable) {
            errors.add("RCT validation crashed: " + throwable.getClass().getSimpleName()
                    + (throwable.getMessage() == null ? "" : " - " + throwable.getMessage()));
        }
        return new Result(trainerIds.size(), errors, warnings);
    }

    /**
     * Logs a summary line first and then each error and warning on its own line, all with the same
     * prefix.
     */
    public static Result validateAndLog(MinecraftServer server) {
        Result result = validate(server);
        if (result.healthy()) {
            LOGGER.info("{} OK - {} trainers, {} warnings", LOG_PREFIX, result.trainerCount(), result.warnings().size());
        } else {
            LOGGER.error("{} FAILED - {} trainers, {} errors, {} warnings", LOG_PREFIX,
                    result.trainerCount(), result.errors().size(), result.warnings().size());
        }
        result.errors().forEach(error -> LOGGER.error("{} {}", LOG_PREFIX, error));
        result.warnings().forEach(warning -> LOGGER.warn("{} {}", LOG_PREFIX, warning));
        return result;
    }

    /**
     * A single trainer can add up to five errors, one for each missing file, across the rctmod and
     * cobblemonrealms namespaces.
     */
    private static void validateTrainerResources(MinecraftServer server, String trainerId, List<String> errors) {
        requireResource(server, "rctmod", "trainers/" + trainerId + ".json", errors,
                "trainer definition for " + trainerId);
        requireResource(server, "rctmod", "mobs/trainers/single/" + trainerId + ".json", errors,
                "trainer mob definition for " + trainerId);
        requireResource(server, "rctmod", "loot_table/trainers/single/" + trainerId + ".json", errors,
                "trainer loot table for " + trainerId);
        requireResource(server, "rctmod", "advancement/trainers/defeat_" + trainerId + ".json", errors,
                "trainer advancement for " + trainerId);
        requireResource(server, "cobblemonrealms",
                "function/rct/award_badges/" + trainerId + ".mcfunction", errors,
                "badge reward function for " + trainerId);
    }

    /**
     * Two files are needed for each ArenaType, both named from its dimensionSuffix.
     */
    private static void validateArenaResources(MinecraftServer server, List<String> errors) {
        for (ArenaType type : ArenaType.values()) {
            requireResource(server, "cobblemonrealms",
                    "arena_schematics/arena_" + type.dimensionSuffix() + ".schem", errors,
                    "arena schematic for " + type.name());
            requireResource(server, "cobblemonrealms",
                    "dimension/arena_" + type.dimensionSuffix() + ".json", errors,
                    "arena dimension for " + type.name());
        }
    }

    private static void requireResource(MinecraftServer server, String namespace, String path,
            List<String> errors, String label) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, path);
        // An empty Optional means no loaded pack provides this id.
        if (server.getResourceManager().getResource(id).isEmpty()) {
            errors.add("Missing " + label + " (" + id + ").");
        }
    }

    private static void validateConnectivity(Map<String, Set<String>> adjacency, Set<String> trainerIds,
            List<String> errors) {
        // An empty set already fails the count check, so returning here avoids a second "found 0
        // starting trainers" error.
        if (trainerIds.isEmpty()) return;

        Map<String, Integer> indegree = new HashMap<>();
        trainerIds.forEach(id -> indegree.put(id, 0));
        for (Map.Entry<String, Set<String>> entry : adjacency.entrySet()) {
            if (entry.getValue().size() > 1) {
                errors.add("Strict RCT series branches after trainer: " + entry.getKey());
            }
            for (String next : entry.getValue()) {
                if (!trainerIds.contains(next)) {
                    errors.add("RCT series references unknown successor " + next + " after " + entry.getKey());
                } else {
                    // Only successors inside the series are counted; unknown ones were reported
                    // just above instead.
                    indegree.computeIfPresent(next, (ignored, count) -> count + 1);
                }
            }
        }

        // Roots are trainers with no incoming link. For the chain A to B to C the indegrees are
        // A:0, B:1, C:1, which gives the single root A.
        List<String> roots = indegree.entrySet().stream()
                .filter(entry -> entry.getValue() == 0)
                .map(Map.Entry::getKey)
                .toList();
        if (roots.size() != 1) {
            errors.add("Strict RCT series must have exactly one starting trainer, found " + roots.size() + ".");
            return;
        }
        for (Map.Entry<String, Integer> degree : indegree.entrySet()) {
            if (!roots.contains(degree.getKey()) && degree.getValue() != 1) {
                errors.add("Trainer " + degree.getKey() + " has " + degree.getValue()
                        + " incoming progression links; expected 1.");
            }
        }

        // Follows single-successor links from the root. The walk stops at a trainer with zero or
        // several successors, or when visited.add fails on a revisit.
        Set<String> visited = new HashSet<>();
        String current = roots.get(0);
        while (current != null && visited.add(current)) {
            Set<String> next = adjacency.getOrDefault(current, Set.of());
            current = next.size() == 1 ? next.iterator().next() : null;
        }
        // Every trainer that the walk from the root did not reach is listed together in one error.
        if (visited.size() != trainerIds.size()) {
            Set<String> unreachable = new LinkedHashSet<>(trainerIds);
            unreachable.removeAll(visited);
            errors.add("Unreachable trainer(s) in strict RCT series: " + unreachable);
        }
    }

    /**
     * Runs a depth-first search from each key still unvisited and reports only the first cycle it
     * finds, then returns.
     */
    private static void detectCycles(Map<String, Set<String>> adjacency, List<String> errors) {
        Map<String, Integer> state = new HashMap<>();
        for (String id : adjacency.keySet()) {
            if (state.getOrDefault(id, 0) == 0 && hasCycle(id, adjacency, state, new HashSet<>())) {
                errors.add("Cycle detected in RCT series near trainer: " + id);
                return;
            }
        }
    }

    // state: 0 = unvisited, 1 = on the current path, 2 = fully explored
    private static boolean hasCycle(String id, Map<String, Set<String>> adjacency, Map<String, Integer> state,
            Set<String> path) {
        int current = state.getOrDefault(id, 0);
        // Reaching a node still marked 1 means an edge leads back to an ancestor on the current
        // path, which is a cycle.
        if (current == 1) return true;
        if (current == 2) return false;
        state.put(id, 1);
        path.add(id);
        for (String next : adjacency.getOrDefault(id, Set.of())) {
            // Only successors that are themselves keys are explored, because unknown successors
            // are reported by validateConnectivity.
            if (adjacency.containsKey(next) && hasCycle(next, adjacency, state, path)) return true;
        }
        path.remove(id);
        state.put(id, 2);
        return false;
    }

    /**
     * The compact constructor copies both lists, so later changes to the caller's lists do not
     * reach the Result.
     */
    public record Result(int trainerCount, List<String> errors, List<String> warnings) {
        public Result {
            errors = List.copyOf(errors);
            warnings = List.copyOf(warnings);
        }

        /**
         * Warnings do not affect health; only errors do.
         */
        public boolean healthy() { return errors.isEmpty(); }
    }
}
