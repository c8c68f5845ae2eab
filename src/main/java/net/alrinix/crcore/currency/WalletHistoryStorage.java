/*
 * Keeps each player's recent wallet history as a JSON file under the world folder, with an
 * in-memory cache keyed by the file's absolute path. addTransfer and addPayment go through read,
 * which loads or creates the cached Data; they then put the entry first, trim the list and mark
 * the key dirty. Nothing reaches disk until flushDirty writes the dirty keys through a temporary
 * file. A file that failed to parse is remembered, so the empty history that replaced it in memory
 * is never written over it. clearCaches drops all state, but only once nothing is dirty.
 */
package net.alrinix.crcore.currency;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * Stockage serveur-only.
 *
 * Fichier: <World>/CRCOREWALLET/<uuid>.json
 *
 * - Pas de gzip
 * - Cache JSON en mémoire, écrit sur disque via flushDirty().
 */
public final class WalletHistoryStorage {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Caps each list. trim drops the entries past the first 20, and because new entries go in at
     * index 0, the 20 newest are the ones kept.
     */
    private static final int MAX_TX = 20;
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Key -> Data (cache mémoire) */
    private static final Map<String, Data> CACHE = new ConcurrentHashMap<>();
    /** Keys à sauvegarder sur le disque */
    private static final Set<String> DIRTY = ConcurrentHashMap.newKeySet();
    /**
     * Holds the keys whose file failed to load. It makes each failure log only once and stops
     * flushDirty from writing the empty history over that file.
     */
    private static final Set<String> WARNED_READ_FAILURES = ConcurrentHashMap.newKeySet();

    /**
     * Builds the stamp added to titles: a two-digit day, month and year, then hours and minutes
     * joined by a literal h.
     */
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("dd/MM/yy HH'h'mm");

    /**
     * Matches the shape of one JSON file. Either list can be null after parsing a file that lacks
     * the field, and normalize repairs that.
     */
    public static final class Data {
        /** entries: "Title - dd/MM/yy HH'h'mm" + "Line1" + "Line2" (optionnel, \n séparés) */
        public List<String> payments;   // pay/receive
        public List<String> transfers;  // deposit/withdraw/other
    }

    private WalletHistoryStorage() {}

    /** Créer le fichier si absent (et mettre son état en RAM). */
    public static void ensurePlayerFile(ServerPlayer player) {
        Path f = playerFile(player.server, player.getUUID());
        String key = key(f);
        // This runs only when the history is neither cached nor on disk. An empty history is
        // cached and marked dirty so the next flushDirty creates the file. An existing file is
        // left for read to load.
        if (!CACHE.containsKey(key) && !Files.exists(f)) {
            CACHE.put(key, emptyData());
            DIRTY.add(key);
        }
    }

    /** Ajoute une entrée "Deposit/Withdraw" dans TRANSFERS */
    public static void addTransfer(ServerPlayer player, String title, String value) {
        addEntry(player, false, title, value);
    }

    /** Ajoute une entrée "Pay/Receive" (tu peux mettre 3 lignes). */
    public static void addPayment(ServerPlayer player, String title, String line1, String line2) {
        addEntry(player, true, title, line1, line2);
    }

    /** Lit depuis le cache, sinon depuis le disque. */
    public static Data read(ServerPlayer player) {
        ensurePlayerFile(player);
        Path f = playerFile(player.server, player.getUUID());
        String key = key(f);

        // The cached object itself is returned, not a copy. addEntry relies on this, because its
        // changes to the lists land directly in the cache.
        Data cached = CACHE.get(key);
        if (cached != null) {
            normalize(cached);
            return cached;
        }

        try {
            String json = Files.readString(f, StandardCharsets.UTF_8);
            Data d = GSON.fromJson(json, Data.class);
            // Gson yields null for an empty document, such as a zero-length file.
            if (d == null) d = emptyData();
            normalize(d);
            CACHE.put(key, d);
            return d;
        } catch (IOException | JsonSyntaxException e) {
            // add is true only the first time for a key, so repeated reads of a broken file log
            // once. The key stays in the set, and flushDirty checks the set to skip writing that
            // file.
            if (WARNED_READ_FAILURES.add(key)) {
                LOGGER.error("[CRCore][Wallet] Failed to read wallet history {}; using empty in-memory history, not saved over it",
                        f.toAbsolutePath(), e);
            }
            Data d = emptyData();
            CACHE.put(key, d);
            return d;
        }
    }


