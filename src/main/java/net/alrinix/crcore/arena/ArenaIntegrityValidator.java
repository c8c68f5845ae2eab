/*
 * Checks one arena instance record against the saved arena data and the live world, and returns a
 * single Report with a status, a trainer status string, a location label and the collected error
 * messages. Cheap data checks run first (null inputs, slot index, slot sharing, binding
 * reconciliation) and return early, so world lookups only happen for records that are consistent
 * in saved data. World checks then run in order: recovery state, dimension, schematic footprint,
 * chunk loading and checkpoints. Checkpoint, exit trigger and trainer problems are gathered
 * together rather than returned one by one.
 */
package net.alrinix.crcore.arena;

import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Arena health validation.
 *
 * <p>Lifecycle state, slot ownership, chunk presence, schematic checkpoints, binding reconciliation
 * and trainer tracking are each checked and summarized in a {@link Report}.</p>
 */
public final class ArenaIntegrityValidator {
    private ArenaIntegrityValidator() {}

    /**
     * Returns on the first blocking problem; only the final stage can end in NEEDS_REPAIR or
     * HEALTHY, which are the two statuses Report.allowsEntry accepts.
     */
    public static Report inspect(MinecraftServer server, ArenaSavedData data, ArenaInstanceRecord record) {
        if (server == null || data == null || record == null) {
            return new Report(Status.INVALID_INSTANCE, "unavailable", "unknown", List.of(
                    "Arena instance could not be identified"));
        }
        List<String> errors = new ArrayList<>();
        if (record.regionIndex() < 0) {
            errors.add("Invalid region slot " + record.regionIndex());
            return new Report(Status.INVALID_INSTANCE, "unknown", "unavailable", errors);
        }

        // Counts other records with the same arena type and region index, excluding this record by
        // reference; if two others share slot 3, the message reads "assigned to 2 other
        // instance(s)".
        long slotOwners = data.getInstances().stream()
                .filter(other -> other != record)
                .filter(other -> other.arenaType() == record.arenaType()
                        && other.regionIndex() == record.regionIndex())
                .count();
        if (slotOwners != 0L) {
            errors.add("Region slot is also assigned to " + slotOwners + " other instance(s)");
            return new Report(Status.SLOT_CONFLICT, "unknown", location(server, record), errors);
        }

        // Binding reconciliation runs both ways: each member must have a binding pointing back to
        // this instance, and each binding pointing here must be a member. All mismatches are
        // gathered before returning so one report lists every stale entry.
        for (UUID playerId : record.playerIds()) {
            ArenaPlayerBinding binding = data.getBinding(playerId);
            if (binding == null || !Objects.equals(binding.instanceId(), record.instanceId())) {
                errors.add("Stale player binding: " + playerId);
            }
        }
        for (UUID playerId : record.spectatorIds()) {
            ArenaSpectatorBinding binding = data.getSpectatorBinding(playerId);
            if (binding == null || !Objects.equals(binding.instanceId(), record.instanceId())) {
                errors.add("Stale spectator binding: " + playerId);
            }
        }
        for (ArenaPlayerBinding binding : data.getPlayerBindings()) {
            if (record.instanceId().equals(binding.instanceId())
                    && !record.playerIds().contains(binding.playerId())) {
                errors.add("Player binding is missing from instance membership: " + binding.playerId());
            }
        }
        for (ArenaSpectatorBinding binding : data.getSpectatorBindings()) {
            if (record.instanceId().equals(binding.instanceId())
                    && !record.spectatorIds().contains(binding.playerId())) {
                errors.add("Spectator binding is missing from instance membership: " + binding.playerId());
            }
        }
        if (!errors.isEmpty()) {
            return new Report(Status.INVALID_INSTANCE, "unknown", location(server, record), errors);
        }

        // Computed before the recovery and dimension checks so those early reports still say
        // whether a trainer UUID is tracked; CLASSIC instances that are not COMPLETED need a
        // trainer.
        String trainerStatus = "not required";
        boolean trainerRequired = record.mode() == ArenaInstanceMode.CLASSIC
                && record.state() != ArenaInstanceState.COMPLETED;
        if (trainerRequired) {
            trainerStatus = record.trainerEntityUuid() == null ? "missing" : "tracked";
        }
        if (isRecoveryInProgress(record.state())) {
            errors.add("Recovery is currently in progress (" + record.state() + ")");
            return new Report(Status.RECOVERY_IN_PROGRESS, trainerStatus, location(server, record), errors);
        }

        ServerLevel level = ArenaDimensionManager.getLevel(server, record.arenaType());
        if (level == null) {
            errors.add("Arena dimension is unavailable: " + ArenaDimensionManager.dimensionId(record.arenaType()));
            return new Report(Status.DIMENSION_UNAVAILABLE, trainerStatus, "unavailable", errors);
        }
        BlockPos anchor = ArenaDimensionManager.anchorForSlot(record.regionIndex());
        // A null footprint means the schematic could not be resolved, so the chunk and checkpoint
        // checks that depend on it are skipped.
        if (ArenaTemplatePlacer.footprint(anchor, record.arenaType()) == null) {
            errors.add("The bundled arena schematic is missing or incomplete");
            return new Report(Status.STRUCTURAL_CORRUPTION, trainerStatus, location(server, record), errors);
        }
        // Chunks must be loaded before the block comparisons below, otherwise checkpoints could
        // not be read reliably.
        if (!ArenaTemplatePlacer.ensureValidationChunksLoaded(level, anchor, record.arenaType())) {
            errors.add("Required arena checkpoint chunks are unavailable");
            return new Report(Status.CHUNKS_UNAVAILABLE, trainerStatus, location(server, record), errors);
        }
        // Unlike the checks above, checkpoint and exit failures do not return at once, so the
        // report can list both together with any trainer problem.
        if (!ArenaTemplatePlacer.validateCheckpoints(level, anchor, record.arenaType())) {
            errors.add("One or more distributed structural checkpoints do not match the bundled schematic");
        }
        if (!ArenaTemplatePlacer.hasArenaExitBlock(level, anchor, record.arenaType())) {
            errors.add("Arena exit trigger is missing from its schematic positions");
        }

        if (trainerRequired && record.trainerEntityUuid() == null) {
            errors.add("Arena trainer has no tracked entity UUID");
        } else if (trainerRequired) {
            // ServerLevel.getEntity gives null when no entity with that UUID is loaded in this
            // level, which is reported as not loaded rather than as an error.
            Entity trackedEntity = level.getEntity(record.trainerEntityUuid());
            if (trackedEntity instanceof TrainerMob) {
                trainerStatus = "present";
            } else if (trackedEntity != null) {
                trainerStatus = "invalid entity";
                errors.add("Tracked trainer UUID belongs to a different entity type");
            } else {
                trainerStatus = "not currently loaded";
            }
        }

        if (errors.stream().anyMatch(error -> error.startsWith("Region slot"))) {
            return new Report(Status.SLOT_CONFLICT, trainerStatus, location(server, record), errors);
        }
        if (!errors.isEmpty()) {
            return new Report(Status.NEEDS_REPAIR, trainerStatus, location(server, record), errors);
        }
        return new Report(Status.HEALTHY, trainerStatus, location(server, record), List.of());
    }

