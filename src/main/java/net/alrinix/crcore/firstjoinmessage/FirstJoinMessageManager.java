/*
 * Sends localized chat messages when a player joins: a one-time first-join text, an optional
 * server-wide broadcast carrying a running join number, and a recurring join text on later logins.
 * init creates or upgrades the en_us, fr_fr and es_es files under the config folder, then
 * reloadAll parses every .json and .jsonc file there into the shared LANG map keyed by locale.
 * onPlayerLogin marks the player pending, and onClientLanguage records the normalized client
 * locale and then attempts the send, so the login call must come first for anything to be sent.
 * Whether a login is the first is kept in a player tag, not in this class's maps.
 */
package net.alrinix.crcore.firstjoinmessage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.alrinix.crcore.config.CRCoreServerConfigManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Logic:
 * - first_join_message_enabled: send the first join message once, when the player's client language is known
 * - join_message_enabled: send the join message from crcore/first_join_message/lang/<locale>.jsonc on every later join
 * - server_broadcast_message_enabled: on a dedicated server, broadcast the first join to all players
 */
public final class FirstJoinMessageManager {
    private FirstJoinMessageManager() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Stored as an entity tag on the player, so the first-join state is saved with the player's
     * own data rather than in any map here.
     */
    private static final String FIRST_JOIN_TAG = "crcore_first_join_message_done";

    /**
     * Built-in first-join texts; applyBuiltInWelcomeTweaks puts them over whatever
     * first_join_message the fr_fr, es_es and English lang files contain, so edits to that field
     * in those files have no effect.
     */
    private static final String FIRST_JOIN_EN =
            """
            §f✨ Welcome to §6§lCobblemon Realms§r §f✨
            
            §fYour adventure begins on §eSpawn Island§f.
            §fYour first step is to speak with §6§lProfessor Oak§r§f.
            
            §fNeed help reaching the lab?
            §fThe §eSpawn Guide Mila§f can teleport you there.
            
            §fYou will be able to choose your §estarter§f
            §fafter speaking with §6§lProfessor Oak§r§f.
            """.stripTrailing();

    private static final String FIRST_JOIN_FR =
            """
            §f✨ Bienvenue sur §6§lCobblemon Realms§r §f✨
            
            §fTon aventure commence sur l'§eîle du spawn§f.
            §fTa première étape est d'aller parler au §6§lProfesseur Chen§r§f.
            
            §fBesoin d'aller rapidement au laboratoire ?
            §fLe §eguide du spawn Mila§f peut t'y téléporter.
            
            §fTu pourras choisir ton §estarter§f
            §faprès avoir parlé au §6§lProfesseur Chen§r§f.
            """.stripTrailing();

    private static final String FIRST_JOIN_ES =
            """
            §f✨ Bienvenido a §6§lCobblemon Realms§r §f✨
            
            §fTu aventura comienza en la §eIsla del Spawn§f.
            §fTu primer paso es hablar con el §6§lProfesor Oak§r§f.
            
            §f¿Necesitas ayuda para llegar al laboratorio?
            §fLa §eguía del spawn Mila§f puede teletransportarte hasta allí.
            
            §fPodrás elegir tu §einicial§f
            §fdespués de hablar con el §6§lProfesor Oak§r§f.
            """.stripTrailing();

    /**
     * Lang files whose join_message_version is below this value get their join_message replaced on
     * startup; raising it makes migrateJoinMessage rewrite the en_us, fr_fr and es_es files again,
     * each with a new backup name.
     */
    private static final int JOIN_MESSAGE_VERSION = 1;
    private static final String JOIN_MESSAGE_EN =
            """
            §c§l⚠ TEAM ROCKET ACTIVITY DETECTED!§r
            §fReports of suspicious activity are spreading across the world...
            §cTeam Rocket§f has arrived in §6Cobblemon Realms§f!
            
            §fKeep an eye on §erustling spots§f. Some of them may hide more than just Pokémon...
            
            §7Stay alert, Trainer.
            """.trim();

    private static final String JOIN_MESSAGE_FR =
            """
            §c§l⚠ ACTIVITÉ DE LA TEAM ROCKET DÉTECTÉE !§r
            §fDes signalements d'activités suspectes se multiplient à travers le monde...
            §cLa Team Rocket§f est arrivée sur §6Cobblemon Realms§f !
            
            §fGarde un œil sur les §ezones qui s'agitent§f. Certaines pourraient cacher bien plus que des Pokémon...
            
            §7Reste sur tes gardes, Dresseur.
            """.trim();

