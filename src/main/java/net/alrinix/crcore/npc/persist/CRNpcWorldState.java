/*
 * Keeps a map from pid to a spawn record for NPCs, stores it as a JSON file, and re-creates
 * missing NPCs once a player is near and their chunks have entities loaded. init loads the file
 * (falling back to a .bak copy) and arms the restore pass. tick then runs restore batches every 20
 * ticks and saves dirty state at most every 100 ticks. Each NPC is linked to its record by a
 * "crcore.pid." tag, and before spawning, live NPCs matching the pid or definition tag are looked
 * up so one is kept and extra copies are discarded. All state is static and shared by every
 * method.
 */
package net.alrinix.crcore.npc.persist;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.alrinix.crcore.npc.CRNpcBuilder;
import net.alrinix.crcore.npc.CRNpcDefinition;
import net.alrinix.crcore.npc.CRNpcRegistry;
import net.alrinix.crcore.npc.CRNpcRoamLimiter;
import net.alrinix.crcore.realmsworld.RealmsWorldManager;
import net.alrinix.crcore.realmsworld.RealmsWorldToggle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Persistent NPCEntity state across restarts:
 * - Saves NPC spawn details to JSON on periodic saves + shutdown.
 * - Restores NPCs lazily when chunks for their spawn position are loaded.
 */
public final class CRNpcWorldState {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Gson type for the whole file: one JSON object keyed by pid whose values are Entry records.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, Entry>>(){}.getType();

    /**
     * Horizontal radius for definition-tag matching around the spawn point, and the lower bound
     * for every other search radius.
     */
    private static final int RESPAWN_CHECK_RADIUS = 6;
    /**
     * Vertical half-height of the pid and definition search boxes; because the spawn pid search
     * uses max(6, 16) = 16, it also sets that box's horizontal radius.
     */
    private static final int PID_SEARCH_VERTICAL_RADIUS = 16;
    private static final int PID_SEARCH_PADDING = 16;
    /**
     * Minimum number of ticks between two batched restore passes started from tick.
     */
    private static final long ENSURE_RETRY_EVERY_TICKS = 20L;
    /**
     * Entries examined per batched pass; the cursor carries on from where the last batch stopped.
     */
    private static final int ENSURE_BATCH_SIZE = 8;
    /**
     * The batched pass only restores an entry when a living player stands within this many blocks
     * of its spawn point.
     */
    private static final int ENSURE_PLAYER_ACTIVITY_RADIUS = 160;
    private static final int IMMEDIATE_ENSURE_RADIUS = 256;
    private static final String STORAGE_DIR_NAME = "crcore";
    private static final String STORAGE_FILE_NAME = "base_npcs.json";
    /**
     * True while some entry may still need restoring; cleared only after a full cycle over all
     * entries finishes with no failures.
     */
    private static boolean pendingEnsure = false;
    /**
     * The full tag is this prefix plus the pid, and getPid strips the prefix back off.
     */
    private static final String TAG_PID_PREFIX = "crcore.pid.";

    /**
     * Set by init, by tick when still null, and by resolveLevelPublic; while it is null most entry
     * points return without doing anything.
     */
    private static MinecraftServer server;
    private static Path filePath;

    // pid -> entry
    private static final Map<String, Entry> entries = new HashMap<>();
    /**
     * Set by every change to the map; only a successful saveNow clears it.
     */
    private static boolean dirty = false;
    /**
     * Set when neither the main file nor its backup can be read, so saveNow refuses to overwrite
     * data that may still be recoverable.
     */
    private static boolean writesBlocked = false;
    /**
     * When set, the next save does not copy the main file to .bak, because the main file is the
     * unreadable one.
     */
    private static boolean recoveredFromBackup = false;
    /**
     * Collects failures across all batches of one cycle, so a failure early in the cycle still
     * forces another cycle.
     */
    private static boolean ensureCycleHadFailures = false;
    private static long lastSaveTick = 0L;
    /**
     * Long.MIN_VALUE means the next tick runs a pass without waiting the retry delay.
     */
    private static long lastEnsureTick = Long.MIN_VALUE;
    /**
     * Index into a fresh snapshot of entries.values(), not a pid, so it names whatever entry sits
     * at that position in the next snapshot.
     */
    private static int ensureCursor = 0;

    // Save roughly every 5 seconds at 20 TPS.
    private static final long SAVE_EVERY_TICKS = 100;

    /**
     * Chunks this class has marked as forced, keyed by dimension and chunk coordinates, so each is
     * unforced once.
     */
    private static final Set<ForcedChunk> forcedChunks = new HashSet<>();

    private CRNpcWorldState() {}

    /**
     * Resets the session flags before load, because load may set them again. A failure to create
     * the directory is only logged, and load then treats a missing file as an empty map.
     */
    public static void init(MinecraftServer srv, Path configDir) {
        server = srv;
        writesBlocked = false;
        recoveredFromBackup = false;

        Path dir = configDir.resolve(STORAGE_DIR_NAME);
        filePath = dir.resolve(STORAGE_FILE_NAME);

        try {
            Files.createDirectories(dir);
        } catch (Exception e) {
            LOGGER.error("[CRCore] Failed to create NPC persistence directory {}", dir.toAbsolutePath(), e);
        }

        // Pruning must follow loading so it sees the loaded entries; it may write the file at
        // once.
        load();
        pruneRealmsEntriesWhenDisabled();

        LOGGER.info(
                "[CRCore] NPC world state init path={} entries={} persisted={}",
                filePath,
                entries.size(),
                filePath != null && Files.exists(filePath)
        );

        // The first tick after init then runs a pass immediately from cursor 0.
        pendingEnsure = !entries.isEmpty();
        ensureCycleHadFailures = false;
        lastEnsureTick = Long.MIN_VALUE;
        ensureCursor = 0;
    }

