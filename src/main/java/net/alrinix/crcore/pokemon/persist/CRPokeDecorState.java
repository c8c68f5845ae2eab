/*
 * Keeps a JSON-backed registry of decorative Pokémon entries keyed by pid, so they can be spawned
 * again after the server restarts. init loads the file, falling back to a .bak copy, and then
 * schedules an ensure pass. tick then checks a batch of entries every 100 ticks while a pass is
 * pending, and writes the file once changes have been dirty for the save interval. Spawn, removal,
 * clear and merge calls edit the map, mark it dirty and restart the ensure pass. Chunks forced
 * during a check are tracked in a shared set so that only those chunks are later unforced.
 */
package net.alrinix.crcore.pokemon.persist;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alrinix.crcore.pokemon.CRPokeSpawnService;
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
 * Persists decorative Pokemon so they can be restored after a restart. The JSON file lives at
 * crcore/base_poke_decor.json under the given config directory.
 */
public final class CRPokeDecorState {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Gson type token for the whole file: a JSON object that maps each pid to one Entry.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, Entry>>() {}.getType();

    /** Consider a spawn "still alive" if one with the pid tag is within this radius. */
    private static final int RESPAWN_CHECK_RADIUS = 6;
    /**
     * At 20 ticks per second this is also 5 seconds. While a pass is pending, tick runs one batch
     * per interval.
     */
    private static final long ENSURE_RETRY_EVERY_TICKS = 100L; // 5s
    /**
     * Maximum number of entries checked per ensure batch, which limits chunk loading and entity
     * queries to a few each interval.
     */
    private static final int ENSURE_BATCH_SIZE = 8;
    /**
     * An entry is only spawned when a living player is within this many blocks (squared distance
     * 25600), so empty areas are not force-loaded.
     */
    private static final int ENSURE_PLAYER_ACTIVITY_RADIUS = 160;

    /**
     * Horizontal reach of the full-height search for a stray copy of an entry's pid before a fresh
     * one is spawned.
     */
    private static final int MISPLACED_SEARCH_RADIUS = 64;

    /** Minimum ticks between periodic saves of dirty entries. */
    private static final long SAVE_EVERY_TICKS = 100L;

    /**
     * The file path is built from these two names, both here and in resolveStorageFile.
     */
    private static final String STORAGE_DIR_NAME = "crcore";
    private static final String STORAGE_FILE_NAME = "base_poke_decor.json";

    /**
     * Set by init and, as a fallback, by the first tick. While it is null, saving still works but
     * levels can't be resolved.
     */
    private static MinecraftServer server;
    /**
     * Null until init runs, and saveNow and hasPersistedFile do nothing useful without it.
     */
    private static Path filePath;

    /** pid -> persisted entry */
    private static final Map<String, Entry> entries = new HashMap<>();
    /**
     * Chunks this class has force-loaded. Membership decides whether a release call actually
     * unforces a chunk, so chunks forced elsewhere are left alone.
     */
    private static final Set<ForcedChunk> forcedChunks = new HashSet<>();

    /**
     * True when the map holds changes not yet written. It is cleared only after a successful save
     * or a load.
     */
    private static boolean dirty = false;
    /**
     * Set when neither the file nor its backup could be read. It stops saveNow from replacing them
     * for the rest of the session.
     */
    private static boolean writesBlocked = false;
    /**
     * Set after loading from the backup. The next save then skips copying the unreadable primary
     * file over the good backup.
     */
    private static boolean recoveredFromBackup = false;
    /**
     * While true, tick keeps running ensure batches. It becomes false only after a full cycle with
     * no failures, or when the map is empty.
     */
    private static boolean pendingEnsure = false;
    private static boolean ensureCycleHadFailures = false;
    private static long lastSaveTick = 0L;
    /**
     * Long.MIN_VALUE means "run on the next tick". Any change to the entries resets it to this
     * value.
     */
    private static long lastEnsureTick = Long.MIN_VALUE;
    /**
     * Index in the snapshot of values where the next batch starts. It wraps modulo the entry
     * count.
     */
    private static int ensureCursor = 0;

    private CRPokeDecorState() {}