    public static String nowStamp() {
        return LocalDateTime.now().format(TS);
    }

    // ---------------- internals ----------------

    private static void addEntry(ServerPlayer player, boolean payment, String... lines) {
        ensurePlayerFile(player);

        Data d = read(player);

        String entry = joinLines(lines);
        // When every part is null or blank, nothing is stored and this call marks nothing dirty.
        if (entry.isBlank()) return;

        List<String> list = payment ? d.payments : d.transfers;
        // Entries are kept newest first, and trim removes from the end. For example, a list of 20
        // gains a 21st entry at index 0, and the old last entry is dropped.
        list.add(0, entry);
        trim(list);
        DIRTY.add(key(playerFile(player.server, player.getUUID())));
    }

    private static void trim(List<String> list) {
        while (list.size() > MAX_TX) {
            list.remove(list.size() - 1);
        }
    }

    
    /**
     * Trims each part, skips null or blank parts, and joins the rest with newlines. For example,
     * ("Title - stamp", " 5 Realms Coin ", null) gives two lines.
     */
    private static String joinLines(String... lines) {
        if (lines == null) return "";
        StringBuilder sb = new StringBuilder();
        for (String s : lines) {
            if (s == null) continue;
            String t = s.trim();
            if (t.isEmpty()) continue;
            if (sb.length() > 0) sb.append("\n");
            sb.append(t);
        }
        return sb.toString();
    }

    private static Path playerFile(MinecraftServer server, UUID uuid) {
        Path worldRoot = server.getWorldPath(LevelResource.ROOT);
        Path dir = worldRoot.resolve("CRCOREWALLET");
        return dir.resolve(uuid.toString() + ".json");
    }

    private static void write(Path f, Data d) throws IOException {
        // Write JSON (pas de compression)
        String json = GSON.toJson(d);
        Files.createDirectories(f.getParent());

        // The JSON goes to a .tmp sibling first, so a crash during the write leaves the previous
        // file intact.
        Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
        Files.writeString(tmp, json, StandardCharsets.UTF_8);
        // Remplace de manière atomique lorsque le file system le supporte.
        try {
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicFailure) {
            // If the atomic move throws, a plain replacing move is tried. If that also throws, the
            // exception reaches flushDirty, which keeps the key dirty for a later try.
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
        }
    }
    /**
     * Écrit sur le disque toutes les entrées "dirty" du cache.
     */
    public static void flushDirty() {
        // Iterates over a snapshot so keys can be removed inside the loop. Keys marked dirty in
        // the meantime stay for the next flush.
        for (String key : new HashSet<>(DIRTY)) {
            Data data = CACHE.get(key);
            // Keys whose file failed to read are dropped without writing, so the unreadable file
            // on disk is left as it is.
            if (data == null || WARNED_READ_FAILURES.contains(key)) {
                DIRTY.remove(key);
                continue;
            }

            // Keys are absolute, normalized paths (see key), so the file path is rebuilt directly
            // from the key.
            Path file = Path.of(key);
            try {
                normalize(data);
                write(file, data);
                DIRTY.remove(key);
            } catch (IOException e) {
                LOGGER.error("[CRCore][Wallet] Failed to save wallet history {}", file.toAbsolutePath(), e);
            }
        }
    }

    /** Vide les caches, sauf s'il reste des entrées non sauvegardées. */
    public static void clearCaches() {
        // Clearing now would lose unsaved entries, so callers need a flushDirty that succeeds for
        // every key before this clears anything.
        if (!DIRTY.isEmpty()) {
            LOGGER.warn("[CRCore][Wallet] Refusing to clear history caches while {} file(s) remain dirty", DIRTY.size());
            return;
        }
        CACHE.clear();
        DIRTY.clear();
        WARNED_READ_FAILURES.clear();
    }

    private static Data emptyData() {
        Data d = new Data();
        d.payments = new ArrayList<>();
        d.transfers = new ArrayList<>();
        return d;
    }

    private static void normalize(Data d) {
        if (d.payments == null) d.payments = new ArrayList<>();
        if (d.transfers == null) d.transfers = new ArrayList<>();
        trim(d.payments);
        trim(d.transfers);
    }

    private static String key(Path f) {
        // The path is made absolute and normalized so that one file always maps to one cache key.
        return f.toAbsolutePath().normalize().toString();
    }
}