    /**
     * Gives the same path init builds, without touching any state.
     */
    public static Path resolveStorageFile(Path configDir) {
        return configDir.resolve(STORAGE_DIR_NAME).resolve(STORAGE_FILE_NAME);
    }

    public static void tick(MinecraftServer srv) {
        if (server == null) {
            server = srv;
        }
        if (server == null) return;

        long t = server.getTickCount();

        // Restore NPCEntities as chunks load
        if (pendingEnsure) {
            // Example: a pass at tick 100 means the next one runs at tick 120 or later.
            if (lastEnsureTick == Long.MIN_VALUE || (t - lastEnsureTick) >= ENSURE_RETRY_EVERY_TICKS) {
                ensureSpawnedWhenChunksLoaded();
                lastEnsureTick = t;
            }
        }

        // Saves are throttled. Example: with lastSaveTick 0, a change at tick 40 is written at
        // tick 100. lastSaveTick is advanced even when saveNow fails, so a failed save is retried
        // about 100 ticks later.
        if (!dirty) return;
        if (t - lastSaveTick < SAVE_EVERY_TICKS) return;

        saveNow();
        lastSaveTick = t;
    }

    /**
     * Processes one batch of up to 8 entries. An entry counts as a failure when its dimension
     * can't be resolved, no player is near, its search chunks aren't entity-ready, or spawning
     * fails. An entry with a live match is only deduplicated.
     */
    private static void ensureSpawnedWhenChunksLoaded() {
        if (server == null) return;
        if (entries.isEmpty()) {
            pendingEnsure = false;
            releaseAllForcedChunks();
            ensureCursor = 0;
            return;
        }

        // A list copy allows access by index with the cursor, which the map's values view does not
        // offer.
        List<Entry> snapshot = new ArrayList<>(entries.values());
        if (snapshot.isEmpty()) {
            pendingEnsure = false;
            releaseAllForcedChunks();
            ensureCursor = 0;
            return;
        }

        int totalEntries = snapshot.size();
        int processedEntries = Math.min(totalEntries, ENSURE_BATCH_SIZE);
        boolean batchHadFailures = false;
        int startCursor = ensureCursor;

        for (int i = 0; i < processedEntries; i++) {
            // The modulo wraps a batch that runs past the end back to the first entries.
            Entry e = snapshot.get((ensureCursor + i) % totalEntries);
            ServerLevel level = resolveLevel(e.dimension);
            if (level == null) {
                batchHadFailures = true;
                continue;
            }

            BlockPos spawnPos = BlockPos.containing(e.spawnX, e.spawnY, e.spawnZ);
            // Having no player near counts as a failure, so passes keep repeating until someone
            // comes close.
            if (!hasNearbyPlayer(level, spawnPos, ENSURE_PLAYER_ACTIVITY_RADIUS)) {
                batchHadFailures = true;
                continue;
            }

            if (!isEntitySearchAreaReady(level, e)) {
                batchHadFailures = true;
                continue;
            }

            // A live match means nothing is spawned; resolveExistingNpc has already discarded any
            // duplicates.
            NPCEntity resolved = resolveExistingNpc(level, e);
            if (resolved != null) {
                continue;
            }

            if (!spawnFromEntry(level, e)) {
                batchHadFailures = true;
            }
        }

        ensureCursor = totalEntries == 0 ? 0 : (ensureCursor + processedEntries) % totalEntries;
        ensureCycleHadFailures |= batchHadFailures;

        // A cycle ends when this batch reached or passed the last index. Example with 20 entries:
        // batches start at 0, 8 and 16; the third covers indices 16–19 and 0–3, ends the cycle,
        // and leaves the cursor at 4.
        boolean completedCycle = totalEntries <= processedEntries || (startCursor + processedEntries) >= totalEntries;
        if (!completedCycle) {
            return;
        }

        // A cycle with any failure starts a fresh cycle, with pendingEnsure left true and the
        // failure flag reset.
        if (ensureCycleHadFailures) {
            ensureCycleHadFailures = false;
            return;
        }

        // Only a full cycle without failures stops the passes and unforces chunks.
        pendingEnsure = false;
        releaseAllForcedChunks();
        ensureCycleHadFailures = false;
        ensureCursor = 0;
    }

    /**
     * The box reaches radius blocks sideways but only 8 blocks up and down. It returns the first
     * match in the order getEntitiesOfClass yields them.
     */
    private static NPCEntity findByPidNear(ServerLevel level, String pid, BlockPos center, int radius) {
        String tag = TAG_PID_PREFIX + pid;

        AABB box = new AABB(
                center.getX() - radius, center.getY() - 8, center.getZ() - radius,
                center.getX() + radius, center.getY() + 8, center.getZ() + radius
        );

        List<NPCEntity> list = level.getEntitiesOfClass(
                NPCEntity.class,
                box,
                n -> n.isAlive() && n.getTags().contains(tag)
        );

        return list.isEmpty() ? null : list.getFirst();
    }