    /**
     * VALIDATING and REBUILDING are the states treated as recovery; inspect reports any other
     * state through its normal checks.
     */
    public static boolean isRecoveryInProgress(ArenaInstanceState state) {
        return state == ArenaInstanceState.VALIDATING || state == ArenaInstanceState.REBUILDING;
    }

    /**
     * Produces a label such as the arena dimension id followed by " / slot 3", used only for
     * display in reports.
     */
    private static String location(MinecraftServer server, ArenaInstanceRecord record) {
        return ArenaDimensionManager.dimensionId(record.arenaType()) + " / slot " + record.regionIndex();
    }

    public enum Status {
        HEALTHY,
        NEEDS_REPAIR,
        RECOVERY_IN_PROGRESS,
        CHUNKS_UNAVAILABLE,
        DIMENSION_UNAVAILABLE,
        SLOT_CONFLICT,
        STRUCTURAL_CORRUPTION,
        INVALID_INSTANCE
    }

    /**
     * Immutable summary of one inspection; errors is empty only for HEALTHY reports built at the
     * end of inspect.
     */
    public record Report(Status status,
                         String trainerStatus,
                         String location,
                         List<String> errors) {
        public Report {
            // List.copyOf makes the errors list unmodifiable and detached from the caller's list,
            // and throws on a null list or null element.
            errors = List.copyOf(errors);
        }

        public boolean healthy() {
            return status == Status.HEALTHY;
        }

        /**
         * Entry is allowed for NEEDS_REPAIR too, so checkpoint or trainer problems alone do not
         * lock players out.
         */
        public boolean allowsEntry() {
            return status == Status.HEALTHY
                    || status == Status.NEEDS_REPAIR;
        }
    }
}
