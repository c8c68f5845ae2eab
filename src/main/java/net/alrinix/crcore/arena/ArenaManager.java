/*
 * Routes players into per-trainer arena instances and keeps those instances consistent while the
 * server runs. A player stepping on an entry block is bound to an instance record in
 * ArenaSavedData, which is always read from the overworld. The player is then teleported to that
 * instance's slot in the arena dimension for its type, and the code makes sure exactly one live
 * trainer entity waits there. The server tick drives all upkeep: void and orphan rescue, spotting
 * players who left by other means, a rate-limited schematic prewarm queue, and a per-instance
 * state machine driven by the trainer's battle status. PvP rooms and spectating reuse the same
 * bindings and return-destination logic. Cooldowns, disarmed entry blocks, GUI authorizations and
 * pending trainer lookups live only in static in-memory maps, while bindings and records sit in
 * saved data and need markDirty after each change.
 */
package net.alrinix.crcore.arena;

import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.alrinix.crcore.arena.block.ArenaEntryBlock;
import net.alrinix.crcore.config.CRCoreServerConfigManager;
import net.alrinix.crcore.network.CRCorePayloads;
import net.alrinix.crcore.network.WalletNet;
import net.alrinix.crcore.realmsworld.RealmsWorldManager;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Static-only holder; every entry point is a static method and the private constructor blocks
 * instantiation.
 */