    /**
     * Uses the same box shape as findByPidNear, but matches by definition tag; a null or blank id
     * returns null without searching.
     */
    private static NPCEntity findByDefinitionNear(ServerLevel level, String definitionId, BlockPos center, int radius) {
        if (definitionId == null || definitionId.isBlank()) {
            return null;
        }

        AABB box = new AABB(
                center.getX() - radius, center.getY() - 8, center.getZ() - radius,
                center.getX() + radius, center.getY() + 8, center.getZ() + radius
        );

        List<NPCEntity> list = level.getEntitiesOfClass(
                NPCEntity.class,
                box,
                n -> n.isAlive() && hasDefinitionTag(n, definitionId)
        );

        return list.isEmpty() ? null : list.getFirst();
    }

    /**
     * Gathers candidates by pid and by definition tag, keeps the one pickCanonicalCandidate ranks
     * first, binds it to this pid and discards all the others.
     */
    private static NPCEntity resolveExistingNpc(ServerLevel level, Entry entry) {
        if (level == null || entry == null) {
            return null;
        }

        List<NPCEntity> candidates = findCandidatesForEntry(level, entry);
        if (candidates.isEmpty()) {
            return null;
        }

        NPCEntity canonical = pickCanonicalCandidate(candidates, entry);
        if (canonical == null) {
            return null;
        }

        // A match found only by definition tag gets this pid tag, so later searches find it by
        // pid.
        String wantedPidTag = TAG_PID_PREFIX + entry.pid;
        if (!canonical.getTags().contains(wantedPidTag)) {
            canonical.addTag(wantedPidTag);
        }

        // The "delia_mom" definition has its nametag forced visible, and the entry is updated and
        // marked dirty to match.
        if ("delia_mom".equals(entry.definitionId)) {
            if (!entry.nametagVisible) {
                entry.nametagVisible = true;
                dirty = true;
            }
            CRNpcRoamLimiter.applyNametag(canonical, true);
        }

        // Every candidate except the kept one is discarded, including ones that also carry this
        // pid tag.
        int duplicatesRemoved = 0;
        for (NPCEntity npc : candidates) {
            if (npc == canonical) {
                continue;
            }
            npc.discard();
            duplicatesRemoved++;
        }

        if (duplicatesRemoved > 0) {
            LOGGER.info(
                    "[CRCore] Removed {} duplicate NPC(s) for pid={} definition={} dimension={}",
                    duplicatesRemoved,
                    entry.pid,
                    entry.definitionId,
                    entry.dimension
            );
        }

        return canonical;
    }

    // Spawns and configures an NPC from a persisted entry.
    private static boolean spawnFromEntry(ServerLevel level, Entry e) {
        if (server == null) return false;

        CRNpcDefinition def = CRNpcRegistry.get(e.definitionId);
        if (def == null) return false;

        Vec3 pos = new Vec3(e.spawnX, e.spawnY, e.spawnZ);
        // "delia_mom" gets a visible nametag whatever the entry says; if this changes the entry,
        // it is marked dirty.
        boolean nameVisible = "delia_mom".equals(e.definitionId) || e.nametagVisible;
        if (nameVisible != e.nametagVisible) {
            e.nametagVisible = nameVisible;
            dirty = true;
        }

        NPCEntity npc;
        try {
            npc = CRNpcBuilder.fromDefinition(level, pos, def)
                    .nameVisible(nameVisible)
                    .buildOrThrow("[CRCore]");
        } catch (CommandSyntaxException ex) {
            LOGGER.error(
                    "[CRCore] Failed to restore NPC pid={} definition={} dimension={}",
                    e.pid,
                    e.definitionId,
                    e.dimension,
                    ex
            );
            return false;
        }

        // Tagging before the entity is added means the next search finds this NPC by pid, not just
        // by definition.
        npc.addTag(TAG_PID_PREFIX + e.pid);
        npc.setYRot(e.spawnYaw);

        if (e.roamEnabled) {
            // A negative stored radius is clamped to 0.
            int r = Math.max(0, e.roamRadius);
            BlockPos home = new BlockPos(e.roamHomeX, e.roamHomeY, e.roamHomeZ);
            npc.setNoAi(false);
            npc.setMovable(true);
            CRNpcRoamLimiter.applyRoamSettings(npc, home, true, r);
        } else {
            // A non-roaming NPC is given roaming off, with a zero home and radius.
            CRNpcRoamLimiter.applyRoamSettings(npc, BlockPos.ZERO, false, 0);
        }

        CRNpcRoamLimiter.applyNametag(npc, nameVisible);

        level.addFreshEntity(npc);
        return true;
    }

    private static void forceChunk(ServerLevel level, BlockPos pos) {
        ForcedChunk forcedChunk = ForcedChunk.of(level, pos);
        // Set.add returns false for a chunk already held, so setChunkForced runs only once per
        // chunk.
        if (forcedChunks.add(forcedChunk)) {
            level.setChunkForced(forcedChunk.x(), forcedChunk.z(), true);
        }
    }

