/*
 * Loads hologram definitions from JSON files under the config directory's crcore/holograms folder
 * and keeps one tagged text-display entity in the world for each enabled definition. It also sends
 * each player that display's text in the player's own language, using entity-data packets
 * addressed to that player alone. reload clears all tracked state, runs the one-time height
 * migration, installs bundled defaults, parses every JSON file and then spawns entities. tick
 * periodically reconciles world entities against the definitions and sends any language updates
 * that have come due. Static maps link hologram ids to entity UUIDs, players to their selected id
 * and language, and player-entity pairs to pending updates. Text lines use a small tag markup that
 * is rendered into styled Components; init must run first, because reload does nothing while the
 * directory is unset.
 */
package net.alrinix.crcore.hologram;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;
import com.mojang.math.Transformation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.alrinix.crcore.config.CRCoreServerConfigManager;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.joml.Vector3f;
import org.slf4j.Logger;

public final class HologramManager {

    /**
     * Pretty-printing Gson used both to read and to write definition files.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Matches any character other than lowercase letters, digits, underscore and hyphen. normalize
     * lowercases the input first and then replaces each match with an underscore.
     */
    private static final Pattern INVALID_ID_CHARACTERS = Pattern.compile("[^a-z0-9_-]");
    /**
     * Keyed by normalized id. Insertion order follows the sorted file order from reload, and that
     * order drives reconcile, language refreshes and defaultLines-style fallbacks.
     */
    private static final Map<String, HologramDefinition> DEFINITIONS = new LinkedHashMap<>();
    /**
     * Normalized id to the UUID of the display currently treated as the live entity. spawn fills
     * it, reconcile rebuilds it from scratch, and language refreshes look entities up through it.
     */
    private static final Map<String, UUID> ENTITIES = new HashMap<>();
    /**
     * Player UUID to a normalized hologram id. Entries are dropped on logout and when that
     * hologram is deleted.
     */
    private static final Map<UUID, String> SELECTED = new HashMap<>();
    /**
     * Player UUID to a normalized language code. A player with no entry is served en_us text.
     */
    private static final Map<UUID, String> PLAYER_LANG = new HashMap<>();
    /**
     * Keyed by player and entity, so queuing again for the same pair replaces the earlier entry
     * and only the latest due tick survives.
     */
    private static final Map<LanguageUpdateKey, PendingLanguageUpdate> PENDING_LANGUAGE_UPDATES = new HashMap<>();
    /**
     * Filled lazily by textDataAccessor. It stays null when the reflective lookup fails, and the
     * lookup is then tried again on the next call.
     */
    private static EntityDataAccessor<Component> TEXT_DATA_ACCESSOR;
    /**
     * Set by init. While it is null, reload and the migration return at once.
     */
    private static Path directory;

    /**
     * Every spawned display carries this root tag plus a per-id tag of the form
     * crcore_hologram:<id>.
     */
    private static final String ENTITY_ROOT_TAG = "crcore_hologram";
    private static final String ENTITY_TAG_PREFIX = ENTITY_ROOT_TAG + ":";
    /**
     * At the usual 20 server ticks per second, this is one reconcile every five seconds.
     */
    private static final int RECONCILE_INTERVAL_TICKS = 100;
    /**
     * Server tick at or after which tick runs the next reconcile.
     */
    private static int nextReconcileTick = 0;
    /**
     * Identity of a pending update. One entry exists per player and entity pair.
     */
    private record LanguageUpdateKey(UUID playerId, UUID entityId) {
    }

    /**
     * hologramId is the normalized id. dueTick is compared with the server's tick count.
     */
    private record PendingLanguageUpdate(UUID playerId, UUID entityId, String hologramId, int dueTick) {
    }
    // One-time JSON migration that moves every existing hologram file up by 1.5 on the Y axis.
    private static final String Y_OFFSET_MIGRATION_MARKER = ".crcore_holograms_y_plus_1_5_v1";
    /**
     * Also used to find displays left at the pre-migration height, which is def.y minus 1.5.
     */
    private static final double Y_OFFSET_MIGRATION = 1.5D;


    private HologramManager() {}

    /**
     * The null server means only definitions are loaded here; no entities are touched.
     */
    public static void init(Path configDir) {
        directory = configDir.resolve("crcore").resolve("holograms");
        reload(null);
    }

    /**
     * Returns an unmodifiable copy of the list, but the definition objects in it are the live ones
     * held by the manager.
     */
    public static Collection<HologramDefinition> all() {
        return List.copyOf(DEFINITIONS.values());
    }

    /**
     * The id is normalized first, so "Welcome" finds "welcome". Neither reload nor create stores a
     * blank key, so a null id yields null.
     */
    public static HologramDefinition get(String id) {
        return DEFINITIONS.get(normalize(id));
    }

    public static String selected(ServerPlayer player) {
        return SELECTED.get(player.getUUID());
    }

    /**
     * Stores the normalized id without checking that such a definition exists.
     */
    public static void select(ServerPlayer player, String id) {
        SELECTED.put(player.getUUID(), normalize(id));
    }

    /**
     * The immediate send covers the tracked displays now. The queued resend repeats it for the
     * same entities one tick later.
     */
    public static void setPlayerLanguage(ServerPlayer player, String language) {
        PLAYER_LANG.put(player.getUUID(), normalizeLang(language));
        applyLanguage(player);
        queueAllLanguageRefreshes(player, 1);
    }