    private static final String JOIN_MESSAGE_ES =
            """
            §c§l⚠ ¡ACTIVIDAD DEL TEAM ROCKET DETECTADA!§r
            §fLos informes de actividades sospechosas se extienden por todo el mundo...
            §c¡El Team Rocket§f ha llegado a §6Cobblemon Realms§f!
            
            §fNo pierdas de vista las §ezonas que se agitan§f. Algunas podrían ocultar algo más que Pokémon...
            
            §7Mantente alerta, Entrenador.
            """.trim();

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    // Language files are stored under: <config>/crcore/first_join_message/lang
    private static Path LANG_DIR;

    // locale -> parsed file
    private static final Map<String, FirstJoinMessageLangFile> LANG = new ConcurrentHashMap<>();
    // per-player chosen locale
    private static final Map<UUID, String> PLAYER_LANG = new ConcurrentHashMap<>();
    /**
     * Players who have logged in but have not yet had their join-time message decided; trySendNow
     * sends nothing for anyone outside this set.
     */
    private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();

    /**
     * The order matters: LANG_DIR must be set before ensureDefaults writes into it, and the
     * defaults must exist before reloadAll reads the folder.
     */
    public static void init(Path configDir) {
        LANG_DIR = configDir.resolve("crcore").resolve("first_join_message").resolve("lang");
        ensureDefaults();
        reloadAll();
        LOGGER.info("[CRCore][FirstJoin] Loaded lang files: {}", LANG.keySet());
    }

    /**
     * LANG is cleared first, so a missing folder or an unset LANG_DIR leaves it empty, and the
     * en_us fallback below is not added in that case.
     */
    public static void reloadAll() {
        LANG.clear();
        if (LANG_DIR == null) return;
        if (!Files.isDirectory(LANG_DIR)) return;

        // accepte *.jsonc (préféré) + compat *.json (au cas où tu avais d'anciens fichiers)
        List<Path> files = new ArrayList<>();
        // The glob "*.json" matches only names ending exactly in .json, so the two scans never
        // return the same file; a failure in one scan is logged and the other still runs.
        try (DirectoryStream<Path> s = Files.newDirectoryStream(LANG_DIR, "*.json")) {
            for (Path p : s) files.add(p);
        } catch (IOException e) {
            LOGGER.error("[CRCore][FirstJoin] Failed to scan lang folder {} for *.json", LANG_DIR, e);
        }
        try (DirectoryStream<Path> s = Files.newDirectoryStream(LANG_DIR, "*.jsonc")) {
            for (Path p : s) files.add(p);
        } catch (IOException e) {
            LOGGER.error("[CRCore][FirstJoin] Failed to scan lang folder {} for *.jsonc", LANG_DIR, e);
        }

        for (Path p : files) {
            String fileName = p.getFileName().toString();
            // For example "FR_FR.jsonc" becomes "fr_fr". If both en_us.json and en_us.jsonc parse,
            // the .jsonc file wins because it was listed second and overwrites the map entry.
            String locale = fileName.replace(".jsonc", "").replace(".json", "").toLowerCase(Locale.ROOT);

            try {
                String raw = Files.readString(p, StandardCharsets.UTF_8);
                // Lenient parsing accepts the // comments in the .jsonc defaults. A null result is
                // skipped, and any read or parse exception is logged only for that file.
                FirstJoinMessageLangFile parsed = parseLenient(raw);
                if (parsed != null) {
                    applyBuiltInWelcomeTweaks(locale, parsed);
                    LANG.put(locale, parsed);
                }
            } catch (Exception e) {
                LOGGER.error("[CRCore][FirstJoin] Failed to read lang file {}", p, e);
            }
        }

        // fallback si en_us manquant/corrompu
        if (!LANG.containsKey("en_us")) {
            // The fallback has only the built-in English first-join text; its other fields stay at
            // whatever FirstJoinMessageLangFile starts with.
            FirstJoinMessageLangFile fallback = new FirstJoinMessageLangFile();
            applyBuiltInWelcomeTweaks("en_us", fallback);
            LANG.put("en_us", fallback);
        }

        LOGGER.info("[CRCore][FirstJoin] Loaded locales: {}", LANG.keySet());
    }

