/*
 * Copies a bundled JSON resource of decor entries over the config storage file, and seeds
 * CRPokeDecorState from the same resource once per seed version recorded in the realms island
 * saved data. Both public paths do nothing while RealmsWorldToggle reports the feature off.
 * seedVersion needs the realms level to exist and its island to be marked placed. It reruns for an
 * already recorded version when the state has no entries or no persisted file exists. Entries are
 * merged, persisted and only then is the version recorded, so an exception before that last step
 * leaves the version unrecorded and the next call tries again.
 */
package net.alrinix.crcore.realmsworld;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.alrinix.crcore.pokemon.persist.CRPokeDecorState;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

public final class RealmsWorldBasePokeDecorSeeder {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String REALMS_POKE_SEED_LOG_PREFIX = "[CRCore][RealmsPokeSeed]";
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * The resource is a JSON object keyed by strings; only its values become entries and the keys
     * are dropped.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, CRPokeDecorState.Entry>>() {}.getType();

    /**
     * seedIfNeeded uses this version, while the migration manager passes
     * CURRENT_POKE_DECOR_SEED_VERSION instead.
     */
    private static final int BASE_SEED_VERSION = 1;
    private static final String BUNDLED_POKE_DECOR_RESOURCE = "assets/crcore/realms/base_poke_decor.json";

    private RealmsWorldBasePokeDecorSeeder() {
    }

    /**
     * The copy uses REPLACE_EXISTING, so each call overwrites the storage file and discards any
     * edits made to it. A missing resource only logs a warning and leaves the existing file as it
     * was. IO errors are logged, not thrown.
     */
    public static void installBundledPokeDecorConfig(Path configDir) {
        if (!RealmsWorldToggle.isEnabled()) {
            return;
        }
        long startedAt = System.nanoTime();
        Path targetFile = CRPokeDecorState.resolveStorageFile(configDir);
        try {
            // Files.copy fails when the parent directory does not exist, so the directories are
            // created first.
            Files.createDirectories(targetFile.getParent());
            try (InputStream in = RealmsWorldBasePokeDecorSeeder.class.getClassLoader().getResourceAsStream(BUNDLED_POKE_DECOR_RESOURCE)) {
                if (in == null) {
                    LOGGER.warn("[CRCore] Missing bundled poke decor config resource {}", BUNDLED_POKE_DECOR_RESOURCE);
                    return;
                }
                Files.copy(in, targetFile, StandardCopyOption.REPLACE_EXISTING);
                LOGGER.debug("{} Installed bundled poke decor config into {} in {} ms", REALMS_POKE_SEED_LOG_PREFIX, targetFile.toAbsolutePath(), (System.nanoTime() - startedAt) / 1_000_000L);
            }
        } catch (IOException e) {
            LOGGER.error("{} Failed to install bundled poke decor config into {}: {}", REALMS_POKE_SEED_LOG_PREFIX, targetFile, e.getMessage(), e);
        }
    }

    public static void seedIfNeeded(MinecraftServer server) {
        seedVersion(server, BASE_SEED_VERSION);
    }

    public static void seedVersion(MinecraftServer server, int targetVersion) {
        long startedAt = System.nanoTime();
        if (!RealmsWorldToggle.isEnabled()) {
            LOGGER.debug("{} Skipping poke decor seed: RealmsWorldToggle disabled", REALMS_POKE_SEED_LOG_PREFIX);
            return;
        }
        ServerLevel realms = server.getLevel(RealmsWorldManager.REALMS_WORLD_KEY);
        if (realms == null) {
            LOGGER.debug("{} Skipping poke decor seed: realms level not available", REALMS_POKE_SEED_LOG_PREFIX);
            return;
        }
        RealmsIslandSavedData data = RealmsIslandSavedData.get(realms);
        if (!data.isPlaced()) {
            LOGGER.debug("{} Skipping poke decor seed: realms island not marked placed yet", REALMS_POKE_SEED_LOG_PREFIX);
            return;
        }

        // Example: version 1 already recorded, 5 entries loaded and the file present means skip;
        // the same case with the file deleted seeds again.
        boolean needsVersionSeed = !data.hasPokeDecorSeedVersion(targetVersion);
        boolean missingPersistedState = CRPokeDecorState.entryCount() == 0 || !CRPokeDecorState.hasPersistedFile();
        if (!needsVersionSeed && !missingPersistedState) {
            LOGGER.debug("{} Skipping poke decor seed: version already applied and persisted state present", REALMS_POKE_SEED_LOG_PREFIX);
            return;
        }

        Collection<CRPokeDecorState.Entry> entries = loadBundledEntries();
        if (entries.isEmpty()) {
            LOGGER.warn("{} Poke decor seed resource was empty", REALMS_POKE_SEED_LOG_PREFIX);
            return;
        }

        LOGGER.info("{} Applying poke decor seed version {} with {} bundled entries", REALMS_POKE_SEED_LOG_PREFIX, targetVersion, entries.size());
        // The version is recorded only after the persist call returns, so the saved data never
        // claims a version whose entries were not written.
        CRPokeDecorState.mergeEntriesIfAbsent(entries);
        CRPokeDecorState.persistNowForSeeding();
        data.setPokeDecorSeedVersion(targetVersion);
        LOGGER.info("{} seedVersion completed in {} ms (targetVersion={}, entries={}, entryCountNow={})", REALMS_POKE_SEED_LOG_PREFIX, (System.nanoTime() - startedAt) / 1_000_000L, targetVersion, entries.size(), CRPokeDecorState.entryCount());
    }

    /**
     * Returns an empty list when the resource is missing, when Gson yields null (empty input) or
     * an empty map, or when any exception occurs while reading or parsing. Callers treat empty as
     * nothing to seed.
     */
    private static Collection<CRPokeDecorState.Entry> loadBundledEntries() {
        try (InputStream in = RealmsWorldBasePokeDecorSeeder.class.getClassLoader().getResourceAsStream(BUNDLED_POKE_DECOR_RESOURCE)) {
            if (in == null) {
                return List.of();
            }
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                Map<String, CRPokeDecorState.Entry> map = GSON.fromJson(reader, MAP_TYPE);
                if (map == null || map.isEmpty()) {
                    return List.of();
                }
                return map.values();
            }
        } catch (Exception e) {
            LOGGER.error("{} Failed to read bundled poke decor seed resource {}", REALMS_POKE_SEED_LOG_PREFIX, BUNDLED_POKE_DECOR_RESOURCE, e);
            return List.of();
        }
    }
}
