/*
 * Loads the server settings from a comment-tolerant JSON file into a shared CRCoreServerConfig and
 * writes them back on save. init must run first: it picks the file, writes a commented default
 * when none exists, then calls reload. reload parses the text twice: once as a tree to see which
 * keys are present, once with Gson into the class. It then restores defaults for certain absent
 * keys before replacing the shared instance. Until a reload succeeds, server() returns a fresh
 * default instance, and a failed read keeps the previous one.
 */
package net.alrinix.crcore.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.alrinix.crcore.starterkit.StarterKitJsonComments;

import org.slf4j.Logger;

/**
 * Loads/saves runtime configuration for CRCore.
 * <p>
 * The canonical server file is {@code crcore-server.jsonc}. Legacy
 * {@code crcore-server.json} files are migrated automatically.
 */
public final class CRCoreServerConfigManager {
        private CRCoreServerConfigManager() {
        }

        private static final Logger LOGGER = LogUtils.getLogger();

        private static final String SERVER_FILE_NAME_JSONC = "crcore-server.jsonc";
        private static final String LEGACY_SERVER_FILE_NAME_JSON = "crcore-server.json";
        /**
         * Disabling HTML escaping keeps characters such as < or = literal in saved files instead
         * of unicode escapes.
         */
        private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

        /**
         * Stays null until init, and reload and save both return early while it is null.
         */
        private static Path SERVER_FILE;
        private static Path CONFIG_DIR;

        /**
         * Holds field defaults until the first successful reload and is replaced as a whole
         * object, never edited here.
         */
        private static CRCoreServerConfig SERVER = new CRCoreServerConfig();

        public static void init(Path configDir) {
                CONFIG_DIR = configDir;
                // Config files live in a crcore subfolder of the given directory.
                Path folder = configDir.resolve("crcore");
                // The file is resolved before defaults are written, so a retained legacy file is
                // seen as existing and is not overwritten.
                SERVER_FILE = resolveServerConfigFile(folder);
                ensureDefaultServerConfig(folder, SERVER_FILE);
                reload();
        }

        public static void reload() {
                if (SERVER_FILE == null)
                        return;

                try {
                        // A missing or unreadable file throws here and ends in the catch below,
                        // leaving SERVER unchanged.
                        String raw = Files.readString(SERVER_FILE, StandardCharsets.UTF_8);
                        // Both parsers below read this stripped text, not the raw file.
                        String cleaned = StarterKitJsonComments.stripLineComments(raw);

                        // Requires a valid JSON object; used to detect which keys are present.
                        JsonObject root = JsonParser.parseString(cleaned).getAsJsonObject();

                        // The mapping pass uses a lenient reader over the same stripped text.
                        JsonReader reader = new JsonReader(new StringReader(cleaned));
                        reader.setLenient(true);
                        CRCoreServerConfig parsed = GSON.fromJson(reader, CRCoreServerConfig.class);

                        // Only the keys patched below get explicit defaults; onboarding and NPC
                        // fields keep whatever Gson produced.
                        if (parsed != null) {
                                // IMPORTANT:
                                // Gson maps missing primitive booleans to Java default false.
                                // CRCore treats holograms as enabled by default, so an older
                                // server config without this key must keep them enabled.
                                if (!root.has("holograms_enabled"))
                                        parsed.holograms_enabled = true;
                                // Each fallback value here matches the field initializer in
                                // CRCoreServerConfig, so the two must change together.
                                if (!root.has("realms_world_replace_existing_island"))
                                        parsed.realms_world_replace_existing_island = true;
                                if (!root.has("realms_world_allow_crop_harvest"))
                                        parsed.realms_world_allow_crop_harvest = false;
                                if (!root.has("realms_world_overworld_exit_slow_falling"))
                                        parsed.realms_world_overworld_exit_slow_falling = true;
                                // Only absence triggers the fallback: a file containing
                                // "shop_sell_reset_hours": 0 keeps 0.
                                if (!root.has("shop_sell_reset_hours"))
                                        parsed.shop_sell_reset_hours = 8;
                                if (!root.has("arena_validate_first_entry"))
                                        parsed.arena_validate_first_entry = true;
                                if (!root.has("arena_validate_subsequent_entry"))
                                        parsed.arena_validate_subsequent_entry = false;
                                if (!root.has("arena_automatic_repair"))
                                        parsed.arena_automatic_repair = true;
                                if (!root.has("arena_automatic_destructive_rebuild"))
                                        parsed.arena_automatic_destructive_rebuild = false;
                                // The same rule applies here, so an explicit 0 attempts is kept as
                                // written.
                                if (!root.has("arena_max_automatic_recovery_attempts"))
                                        parsed.arena_max_automatic_recovery_attempts = 1;
                                if (!root.has("arena_admin_recovery_commands"))
                                        parsed.arena_admin_recovery_commands = true;
                                if (!root.has("arena_recovery_diagnostics_logging"))
                                        parsed.arena_recovery_diagnostics_logging = true;
                                // The instance is published only after every fallback has been
                                // applied.
                                SERVER = parsed;
                        }
                } catch (Exception e) {
                        // Any failure, whether I/O, parse or a non-object root, is logged, and the
                        // last good config stays active.
                        LOGGER.error("[CRCore][Config] Failed to read server config {}", SERVER_FILE, e);
                }
        }