    /**
     * Only marks the player; the actual send waits for the client language so the message can be
     * localized.
     */
    public static void onPlayerLogin(ServerPlayer player) {
        PENDING.add(player.getUUID());
    }

    /**
     * Every language report overwrites the stored locale, but once trySendNow has removed the
     * player from PENDING, later reports send nothing.
     */
    public static void onClientLanguage(ServerPlayer player, String langCode) {
        String lang = normalizeLang(langCode);
        PLAYER_LANG.put(player.getUUID(), lang);
        trySendNow(player);
    }

    /**
     * Runs the whole join decision once per pending login: it returns early without changing state
     * when the locale is still unknown, and otherwise it ends by removing the player from PENDING.
     */
    private static void trySendNow(ServerPlayer player) {
        UUID id = player.getUUID();
        if (!PENDING.contains(id)) return;

        String lang = PLAYER_LANG.get(id);
        if (lang == null || lang.isBlank()) {
            // Language not received yet
            return;
        }

        // Fallback chain: exact locale, then en_us, then a fresh empty FirstJoinMessageLangFile if
        // LANG has no en_us entry at all.
        FirstJoinMessageLangFile langFile = LANG.getOrDefault(lang, LANG.getOrDefault("en_us", new FirstJoinMessageLangFile()));

        // 1) First join message (first time only) gated by first_join_message_enabled
        // 2) Server broadcast on first join, dedicated server only, gated by server_broadcast_message_enabled
        // 3) Join message (later joins) gated by join_message_enabled
        boolean firstEnabled     = CRCoreServerConfigManager.server().first_join_message_enabled;

        boolean joinEnabled      = CRCoreServerConfigManager.server().join_message_enabled;

        // The first login sends only the first-join text and skips the regular join message, which
        // is sent from the second login onward.
        boolean isFirstLogin = !player.getTags().contains(FIRST_JOIN_TAG);

        if (isFirstLogin) {

            // 1) Message first-join (si activé)
            if (firstEnabled) {
                sendMultiline(player, replacePlaceholders(langFile.first_join_message, player));
                // The unique number on the next line is drawn whenever the first-join message is
                // enabled, even when no broadcast is sent.
                sendEmptyLine(player);

                // broadcast uniquement si :
                // 3) serveur dédié
                // 2) broadcast activé (config serveur)
                int uniqueNumber = FirstJoinMessageWorldCounter.nextUniqueNumberAndSave();

                MinecraftServer server = player.getServer();
                // All three conditions must hold: an integrated single-player server or a missing
                // server reference never broadcasts.
                boolean broadcastEnabled =
                        server != null
                                && server.isDedicatedServer()
                                && CRCoreServerConfigManager.server().server_broadcast_message_enabled;

                if (broadcastEnabled && langFile.server_broadcast_message != null && !langFile.server_broadcast_message.isBlank()) {
                    String broadcast = langFile.server_broadcast_message;
                    // The broadcast replaces only %player% and %unique%, not %s as
                    // replacePlaceholders does; for example "%unique%th" with counter value 12
                    // becomes "12th".
                    broadcast = broadcast.replace("%player%", player.getGameProfile().getName());
                    broadcast = broadcast.replace("%unique%", String.valueOf(uniqueNumber));
                    sendBroadcastMultiline(server, broadcast);

                }
            }

            // On retient qu'il a déjà été vu, même si l'annonce de première arrivée est désactivée.
            player.addTag(FIRST_JOIN_TAG);

            // The tag is added even when the first-join message is disabled, so enabling it later
            // never reaches players who have already joined.
            PENDING.remove(id);
            return;
        }

        // Message de join (si activé)
        if (joinEnabled) {
            sendMultiline(player, replacePlaceholders(langFile.join_message, player));
        }

        PENDING.remove(id);
    }