    private static void releaseForcedChunk(ServerLevel level, BlockPos pos) {
        ForcedChunk forcedChunk = ForcedChunk.of(level, pos);
        // Only unforces chunks this class forced itself.
        if (forcedChunks.remove(forcedChunk)) {
            level.setChunkForced(forcedChunk.x(), forcedChunk.z(), false);
        }
    }

    private static void releaseAllForcedChunks() {
        // Without a server no level can be resolved, so the set is just forgotten and no chunk is
        // unforced.
        if (server == null || forcedChunks.isEmpty()) {
            forcedChunks.clear();
            return;
        }

        // Iterates a copy of the set. Chunks whose dimension no longer resolves are skipped but
        // still dropped by the clear below.
        for (ForcedChunk forcedChunk : List.copyOf(forcedChunks)) {
            ServerLevel level = resolveLevel(forcedChunk.dimension());
            if (level != null) {
                level.setChunkForced(forcedChunk.x(), forcedChunk.z(), false);
            }
        }
        forcedChunks.clear();
    }

    /**
     * Stops any restore passes and unforces chunks, then writes only if there are unsaved changes.
     */
    public static void shutdownSave() {
        pendingEnsure = false;
        ensureCycleHadFailures = false;
        lastEnsureTick = Long.MIN_VALUE;
        ensureCursor = 0;
        releaseAllForcedChunks();
        if (!dirty) return;

        saveNow();
    }

    // API:
    // Call when an NPC spawns
    public static void onNpcSpawned(NPCEntity npc, String definitionId, boolean roamEnabled, int roamRadius, boolean nametagVisible) {
        // Reuses an existing pid tag or adds a new random one. The NPC's current position and yaw
        // become the spawn point. An entry with the same pid is replaced.
        if (server == null) return;

        String pid = getOrCreatePid(npc);

        ResourceKey<Level> dim = npc.level().dimension();

        Entry e = new Entry();
        e.pid = pid;
        e.definitionId = definitionId;
        e.dimension = dim.location().toString();
        e.spawnX = npc.getX();
        e.spawnY = npc.getY();
        e.spawnZ = npc.getZ();
        e.spawnYaw = npc.getYRot();
        e.roamEnabled = roamEnabled;
        e.roamRadius = roamRadius;

        // The roam home is the NPC's block position when it is recorded, so roaming is centred
        // where it stood.
        BlockPos home = npc.blockPosition();
        e.roamHomeX = home.getX();
        e.roamHomeY = home.getY();
        e.roamHomeZ = home.getZ();
        e.nametagVisible = nametagVisible;

        entries.put(pid, e);
        dirty = true;
    }

    // Call when an NPC's roam settings are changed
    public static void onNpcUpdated(NPCEntity npc, Boolean roamEnabled, Integer roamRadius, Boolean nametagVisible, BlockPos newHomeOrNull) {
        // Null arguments leave that field unchanged. NPCs without a pid tag or a stored entry are
        // ignored. The map is marked dirty even when no argument was given.
        if (server == null) return;

        String pid = getPid(npc);
        if (pid == null) return;

        Entry e = entries.get(pid);
        if (e == null) return;

        if (roamEnabled != null) e.roamEnabled = roamEnabled;
        if (roamRadius != null) e.roamRadius = roamRadius;
        if (nametagVisible != null) e.nametagVisible = nametagVisible;

        if (newHomeOrNull != null) {
            e.roamHomeX = newHomeOrNull.getX();
            e.roamHomeY = newHomeOrNull.getY();
            e.roamHomeZ = newHomeOrNull.getZ();
        }

        dirty = true;
    }

    // Call when an NPC is removed so we stop re-spawning it
    public static void removeNpc(NPCEntity npc) {
        // Works without a server; it only drops the map entry and leaves the entity alone.
        String pid = getPid(npc);
        if (pid == null) return;

        if (entries.remove(pid) != null) {
            dirty = true;
        }
    }

    public static void ensureSpawnedNear(ServerPlayer player) {
        if (player == null) {
            return;
        }

        // Uses the player's own level and block position with the 256-block radius.
        ensureSpawnedNear(player.serverLevel(), player.blockPosition(), IMMEDIATE_ENSURE_RADIUS);
    }

    public static void ensureSpawnedNear(ServerLevel level, BlockPos center, int radius) {
        ensureSpawnedNearPosition(level, center, radius);
    }

    /**
     * Identifies a chunk by dimension id and chunk coordinates. ChunkPos floors the block
     * position, so block x = -1 falls in chunk x = -1.
     */
    private record ForcedChunk(String dimension, int x, int z) {
        private static ForcedChunk of(ServerLevel level, BlockPos pos) {
            ChunkPos chunkPos = new ChunkPos(pos);
            return new ForcedChunk(level.dimension().location().toString(), chunkPos.x, chunkPos.z);
        }
    }

    /**
     * Gson maps these public fields to JSON keys by name, so renaming a field changes the file
     * format and older files lose that value when read.
     */
    public static final class Entry {
        public String pid;
        public String definitionId;
        public String dimension;

        public double spawnX;
        public double spawnY;
        public double spawnZ;
        public float spawnYaw;

        public boolean roamEnabled;
        public int roamRadius;

        public int roamHomeX;
        public int roamHomeY;
        public int roamHomeZ;
        public boolean nametagVisible;
    }

    /**
     * killed is how many NPCs were discarded, respawned is whether a spawn succeeded, and deferred
     * means chunks were not ready and nothing was touched.
     */
    public record RefreshResult(int killed, boolean respawned, boolean deferred) {}