        public static CRCoreServerConfig server() {
                // Returns the shared instance itself, so mutating it changes live settings without
                // writing the file.
                return SERVER;
        }

        /**
         * Persist the given server config to the server config file and update the cached instance.
         */
        public static synchronized void save(CRCoreServerConfig config) {
                // Gson output carries no comments, so saving replaces the commented default text
                // with plain JSON. The synchronized modifier only orders save calls against each
                // other.
                if (SERVER_FILE == null || config == null)
                        return;

                try {
                        // Recreates the folder in case it was removed after init.
                        Files.createDirectories(SERVER_FILE.getParent());
                        Files.writeString(SERVER_FILE, GSON.toJson(config) + "\n", StandardCharsets.UTF_8);
                        // The cache is updated only after the write succeeds.
                        SERVER = config;
                } catch (IOException e) {
                        LOGGER.error("[CRCore][Config] Failed to save server config {}", SERVER_FILE, e);
                }
        }

        private static Path resolveServerConfigFile(Path folder) {
                // When both files exist, the .jsonc file wins and the legacy file is ignored.
                Path preferredFile = folder.resolve(SERVER_FILE_NAME_JSONC);
                Path legacyFile = folder.resolve(LEGACY_SERVER_FILE_NAME_JSON);

                try {
                        Files.createDirectories(folder);
                        if (Files.exists(preferredFile))
                                return preferredFile;
                        // With neither file present, the .jsonc path is returned and the default
                        // is written there afterwards.
                        if (!Files.exists(legacyFile))
                                return preferredFile;

                        try {
                                // Only the legacy file exists here, so the move target is known to
                                // be absent.
                                Files.move(legacyFile, preferredFile);
                                return preferredFile;
                        } catch (IOException moveError) {
                                LOGGER.warn(
                                                "[CRCore][Config] Failed to migrate server config {} to {}; using legacy file",
                                                legacyFile, preferredFile, moveError);
                                // When the move fails, the legacy file remains in use for both
                                // reading and saving.
                                return legacyFile;
                        }
                } catch (IOException e) {
                        LOGGER.error("[CRCore][Config] Failed to prepare server config folder {}", folder, e);
                        // Folder creation failed, so the preferred path is returned and later
                        // reads fail and are logged.
                        return preferredFile;
                }
        }