    /**
     * Trims the whole text first, so leading and trailing blank lines vanish, and splits on any
     * line-break sequence; for example "A\n\nB" gives A, a single-space line, then B.
     */
    private static void sendMultiline(ServerPlayer player, String raw) {
        if (raw == null) return;

        String msg = raw.trim();
        if (msg.isEmpty()) return;

        String[] lines = msg.split("\\R");
        for (String line : lines) {
            // A blank line inside the text is sent as one space rather than skipped.
            if (line == null || line.isBlank()) {
                player.sendSystemMessage(Component.literal(" "));
                continue;
            }
            Component component;
            // Any line containing one of these exact labels becomes clickable as a whole and runs
            // /realmscoin convert; changing a label's wording in a lang file drops the click
            // action.
            if (line.contains("[ Convertir mes Realms Coins ]")
                    || line.contains("[ Convertir mes pièces Realms ]")
                    || line.contains("[ Convert my Realms Coins ]")
                    || line.contains("[ Convertir mis Realms Coins ]")) {
                component = Component.literal(line)
                        .withStyle(style -> style.withClickEvent(
                                new net.minecraft.network.chat.ClickEvent(
                                        net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND,
                                        "/realmscoin convert")));
            } else {
                component = Component.literal(line);
            }
            player.sendSystemMessage(component);
        }
    }

    private static String replacePlaceholders(String s, ServerPlayer player) {
        if (s == null) return null;
        String out = s;
        String name = player.getGameProfile().getName();
        // %s is replaced with the name as well, so a text meant to show a literal %s cannot do so.
        out = out.replace("%player%", name);
        // %s is also replaced by the player name
        out = out.replace("%s", name);
        return out;
    }

    /**
     * Null or blank input becomes en_us. Any code starting with fr, es or en maps to fr_fr, es_es
     * or en_us, so "fr_ca" becomes "fr_fr" and "en_gb" becomes "en_us", while "de_de" is kept and
     * needs a de_de lang file to avoid the English fallback.
     */
    private static String normalizeLang(String lang) {
        if (lang == null) return "en_us";
        String t = lang.trim().toLowerCase(Locale.ROOT);
        if (t.isEmpty()) return "en_us";
        // Any French, Spanish or English variant (e.g. "fr_ca") maps to its base locale; others are kept as-is.
        if (t.startsWith("fr")) return "fr_fr";
        if (t.startsWith("es")) return "es_es";
        if (t.startsWith("en")) return "en_us";
        return t;
    }

    /**
     * Other locales keep the first_join_message read from their file.
     */
    private static void applyBuiltInWelcomeTweaks(String locale, FirstJoinMessageLangFile langFile) {
        if (langFile == null) return;

        if ("fr_fr".equals(locale)) {
            langFile.first_join_message = FIRST_JOIN_FR;
        } else if ("es_es".equals(locale)) {
            langFile.first_join_message = FIRST_JOIN_ES;
        } else if ("en_us".equals(locale) || "en_gb".equals(locale) || "en_pt".equals(locale)) {
            // en_gb and en_pt matter only for files with those names, because normalizeLang never
            // produces them from a client locale.
            langFile.first_join_message = FIRST_JOIN_EN;
        }
    }

