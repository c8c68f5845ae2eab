/*
 * Keeps per-world sell-limit counters (units sold and window start for each string key) in memory
 * and stores them as pretty-printed JSON in CRCORE_SHOPS/sell_limits.json under the world
 * directory. load fills a cache keyed by the file's normalized absolute path and falls back to a
 * .bak copy when the main file is unreadable. save only replaces the cached map and marks it
 * dirty; flushDirty writes dirty maps through a temp file and a move, first copying the previous
 * parseable file to .bak. If neither file can be read, writes for that path are blocked for the
 * session. clearCaches resets all state, but only when nothing is dirty.
 */
package net.alrinix.crcore.shop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public final class ShopSellLimitStorage {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type MAP_TYPE = new TypeToken<Map<String, WindowData>>() {}.getType();
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * File-path key to live counter map; load hands out this same instance, so callers share and
     * mutate it.
     */
    private static final Map<String, Map<String, WindowData>> CACHE = new ConcurrentHashMap<>();
    /**
     * Keys with unwritten changes; flushDirty removes a key only after its write succeeds.
     */
    private static final Set<String> DIRTY = ConcurrentHashMap.newKeySet();
    /**
     * Lets the double-read error be logged once per file.
     */
    private static final Set<String> WARNED_READ_FAILURES = ConcurrentHashMap.newKeySet();
    /**
     * Keys for which both the main file and the backup were unreadable; save throws for them and
     * isAvailable returns false.
     */
    private static final Set<String> WRITE_BLOCKED = ConcurrentHashMap.newKeySet();
    /**
     * Keys loaded from the backup; their next flush skips copying the unreadable main file over
     * the good .bak.
     */
    private static final Set<String> RECOVERED_FROM_BACKUP = ConcurrentHashMap.newKeySet();

    private ShopSellLimitStorage() {
    }

    /**
     * Gson builds these through the default constructor, so fields absent from the JSON stay 0.
     */
    public static final class WindowData {
        public int sold = 0;
        public long windowStartMs = 0L;
    }

    /**
     * A cache hit returns without touching disk. A missing file yields a cached empty map, and a
     * later flush creates the file.
     */
    public static Map<String, WindowData> load(Path worldDir) {
        Path file = file(worldDir);
        String key = key(worldDir);
        Map<String, WindowData> cached = CACHE.get(key);
        if (cached != null) return cached;
        if (!Files.exists(file)) {
            Map<String, WindowData> empty = new ConcurrentHashMap<>();
            CACHE.put(key, empty);
            return empty;
        }

        try {
            Map<String, WindowData> loaded = read(file);
            CACHE.put(key, loaded);
            return loaded;
        } catch (Exception e) {
            LOGGER.error("[CRCore][Shop] Sell limit file {} is unreadable; trying backup", file.toAbsolutePath(), e);
        }

        Path backup = backup(file);
        try {
            Map<String, WindowData> loaded = read(backup);
            CACHE.put(key, loaded);
            RECOVERED_FROM_BACKUP.add(key);
            LOGGER.warn("[CRCore][Shop] Recovered sell limits {} from {}", file.toAbsolutePath(), backup.toAbsolutePath());
            return loaded;
        } catch (Exception e) {
            WRITE_BLOCKED.add(key);
            if (WARNED_READ_FAILURES.add(file.toAbsolutePath().toString())) {
                LOGGER.error("[CRCore][Shop] Neither sell limit file {} nor backup {} is valid; writes are disabled for this session",
                    file.toAbsolutePath(), backup.toAbsolutePath(), e);
            }
            Map<String, WindowData> empty = new ConcurrentHashMap<>();
            CACHE.put(key, empty);
            return empty;
        }
    }

    /**
     * Stores a copy, so later edits to the passed map, or to a map returned earlier by load, are
     * not persisted unless saved again. Nothing reaches disk until flushDirty.
     */
    public static void save(Path worldDir, Map<String, WindowData> data) throws IOException {
        String key = key(worldDir);
        if (WRITE_BLOCKED.contains(key)) throw new IOException("Refusing to overwrite unreadable shop sell limit file " + key);
        CACHE.put(key, new ConcurrentHashMap<>(data));
        DIRTY.add(key);
    }

    /**
     * Iterates a snapshot of DIRTY so keys marked during the loop wait for the next flush. The key
     * is the absolute file path, so it becomes the Path directly. A failed write is logged and the
     * key stays dirty for a retry.
     */
    public static void flushDirty() {
        for (String key : new HashSet<>(DIRTY)) {
            Map<String, WindowData> data = CACHE.get(key);
            // Nothing cached means nothing to write, so the key is just dropped.
            if (data == null) {
                DIRTY.remove(key);
                continue;
            }

            Path file = Path.of(key);
            try {
                boolean recovered = RECOVERED_FROM_BACKUP.contains(key);
                writeAtomic(file, data, !recovered);
                if (recovered) RECOVERED_FROM_BACKUP.remove(key);
                DIRTY.remove(key);
            } catch (IOException e) {
                LOGGER.error("[CRCore][Shop] Failed to save sell limit file {}", file.toAbsolutePath(), e);
            }
        }
    }

    /**
     * Refusing while dirty keeps unsaved counters from being lost; flushDirty has to succeed first
     * for the clear to take effect.
     */
    public static void clearCaches() {
        if (!DIRTY.isEmpty()) {
            LOGGER.warn("[CRCore][Shop] Refusing to clear sell limit caches while {} file(s) remain dirty", DIRTY.size());
            return;
        }
        CACHE.clear();
        DIRTY.clear();
        WARNED_READ_FAILURES.clear();
        WRITE_BLOCKED.clear();
        RECOVERED_FROM_BACKUP.clear();
    }

    public static boolean isAvailable(Path worldDir) {
        return !WRITE_BLOCKED.contains(key(worldDir));
    }

    /**
     * Strict validation: the root must be an object and no value may be null (for example {"x":
     * null}), otherwise a JsonSyntaxException makes load treat the file as corrupt. The result is
     * a concurrent copy.
     */
    private static Map<String, WindowData> read(Path file) throws IOException {
        String json = Files.readString(file, StandardCharsets.UTF_8);
        JsonElement root = JsonParser.parseString(json);
        if (!root.isJsonObject()) throw new JsonSyntaxException("Expected a JSON object");

        Map<String, WindowData> out = GSON.fromJson(root, MAP_TYPE);
        if (out == null) throw new JsonSyntaxException("Expected sell limit data");
        for (Map.Entry<String, WindowData> entry : out.entrySet()) {
            if (entry.getValue() == null) throw new JsonSyntaxException("Invalid sell limit value for " + entry.getKey());
        }
        return new ConcurrentHashMap<>(out);
    }

    /**
     * New data goes to a .tmp sibling first and is moved over the file last, so the file is
     * replaced in one move rather than written in place; finally removes any leftover tmp if a
     * step fails.
     */
    private static void writeAtomic(Path file, Map<String, WindowData> data, boolean backupCurrent) throws IOException {
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.writeString(tmp, GSON.toJson(data), StandardCharsets.UTF_8);
            // The backup is skipped when backupCurrent is false or no file exists yet. A main file
            // that fails to parse is also left out, while an IOException from reading or copying
            // propagates and aborts the whole write.
            if (backupCurrent && Files.exists(file)) {
                try {
                    read(file); // Do not overwrite the only known-good backup with corrupt data.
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
        // Same tmp-then-move scheme for the backup; its tmp is sell_limits.json.bak.tmp, distinct
        // from the data tmp.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.copy(source, tmp, StandardCopyOption.REPLACE_EXISTING);
            moveAtomic(tmp, target);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /**
     * Falls back to a plain replacing move where the file system cannot move atomically.
     */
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
     * Layout: <world>/CRCORE_SHOPS/sell_limits.json, with the backup at sell_limits.json.bak.
     */
    private static Path file(Path worldDir) {
        return worldDir.resolve("CRCORE_SHOPS").resolve("sell_limits.json");
    }

    /**
     * Normalized absolute path, so different spellings of one world directory share a cache entry;
     * flushDirty turns this key straight back into the file path.
     */
    private static String key(Path worldDir) {
        return file(worldDir).toAbsolutePath().normalize().toString();
    }
}
