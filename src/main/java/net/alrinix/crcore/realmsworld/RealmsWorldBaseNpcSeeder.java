/*
 * Fills the persisted NPC state from a JSON resource bundled in the jar once the realms island has
 * been placed. installBundledNpcConfig copies that resource over CRNpcWorldState's storage file.
 * seedVersion parses the resource, hands the entries to CRNpcWorldState.mergeEntriesIfAbsent,
 * persists them, and records the version in RealmsIslandSavedData. Both entry points do nothing
 * while RealmsWorldToggle is disabled.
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

import net.alrinix.crcore.npc.persist.CRNpcWorldState;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

public final class RealmsWorldBaseNpcSeeder {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final String REALMS_NPC_SEED_LOG_PREFIX = "[CRCore][RealmsNpcSeed]";
	private static final Gson GSON = new GsonBuilder().create();
	/**
	 * The JSON root is an object of string keys to entries; the keys are dropped after parsing and
	 * only the values are merged.
	 */
	private static final Type MAP_TYPE = new TypeToken<Map<String, CRNpcWorldState.Entry>>() {}.getType();
	/**
	 * seedIfNeeded seeds up to this version, so raising it makes every world reseed once.
	 */
	private static final int BASE_SEED_VERSION = 3;
	private static final String BUNDLED_NPCS_RESOURCE = "assets/crcore/realms/base_npcs.json";

	private RealmsWorldBaseNpcSeeder() {
	}

	/**
	 * Creates missing parent directories, then overwrites any existing storage file with the
	 * bundled copy; I/O failures are logged, not thrown.
	 */
	public static void installBundledNpcConfig(Path configDir) {
		if (!RealmsWorldToggle.isEnabled()) {
			return;
		}

		long startedAt = System.nanoTime();
		Path targetFile = CRNpcWorldState.resolveStorageFile(configDir);
		try {
			Files.createDirectories(targetFile.getParent());
			try (InputStream in = RealmsWorldBaseNpcSeeder.class.getClassLoader().getResourceAsStream(BUNDLED_NPCS_RESOURCE)) {
				if (in == null) {
					LOGGER.warn("[CRCore] Missing bundled NPC config resource {}", BUNDLED_NPCS_RESOURCE);
					return;
				}

				Files.copy(in, targetFile, StandardCopyOption.REPLACE_EXISTING);
				LOGGER.debug(
					"{} Installed bundled NPC config into {} in {} ms",
					REALMS_NPC_SEED_LOG_PREFIX,
					targetFile.toAbsolutePath(),
					(System.nanoTime() - startedAt) / 1_000_000L
				);
			}
		} catch (IOException e) {
			LOGGER.error("{} Failed to install bundled NPC config into {}: {}", REALMS_NPC_SEED_LOG_PREFIX, targetFile, e.getMessage(), e);
		}
	}

	public static void seedIfNeeded(MinecraftServer server) {
		seedVersion(server, BASE_SEED_VERSION);
	}

	public static void seedVersion(MinecraftServer server, int targetVersion) {
		long startedAt = System.nanoTime();
		if (!RealmsWorldToggle.isEnabled()) {
			LOGGER.debug("{} Skipping NPC seed: RealmsWorldToggle disabled", REALMS_NPC_SEED_LOG_PREFIX);
			return;
		}

		ServerLevel realms = server.getLevel(RealmsWorldManager.REALMS_WORLD_KEY);
		if (realms == null) {
			LOGGER.debug("{} Skipping NPC seed: realms level not available", REALMS_NPC_SEED_LOG_PREFIX);
			return;
		}

		RealmsIslandSavedData data = RealmsIslandSavedData.get(realms);
		if (!data.isPlaced()) {
			LOGGER.debug("{} Skipping NPC seed: realms island not marked placed yet", REALMS_NPC_SEED_LOG_PREFIX);
			return;
		}

		// Reseeds when the version is unrecorded, or when the state is empty or has no file on
		// disk. For example, version 3 recorded with 5 entries and a file present means skip,
		// while 0 entries reseeds even though version 3 is recorded.
		boolean needsVersionSeed = !data.hasNpcSeedVersion(targetVersion);
		boolean missingPersistedState = CRNpcWorldState.entryCount() == 0 || !CRNpcWorldState.hasPersistedFile();
		if (!needsVersionSeed && !missingPersistedState) {
			LOGGER.debug("{} Skipping NPC seed: version already applied and persisted state present", REALMS_NPC_SEED_LOG_PREFIX);
			return;
		}

		// An empty result covers a missing resource, an empty JSON object and read failures alike,
		// so none of these records the version.
		Collection<CRNpcWorldState.Entry> entries = loadBundledEntries();
		if (entries.isEmpty()) {
			LOGGER.warn("{} NPC seed resource was empty", REALMS_NPC_SEED_LOG_PREFIX);
			return;
		}

		LOGGER.info("{} Applying NPC seed version {} with {} bundled entries", REALMS_NPC_SEED_LOG_PREFIX, targetVersion, entries.size());
		CRNpcWorldState.mergeEntriesIfAbsent(entries);
		CRNpcWorldState.persistNowForSeeding();
		// The version is stored last, so if merging or persisting throws, the next call tries
		// again.
		data.setNpcSeedVersion(targetVersion);
		LOGGER.info(
			"{} seedVersion completed in {} ms (targetVersion={}, entries={}, entryCountNow={})",
			REALMS_NPC_SEED_LOG_PREFIX,
			(System.nanoTime() - startedAt) / 1_000_000L,
			targetVersion,
			entries.size(),
			CRNpcWorldState.entryCount()
		);
	}

	/**
	 * Never throws: a missing resource, null or empty JSON, or any read or parse exception
	 * (logged) all yield an empty list.
	 */
	private static Collection<CRNpcWorldState.Entry> loadBundledEntries() {
		try (InputStream in = RealmsWorldBaseNpcSeeder.class.getClassLoader().getResourceAsStream(BUNDLED_NPCS_RESOURCE)) {
			if (in == null) {
				return List.of();
			}
			try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				Map<String, CRNpcWorldState.Entry> map = GSON.fromJson(reader, MAP_TYPE);
				if (map == null || map.isEmpty()) {
					return List.of();
				}
				return map.values();
			}
		} catch (Exception e) {
			LOGGER.error("{} Failed to read bundled NPC seed resource {}", REALMS_NPC_SEED_LOG_PREFIX, BUNDLED_NPCS_RESOURCE, e);
			return List.of();
		}
	}
}