    /**
     * Any failure while reading the client's language leaves en_us in place. The resend is queued
     * two ticks ahead.
     */
    public static void onLogin(ServerPlayer player) {
        String language = "en_us";
        try {
            language = player.clientInformation().language();
        } catch (Throwable ignored) {
        }
        PLAYER_LANG.put(player.getUUID(), normalizeLang(language));
        applyLanguage(player);
        queueAllLanguageRefreshes(player, 2);
    }

    public static void onLogout(ServerPlayer player) {
        PLAYER_LANG.remove(player.getUUID());
        SELECTED.remove(player.getUUID());
        // Only this player's pending updates are dropped; other players' queued updates stay.
        PENDING_LANGUAGE_UPDATES.keySet().removeIf(key -> key.playerId().equals(player.getUUID()));
    }

    /**
     * Runs in this order: when holograms are disabled, the queue is cleared and nothing else
     * happens; otherwise reconcile runs at most once per interval, then due language updates are
     * sent.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        if (!hologramsEnabled()) {
            PENDING_LANGUAGE_UPDATES.clear();
            return;
        }

        int now = server.getTickCount();
        // For example, with now at 250 and the next reconcile at 200, reconcile runs and the next
        // one is set to 350.
        if (now >= nextReconcileTick) {
            nextReconcileTick = now + RECONCILE_INTERVAL_TICKS;
            reconcile(server);
        }

        Iterator<PendingLanguageUpdate> iterator = PENDING_LANGUAGE_UPDATES.values().iterator();
        while (iterator.hasNext()) {
            PendingLanguageUpdate update = iterator.next();
            if (update.dueTick() > now) {
                continue;
            }
            // Removed before the checks below, so an update for an offline player or a vanished
            // definition is discarded rather than retried.
            iterator.remove();
            ServerPlayer player = server.getPlayerList().getPlayer(update.playerId());
            if (player == null) {
                continue;
            }
            HologramDefinition def = DEFINITIONS.get(update.hologramId());
            if (def == null) {
                continue;
            }
            // The entity UUID may live in any dimension, so every level is searched and the search
            // stops at the first text display found.
            for (ServerLevel level : server.getAllLevels()) {
                Entity raw = level.getEntity(update.entityId());
                if (raw instanceof Display.TextDisplay display) {
                    applyLanguage(player, def, display);
                    break;
                }
            }
        }
    }

    @Deprecated
    public static void tickLanguages(MinecraftServer server) {
        tick(server);
    }

    /**
     * Order matters here. Legacy displays are removed using the old definitions before the map is
     * cleared. Files are read in sorted path order, and a later file with the same normalized id
     * replaces the earlier definition while keeping its original map position. A file that fails
     * to parse is logged and skipped.
     */
    public static synchronized void reload(MinecraftServer server) {
        if (directory == null) return;

        if (server != null) {
            // Must run before DEFINITIONS is cleared, because it walks the current definitions'
            // positions.
            removeLegacyDisplaysForDefinitions(server);
            removeAllTaggedEntities(server);
        }

        ENTITIES.clear();
        PENDING_LANGUAGE_UPDATES.clear();
        DEFINITIONS.clear();

        try {
            Files.createDirectories(directory);
            // The migration runs before bundled defaults are installed, so a default file written
            // for the first time keeps its shipped height.
            migrateAllExistingHologramsUpwardOnce();
            installBundledDefaults();
            try (Stream<Path> stream = Files.list(directory)) {
                stream.filter(p -> p.getFileName().toString().endsWith(".json"))
                      .sorted()
                      .forEach(file -> {
                          try (Reader reader = Files.newBufferedReader(file)) {
                              HologramDefinition def = GSON.fromJson(reader, HologramDefinition.class);
                              // A definition without an id is skipped. The key is the normalized
                              // id, while def.id keeps its raw spelling.
                              if (def != null && def.id != null && !def.id.isBlank()) {
                                  DEFINITIONS.put(normalize(def.id), def);
                              }
                          } catch (Exception e) {
                              LOGGER.error("[CRCore][Hologram] Failed to load hologram file {}", file, e);
                          }
                      });
            }
        } catch (IOException e) {
            LOGGER.error("[CRCore][Hologram] Failed to load holograms from {}", directory, e);
        }

        if (server != null) {
            if (hologramsEnabled()) {
                spawnAll(server);
            } else {
                removeAllTaggedEntities(server);
            }
        }
    }

    /**
     * Returns null for a blank or already-used id. Otherwise the new definition is placed at the
     * player's position and dimension with one en_us line, written to disk, spawned and selected
     * for the player.
     */
    public static HologramDefinition create(ServerPlayer player, String rawId) throws IOException {
        String id = normalize(rawId);
        if (id.isBlank() || DEFINITIONS.containsKey(id)) return null;
        HologramDefinition def = new HologramDefinition();
        def.id = id;
        // Stored as the dimension's resource location string, for example minecraft:overworld.
        def.dimension = player.level().dimension().location().toString();
        def.x = player.getX();
        def.y = player.getY();
        def.z = player.getZ();
        // A mutable copy, so lines can be added to it later.
        def.languages.put("en_us", new ArrayList<>(List.of("<gold><bold>NEW HOLOGRAM</bold></gold>")));
        DEFINITIONS.put(id, def);
        save(def);
        respawn(player.getServer(), def);
        select(player, id);
        return def;
    }