    /**
     * Must run before tick can save or resolve levels. Pruning runs after load so Realms entries
     * are dropped from the freshly read map, and an ensure pass is scheduled only when entries
     * remain.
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
            LOGGER.error("[CRCore] Failed to create decorative Pokémon persistence directory {}", dir.toAbsolutePath(), e);
        }
        load();
        pruneRealmsEntriesWhenDisabled();
        pendingEnsure = !entries.isEmpty();
        ensureCycleHadFailures = false;
        lastEnsureTick = Long.MIN_VALUE;
        ensureCursor = 0;
    }

    /** Persistence path under the given config directory. */
    public static Path resolveStorageFile(Path configDir) {
        return configDir.resolve(STORAGE_DIR_NAME).resolve(STORAGE_FILE_NAME);
    }

    /**
     * Ensure and save use separate timers. A failed save leaves dirty set and lastSaveTick
     * unchanged, so the save is tried again on the next tick.
     */
    public static void tick(MinecraftServer srv) {
        if (server == null) server = srv;
        if (server == null) return;
        long tick = server.getTickCount();
        if (pendingEnsure && (lastEnsureTick == Long.MIN_VALUE || tick - lastEnsureTick >= ENSURE_RETRY_EVERY_TICKS)) {
            ensureSpawnedWhenChunksLoaded();
            lastEnsureTick = tick;
        }
        if (!dirty) return;
        if (tick - lastSaveTick < SAVE_EVERY_TICKS) return;
        saveNow();
        lastSaveTick = tick;
    }