    private static NPCEntity findByPid(ServerLevel level, Entry entry) {
        List<NPCEntity> list = findAllByPid(level, entry);
        return list.isEmpty() ? null : list.getFirst();
    }

    /**
     * Searches a 16-block radius around the spawn point and, for roaming entries, max(6,
     * roamRadius + 16) around home. Example: roamRadius 20 gives 36. The map keyed by UUID drops
     * entities found in both boxes and keeps first-seen order.
     */
    private static List<NPCEntity> findAllByPid(ServerLevel level, Entry entry) {
        if (entry == null || entry.pid == null || entry.pid.isBlank()) {
            return List.of();
        }

        String tag = TAG_PID_PREFIX + entry.pid;
        Map<UUID, NPCEntity> matches = new LinkedHashMap<>();

        BlockPos spawnPos = BlockPos.containing(entry.spawnX, entry.spawnY, entry.spawnZ);
        int spawnRadius = Math.max(RESPAWN_CHECK_RADIUS, PID_SEARCH_VERTICAL_RADIUS);
        collectByPid(level, tag, spawnPos, spawnRadius, matches);

        if (entry.roamEnabled) {
            BlockPos home = new BlockPos(entry.roamHomeX, entry.roamHomeY, entry.roamHomeZ);
            int roamRadius = Math.max(RESPAWN_CHECK_RADIUS, Math.max(0, entry.roamRadius) + PID_SEARCH_PADDING);
            collectByPid(level, tag, home, roamRadius, matches);
        }

        return List.copyOf(matches.values());
    }

    /**
     * Pid matches come first, then definition-tag matches within 6 blocks of spawn and within the
     * roam area. NPCs already owned by another stored entry are left out.
     */
    private static List<NPCEntity> findCandidatesForEntry(ServerLevel level, Entry entry) {
        if (entry == null) {
            return List.of();
        }

        Map<UUID, NPCEntity> matches = new LinkedHashMap<>();
        for (NPCEntity npc : findAllByPid(level, entry)) {
            matches.putIfAbsent(npc.getUUID(), npc);
        }

        BlockPos spawnPos = BlockPos.containing(entry.spawnX, entry.spawnY, entry.spawnZ);
        collectDefinitionMatches(level, entry, spawnPos, RESPAWN_CHECK_RADIUS, matches);

        if (entry.roamEnabled) {
            BlockPos home = new BlockPos(entry.roamHomeX, entry.roamHomeY, entry.roamHomeZ);
            int roamRadius = Math.max(RESPAWN_CHECK_RADIUS, Math.max(0, entry.roamRadius) + PID_SEARCH_PADDING);
            collectDefinitionMatches(level, entry, home, roamRadius, matches);
        }

        return List.copyOf(matches.values());
    }

    /**
     * Boxes reach PID_SEARCH_VERTICAL_RADIUS blocks up and down; putIfAbsent keeps the first
     * instance found for each UUID.
     */
    private static void collectByPid(ServerLevel level, String tag, BlockPos center, int horizontalRadius, Map<UUID, NPCEntity> matches) {
        AABB box = new AABB(
                center.getX() - horizontalRadius, center.getY() - PID_SEARCH_VERTICAL_RADIUS, center.getZ() - horizontalRadius,
                center.getX() + horizontalRadius, center.getY() + PID_SEARCH_VERTICAL_RADIUS, center.getZ() + horizontalRadius
        );

        List<NPCEntity> list = level.getEntitiesOfClass(
                NPCEntity.class,
                box,
                n -> n.isAlive() && n.getTags().contains(tag)
        );

        for (NPCEntity npc : list) {
            matches.putIfAbsent(npc.getUUID(), npc);
        }
    }

    private static void collectDefinitionMatches(ServerLevel level, Entry entry, BlockPos center, int horizontalRadius, Map<UUID, NPCEntity> matches) {
        // With no definition id nothing is matched by tag, so only pid matches count as
        // candidates.
        if (entry.definitionId == null || entry.definitionId.isBlank()) {
            return;
        }

        AABB box = new AABB(
                center.getX() - horizontalRadius, center.getY() - PID_SEARCH_VERTICAL_RADIUS, center.getZ() - horizontalRadius,
                center.getX() + horizontalRadius, center.getY() + PID_SEARCH_VERTICAL_RADIUS, center.getZ() + horizontalRadius
        );

        List<NPCEntity> list = level.getEntitiesOfClass(
                NPCEntity.class,
                box,
                n -> n.isAlive() && hasDefinitionTag(n, entry.definitionId) && !hasOtherEntryPid(n, entry)
        );

        for (NPCEntity npc : list) {
            matches.putIfAbsent(npc.getUUID(), npc);
        }
    }

    // An NPC tagged with another persisted entry's pid belongs to that entry, not to this one.
    private static boolean hasOtherEntryPid(NPCEntity npc, Entry entry) {
        String pid = getPid(npc);
        // A pid with no stored entry, such as one left after removeNpc, does not exclude the NPC,
        // so it can still be claimed by definition tag.
        return pid != null && !pid.equals(entry.pid) && entries.containsKey(pid);
    }