    /**
     * Writes each of the three default files only when neither its .jsonc nor its .json form
     * exists, then runs the join-message migration on it either way. An IOException stops the
     * remaining locales.
     */
    private static void ensureDefaults() {
        try {
            Files.createDirectories(LANG_DIR);

            // Only create defaults if missing
            Path en = resolveLangFile("en_us");
            // Passed on as createBackup, so a file created just now is migrated without writing a
            // backup copy.
            boolean enExisted = Files.exists(en);
            if (!enExisted) {
                // Text-block escapes: \\n stays as a JSON escape that becomes a newline when
                // parsed, while \n is turned into a real line break inside the JSON string by Java
                // itself.
                String def = """
{
  // ============================================================
  // CRCore First Join Message language file
  // Use Minecraft formatting codes: §6, §e, §l, §r ...
  // Placeholder: %player%
  // ============================================================

  "first_join_message": "§f✨ Welcome to §6§lCobblemon Realms§r §f✨\n§fYour adventure begins on the §eSpawn Island§f, the perfect place to get your bearings.\n§fTake a look around, meet the first NPCs, and get ready for the journey ahead.\n§fBefore anything else, go see §6§lProfessor Oak§r§f at spawn to claim your §estarter§f.\n§fOnce you are ready, the rest of Cobblemon Realms is yours to explore.",
  "join_message": "§6§lImportant information§r\\n§fYour old §eRealms Coin§f has been replaced by\\n§6the new official modpack currency§f.\\n\\n§fYou can convert your old coins §a1:1§f at any time.\\n\\n§a[ Convert my Realms Coins ]\\n\\n§fUse §e/spawn§f or §e/hub§f to return to the spawn island.",
  "server_broadcast_message": "§f§6§lWelcome§r §e%player%§r §fto §6Cobblemon Realms§f!\\n§fHe is the §e§l%unique%§r§fth unique trainer to join this world."
}
""".trim() + "\n";
                Files.writeString(en, def, StandardCharsets.UTF_8);
            }
            // This default has no join_message_version, so when it parses, migration replaces its
            // join_message with JOIN_MESSAGE_EN at once and rewrites it through Gson.
            migrateJoinMessage(en, "en_us", enExisted);

            Path fr = resolveLangFile("fr_fr");
            boolean frExisted = Files.exists(fr);
            if (!frExisted) {
                String def = """
{
  // ============================================================
  // CRCore First Join Message language file
  // Codes couleur: §6, §e, §l, §r ...
  // Placeholder: %player%
  // ============================================================

  "first_join_message": "§f✨ Bienvenue sur §6§lCobblemon Realms§r §f✨\n§fTon aventure commence sur l'île du spawn, l'endroit idéal pour prendre tes repères.\n§fExplore l'île, rencontre les premiers PNJ et prépare-toi pour la suite.\n§fAvant toute chose, va voir §6§lle Professeur Chen§r§f au spawn pour récupérer ton §estarter§f.\n§fUne fois prêt, le reste de Cobblemon Realms n'attend plus que toi.",
  "join_message": "§6§lInformation importante§r\\n§fTon ancienne monnaie §eRealms Coins§f a été remplacée par\\n§6la nouvelle monnaie officielle du modpack§f.\\n\\n§fTu peux convertir tes anciennes Realms Coins §a1:1§f à tout moment.\\n\\n§a[ Convertir mes Realms Coins ]\\n\\n§fUtilise §e/spawn§f ou §e/hub§f pour revenir sur l'île du spawn.",
  "server_broadcast_message": "§f§6§lBienvenue§r §e%player%§r §fsur §6Cobblemon Realms§f!\\n§fIl est le §e§l%unique%§r§feme dresseur unique a rejoindre ce monde."
}
""".trim() + "\n";
                Files.writeString(fr, def, StandardCharsets.UTF_8);
            }
            migrateJoinMessage(fr, "fr_fr", frExisted);

            Path es = resolveLangFile("es_es");
            boolean esExisted = Files.exists(es);
            if (!esExisted) {
                // Built as a JsonObject that already carries the current version, so the migration
                // call below finds nothing to do for a freshly created es_es file.
                JsonObject def = new JsonObject();
                def.addProperty("join_message_version", JOIN_MESSAGE_VERSION);
                def.addProperty("first_join_message", FIRST_JOIN_ES);
                def.addProperty("join_message", JOIN_MESSAGE_ES);
                def.addProperty("server_broadcast_message", "§f§6§l¡Bienvenido§r §e%player%§r §fa §6Cobblemon Realms§f!\n§fEs el entrenador §e§l%unique%§r§f que se une a este mundo.");
                Files.writeString(es, GSON.toJson(def) + "\n", StandardCharsets.UTF_8);
            }
            migrateJoinMessage(es, "es_es", esExisted);

        } catch (IOException e) {
            LOGGER.error("[CRCore][FirstJoin] Failed to create default lang files in {}", LANG_DIR, e);
        }
    }

    /**
     * Upgrades the join message of an existing lang file to the current version.
     * The other fields are kept, only join_message and join_message_version are
     * replaced, and a backup of the previous file is written first.
     */
    static void migrateJoinMessage(Path file, String locale) throws IOException {
        // Always asks for a backup, which the three-argument form writes only if that backup name
        // does not already exist.
        migrateJoinMessage(file, locale, true);
    }

    /** Prefer the .jsonc file, while accepting the legacy .json filename. */
    private static Path resolveLangFile(String locale) {
        // When neither file exists the .jsonc path is returned, so new defaults are always created
        // in the preferred format.
        Path jsonc = LANG_DIR.resolve(locale + ".jsonc");
        if (Files.exists(jsonc)) return jsonc;
        Path legacyJson = LANG_DIR.resolve(locale + ".json");
        return Files.exists(legacyJson) ? legacyJson : jsonc;
    }