    /**
     * Returns false for an unknown id. Otherwise it removes the entity, the file named after the
     * normalized id, and every player's selection of that id.
     */
    public static boolean delete(MinecraftServer server, String rawId) throws IOException {
        String id = normalize(rawId);
        if (DEFINITIONS.remove(id) == null) return false;
        removeEntity(server, id);
        Files.deleteIfExists(directory.resolve(id + ".json"));
        SELECTED.values().removeIf(id::equals);
        return true;
    }

    public static void save(HologramDefinition def) throws IOException {
        Files.createDirectories(directory);
        // The file name is the normalized id plus .json, and any existing file is overwritten.
        try (Writer writer = Files.newBufferedWriter(directory.resolve(normalize(def.id) + ".json"))) {
            GSON.toJson(def, writer);
        }
    }

    /**
     * Persists the definition, then rebuilds its entity so the edits show in the world.
     */
    public static void refresh(MinecraftServer server, HologramDefinition def) throws IOException {
        save(def);
        respawn(server, def);
    }

    /**
     * The count combines legacy untagged displays with whatever reconcile discards. Reconcile may
     * also spawn missing holograms along the way.
     */
    public static int clean(MinecraftServer server) {
        if (server == null) {
            return 0;
        }
        int legacyRemoved = removeLegacyDisplaysForDefinitions(server);
        int removed = legacyRemoved + reconcile(server);
        // Resend the per-player localized text without rebuilding the entities.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            applyLanguage(player);
            queueAllLanguageRefreshes(player, 1);
        }
        return removed;
    }

    /**
     * Reloads definitions from JSON, respawns the hologram entities and resends the
     * localized text to every online player.
     */
    public static void hardRefresh(MinecraftServer server) {
        // reload already spawns the entities, so only the per-player language resend remains.
        reload(server);
        if (server != null) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                applyLanguage(player);
                queueAllLanguageRefreshes(player, 1);
            }
        }
    }

    /**
     * Number of ids that currently have a tracked entity UUID.
     */
    public static int trackedCount() {
        return ENTITIES.size();
    }

    public static void spawnAll(MinecraftServer server) {
        nextReconcileTick = 0; // a new server counts its ticks from zero again
        // reconcile spawns whatever is missing and adopts matching displays that already exist.
        if (server == null || !hologramsEnabled()) return;
        reconcile(server);
    }

    /**
     * The old entity is always removed. A new one is spawned only when holograms are globally
     * enabled and this definition is enabled, so a disabled definition ends with no entity.
     */
    private static void respawn(MinecraftServer server, HologramDefinition def) {
        if (server == null) return;
        removeEntity(server, def.id);
        if (hologramsEnabled() && def.enabled) spawn(server, def);
    }

    /**
     * Returns silently when the dimension string does not parse, the level is missing, or the
     * chunk at the position is not loaded. A later reconcile calls spawn again while no matching
     * entity exists.
     */
    private static void spawn(MinecraftServer server, HologramDefinition def) {
        if (!hologramsEnabled()) return;
        ResourceLocation dim = ResourceLocation.tryParse(def.dimension);
        if (dim == null) return;
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, dim));
        if (level == null) return;
        if (!level.hasChunkAt(BlockPos.containing(def.x, def.y, def.z))) return;

        // Clears older copies by tag, plus untagged displays at both the current and the
        // pre-migration height, so only one entity stands for this id.
        removeTaggedEntities(server, normalize(def.id));
        removeLegacyUntaggedDisplayAt(level, def);
        removeLegacyUntaggedDisplayAt(level, def.x, def.y - Y_OFFSET_MIGRATION, def.z);

        Display.TextDisplay entity = EntityType.TEXT_DISPLAY.create(level);
        if (entity == null) return;
        entity.setPos(def.x, def.y, def.z);
        entity.setNoGravity(true);
        entity.addTag(ENTITY_ROOT_TAG);
        entity.addTag(ENTITY_TAG_PREFIX + normalize(def.id));
        // The entity's own text is the default lines: en_us, else the first language, else the id.
        // Players then receive localized text through packets, which leaves this stored text
        // unchanged.
        setDisplayText(entity, render(defaultLines(def)));
        applyDisplayOptions(entity, def);
        // The entity is tracked and players are sent text only if the level actually accepted it.
        if (level.addFreshEntity(entity)) {
            ENTITIES.put(normalize(def.id), entity.getUUID());
            // Send each online player its localized text right away.
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                applyLanguage(player, def, entity);
            }
        }
    }

    /**
     * Discards every tagged hologram entity when a server is given, and clears tracking even
     * without one.
     */
    private static void removeEntities(MinecraftServer server) {
        if (server != null) {
            removeAllTaggedEntities(server);
        }
        ENTITIES.clear();
    }

    /**
     * Tracking is dropped first, even with a null server. The tracked UUID is then discarded in
     * whichever level holds it.
     */
    private static void removeEntity(MinecraftServer server, String id) {
        String normalized = normalize(id);
        UUID uuid = ENTITIES.remove(normalized);
        if (server == null) return;
        for (ServerLevel level : server.getAllLevels()) {
            if (uuid != null) {
                Entity entity = level.getEntity(uuid);
                if (entity != null) entity.discard();
            }
        }
        // Also remove older/untracked duplicates by tag, so disabling/deleting can't leave ghosts.
        removeTaggedEntities(server, normalized);
    }

    /**
     * Any failure while reading the config counts as enabled.
     */
    private static boolean hologramsEnabled() {
        try {
            return CRCoreServerConfigManager.server().holograms_enabled;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * True for the root tag or for any per-id tag, so entities carrying only one of the two still
     * match.
     */
    private static boolean isCRCoreHologramEntity(Entity entity) {
        if (entity.getTags().contains(ENTITY_ROOT_TAG)) return true;
        return entity.getTags().stream().anyMatch(tag -> tag.startsWith(ENTITY_TAG_PREFIX));
    }

    /**
     * The first per-id tag wins and its suffix is normalized; for example, crcore_hologram:Welcome
     * yields welcome. An empty suffix yields null.
     */
    private static String taggedHologramId(Entity entity) {
        for (String tag : entity.getTags()) {
            if (tag.startsWith(ENTITY_TAG_PREFIX)) {
                String id = normalize(tag.substring(ENTITY_TAG_PREFIX.length()));
                return id.isBlank() ? null : id;
            }
        }
        return null;
    }

    /**
     * Entities are collected first and discarded only after the scan, so the level entity lists
     * are not changed while being walked. Tracking is cleared and the number discarded is
     * returned.
     */
    private static int removeAllTaggedEntities(MinecraftServer server) {
        if (server == null) return 0;
        List<Entity> stale = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (isCRCoreHologramEntity(entity)) stale.add(entity);
            }
        }
        stale.forEach(Entity::discard);
        ENTITIES.clear();
        return stale.size();
    }

    /**
     * Matches only the exact per-id tag and leaves the ENTITIES map unchanged.
     */
    private static int removeTaggedEntities(MinecraftServer server, String id) {
        if (server == null) return 0;
        String tag = ENTITY_TAG_PREFIX + normalize(id);
        List<Entity> stale = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity.getTags().contains(tag)) stale.add(entity);
            }
        }
        stale.forEach(Entity::discard);
        return stale.size();
    }

    /**
     * The first pass marks a hologram entity stale when it has no id tag, has an unknown or
     * disabled definition, or is not a text display. All others are grouped by id. The second pass
     * keeps, per enabled definition, the first grouped display in its level within 0.05 blocks of
     * its position, marks the rest stale, and spawns when nothing matched. For example, two
     * welcome copies on the spot and one three blocks away: one is kept and two are discarded.
     */
    private static int reconcile(MinecraftServer server) {
        if (server == null || !hologramsEnabled()) return 0;

        Map<String, List<Entity>> byId = new HashMap<>();
        List<Entity> stale = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!isCRCoreHologramEntity(entity)) continue;
                String id = taggedHologramId(entity);
                HologramDefinition def = id == null ? null : DEFINITIONS.get(id);
                if (id == null || def == null || !def.enabled || !(entity instanceof Display.TextDisplay)) {
                    stale.add(entity);
                } else {
                    byId.computeIfAbsent(id, ignored -> new ArrayList<>()).add(entity);
                }
            }
        }

        int removed = 0;
        // Rebuilt from scratch, so after this pass only keepers and freshly spawned displays are
        // tracked.
        ENTITIES.clear();
        for (HologramDefinition def : DEFINITIONS.values()) {
            String id = normalize(def.id);
            List<Entity> candidates = byId.getOrDefault(id, List.of());
            if (!def.enabled) {
                for (Entity entity : candidates) {
                    stale.add(entity);
                    removed++;
                }
                continue;
            }

            ResourceLocation dim = ResourceLocation.tryParse(def.dimension);
            ServerLevel targetLevel = dim == null ? null
                    : server.getLevel(ResourceKey.create(Registries.DIMENSION, dim));
            Display.TextDisplay keeper = null;
            if (targetLevel != null) {
                // Squared distances are compared to avoid a square root. An offset of 0.03, 0.03,
                // 0 gives 0.0018, which is within 0.0025, so that entity is kept.
                double epsilon = 0.05D;
                double epsilonSq = epsilon * epsilon;
                for (Entity entity : candidates) {
                    if (entity instanceof Display.TextDisplay display && entity.level() == targetLevel) {
                        double dx = entity.getX() - def.x;
                        double dy = entity.getY() - def.y;
                        double dz = entity.getZ() - def.z;
                        if (dx * dx + dy * dy + dz * dz <= epsilonSq) {
                            keeper = display;
                            break;
                        }
                    }
                }
            }

            for (Entity entity : candidates) {
                if (entity != keeper) {
                    stale.add(entity);
                    removed++;
                }
            }

            if (keeper != null) {
                // Re-adds both tags, so an entity found through its per-id tag alone also gets the
                // root tag.
                keeper.addTag(ENTITY_ROOT_TAG);
                keeper.addTag(ENTITY_TAG_PREFIX + id);
                ENTITIES.put(id, keeper.getUUID());
            } else if (targetLevel != null) {
                spawn(server, def);
            }
        }

        // The set drops entities listed twice before they are discarded.
        LinkedHashSet<Entity> uniqueStale = new LinkedHashSet<>(stale);
        // removed counts only second-pass entries, while the set also holds first-pass stale
        // entities. The larger of the two is reported.
        removed = Math.max(removed, uniqueStale.size());
        uniqueStale.forEach(Entity::discard);
        return removed;
    }

    /**
     * Applies the untagged-display sweep at each definition's current and pre-migration heights,
     * skipping definitions whose level cannot be resolved, and returns the total.
     */
    private static int removeLegacyDisplaysForDefinitions(MinecraftServer server) {
        if (server == null) return 0;
        int removed = 0;
        for (HologramDefinition def : DEFINITIONS.values()) {
            ResourceLocation dim = ResourceLocation.tryParse(def.dimension);
            if (dim == null) continue;
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, dim));
            if (level == null) continue;
            removed += removeLegacyUntaggedDisplayAt(level, def);
            removed += removeLegacyUntaggedDisplayAt(level, def.x, def.y - Y_OFFSET_MIGRATION, def.z);
        }
        return removed;
    }

    private static int removeLegacyUntaggedDisplayAt(ServerLevel level, HologramDefinition def) {
        return removeLegacyUntaggedDisplayAt(level, def.x, def.y, def.z);
    }

    /**
     * Discards any text display without a per-id tag within 0.05 blocks of the point, including
     * displays that carry only the root tag.
     */
    private static int removeLegacyUntaggedDisplayAt(ServerLevel level, double x, double y, double z) {
        double epsilon = 0.05D;
        double epsilonSq = epsilon * epsilon;
        List<Entity> stale = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (!(entity instanceof Display.TextDisplay)) continue;
            if (entity.getTags().stream().anyMatch(tag -> tag.startsWith(ENTITY_TAG_PREFIX))) continue;
            double dx = entity.getX() - x;
            double dy = entity.getY() - y;
            double dz = entity.getZ() - z;
            if (dx * dx + dy * dy + dz * dz <= epsilonSq) {
                stale.add(entity);
            }
        }
        stale.forEach(Entity::discard);
        return stale.size();
    }

    /**
     * Shifts every readable JSON definition with an id up by 1.5 and writes it back. Unreadable
     * files are skipped silently. The marker, with the count of migrated files, is written after
     * the loop. If listing the directory fails, no marker is written and the migration runs again
     * on the next reload.
     */
    private static void migrateAllExistingHologramsUpwardOnce() {
        if (directory == null) return;
        Path marker = directory.resolve(Y_OFFSET_MIGRATION_MARKER);
        if (Files.exists(marker)) return;

        int migrated = 0;
        try (Stream<Path> stream = Files.list(directory)) {
            List<Path> files = stream.filter(file -> file.getFileName().toString().endsWith(".json"))
                    .sorted()
                    .toList();
            for (Path path : files) {
                try {
                    HologramDefinition def;
                    try (Reader reader = Files.newBufferedReader(path)) {
                        def = GSON.fromJson(reader, HologramDefinition.class);
                    }
                    if (def == null || def.id == null || def.id.isBlank()) continue;
                    def.y += Y_OFFSET_MIGRATION;
                    try (Writer writer = Files.newBufferedWriter(path)) {
                        GSON.toJson(def, writer);
                    }
                    migrated++;
                } catch (IOException | RuntimeException ignored) {
                }
            }
            Files.writeString(marker, "CRCore hologram migration: +1.5 Y applied once. Migrated files=" + migrated + System.lineSeparator());
        } catch (IOException ignored) {
        }
    }

    /**
     * For each bundled id, a missing or unparsable resource is skipped. A missing file gets the
     * bundled copy. An existing file keeps its own fields and lines and only gains languages it
     * lacks, and it is rewritten only when something was added. Errors skip that id silently.
     */
    private static void installBundledDefaults() {
        String[] ids = {"welcome", "pokecenter", "pokemart", "casino", "safari", "league_hall", "poke_lab", "pokemon_village", "pokeball_factory", "pokemon_ranch", "bike_shop", "pokemon_manor", "start_adventure"};
        ClassLoader loader = HologramManager.class.getClassLoader();
        for (String id : ids) {
            Path target = directory.resolve(id + ".json");
            String resource = "crcore/default_holograms/" + id + ".json";
            try (InputStream in = loader.getResourceAsStream(resource)) {
                if (in == null) continue;
                HologramDefinition bundled = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), HologramDefinition.class);
                if (bundled == null) continue;
                if (!Files.exists(target)) {
                    try (Writer writer = Files.newBufferedWriter(target)) {
                        GSON.toJson(bundled, writer);
                    }
                    continue;
                }
                // Do NOT overwrite user edits, but safely add any newly shipped language keys.
                HologramDefinition existing;
                try (Reader reader = Files.newBufferedReader(target)) {
                    existing = GSON.fromJson(reader, HologramDefinition.class);
                }
                if (existing == null) continue;
                if (existing.languages == null) existing.languages = new LinkedHashMap<>();
                boolean changed = false;
                if (bundled.languages != null) {
                    for (Map.Entry<String, List<String>> entry : bundled.languages.entrySet()) {
                        // Bundled keys are normalized, so "de-DE" becomes de_de, but they are
                        // compared with the existing keys as stored.
                        String lang = normalizeLang(entry.getKey());
                        if (!existing.languages.containsKey(lang)) {
                            existing.languages.put(lang, new ArrayList<>(entry.getValue()));
                            changed = true;
                        }
                    }
                }
                if (changed) {
                    try (Writer writer = Files.newBufferedWriter(target)) {
                        GSON.toJson(existing, writer);
                    }
                }
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    /**
     * Reacts only to text displays that carry a per-id tag of a known definition. It uses the
     * display's own UUID rather than the ENTITIES map.
     */
    public static void onStartTracking(ServerPlayer player, Entity target) {
        if (!(target instanceof Display.TextDisplay display)) return;
        String id = taggedHologramId(target);
        if (id == null) return;
        HologramDefinition def = DEFINITIONS.get(id);
        if (def != null) {
            // Queue a per-player localized text update for the next tick.
            queueLanguageRefresh(player, id, display.getUUID(), 1);
        }
    }

    /**
     * For each definition with a tracked entity, finds that entity in any level and sends this
     * player its localized text.
     */
    public static void applyLanguage(ServerPlayer player) {
        var server = player.getServer();
        if (server == null) return;
        for (HologramDefinition def : DEFINITIONS.values()) {
            UUID uuid = ENTITIES.get(normalize(def.id));
            if (uuid == null) continue;
            for (ServerLevel level : server.getAllLevels()) {
                Entity raw = level.getEntity(uuid);
                if (raw instanceof Display.TextDisplay display) {
                    applyLanguage(player, def, display);
                    break;
                }
            }
        }
    }

    /**
     * Skipped when the player is in a different level. The player's language lines are used when
     * present, otherwise the default lines; a fr_fr player facing only en_us and de_de gets en_us.
     * The packet carries only the text field and goes to this player alone.
     */
    private static void applyLanguage(ServerPlayer player, HologramDefinition def, Display.TextDisplay display) {
        if (player.level() != display.level()) {
            return;
        }
        String lang = PLAYER_LANG.getOrDefault(player.getUUID(), "en_us");
        List<String> lines = def.languages == null ? null : def.languages.get(lang);
        if (lines == null) {
            lines = defaultLines(def);
        }
        var textAccessor = textDataAccessor();
        if (textAccessor == null) return;
        var localizedText = SynchedEntityData.DataValue.create(textAccessor, render(lines));
        player.connection.send(new ClientboundSetEntityDataPacket(display.getId(), List.of(localizedText)));
    }

    /**
     * Reads the static DATA_TEXT_ID field by reflection. If the field holds something other than
     * an accessor, the cache stays null and null is returned.
     */
    @SuppressWarnings("unchecked")
    private static EntityDataAccessor<Component> textDataAccessor() {
        if (TEXT_DATA_ACCESSOR != null) return TEXT_DATA_ACCESSOR;
        try {
            Field field = Display.TextDisplay.class.getDeclaredField("DATA_TEXT_ID");
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof EntityDataAccessor<?>) {
                TEXT_DATA_ACCESSOR = (EntityDataAccessor<Component>) value;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
        return TEXT_DATA_ACCESSOR;
    }

    /**
     * Queues a refresh for every definition that has a tracked entity.
     */
    private static void queueAllLanguageRefreshes(ServerPlayer player, int delayTicks) {
        var server = player.getServer();
        if (server == null) return;
        for (HologramDefinition def : DEFINITIONS.values()) {
            String normalizedId = normalize(def.id);
            UUID entityId = ENTITIES.get(normalizedId);
            if (entityId != null) {
                queueLanguageRefresh(player, normalizedId, entityId, delayTicks);
            }
        }
    }

    private static void queueLanguageRefresh(ServerPlayer player, String normalizedId, UUID entityId, int delayTicks) {
        var server = player.getServer();
        if (server == null) return;
        UUID playerId = player.getUUID();
        // The due tick is at least one tick ahead; at tick 500 with a delay of 0, it becomes 501.
        int dueTick = server.getTickCount() + Math.max(1, delayTicks);
        LanguageUpdateKey key = new LanguageUpdateKey(playerId, entityId);
        PENDING_LANGUAGE_UPDATES.put(key, new PendingLanguageUpdate(playerId, entityId, normalizedId, dueTick));
    }

    /**
     * Goes through reflection. If no matching method is found, nothing happens.
     */
    private static void setDisplayText(Display.TextDisplay display, Component text) {
        invokeDisplayMethod(display, "setText", new Class<?>[] { Component.class }, text);
    }

    /**
     * Falls back to an empty component when the reflective call returns anything other than a
     * Component.
     */
    private static Component getDisplayText(Display.TextDisplay display) {
        Object value = invokeDisplayMethod(display, "getText", new Class<?>[0]);
        return value instanceof Component component ? component : Component.empty();
    }

    /**
     * Sets the shadow, the billboard mode, and a transformation with zero translation, no
     * rotations passed, and def.scale on all three axes.
     */
    private static void applyDisplayOptions(Display.TextDisplay display, HologramDefinition def) {
        invokeDisplayMethod(display, "setShadow", new Class<?>[] { boolean.class }, def.shadow);
        invokeDisplayMethod(display, "setBillboardConstraints", new Class<?>[] { Display.BillboardConstraints.class }, parseBillboard(def.billboard));
        invokeDisplayMethod(display, "setTransformation", new Class<?>[] { Transformation.class }, new Transformation(new Vector3f(), null, new Vector3f(def.scale, def.scale, def.scale), null));
    }

    /**
     * Walks from the runtime class up through its superclasses, looking for a declared method with
     * exactly these parameter types, so non-public methods on superclasses are reached. The first
     * match is invoked. A failed call, or no match at all, returns null.
     */
    private static Object invokeDisplayMethod(Object target, String name, Class<?>[] parameterTypes, Object... args) {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Method method = type.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method.invoke(target, args);
            } catch (NoSuchMethodException ignored) {
                type = type.getSuperclass();
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * For example, "EN-us" becomes en_us. Null or blank becomes en_us.
     */
    private static String normalizeLang(String lang) {
        if (lang == null || lang.isBlank()) {
            return "en_us";
        }
        return lang.toLowerCase(Locale.ROOT).replace('-', '_');
    }

    /**
     * Order of fallback: en_us lines, else the first language in map order, else a single line
     * holding the id. An empty en_us list is returned as it is.
     */
    private static List<String> defaultLines(HologramDefinition def) {
        List<String> lines = def.languages == null ? null : def.languages.get("en_us");
        if (lines == null && def.languages != null && !def.languages.isEmpty()) {
            lines = def.languages.values().iterator().next();
        }
        return lines == null ? List.of(def.id) : lines;
    }

    private static Component render(List<String> lines) {
        // Lines use a small markup: <#RRGGBB>, <colorName>, <bold>, <italic>, <underlined>,
        // <gradient:...> and <rainbow>; lines are joined with newlines.
        MutableComponent result = Component.empty();
        // A newline component goes between lines only, never after the last line.
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) result.append(Component.literal("\n"));
            result.append(parseMarkup(lines.get(i)));
        }
        return result;
    }

    /**
     * Parsing starts white, with no bold, italic or underline.
     */
    public static Component parseMarkup(String input) {
        var root = Component.empty();
        parseInto(root, input, TextColor.fromRgb(0xFFFFFF), false, false, false);
        return root;
    }

    /**
     * A single-pass scanner. Plain characters build up in a buffer, which is flushed as one styled
     * literal each time the style changes. A gradient or rainbow consumes its body up to the first
     * matching close tag. Unknown tags, and a < with no >, stay as literal text. For example,
     * "<red>Hi</red> x" yields a red "Hi" and a white " x".
     */
    private static void parseInto(MutableComponent out, String input, TextColor initialColor, boolean initialBold, boolean initialItalic, boolean initialUnderlined) {
        TextColor color = initialColor;
        boolean bold = initialBold;
        boolean italic = initialItalic;
        boolean underlined = initialUnderlined;
        StringBuilder text = new StringBuilder();
        int i = 0;
        while (i < input.length()) {
            if (input.charAt(i) == '<') {
                int end = input.indexOf('>', i);
                if (end > i) {
                    String rawTag = input.substring(i + 1, end);
                    String tag = rawTag.toLowerCase(Locale.ROOT);
                    if (tag.startsWith("gradient:")) {
                        int close = input.toLowerCase(Locale.ROOT).indexOf("</gradient>", end + 1);
                        // Without a closing tag, the opening tag falls through. It is neither a
                        // color nor a format, so it is kept as literal text.
                        if (close >= 0) {
                            flush(out, text, color, bold, italic, underlined);
                            String body = input.substring(end + 1, close);
                            appendGradient(out, body, tag.substring("gradient:".length()), bold, italic, underlined);
                            i = close + "</gradient>".length();
                            continue;
                        }
                    }
                    if (tag.equals("rainbow")) {
                        int close = input.toLowerCase(Locale.ROOT).indexOf("</rainbow>", end + 1);
                        if (close >= 0) {
                            flush(out, text, color, bold, italic, underlined);
                            appendRainbow(out, input.substring(end + 1, close), bold, italic, underlined);
                            i = close + "</rainbow>".length();
                            continue;
                        }
                    }
                    // The slash is stripped first, so closing tags such as </gold> or </#ff0000>
                    // are recognized as color tags.
                    TextColor parsed = parseColorTag(tag.startsWith("/") ? tag.substring(1) : tag);
                    if (parsed != null || isFormatTag(tag)) {
                        flush(out, text, color, bold, italic, underlined);
                        // Closing any color resets to white, not to the previous color; in
                        // "<gold>a<red>b</red>c", the c is white.
                        if (parsed != null) color = tag.startsWith("/") ? TextColor.fromRgb(0xFFFFFF) : parsed;
                        else if (tag.endsWith("bold")) bold = !tag.startsWith("/");
                        else if (tag.endsWith("italic")) italic = !tag.startsWith("/");
                        else if (tag.endsWith("underlined")) underlined = !tag.startsWith("/");
                        i = end + 1;
                        continue;
                    }
                }
            }
            text.append(input.charAt(i++));
        }
        // Emits whatever text is left after the last tag.
        flush(out, text, color, bold, italic, underlined);
    }

    private static boolean isFormatTag(String tag) {
        return tag.equals("bold") || tag.equals("/bold") || tag.equals("italic") || tag.equals("/italic") || tag.equals("underlined") || tag.equals("/underlined");
    }

    /**
     * Empty buffers add nothing. The buffer is reset after each append.
     */
    private static void flush(MutableComponent out, StringBuilder text, TextColor color, boolean bold, boolean italic, boolean underlined) {
        if (!text.isEmpty()) {
            out.append(styledRgb(text.toString(), color, bold, italic, underlined));
            text.setLength(0);
        }
    }

    private static MutableComponent styledRgb(String text, TextColor color, boolean bold, boolean italic, boolean underlined) {
        return Component.literal(text).withStyle(style -> style.withColor(color).withBold(bold).withItalic(italic).withUnderlined(underlined));
    }
    /**
     * Accepts #rrggbb hex codes, then the named colors. Anything else returns null.
     */
    private static TextColor parseColorTag(String tag) {
        if (tag.matches("#[0-9a-fA-F]{6}")) {
            return TextColor.fromRgb(Integer.parseInt(tag.substring(1), 16));
        }
        ChatFormatting named = colorTag(tag);
        return named == null ? null : TextColor.fromLegacyFormat(named);
    }

    /**
     * Formatting is set once for the whole body: any <bold>, <italic> or <underlined> inside turns
     * it on for every character, and all format tags are stripped. Other tags stay as literal
     * characters. Invalid stops are dropped. With spec #ff0000:#0000ff and body "abc", a is
     * ff0000, b is 808080-free 800080, and c is 0000ff.
     */
    private static void appendGradient(MutableComponent out, String markedBody, String spec, boolean outerBold, boolean outerItalic, boolean outerUnderlined) {
        boolean bold = outerBold || markedBody.toLowerCase(Locale.ROOT).contains("<bold>");
        boolean italic = outerItalic || markedBody.toLowerCase(Locale.ROOT).contains("<italic>");
        boolean underlined = outerUnderlined || markedBody.toLowerCase(Locale.ROOT).contains("<underlined>");
        String body = markedBody.replaceAll("(?i)</?(bold|italic|underlined)>", "");
        String[] stops = spec.split(":");
        List<Integer> colors = new ArrayList<>();
        for (String stop : stops) {
            String v = stop.startsWith("#") ? stop.substring(1) : stop;
            if (v.matches("[0-9a-fA-F]{6}")) colors.add(Integer.parseInt(v, 16));
        }
        // With fewer than two valid stops or an empty body, the body is appended as an unstyled
        // literal, so the outer formatting is not applied.
        if (colors.size() < 2 || body.isEmpty()) {
            out.append(Component.literal(body));
            return;
        }
        // Counts and walks code points, so a surrogate pair receives one color and is never split.
        int count = body.codePointCount(0, body.length());
        int index = 0;
        for (int offset = 0; offset < body.length();) {
            int cp = body.codePointAt(offset);
            double pos = count <= 1 ? 0 : (double) index / (double) (count - 1);
            double scaled = pos * (colors.size() - 1);
            // The clamp keeps the last character, whose scaled position equals the number of
            // segments, inside the final segment with local set to 1.
            int seg = Math.min((int) Math.floor(scaled), colors.size() - 2);
            double local = scaled - seg;
            int rgb = lerpRgb(colors.get(seg), colors.get(seg + 1), local);
            out.append(styledRgb(new String(Character.toChars(cp)), TextColor.fromRgb(rgb), bold, italic, underlined));
            offset += Character.charCount(cp);
            index++;
        }
    }

    /**
     * A seven-stop gradient through fixed colors, with formatting handled exactly as in
     * appendGradient.
     */
    private static void appendRainbow(MutableComponent out, String markedBody, boolean outerBold, boolean outerItalic, boolean outerUnderlined) {
        String spec = "#FF5555:#FFAA00:#FFFF55:#55FF55:#55FFFF:#5555FF:#FF55FF";
        appendGradient(out, markedBody, spec, outerBold, outerItalic, outerUnderlined);
    }

    /**
     * Interpolates each channel separately and rounds the result. A t of 0 gives a and a t of 1
     * gives b; midway between ff0000 and 0000ff gives 800080.
     */
    private static int lerpRgb(int a, int b, double t) {
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        int r = (int) Math.round(ar + (br - ar) * t);
        int g = (int) Math.round(ag + (bg - ag) * t);
        int bl = (int) Math.round(ab + (bb - ab) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Expects lowercase names, because callers lowercase the tag first. Both spellings of gray are
     * accepted.
     */
    private static ChatFormatting colorTag(String tag) {
        return switch (tag) {
            case "black" -> ChatFormatting.BLACK;
            case "dark_blue" -> ChatFormatting.DARK_BLUE;
            case "dark_green" -> ChatFormatting.DARK_GREEN;
            case "dark_aqua" -> ChatFormatting.DARK_AQUA;
            case "dark_red" -> ChatFormatting.DARK_RED;
            case "dark_purple" -> ChatFormatting.DARK_PURPLE;
            case "gold" -> ChatFormatting.GOLD;
            case "gray", "grey" -> ChatFormatting.GRAY;
            case "dark_gray", "dark_grey" -> ChatFormatting.DARK_GRAY;
            case "blue" -> ChatFormatting.BLUE;
            case "green" -> ChatFormatting.GREEN;
            case "aqua" -> ChatFormatting.AQUA;
            case "red" -> ChatFormatting.RED;
            case "light_purple" -> ChatFormatting.LIGHT_PURPLE;
            case "yellow" -> ChatFormatting.YELLOW;
            case "white" -> ChatFormatting.WHITE;
            default -> null;
        };
    }

    /**
     * Case-insensitive. Null or unrecognized values fall back to CENTER.
     */
    private static Display.BillboardConstraints parseBillboard(String value) {
        if (value == null) return Display.BillboardConstraints.CENTER;
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "fixed" -> Display.BillboardConstraints.FIXED;
            case "vertical" -> Display.BillboardConstraints.VERTICAL;
            case "horizontal" -> Display.BillboardConstraints.HORIZONTAL;
            default -> Display.BillboardConstraints.CENTER;
        };
    }

    /**
     * Null becomes an empty string. Otherwise the id is lowercased and each disallowed character
     * becomes an underscore; "Poke Center" becomes poke_center. Nothing is trimmed.
     */
    public static String normalize(String id) {
        return id == null ? "" : INVALID_ID_CHARACTERS.matcher(id.toLowerCase(Locale.ROOT)).replaceAll("_");
    }
}