    private static boolean hasDefinitionTag(NPCEntity npc, String definitionId) {
        if (npc == null || definitionId == null || definitionId.isBlank()) {
            return false;
        }

        // The id is lowercased with Locale.ROOT, and either of two tag forms counts as a match.
        String normalized = definitionId.toLowerCase(Locale.ROOT);
        return npc.getTags().contains("crcore.npcid." + normalized)
                || npc.getTags().contains("crcore.npc." + normalized);
    }

    /**
     * Ranks candidates: pid tag first, then closest to the spawn block centre, then closest to
     * home when roaming, then lowest UUID. Example: an untagged NPC 1 block away loses to a tagged
     * one 10 blocks away. The UUID tiebreak keeps the choice deterministic.
     */
    private static NPCEntity pickCanonicalCandidate(List<NPCEntity> candidates, Entry entry) {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }

        BlockPos spawnPos = BlockPos.containing(entry.spawnX, entry.spawnY, entry.spawnZ);
        BlockPos homePos = new BlockPos(entry.roamHomeX, entry.roamHomeY, entry.roamHomeZ);
        String wantedPidTag = TAG_PID_PREFIX + entry.pid;

        return candidates.stream()
                .min(Comparator
                        .<NPCEntity>comparingInt(npc -> npc.getTags().contains(wantedPidTag) ? 0 : 1)
                        .thenComparingDouble(npc -> npc.distanceToSqr(spawnPos.getCenter()))
                        .thenComparingDouble(npc -> entry.roamEnabled ? npc.distanceToSqr(homePos.getCenter()) : 0.0D)
                        .thenComparing(npc -> npc.getUUID()))
                .orElse(null);
    }

    private static boolean hasNearbyPlayer(ServerLevel level, BlockPos center, int radius) {
        if (level == null || center == null || radius <= 0) {
            return false;
        }

        // Compares squared distances; radius 160 gives 25600. Dead players are skipped.
        double maxDistanceSqr = (double) radius * radius;
        for (ServerPlayer player : level.players()) {
            if (player == null || !player.isAlive()) {
                continue;
            }

            if (player.blockPosition().distSqr(center) <= maxDistanceSqr) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks the same horizontal areas that findAllByPid searches, so a missing NPC is not taken
     * for absent while its chunk's entities are still unloaded.
     */
    private static boolean isEntitySearchAreaReady(ServerLevel level, Entry entry) {
        if (level == null || entry == null) {
            return false;
        }

        BlockPos spawnPos = BlockPos.containing(entry.spawnX, entry.spawnY, entry.spawnZ);
        int spawnRadius = Math.max(RESPAWN_CHECK_RADIUS, PID_SEARCH_VERTICAL_RADIUS);
        if (!areEntityChunksReady(level, spawnPos, spawnRadius)) {
            return false;
        }

        if (entry.roamEnabled) {
            BlockPos home = new BlockPos(entry.roamHomeX, entry.roamHomeY, entry.roamHomeZ);
            int roamRadius = Math.max(RESPAWN_CHECK_RADIUS, Math.max(0, entry.roamRadius) + PID_SEARCH_PADDING);
            return areEntityChunksReady(level, home, roamRadius);
        }

        return true;
    }

    private static boolean areEntityChunksReady(ServerLevel level, BlockPos center, int horizontalRadius) {
        // A shift by 4 is floor division by 16. Example: centre x 10 with radius 16 gives chunks
        // -1 to 1, three columns.
        int minChunkX = (center.getX() - horizontalRadius) >> 4;
        int maxChunkX = (center.getX() + horizontalRadius) >> 4;
        int minChunkZ = (center.getZ() - horizontalRadius) >> 4;
        int maxChunkZ = (center.getZ() + horizontalRadius) >> 4;

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                long chunkKey = ChunkPos.asLong(chunkX, chunkZ);
                BlockPos chunkCenter = new BlockPos((chunkX << 4) + 8, center.getY(), (chunkZ << 4) + 8);
                // Each chunk must have its entities loaded and be entity-ticking at its centre;
                // the first chunk that fails ends the check.
                if (!level.areEntitiesLoaded(chunkKey) || !level.isPositionEntityTicking(chunkCenter)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns null for a blank id, an id that doesn't parse, or a dimension the server doesn't
     * have. It needs server set, which the callers check first.
     */
    private static ServerLevel resolveLevel(String dimId) {
        if (dimId == null || dimId.isBlank()) return null;

        ResourceLocation rl;
        try {
            rl = ResourceLocation.parse(dimId);
        } catch (Exception ignored) {
            return null;
        }

        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, rl);
        return server.getLevel(key);
    }

    /**
     * Clears the map first. A missing file gives an empty, clean state. putAll runs only after a
     * whole file has parsed, so a failed read adds no partial entries.
     */
    private static void load() {
        entries.clear();
        releaseAllForcedChunks();

        if (filePath == null || !Files.exists(filePath)) {
            dirty = false;
            return;
        }

        try {
            entries.putAll(readEntries(filePath));
            dirty = false;
        } catch (Exception e) {
            LOGGER.error("[CRCore] NPC persistence file {} is unreadable; trying backup", filePath.toAbsolutePath(), e);
            Path backup = backupPath();
            try {
                entries.putAll(readEntries(backup));
                recoveredFromBackup = true;
                LOGGER.warn("[CRCore] Recovered NPC persistence from {}", backup.toAbsolutePath());
            } catch (Exception backupFailure) {
                // With both files unreadable, the session starts empty and writes are blocked.
                writesBlocked = true;
                LOGGER.error(
                        "[CRCore] Neither NPC persistence file {} nor backup {} is valid; writes are disabled for this session",
                        filePath.toAbsolutePath(),
                        backup.toAbsolutePath(),
                        backupFailure
                );
            }
            // Nothing is marked dirty after recovery, so the file is not rewritten until a real
            // change happens.
            dirty = false;
        }

    }

    private static void pruneRealmsEntriesWhenDisabled() {
        // Runs only when the realms world is disabled: entries in its dimension are removed and
        // the file is rewritten at once.
        if (RealmsWorldToggle.isEnabled()) {
            return;
        }

        String realmsDimensionId = RealmsWorldManager.REALMS_WORLD_KEY.location().toString();
        boolean changed = entries.entrySet().removeIf(entry -> {
            Entry value = entry.getValue();
            return value != null && realmsDimensionId.equals(value.dimension);
        });

        if (changed) {
            dirty = true;
            saveNow();
        }
    }

    /**
     * Writes the JSON to a .tmp file. If the main file exists and was not the one that failed to
     * load, it is first read back to check it is valid, then copied to .bak. Finally the .tmp file
     * replaces the main file.
     */
    private static void saveNow() {
        if (filePath == null) return;
        if (writesBlocked) {
            LOGGER.error("[CRCore] Refusing to overwrite unreadable NPC persistence file {}", filePath.toAbsolutePath());
            return;
        }

        Path tmp = filePath.resolveSibling(filePath.getFileName() + ".tmp");
        try {
            Files.createDirectories(filePath.getParent());
            Files.writeString(tmp, GSON.toJson(entries, MAP_TYPE), StandardCharsets.UTF_8);

            if (!recoveredFromBackup && Files.exists(filePath)) {
                // A corrupt main file throws here, which aborts the save and keeps dirty set, so
                // it never overwrites the good backup.
                readEntries(filePath);
                copyAtomic(filePath, backupPath());
            }

            moveAtomic(tmp, filePath);
            recoveredFromBackup = false;
            dirty = false;
        } catch (Exception e) {
            LOGGER.error("[CRCore] Failed to save NPC persistence {}; data remains dirty", filePath.toAbsolutePath(), e);
        } finally {
            try {
                // Removes the .tmp left behind by a failed save; after a successful move it no
                // longer exists.
                Files.deleteIfExists(tmp);
            } catch (Exception cleanupFailure) {
                LOGGER.warn("[CRCore] Failed to remove temporary NPC persistence file {}", tmp.toAbsolutePath(), cleanupFailure);
            }
        }
    }

    /**
     * Throws IOException when reading fails, and a parse error from JsonParser or Gson for
     * malformed text. It also throws for a root that isn't an object, a null result, or any null
     * entry.
     */
    private static Map<String, Entry> readEntries(Path path) throws IOException {
        String json = Files.readString(path, StandardCharsets.UTF_8);
        JsonElement root = JsonParser.parseString(json);
        if (!root.isJsonObject()) {
            throw new JsonSyntaxException("Expected a JSON object");
        }

        Map<String, Entry> map = GSON.fromJson(root, MAP_TYPE);
        if (map == null) {
            throw new JsonSyntaxException("Expected NPC persistence data");
        }

        for (Map.Entry<String, Entry> entry : map.entrySet()) {
            if (entry.getValue() == null) {
                throw new JsonSyntaxException("Invalid NPC persistence entry " + entry.getKey());
            }
        }
        return map;
    }

    private static Path backupPath() {
        return filePath.resolveSibling(filePath.getFileName() + ".bak");
    }

    private static void copyAtomic(Path source, Path target) throws IOException {
        // The temporary copy goes next to the target with ".tmp" added (for example
        // "base_npcs.json.bak.tmp"), so it does not clash with saveNow's own temporary file.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.copy(source, tmp, StandardCopyOption.REPLACE_EXISTING);
            moveAtomic(tmp, target);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /**
     * Falls back to a plain replacing move when the file system can't move atomically.
     */
    private static void moveAtomic(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Only tags the NPC when it has no pid yet, so an NPC keeps the same pid across calls.
     */
    private static String getOrCreatePid(NPCEntity npc) {
        String pid = getPid(npc);
        if (pid != null) return pid;

        String newPid = UUID.randomUUID().toString();
        npc.addTag(TAG_PID_PREFIX + newPid);
        return newPid;
    }

    /**
     * Returns the first pid tag in the order the tag set iterates; null tags are skipped.
     */
    private static String getPid(NPCEntity npc) {
        for (String t : npc.getTags()) {
            if (t == null) continue;
            if (t.startsWith(TAG_PID_PREFIX)) {
                return t.substring(TAG_PID_PREFIX.length());
            }
        }
        return null;
    }

    /**
     * The list is unmodifiable, but its elements are the live Entry objects, so changing them
     * changes stored state.
     */
    public static List<Entry> snapshotEntries() {
        return List.copyOf(entries.values());
    }

    /**
     * Also stores srv as the server for the rest of this class.
     */
    public static ServerLevel resolveLevelPublic(MinecraftServer srv, String dimId) {
        if (srv == null) return null;
        server = srv;
        return resolveLevel(dimId);
    }

    public static NPCEntity findByPidNearPublic(ServerLevel level, String pid, BlockPos center, int radius) {
        return findByPidNear(level, pid, center, radius);
    }

    public static boolean spawnFromEntryPublic(ServerLevel level, Entry e) {
        return spawnFromEntry(level, e);
    }

    /**
     * When chunks aren't ready nothing is discarded and a fresh restore cycle is scheduled.
     * Otherwise every candidate is discarded and one new NPC is spawned. Example: two matches
     * found and spawn success give (2, true, false). A failed spawn also schedules a cycle.
     */
    public static RefreshResult refreshEntryPublic(ServerLevel level, Entry entry) {
        if (level == null || entry == null) {
            return new RefreshResult(0, false, false);
        }

        if (!isEntitySearchAreaReady(level, entry)) {
            scheduleEnsure();
            return new RefreshResult(0, false, true);
        }

        int removed = discardAllForEntryPublic(level, entry);
        boolean spawned = spawnFromEntry(level, entry);

        if (!spawned) {
            scheduleEnsure();
        }

        return new RefreshResult(removed, spawned, false);
    }

    /**
     * Discards every candidate found by pid or definition tag and returns the count.
     */
    public static int discardAllForEntryPublic(ServerLevel level, Entry entry) {
        if (level == null || entry == null) {
            return 0;
        }

        int removed = 0;
        for (NPCEntity npc : findCandidatesForEntry(level, entry)) {
            npc.discard();
            removed++;
        }

        return removed;
    }

    /**
     * Adds copies of valid seed entries whose pid is not stored yet, so the caller's objects are
     * never shared. Entries missing a pid, definition id or dimension are skipped. Any addition
     * arms a full restore cycle from cursor 0.
     */
    public static void mergeEntriesIfAbsent(Collection<Entry> seedEntries) {
        if (seedEntries == null || seedEntries.isEmpty()) {
            return;
        }

        boolean changed = false;
        for (Entry e : seedEntries) {
            if (e == null || e.pid == null || e.pid.isBlank()) {
                continue;
            }
            if (e.definitionId == null || e.definitionId.isBlank()) {
                continue;
            }
            if (e.dimension == null || e.dimension.isBlank()) {
                continue;
            }
            if (entries.containsKey(e.pid)) {
                continue;
            }

            Entry copy = new Entry();
            copy.pid = e.pid;
            copy.definitionId = e.definitionId;
            copy.dimension = e.dimension;
            copy.spawnX = e.spawnX;
            copy.spawnY = e.spawnY;
            copy.spawnZ = e.spawnZ;
            copy.spawnYaw = e.spawnYaw;
            copy.roamEnabled = e.roamEnabled;
            copy.roamRadius = e.roamRadius;
            copy.roamHomeX = e.roamHomeX;
            copy.roamHomeY = e.roamHomeY;
            copy.roamHomeZ = e.roamHomeZ;
            copy.nametagVisible = e.nametagVisible;
            entries.put(copy.pid, copy);
            changed = true;
        }

        if (changed) {
            dirty = true;
            pendingEnsure = true;
            ensureCycleHadFailures = false;
            lastEnsureTick = Long.MIN_VALUE;
            ensureCursor = 0;
        }
    }

    public static int entryCount() {
        return entries.size();
    }

    public static boolean hasPersistedFile() {
        return filePath != null && Files.exists(filePath);
    }

    /**
     * Writes at once, bypassing the tick throttle, and leaves lastSaveTick unchanged.
     */
    public static void persistNowForSeeding() {
        if (dirty) {
            saveNow();
        }
    }

    /**
     * Restarts restore passes from cursor 0 on the next tick, unless there are no entries.
     */
    private static void scheduleEnsure() {
        pendingEnsure = !entries.isEmpty();
        ensureCycleHadFailures = false;
        lastEnsureTick = Long.MIN_VALUE;
        ensureCursor = 0;
    }

    /**
     * Unlike the batched pass, this handles every entry of this dimension within the radius in one
     * call and needs no nearby player. Example: radius 256 covers spawn points within a squared
     * distance of 65536.
     */
    private static void ensureSpawnedNearPosition(ServerLevel level, BlockPos center, int radius) {
        if (server == null || level == null || center == null || radius <= 0 || entries.isEmpty()) {
            return;
        }

        String dimensionId = level.dimension().location().toString();
        double maxDistanceSqr = (double) radius * radius;
        boolean hadFailures = false;

        for (Entry entry : entries.values()) {
            if (entry == null || !dimensionId.equals(entry.dimension)) {
                continue;
            }

            BlockPos spawnPos = BlockPos.containing(entry.spawnX, entry.spawnY, entry.spawnZ);
            if (center.distSqr(spawnPos) > maxDistanceSqr) {
                continue;
            }

            if (!isEntitySearchAreaReady(level, entry)) {
                hadFailures = true;
                continue;
            }

            NPCEntity resolved = resolveExistingNpc(level, entry);
            if (resolved != null) {
                continue;
            }

            if (!spawnFromEntry(level, entry)) {
                hadFailures = true;
            }
        }

        // Failures hand the rest to the batched pass on the next tick; the cursor is kept where it
        // was.
        if (hadFailures) {
            pendingEnsure = true;
            ensureCycleHadFailures = false;
            lastEnsureTick = Long.MIN_VALUE;
        }
    }
}