    /**
     * Only join_message and join_message_version change, but the file is rewritten from the parsed
     * tree, so // comments in a .jsonc file are not kept; the backup still has them.
     */
    private static void migrateJoinMessage(Path file, String locale, boolean createBackup) throws IOException {
        if (file == null || !Files.exists(file)) return;

        String raw = Files.readString(file, StandardCharsets.UTF_8);
        JsonObject root;
        try {
            JsonReader reader = new JsonReader(new StringReader(raw));
            reader.setLenient(true);
            // An unreadable file is logged and left untouched rather than overwritten with
            // defaults.
            root = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            LOGGER.error("[CRCore][FirstJoin] Cannot migrate unreadable lang file {}", file, e);
            return;
        }

        int previousVersion = readJoinMessageVersion(root);
        if (previousVersion >= JOIN_MESSAGE_VERSION) return;

        root.addProperty("join_message_version", JOIN_MESSAGE_VERSION);
        root.addProperty("join_message", defaultJoinMessage(locale));

        // For example en_us.jsonc at version 0 gets the backup en_us.jsonc.join-message-v0.bak
        // beside it.
        Path backup = file.resolveSibling(file.getFileName() + ".join-message-v" + previousVersion + ".bak");
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            if (createBackup && !Files.exists(backup)) {
                Files.copy(file, backup);
            }
            // Writing to a sibling temp file and then moving it over the target avoids leaving a
            // half-written lang file if the write fails.
            Files.writeString(temporary, GSON.toJson(root) + "\n", StandardCharsets.UTF_8);
            moveAtomic(temporary, file);
            LOGGER.info("[CRCore][FirstJoin] Migrated {} join message from version {} to {}{}", locale, previousVersion, JOIN_MESSAGE_VERSION, createBackup ? " (backup=" + backup.getFileName() + ")" : "");
        } finally {
            // Runs after a successful move too, where the temp file is already gone; it only
            // cleans up after a failed write or move.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * A missing, non-numeric or negative version counts as 0, so for example -3 becomes 0 and the
     * file is migrated.
     */
    private static int readJoinMessageVersion(JsonObject root) {
        if (root == null || !root.has("join_message_version")) return 0;
        try {
            return Math.max(0, root.get("join_message_version").getAsInt());
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Any locale other than fr_fr or es_es gets the English text.
     */
    private static String defaultJoinMessage(String locale) {
        if ("fr_fr".equals(locale)) return JOIN_MESSAGE_FR;
        if ("es_es".equals(locale)) return JOIN_MESSAGE_ES;
        return JOIN_MESSAGE_EN;
    }

    /**
     * Falls back to a plain replacing move on file systems that cannot move atomically; other
     * IOExceptions propagate to the caller.
     */
    private static void moveAtomic(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Prepares the world counter from which trySendNow draws the broadcast's unique number.
     */
    public static void initWorld(MinecraftServer server) {
        FirstJoinMessageWorldCounter.init(server);
    }

    /**
     * Unlike sendMultiline, each line is trimmed and blank lines are dropped, so "A\n\nB"
     * broadcasts only A and B, and there are no click actions.
     */
    private static void sendBroadcastMultiline(MinecraftServer server, String raw) {
        if (raw == null) return;
        String msg = raw.trim();
        if (msg.isEmpty()) return;

        String[] lines = msg.split("\\R");
        for (String line : lines) {
            String l = line == null ? "" : line.trim();
            if (l.isEmpty()) continue;
            // false sends the text to chat rather than as an action-bar overlay.
            server.getPlayerList().broadcastSystemMessage(Component.literal(l), false);
        }
    }

    /**
     * Lenient reading accepts comments and other relaxed JSON syntax that strict parsing would
     * reject.
     */
    private static FirstJoinMessageLangFile parseLenient(String raw) {
        JsonReader reader = new JsonReader(new StringReader(raw));
        reader.setLenient(true);
        return GSON.fromJson(reader, FirstJoinMessageLangFile.class);
    }

    /**
     * Sends one space, so the client shows a visible empty line between messages.
     */
    private static void sendEmptyLine(ServerPlayer player) {
        player.sendSystemMessage(Component.literal(" "));
    }

    /**
     * Broadcast counterpart of the player overload, sending one space-only chat line to all online
     * players.
     */
    private static void sendEmptyLine(MinecraftServer server) {
        server.getPlayerList().broadcastSystemMessage(Component.literal(" "), false);
    }
}
