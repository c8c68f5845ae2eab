/*
 * Keeps the client-side wallet history, split into payments and transfers, and saves it per play
 * context in a JSON file under config/crcore. A context key is worked out from the connected
 * server address, the loaded single-player world or the menu. Each public read or push calls
 * ensureContext, which loads the file once and, when the key changes, files the live lists under
 * the old key and loads those of the new one. Each list holds at most 20 entries, newest first. If
 * the file cannot be read, no save is made for the rest of the session, so the file is never
 * overwritten.
 */
package net.alrinix.crcore.client.wallet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.storage.LevelResource;

public final class WalletClientState {

    // ------------------------------------------------------------
    // LIMITES (FIFO)
    // ------------------------------------------------------------
    private static final ArrayDeque<String> RECENT_PAYMENTS = new ArrayDeque<>();
    /**
     * Both deques hold entries newest first; pushEntry adds at the front and drops from the back
     * past MAX_TX.
     */
    private static final ArrayDeque<String> RECENT_TRANSFERS = new ArrayDeque<>();

    // Limite max par catégorie (FIFO)
    private static final int MAX_TX = 20;

    // Ancienne historique unifiée
    private static final int TX_MAX = 20;
    /**
     * The unified list is only kept in memory; saveCurrentToMap copies just payments and
     * transfers, so it is empty after a restart.
     */
    private static final Deque<String> RECENT_TX = new LinkedList<>();

    // ------------------------------------------------------------
    // PERSISTENCE
    // ------------------------------------------------------------
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Stays false until the game directory exists, so calls made before then retry the load later.
     */
    private static boolean loadedOnce = false;
    /** Fichier illisible : ne jamais l'écraser avec un historique vide. */
    private static boolean loadFailed = false;

    /** Historique persistant par contexte (world/server). */
    private static final Map<String, HistoryData> HISTORIES = new HashMap<>();
    /**
     * A blank or null value makes ensureContext adopt the live key without filing the current
     * lists.
     */
    private static String currentKey = "menu";

    private static Path historyFilePath() {
        Minecraft mc = Minecraft.getInstance();
        // Falls back to the working directory when the client or its game directory is not
        // available yet.
        Path gameDir = (mc != null && mc.gameDirectory != null) ? mc.gameDirectory.toPath() : Path.of(".");
        return gameDir.resolve("config").resolve("crcore").resolve("wallet_history_by_world.json");
    }

    private static void ensureLoaded() {
        if (loadedOnce) return;
        Minecraft mc = Minecraft.getInstance();
        // Returns before setting loadedOnce, so a call this early does not use up the one load.
        if (mc == null || mc.gameDirectory == null) return;
        loadedOnce = true;
        loadFromDisk();
    }

    private static void loadFromDisk() {
        Path path = historyFilePath();
        // With no file, loadFailed stays false and the first save creates the file.
        if (!Files.exists(path)) return;

        try {
            String json = Files.readString(path, StandardCharsets.UTF_8);
            PersistedData data = GSON.fromJson(json, PersistedData.class);
            // Gson yields null for an empty file, which is treated as having nothing to load
            // rather than as a failure.
            if (data == null) return;

            // The stored map replaces anything pushed earlier in memory for all contexts.
            HISTORIES.clear();
            if (data.histories != null) HISTORIES.putAll(data.histories);

            if (data.currentKey != null && !data.currentKey.isBlank()) currentKey = data.currentKey;

            // charge l'historique du contexte courant dans les listes UI
            loadFromMap();

            // assure le contexte courant
            ensureContext();
        } catch (IOException | JsonSyntaxException ignored) {
            // Once set, saveToDisk returns at once for the rest of the session, keeping the
            // unreadable file.
            loadFailed = true;
        }
    }

