/*
 * Runs the multi-tick block work that builds, repairs and rebuilds arena instances. Each public
 * entry point checks that the instance's region slot is unique and free. It then writes a recovery
 * lock (state, policy version, kind, message) into the saved record and persists it before
 * registering a RecoveryJob in the static JOBS map under the instance id. tick() first re-creates
 * jobs for records left in VALIDATING or REBUILDING. It then splits a fixed block budget across
 * all jobs and advances each schematic operation. When an operation ends, tick hands off to
 * finish(), which marks the arena READY, restores trainers and teleports players, or to fail(),
 * which marks it FAILED and notifies players. Because JOBS lives only in memory, the persisted
 * state and kind on the record are what let interrupted work resume.
 */
package net.alrinix.crcore.arena;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.alrinix.crcore.config.CRCoreServerConfigManager;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;

public final class ArenaRecoveryService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Shared by all jobs each tick, not given to each one: with 3 jobs, each advances by 16384 / 3
     * = 5461 blocks.
     */
    private static final int TOTAL_BLOCK_BUDGET_PER_TICK = 16384;
    /**
     * Set as the failure reason when startReplacement cannot get a level or a schematic operation.
     * It is the message isRetryableFailedSchematicInitialization looks for when recovery kind is
     * blank.
     */
    private static final String FAILED_SCHEMATIC_INITIALIZATION = "Bundled arena schematic is missing or incomplete";
    /**
     * Stored as the record's recovery kind to mark the single fallback retry. It is not a JobKind
     * name, so parseJobKind would map it to a default.
     */
    private static final String FAILED_SCHEMATIC_RETRY_KIND = "FAILED_SCHEMATIC_INITIALIZATION_RETRY";
    private static final String FAILED_SCHEMATIC_RETRY_MESSAGE = "Retrying failed first-entry initialization with schematic block fallbacks";
    /**
     * Every start path stamps this on the record. Records below it that are FAILED and CLASSIC
     * qualify for retryFailedAfterRecoveryPolicyUpdate.
     */
    static final int CURRENT_RECOVERY_POLICY_VERSION = 3;

    /**
     * Live jobs keyed by instance id, in insertion order, so tick visits them oldest first. At
     * most one job per instance, because put replaces any entry with the same id.
     */
    private static final Map<String, RecoveryJob> JOBS = new LinkedHashMap<>();

    private ArenaRecoveryService() {
    }

    /**
     * Called when a new instance is first entered. It refuses, and marks the instance FAILED, when
     * the slot is negative, shared with another record, or occupied. A null server also counts as
     * occupied through hasOccupant.
     */
    public static boolean beginFirstEntry(MinecraftServer server, ArenaSavedData data, ArenaInstanceRecord instance) {
        if (server == null
                || data == null
                || instance == null
                || instance.regionIndex() < 0
                || hasDuplicateSlot(data, instance)
                || hasOccupant(server, instance)) {
            // fail does nothing for a null instance and skips player messages for a null server,
            // so this call is harmless on every rejected input.
            fail(server, data, instance, "A new arena instance could not reserve an unoccupied unique region slot");
            return false;
        }

        // Counts the first entry as one automatic attempt. retryFailedSchematicInitialization
        // later compares this counter with the configured cap.
        instance.incrementAutomaticRecoveryAttempts();
        // With validation enabled, REPLACE overwrites every schematic position. Otherwise PLACE is
        // used, whose exact behaviour belongs to SpongeSchematicPlacer.
        var mode = CRCoreServerConfigManager.server().arena_validate_first_entry
                ? SpongeSchematicPlacer.OperationMode.REPLACE
                : SpongeSchematicPlacer.OperationMode.PLACE;
        return startReplacement(server, data, instance, JobKind.INITIALIZATION, mode);
    }

    /**
     * Gives a first-entry initialization that failed for lack of level or schematic a single
     * second chance. It always uses REPLACE with schematic block fallbacks, regardless of the
     * validation setting.
     */
    public static boolean retryFailedSchematicInitialization(MinecraftServer server,
                                                             ArenaSavedData data,
                                                             ArenaInstanceRecord instance) {
        // Clamps the configured cap to 0..5: 8 becomes 5, and -1 becomes 0, which disables
        // retries.
        int maxAttempts = Math.max(
                0,
                Math.min(5, CRCoreServerConfigManager.server().arena_max_automatic_recovery_attempts)
        );
        // Uses a strict greater-than, so with a cap of 1 an instance whose first entry left the
        // counter at 1 still qualifies.
        if (server == null
                || data == null
                || instance == null
                || maxAttempts == 0
                || !CRCoreServerConfigManager.server().arena_automatic_repair
                || !isRetryableFailedSchematicInitialization(instance)
                || instance.automaticRecoveryAttempts() > maxAttempts
                || instance.regionIndex() < 0
                || hasDuplicateSlot(data, instance)
                || ArenaDimensionManager.getLevel(server, instance.arenaType()) == null
                || hasOccupant(server, instance)) {
            return false;
        }

        // Mark the one-time retry and persist it before any block operation starts.
        instance.setRecoveryKind(FAILED_SCHEMATIC_RETRY_KIND);
        instance.setLastRecoveryMessage(FAILED_SCHEMATIC_RETRY_MESSAGE);
        // Reset and increment so the counter reads exactly 1 after the retry, whatever it held
        // before.
        instance.resetAutomaticRecoveryAttempts();
        instance.incrementAutomaticRecoveryAttempts();
        // If the server stops after this save but before startReplacement persists its own lock,
        // the record stays FAILED with this kind and message. It then matches
        // interruptedRetryBeforeRecoveryLock and can be retried again.
        if (!persist(data, server)) {
            fail(server, data, instance, "Could not persist the one-time failed initialization retry");
            return false;
        }

        if (CRCoreServerConfigManager.server().arena_recovery_diagnostics_logging) {
            LOGGER.warn(
                    "[CRCore][ArenaRecovery] Retrying one failed first-entry initialization with schematic fallbacks for instance={} type={} slot={}",
                    instance.instanceId(),
                    instance.arenaType(),
                    instance.regionIndex()
            );
        }
        return startReplacement(server, data, instance, JobKind.INITIALIZATION, SpongeSchematicPlacer.OperationMode.REPLACE);
    }

    /**
     * Accepts two record shapes. One is a first failure with no recovery kind and the
     * missing-schematic message. The other is a retry that was persisted but stopped before its
     * recovery lock. Both also require FAILED, CLASSIC and no placed structure.
     */
    static boolean isRetryableFailedSchematicInitialization(ArenaInstanceRecord instance) {
        boolean previousInitializationFailure = instance != null
                && instance.recoveryKind().isBlank()
                && FAILED_SCHEMATIC_INITIALIZATION.equals(instance.lastRecoveryMessage());
        boolean interruptedRetryBeforeRecoveryLock = instance != null
                && FAILED_SCHEMATIC_RETRY_KIND.equals(instance.recoveryKind())
                && FAILED_SCHEMATIC_RETRY_MESSAGE.equals(instance.lastRecoveryMessage());
        return instance != null
                && instance.state() == ArenaInstanceState.FAILED
                && instance.mode() == ArenaInstanceMode.CLASSIC
                && !instance.structurePlaced()
                && (previousInitializationFailure || interruptedRetryBeforeRecoveryLock);
    }

    /**
     * Starts a non-destructive REPAIR_MISSING pass. Unlike the first-entry retry it uses
     * greater-or-equal: with a cap of 3, attempts 0, 1 and 2 proceed and the third increment
     * blocks any further repair.
     */
    public static boolean beginAutomaticRepair(MinecraftServer server, ArenaSavedData data, ArenaInstanceRecord instance) {
        if (server == null || data == null || instance == null || instance.regionIndex() < 0) {
            return false;
        }

        int maxAttempts = Math.max(
                0,
                Math.min(5, CRCoreServerConfigManager.server().arena_max_automatic_recovery_attempts)
        );
        if (!CRCoreServerConfigManager.server().arena_automatic_repair
                || instance.automaticRecoveryAttempts() >= maxAttempts
                || hasOccupant(server, instance)) {
            return false;
        }

        instance.incrementAutomaticRecoveryAttempts();
        // startJob sets VALIDATING again. If startJob rejects the instance, fail replaces this
        // with FAILED.
        instance.setState(ArenaInstanceState.VALIDATING);
        return startJob(server, data, instance, SpongeSchematicPlacer.OperationMode.REPAIR_MISSING, JobKind.AUTOMATIC);
    }

    /**
     * Re-runs recovery once for FAILED classic records stamped with an older policy. Records with
     * no placed structure get a PLACE initialization; the rest get a missing-block repair.
     */
    public static boolean retryFailedAfterRecoveryPolicyUpdate(MinecraftServer server,
                                                               ArenaSavedData data,
                                                               ArenaInstanceRecord instance) {
        if (!isRetryableFailedRecoveryPolicy(instance)
                || server == null
                || data == null
                || instance.regionIndex() < 0
                || hasDuplicateSlot(data, instance)
                || hasOccupant(server, instance)) {
            return false;
        }

        // Stamped before the start call, so even if the start fails the record is at the current
        // version and this path will not pick it up again.
        instance.setRecoveryPolicyVersion(CURRENT_RECOVERY_POLICY_VERSION);
        instance.resetAutomaticRecoveryAttempts();
        if (!instance.structurePlaced()) {
            return startReplacement(server, data, instance, JobKind.INITIALIZATION, SpongeSchematicPlacer.OperationMode.PLACE);
        }
        return startJob(server, data, instance, SpongeSchematicPlacer.OperationMode.REPAIR_MISSING, JobKind.AUTOMATIC);
    }

    static boolean isRetryableFailedRecoveryPolicy(ArenaInstanceRecord instance) {
        return instance != null
                && instance.state() == ArenaInstanceState.FAILED
                && instance.mode() == ArenaInstanceMode.CLASSIC
                && instance.recoveryPolicyVersion() < CURRENT_RECOVERY_POLICY_VERSION;
    }

    /**
     * Operator-driven repair that ignores the automatic-repair switch and the attempt cap. The
     * region slot check is left to startJob, which fails the instance if the slot is invalid.
     */
    public static boolean beginManualRepair(MinecraftServer server, ArenaSavedData data, ArenaInstanceRecord instance) {
        if (server == null
                || data == null
                || instance == null
                || hasOccupant(server, instance)
                || instance.state() == ArenaInstanceState.IN_BATTLE
                || ArenaIntegrityValidator.isRecoveryInProgress(instance.state())) {
            return false;
        }
        // Every bound player is marked as evacuated for recovery before the repair begins, without
        // moving anyone here.
        for (UUID playerId : instance.playerIds()) {
            instance.markRecoveryEvacuated(playerId);
        }
        instance.setState(ArenaInstanceState.VALIDATING);
        return startJob(server, data, instance, SpongeSchematicPlacer.OperationMode.REPAIR_MISSING, JobKind.MANUAL_REPAIR);
    }

    /**
     * Full destructive rebuild started by request. Early rejections return false without calling
     * fail, so the record stays as it was. Only failures after the recovery lock is written mark
     * it FAILED.
     */
    public static boolean beginRebuild(MinecraftServer server, ArenaSavedData data, ArenaInstanceRecord instance) {
        if (server == null
                || data == null
                || instance == null
                || instance.regionIndex() < 0
                || instance.state() == ArenaInstanceState.IN_BATTLE
                || ArenaIntegrityValidator.isRecoveryInProgress(instance.state())
                || hasDuplicateSlot(data, instance)) {
            return false;
        }

        ServerLevel arenaLevel = ArenaDimensionManager.getLevel(server, instance.arenaType());
        BlockPos anchor = ArenaDimensionManager.anchorForSlot(instance.regionIndex());
        AABB bounds = bounds(anchor, instance.arenaType());
        // The operation is prepared before the null checks below, so a missing level or schematic
        // rejects the rebuild before any chunk loading or player movement.
        SpongeSchematicPlacer.BlockOperation operation = SpongeSchematicPlacer.beginOperation(
                arenaLevel,
                anchor,
                instance.arenaType().schematicResourcePath(),
                SpongeSchematicPlacer.OperationMode.REPLACE
        );
        // Prove the responsible chunks are ready before any player evacuation or
        // entity removal.
        if (arenaLevel == null
                || bounds == null
                || operation == null
                || !ArenaTemplatePlacer.ensureFootprintLoaded(arenaLevel, anchor, instance.arenaType())) {
            return false;
        }

        // Occupants are players in the arena level who are inside the footprint or assigned to the
        // instance as player or spectator, even when outside the footprint.
        List<ServerPlayer> occupants = occupants(server, arenaLevel, bounds, instance);
        // Any occupant in battle vetoes the whole rebuild before anyone is evacuated.
        for (ServerPlayer player : occupants) {
            if (ArenaRoutingService.isPlayerInBattle(player)) {
                return false;
            }
        }
        // Complete the safety preflight before mutating the saved record.
        for (ServerPlayer player : occupants) {
            // Evacuation runs player by player. A failure returns at once, leaving earlier players
            // already moved and the record unchanged.
            if (!ArenaManager.evacuateForRecovery(player, instance)) {
                return false;
            }
        }

        // Same lock shape as startReplacement, with the REBUILD kind. If the server stops after
        // persist, resumeInterruptedJobs sees REBUILDING and restarts a full replacement.
        instance.setState(ArenaInstanceState.REBUILDING);
        instance.setRecoveryPolicyVersion(CURRENT_RECOVERY_POLICY_VERSION);
        instance.setRecoveryKind(JobKind.REBUILD.name());
        instance.setLastRecoveryMessage("Rebuild in progress");
        instance.clearPendingCleanup();
        instance.setStructurePlaced(false);
        for (UUID playerId : instance.playerIds()) {
            instance.markRecoveryEvacuated(playerId);
        }
        data.markDirty();
        if (!persist(data, server)) {
            // Sets FAILED directly instead of calling fail, so no one is notified and nothing is
            // logged here beyond persist's own error.
            instance.setState(ArenaInstanceState.FAILED);
            instance.setLastRecoveryMessage("Could not persist the recovery lock before rebuild");
            data.markDirty();
            return false;
        }
        int removedTrainerEntities;
        try {
            // Entities are cleared only after the lock is on disk. The returned count is used only
            // in the diagnostics log.
            removedTrainerEntities = instance.cleanupEntities(arenaLevel, bounds);
        } catch (RuntimeException exception) {
            fail(server, data, instance,
                    "Could not remove stale entities from the targeted footprint: " + exception.getMessage());
            return false;
        }
        data.markDirty();
        if (CRCoreServerConfigManager.server().arena_recovery_diagnostics_logging) {
            LOGGER.info(
                    "[CRCore][ArenaRecovery] Rebuilding instance={} type={} slot={} removedTrainerEntities={} bounds={}",
                    instance.instanceId(),
                    instance.arenaType(),
                    instance.regionIndex(),
                    removedTrainerEntities,
                    bounds
            );
        }

        // Registered directly with the REPLACE operation prepared above, so startReplacement's
        // second footprint check and entity cleanup are not repeated.
        JOBS.put(instance.instanceId(), new RecoveryJob(
                instance.instanceId(),
                instance.arenaType(),
                instance.regionIndex(),
                operation,
                JobKind.REBUILD
        ));
        return true;
    }

    /**
     * Called once per server tick. It does nothing without server or data, so jobs stay registered
     * but idle.
     */
    public static void tick(MinecraftServer server, ArenaSavedData data) {
        if (server == null || data == null) {
            return;
        }
        // Resuming first lets re-created jobs share this tick's budget split.
        resumeInterruptedJobs(server, data);
        if (JOBS.isEmpty()) {
            return;
        }

        // Jobs added during this loop do not change this tick's split, which is computed once
        // here.
        int budgetPerJob = Math.max(1, TOTAL_BLOCK_BUDGET_PER_TICK / JOBS.size());
        // Iterates a copy because the loop removes entries and startReplacement may add one for
        // the same id. An entry added this way is not advanced until the next tick.
        for (RecoveryJob job : List.copyOf(JOBS.values())) {
            ArenaInstanceRecord instance = data.getInstance(job.instanceId());
            ServerLevel level = ArenaDimensionManager.getLevel(server, job.arenaType());
            // Drops the job when its record is gone, its level is unavailable, or the record has
            // moved to another slot since the job started. Only a surviving record is marked
            // FAILED.
            if (instance == null || level == null || instance.regionIndex() != job.regionIndex()) {
                JOBS.remove(job.instanceId());
                if (instance != null) {
                    fail(server, data, instance, "Arena dimension or instance changed during recovery");
                }
                continue;
            }

            try {
                // Each call processes at most budgetPerJob positions. The job stays registered
                // until the operation reports completion.
                job.operation().advance(level, budgetPerJob);
                if (!job.operation().isComplete()) {
                    continue;
                }
                // Removed before finish or fail, so a replacement started below can register under
                // the same id.
                JOBS.remove(job.instanceId());
                if (!job.operation().succeeded()) {
                    // Automatic jobs may fall back to a full replacement when
                    // destructive rebuilds are enabled and the slot is free.
                    if (job.kind() == JobKind.AUTOMATIC
                            && CRCoreServerConfigManager.server().arena_automatic_destructive_rebuild
                            && !hasOccupant(server, instance)
                            && !hasDuplicateSlot(data, instance)) {
                        startReplacement(server, data, instance, JobKind.AUTOMATIC);
                        continue;
                    }
                    // Joins the operation's mismatch lines with "; ". With no mismatches the
                    // generic text is used.
                    String failure = job.operation().mismatches().isEmpty()
                            ? "Schematic operation failed"
                            : String.join("; ", job.operation().mismatches());
                    fail(server, data, instance, failure);
                    continue;
                }
                finish(server, data, instance, job);
            } catch (RuntimeException exception) {
                // A throwing operation is dropped, not retried, and the record is failed with the
                // exception message.
                JOBS.remove(job.instanceId());
                LOGGER.error(
                        "[CRCore][ArenaRecovery] Recovery job threw for instance={}",
                        job.instanceId(),
                        exception
                );
                fail(server, data, instance, "Recovery operation threw: " + exception.getMessage());
            }
        }
    }

    /**
     * Re-creates jobs for records whose persisted state says work was in progress but which have
     * no live job, as after a restart. VALIDATING resumes as a missing-block repair and REBUILDING
     * as a full replacement.
     */
    private static void resumeInterruptedJobs(MinecraftServer server, ArenaSavedData data) {
        for (ArenaInstanceRecord instance : data.getInstances()) {
            // Skipping live jobs matters: startJob would otherwise see the existing key and fail
            // the instance.
            if (JOBS.containsKey(instance.instanceId())) {
                continue;
            }
            ArenaInstanceState state = instance.state();
            if (state != ArenaInstanceState.VALIDATING && state != ArenaInstanceState.REBUILDING) {
                continue;
            }
            JobKind kind = parseJobKind(instance.recoveryKind(), state);
            if (state == ArenaInstanceState.VALIDATING) {
                startJob(server, data, instance, SpongeSchematicPlacer.OperationMode.REPAIR_MISSING, kind);
            } else {
                startReplacement(server, data, instance, kind);
            }
        }
    }

    /**
     * Turns the persisted kind back into a JobKind. A blank or unknown value, such as the retry
     * marker, falls back to MANUAL_REPAIR for VALIDATING and to REBUILD for REBUILDING.
     */
    private static JobKind parseJobKind(String value, ArenaInstanceState state) {
        if (value == null || value.isBlank()) {
            return state == ArenaInstanceState.VALIDATING ? JobKind.MANUAL_REPAIR : JobKind.REBUILD;
        }
        try {
            return JobKind.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return state == ArenaInstanceState.VALIDATING ? JobKind.MANUAL_REPAIR : JobKind.REBUILD;
        }
    }

    /**
     * Destructive replacement with REPLACE mode, used for automatic fallbacks and for resuming
     * REBUILDING records.
     */
    private static boolean startReplacement(MinecraftServer server,
                                            ArenaSavedData data,
                                            ArenaInstanceRecord instance,
                                            JobKind kind) {
        return startReplacement(server, data, instance, kind, SpongeSchematicPlacer.OperationMode.REPLACE);
    }

    /**
     * The order is fixed: prepare the operation, then load the footprint for overwriting kinds,
     * then persist the lock, then clear entities, then register. Any failure before the lock
     * leaves block data untouched.
     */
    private static boolean startReplacement(MinecraftServer server,
                                            ArenaSavedData data,
                                            ArenaInstanceRecord instance,
                                            JobKind kind,
                                            SpongeSchematicPlacer.OperationMode mode) {
        if (instance.regionIndex() < 0 || hasDuplicateSlot(data, instance)) {
            fail(server, data, instance, "Arena instance no longer owns a unique valid region slot");
            return false;
        }

        ServerLevel level = ArenaDimensionManager.getLevel(server, instance.arenaType());
        BlockPos anchor = ArenaDimensionManager.anchorForSlot(instance.regionIndex());
        // Prepare the schematic once before any state mutation.
        SpongeSchematicPlacer.BlockOperation operation = SpongeSchematicPlacer.beginOperation(
                level,
                anchor,
                instance.arenaType().schematicResourcePath(),
                mode
        );
        // This message is what isRetryableFailedSchematicInitialization matches, so a missing
        // level or schematic here can lead to the single fallback retry.
        if (level == null || operation == null) {
            fail(server, data, instance, FAILED_SCHEMATIC_INITIALIZATION);
            return false;
        }

        // Overwriting kinds need the exact footprint loaded before any block is written.
        if (kind == JobKind.REBUILD
                || kind == JobKind.AUTOMATIC
                || kind == JobKind.INITIALIZATION) {
            if (!ArenaTemplatePlacer.ensureFootprintLoaded(level, anchor, instance.arenaType())) {
                fail(server, data, instance, "Could not load the exact instance footprint");
                return false;
            }
        }

        // The structure is marked not placed before blocks change, so an interrupted replacement
        // never leaves a record claiming a complete structure.
        instance.setState(ArenaInstanceState.REBUILDING);
        instance.setRecoveryPolicyVersion(CURRENT_RECOVERY_POLICY_VERSION);
        instance.setRecoveryKind(kind.name());
        instance.setLastRecoveryMessage("Rebuild in progress");
        instance.clearPendingCleanup();
        instance.setStructurePlaced(false);
        data.markDirty();
        if (!persist(data, server)) {
            fail(server, data, instance, "Could not persist the recovery lock before block operations");
            return false;
        }
        // Remove stale entities from the footprint immediately before every
        // overwrite, including the first-entry path.
        if (kind == JobKind.REBUILD || kind == JobKind.AUTOMATIC || kind == JobKind.INITIALIZATION) {
            AABB bounds = bounds(anchor, instance.arenaType());
            // Rechecks the slot after the save, in case another record took the same type and
            // index meanwhile.
            if (level == null || bounds == null || hasDuplicateSlot(data, instance)) {
                fail(server, data, instance, "Could not reserve the exact instance footprint");
                return false;
            }
            try {
                instance.cleanupEntities(level, bounds);
            } catch (RuntimeException exception) {
                fail(server, data, instance,
                        "Could not remove stale entities from the targeted footprint: " + exception.getMessage());
                return false;
            }
        }

        JOBS.put(instance.instanceId(), new RecoveryJob(
                instance.instanceId(),
                instance.arenaType(),
                instance.regionIndex(),
                operation,
                kind
        ));
        return true;
    }

    /**
     * Starts a non-destructive job. It neither loads the footprint nor removes entities. It
     * refuses when the instance already has a live job, failing the instance with a generic
     * message.
     */
    private static boolean startJob(MinecraftServer server,
                                    ArenaSavedData data,
                                    ArenaInstanceRecord instance,
                                    SpongeSchematicPlacer.OperationMode mode,
                                    JobKind kind) {
        if (server == null
                || data == null
                || instance == null
                || instance.regionIndex() < 0
                || hasDuplicateSlot(data, instance)
                || JOBS.containsKey(instance.instanceId())) {
            fail(server, data, instance, "Arena instance or region slot cannot be identified safely");
            return false;
        }

        ServerLevel level = ArenaDimensionManager.getLevel(server, instance.arenaType());
        BlockPos anchor = ArenaDimensionManager.anchorForSlot(instance.regionIndex());
        SpongeSchematicPlacer.BlockOperation operation = SpongeSchematicPlacer.beginOperation(
                level,
                anchor,
                instance.arenaType().schematicResourcePath(),
                mode
        );
        if (level == null || operation == null) {
            fail(server, data, instance, "Arena dimension or bundled schematic is unavailable");
            return false;
        }

        // VALIDATING is the state resumeInterruptedJobs maps back to a REPAIR_MISSING job if this
        // job is lost.
        instance.setState(ArenaInstanceState.VALIDATING);
        instance.setRecoveryPolicyVersion(CURRENT_RECOVERY_POLICY_VERSION);
        instance.setRecoveryKind(kind.name());
        instance.setLastRecoveryMessage("Validation and safe repair in progress");
        data.markDirty();
        if (!persist(data, server)) {
            fail(server, data, instance, "Could not persist the recovery lock before block operations");
            return false;
        }
        JOBS.put(instance.instanceId(), new RecoveryJob(
                instance.instanceId(),
                instance.arenaType(),
                instance.regionIndex(),
                operation,
                kind
        ));
        return true;
    }

    /**
     * Runs once per successful operation. It marks the record READY, records block counts,
     * restores classic trainers, then returns bound players for INITIALIZATION and AUTOMATIC jobs.
     */
    private static void finish(MinecraftServer server,
                               ArenaSavedData data,
                               ArenaInstanceRecord instance,
                               RecoveryJob job) {
        ServerLevel level = ArenaDimensionManager.getLevel(server, instance.arenaType());
        BlockPos anchor = ArenaDimensionManager.anchorForSlot(instance.regionIndex());
        if (level == null) {
            fail(server, data, instance, "Arena dimension is unavailable after block operations");
            return;
        }
        // A failed exit-block check only logs a warning; the arena still becomes READY.
        if (!ArenaTemplatePlacer.ensureArenaExitBlock(level, anchor, instance.arenaType())) {
            LOGGER.warn("[CRCore][ArenaRecovery] Arena exit needs repair for instance={}", instance.instanceId());
        }

        instance.setStructurePlaced(true);
        instance.clearPendingCleanup();
        instance.setState(ArenaInstanceState.READY);
        instance.clearRecoveryKind();
        // Example message: "Processed 5000 schematic positions; wrote 120 block states", followed
        // by any block warnings.
        instance.setLastRecoveryMessage(
                "Processed " + job.operation().totalBlocks()
                        + " schematic positions; wrote " + job.operation().changedBlocks()
                        + " block states"
                        + (job.operation().mismatches().isEmpty()
                        ? ""
                        : "; block warnings: " + String.join("; ", job.operation().mismatches()))
        );
        instance.resetAutomaticRecoveryAttempts();
        // Records this type and slot as prepared before the trainer check, so a trainer failure
        // below still leaves the slot marked prepared and the structure placed.
        data.markArenaTypePrepared(instance.arenaType(), instance.regionIndex());
        data.markDirty();

        if (instance.mode() == ArenaInstanceMode.CLASSIC) {
            for (UUID playerId : instance.playerIds()) {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                if (player != null) {
                    var binding = data.getBinding(playerId);
                    // Only online players whose saved binding still points at this instance are
                    // considered.
                    if (binding != null && instance.instanceId().equals(binding.instanceId())) {
                        boolean trainerReady = ArenaManager.ensureTrainerSpawned(player);
                        // Fails only when the trainer could not be spawned and no trainer
                        // resolution is pending for the instance.
                        if (!trainerReady && !ArenaManager.hasPendingTrainerResolution(server, instance)) {
                            fail(server, data, instance, "Arena structure is valid, but its trainer could not be restored");
                            return;
                        }
                    }
                }
            }
        }

        // Publish the restored structure before teleporting players.
        data.markDirty();
        if (!job.operation().mismatches().isEmpty()) {
            // Block warnings are not fatal; keep the arena usable and log them.
            LOGGER.warn(
                    "[CRCore][ArenaRecovery] Arena remains accessible with block warnings for instance={}: {}",
                    instance.instanceId(),
                    job.operation().mismatches()
            );
        }

        for (UUID playerId : instance.playerIds()) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player == null) {
                continue;
            }
            var binding = data.getBinding(playerId);
            if (binding == null || !instance.instanceId().equals(binding.instanceId())) {
                continue;
            }
            // Only initialization and automatic jobs move players back. Players already in an
            // arena dimension, spectating, or in battle are left where they are.
            if (job.kind() == JobKind.INITIALIZATION
                    || job.kind() == JobKind.AUTOMATIC) {
                if (!ArenaDimensionManager.isArenaDimension(player.serverLevel())
                        && data.getSpectatorBinding(player.getUUID()) == null
                        && !ArenaRoutingService.isPlayerInBattle(player)) {
                    ArenaManager.teleportPlayerToBoundInstance(player);
                }
            }
        }

        if (CRCoreServerConfigManager.server().arena_recovery_diagnostics_logging) {
            LOGGER.info(
                    "[CRCore][ArenaRecovery] Completed {} for instance={} type={} slot={} repairedBlocks={}",
                    job.kind(),
                    instance.instanceId(),
                    instance.arenaType(),
                    instance.regionIndex(),
                    job.operation().repairedBlocks()
            );
        }
    }

    /**
     * Marks the instance FAILED with the reason, notifies operators with permission level 2 or
     * higher and each online bound player. It does not touch JOBS; callers remove or skip the job
     * themselves.
     */
    private static void fail(MinecraftServer server,
                             ArenaSavedData data,
                             ArenaInstanceRecord instance,
                             String reason) {
        if (instance == null) {
            return;
        }
        instance.setState(ArenaInstanceState.FAILED);
        instance.setLastRecoveryMessage(reason);
        if (data != null) {
            data.markDirty();
        }
        if (CRCoreServerConfigManager.server().arena_recovery_diagnostics_logging) {
            LOGGER.error(
                    "[CRCore][ArenaRecovery] Failed instance={} type={} slot={} reason={}",
                    instance.instanceId(),
                    instance.arenaType(),
                    instance.regionIndex(),
                    reason
            );
        }
        if (server == null) {
            return;
        }
        for (ServerPlayer admin : server.getPlayerList().getPlayers()) {
            if (admin.hasPermissions(2)) {
                admin.sendSystemMessage(Component.translatable(
                        "message.cobblemonrealms.arena.recovery.failed",
                        instance.instanceId(),
                        reason
                ));
            }
        }
        for (UUID playerId : instance.playerIds()) {
            ServerPlayer participant = server.getPlayerList().getPlayer(playerId);
            if (participant != null) {
                participant.sendSystemMessage(Component.translatable(
                        "message.cobblemonrealms.arena.recovery.player_failed"
                ));
            }
        }
    }

    /**
     * Compares every other record by identity, so the record itself never counts. Equal arena type
     * and region index mean two instances would write the same footprint.
     */
    public static boolean hasDuplicateSlot(ArenaSavedData data, ArenaInstanceRecord instance) {
        return data.getInstances().stream().anyMatch(other ->
                other != instance
                        && other.arenaType() == instance.arenaType()
                        && other.regionIndex() == instance.regionIndex()
        );
    }

    /**
     * BoundingBox maxima are inclusive block coordinates, so one is added to cover whole blocks:
     * min 0 and max 9 give an AABB from 0 to 10.
     */
    public static AABB bounds(BlockPos anchor, ArenaType arenaType) {
        BoundingBox footprint = ArenaTemplatePlacer.footprint(anchor, arenaType);
        return footprint == null
                ? null
                : new AABB(
                footprint.minX(), footprint.minY(), footprint.minZ(),
                footprint.maxX() + 1.0, footprint.maxY() + 1.0, footprint.maxZ() + 1.0
        );
    }

    /**
     * Invalid input counts as occupied so callers refuse to start. A missing level or footprint
     * counts as unoccupied.
     */
    private static boolean hasOccupant(MinecraftServer server, ArenaInstanceRecord instance) {
        if (server == null || instance == null || instance.regionIndex() < 0) {
            return true;
        }
        ServerLevel level = ArenaDimensionManager.getLevel(server, instance.arenaType());
        AABB bounds = bounds(ArenaDimensionManager.anchorForSlot(instance.regionIndex()), instance.arenaType());
        return level != null && bounds != null && !occupants(server, level, bounds, instance).isEmpty();
    }

    /**
     * Only players in the given level are returned. Assigned players count even when standing
     * outside the footprint.
     */
    private static List<ServerPlayer> occupants(MinecraftServer server,
                                                ServerLevel level,
                                                AABB bounds,
                                                ArenaInstanceRecord expectedInstance) {
        List<ServerPlayer> occupants = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            boolean assignedToInstance = expectedInstance.playerIds().contains(player.getUUID())
                    || expectedInstance.spectatorIds().contains(player.getUUID());
            if (player.serverLevel() == level && (bounds.contains(player.position()) || assignedToInstance)) {
                occupants.add(player);
            }
        }
        return occupants;
    }

    /**
     * Marks the data dirty and forces an immediate save of the overworld data storage, so the
     * recovery lock is written before blocks change. A RuntimeException from the save is logged
     * and reported as false.
     */
    private static boolean persist(ArenaSavedData data, MinecraftServer server) {
        data.markDirty();
        try {
            server.overworld().getDataStorage().save();
            return true;
        } catch (RuntimeException exception) {
            LOGGER.error(
                    "[CRCore][ArenaRecovery] Could not persist recovery state before block operations",
                    exception
            );
            return false;
        }
    }

    /**
     * Constant names are stored in the record's recovery kind and read back by parseJobKind. A
     * renamed constant would make persisted kinds fall back to the defaults.
     */
    private enum JobKind {
        INITIALIZATION,
        AUTOMATIC,
        MANUAL_REPAIR,
        REBUILD
    }

    /**
     * Captures arena type and region index when the job starts, so tick can detect a record that
     * has since moved to another slot.
     */
    private record RecoveryJob(String instanceId,
                               ArenaType arenaType,
                               int regionIndex,
                               SpongeSchematicPlacer.BlockOperation operation,
                               JobKind kind) {
    }
}
