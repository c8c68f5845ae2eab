/*
 * Keeps per-NPC shop stock as maps from string keys to integer counts, cached in memory and stored
 * as one JSON object per NPC under the world directory. load serves the cache, then the JSON file,
 * then its .bak copy, and blocks writes when neither parses. save only updates the cache and marks
 * it dirty. flushDirty then writes dirty entries through a temp file and a move. All state sits in
 * static concurrent collections keyed by the file's absolute normalized path.
 */
package net.alrinix.crcore.shop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public final class ShopStockStorage {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Holds the very map load hands out, so callers share and can mutate the cached instance; such
     * changes are not marked dirty unless passed through save.
     */
    private static final Map<String, Map<String, Integer>> CACHE = new ConcurrentHashMap<>();
    private static final Set<String> DIRTY = ConcurrentHashMap.newKeySet();
    private static final Set<String> WARNED_READ_FAILURES = ConcurrentHashMap.newKeySet();
    /**
     * Keys whose file and backup both failed to read; save refuses these and isAvailable reports
     * false for them.
     */
    private static final Set<String> WRITE_BLOCKED = ConcurrentHashMap.newKeySet();
    /**
     * Keys loaded from .bak, so the next flush skips backing up the broken main file and leaves
     * the good backup intact.
     */
    private static final Set<String> RECOVERED_FROM_BACKUP = ConcurrentHashMap.newKeySet();

    private ShopStockStorage() {
    }

    /**
     * Returns the cached map if present; otherwise reads the file, then the backup, and on total
     * failure caches an empty map so later calls return it without rereading.
     */
    public static Map<String, Integer> load(Path worldDir, String npcId) {
        String key = key(worldDir, npcId);
        Map<String, Integer> cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }

        Path file = file(worldDir, npcId);
        if (!Files.exists(file)) {
            Map<String, Integer> empty = new ConcurrentHashMap<>();
            CACHE.put(key, empty);
            return empty;
        }
        try {
            Map<String, Integer> loaded = read(file);
            CACHE.put(key, loaded);
            return loaded;
        } catch (Exception e) {
            LOGGER.error("[CRCore][Shop] Stock file {} is unreadable; trying backup", file.toAbsolutePath(), e);
        }

        Path backup = backup(file);
        try {
            Map<String, Integer> loaded = read(backup);
            CACHE.put(key, loaded);
            RECOVERED_FROM_BACKUP.add(key);
            LOGGER.warn("[CRCore][Shop] Recovered stock file {} from {}", file.toAbsolutePath(), backup.toAbsolutePath());
            return loaded;
        } catch (Exception e) {
            // Blocking writes keeps a later flush from overwriting both broken files with the
            // empty map returned below.
            WRITE_BLOCKED.add(key);
            if (WARNED_READ_FAILURES.add(file.toAbsolutePath().toString())) {
                LOGGER.error(
                        "[CRCore][Shop] Neither stock file {} nor backup {} is valid; writes are disabled for this session",
                        file.toAbsolutePath(),
                        backup.toAbsolutePath(),
                        e
                );
            }
        }

        Map<String, Integer> empty = new ConcurrentHashMap<>();
        CACHE.put(key, empty);
        return empty;
    }

    /**
     * Stores a copy of stock, so later changes by the caller don't reach the cache, and leaves
     * disk I/O to flushDirty; throws when load found the files unreadable.
     */
    public static void save(Path worldDir, String npcId, Map<String, Integer> stock) throws IOException {
        String key = key(worldDir, npcId);
        if (WRITE_BLOCKED.contains(key)) {
            throw new IOException("Refusing to overwrite unreadable shop stock file " + key);
        }
        CACHE.put(key, new ConcurrentHashMap<>(stock));
        DIRTY.add(key);
    }

    public static void flushDirty() {
        // Iterates a snapshot so save can add keys meanwhile; a key whose write fails stays dirty
        // and is retried on the next call.
        for (String key : new HashSet<>(DIRTY)) {
            Map<String, Integer> stock = CACHE.get(key);
            if (stock == null) {
                DIRTY.remove(key);
                continue;
            }

            Path file = Path.of(key);
            try {
                boolean recovered = RECOVERED_FROM_BACKUP.contains(key);
                // Backs up the current file unless this stock was recovered from .bak, in which
                // case the backup is the last good copy.
                writeAtomic(file, stock, recovered == false);
                if (recovered) {
                    RECOVERED_FROM_BACKUP.remove(key);
                }
                DIRTY.remove(key);
            } catch (IOException e) {
                LOGGER.error("[CRCore][Shop] Failed to save stock file {}", file.toAbsolutePath(), e);
            }
        }
    }

    /**
     * Dropping dirty entries would lose unsaved stock, so this does nothing until every dirty key
     * has been flushed.
     */
    public static void clearCaches() {
        if (!DIRTY.isEmpty()) {
            LOGGER.warn("[CRCore][Shop] Refusing to clear stock caches while {} file(s) remain dirty", DIRTY.size());
            return;
        }
        CACHE.clear();
        DIRTY.clear();
        WARNED_READ_FAILURES.clear();
        WRITE_BLOCKED.clear();
        RECOVERED_FROM_BACKUP.clear();
    }

    public static boolean isAvailable(Path worldDir, String npcId) {
        return WRITE_BLOCKED.contains(key(worldDir, npcId)) == false;
    }

    /**
     * Accepts only a JSON object whose every value is a number; a string, null, array or nested
     * object anywhere fails the whole file.
     */
    private static Map<String, Integer> read(Path file) throws IOException {
        String json = Files.readString(file, StandardCharsets.UTF_8);
        JsonElement root = JsonParser.parseString(json);
        if (root.isJsonObject() == false) {
            throw new JsonSyntaxException("Expected a JSON object");
        }

        Map<String, Integer> out = new ConcurrentHashMap<>();
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject().entrySet()) {
            JsonElement value = entry.getValue();
            if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                out.put(entry.getKey(), value.getAsInt());
                continue;
            }
            throw new JsonSyntaxException("Invalid stock value for " + entry.getKey());
        }
        return out;
    }

    /**
     * Stages the JSON in <name>.tmp and then moves it over the target; the finally removes a
     * leftover temp file after any failure.
     */
    private static void writeAtomic(Path file, Map<String, Integer> stock, boolean backupCurrent) throws IOException {
        Files.createDirectories(file.getParent());

        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.writeString(tmp, GSON.toJson(stock), StandardCharsets.UTF_8);
            if (backupCurrent && Files.exists(file)) {
                // Only back up the current file if it still parses.
                try {
                    // A file that no longer parses is not copied, so a broken main file never
                    // replaces a good backup.
                    read(file);
                    copyAtomic(file, backup(file));
                } catch (JsonParseException ignored) {
                }
            }
            moveAtomic(tmp, file);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    private static void copyAtomic(Path source, Path target) throws IOException {
        // Stages as e.g. merchant.json.bak.tmp, distinct from writeAtomic's merchant.json.tmp, so
        // the two never collide.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.copy(source, tmp, StandardCopyOption.REPLACE_EXISTING);
            moveAtomic(tmp, target);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    private static void moveAtomic(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Path backup(Path file) {
        return file.resolveSibling(file.getFileName() + ".bak");
    }

    /**
     * For npcId "merchant" this is <worldDir>/CRCORE_SHOPS/merchant.json, with merchant.json.bak
     * beside it.
     */
    private static Path file(Path worldDir, String npcId) {
        return worldDir.resolve("CRCORE_SHOPS").resolve(npcId + ".json");
    }

    private static String key(Path worldDir, String npcId) {
        return file(worldDir, npcId).toAbsolutePath().normalize().toString();
    }
}