public final class ArenaManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String ARENA_LOG_PREFIX = "[CRCore][Arena]";
    /**
     * Applies per player and separately to entry and exit triggers; a new 1500 ms window starts
     * each time a trigger gets past the cooldown check.
     */
    private static final long BLOCK_TRIGGER_COOLDOWN_MS = 1500L;
    /**
     * Minimum gap, in overworld game-time ticks, between two schematic prewarm placements; at the
     * standard 20 ticks per second this is 5 seconds.
     */
    private static final int PREWARM_INTERVAL_TICKS = 100;
    /**
     * After a summon command, a trainer that cannot be found is treated as pending for this many
     * server ticks before it is reported as a failure.
     */
    private static final int TRAINER_SUMMON_RESOLUTION_TICKS = 60;
    /**
     * The interval constants below are tested with modulo on the server tick count, so each job
     * runs on ticks that are exact multiples of its value.
     */
    private static final int DIMENSION_RULE_SYNC_INTERVAL_TICKS = 200;
    private static final int PLAYER_MAINTENANCE_INTERVAL_TICKS = 20;
    private static final int EXTERNAL_LEAVE_CHECK_INTERVAL_TICKS = 10;
    private static final int TRAINER_STATE_CHECK_INTERVAL_TICKS = 20;
    private static final int EMPTY_INSTANCE_CLEANUP_INTERVAL_TICKS = 100;
    /**
     * Vertical offset passed to the hub teleport used by every rescue path (void, orphan, stale
     * binding, failed evacuation).
     */
    private static final double HUB_VOID_RESCUE_Y_OFFSET = 5.0D;
    /**
     * Any player in any arena dimension whose Y is below this value is rescued on the same tick,
     * whatever their binding.
     */
    private static final int ARENA_VOID_RESCUE_Y_THRESHOLD = 32;
    /**
     * Timing logs for operations faster than this are suppressed unless forced or trace logging is
     * on.
     */
    private static final long DEBUG_DURATION_LOG_THRESHOLD_MS = 10L;
    /**
     * A GUI open grants the player a window of this length in which the matching consume call
     * succeeds.
     */
    private static final long GUI_AUTHORIZATION_TIMEOUT_MS = 60_000L;
    /**
     * Spectator spawn offset from the slot anchor; the spectator search fans out from here in
     * 2-block steps.
     */
    private static final BlockPos SPECTATOR_SPAWN_OFFSET = new BlockPos(0, 5, 28);

    /**
     * Per-player expiry timestamps, in wall-clock milliseconds, for the entry-block trigger
     * cooldown.
     */
    private static final Map<UUID, Long> ENTRY_TRIGGER_COOLDOWNS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> EXIT_TRIGGER_COOLDOWNS = new ConcurrentHashMap<>();
    /**
     * Per-player authorization expiry times for the PvP and spectate GUIs, set on open and pruned
     * every tick.
     */
    private static final Map<UUID, Long> PVP_GUI_AUTHORIZATIONS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> SPECTATE_GUI_AUTHORIZATIONS = new ConcurrentHashMap<>();
    /**
     * Entry block each player must step off before it can fire again; keyed by player so a player
     * has at most one disarmed block.
     */
    private static final Map<UUID, DisarmedArenaEntry> DISARMED_ENTRY_TRIGGERS = new ConcurrentHashMap<>();
    /**
     * Instance id to the player and deadline tick of a trainer summon whose entity has not been
     * found yet.
     */
    private static final Map<String, PendingTrainerResolution> PENDING_TRAINER_RESOLUTIONS =
            new ConcurrentHashMap<>();
    /**
     * FIFO of arena slots whose schematic should be placed ahead of use; PREWARM_KEYS mirrors it
     * so a type and slot pair is queued at most once.
     */
    private static final Deque<PrewarmTask> PREWARM_QUEUE = new ArrayDeque<>();
    private static final Set<String> PREWARM_KEYS = ConcurrentHashMap.newKeySet();

    /**
     * Long.MIN_VALUE means no prewarm has run yet, which lets the first queued task run at once
     * instead of waiting a full interval.
     */
    private static long lastPrewarmGameTime = Long.MIN_VALUE;

    private ArenaManager() {
    }

    /**
     * Membership is decided only by a binding in overworld saved data, not by the dimension the
     * player is in.
     */
    public static boolean isInArena(ServerPlayer player) {
        return getSavedData(player.serverLevel()).getBinding(player.getUUID()) != null;
    }

    public static boolean isSpectating(ServerPlayer player) {
        return getSavedData(player.serverLevel()).getSpectatorBinding(player.getUUID()) != null;
    }

    /**
     * Posts a clickable "/arena leave" shortcut, but only when the finished battle's trainer is
     * the tracked trainer of the CLASSIC instance the player is bound to; PvP rooms and unrelated
     * battles get nothing.
     */
    public static void sendBattleFinishedQuickLeave(ServerPlayer player, UUID trainerEntityId) {
        if (player == null || trainerEntityId == null || player.getServer() == null) {
            return;
        }

        ArenaSavedData data = getSavedData(player.serverLevel());
        ArenaPlayerBinding binding = data.getBinding(player.getUUID());
        if (binding == null) {
            return;
        }

        ArenaInstanceRecord record = data.getInstance(binding.instanceId());
        if (record == null
                || record.mode() != ArenaInstanceMode.CLASSIC
                || !trainerEntityId.equals(record.trainerEntityUuid())) {
            return;
        }

        Component leaveButton = Component.translatable("message.cobblemonrealms.arena.battle.leave")
                .withStyle(style -> style.withColor(ChatFormatting.GREEN)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/arena leave"))
                        .withHoverEvent(new HoverEvent(
                                HoverEvent.Action.SHOW_TEXT,
                                Component.translatable("message.cobblemonrealms.arena.battle.leave.hover")
                        )));

        player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.battle_finished")
                .append(Component.literal(" "))
                .append(leaveButton));
    }

    /**
     * Gatekeeper for entry blocks. Cooldown, disarm, battle and readiness checks come first. An
     * already bound player re-enters their existing instance. Otherwise the route service names
     * the next trainer, the player is bound to that trainer's instance, the following arena is
     * queued for prewarm, and entry is attempted.
     */
    public static void handleEntryTrigger(ServerPlayer player, BlockPos entryPos) {
        long startedAt = System.nanoTime();
        // isOnCooldown also starts a fresh cooldown whenever it returns false, so an attempt later
        // refused for battle or readiness still uses up the 1500 ms window.
        if (isOnCooldown(player.getUUID(), ENTRY_TRIGGER_COOLDOWNS)) {
            return;
        }
        // Set when the player was returned onto this same entry block; stepping off clears it in
        // rearmEntryTriggers.
        if (isEntryTriggerDisarmed(player, entryPos)) {
            logArenaDebug(
                    "Entry trigger ignored for {} because entry block {} is still disarmed",
                    playerName(player),
                    entryPos
            );
            return;
        }
        if (ArenaRoutingService.isPlayerInBattle(player)) {
            player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.entry.blocked_battle"));
            return;
        }
        if (!RealmsWorldManager.isArenaSystemReady(player.getServer())) {
            player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.entry.spawn_not_ready"));
            return;
        }

        // A bound player resumes their current instance without re-resolving the route, so
        // progress made elsewhere does not switch instances mid-run.
        if (isInArena(player)) {
            enterBoundArena(player);
            return;
        }

        String trainerId = ArenaRoutingService.resolveNextTrainerId(player).orElse(null);
        if (trainerId == null) {
            player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.entry.no_route"));
            return;
        }

        // Trainers the resolver does not know fall back to DEFAULT, which enqueuePrewarm refuses,
        // so no prewarm is queued for them.
        ArenaType arenaType = ArenaTypeResolver.resolve(trainerId).orElse(ArenaType.DEFAULT);
        LOGGER.info(
                "{} Entry trigger accepted for player={} trainer={} type={} origin={} dim={}",
                ARENA_LOG_PREFIX,
                playerName(player),
                trainerId,
                arenaType,
                entryPos,
                player.level().dimension().location()
        );
        // The origin is the block above the entry block, so on leave the player lands standing on
        // it. resolveStandingBlockPos then returns entryPos itself and the block is disarmed.
        bindPlayerToTrainer(player, trainerId, arenaType, entryPos.above());
        // Runs before entry so the following trainer's record and prewarm exist while this fight
        // is going on.
        prepareNextArena(player, trainerId);
        enterBoundArena(player);
        logArenaDuration(
                "handleEntryTrigger",
                startedAt,
                "player=" + playerName(player) + ", trainer=" + trainerId + ", type=" + arenaType
        );
    }

    /**
     * Decision ladder that ends in either a teleport or a recovery action. Returns true only when
     * first entry was started or the teleport landed; each other branch sends the player a status
     * message and returns false.
     */
    private static boolean enterBoundArena(ServerPlayer player) {
        ArenaSavedData data = getSavedData(player.serverLevel());
        ArenaPlayerBinding binding = data.getBinding(player.getUUID());
        ArenaInstanceRecord record = binding == null ? null : data.getInstance(binding.instanceId());
        if (record == null) {
            player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.recovery.binding_missing"));
            return false;
        }
        // A record that has never been built is handed to the recovery service for first entry
        // rather than teleported directly.
        if (record.state() == ArenaInstanceState.CREATING) {
            showArenaPreparation(player);
            if (!ArenaRecoveryService.beginFirstEntry(player.getServer(), data, record)) {
                player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.recovery.player_failed"));
                return false;
            }
            return true;
        }
        if (ArenaIntegrityValidator.isRecoveryInProgress(record.state())) {
            showArenaPreparation(player);
            return false;
        }
        // FAILED records first retry schematic initialization, then retry under the current
        // recovery policy; the failure message appears only if both refuse, and the call returns
        // false either way because any retry runs asynchronously through recovery.
        if (record.state() == ArenaInstanceState.FAILED) {
            if (!retryFailedFirstInitialization(player, data, record)
                    && !retryFailedRecoveryPolicyUpdate(player, data, record)) {
                player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.recovery.player_failed"));
            }
            return false;
        }
        // For CLASSIC instances the slot's structure must be marked prepared before anything else;
        // an unprepared slot triggers a repair instead of a teleport.
        if (record.mode() == ArenaInstanceMode.CLASSIC
                && !data.isArenaTypePrepared(record.arenaType(), record.regionIndex())) {
            if (ArenaRecoveryService.beginAutomaticRepair(player.getServer(), data, record)) {
                showArenaPreparation(player);
            } else {
                player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.recovery.player_failed"));
            }
            return false;
        }
        // Config-gated integrity inspection; when disabled, later entries skip straight to the
        // trainer check.
        if (CRCoreServerConfigManager.server().arena_validate_subsequent_entry) {
            ArenaIntegrityValidator.Report report = ArenaIntegrityValidator.inspect(player.getServer(), data, record);
            if (!report.allowsEntry()) {
                // Unloaded chunks or a missing dimension are reported and end the attempt without
                // starting a repair, since repair cannot help there.
                if (sendValidationUnavailable(player, report)) {
                    return false;
                }
                if (ArenaRecoveryService.beginAutomaticRepair(player.getServer(), data, record)) {
                    showArenaPreparation(player);
                } else {
                    player.sendSystemMessage(Component.translatable(
                            "message.cobblemonrealms.arena.recovery.player_failed"
                    ));
                }
                return false;
            }
        }
        // For CLASSIC instances a trainer must exist. A summon still inside its resolution window
        // counts as good enough to teleport; the tick loop will find the trainer later. Only a
        // real failure starts repair.
        if (record.mode() == ArenaInstanceMode.CLASSIC && !ensureTrainerSpawned(player)) {
            if (hasPendingTrainerResolution(player.getServer(), record)) {
                return teleportPlayerToBoundInstance(player);
            }
            if (ArenaRecoveryService.beginAutomaticRepair(player.getServer(), data, record)) {
                showArenaPreparation(player);
            } else {
                player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.recovery.player_failed"));
            }
            return false;
        }
        return teleportPlayerToBoundInstance(player);
    }

    /**
     * Action-bar message, not chat, so repeated preparation notices do not flood the chat log.
     */
    private static void showArenaPreparation(ServerPlayer player) {
        player.displayClientMessage(Component.translatable("message.cobblemonrealms.arena.recovery.preparing"), true);
    }

    /**
     * Returns true when it told the player about a transient condition (chunks or dimension
     * unavailable); callers then stop instead of starting a repair.
     */
    private static boolean sendValidationUnavailable(ServerPlayer player, ArenaIntegrityValidator.Report report) {
        if (report.status() == ArenaIntegrityValidator.Status.CHUNKS_UNAVAILABLE) {
            player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.recovery.chunks_unavailable"));
            return true;
        }
        if (report.status() == ArenaIntegrityValidator.Status.DIMENSION_UNAVAILABLE) {
            player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.entry.dimension_unavailable"));
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the recovery service accepted the schematic retry; the player then
     * sees the preparing notice.
     */
    private static boolean retryFailedFirstInitialization(
            ServerPlayer player,
            ArenaSavedData data,
            ArenaInstanceRecord record
    ) {
        if (!ArenaRecoveryService.retryFailedSchematicInitialization(player.getServer(), data, record)) {
            return false;
        }
        showArenaPreparation(player);
        return true;
    }

    /**
     * Second fallback for FAILED records; same contract as retryFailedFirstInitialization but with
     * the policy-update retry.
     */
    private static boolean retryFailedRecoveryPolicyUpdate(
            ServerPlayer player,
            ArenaSavedData data,
            ArenaInstanceRecord record
    ) {
        if (!ArenaRecoveryService.retryFailedAfterRecoveryPolicyUpdate(player.getServer(), data, record)) {
            return false;
        }
        showArenaPreparation(player);
        return true;
    }

    /**
     * Spectators are released first, with a notification, because a spectator has no player
     * binding and would otherwise get the "not in arena" message. Bound players cannot leave
     * mid-battle.
     */
    public static void handleExitTrigger(ServerPlayer player) {
        if (isOnCooldown(player.getUUID(), EXIT_TRIGGER_COOLDOWNS)) {
            return;
        }
        if (isSpectating(player)) {
            leaveSpectating(player, true);
            return;
        }
        if (!isInArena(player)) {
            player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.exit.not_in_arena"));
            return;
        }
        if (ArenaRoutingService.isPlayerInBattle(player)) {
            player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.exit.blocked_battle"));
            return;
        }
        if (leaveArena(player)) {
            player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.exit.left"));
        }
    }

    /**
     * Ensures the player has a record for this trainer and binds them to it, recording their
     * current dimension and the given origin as the return point. Records are keyed per player and
     * trainer, so two players fighting the same trainer get separate instances.
     */
    public static void bindPlayerToTrainer(ServerPlayer player, String trainerId, ArenaType arenaType, BlockPos originPos) {
        long startedAt = System.nanoTime();
        ServerLevel level = player.serverLevel();
        ArenaSavedData data = getSavedData(level);
        // Example: trainer "trainer_a" and player UUID u give instance id "trainer_a@u".
        String instanceId = playerArenaInstanceId(player.getUUID(), trainerId);
        ArenaInstanceRecord record = data.getInstance(instanceId);
        if (record == null) {
            record = data.createInstance(instanceId, trainerId, arenaType);
            LOGGER.debug(
                    "{} Created arena instance instance={} trainer={} type={} region={}",
                    ARENA_LOG_PREFIX,
                    instanceId,
                    trainerId,
                    arenaType,
                    record.regionIndex()
            );
        }
        // addPlayer and adoptPreparedStructureForReuse run for new and existing records alike, so
        // re-binding an existing instance goes through the same path.
        record.addPlayer(player.getUUID());
        data.adoptPreparedStructureForReuse(record);
        data.bindPlayer(new ArenaPlayerBinding(
                player.getUUID(),
                instanceId,
                player.level().dimension(),
                originPos
        ));
        // Saved data is not persisted unless marked dirty after the record and binding changes.
        data.markDirty();
        logArenaDuration(
                "bindPlayerToTrainer",
                startedAt,
                "player=" + playerName(player) + ", instance=" + instanceId
                        + ", trainer=" + trainerId + ", region=" + record.regionIndex()
        );
    }

    /**
     * Discards every queued prewarm and seeds only ROCK slot 0; clearing the timestamp lets that
     * task run on the first eligible tick.
     */
    public static void prewarmArenaTypes(MinecraftServer server) {
        LOGGER.info("{} Resetting prewarm queue and seeding first arena generation", ARENA_LOG_PREFIX);
        synchronized (PREWARM_QUEUE) {
            PREWARM_QUEUE.clear();
            PREWARM_KEYS.clear();
            enqueuePrewarm(ArenaType.ROCK, 0);
        }
        lastPrewarmGameTime = Long.MIN_VALUE;
    }

    /**
     * Moves a bound player to their instance's spawn after the same state checks as
     * enterBoundArena, minus the trainer step. Returns true only when the player really ended up
     * in the arena level, or for non-CLASSIC records, which return true here without being moved.
     */
    public static boolean teleportPlayerToBoundInstance(ServerPlayer player) {
        long startedAt = System.nanoTime();
        MinecraftServer server = player.getServer();
        if (server == null) {
            return false;
        }
        ArenaSavedData data = getSavedData(player.serverLevel());
        ArenaPlayerBinding binding = data.getBinding(player.getUUID());
        if (binding == null) {
            return false;
        }

        ArenaInstanceRecord record = data.getInstance(binding.instanceId());
        if (record == null) {
            return false;
        }

        // Unlike enterBoundArena this path shows no preparing notice; the caller only learns
        // whether first entry started.
        if (record.state() == ArenaInstanceState.CREATING) {
            return ArenaRecoveryService.beginFirstEntry(server, data, record);
        }
        if (ArenaIntegrityValidator.isRecoveryInProgress(record.state())) {
            showArenaPreparation(player);
            return false;
        }
        if (record.state() == ArenaInstanceState.FAILED) {
            if (!retryFailedFirstInitialization(player, data, record)
                    && !retryFailedRecoveryPolicyUpdate(player, data, record)) {
                player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.recovery.player_failed"));
            }
            return false;
        }
        // Only CLASSIC records continue past this point.
        if (record.mode() != ArenaInstanceMode.CLASSIC) {
            return true;
        }
        // An unprepared slot starts a repair when possible but returns false regardless, leaving
        // the player where they are.
        if (!data.isArenaTypePrepared(record.arenaType(), record.regionIndex())) {
            if (ArenaRecoveryService.beginAutomaticRepair(server, data, record)) {
                showArenaPreparation(player);
            }
            return false;
        }
        ServerLevel arenaLevel = ArenaDimensionManager.getLevel(server, record.arenaType());
        if (arenaLevel == null) {
            player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.entry.dimension_unavailable"));
            return false;
        }
        // The anchor is derived from the record's slot index alone, so every record holding the
        // same slot in a type shares one anchor.
        BlockPos anchor = ArenaDimensionManager.anchorForSlot(record.regionIndex());
        if (CRCoreServerConfigManager.server().arena_validate_subsequent_entry) {
            ArenaIntegrityValidator.Report report = ArenaIntegrityValidator.inspect(server, data, record);
            if (!report.allowsEntry()) {
                if (sendValidationUnavailable(player, report)) {
                    return false;
                }
                if (ArenaRecoveryService.beginAutomaticRepair(server, data, record)) {
                    showArenaPreparation(player);
                }
                return false;
            }
        }
        // Placement must succeed or already be done before the spawn is touched; a false result
        // leaves the player in place.
        if (!ArenaTemplatePlacer.ensurePlaced(
                arenaLevel,
                anchor,
                record.arenaType(),
                record.regionIndex(),
                data
        )) {
            return false;
        }
        // The spawn is the anchor plus the type's player offset. The chunk is loaded first so the
        // pad and air checks read real blocks, and the pad gives a solid floor and two air blocks.
        BlockPos spawnPos = anchor.offset(record.arenaType().playerSpawnOffset());
        ensureChunkLoaded(arenaLevel, spawnPos);
        ensureSpawnPad(arenaLevel, spawnPos);
        player.teleportTo(
                arenaLevel,
                spawnPos.getX() + 0.5,
                spawnPos.getY(),
                spawnPos.getZ() + 0.5,
                player.getYRot(),
                player.getXRot()
        );
        // teleportTo does not report failure, so the level is compared afterwards; on mismatch the
        // game mode and border are left unchanged.
        if (player.serverLevel() != arenaLevel) {
            return false;
        }
        // Clearing fall distance stops damage that built up before the teleport from being applied
        // on landing.
        player.fallDistance = 0.0F;
        player.setGameMode(GameType.ADVENTURE);
        ArenaDimensionManager.syncWorldBorder(player);
        player.displayClientMessage(
                Component.translatable(
                        "message.cobblemonrealms.arena.entry.entered",
                        trainerDisplayName(record.trainerId())
                ),
                true
        );
        // Once the player is back inside, the evacuation flag is cleared so
        // handleExternalArenaLeaves checks this player again.
        if (record.wasEvacuatedForRecovery(player.getUUID())) {
            record.clearRecoveryEvacuated(player.getUUID());
            data.markDirty();
        }
        logArenaDuration(
                "teleportPlayerToBoundInstance",
                startedAt,
                "player=" + playerName(player) + ", instance=" + binding.instanceId()
                        + ", trainer=" + record.trainerId() + ", type=" + record.arenaType()
                        + ", region=" + record.regionIndex() + ", target=" + spawnPos
        );
        return true;
    }

    /**
     * Guarantees one live trainer for the player's instance. An existing one is reused and
     * refreshed. Otherwise the trainer is summoned by command and the region is reconciled again.
     * If it still cannot be found, a pending resolution is scheduled and false is returned.
     */
    public static boolean ensureTrainerSpawned(ServerPlayer player) {
        long startedAt = System.nanoTime();
        MinecraftServer server = player.getServer();
        if (server == null) {
            return false;
        }
        ArenaSavedData data = getSavedData(player.serverLevel());
        ArenaPlayerBinding binding = data.getBinding(player.getUUID());
        if (binding == null) {
            return false;
        }

        ArenaInstanceRecord record = data.getInstance(binding.instanceId());
        if (record == null) {
            return false;
        }
        if (ArenaIntegrityValidator.isRecoveryInProgress(record.state())
                || record.state() == ArenaInstanceState.FAILED) {
            return false;
        }
        // A summon is already in flight for this instance; summoning again inside the window would
        // create a duplicate.
        if (hasPendingTrainerResolution(server, record)) {
            return false;
        }

        ServerLevel arenaLevel = ArenaDimensionManager.getLevel(server, record.arenaType());
        if (arenaLevel == null) {
            return false;
        }
        BlockPos anchor = ArenaDimensionManager.anchorForSlot(record.regionIndex());
        if (!ArenaTemplatePlacer.ensurePlaced(
                arenaLevel,
                anchor,
                record.arenaType(),
                record.regionIndex(),
                data
        )) {
            return false;
        }

        // Besides finding a trainer, this discards stale or duplicate TrainerMobs in the region,
        // so the reuse branch keeps at most one.
        TrainerMob existingTrainer = reconcileArenaTrainers(arenaLevel, record);
        if (existingTrainer != null) {
            applyArenaTrainerProperties(
                    existingTrainer,
                    player.getUUID(),
                    anchor.offset(record.arenaType().trainerSpawnOffset())
            );
            logArenaDuration(
                    "ensureTrainerSpawned",
                    startedAt,
                    "trainer reused trainerId=" + record.trainerId()
                            + ", player=" + playerName(player)
                            + ", region=" + record.regionIndex()
            );
            return true;
        }

        BlockPos requestedSpawnPos = anchor.offset(record.arenaType().trainerSpawnOffset());
        ensureChunkLoaded(arenaLevel, requestedSpawnPos);
        ensureSpawnPad(arenaLevel, requestedSpawnPos);
        // Logs the blocks below, at and above the spawn before summoning, which helps when the
        // summon cannot be found.
        logTrainerSpawnContext(arenaLevel, requestedSpawnPos, record.trainerId());
        TrainerMob trainerMob = spawnTrainerWithRctCommand(player, arenaLevel, record.trainerId(), requestedSpawnPos);
        // Tracking the new entity before reconciling makes reconcileArenaTrainers prefer it over
        // any older live trainer with the same id, which would otherwise be kept while the new one
        // is discarded.
        if (trainerMob != null) {
            record.setTrainerEntityUuid(trainerMob.getUUID());
        }
        trainerMob = reconcileArenaTrainers(arenaLevel, record);
        // Neither the summon lookup nor reconciliation found a live trainer; the deadline is set
        // 60 ticks ahead and the tick loop either resolves or reports it.
        if (trainerMob == null) {
            schedulePendingTrainerResolution(server, player, record);
            LOGGER.warn(
                    "{} Trainer summon unresolved for trainer={} player={} region={} pos={}, deferring resolution for {} ticks",
                    ARENA_LOG_PREFIX,
                    record.trainerId(),
                    playerName(player),
                    record.regionIndex(),
                    requestedSpawnPos,
                    TRAINER_SUMMON_RESOLUTION_TICKS
            );
            return false;
        }
        // A successful spawn clears any older pending entry so the tick loop does not report a
        // stale failure.
        PENDING_TRAINER_RESOLUTIONS.remove(record.instanceId());
        applyArenaTrainerProperties(trainerMob, player.getUUID(), requestedSpawnPos);
        record.setTrainerEntityUuid(trainerMob.getUUID());
        data.markDirty();
        LOGGER.info(
                "{} Spawned trainer={} region={} pos={} player={}",
                ARENA_LOG_PREFIX,
                record.trainerId(),
                record.regionIndex(),
                requestedSpawnPos,
                playerName(player)
        );
        logArenaDuration(
                "ensureTrainerSpawned",
                startedAt,
                "trainer spawned trainerId=" + record.trainerId()
                        + ", player=" + playerName(player)
                        + ", region=" + record.regionIndex()
        );
        return true;
    }

    /**
     * Server tick entry point. Authorization pruning, entry re-arming, atmosphere, recovery, void
     * rescue and prewarm run every tick. World borders run every 200 ticks, game modes and orphans
     * every 20, external leaves every 10. The per-instance loop checks trainer state every 20
     * ticks and cleans up empty instances every 100. Without the overworld there is no saved data,
     * so nothing runs.
     */
    public static void tick(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        if (overworld == null) {
            return;
        }
        int now = server.getTickCount();
        pruneGuiAuthorizations(System.currentTimeMillis());
        rearmEntryTriggers(server);
        if (now % DIMENSION_RULE_SYNC_INTERVAL_TICKS == 0) {
            ArenaDimensionManager.enforceWorldBorders(server);
        }
        ArenaAtmosphereController.tick(server);
        ArenaSavedData data = ArenaSavedData.get(overworld);
        // Recovery ticks before the rescue and leave checks, so state changes it makes this tick
        // are already visible to them.
        ArenaRecoveryService.tick(server, data);
        rescuePlayersFromArenaVoid(server, data);
        if (now % PLAYER_MAINTENANCE_INTERVAL_TICKS == 0) {
            syncArenaPlayerGameModes(server);
            rescueOrphanArenaPlayers(server, data);
        }
        if (now % EXTERNAL_LEAVE_CHECK_INTERVAL_TICKS == 0) {
            handleExternalArenaLeaves(server, data);
        }
        processPrewarmQueue(server, overworld, data);
        boolean runTrainerStateChecks = now % TRAINER_STATE_CHECK_INTERVAL_TICKS == 0;
        boolean runEmptyCleanup = now % EMPTY_INSTANCE_CLEANUP_INTERVAL_TICKS == 0;
        boolean dirty = false;
        List<String> instancesToRemove = new ArrayList<>();

        // The copy lets the loop body change saved data, for example through cleanup or state
        // changes, without disturbing iteration; record removals are also deferred until after the
        // loop.
        for (ArenaInstanceRecord record : List.copyOf(data.getInstances())) {
            // Records being validated, rebuilt or marked failed belong to the recovery service and
            // are left untouched here.
            if (ArenaIntegrityValidator.isRecoveryInProgress(record.state())
                    || record.state() == ArenaInstanceState.FAILED) {
                continue;
            }
            if (record.isEmpty()) {
                if (!runEmptyCleanup) {
                    continue;
                }
                // The pending entry is removed before the checks so that an abandoned summon
                // forces a cleanup pass of its own.
                boolean hadPendingResolution = PENDING_TRAINER_RESOLUTIONS.remove(record.instanceId()) != null;
                // A record that is already REUSABLE with no cleanup request, no tracked trainer
                // and no pending summon needs no entity sweep and is left alone.
                if (record.pendingCleanupRequested()
                        || record.state() != ArenaInstanceState.REUSABLE
                        || record.hasTrackedTrainerEntity()
                        || hadPendingResolution) {
                    cleanupInstance(server, record);
                    dirty = true;
                }
                if (record.state() != ArenaInstanceState.REUSABLE) {
                    record.setState(ArenaInstanceState.REUSABLE);
                    dirty = true;
                }
                // Only empty CLASSIC records with no spectators and no remaining bindings are
                // dropped; empty PVP rooms stay as reusable rooms.
                if (shouldRemoveEmptyClassicInstance(data, record)) {
                    instancesToRemove.add(record.instanceId());
                    dirty = true;
                }
                continue;
            }
            // The branches below handle occupied records and run only on trainer-check ticks.
            if (!runTrainerStateChecks) {
                continue;
            }
            // PvP rooms have no trainer; their state only flips between IN_BATTLE and ACTIVE
            // depending on whether the battle tracker knows of a battle for the room.
            if (record.mode() == ArenaInstanceMode.PVP) {
                ArenaInstanceState nextState = ArenaBattleEndHandler.hasActivePvpBattle(record.instanceId())
                        ? ArenaInstanceState.IN_BATTLE
                        : ArenaInstanceState.ACTIVE;
                if (record.state() != nextState) {
                    LOGGER.info(
                            "{} Arena state change instance={} region={} type={} mode={} {} -> {}",
                            ARENA_LOG_PREFIX,
                            record.instanceId(),
                            record.regionIndex(),
                            record.arenaType(),
                            record.mode(),
                            record.state(),
                            nextState
                    );
                    record.setState(nextState);
                    dirty = true;
                }
                continue;
            }

            ServerLevel arenaLevel = ArenaDimensionManager.getLevel(server, record.arenaType());
            if (arenaLevel == null) {
                continue;
            }
            BlockPos anchor = ArenaDimensionManager.anchorForSlot(record.regionIndex());

            // Reconciliation here also removes trainers that appeared in the region by other
            // means, keeping at most one per instance.
            TrainerMob trainerMob = reconcileArenaTrainers(arenaLevel, record);
            if (trainerMob != null) {
                // The first id in the record's player set is used as origin player; with no
                // players it is null and the origin is left unchanged.
                UUID originPlayer = record.playerIds().stream().findFirst().orElse(null);
                applyArenaTrainerProperties(
                        trainerMob,
                        originPlayer,
                        anchor.offset(record.arenaType().trainerSpawnOffset())
                );
                // A found trainer completes any pending summon, which may teleport the player who
                // was waiting for it.
                resolvePendingTrainerResolution(server, record);
            } else {
                // A missing trainer only reports a failure once the pending deadline has passed;
                // before that the summon is given time.
                flushPendingTrainerFailure(server, record);
            }

            ArenaInstanceState nextState;
            // With no trainer, COMPLETED is kept so a finished instance is not reopened; any other
            // state becomes ACTIVE.
            if (trainerMob == null) {
                nextState = record.state() == ArenaInstanceState.COMPLETED
                        ? ArenaInstanceState.COMPLETED
                        : ArenaInstanceState.ACTIVE;
            } else if (trainerMob.isInBattle()) {
                // During battle the trainer keeps its own origin player; only home position and
                // protection flags are refreshed.
                applyArenaTrainerProperties(
                        trainerMob,
                        trainerMob.getOriginPlayer(),
                        anchor.offset(record.arenaType().trainerSpawnOffset())
                );
                nextState = ArenaInstanceState.IN_BATTLE;
            } else if (trainerMob.wasDefeated() || trainerMob.wasExhausted()) {
                nextState = ArenaInstanceState.COMPLETED;
            } else {
                applyArenaTrainerProperties(
                        trainerMob,
                        trainerMob.getOriginPlayer(),
                        anchor.offset(record.arenaType().trainerSpawnOffset())
                );
                nextState = ArenaInstanceState.ACTIVE;
            }

            if (record.state() != nextState) {
                LOGGER.info(
                        "{} Arena state change instance={} trainer={} region={} type={} mode={} {} -> {}",
                        ARENA_LOG_PREFIX,
                        record.instanceId(),
                        record.trainerId(),
                        record.regionIndex(),
                        record.arenaType(),
                        record.mode(),
                        record.state(),
                        nextState
                );
                record.setState(nextState);
                dirty = true;
            }
        }
        // Removals run after iteration so the copied list never contains records already removed
        // from saved data.
        for (String instanceId : instancesToRemove) {
            data.removeInstance(instanceId);
            LOGGER.debug("{} Removed empty classic arena instance={} from saved data", ARENA_LOG_PREFIX, instanceId);
        }
        if (dirty) {
            data.markDirty();
        }
    }

    /**
     * Players in arena dimensions are kept in ADVENTURE so they cannot break or place blocks, even
     * if some other code changed their mode.
     */
    private static void syncArenaPlayerGameModes(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!ArenaDimensionManager.isArenaDimension(player.serverLevel())) {
                continue;
            }
            if (player.gameMode.getGameModeForPlayer() != GameType.ADVENTURE) {
                player.setGameMode(GameType.ADVENTURE);
            }
        }
    }

    /**
     * Takes a bound player back to their origin, or to a fallback, and detaches them from the
     * instance. The binding is removed even when the record is missing. When the last player
     * leaves, the instance is queued for cleanup, its spectators are sent home and it becomes
     * REUSABLE. Returns false, keeping the binding, during recovery or when no return level
     * exists.
     */
    public static boolean leaveArena(ServerPlayer player) {
        long startedAt = System.nanoTime();
        ArenaSavedData data = getSavedData(player.serverLevel());
        ArenaPlayerBinding binding = data.getBinding(player.getUUID());
        if (binding == null) {
            return false;
        }
        ArenaInstanceRecord record = data.getInstance(binding.instanceId());
        // During recovery the binding must stay so recovery can evacuate and later return the
        // player; the player only sees the preparing notice.
        if (record != null && ArenaIntegrityValidator.isRecoveryInProgress(record.state())) {
            showArenaPreparation(player);
            return false;
        }

        MinecraftServer server = player.getServer();
        if (server == null) {
            return false;
        }
        ReturnDestination returnDestination = resolveReturnDestination(
                server,
                binding.originDimension(),
                binding.originPos()
        );
        ServerLevel targetLevel = returnDestination.level();
        if (targetLevel == null) {
            return false;
        }
        BlockPos returnPos = returnDestination.pos();
        // Loads the return chunk before teleporting so the player does not arrive in an unloaded
        // area.
        ensureChunkLoaded(targetLevel, returnPos);

        player.teleportTo(
                targetLevel,
                returnPos.getX() + 0.5,
                returnPos.getY() + returnDestination.yOffset(),
                returnPos.getZ() + 0.5,
                player.getYRot(),
                player.getXRot()
        );
        applyReturnGameMode(player, targetLevel);
        // Runs after the teleport so it sees the block the player now stands on; returning onto
        // the entry block would otherwise throw them straight back in.
        disarmEntryTriggerIfStandingOnEntryBlock(player);

        if (record != null) {
            record.removePlayer(player.getUUID());
            // The tick loop performs the actual entity cleanup on its next 100-tick pass because
            // of requestCleanup.
            if (record.isEmpty()) {
                record.requestCleanup();
                returnSpectators(server, data, record);
                record.setState(ArenaInstanceState.REUSABLE);
                LOGGER.debug(
                        "{} Arena instance trainer={} region={} queued for cleanup",
                        ARENA_LOG_PREFIX,
                        record.trainerId(),
                        record.regionIndex()
                );
            }
        }
        data.unbindPlayer(player.getUUID());
        data.markDirty();
        logArenaDuration(
                "leaveArena",
                startedAt,
                "player=" + playerName(player) + ", instance=" + binding.instanceId()
                        + ", trainer=" + (record != null ? record.trainerId() : "?")
                        + ", return=" + returnPos
        );
        return true;
    }

    /**
     * Moves a player out of an arena so recovery can rebuild it. The return point comes from the
     * player binding, else the spectator binding, else the hub. The player binding is kept so the
     * player can be sent back. Returns true when the player no longer stands in the target arena
     * type's dimension.
     */
    public static boolean evacuateForRecovery(ServerPlayer player, ArenaInstanceRecord targetRecord) {
        if (player == null || targetRecord == null || player.getServer() == null) {
            return false;
        }
        MinecraftServer server = player.getServer();
        ArenaSavedData data = ArenaSavedData.get(server.overworld());
        ArenaPlayerBinding playerBinding = data.getBinding(player.getUUID());
        ArenaSpectatorBinding spectatorBinding = data.getSpectatorBinding(player.getUUID());
        // A player binding wins over a spectator binding; with neither, the hub branch below is
        // taken.
        ResourceKey<Level> originDimension = playerBinding != null
                ? playerBinding.originDimension()
                : spectatorBinding != null
                ? spectatorBinding.originDimension()
                : null;
        BlockPos originPos = playerBinding != null
                ? playerBinding.originPos()
                : spectatorBinding != null
                ? spectatorBinding.originPos()
                : BlockPos.ZERO;
        ReturnDestination destination = originDimension == null
                ? new ReturnDestination(null, BlockPos.ZERO, 0.0D)
                : resolveReturnDestination(server, originDimension, originPos);
        ServerLevel targetLevel = destination.level();
        // The hub is used when nothing resolves or the destination is the target arena's own
        // dimension; if the player is still in an arena dimension after the hub teleport,
        // evacuation has failed.
        if (targetLevel == null || ArenaDimensionManager.dimensionKey(targetRecord.arenaType()).equals(targetLevel.dimension())) {
            RealmsWorldManager.teleportHubSafely(player, HUB_VOID_RESCUE_Y_OFFSET, true);
            targetLevel = player.serverLevel();
            if (ArenaDimensionManager.isArenaDimension(targetLevel)) {
                return false;
            }
            destination = new ReturnDestination(targetLevel, player.blockPosition(), 0.0D);
        } else {
            ensureChunkLoaded(targetLevel, destination.pos());
            player.teleportTo(
                    targetLevel,
                    destination.pos().getX() + 0.5,
                    destination.pos().getY() + destination.yOffset(),
                    destination.pos().getZ() + 0.5,
                    player.getYRot(),
                    player.getXRot()
            );
            applyReturnGameMode(player, targetLevel);
        }

        // Spectating ends here for good, unlike the player binding, which is kept.
        if (spectatorBinding != null) {
            ArenaInstanceRecord spectatorRecord = data.getInstance(spectatorBinding.instanceId());
            if (spectatorRecord != null) {
                spectatorRecord.removeSpectator(player.getUUID());
            }
            data.unbindSpectator(player.getUUID());
        }
        // The flag makes handleExternalArenaLeaves skip this player so the kept binding is not
        // torn down by a normal leave; teleportPlayerToBoundInstance clears it on return.
        targetRecord.markRecoveryEvacuated(player.getUUID());
        disarmEntryTriggerIfStandingOnEntryBlock(player);

        data.markDirty();
        return !ArenaDimensionManager.dimensionKey(targetRecord.arenaType()).equals(player.serverLevel().dimension());
    }

    /**
     * Grants a 60-second authorization before opening, so the client's follow-up request can be
     * checked with hasPlayerVsPlayerGuiAuthorization or consumed once.
     */
    public static void openPlayerVsPlayerGui(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return;
        }
        PVP_GUI_AUTHORIZATIONS.put(player.getUUID(), System.currentTimeMillis() + GUI_AUTHORIZATION_TIMEOUT_MS);
        WalletNet.sendToClient(player, new CRCorePayloads.ArenaPvpOpenS2C());
        sendPlayerVsPlayerState(player);
    }

    /**
     * The entries are built for this viewer, because unlocked arena types and the highlighted next
     * type depend on the player.
     */
    public static void sendPlayerVsPlayerState(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return;
        }
        ArenaSavedData data = getSavedData(player.serverLevel());
        WalletNet.sendToClient(player, new CRCorePayloads.ArenaPvpStateS2C(buildPlayerVsPlayerEntries(player.getServer(), player, data)));
    }

    /**
     * Puts the player into a PvP room of the requested type. A player already in such a room is
     * moved to a free spot there. Otherwise any current arena or spectate session is left first.
     * The player then joins the first occupied room, else an empty one, else a new one. Binding
     * and membership are undone if no spawn is found or the teleport fails.
     */
    public static boolean joinPlayerVsPlayerArena(ServerPlayer player, String arenaTypeId) {
        long startedAt = System.nanoTime();
        if (player == null || arenaTypeId == null || arenaTypeId.isBlank()) {
            return false;
        }
        if (ArenaRoutingService.isPlayerInBattle(player)) {
            player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.pvp.blocked_battle"));
            return false;
        }

        ArenaType requestedType;
        try {
            // The id is matched to the enum name case-insensitively, so "rock" becomes ROCK; an
            // unknown id is reported as unavailable, not thrown.
            requestedType = ArenaType.valueOf(arenaTypeId.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.pvp.unavailable"));
            return false;
        }
        // DEFAULT is never offered for PvP, and the type must be among those the routing service
        // has unlocked for the player.
        if (requestedType == ArenaType.DEFAULT
                || !ArenaRoutingService.resolveUnlockedArenaTypes(player).contains(requestedType)) {
            player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.pvp.unavailable"));
            return false;
        }

        ArenaSavedData data = getSavedData(player.serverLevel());
        ArenaPlayerBinding existingBinding = data.getBinding(player.getUUID());
        if (existingBinding != null) {
            ArenaInstanceRecord existingRecord = data.getInstance(existingBinding.instanceId());
            // Rejoining the same room does not create a second binding; the player is just moved
            // to a free spawn inside it.
            if (existingRecord != null
                    && existingRecord.mode() == ArenaInstanceMode.PVP
                    && existingRecord.arenaType() == requestedType) {
                player.sendSystemMessage(Component.translatable(
                        "message.cobblemonrealms.arena.pvp.preparing_existing",
                        displayEnumName(requestedType.name()),
                        Integer.toString(resolveRoomNumber(data, existingRecord.instanceId()))
                ));
                BlockPos spawnOffset = findPvpPlayerSpawnOffset(player.getServer(), existingRecord, player, data);
                if (spawnOffset == null) {
                    player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.pvp.spawn_unavailable"));
                    return false;
                }
                if (teleportPlayerToArenaPosition(player, existingRecord, spawnOffset, data)) {
                    player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.pvp.joined"));
                    return true;
                }
                return false;
            }
            // Leaving ends the old binding and may send that instance's spectators home; saved
            // data is read again afterwards.
            if (!leaveArena(player)) {
                return false;
            }
            data = getSavedData(player.serverLevel());
        }
        if (isSpectating(player)) {
            if (!leaveSpectating(player, false)) {
                return false;
            }
            data = getSavedData(player.serverLevel());
        }

        ArenaInstanceRecord record = findOrCreatePlayerVsPlayerInstance(data, requestedType);
        // Read before this player is added, so it reflects whether someone was already waiting in
        // the room.
        boolean joiningExistingRoom = !record.isEmpty();
        player.sendSystemMessage(Component.translatable(
                joiningExistingRoom
                        ? "message.cobblemonrealms.arena.pvp.preparing_existing"
                        : "message.cobblemonrealms.arena.pvp.preparing_new",
                displayEnumName(requestedType.name()),
                Integer.toString(resolveRoomNumber(data, record.instanceId()))
        ));
        record.addPlayer(player.getUUID());
        // An empty or fresh room becomes ACTIVE once it has a player; occupied rooms keep their
        // state, which the tick loop then keeps in sync with the battle tracker.
        if (record.state() == ArenaInstanceState.CREATING
                || record.state() == ArenaInstanceState.REUSABLE) {
            record.setState(ArenaInstanceState.ACTIVE);
        }
        // The origin is the player's current block, so leaving the room returns them to where they
        // opened the GUI.
        data.bindPlayer(new ArenaPlayerBinding(
                player.getUUID(),
                record.instanceId(),
                player.level().dimension(),
                player.blockPosition()
        ));
        data.markDirty();
        BlockPos spawnOffset = findPvpPlayerSpawnOffset(player.getServer(), record, player, data);
        // Undo steps: without a spawn spot the player must not stay bound to a room they never
        // entered.
        if (spawnOffset == null) {
            record.removePlayer(player.getUUID());
            data.unbindPlayer(player.getUUID());
            data.markDirty();
            player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.pvp.spawn_unavailable"));
            return false;
        }
        if (!teleportPlayerToArenaPosition(player, record, spawnOffset, data)) {
            record.removePlayer(player.getUUID());
            data.unbindPlayer(player.getUUID());
            data.markDirty();
            return false;
        }
        player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.pvp.joined"));
        logArenaDuration(
                "joinPlayerVsPlayerArena",
                startedAt,
                "player=" + playerName(player) + ", instance=" + record.instanceId()
                        + ", type=" + requestedType + ", region=" + record.regionIndex()
        );
        return true;
    }

    /**
     * On disconnect both GUI authorizations are dropped and any session is ended, teleporting the
     * player out before they are saved. Bindings to instances under recovery or marked FAILED are
     * kept for recovery to handle.
     */
    public static void onPlayerLogout(ServerPlayer player) {
        clearGuiAuthorization(player == null ? null : player.getUUID());
        if (player == null) {
            return;
        }
        ArenaSavedData arenaData = getSavedData(player.serverLevel());
        ArenaPlayerBinding binding = arenaData.getBinding(player.getUUID());
        ArenaInstanceRecord record = binding == null ? null : arenaData.getInstance(binding.instanceId());
        if (record != null && (ArenaIntegrityValidator.isRecoveryInProgress(record.state())
                || record.state() == ArenaInstanceState.FAILED)) {
            return;
        }
        if (isSpectating(player)) {
            leaveSpectating(player, false);
        }
        if (isInArena(player)) {
            leaveArena(player);
        }
    }

    /**
     * On join, stale or conflicting bindings are cleaned first. A player bound to an instance in
     * recovery or FAILED is evacuated if still in the arena and told its status. Any other arena
     * or spectate session is ended, so instances are never resumed across a login.
     */
    public static void onPlayerLogin(ServerPlayer player) {
        if (player == null) {
            return;
        }
        sanitizePlayerArenaStateAfterLogin(player);
        ArenaSavedData arenaData = getSavedData(player.serverLevel());
        ArenaPlayerBinding binding = arenaData.getBinding(player.getUUID());
        ArenaInstanceRecord record = binding == null ? null : arenaData.getInstance(binding.instanceId());
        if (record != null && (ArenaIntegrityValidator.isRecoveryInProgress(record.state())
                || record.state() == ArenaInstanceState.FAILED)) {
            // Players who already logged in outside the arena do not need evacuating; only the
            // status message applies.
            if (ArenaDimensionManager.isArenaDimension(player.serverLevel())) {
                evacuateForRecovery(player, record);
            }
            if (record.state() == ArenaInstanceState.FAILED) {
                player.sendSystemMessage(
                        Component.translatable("message.cobblemonrealms.arena.recovery.player_failed")
                );
            } else {
                showArenaPreparation(player);
            }
            return;
        }
        if (isSpectating(player)) {
            leaveSpectating(player, false);
        }
        if (isInArena(player)) {
            leaveArena(player);
        }
    }

    public static boolean hasPlayerVsPlayerGuiAuthorization(ServerPlayer player) {
        return hasValidAuthorization(PVP_GUI_AUTHORIZATIONS, player);
    }

    public static boolean hasSpectateGuiAuthorization(ServerPlayer player) {
        return hasValidAuthorization(SPECTATE_GUI_AUTHORIZATIONS, player);
    }

    public static boolean consumePlayerVsPlayerGuiAuthorization(ServerPlayer player) {
        return consumeAuthorization(PVP_GUI_AUTHORIZATIONS, player);
    }

    public static boolean consumeSpectateGuiAuthorization(ServerPlayer player) {
        return consumeAuthorization(SPECTATE_GUI_AUTHORIZATIONS, player);
    }

    public static void clearGuiAuthorization(UUID playerId) {
        if (playerId == null) {
            return;
        }
        PVP_GUI_AUTHORIZATIONS.remove(playerId);
        SPECTATE_GUI_AUTHORIZATIONS.remove(playerId);
    }

    public static void clearAllGuiAuthorizations() {
        PVP_GUI_AUTHORIZATIONS.clear();
        SPECTATE_GUI_AUTHORIZATIONS.clear();
        ArenaBattleEndHandler.clearActivePvpBattles();
    }

    /**
     * Expired entries are removed with remove(key, value), so an authorization renewed by another
     * thread in the meantime is kept.
     */
    private static boolean hasValidAuthorization(Map<UUID, Long> authorizations, ServerPlayer player) {
        if (player == null) {
            return false;
        }
        UUID playerId = player.getUUID();
        Long expiresAt = authorizations.get(playerId);
        if (expiresAt == null) {
            return false;
        }
        if (expiresAt <= System.currentTimeMillis()) {
            authorizations.remove(playerId, expiresAt);
            return false;
        }
        return true;
    }

    /**
     * One-shot check: a valid authorization is removed, so a second request within the window
     * fails.
     */
    private static boolean consumeAuthorization(Map<UUID, Long> authorizations, ServerPlayer player) {
        if (!hasValidAuthorization(authorizations, player)) {
            return false;
        }
        return authorizations.remove(player.getUUID()) != null;
    }

    /**
     * Drops every authorization whose expiry is at or before now; runs every tick, so stale
     * entries do not linger for players who never reopen the GUI.
     */
    private static void pruneGuiAuthorizations(long now) {
        PVP_GUI_AUTHORIZATIONS.entrySet().removeIf(entry -> entry.getValue() <= now);
        SPECTATE_GUI_AUTHORIZATIONS.entrySet().removeIf(entry -> entry.getValue() <= now);
    }

    /**
     * Summons a trainer at an arbitrary position in the player's current level with the arena
     * protections applied; no instance record or pending resolution is involved.
     */
    public static boolean debugSpawnTrainer(ServerPlayer player, String trainerId, BlockPos spawnPos) {
        if (player == null || trainerId == null || trainerId.isBlank()) {
            return false;
        }
        ServerLevel level = player.serverLevel();
        ensureChunkLoaded(level, spawnPos);
        ensureSpawnPad(level, spawnPos);
        logTrainerSpawnContext(level, spawnPos, trainerId);
        TrainerMob trainerMob = spawnTrainerWithRctCommand(player, level, trainerId, spawnPos);
        if (trainerMob == null) {
            LOGGER.warn(
                    "[CRCore] Debug spawn failed for trainer {} for player {} via summon command at {}",
                    trainerId,
                    player.getGameProfile().getName(),
                    spawnPos
            );
            return false;
        }
        applyArenaTrainerProperties(trainerMob, player.getUUID(), spawnPos);
        LOGGER.debug("[CRCore] Debug spawned trainer {} at {}", trainerId, spawnPos);
        return true;
    }

    /**
     * Command report listing every instance with at least one player or spectator, one line per
     * record in region order; returns 0 only when the server or overworld is missing.
     */
    public static int sendDebugReport(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        if (server == null || server.overworld() == null) {
            return 0;
        }

        ArenaSavedData data = ArenaSavedData.get(server.overworld());
        // Records with players or spectators count as active; empty reusable rooms are left out.
        List<ArenaInstanceRecord> records = data.getInstances().stream()
                .filter(candidate -> !candidate.isEmpty() || !candidate.spectatorIds().isEmpty())
                .sorted(Comparator.comparingInt(ArenaInstanceRecord::regionIndex))
                .toList();

        source.sendSuccess(() -> Component.literal("[CRCore][Arena] Debug report"), false);
        source.sendSuccess(() -> Component.literal("Active instances: " + records.size()), false);

        if (records.isEmpty()) {
            source.sendSuccess(() -> Component.literal("No active arena instances."), false);
            return 1;
        }

        for (ArenaInstanceRecord record : records) {
            String line = String.format(
                    Locale.ROOT,
                    "#%d | type=%s | mode=%s | room=%d | state=%s | players=[%s] | spectators=[%s]",
                    record.regionIndex(),
                    ArenaManager.displayEnumName(record.arenaType().name()),
                    record.mode().name(),
                    resolveRoomNumber(data, record.instanceId()),
                    describeArenaState(record),
                    joinedNames(server, record.playerIds()),
                    joinedNames(server, record.spectatorIds())
            );
            source.sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }

    /**
     * Per-type rebuild is turned off: the command always reports failure and returns 0.
     */
    public static int regenerateArenaType(CommandSourceStack source, ArenaType arenaType) {
        String type = arenaType == null ? "unknown" : arenaType.name();
        source.sendFailure(Component.translatable(
                "commands.cobblemonrealms.arena.rebuild.global_disabled",
                type
        ));
        return 0;
    }

    /**
     * Same authorization pattern as the PvP GUI but in the spectate map, so each GUI needs its own
     * open.
     */
    public static void openSpectateGui(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return;
        }
        SPECTATE_GUI_AUTHORIZATIONS.put(player.getUUID(), System.currentTimeMillis() + GUI_AUTHORIZATION_TIMEOUT_MS);
        WalletNet.sendToClient(player, new CRCorePayloads.ArenaSpectateOpenS2C());
        sendSpectateState(player);
    }

    public static void sendSpectateState(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return;
        }
        ArenaSavedData data = getSavedData(player.serverLevel());
        WalletNet.sendToClient(player, new CRCorePayloads.ArenaSpectateStateS2C(buildSpectateEntries(player.getServer(), data)));
    }

    /**
     * Makes a non-participant a spectator of a live battle. Bound players are refused. The
     * instance must pass isArenaBattleSpectatable and, when enabled, integrity inspection. A free
     * spectator spot must exist. The spectator binding keeps the player's current position as the
     * return point.
     */
    public static boolean spectateArena(ServerPlayer player, String instanceId) {
        long startedAt = System.nanoTime();
        if (player == null || instanceId == null || instanceId.isBlank()) {
            return false;
        }
        if (isInArena(player)) {
            player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.spectate.blocked_in_arena"));
            return false;
        }

        MinecraftServer server = player.getServer();
        if (server == null) {
            return false;
        }

        ArenaSavedData data = getSavedData(player.serverLevel());
        ArenaInstanceRecord record = data.getInstance(instanceId);
        if (record == null || !isArenaBattleSpectatable(server, data, record)) {
            player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.spectate.unavailable"));
            return false;
        }
        // Switching from one battle to another ends the old spectator binding first so the player
        // never holds two.
        if (isSpectating(player) && !leaveSpectating(player, false)) {
            return false;
        }

        ServerLevel arenaLevel = ArenaDimensionManager.getLevel(server, record.arenaType());
        if (arenaLevel == null) {
            player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.entry.dimension_unavailable"));
            return false;
        }
        BlockPos anchor = ArenaDimensionManager.anchorForSlot(record.regionIndex());
        // For spectators a failed inspection only refuses entry; no repair is started on their
        // behalf.
        if (CRCoreServerConfigManager.server().arena_validate_subsequent_entry
                && !ArenaIntegrityValidator.inspect(server, data, record).allowsEntry()) {
            player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.spectate.unavailable"));
            return false;
        }
        BlockPos spawnOffset = findSpectatorSpawnOffset(arenaLevel, record, player.getUUID());
        if (spawnOffset == null) {
            player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.spectate.unavailable"));
            return false;
        }
        BlockPos targetPos = anchor.offset(spawnOffset);
        ensureChunkLoaded(arenaLevel, targetPos);
        ensureSpawnPad(arenaLevel, targetPos);

        // Membership and binding are written before the teleport, so external-leave checks on the
        // next ticks already see the player as a spectator.
        record.addSpectator(player.getUUID());
        data.bindSpectator(new ArenaSpectatorBinding(
                player.getUUID(),
                instanceId,
                player.level().dimension(),
                player.blockPosition()
        ));
        data.markDirty();

        player.teleportTo(
                arenaLevel,
                targetPos.getX() + 0.5,
                targetPos.getY(),
                targetPos.getZ() + 0.5,
                player.getYRot(),
                player.getXRot()
        );
        player.fallDistance = 0.0F;
        player.setGameMode(GameType.ADVENTURE);
        ArenaDimensionManager.syncWorldBorder(player);
        player.sendSystemMessage(Component.translatable(
                "message.cobblemonrealms.arena.spectate.joined",
                trainerDisplayName(record.trainerId())
        ));
        player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.spectate.hint_leave"));
        logArenaDuration(
                "spectateArena",
                startedAt,
                "player=" + playerName(player) + ", instance=" + instanceId
                        + ", trainer=" + record.trainerId() + ", region=" + record.regionIndex()
        );
        return true;
    }

    /**
     * Ends a spectator session: membership is removed, the player goes back to their origin or a
     * fallback, and the binding is dropped. Returns false without unbinding when no return level
     * can be resolved.
     */
    public static boolean leaveSpectating(ServerPlayer player, boolean notifyPlayer) {
        long startedAt = System.nanoTime();
        ArenaSavedData data = getSavedData(player.serverLevel());
        ArenaSpectatorBinding binding = data.getSpectatorBinding(player.getUUID());
        if (binding == null) {
            return false;
        }

        MinecraftServer server = player.getServer();
        if (server == null) {
            return false;
        }
        ArenaInstanceRecord record = data.getInstance(binding.instanceId());
        if (record != null) {
            record.removeSpectator(player.getUUID());
        }

        ReturnDestination returnDestination = resolveReturnDestination(
                server,
                binding.originDimension(),
                binding.originPos()
        );
        ServerLevel targetLevel = returnDestination.level();
        if (targetLevel == null) {
            return false;
        }
        BlockPos returnPos = returnDestination.pos();
        ensureChunkLoaded(targetLevel, returnPos);
        player.teleportTo(
                targetLevel,
                returnPos.getX() + 0.5,
                returnPos.getY() + returnDestination.yOffset(),
                returnPos.getZ() + 0.5,
                player.getYRot(),
                player.getXRot()
        );
        applyReturnGameMode(player, targetLevel);
        data.unbindSpectator(player.getUUID());
        data.markDirty();

        if (notifyPlayer) {
            player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.spectate.left"));
        }
        logArenaDuration(
                "leaveSpectating",
                startedAt,
                "player=" + playerName(player) + ", instance=" + binding.instanceId()
                        + ", trainer=" + (record != null ? record.trainerId() : "?")
                        + ", return=" + returnPos
        );
        return true;
    }

    /**
     * Removes entities inside the instance's region box and clears the cleanup request. The box
     * uses the same ArenaRegion sizes as reconcileArenaTrainers. Any pending summon for the
     * instance is discarded first. If the arena level is missing, nothing happens and the cleanup
     * request stays set.
     */
    private static void cleanupInstance(MinecraftServer server, ArenaInstanceRecord record) {
        long startedAt = System.nanoTime();
        ServerLevel arenaLevel = ArenaDimensionManager.getLevel(server, record.arenaType());
        if (arenaLevel == null) {
            return;
        }
        PENDING_TRAINER_RESOLUTIONS.remove(record.instanceId());

        BlockPos anchor = ArenaDimensionManager.anchorForSlot(record.regionIndex());
        ArenaRegion region = new ArenaRegion(record.regionIndex(), anchor, 256, 128);
        int removedEntities = record.cleanupEntities(arenaLevel, region.bounds());
        record.clearPendingCleanup();
        // Forced to log whenever entities were removed, however fast it ran.
        logArenaDuration(
                "cleanupInstance",
                startedAt,
                "trainer=" + record.trainerId() + ", region=" + record.regionIndex()
                        + ", type=" + record.arenaType() + ", removedEntities=" + removedEntities,
                removedEntities > 0
        );
    }

    /**
     * Adds one block of height only for the vanilla overworld fallback; other levels use the
     * position unchanged.
     */
    private static double overworldReturnYOffset(ServerLevel level) {
        return level.dimension() == Level.OVERWORLD ? 1.0 : 0.0;
    }

    /**
     * Chooses where a leaving player goes. The origin is used if its level is loaded and is not an
     * arena dimension. Otherwise the realms world default spawn is used, else the overworld's
     * shared spawn. If none exists, the returned record has a null level, which every caller
     * treats as "cannot return".
     */
    private static ReturnDestination resolveReturnDestination(
            MinecraftServer server,
            ResourceKey<Level> originDimension,
            BlockPos originPos
    ) {
        if (server == null) {
            return new ReturnDestination(null, BlockPos.ZERO, 0.0D);
        }

        ServerLevel targetLevel = originDimension != null ? server.getLevel(originDimension) : null;
        // Origins inside an arena dimension are skipped, so a player bound while already in an
        // arena is sent to a fallback, never back into an arena.
        if (targetLevel != null && !ArenaDimensionManager.isArenaDimension(targetLevel)) {
            return new ReturnDestination(targetLevel, originPos, 0.0D);
        }

        ServerLevel fallbackLevel = server.getLevel(RealmsWorldManager.REALMS_WORLD_KEY);
        if (fallbackLevel != null) {
            return new ReturnDestination(
                    fallbackLevel,
                    RealmsWorldManager.DEFAULT_SPAWN,
                    overworldReturnYOffset(fallbackLevel)
            );
        }

        fallbackLevel = server.overworld();
        if (fallbackLevel != null) {
            return new ReturnDestination(
                    fallbackLevel,
                    fallbackLevel.getSharedSpawnPos(),
                    overworldReturnYOffset(fallbackLevel)
            );
        }

        return new ReturnDestination(null, BlockPos.ZERO, 0.0D);
    }

    /**
     * The realms world is kept in ADVENTURE; any other return level gives SURVIVAL.
     */
    private static void applyReturnGameMode(ServerPlayer player, ServerLevel targetLevel) {
        if (player == null || targetLevel == null) {
            return;
        }
        if (targetLevel.dimension() == RealmsWorldManager.REALMS_WORLD_KEY) {
            player.setGameMode(GameType.ADVENTURE);
        } else {
            player.setGameMode(GameType.SURVIVAL);
        }
    }

    /**
     * Every 10 ticks, finds bound players and spectators who left their instance's level or slot
     * by some other means and runs the normal leave for them. Players tied to recovery or FAILED
     * instances, or flagged as evacuated, are skipped because their displacement is expected.
     */
    private static void handleExternalArenaLeaves(MinecraftServer server, ArenaSavedData data) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ArenaPlayerBinding arenaBinding = data.getBinding(player.getUUID());
            ArenaInstanceRecord boundRecord = arenaBinding == null ? null : data.getInstance(arenaBinding.instanceId());
            if (boundRecord != null
                    && (ArenaIntegrityValidator.isRecoveryInProgress(boundRecord.state())
                    || boundRecord.state() == ArenaInstanceState.FAILED
                    || boundRecord.wasEvacuatedForRecovery(player.getUUID()))) {
                continue;
            }
            // The spectator check runs only when the arena binding did not trigger a leave;
            // sanitize on login discards a second binding when a player has both.
            if (arenaBinding != null && hasLeftArenaDimension(server, data, player, arenaBinding.instanceId())) {
                String expectedDimension = boundRecord != null ? ArenaDimensionManager.dimensionId(boundRecord.arenaType()) : "missing";
                LOGGER.debug(
                        "{} External arena leave detected for player={} instance={} trainer={} expectedDimension={} currentDimension={}",
                        ARENA_LOG_PREFIX,
                        playerName(player),
                        arenaBinding.instanceId(),
                        boundRecord != null ? boundRecord.trainerId() : "missing",
                        expectedDimension,
                        player.level().dimension().location()
                );
                leaveArena(player);
                continue;
            }

            ArenaSpectatorBinding spectatorBinding = data.getSpectatorBinding(player.getUUID());
            if (spectatorBinding != null && hasLeftArenaDimension(server, data, player, spectatorBinding.instanceId())) {
                ArenaInstanceRecord record = data.getInstance(spectatorBinding.instanceId());
                LOGGER.debug(
                        "{} External spectate leave detected for player={} instance={} trainer={} currentDimension={}",
                        ARENA_LOG_PREFIX,
                        playerName(player),
                        spectatorBinding.instanceId(),
                        record != null ? record.trainerId() : "missing",
                        player.level().dimension().location()
                );
                leaveSpectating(player, false);
            }
        }
    }

    /**
     * Every 20 ticks, checks players who are in an arena dimension. With no binding at all, a
     * player standing in a live battle area becomes its spectator, and any other player is sent to
     * the hub. A binding to a missing instance is dropped with a hub rescue. A binding whose
     * record lacks the player is repaired by re-adding membership.
     */
    private static void rescueOrphanArenaPlayers(MinecraftServer server, ArenaSavedData data) {
        boolean changed = false;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!ArenaDimensionManager.isArenaDimension(player.serverLevel())) {
                continue;
            }

            UUID playerId = player.getUUID();
            ArenaPlayerBinding arenaBinding = data.getBinding(playerId);
            ArenaSpectatorBinding spectatorBinding = data.getSpectatorBinding(playerId);
            if (arenaBinding == null && spectatorBinding == null) {
                ArenaInstanceRecord occupiedInstance = findOccupiedArenaAtPosition(server, data, player);
                // spectateArena also re-checks availability and moves the player to a spectator
                // spot, so an arrival inside an arena by other means becomes a normal spectator
                // session.
                if (occupiedInstance != null && spectateArena(player, occupiedInstance.instanceId())) {
                    LOGGER.info(
                            "{} External teleport into occupied arena recognized as spectating for player={} instance={} trainer={}",
                            ARENA_LOG_PREFIX,
                            playerName(player),
                            occupiedInstance.instanceId(),
                            occupiedInstance.trainerId()
                    );
                    continue;
                }
                LOGGER.warn(
                        "{} Orphan arena player detected for player={} dimension={}; rescuing to hub",
                        ARENA_LOG_PREFIX,
                        playerName(player),
                        player.level().dimension().location()
                );
                RealmsWorldManager.teleportHubSafely(player, HUB_VOID_RESCUE_Y_OFFSET, true);
                continue;
            }

            // When both bindings exist, the arena binding is checked first; a missing record here
            // also drops the spectator binding so no half-state is left.
            if (arenaBinding != null) {
                ArenaInstanceRecord record = data.getInstance(arenaBinding.instanceId());
                if (record == null) {
                    LOGGER.warn(
                            "{} Missing arena instance for bound player={} instance={}; removing stale binding and rescuing to hub",
                            ARENA_LOG_PREFIX,
                            playerName(player),
                            arenaBinding.instanceId()
                    );
                    data.unbindPlayer(playerId);
                    if (spectatorBinding != null) {
                        data.unbindSpectator(playerId);
                        spectatorBinding = null;
                    }
                    changed = true;
                    RealmsWorldManager.teleportHubSafely(player, HUB_VOID_RESCUE_Y_OFFSET, true);
                    continue;
                }
                // The binding is trusted over the record: a player bound but not listed is added
                // back rather than ejected.
                if (!record.hasPlayer(playerId)) {
                    record.addPlayer(playerId);
                    changed = true;
                    LOGGER.warn(
                            "{} Reconciled missing player membership for player={} instance={} trainer={}",
                            ARENA_LOG_PREFIX,
                            playerName(player),
                            arenaBinding.instanceId(),
                            record.trainerId()
                    );
                }
            }

            if (spectatorBinding != null) {
                ArenaInstanceRecord record = data.getInstance(spectatorBinding.instanceId());
                if (record == null) {
                    LOGGER.warn(
                            "{} Missing spectate instance for player={} instance={}; removing stale binding and rescuing to hub",
                            ARENA_LOG_PREFIX,
                            playerName(player),
                            spectatorBinding.instanceId()
                    );
                    data.unbindSpectator(playerId);
                    if (arenaBinding != null) {
                        data.unbindPlayer(playerId);
                    }
                    changed = true;
                    RealmsWorldManager.teleportHubSafely(player, HUB_VOID_RESCUE_Y_OFFSET, true);
                    continue;
                }
                if (!record.hasSpectator(playerId)) {
                    record.addSpectator(playerId);
                    changed = true;
                    LOGGER.warn(
                            "{} Reconciled missing spectator membership for player={} instance={} trainer={}",
                            ARENA_LOG_PREFIX,
                            playerName(player),
                            spectatorBinding.instanceId(),
                            record.trainerId()
                    );
                }
            }
        }
        if (changed) {
            data.markDirty();
        }
    }

    /**
     * Returns the first spectatable record of the visitor's dimension whose slot bounds contain
     * the visitor, or null; order follows getInstances.
     */
    private static ArenaInstanceRecord findOccupiedArenaAtPosition(
            MinecraftServer server,
            ArenaSavedData data,
            ServerPlayer visitor
    ) {
        ServerLevel visitorLevel = visitor.serverLevel();
        for (ArenaInstanceRecord record : data.getInstances()) {
            if (!isArenaBattleSpectatable(server, data, record)) {
                continue;
            }
            ResourceKey<Level> dimensionKey = ArenaDimensionManager.dimensionKey(record.arenaType());
            if (dimensionKey == null || !dimensionKey.equals(visitorLevel.dimension())) {
                continue;
            }
            ServerLevel arenaLevel = ArenaDimensionManager.getLevel(server, record.arenaType());
            if (arenaLevel != visitorLevel) {
                continue;
            }
            BlockPos anchor = ArenaDimensionManager.anchorForSlot(record.regionIndex());
            AABB bounds = ArenaRecoveryService.bounds(anchor, record.arenaType());
            if (bounds != null && bounds.contains(visitor.position())) {
                return record;
            }
        }
        return null;
    }

    /**
     * A battle can be watched only if the record is occupied, holds a valid slot, and is not being
     * built, reused, repaired or failed. For PvP, some tracked battle must have a bound, in-arena,
     * in-battle player on each side. For classic, the record must be IN_BATTLE, its tracked
     * trainer must exist and be battling, and one bound member must be inside and in battle.
     */
    private static boolean isArenaBattleSpectatable(
            MinecraftServer server,
            ArenaSavedData data,
            ArenaInstanceRecord record
    ) {
        if (server == null
                || data == null
                || record == null
                || record.isEmpty()
                || record.regionIndex() < 0
                || record.state() == ArenaInstanceState.CREATING
                || record.state() == ArenaInstanceState.REUSABLE
                || record.state() == ArenaInstanceState.FAILED
                || ArenaIntegrityValidator.isRecoveryInProgress(record.state())) {
            return false;
        }

        ServerLevel arenaLevel = ArenaDimensionManager.getLevel(server, record.arenaType());
        AABB bounds = ArenaRecoveryService.bounds(
                ArenaDimensionManager.anchorForSlot(record.regionIndex()),
                record.arenaType()
        );
        if (arenaLevel == null || bounds == null) {
            return false;
        }

        if (record.mode() == ArenaInstanceMode.PVP) {
            for (ArenaPvpBattleTracker.ActiveBattle battle : ArenaBattleEndHandler.activePvpBattles(record.instanceId())) {
                if (hasBoundBattler(server, data, record, arenaLevel, bounds, battle.sideOne())
                        && hasBoundBattler(server, data, record, arenaLevel, bounds, battle.sideTwo())) {
                    return true;
                }
            }
            return false;
        }

        // The trainer entity is looked up by the tracked UUID in the arena level; an unloaded or
        // missing entity makes the battle not spectatable.
        if (record.state() != ArenaInstanceState.IN_BATTLE || record.trainerEntityUuid() == null) {
            return false;
        }
        if (!(arenaLevel.getEntity(record.trainerEntityUuid()) instanceof TrainerMob trainerMob)
                || !trainerMob.isInBattle()) {
            return false;
        }
        return hasBoundBattler(server, data, record, arenaLevel, bounds, record.playerIds());
    }

    /**
     * True when any id in the set is a member of the record, bound to this same instance, online
     * in the arena level, inside the bounds and in a battle.
     */
    private static boolean hasBoundBattler(
            MinecraftServer server,
            ArenaSavedData data,
            ArenaInstanceRecord record,
            ServerLevel arenaLevel,
            AABB bounds,
            Set<UUID> playerIds
    ) {
        for (UUID playerId : playerIds) {
            if (!record.hasPlayer(playerId)) {
                continue;
            }
            ArenaPlayerBinding binding = data.getBinding(playerId);
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (binding != null
                    && record.instanceId().equals(binding.instanceId())
                    && player != null
                    && player.serverLevel() == arenaLevel
                    && bounds.contains(player.position())
                    && ArenaRoutingService.isPlayerInBattle(player)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same membership, binding and position tests as hasBoundBattler, without requiring the player
     * to be in battle.
     */
    private static boolean hasBoundPlayerInside(
            MinecraftServer server,
            ArenaSavedData data,
            ArenaInstanceRecord record,
            ServerLevel arenaLevel,
            AABB bounds,
            Set<UUID> playerIds
    ) {
        for (UUID playerId : playerIds) {
            ArenaPlayerBinding binding = data.getBinding(playerId);
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (!record.hasPlayer(playerId)
                    || binding == null
                    || !record.instanceId().equals(binding.instanceId())
                    || player == null
                    || player.serverLevel() != arenaLevel
                    || !bounds.contains(player.position())) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Runs every tick and covers bound players, spectators and players with no binding alike.
     */
    private static void rescuePlayersFromArenaVoid(MinecraftServer server, ArenaSavedData data) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!ArenaDimensionManager.isArenaDimension(player.serverLevel())) {
                continue;
            }
            if (player.getY() >= ARENA_VOID_RESCUE_Y_THRESHOLD) {
                continue;
            }
            rescuePlayerFromArenaVoid(server, data, player);
        }
    }

    /**
     * Instances under recovery or FAILED go through evacuateForRecovery so their bindings survive.
     * Any other fallen player loses spectator and player bindings, emptying the instance if they
     * were the last member, and is then sent to the hub. The hub landing spot may be an entry
     * block, so it is disarmed.
     */
    private static void rescuePlayerFromArenaVoid(
            MinecraftServer server,
            ArenaSavedData data,
            ServerPlayer player
    ) {
        ArenaPlayerBinding arenaBinding = data.getBinding(player.getUUID());
        ArenaSpectatorBinding activeSpectatorBinding = data.getSpectatorBinding(player.getUUID());
        ArenaInstanceRecord recoveryRecord = arenaBinding != null
                ? data.getInstance(arenaBinding.instanceId())
                : activeSpectatorBinding == null ? null : data.getInstance(activeSpectatorBinding.instanceId());
        if (recoveryRecord != null
                && (ArenaIntegrityValidator.isRecoveryInProgress(recoveryRecord.state())
                || recoveryRecord.state() == ArenaInstanceState.FAILED)) {
            evacuateForRecovery(player, recoveryRecord);
            return;
        }
        boolean changed = false;

        // The bindings are read again because the lookups above only chose the recovery branch.
        ArenaSpectatorBinding spectatorBinding = data.getSpectatorBinding(player.getUUID());
        if (spectatorBinding != null) {
            ArenaInstanceRecord spectatorRecord = data.getInstance(spectatorBinding.instanceId());
            if (spectatorRecord != null) {
                spectatorRecord.removeSpectator(player.getUUID());
            }
            data.unbindSpectator(player.getUUID());
            changed = true;
        }

        arenaBinding = data.getBinding(player.getUUID());
        if (arenaBinding != null) {
            ArenaInstanceRecord record = data.getInstance(arenaBinding.instanceId());
            if (record != null) {
                record.removePlayer(player.getUUID());
                // Same last-player teardown as leaveArena: cleanup request, spectators sent home,
                // state REUSABLE.
                if (record.isEmpty()) {
                    record.requestCleanup();
                    returnSpectators(server, data, record);
                    record.setState(ArenaInstanceState.REUSABLE);
                }
            }
            data.unbindPlayer(player.getUUID());
            changed = true;
        }

        if (changed) {
            data.markDirty();
        }

        LOGGER.warn(
                "{} Void rescue triggered for player={} dimension={} y={}",
                ARENA_LOG_PREFIX,
                playerName(player),
                player.level().dimension().location(),
                player.getY()
        );
        RealmsWorldManager.teleportHubSafely(player, HUB_VOID_RESCUE_Y_OFFSET, true);
        disarmEntryTriggerIfStandingOnEntryBlock(player);
    }

    /**
     * Returns true when the record or its level is gone, when the player is in another level, or
     * when the player stands in the bounds of a different slot of the same arena type.
     */
    private static boolean hasLeftArenaDimension(MinecraftServer server, ArenaSavedData data, ServerPlayer player, String instanceId) {
        ArenaInstanceRecord record = data.getInstance(instanceId);
        if (record == null) {
            return true;
        }

        ServerLevel arenaLevel = ArenaDimensionManager.getLevel(server, record.arenaType());
        if (arenaLevel == null) {
            return true;
        }

        if (player.serverLevel() != arenaLevel) {
            return true;
        }

        // Standing inside another instance's region of the same arena type counts as having left this one.
        for (ArenaInstanceRecord otherRecord : data.getInstances()) {
            if (otherRecord == record
                    || otherRecord.arenaType() != record.arenaType()
                    || otherRecord.regionIndex() < 0) {
                continue;
            }
            AABB otherBounds =
                    ArenaRecoveryService.bounds(
                            ArenaDimensionManager.anchorForSlot(otherRecord.regionIndex()),
                            otherRecord.arenaType()
                    );
            if (otherBounds != null && otherBounds.contains(player.position())) {
                return true;
            }
        }

        return false;
    }

    // Keeps the tracked trainer (or else the first live one with the right id) and discards every other trainer in the region.
    private static TrainerMob reconcileArenaTrainers(ServerLevel level, ArenaInstanceRecord record) {
        BlockPos anchor = ArenaDimensionManager.anchorForSlot(record.regionIndex());
        ArenaRegion region = new ArenaRegion(record.regionIndex(), anchor, 256, 128);
        List<TrainerMob> trainers = level.getEntitiesOfClass(TrainerMob.class, region.bounds());

        // The tracked UUID is preferred only if that entity still carries the record's trainer id
        // and is alive; otherwise the first live trainer with the right id in the region is
        // chosen.
        UUID trackedUuid = record.trainerEntityUuid();
        TrainerMob expectedTrainer = null;
        if (trackedUuid != null) {
            for (TrainerMob trainerMob : trainers) {
                if (trackedUuid.equals(trainerMob.getUUID())
                        && record.trainerId().equals(trainerMob.getTrainerId())
                        && trainerMob.isAlive()) {
                    expectedTrainer = trainerMob;
                    break;
                }
            }
        }
        if (expectedTrainer == null) {
            for (TrainerMob trainerMob : trainers) {
                if (record.trainerId().equals(trainerMob.getTrainerId()) && trainerMob.isAlive()) {
                    expectedTrainer = trainerMob;
                    break;
                }
            }
        }

        int removedTrainers = 0;
        // Every other TrainerMob in the region box is discarded, including trainers with a
        // different id and dead ones.
        for (TrainerMob trainerMob : trainers) {
            if (trainerMob == expectedTrainer) {
                continue;
            }
            trainerMob.discard();
            removedTrainers++;
        }

        // Tracking is overwritten on every call, set to null when nothing qualified, so a stale
        // UUID never survives reconciliation.
        record.setTrainerEntityUuid(expectedTrainer == null ? null : expectedTrainer.getUUID());
        if (removedTrainers > 0) {
            LOGGER.warn(
                    "{} Removed {} stale or duplicate trainer(s) from instance={} expectedTrainer={} region={} type={}",
                    ARENA_LOG_PREFIX,
                    removedTrainers,
                    record.instanceId(),
                    record.trainerId(),
                    record.regionIndex(),
                    record.arenaType()
            );
        }
        return expectedTrainer;
    }

    /**
     * Picks a PvP room for a type: an occupied room first so waiting players get paired, then an
     * empty reusable room, and only then a new record.
     */
    private static ArenaInstanceRecord findOrCreatePlayerVsPlayerInstance(ArenaSavedData data, ArenaType arenaType) {
        ArenaInstanceRecord existingActive = findPlayerVsPlayerInstance(data, arenaType, true);
        if (existingActive != null) {
            return existingActive;
        }
        ArenaInstanceRecord reusable = findPlayerVsPlayerInstance(data, arenaType, false);
        if (reusable != null) {
            return reusable;
        }
        // A new room gets a random id such as "pvp:rock:<uuid>" and the pseudo trainer id
        // "pvp_rock", which display code turns into readable names.
        String instanceId = "pvp:" + arenaType.name().toLowerCase(Locale.ROOT) + ":" + UUID.randomUUID();
        ArenaInstanceRecord record = data.createInstance(
                instanceId,
                "pvp_" + arenaType.name().toLowerCase(Locale.ROOT),
                arenaType,
                ArenaInstanceMode.PVP
        );
        LOGGER.info(
                "{} Created PvP arena instance instance={} type={} region={}",
                ARENA_LOG_PREFIX,
                record.instanceId(),
                record.arenaType(),
                record.regionIndex()
        );
        return record;
    }

    /**
     * Returns the first PvP room of the type, not in recovery or FAILED, that is occupied or empty
     * as requested; "first" follows the order of getInstances.
     */
    private static ArenaInstanceRecord findPlayerVsPlayerInstance(
            ArenaSavedData data,
            ArenaType arenaType,
            boolean requireOccupied
    ) {
        return data.getInstances().stream()
                .filter(record -> record.mode() == ArenaInstanceMode.PVP)
                .filter(record -> record.arenaType() == arenaType)
                .filter(record -> !ArenaIntegrityValidator.isRecoveryInProgress(record.state())
                        && record.state() != ArenaInstanceState.FAILED)
                .filter(record -> requireOccupied ? !record.isEmpty() : record.isEmpty())
                .findFirst()
                .orElse(null);
    }

    /**
     * Used by battle tracking to tie a starting PvP battle to a room. It returns the first room
     * where some player from side one and a different player from side two are both members, bound
     * to it, and inside its bounds. Null when either side is empty or no room matches.
     */
    static String findPvpInstanceForBattle(
            MinecraftServer server,
            Set<UUID> sideOne,
            Set<UUID> sideTwo
    ) {
        if (server == null || sideOne == null || sideTwo == null || sideOne.isEmpty() || sideTwo.isEmpty()) {
            return null;
        }
        ArenaSavedData data = ArenaSavedData.get(server.overworld());
        for (ArenaInstanceRecord record : data.getInstances()) {
            if (record.mode() != ArenaInstanceMode.PVP
                    || record.isEmpty()
                    || record.regionIndex() < 0
                    || record.state() == ArenaInstanceState.FAILED
                    || ArenaIntegrityValidator.isRecoveryInProgress(record.state())) {
                continue;
            }
            ServerLevel arenaLevel = ArenaDimensionManager.getLevel(server, record.arenaType());
            AABB bounds = ArenaRecoveryService.bounds(
                    ArenaDimensionManager.anchorForSlot(record.regionIndex()),
                    record.arenaType()
            );
            if (arenaLevel == null || bounds == null) {
                continue;
            }
            for (UUID firstPlayerId : sideOne) {
                if (!isBoundPlayerInside(server, data, record, arenaLevel, bounds, firstPlayerId)) {
                    continue;
                }
                for (UUID secondPlayerId : sideTwo) {
                    if (!firstPlayerId.equals(secondPlayerId)
                            && isBoundPlayerInside(server, data, record, arenaLevel, bounds, secondPlayerId)) {
                        return record.instanceId();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Membership alone is not enough: the binding must point at this instance, and the player must
     * be online, in the arena level and inside the slot bounds.
     */
    private static boolean isBoundPlayerInside(
            MinecraftServer server,
            ArenaSavedData data,
            ArenaInstanceRecord record,
            ServerLevel arenaLevel,
            AABB bounds,
            UUID playerId
    ) {
        ArenaPlayerBinding binding = data.getBinding(playerId);
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        return record.hasPlayer(playerId)
                && binding != null
                && record.instanceId().equals(binding.instanceId())
                && player != null
                && player.serverLevel() == arenaLevel
                && bounds.contains(player.position());
    }

    /**
     * Finds a standing spot for a joining PvP player. An unprepared slot just gets the type's
     * player spawn with no checks. A prepared slot tries the player spawn, then the trainer spawn,
     * then a 2-block grid at relative Y 0. The first in-bounds spot with a solid floor, two air
     * blocks and no other member within 2 blocks wins. Null if none fits.
     */
    private static BlockPos findPvpPlayerSpawnOffset(
            MinecraftServer server,
            ArenaInstanceRecord record,
            ServerPlayer joiningPlayer,
            ArenaSavedData data
    ) {
        if (server == null || record == null || joiningPlayer == null || data == null || record.regionIndex() < 0) {
            return null;
        }
        if (!data.isArenaTypePrepared(record.arenaType(), record.regionIndex())) {
            return record.arenaType().playerSpawnOffset();
        }
        ServerLevel arenaLevel = ArenaDimensionManager.getLevel(server, record.arenaType());
        BlockPos anchor = ArenaDimensionManager.anchorForSlot(record.regionIndex());
        AABB bounds = ArenaRecoveryService.bounds(anchor, record.arenaType());
        if (arenaLevel == null || bounds == null) {
            return null;
        }

        // Preferred spawn points first, then a 2-block grid over the arena floor.
        List<BlockPos> candidates = new ArrayList<>();
        candidates.add(record.arenaType().playerSpawnOffset());
        candidates.add(record.arenaType().trainerSpawnOffset());
        // Grid limits keep a margin inside the bounds. Example: bounds minX 10 below the anchor
        // and maxX 20 above give x from -10+1 = -9 to 20-2 = 18.
        int minX = (int) Math.ceil(bounds.minX - anchor.getX()) + 1;
        int maxX = (int) Math.floor(bounds.maxX - anchor.getX()) - 2;
        int minZ = (int) Math.ceil(bounds.minZ - anchor.getZ()) + 1;
        int maxZ = (int) Math.floor(bounds.maxZ - anchor.getZ()) - 2;
        for (int z = minZ; z <= maxZ; z += 2) {
            for (int x = minX; x <= maxX; x += 2) {
                candidates.add(new BlockPos(x, 0, z));
            }
        }

        Set<BlockPos> checked = new HashSet<>();
        for (BlockPos offset : candidates) {
            // The grid can include the preferred spawns again; the set skips positions already
            // checked.
            if (!checked.add(offset)) {
                continue;
            }
            BlockPos target = anchor.offset(offset);
            // Requires a non-air block below and air at feet and head height; positions outside
            // the slot bounds are skipped.
            if (!bounds.contains(new Vec3(target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D))
                    || arenaLevel.getBlockState(target.below()).isAir()
                    || !arenaLevel.getBlockState(target).isAir()
                    || !arenaLevel.getBlockState(target.above()).isAir()) {
                continue;
            }
            Vec3 targetCenter = new Vec3(target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D);
            boolean occupied = false;
            // Distance squared below 4 means another member stands within 2 blocks of the spot's
            // center; the joining player is ignored so a rejoin can reuse their own spot.
            for (UUID playerId : record.playerIds()) {
                if (playerId.equals(joiningPlayer.getUUID())) {
                    continue;
                }
                ServerPlayer other = server.getPlayerList().getPlayer(playerId);
                if (other != null
                        && other.serverLevel() == arenaLevel
                        && bounds.contains(other.position())
                        && other.position().distanceToSqr(targetCenter) < 4.0D) {
                    occupied = true;
                    break;
                }
            }
            if (!occupied) {
                return offset;
            }
        }
        return null;
    }

    /**
     * Convenience overload that reads saved data from the player's server.
     */
    private static boolean teleportPlayerToArenaPosition(
            ServerPlayer player,
            ArenaInstanceRecord record,
            BlockPos relativeOffset
    ) {
        return teleportPlayerToArenaPosition(player, record, relativeOffset, getSavedData(player.serverLevel()));
    }

    /**
     * Teleports to anchor plus the given offset after making sure the slot's structure is placed.
     * Recovery in progress shows the preparing notice. A FAILED record or a failed placement
     * reports failure. A successful teleport sets ADVENTURE, clears fall distance and syncs the
     * world border.
     */
    private static boolean teleportPlayerToArenaPosition(
            ServerPlayer player,
            ArenaInstanceRecord record,
            BlockPos relativeOffset,
            ArenaSavedData data
    ) {
        long startedAt = System.nanoTime();
        MinecraftServer server = player.getServer();
        if (server == null || record == null || relativeOffset == null || data == null) {
            return false;
        }
        ServerLevel arenaLevel = ArenaDimensionManager.getLevel(server, record.arenaType());
        if (arenaLevel == null) {
            player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.entry.dimension_unavailable"));
            return false;
        }
        BlockPos anchor = ArenaDimensionManager.anchorForSlot(record.regionIndex());
        if (ArenaIntegrityValidator.isRecoveryInProgress(record.state())) {
            showArenaPreparation(player);
            return false;
        }
        if (record.state() == ArenaInstanceState.FAILED
                || !ArenaTemplatePlacer.ensurePlaced(
                        arenaLevel,
                        anchor,
                        record.arenaType(),
                        record.regionIndex(),
                        data
                )) {
            player.sendSystemMessage(Component.translatable("message.cobblemonrealms.arena.recovery.player_failed"));
            return false;
        }
        BlockPos targetPos = anchor.offset(relativeOffset);
        ensureChunkLoaded(arenaLevel, targetPos);
        ensureSpawnPad(arenaLevel, targetPos);
        player.teleportTo(
                arenaLevel,
                targetPos.getX() + 0.5,
                targetPos.getY(),
                targetPos.getZ() + 0.5,
                player.getYRot(),
                player.getXRot()
        );
        player.fallDistance = 0.0F;
        player.setGameMode(GameType.ADVENTURE);
        ArenaDimensionManager.syncWorldBorder(player);
        logArenaDuration(
                "teleportPlayerToArenaPosition",
                startedAt,
                "player=" + playerName(player)
                        + ", trainer=" + record.trainerId()
                        + ", region=" + record.regionIndex()
                        + ", target=" + targetPos
        );
        return true;
    }

    /**
     * Finds a spectator spot starting at the base offset and scanning rows of increasing Z in
     * 2-block steps. Each row tries X positions ordered by distance from the base. Y stays at the
     * base height and every candidate is checked against the slot bounds and nearby spectators.
     * Null when nothing fits.
     */
    private static BlockPos findSpectatorSpawnOffset(
            ServerLevel arenaLevel,
            ArenaInstanceRecord record,
            UUID joiningPlayerId
    ) {
        if (arenaLevel == null || record == null || record.regionIndex() < 0) {
            return null;
        }

        BlockPos anchor = ArenaDimensionManager.anchorForSlot(record.regionIndex());
        AABB bounds = ArenaRecoveryService.bounds(anchor, record.arenaType());
        if (bounds == null) {
            return null;
        }
        int minX = (int) Math.ceil(bounds.minX - anchor.getX()) + 1;
        int maxX = (int) Math.floor(bounds.maxX - anchor.getX()) - 2;
        int maxZ = (int) Math.floor(bounds.maxZ - anchor.getZ()) - 2;
        int baseX = SPECTATOR_SPAWN_OFFSET.getX();
        int baseZ = SPECTATOR_SPAWN_OFFSET.getZ();
        // X positions fanning out from the base spawn, alternating right and left.
        List<Integer> xOffsets = new ArrayList<>();
        // Example with base X 0, minX -9 and maxX 18: the order is 0, 2, -2, 4, -4, 6, -6, 8, -8,
        // then 10, 12, 14, 16, 18 once the left side passes its limit.
        for (int distance = 0; baseX - distance >= minX || baseX + distance <= maxX; distance += 2) {
            if (baseX + distance <= maxX) {
                xOffsets.add(baseX + distance);
            }
            if (distance > 0 && baseX - distance >= minX) {
                xOffsets.add(baseX - distance);
            }
        }

        List<BlockPos> candidates = new ArrayList<>();
        // The base offset is tried first, but only when it lies within the computed margins.
        if (SPECTATOR_SPAWN_OFFSET.getX() >= minX
                && SPECTATOR_SPAWN_OFFSET.getX() <= maxX
                && SPECTATOR_SPAWN_OFFSET.getZ() <= maxZ) {
            candidates.add(SPECTATOR_SPAWN_OFFSET);
        }
        for (int z = baseZ; z <= maxZ; z += 2) {
            for (int x : xOffsets) {
                BlockPos offset = new BlockPos(x, SPECTATOR_SPAWN_OFFSET.getY(), z);
                if (!offset.equals(SPECTATOR_SPAWN_OFFSET)) {
                    candidates.add(offset);
                }
            }
        }

        for (BlockPos offset : candidates) {
            BlockPos target = anchor.offset(offset);
            if (bounds.contains(new Vec3(target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D))
                    && isSpectatorSpawnAvailable(arenaLevel, record, joiningPlayerId, bounds, target)) {
                return offset;
            }
        }
        return null;
    }

    private static boolean isSpectatorSpawnAvailable(
            ServerLevel arenaLevel,
            ArenaInstanceRecord record,
            UUID joiningPlayerId,
            AABB bounds,
            BlockPos target
    ) {
        // The base position skips the air check, so blocks there do not rule it out;
        // ensureSpawnPad clears them when the spectator is placed. No candidate is checked for a
        // solid floor, since the pad adds one.
        boolean basePosition = target.equals(ArenaDimensionManager.anchorForSlot(record.regionIndex())
                .offset(SPECTATOR_SPAWN_OFFSET));
        if (!basePosition && (!arenaLevel.getBlockState(target).isAir() || !arenaLevel.getBlockState(target.above()).isAir())) {
            return false;
        }

        Vec3 targetCenter = new Vec3(target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D);
        // A spot within 2 blocks of another spectator already inside the bounds counts as taken;
        // the joining player is ignored.
        for (UUID spectatorId : record.spectatorIds()) {
            if (spectatorId.equals(joiningPlayerId)) {
                continue;
            }
            ServerPlayer spectator = arenaLevel.getServer().getPlayerList().getPlayer(spectatorId);
            if (spectator != null
                    && spectator.serverLevel() == arenaLevel
                    && bounds.contains(spectator.position())
                    && spectator.position().distanceToSqr(targetCenter) < 4.0D) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the 1-based position of an instance among records of the same mode and type, ordered
     * by slot index. For CLASSIC, empty siblings are left out except the target itself. Example:
     * PvP rock rooms at slots 3, 7 and 9 make the slot-7 room number 2. A missing id or record
     * gives 1.
     */
    private static int resolveRoomNumber(ArenaSavedData data, String instanceId) {
        if (data == null || instanceId == null || instanceId.isBlank()) {
            return 1;
        }
        ArenaInstanceRecord target = data.getInstance(instanceId);
        if (target == null) {
            return 1;
        }
        List<ArenaInstanceRecord> siblings = data.getInstances().stream()
                .filter(record -> record.mode() == target.mode())
                .filter(record -> record.arenaType() == target.arenaType())
                .filter(record -> target.mode() != ArenaInstanceMode.CLASSIC
                        || !record.isEmpty()
                        || record.instanceId().equals(instanceId))
                .sorted(Comparator.comparingInt(ArenaInstanceRecord::regionIndex))
                .toList();
        for (int i = 0; i < siblings.size(); i++) {
            if (siblings.get(i).instanceId().equals(instanceId)) {
                return i + 1;
            }
        }
        return 1;
    }

    /**
     * PvP rooms are described from occupancy and the battle tracker rather than their stored
     * state; other records map each state to a fixed label.
     */
    private static String describeArenaState(ArenaInstanceRecord record) {
        if (record == null) {
            return "Unknown";
        }
        if (record.mode() == ArenaInstanceMode.PVP) {
            if (record.isEmpty()) {
                return "Open";
            }
            return ArenaBattleEndHandler.hasActivePvpBattle(record.instanceId())
                    ? "PvP In Progress"
                    : "Waiting for players";
        }
        return switch (record.state()) {
            case CREATING -> "Preparing";
            case VALIDATING, REBUILDING -> "Recovering";
            case READY -> "Ready";
            case FAILED -> "Recovery Failed";
            case ACTIVE -> "League Match";
            case IN_BATTLE -> "League Battle";
            case COMPLETED -> "Completed";
            case REUSABLE -> "Open";
        };
    }

    /**
     * A LinkedHashSet keeps iteration order and collapses duplicate names; offline players appear
     * as raw UUIDs, and an empty set gives "-".
     */
    private static String joinedNames(MinecraftServer server, Set<UUID> playerIds) {
        Set<String> names = new LinkedHashSet<>();
        for (UUID playerId : playerIds) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            names.add(player != null ? playerName(player) : playerId.toString());
        }
        return names.isEmpty() ? "-" : String.join(", ", names);
    }

    /**
     * One player reads as waiting, two as "A vs B", any other count, including zero, as "N players
     * are battling".
     */
    private static String describePvpParticipants(MinecraftServer server, ArenaInstanceRecord record) {
        List<String> names = record.playerIds().stream()
                .map(playerId -> {
                    ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                    return player != null ? playerName(player) : playerId.toString();
                })
                .toList();
        if (names.size() == 1) {
            return names.get(0) + " is waiting for an opponent";
        }
        if (names.size() == 2) {
            return names.get(0) + " vs " + names.get(1);
        }
        return names.size() + " players are battling";
    }

    /**
     * Classic entries show the level cap of the first online member; PvP rooms, or rooms with
     * nobody online, report -1.
     */
    private static int resolveSpectateLevelCap(ArenaInstanceRecord record, List<ServerPlayer> activePlayers) {
        if (record.mode() != ArenaInstanceMode.PVP && !activePlayers.isEmpty()) {
            return ArenaRoutingService.resolvePlayerLevelCap(activePlayers.get(0));
        }
        return -1;
    }

    /**
     * All arena state lives in the overworld's saved data whatever level the player is in; the
     * given level is used only when the overworld is missing.
     */
    private static ArenaSavedData getSavedData(ServerLevel level) {
        ServerLevel storageLevel = level.getServer().overworld();
        if (storageLevel == null) {
            storageLevel = level;
        }
        return ArenaSavedData.get(storageLevel);
    }

    /**
     * Cleans bindings before login handling. A player holding both bindings loses the spectator
     * one. Bindings pointing at missing instances are removed. A player who ends up in an arena
     * dimension with no binding left is sent to the hub.
     */
    private static void sanitizePlayerArenaStateAfterLogin(ServerPlayer player) {
        if (player.getServer() == null) {
            return;
        }

        ArenaSavedData data = getSavedData(player.serverLevel());
        UUID playerId = player.getUUID();
        boolean changed = false;

        ArenaPlayerBinding arenaBinding = data.getBinding(playerId);
        ArenaSpectatorBinding spectatorBinding = data.getSpectatorBinding(playerId);

        if (arenaBinding != null && spectatorBinding != null) {
            ArenaInstanceRecord spectatorRecord = data.getInstance(spectatorBinding.instanceId());
            if (spectatorRecord != null) {
                spectatorRecord.removeSpectator(playerId);
            }
            data.unbindSpectator(playerId);
            spectatorBinding = null;
            changed = true;
            LOGGER.warn(
                    "{} Player={} had both arena and spectator bindings on login; spectator binding was discarded",
                    ARENA_LOG_PREFIX,
                    playerName(player)
            );
        }

        if (arenaBinding != null) {
            String instanceId = arenaBinding.instanceId();
            ArenaInstanceRecord record = data.getInstance(instanceId);
            if (record == null) {
                data.unbindPlayer(playerId);
                arenaBinding = null;
                changed = true;
                LOGGER.warn(
                        "{} Removed stale arena binding on login for player={} instance={} because the instance is missing",
                        ARENA_LOG_PREFIX,
                        playerName(player),
                        instanceId
                );
            }
        }

        if (spectatorBinding != null) {
            String instanceId = spectatorBinding.instanceId();
            ArenaInstanceRecord record = data.getInstance(instanceId);
            if (record == null) {
                data.unbindSpectator(playerId);
                spectatorBinding = null;
                changed = true;
                LOGGER.warn(
                        "{} Removed stale spectator binding on login for player={} instance={} because the instance is missing",
                        ARENA_LOG_PREFIX,
                        playerName(player),
                        instanceId
                );
            }
        }

        if (changed) {
            data.markDirty();
        }

        if (ArenaDimensionManager.isArenaDimension(player.serverLevel())
                && arenaBinding == null
                && spectatorBinding == null) {
            LOGGER.warn(
                    "{} Player={} logged into an arena dimension without a valid binding; rescuing to hub",
                    ARENA_LOG_PREFIX,
                    playerName(player)
            );
            RealmsWorldManager.teleportHubSafely(player, HUB_VOID_RESCUE_Y_OFFSET, true);
        }
    }

    /**
     * Reports whether the player is still inside a window; if not, starts a new window and returns
     * false. Example: accepted at t=1000 sets expiry 2500; at t=2000 it returns true without
     * extending; at t=2600 it accepts and sets 4100.
     */
    private static boolean isOnCooldown(UUID playerId, Map<UUID, Long> cooldowns) {
        long now = System.currentTimeMillis();
        Long expiresAt = cooldowns.get(playerId);
        if (expiresAt != null && expiresAt > now) {
            return true;
        }
        cooldowns.put(playerId, now + BLOCK_TRIGGER_COOLDOWN_MS);
        return false;
    }

    /**
     * Stepping onto a different entry block, or the same position in another dimension, clears the
     * stored entry so that block can fire.
     */
    private static boolean isEntryTriggerDisarmed(ServerPlayer player, BlockPos entryPos) {
        if (player == null || entryPos == null) {
            return false;
        }

        DisarmedArenaEntry disarmedEntry = DISARMED_ENTRY_TRIGGERS.get(player.getUUID());
        if (disarmedEntry == null) {
            return false;
        }

        if (disarmedEntry.matches(player.serverLevel(), entryPos)) {
            return true;
        }

        DISARMED_ENTRY_TRIGGERS.remove(player.getUUID(), disarmedEntry);
        return false;
    }

    // A player returned onto an entry block must step off it before it can trigger again.
    private static void disarmEntryTriggerIfStandingOnEntryBlock(ServerPlayer player) {
        if (player == null) {
            return;
        }

        // The block under the player's feet is checked, not the one they occupy; any other block
        // clears a previous disarm for the player.
        BlockPos standingPos = resolveStandingBlockPos(player);
        if (!(player.serverLevel().getBlockState(standingPos).getBlock() instanceof ArenaEntryBlock)) {
            DISARMED_ENTRY_TRIGGERS.remove(player.getUUID());
            return;
        }

        DISARMED_ENTRY_TRIGGERS.put(
                player.getUUID(),
                new DisarmedArenaEntry(player.level().dimension(), standingPos.immutable())
        );
    }

    /**
     * Each tick, drops disarm entries for offline players and for players no longer on the stored
     * block. remove(key, value) keeps an entry written for the same player after the snapshot was
     * taken.
     */
    private static void rearmEntryTriggers(MinecraftServer server) {
        if (DISARMED_ENTRY_TRIGGERS.isEmpty()) {
            return;
        }

        for (Map.Entry<UUID, DisarmedArenaEntry> entry : List.copyOf(DISARMED_ENTRY_TRIGGERS.entrySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) {
                DISARMED_ENTRY_TRIGGERS.remove(entry.getKey(), entry.getValue());
                continue;
            }

            if (!entry.getValue().matches(player.serverLevel(), resolveStandingBlockPos(player))) {
                DISARMED_ENTRY_TRIGGERS.remove(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The block directly under the player's feet position.
     */
    private static BlockPos resolveStandingBlockPos(ServerPlayer player) {
        return player.blockPosition().below();
    }

    /**
     * Sends every spectator of an emptied instance home: online ones through leaveSpectating with
     * a notice, offline ones just unbound so they are not pulled back on login. Each is then
     * removed from the record.
     */
    private static void returnSpectators(MinecraftServer server, ArenaSavedData data, ArenaInstanceRecord record) {
        LOGGER.debug(
                "{} Returning {} spectators for trainer={} region={}",
                ARENA_LOG_PREFIX,
                record.spectatorIds().size(),
                record.trainerId(),
                record.regionIndex()
        );
        for (UUID spectatorId : record.spectatorIds()) {
            ServerPlayer spectator = server.getPlayerList().getPlayer(spectatorId);
            if (spectator != null) {
                leaveSpectating(spectator, true);
            } else {
                data.unbindSpectator(spectatorId);
            }
            record.removeSpectator(spectatorId);
        }
    }

    /**
     * Builds one GUI row per spectatable instance. PvP rows show the pairing text and "PvP Match";
     * classic rows show the first online challenger and the trainer's readable name.
     */
    private static List<CRCorePayloads.ArenaSpectateEntry> buildSpectateEntries(MinecraftServer server, ArenaSavedData data) {
        List<CRCorePayloads.ArenaSpectateEntry> entries = new ArrayList<>();
        for (ArenaInstanceRecord record : data.getInstances()) {
            if (!isArenaBattleSpectatable(server, data, record)) {
                continue;
            }

            List<ServerPlayer> activePlayers = record.playerIds().stream()
                    .map(uuid -> server.getPlayerList().getPlayer(uuid))
                    .filter(Objects::nonNull)
                    .toList();
            ServerPlayer challenger = activePlayers.stream().findFirst().orElse(null);
            String challengerName = record.mode() == ArenaInstanceMode.PVP
                    ? describePvpParticipants(server, record)
                    : challenger != null ? challenger.getGameProfile().getName() : "Unknown";
            String trainerName = record.mode() == ArenaInstanceMode.PVP
                    ? "PvP Match"
                    : trainerDisplayName(record.trainerId());

            entries.add(new CRCorePayloads.ArenaSpectateEntry(
                    record.instanceId(),
                    trainerName,
                    challengerName,
                    displayEnumName(record.arenaType().name()),
                    describeArenaState(record),
                    resolveRoomNumber(data, record.instanceId()) - 1,
                    resolveSpectateLevelCap(record, activePlayers),
                    record.spectatorIds().size()
            ));
        }
        return entries;
    }

    /**
     * Builds one PvP row per unlocked arena type except DEFAULT, describing the first occupied
     * room of that type or a new room. The last flag highlights the type of the viewer's next
     * trainer. Rows are sorted by enum order, so the list does not depend on unlock order.
     */
    private static List<CRCorePayloads.ArenaPvpEntry> buildPlayerVsPlayerEntries(
            MinecraftServer server,
            ServerPlayer viewer,
            ArenaSavedData data
    ) {
        List<CRCorePayloads.ArenaPvpEntry> entries = new ArrayList<>();
        // Trainers with no resolvable type give null, so no row gets the highlight flag.
        ArenaType nextType = ArenaRoutingService.resolveNextTrainerId(viewer)
                .flatMap(ArenaTypeResolver::resolve)
                .orElse(null);
        for (ArenaType arenaType : ArenaRoutingService.resolveUnlockedArenaTypes(viewer)) {
            if (arenaType == ArenaType.DEFAULT) {
                continue;
            }
            ArenaInstanceRecord activeRecord = findPlayerVsPlayerInstance(data, arenaType, true);
            int playerCount = activeRecord != null ? activeRecord.playerIds().size() : 0;
            int spectatorCount = activeRecord != null ? activeRecord.spectatorIds().size() : 0;
            entries.add(new CRCorePayloads.ArenaPvpEntry(
                    arenaType.name(),
                    displayEnumName(arenaType.name()),
                    activeRecord != null ? describeArenaState(activeRecord) : "Open",
                    activeRecord != null
                            ? "PvP Room " + resolveRoomNumber(data, activeRecord.instanceId())
                            : "New Room",
                    playerCount,
                    spectatorCount,
                    playerCount > 0,
                    arenaType == nextType
            ));
        }
        entries.sort(Comparator.comparingInt(entry -> ArenaType.valueOf(entry.arenaTypeId()).ordinal()));
        return entries;
    }

    /**
     * Creates the record for the trainer after the current one ahead of time and queues its slot
     * for prewarm. Nothing happens if the arena system is not ready, there is no next trainer, or
     * that record already exists.
     */
    private static void prepareNextArena(ServerPlayer player, String currentTrainerId) {
        long startedAt = System.nanoTime();
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        if (!RealmsWorldManager.isArenaSystemReady(server)) {
            return;
        }
        String nextTrainerId = ArenaRoutingService.resolveTrainerAfter(player, currentTrainerId).orElse(null);
        if (nextTrainerId == null) {
            return;
        }
        ServerLevel overworld = server.overworld();
        if (overworld == null) {
            return;
        }

        ArenaSavedData data = ArenaSavedData.get(overworld);
        String nextInstanceId = playerArenaInstanceId(player.getUUID(), nextTrainerId);
        ArenaInstanceRecord nextRecord = data.getInstance(nextInstanceId);
        if (nextRecord != null) {
            return;
        }

        ArenaType nextArenaType = ArenaTypeResolver.resolve(nextTrainerId).orElse(ArenaType.DEFAULT);
        // Creating the record here reserves the slot index that the prewarm task then fills.
        nextRecord = data.createInstance(nextInstanceId, nextTrainerId, nextArenaType);
        enqueuePrewarm(nextArenaType, nextRecord.regionIndex());

        LOGGER.info(
                "{} Queued lazy generation nextInstance={} nextTrainer={} type={} region={} triggeredByPlayer={} afterTrainer={}",
                ARENA_LOG_PREFIX,
                nextInstanceId,
                nextTrainerId,
                nextArenaType,
                nextRecord.regionIndex(),
                playerName(player),
                currentTrainerId
        );

        logArenaDuration(
                "prepareNextArena",
                startedAt,
                "currentTrainer=" + currentTrainerId
                        + ", nextInstance=" + nextInstanceId
                        + ", nextTrainer=" + nextTrainerId
                        + ", region=" + nextRecord.regionIndex()
        );
    }

    /**
     * Runs at most one prewarm task per 100 overworld game ticks. The task is taken under the
     * queue lock and its key is released, so it can be queued again later. It is skipped when any
     * record of the same type and slot is no longer CREATING or already has players. Otherwise it
     * starts a schematic PLACE operation at the slot anchor; a null result is logged as
     * undecodable.
     */
    private static void processPrewarmQueue(MinecraftServer server, ServerLevel overworld, ArenaSavedData data) {
        if (!RealmsWorldManager.isArenaSystemReady(server)) {
            return;
        }
        PrewarmTask nextTask;
        synchronized (PREWARM_QUEUE) {
            if (PREWARM_QUEUE.isEmpty()) {
                return;
            }
            long gameTime = overworld.getGameTime();
            // Example: last prewarm at game time 1000; at 1050 the gap is 50 and the task waits;
            // at 1100 the gap reaches 100 and the task runs.
            if (lastPrewarmGameTime != Long.MIN_VALUE && gameTime - lastPrewarmGameTime < PREWARM_INTERVAL_TICKS) {
                return;
            }
            nextTask = PREWARM_QUEUE.pollFirst();
            // The timestamp advances as soon as a task is taken, even if the task is later
            // skipped, so skipped tasks still use up a slot in the schedule.
            lastPrewarmGameTime = gameTime;
        }
        if (nextTask == null) {
            return;
        }
        PREWARM_KEYS.remove(nextTask.key());

        ServerLevel arenaLevel = ArenaDimensionManager.getLevel(server, nextTask.arenaType());
        if (arenaLevel == null) {
            LOGGER.warn(
                    "{} Prewarm target missing level for type={} slot={}",
                    ARENA_LOG_PREFIX,
                    nextTask.arenaType(),
                    nextTask.slotIndex()
            );
            return;
        }
        boolean reservedForRecoveryOrUse = data.getInstances().stream()
                .filter(record -> record.arenaType() == nextTask.arenaType()
                        && record.regionIndex() == nextTask.slotIndex())
                .anyMatch(record -> record.state() != ArenaInstanceState.CREATING
                        || !record.isEmpty());
        if (reservedForRecoveryOrUse) {
            LOGGER.debug(
                    "{} Skipping stale prewarm for owned instance type={} slot={}",
                    ARENA_LOG_PREFIX,
                    nextTask.arenaType(),
                    nextTask.slotIndex()
            );
            return;
        }

        BlockPos anchor = ArenaDimensionManager.anchorForSlot(nextTask.slotIndex());
        long startedAt = System.nanoTime();
        LOGGER.info(
                "{} Starting prewarm type={} slot={} anchor={} dimension={}",
                ARENA_LOG_PREFIX,
                nextTask.arenaType(),
                nextTask.slotIndex(),
                anchor,
                arenaLevel.dimension().location()
        );
        if (SpongeSchematicPlacer.beginOperation(
                arenaLevel,
                anchor,
                nextTask.arenaType().schematicResourcePath(),
                SpongeSchematicPlacer.OperationMode.PLACE
        ) == null) {
            LOGGER.warn(
                    "{} Could not decode prewarm schematic for type={} slot={}",
                    ARENA_LOG_PREFIX,
                    nextTask.arenaType(),
                    nextTask.slotIndex()
            );
            return;
        }
        logArenaDuration(
                "processPrewarmQueue",
                startedAt,
                "type=" + nextTask.arenaType() + ", slot=" + nextTask.slotIndex() + ", anchor=" + anchor
        );
    }

    /**
     * Forces the chunk holding pos to load. Chunk coordinates use an arithmetic shift, so x = -17
     * maps to chunk -2, matching block-to-chunk flooring.
     */
    private static void ensureChunkLoaded(ServerLevel level, BlockPos pos) {
        if (level.isLoaded(pos)) {
            return;
        }
        long startedAt = System.nanoTime();
        level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        logArenaDuration(
                "ensureChunkLoaded",
                startedAt,
                "dimension=" + level.dimension().location() + ", pos=" + pos
                        + ", chunk=" + (pos.getX() >> 4) + "," + (pos.getZ() >> 4)
        );
    }

    /**
     * Summons a trainer through the trainer mod's command and identifies the new entity. Live
     * trainers with the same id near the spot are recorded first. The command runs in the target
     * dimension at permission level 2 with output suppressed. Any live trainer with that id near
     * the spot that was not there before is taken as the new one.
     */
    private static TrainerMob spawnTrainerWithRctCommand(ServerPlayer player, ServerLevel level, String trainerId, BlockPos spawnPos) {
        long startedAt = System.nanoTime();
        Set<UUID> existingTrainerIds = captureTrainerIds(level, trainerId, spawnPos);
        // Example: dimension "ns:arena", trainer "trainer_a" and position (10, 64, -5) give
        // "execute in ns:arena run rctmod trainer summon trainer_a 10 64 -5".
        String command = "execute in " + level.dimension().location()
                + " run rctmod trainer summon " + trainerId
                + " " + spawnPos.getX()
                + " " + spawnPos.getY()
                + " " + spawnPos.getZ();
        LOGGER.debug(
                "{} Running trainer summon command trainer={} player={} dimension={} pos={}",
                ARENA_LOG_PREFIX,
                trainerId,
                playerName(player),
                level.dimension().location(),
                spawnPos
        );
        player.getServer().getCommands().performPrefixedCommand(
                player.createCommandSourceStack().withPermission(2).withSuppressedOutput(),
                command
        );
        // The search runs as soon as the command call returns; when nothing new is found, null is
        // returned and callers use the pending window.
        TrainerMob trainerMob = findNewlySpawnedTrainer(level, trainerId, spawnPos, existingTrainerIds);
        if (trainerMob == null) {
            LOGGER.warn("{} Could not locate summoned trainer={} near {}", ARENA_LOG_PREFIX, trainerId, spawnPos);
            return null;
        }
        applyArenaTrainerProperties(trainerMob, player.getUUID(), spawnPos);
        logArenaDuration(
                "spawnTrainerWithRctCommand",
                startedAt,
                "trainer=" + trainerId + ", player=" + playerName(player) + ", pos=" + spawnPos
        );
        return trainerMob;
    }

    /**
     * Records who is waiting and the deadline tick; example: tick 1000 gives a deadline of 1060. A
     * later call for the same instance replaces the earlier entry.
     */
    private static void schedulePendingTrainerResolution(
            MinecraftServer server,
            ServerPlayer player,
            ArenaInstanceRecord record
    ) {
        if (server == null || player == null || record == null) {
            return;
        }
        PENDING_TRAINER_RESOLUTIONS.put(
                record.instanceId(),
                new PendingTrainerResolution(player.getUUID(), server.getTickCount() + TRAINER_SUMMON_RESOLUTION_TICKS)
        );
    }

    /**
     * Completes a pending summon once its trainer is found. The waiting player is teleported in
     * only if online, still bound to this instance, outside every arena dimension, not spectating
     * and not in battle. The entry is removed whether or not the teleport happens.
     */
    private static void resolvePendingTrainerResolution(MinecraftServer server, ArenaInstanceRecord record) {
        if (server == null || record == null) {
            return;
        }

        PendingTrainerResolution pending = PENDING_TRAINER_RESOLUTIONS.remove(record.instanceId());
        if (pending == null) {
            return;
        }

        ServerPlayer player = server.getPlayerList().getPlayer(pending.playerId());
        ArenaSavedData data = server.overworld() == null ? null : ArenaSavedData.get(server.overworld());
        ArenaPlayerBinding binding = data == null ? null : data.getBinding(pending.playerId());
        if (player != null
                && binding != null
                && record.instanceId().equals(binding.instanceId())
                && !ArenaDimensionManager.isArenaDimension(player.serverLevel())
                && data.getSpectatorBinding(player.getUUID()) == null
                && !ArenaRoutingService.isPlayerInBattle(player)) {
            teleportPlayerToBoundInstance(player);
        }
    }

    /**
     * A pending entry counts only before its deadline; an expired one is removed here and reported
     * as absent, which lets enterBoundArena fall through to repair.
     */
    static boolean hasPendingTrainerResolution(MinecraftServer server, ArenaInstanceRecord record) {
        if (server == null || record == null) {
            return false;
        }
        PendingTrainerResolution pending = PENDING_TRAINER_RESOLUTIONS.get(record.instanceId());
        if (pending == null) {
            return false;
        }
        if (server.getTickCount() >= pending.expiresAtTick()) {
            PENDING_TRAINER_RESOLUTIONS.remove(record.instanceId(), pending);
            return false;
        }
        return true;
    }

    /**
     * Reports an unresolved summon only after the deadline has passed, telling the waiting player
     * if online and logging it; before the deadline it does nothing.
     */
    private static void flushPendingTrainerFailure(MinecraftServer server, ArenaInstanceRecord record) {
        if (server == null || record == null) {
            return;
        }

        PendingTrainerResolution pending = PENDING_TRAINER_RESOLUTIONS.get(record.instanceId());
        if (pending == null || server.getTickCount() < pending.expiresAtTick()) {
            return;
        }

        PENDING_TRAINER_RESOLUTIONS.remove(record.instanceId());
        ServerPlayer player = server.getPlayerList().getPlayer(pending.playerId());
        if (player != null) {
            player.sendSystemMessage(
                    Component.translatable(
                            "message.cobblemonrealms.arena.entry.spawn_failed",
                            trainerDisplayName(record.trainerId())
                    )
            );
        }
        LOGGER.warn(
                "{} Failed to resolve trainer={} for player={} region={} after {} ticks",
                ARENA_LOG_PREFIX,
                record.trainerId(),
                pending.playerId(),
                record.regionIndex(),
                TRAINER_SUMMON_RESOLUTION_TICKS
        );
    }

    /**
     * Makes the trainer invulnerable and persistent and sets its home position; a null origin
     * player leaves the existing origin unchanged.
     */
    private static void applyArenaTrainerProperties(TrainerMob trainerMob, UUID originPlayer, BlockPos homePos) {
        trainerMob.setInvulnerable(true);
        trainerMob.setPersistent(true);
        trainerMob.setPersistenceRequired();
        trainerMob.setHomePos(homePos);
        if (originPlayer != null) {
            trainerMob.setOriginPlayer(originPlayer);
        }
    }

    /**
     * Ids of live trainers with the given trainer id near the spawn, taken before summoning so
     * they can be excluded afterwards.
     */
    private static Set<UUID> captureTrainerIds(ServerLevel level, String trainerId, BlockPos centerPos) {
        Set<UUID> uuids = new HashSet<>();
        for (TrainerMob trainerMob : level.getEntitiesOfClass(TrainerMob.class, trainerSearchBounds(centerPos))) {
            if (trainerId.equals(trainerMob.getTrainerId()) && trainerMob.isAlive()) {
                uuids.add(trainerMob.getUUID());
            }
        }
        return uuids;
    }

    /**
     * Returns the first live trainer with the given id in the search box whose UUID was not in the
     * earlier snapshot, or null.
     */
    private static TrainerMob findNewlySpawnedTrainer(ServerLevel level, String trainerId, BlockPos centerPos, Set<UUID> existingTrainerIds) {
        for (TrainerMob trainerMob : level.getEntitiesOfClass(TrainerMob.class, trainerSearchBounds(centerPos))) {
            if (trainerId.equals(trainerMob.getTrainerId())
                    && trainerMob.isAlive()
                    && !existingTrainerIds.contains(trainerMob.getUUID())) {
                return trainerMob;
            }
        }
        return null;
    }

    /**
     * A box around the block center, grown 8 blocks in X and Z and 6 in Y. Example: center block
     * (10, 64, -5) gives x 2.5..18.5, y 58.5..70.5, z -12.5..3.5.
     */
    private static AABB trainerSearchBounds(BlockPos centerPos) {
        return new AABB(Vec3.atCenterOf(centerPos), Vec3.atCenterOf(centerPos)).inflate(8.0D, 6.0D, 8.0D);
    }

    /**
     * Places cobblestone under the spot only when that block is air, then clears feet and head
     * blocks. Flag 2 sends the change to clients without neighbor updates.
     */
    private static void ensureSpawnPad(ServerLevel level, BlockPos spawnPos) {
        if (level.getBlockState(spawnPos.below()).isAir()) {
            level.setBlock(spawnPos.below(), Blocks.COBBLESTONE.defaultBlockState(), 2);
        }
        clearSpawnColumn(level, spawnPos);
    }

    private static void clearSpawnColumn(ServerLevel level, BlockPos spawnPos) {
        if (!level.getBlockState(spawnPos).isAir()) {
            level.setBlock(spawnPos, Blocks.AIR.defaultBlockState(), 2);
        }
        if (!level.getBlockState(spawnPos.above()).isAir()) {
            level.setBlock(spawnPos.above(), Blocks.AIR.defaultBlockState(), 2);
        }
    }

    /**
     * Logged at info level on every trainer spawn attempt, including debug spawns.
     */
    private static void logTrainerSpawnContext(ServerLevel level, BlockPos spawnPos, String trainerId) {
        BlockState below = level.getBlockState(spawnPos.below());
        BlockState at = level.getBlockState(spawnPos);
        BlockState above = level.getBlockState(spawnPos.above());
        LOGGER.info(
                "{} Trainer spawn context trainer={} pos={} loaded={} below={} at={} above={}",
                ARENA_LOG_PREFIX,
                trainerId,
                spawnPos,
                level.isLoaded(spawnPos),
                describeState(below),
                describeState(at),
                describeState(above)
        );
    }

    /**
     * Prefers the block's registry id and falls back to the full state string when the holder has
     * no key.
     */
    private static String describeState(BlockState state) {
        return state.getBlockHolder().unwrapKey()
                .map(key -> key.location().toString())
                .orElse(state.toString());
    }

    /**
     * Builds a readable name from an id split on underscores, dropping blank parts, known prefixes
     * and all-digit parts, and capitalizing the rest. Example: "gym_leader_kanto_03_rock_expert"
     * becomes "Rock Expert". If every part is dropped, the raw id is returned.
     */
    private static String trainerDisplayName(String trainerId) {
        if (trainerId == null || trainerId.isBlank()) {
            return "Unknown Trainer";
        }
        String[] parts = trainerId.split("_");
        if (parts.length == 0) {
            return trainerId;
        }

        StringBuilder displayName = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.isBlank() || isTrainerIdPrefix(part) || part.chars().allMatch(Character::isDigit)) {
                continue;
            }
            if (displayName.length() > 0) {
                displayName.append(' ');
            }
            displayName.append(Character.toUpperCase(part.charAt(0)))
                    .append(part.substring(1).toLowerCase(Locale.ROOT));
        }
        return displayName.isEmpty() ? trainerId : displayName.toString();
    }

    /**
     * Region and category words that are stripped from trainer ids before display.
     */
    private static boolean isTrainerIdPrefix(String part) {
        return switch (part) {
            case "crgwt", "gym", "leader", "world", "tour", "kanto", "johto", "hoenn", "sinnoh", "unova", "kalos",
                    "alola", "galar", "paldea" -> true;
            default -> false;
        };
    }

    /**
     * Turns enum-style names into title case words: "ROCK" becomes "Rock" and "DARK_TOWER" becomes
     * "Dark Tower"; blank input gives "?".
     */
    private static String displayEnumName(String rawName) {
        if (rawName == null || rawName.isBlank()) {
            return "?";
        }
        StringBuilder result = new StringBuilder();
        for (String part : rawName.split("_")) {
            if (part.isBlank()) {
                continue;
            }
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append(Character.toUpperCase(part.charAt(0)))
                    .append(part.substring(1).toLowerCase(Locale.ROOT));
        }
        return result.isEmpty() ? rawName : result.toString();
    }

    /**
     * Stable per player and trainer, so re-binding to the same trainer finds the same record.
     */
    private static String playerArenaInstanceId(UUID playerId, String trainerId) {
        return trainerId + "@" + playerId;
    }

    /**
     * Queues a slot for prewarm unless the type is DEFAULT or the slot is negative; the key set
     * blocks a second copy of the same type and slot while one is still waiting.
     */
    private static void enqueuePrewarm(ArenaType arenaType, int slotIndex) {
        if (arenaType == null || arenaType == ArenaType.DEFAULT || slotIndex < 0) {
            return;
        }
        PrewarmTask task = new PrewarmTask(arenaType, slotIndex);
        synchronized (PREWARM_QUEUE) {
            if (PREWARM_KEYS.add(task.key())) {
                PREWARM_QUEUE.addLast(task);
                LOGGER.debug(
                        "{} Enqueued prewarm type={} slot={} queueSize={}",
                        ARENA_LOG_PREFIX,
                        arenaType,
                        slotIndex,
                        PREWARM_QUEUE.size()
                );
            }
        }
    }

    private static void logArenaDuration(String operation, long startedAtNanos, String context) {
        logArenaDuration(operation, startedAtNanos, context, false);
    }

    /**
     * Logs an operation's duration only when debug logging is on. Runs under 10 ms are skipped
     * unless forced or trace is enabled. Example: a span of 25,000,000 ns is 25 ms and is logged.
     */
    private static void logArenaDuration(String operation, long startedAtNanos, String context, boolean forceLog) {
        if (!LOGGER.isDebugEnabled()) {
            return;
        }
        long durationMs = (System.nanoTime() - startedAtNanos) / 1_000_000L;
        if (!forceLog && durationMs < DEBUG_DURATION_LOG_THRESHOLD_MS && !LOGGER.isTraceEnabled()) {
            return;
        }
        LOGGER.debug(
                "{} {} completed in {} ms ({})",
                ARENA_LOG_PREFIX,
                operation,
                durationMs,
                context
        );
    }

    /**
     * Prepends the arena prefix to the message template so placeholders still line up with args.
     */
    private static void logArenaDebug(String message, Object... args) {
        LOGGER.debug(ARENA_LOG_PREFIX + " " + message, args);
    }

    /**
     * True only for an empty, spectator-free, REUSABLE CLASSIC record that no binding still points
     * at.
     */
    private static boolean shouldRemoveEmptyClassicInstance(ArenaSavedData data, ArenaInstanceRecord record) {
        return data != null
                && record != null
                && record.mode() == ArenaInstanceMode.CLASSIC
                && record.isEmpty()
                && record.spectatorIds().isEmpty()
                && record.state() == ArenaInstanceState.REUSABLE
                && !data.hasAnyBinding(record.instanceId());
    }

    private static String playerName(ServerPlayer player) {
        return player == null ? "?" : player.getGameProfile().getName();
    }

    /**
     * Key such as "ROCK:0"; used both to de-duplicate queued tasks and to release them when taken.
     */
    private record PrewarmTask(ArenaType arenaType, int slotIndex) {
        private String key() {
            return arenaType.name() + ":" + slotIndex;
        }
    }

    /**
     * Matches only the stored block in the stored dimension, so walking onto any other block, or
     * changing dimension, re-arms the trigger.
     */
    private record DisarmedArenaEntry(ResourceKey<Level> dimension, BlockPos pos) {
        private boolean matches(ServerLevel level, BlockPos otherPos) {
            return level != null && otherPos != null && dimension == level.dimension() && pos.equals(otherPos);
        }
    }

    /**
     * A null level means no destination could be found; yOffset is added to the block Y when
     * teleporting.
     */
    private record ReturnDestination(ServerLevel level, BlockPos pos, double yOffset) {
    }

    /**
     * expiresAtTick is in server tick count, compared against getTickCount, not game time.
     */
    private record PendingTrainerResolution(UUID playerId, int expiresAtTick) {
    }
}
