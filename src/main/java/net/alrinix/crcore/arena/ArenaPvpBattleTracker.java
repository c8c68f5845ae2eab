/*
 * Keeps an in-memory map of running PvP battles keyed by battle id, each tied to an arena instance
 * id and two participant sides. Every method is synchronized on the tracker, so starts, finishes
 * and per-instance queries from different threads see one consistent map.
 */
package net.alrinix.crcore.arena;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Synchronized registry of active arena PvP battles. */
final class ArenaPvpBattleTracker {
    private final Map<UUID, ActiveBattle> battlesById = new HashMap<>();

    /**
     * Returns false and records nothing when any id is missing, the instance id is blank or either
     * side is empty; a reused battleId replaces the earlier battle.
     */
    synchronized boolean start(UUID battleId, String instanceId,
                               Collection<UUID> sideOne, Collection<UUID> sideTwo) {
        if (battleId == null || instanceId == null || instanceId.isBlank()
                || sideOne == null || sideTwo == null || sideOne.isEmpty() || sideTwo.isEmpty()) return false;
        // Set.copyOf stores immutable copies, dropping duplicate UUIDs, so later changes to the
        // caller's collections do not affect the tracked battle.
        battlesById.put(battleId, new ActiveBattle(instanceId, Set.copyOf(sideOne), Set.copyOf(sideTwo)));
        return true;
    }

    /**
     * Removes and returns the battle, or null if the id is null or unknown.
     */
    synchronized ActiveBattle finish(UUID battleId) {
        return battleId == null ? null : battlesById.remove(battleId);
    }

    synchronized boolean hasActiveBattle(String instanceId) {
        return instanceId != null && battlesById.values().stream()
                .anyMatch(battle -> instanceId.equals(battle.instanceId()));
    }

    synchronized List<ActiveBattle> activeBattles(String instanceId) {
        if (instanceId == null) return List.of();
        List<ActiveBattle> result = new ArrayList<>();
        for (ActiveBattle battle : battlesById.values()) if (instanceId.equals(battle.instanceId())) result.add(battle);
        // Returns an immutable snapshot, so callers can iterate it without holding the tracker
        // lock.
        return List.copyOf(result);
    }

    synchronized void clear() {
        battlesById.clear();
    }

    record ActiveBattle(String instanceId, Set<UUID> sideOne, Set<UUID> sideTwo) {}
}