    private static void saveToDisk() {
        ensureLoaded();
        // Checked after ensureLoaded, because that call may be the one that sets the flag.
        if (loadFailed) return;

        // met à jour la map avec les listes courantes
        saveCurrentToMap();

        Path path = historyFilePath();
        try {
            // Creates config/crcore on the first save, so a missing folder does not make the write
            // fail.
            Files.createDirectories(path.getParent());

            PersistedData data = new PersistedData();
            data.currentKey = currentKey;
            data.histories = HISTORIES;

            String json = GSON.toJson(data);
            Files.writeString(path, json, StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    /**
     * Polled to notice server or world changes even when the UI does not read or push history.
     */
    public static void tick() {
        ensureContext();
    }

    private static void trimToMax(ArrayDeque<String> deque) {
        while (deque.size() > MAX_TX) deque.removeLast();
    }

    /**
     * Public balances held only in memory; nothing in this class saves or loads them.
     */
    public static long realmsBalance = 0;
    public static long corruptedBalance = 0;

    private WalletClientState() {}

    // ------------------------------------------------------------
    // HISTORIQUE (ancien système unifié)
    // ------------------------------------------------------------

    public static List<String> getRecentTx() {
        // Only loads the file and does not check the context, unlike the other getters.
        ensureLoaded();
        return new ArrayList<>(RECENT_TX);
    }

    public static List<String> getRecentPayments() {
        ensureContext();
        // List.copyOf gives an unmodifiable snapshot, so the caller cannot change the deque.
        return List.copyOf(RECENT_PAYMENTS);
    }

    public static List<String> getRecentTransfers() {
        ensureContext();
        return List.copyOf(RECENT_TRANSFERS);
    }

    /** Ancien système unifié : on garde, et on stocke SUPER club dans "transferts" */
    public static void pushTx(String line) {
        ensureLoaded();

        if (line == null || line.isBlank()) return;

        // --- ancien stockage unifié (compat) ---
        RECENT_TX.addFirst(line);
        while (RECENT_TX.size() > TX_MAX) RECENT_TX.removeLast();

        // --- nouveau système : SUPER club = Transferts ---
        pushTransferTx(line);
    }

    /**
     * The context is checked first so the entry lands in the current world's list; the whole map
     * is then written to disk.
     */
    public static void pushPaymentTx(String... lines) {
        ensureContext();
        pushEntry(RECENT_PAYMENTS, lines);
        saveToDisk();
    }

    public static void pushTransferTx(String... lines) {
        ensureContext();
        pushEntry(RECENT_TRANSFERS, lines);
        saveToDisk();
    }

    /** Ajout multi-lignes (1 transaction = 1 entrée), avec multi-line */
    private static void pushEntry(ArrayDeque<String> deque, String... lines) {
        // Lines are trimmed and null or blank ones dropped; {" +5 ", null, "", "paid"} becomes the
        // one entry "+5\npaid". If nothing is left, nothing is added.
        if (deque == null || lines == null || lines.length == 0) return;

        StringBuilder sb = new StringBuilder();
        for (String s : lines) {
            if (s == null) continue;

            String t = s.trim();
            if (t.isEmpty()) continue;

            if (!sb.isEmpty()) sb.append("\n");
            sb.append(t);
        }

        if (sb.isEmpty()) return;

        // One call gives one entry, so a multi-line transaction counts once toward the limit of
        // 20.
        deque.addFirst(sb.toString());
        while (deque.size() > MAX_TX) deque.removeLast();
    }

    private static final DateTimeFormatter TX_FORMAT =
            DateTimeFormatter.ofPattern("dd/MM/yy HH'h'mm");

    /**
     * Gives local time as two-digit day/month/year, then hour, a literal 'h' and minutes, such as
     * "DD/MM/YY HHhMM".
     */
    public static String nowStamp() {
        return LocalDateTime.now().format(TX_FORMAT);
    }

    // ------------------------------------------------------------
    // PERSISTENCE INTERNE : structures + logique par server/world
    // ------------------------------------------------------------
    private static final class HistoryData {
        /**
         * Lists are stored newest first, the same order as the deques.
         */
        List<String> payments;   // serveur/clubs
        List<String> transfers;  // joueur/joueur
    }

    private static final class PersistedData {
        String currentKey;
        Map<String, HistoryData> histories;
    }

    /**
     * A server address "MyHost:25565" gives "server:myhost:25565" (not sanitized). A single-player
     * world "My World" whose folder is found under saves gives "single:my_world_" plus the hex
     * hash of that folder's absolute path, so two worlds with the same name stay apart. Otherwise
     * the result is the sanitized level name or "single:unknown"; with no server and no world it
     * is "menu".
     */
    private static String computeContextKey() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return "menu";

        // Multiplayer
        ServerData sd = mc.getCurrentServer();
        if (sd != null && sd.ip != null && !sd.ip.isBlank()) {
            // clé basée sur l'adresse du serveur telle que saisie
            return "server:" + sd.ip.toLowerCase();
        }

        // Singleplayer
        if (mc.hasSingleplayerServer() && mc.getSingleplayerServer() != null) {
            try {
                IntegratedServer server = mc.getSingleplayerServer();
                String levelName = server.getWorldData().getLevelName();

                Path savesDir = mc.gameDirectory.toPath().resolve("saves");
                Path worldDir = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
                if (Files.isDirectory(savesDir)) {
                    try (Stream<Path> stream = Files.list(savesDir)) {
                        for (Path p : stream.toList()) {
                            if (!Files.isDirectory(p)) continue;
                            Path levelDat = p.resolve("level.dat");
                            if (!Files.exists(levelDat)) continue;
                            // Only the folder whose normalized absolute path matches the loaded
                            // world counts; it must also hold a level.dat.
                            if (!p.toAbsolutePath().normalize().equals(worldDir)) continue;

                            // suffixe : hash du chemin du dossier de sauvegarde du monde chargé
                            String hash = Integer.toHexString(p.toAbsolutePath().toString().hashCode());
                            return "single:" + sanitizeKey(levelName) + "_" + hash;
                        }
                    }
                }

                if (levelName == null || levelName.isBlank()) return "single:unknown";
                return "single:" + sanitizeKey(levelName);
            } catch (Throwable ignored) {
                return "single:unknown";
            }
        }

        // Menu
        return "menu";
    }

    /**
     * Lowercases and turns ':', '/', '\' and spaces into '_'; "A/B C" becomes "a_b_c".
     */
    private static String sanitizeKey(String s) {
        return s.toLowerCase()
                .replace(":", "_")
                .replace("/", "_")
                .replace("\\", "_")
                .replace(" ", "_");
    }

    private static void ensureContext() {
        ensureLoaded();

        String key = computeContextKey();
        if (currentKey == null || currentKey.isBlank()) {
            currentKey = key;
            loadFromMap();
            saveToDisk();
            return;
        }

        // When the key is unchanged nothing is done, so calling this every tick costs only the key
        // computation.
        if (key.equals(currentKey)) return;

        // changement de contexte => on sauvegarde la map courante, puis on charge l'autre
        saveCurrentToMap();
        saveToDisk();
        currentKey = key;
        loadFromMap();
        // The second write records the new currentKey, so the next launch starts from this
        // context.
        saveToDisk();
    }

    private static void saveCurrentToMap() {
        HistoryData data = new HistoryData();
        // copie des listes
        data.payments = new ArrayList<>(RECENT_PAYMENTS);
        data.transfers = new ArrayList<>(RECENT_TRANSFERS);
        HISTORIES.put(currentKey, data);
    }

    private static void loadFromMap() {
        RECENT_PAYMENTS.clear();
        RECENT_TRANSFERS.clear();

        // An unknown key leaves both lists empty, starting a fresh history for that context.
        HistoryData data = HISTORIES.get(currentKey);
        if (data == null) return;

        // respecte MAX_TX
        if (data.payments != null) {
            for (String s : data.payments) {
                if (s == null || s.isBlank()) continue;
                RECENT_PAYMENTS.addLast(s); // addLast = conserve l'ordre "plus récent -> plus ancien"
            }
        }
        if (data.transfers != null) {
            for (String s : data.transfers) {
                if (s == null || s.isBlank()) continue;
                RECENT_TRANSFERS.addLast(s);
            }
        }
        // Trimming keeps the first 20 entries, the newest ones, if the file held more.
        trimToMax(RECENT_PAYMENTS);
        trimToMax(RECENT_TRANSFERS);
    }

    /**
     * Replaces both lists with the first MAX_TX given items in order, skipping null or blank ones.
     * Blank items still use up a slot: 25 items with 2 blanks among the first 20 give 18 entries.
     * Nothing is written to disk here; the lists reach the file on the next save.
     */
    public static void setHistory(List<String> payments, List<String> transfers) {
        RECENT_PAYMENTS.clear();
        RECENT_TRANSFERS.clear();
        if (payments != null) {
            for (int i = 0; i < Math.min(MAX_TX, payments.size()); i++) {
                String s = payments.get(i);
                if (s != null && !s.isBlank()) RECENT_PAYMENTS.addLast(s);
            }
        }
        if (transfers != null) {
            for (int i = 0; i < Math.min(MAX_TX, transfers.size()); i++) {
                String s = transfers.get(i);
                if (s != null && !s.isBlank()) RECENT_TRANSFERS.addLast(s);
            }
        }
    }

}