    /**
     * Forced chunks are released before the final save, so no tickets stay behind even if the save
     * fails.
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

    /**
     * Discards decorative Pokemon near a position and removes their persisted entries.
     */
    public static void clearDecorAt(ServerLevel level, Vec3 pos, double radius) {
        if (level == null || pos == null) return;
        // Entities are matched inside a cube, but entries below are matched by a strict spherical
        // distance. So an entity in a box corner can be discarded while an entry at the same
        // position is kept.
        AABB box = new AABB(pos.x - radius, pos.y - radius, pos.z - radius, pos.x + radius, pos.y + radius, pos.z + radius);
        Set<String> removedPids = new HashSet<>();
        List<PokemonEntity> existing = level.getEntitiesOfClass(PokemonEntity.class, box,
                entity -> entity.isAlive() && entity.getTags().contains(CRPokeSpawnService.TAG_DECOR));
        // Each decor-tagged entity in the box is discarded, even one without a pid or without an
        // entry.
        for (PokemonEntity pokemon : existing) {
            String pid = CRPokeSpawnService.getPid(pokemon);
            if (pid != null && entries.remove(pid) != null) {
                removedPids.add(pid);
                dirty = true;
            }
            pokemon.discard();
        }

        // Second pass removes entries whose spawn point lies in range, even when no entity was
        // loaded there. For example, radius 5 removes an entry 4 blocks away but keeps one exactly
        // 5 blocks away.
        BlockPos center = BlockPos.containing(pos);
        Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Entry> mapEntry = it.next();
            Entry entry = mapEntry.getValue();
            if (entry == null || entry.dimension == null) continue;
            if (!entry.dimension.equals(level.dimension().location().toString())) continue;
            BlockPos entryPos = BlockPos.containing(entry.spawnX, entry.spawnY, entry.spawnZ);
            if (entryPos.closerThan(center, radius)) {
                removedPids.add(mapEntry.getKey());
                it.remove();
                dirty = true;
            }
        }
        // Any removal restarts the ensure pass so the other entries are checked again, but the
        // cursor is kept.
        if (!removedPids.isEmpty()) {
            pendingEnsure = !entries.isEmpty();
            ensureCycleHadFailures = false;
            lastEnsureTick = Long.MIN_VALUE;
        }
    }

    /** Records a newly spawned decorative Pokemon for persistence. */
    public static void onDecorSpawned(PokemonEntity entity, String propertiesSpec,
                                      boolean invulnerable, boolean persistent,
                                      boolean unbattleable, boolean uncatchable) {
        // Nothing is recorded before init, or without a properties spec and pid, because
        // spawnFromEntry needs both to recreate the Pokémon.
        if (server == null || entity == null || propertiesSpec == null || propertiesSpec.isBlank()) return;
        String pid = CRPokeSpawnService.getPid(entity);
        if (pid == null || pid.isBlank()) return;
        var dim = entity.level().dimension();
        Entry entry = new Entry();
        entry.pid = pid;
        entry.propertiesSpec = propertiesSpec;
        entry.dimension = dim.location().toString();
        entry.spawnX = entity.getX();
        entry.spawnY = entity.getY();
        entry.spawnZ = entity.getZ();
        entry.spawnYaw = entity.getYRot();
        entry.invulnerable = invulnerable;
        entry.persistent = persistent;
        entry.unbattleable = unbattleable;
        entry.uncatchable = uncatchable;
        // An existing entry with the same pid is replaced, so re-recording updates its position
        // and flags.
        entries.put(pid, entry);
        dirty = true;
        pendingEnsure = true;
        ensureCycleHadFailures = false;
        lastEnsureTick = Long.MIN_VALUE;
        ensureCursor = 0;
    }

    /** Forgets the persisted entry of a decorative Pokemon. */
    public static void removeDecor(PokemonEntity entity) {
        String pid = CRPokeSpawnService.getPid(entity);
        if (pid == null) return;
        Entry removed = entries.remove(pid);
        if (removed != null) dirty = true;
        // The chunk is taken from the entity's current block position. With no stored entry,
        // resolveLevel gets null and the release does nothing.
        releaseForcedChunk(resolveLevel(removed != null ? removed.dimension : null), entity.blockPosition());
    }

    /** Merge seed entries without overwriting existing entries. */
    public static void mergeEntriesIfAbsent(Collection<Entry> seedEntries) {
        // Seeds with missing pid, spec or dimension are skipped, and existing pids always take
        // priority.
        if (seedEntries == null || seedEntries.isEmpty()) return;
        boolean changed = false;
        for (Entry entry : seedEntries) {
            if (entry == null || entry.pid == null || entry.pid.isBlank()
                    || entry.propertiesSpec == null || entry.propertiesSpec.isBlank()
                    || entry.dimension == null || entry.dimension.isBlank()) {
                continue;
            }
            if (entries.containsKey(entry.pid)) continue;
            // A copy is stored so later edits to the caller's Entry objects do not change the map.
            Entry copy = new Entry();
            copy.pid = entry.pid;
            copy.propertiesSpec = entry.propertiesSpec;
            copy.dimension = entry.dimension;
            copy.spawnX = entry.spawnX;
            copy.spawnY = entry.spawnY;
            copy.spawnZ = entry.spawnZ;
            copy.spawnYaw = entry.spawnYaw;
            copy.invulnerable = entry.invulnerable;
            copy.persistent = entry.persistent;
            copy.unbattleable = entry.unbattleable;
            copy.uncatchable = entry.uncatchable;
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

    /**
     * Runs one batch of up to ENSURE_BATCH_SIZE entries. An entry counts as a failure, to be
     * retried in a later cycle, when its level is missing, no player is near, its chunk is not
     * loaded yet or the spawn fails.
     */
    private static void ensureSpawnedWhenChunksLoaded() {
        if (server == null) return;
        if (entries.isEmpty()) {
            pendingEnsure = false;
            releaseAllForcedChunks();
            ensureCursor = 0;
            return;
        }
        // The snapshot lets entries be read by index for the round-robin cursor.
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
            Entry entry = snapshot.get((ensureCursor + i) % totalEntries);
            ServerLevel level = resolveLevel(entry.dimension);
            if (level == null) {
                batchHadFailures = true;
                continue;
            }
            BlockPos spawnPos = BlockPos.containing(entry.spawnX, entry.spawnY, entry.spawnZ);
            if (!hasNearbyPlayer(level, spawnPos, ENSURE_PLAYER_ACTIVITY_RADIUS)) {
                batchHadFailures = true;
                continue;
            }
            forceChunk(level, spawnPos);
            // Forcing the chunk may not load it at once. getChunk (chunk coordinates, block >> 4)
            // requests the load, and the entry is retried in the next batch.
            if (!level.hasChunkAt(spawnPos)) {
                level.getChunk(spawnPos.getX() >> 4, spawnPos.getZ() >> 4);
                batchHadFailures = true;
                continue;
            }

            // A live copy near the spawn point means nothing to do. The chunk stays loaded only
            // while it is needed.
            if (findByPidNear(level, entry.pid, spawnPos, RESPAWN_CHECK_RADIUS) != null) {
                releaseForcedChunk(level, spawnPos);
                continue;
            }

            // A copy that wandered further is discarded first, so the spawn below does not leave
            // two entities with one pid.
            PokemonEntity misplaced = findByPidBroad(level, entry.pid, spawnPos, MISPLACED_SEARCH_RADIUS);
            if (misplaced != null) {
                misplaced.discard();
            }
            // The chunk is released whether or not the spawn worked. A failed spawn is retried in
            // a later cycle.
            if (spawnFromEntry(level, entry)) {
                releaseForcedChunk(level, spawnPos);
            } else {
                batchHadFailures = true;
                releaseForcedChunk(level, spawnPos);
            }
        }

        // For example, with 20 entries the batches start at 0, 8 and 16, and the third batch
        // covers 16 to 19 and then 0 to 3, leaving the cursor at 4.
        ensureCursor = totalEntries == 0 ? 0 : (ensureCursor + processedEntries) % totalEntries;
        ensureCycleHadFailures |= batchHadFailures;
        // A cycle ends when the batch reached or passed the end of the list. In the example, 16 +
        // 8 = 24 >= 20 ends it.
        boolean completedCycle = totalEntries <= processedEntries || startCursor + processedEntries >= totalEntries;
        if (completedCycle) {
            // Failures are added up over the whole cycle. Only a cycle with no failures stops the
            // pass, and otherwise the flag resets and a new cycle starts from the current cursor.
            if (!ensureCycleHadFailures) {
                pendingEnsure = false;
                releaseAllForcedChunks();
                ensureCycleHadFailures = false;
                ensureCursor = 0;
            } else {
                ensureCycleHadFailures = false;
            }
        }
    }

    /**
     * A spec that does not parse is logged and counted as a failure rather than stopping the
     * batch. The true argument and the stored pid are passed to the spawn service together with
     * the stored flags.
     */
    private static boolean spawnFromEntry(ServerLevel level, Entry entry) {
        PokemonProperties props;
        try {
            props = PokemonProperties.Companion.parse(entry.propertiesSpec);
        } catch (Exception e) {
            LOGGER.error("[CRCore] Failed to parse decorative Pokémon pid={} properties={}",
                    entry.pid, entry.propertiesSpec, e);
            return false;
        }
        PokemonEntity entity = CRPokeSpawnService.spawn(level, props,
                new Vec3(entry.spawnX, entry.spawnY, entry.spawnZ),
                entry.spawnYaw,
                entry.invulnerable,
                entry.persistent,
                entry.unbattleable,
                entry.uncatchable,
                true,
                entry.pid);
        return entity != null;
    }

    /**
     * Search box extends radius blocks horizontally and 8 blocks up and down from the spawn block.
     * Only living entities carrying the pid tag count.
     */
    private static PokemonEntity findByPidNear(ServerLevel level, String pid, BlockPos center, int radius) {
        if (pid == null || pid.isBlank()) return null;
        String tag = CRPokeSpawnService.TAG_PID_PREFIX + pid;
        AABB box = new AABB(
                center.getX() - radius, center.getY() - 8, center.getZ() - radius,
                center.getX() + radius, center.getY() + 8, center.getZ() + radius);
        List<PokemonEntity> list = level.getEntitiesOfClass(PokemonEntity.class, box,
                e -> e.isAlive() && e.getTags().contains(tag));
        return list.isEmpty() ? null : list.getFirst();
    }

    /**
     * Same tag match as findByPidNear, but covers the full build height so a copy that fell or
     * climbed is still found.
     */
    private static PokemonEntity findByPidBroad(ServerLevel level, String pid, BlockPos center, int radius) {
        if (level == null || pid == null || pid.isBlank() || center == null) return null;
        String tag = CRPokeSpawnService.TAG_PID_PREFIX + pid;
        AABB box = new AABB(
                center.getX() - radius, level.getMinBuildHeight(), center.getZ() - radius,
                center.getX() + radius, level.getMaxBuildHeight(), center.getZ() + radius);
        List<PokemonEntity> list = level.getEntitiesOfClass(PokemonEntity.class, box,
                e -> e.isAlive() && e.getTags().contains(tag));
        return list.isEmpty() ? null : list.getFirst();
    }

    private static boolean hasNearbyPlayer(ServerLevel level, BlockPos center, int radius) {
        if (level == null || center == null || radius <= 0) return false;
        // Compared as squared distance to avoid a square root. The radius is widened to double
        // before squaring so large radii can't overflow int.
        double maxDistanceSqr = (double) radius * (double) radius;
        for (ServerPlayer player : level.players()) {
            if (player == null || !player.isAlive()) continue;
            if (player.blockPosition().distSqr(center) <= maxDistanceSqr) {
                return true;
            }
        }
        return false;
    }

    private static void forceChunk(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return;
        ForcedChunk key = ForcedChunk.of(level, pos);
        // The chunk is only forced when it is newly added to the set, so repeated checks of one
        // chunk do not force it again.
        if (forcedChunks.add(key)) {
            level.setChunkForced(key.x, key.z, true);
        }
    }

    private static void releaseForcedChunk(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return;
        ForcedChunk key = ForcedChunk.of(level, pos);
        // Only chunks present in the set are unforced, so releasing a chunk this class never
        // forced changes nothing.
        if (forcedChunks.remove(key)) {
            level.setChunkForced(key.x, key.z, false);
        }
    }

    /**
     * Without a server the levels can't be resolved, so the set is only cleared.
     */
    private static void releaseAllForcedChunks() {
        if (server == null || forcedChunks.isEmpty()) {
            forcedChunks.clear();
            return;
        }
        // Iterates a copy of the set. If a dimension no longer resolves, its entry is dropped
        // without an unforce call.
        for (ForcedChunk key : List.copyOf(forcedChunks)) {
            ServerLevel level = resolveLevel(key.dimension);
            if (level != null) {
                level.setChunkForced(key.x, key.z, false);
            }
        }
        forcedChunks.clear();
    }

    /**
     * Returns null for a missing server, blank id, an id that fails to parse or a dimension the
     * server does not have. Callers treat null as "skip".
     */
    private static ServerLevel resolveLevel(String dimId) {
        if (server == null || dimId == null || dimId.isBlank()) return null;
        ResourceLocation rl;
        try {
            rl = ResourceLocation.parse(dimId);
        } catch (Exception e) {
            return null;
        }
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, rl);
        return server.getLevel(key);
    }

    /**
     * The map is always cleared first, so a failed load leaves it empty rather than half filled.
     * dirty is cleared on every path, so a recovered or empty load is not written back until
     * something changes.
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
            LOGGER.error("[CRCore] Decorative Pokémon persistence file {} is unreadable; trying backup",
                    filePath.toAbsolutePath(), e);
            Path backup = backupPath();
            try {
                entries.putAll(readEntries(backup));
                recoveredFromBackup = true;
                LOGGER.warn("[CRCore] Recovered decorative Pokémon persistence from {}", backup.toAbsolutePath());
            } catch (Exception backupError) {
                // Blocking writes keeps the unreadable file and backup on disk untouched, while
                // the session continues with an empty map.
                writesBlocked = true;
                LOGGER.error("[CRCore] Neither decorative Pokémon persistence file {} nor backup {} is valid; writes are disabled for this session",
                        filePath.toAbsolutePath(), backup.toAbsolutePath(), backupError);
            }
            dirty = false;
        }
    }

    /**
     * When the Realms world is disabled, its entries are removed and written at once. This write
     * is skipped if writesBlocked is set.
     */
    private static void pruneRealmsEntriesWhenDisabled() {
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
     * Writes the map to a .tmp file first. Before replacing the main file, the current one is read
     * back, and only a readable file is copied to .bak. An unreadable main file aborts the save
     * and keeps dirty set.
     */
    private static void saveNow() {
        if (filePath == null) return;
        if (writesBlocked) {
            LOGGER.error("[CRCore] Refusing to overwrite unreadable decorative Pokémon persistence file {}",
                    filePath.toAbsolutePath());
            return;
        }
        Path tmp = filePath.resolveSibling(filePath.getFileName() + ".tmp");
        try {
            Files.createDirectories(filePath.getParent());
            Files.writeString(tmp, GSON.toJson(entries, MAP_TYPE), StandardCharsets.UTF_8);
            // After a recovery the main file is known to be bad, so copying it would overwrite the
            // good backup.
            if (!recoveredFromBackup && Files.exists(filePath)) {
                readEntries(filePath);
                copyAtomic(filePath, backupPath());
            }
            // Flags are cleared only after the new file is in place, so any earlier exception
            // leaves them as they were.
            moveAtomic(tmp, filePath);
            recoveredFromBackup = false;
            dirty = false;
        } catch (Exception e) {
            LOGGER.error("[CRCore] Failed to save decorative Pokémon persistence {}; data remains dirty",
                    filePath.toAbsolutePath(), e);
        } finally {
            try {
                // Normally the move has already consumed the temp file. This deletion covers the
                // failure paths.
                Files.deleteIfExists(tmp);
            } catch (Exception e) {
                LOGGER.warn("[CRCore] Failed to remove temporary decorative Pokémon persistence file {}", tmp.toAbsolutePath(), e);
            }
        }
    }

    /**
     * Rejects a non-object root, a null result and any null entry value by throwing, so load
     * treats such a file as unreadable and tries the backup.
     */
    private static Map<String, Entry> readEntries(Path path) throws IOException {
        String json = Files.readString(path, StandardCharsets.UTF_8);
        JsonElement root = JsonParser.parseString(json);
        if (!root.isJsonObject()) throw new JsonSyntaxException("Expected a JSON object");
        Map<String, Entry> map = GSON.fromJson(root, MAP_TYPE);
        if (map == null) throw new JsonSyntaxException("Expected decorative Pokémon persistence data");
        for (Map.Entry<String, Entry> entry : map.entrySet()) {
            if (entry.getValue() == null) {
                throw new JsonSyntaxException("Invalid decorative Pokémon persistence entry " + entry.getKey());
            }
        }
        return map;
    }

    private static Path backupPath() {
        return filePath.resolveSibling(filePath.getFileName() + ".bak");
    }

    /**
     * Copies to a temp file beside the target and then moves it over the target. When atomic moves
     * are supported, the target is never seen half written.
     */
    private static void copyAtomic(Path source, Path target) throws IOException {
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.copy(source, tmp, StandardCopyOption.REPLACE_EXISTING);
            moveAtomic(tmp, target);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /**
     * Falls back to a plain replacing move on file systems that reject ATOMIC_MOVE.
     */
    private static void moveAtomic(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * One persisted decorative Pokémon, serialized by Gson field by field. The pid also serves as
     * the map key, and the dimension is a resource location string.
     */
    public static final class Entry {
        public String pid;
        public String propertiesSpec;
        public String dimension;
        public double spawnX;
        public double spawnY;
        public double spawnZ;
        public float spawnYaw;
        public boolean invulnerable;
        public boolean persistent;
        public boolean unbattleable;
        public boolean uncatchable;
    }

    public static int entryCount() {
        return entries.size();
    }

    /**
     * Checks only for the main file on disk, not for a backup.
     */
    public static boolean hasPersistedFile() {
        return filePath != null && Files.exists(filePath);
    }

    /** Saves pending entry changes immediately, if there are any. */
    public static void persistNowForSeeding() {
        // Writes only when dirty, and saveNow still refuses if writes are blocked.
        if (dirty) {
            saveNow();
        }
    }

    /**
     * Key for a forced chunk: dimension id plus chunk coordinates. Being a record gives it value
     * equality for use in the set.
     */
    private record ForcedChunk(String dimension, int x, int z) {
        /**
         * ChunkPos divides block coordinates by 16 rounding down, so block x = -1 gives chunk -1
         * and x = 35 gives chunk 2.
         */
        private static ForcedChunk of(ServerLevel level, BlockPos pos) {
            ChunkPos chunkPos = new ChunkPos(pos);
            return new ForcedChunk(level.dimension().location().toString(), chunkPos.x, chunkPos.z);
        }
    }
}