        private static void ensureDefaultServerConfig(Path folder, Path file) {
                try {
                        Files.createDirectories(folder);
                        // An existing file is never overwritten, so user edits survive every
                        // start.
                        if (Files.exists(file))
                                return;

                        // Values in this template mirror the CRCoreServerConfig defaults; a new
                        // field needs an entry here and, for absent keys, a fallback in reload.
                        String def = """
{
  // ============================================================
  // CRCore server config
  // This file is comment friendly (//). Comments are ignored by CRCore.
  //
  // Reload behavior:
  // - /crcore reload applies only the settings that are read live.
  // - Some settings only affect future joins / future spawns.
  // - Some settings are startup only and require a server restart.
  // ============================================================

  // ----------------------------
  // HOLOGRAMS
  // ----------------------------
  // Reloadable: yes
  //
  // Master switch for every CRCore hologram.
  // false removes all CRCore hologram entities immediately on /crcore reload.
  // Hologram JSON files are kept intact and are restored when enabled again.
  "holograms_enabled": true,


  // ----------------------------
  // STARTER / JOIN MESSAGES
  // ----------------------------
  // Reloadable: yes
  // Affects: future player logins after reload

  // Give the CRCore starter kit on first join.
  // Only affects players who have not already received it.
  "starter_kit_enabled": true,

  // Send the first join welcome message.
  "first_join_message_enabled": true,

  // Send the regular join message.
  "join_message_enabled": true,

  // Broadcast a server-wide message when a player joins for the first time.
  // Dedicated server only.
  "server_broadcast_message_enabled": true,


  // ----------------------------
  // NPC DEFAULTS
  // ----------------------------
  // Reloadable: yes
  // Affects: newly spawned NPCs / commands using config defaults
  // Existing NPCs are not retroactively updated by reload.

  // Default roam enabled state for newly spawned NPCs.
  "npc_roam_enabled": false,

  // Default roam radius used when no custom radius is provided.
  "npc_roam_radius": 5,

  // Hard cap for NPC roam radius.
  "npc_roam_max_radius": 10,

  // Default nametag visibility for newly spawned NPCs.
  "npc_nametag_visible": true,


  // ----------------------------
  // SHOP
  // ----------------------------
  // Reloadable: yes

  // Reset window in hours for per-player sell limits.
  // Minimum effective value is 1 hour.
  "shop_sell_reset_hours": 8,


  // ----------------------------
  // REALMS WORLD
  // ----------------------------

  // Startup only: yes
  // Requires restart: yes
  //
  // If true, CRCore may replace existing realms_world island data
  // when the bundled island schema version changes, or when older
  // unmanaged data exists without a version marker.
  //
  // This does NOT regenerate the island via /crcore reload.
  "realms_world_replace_existing_island": true,

  // Reloadable: yes
  //
  // If true, mature crops / berries in the Realms World spawn area
  // can be harvested. If false, harvesting is blocked there.
  "realms_world_allow_crop_harvest": false,

  // Reloadable: yes
  //
  // If true, players falling out of Realms World are placed above
  // the overworld surface with Slow Falling.
  "realms_world_overworld_exit_slow_falling": true,


  // ----------------------------
  // ARENA RECOVERY
  // ----------------------------
  // Reloadable: yes
  // Arena first-entry and rebuild work is scheduled in bounded server-tick batches.
  "arena_validate_first_entry": true,
  "arena_validate_subsequent_entry": false,
  "arena_automatic_repair": true,
  "arena_automatic_destructive_rebuild": false,
  "arena_max_automatic_recovery_attempts": 1,
  "arena_admin_recovery_commands": true,
  "arena_recovery_diagnostics_logging": true

}
"""
                                .trim() + "\n";

                        // The trimmed text plus one newline gives exactly one trailing line break.
                        Files.writeString(file, def, StandardCharsets.UTF_8);
                } catch (IOException e) {
                        LOGGER.error("[CRCore][Config] Failed to create server config {}", file, e);
                }
        }
}
