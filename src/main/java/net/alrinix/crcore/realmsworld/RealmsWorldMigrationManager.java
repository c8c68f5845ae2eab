/*
 * Runs the realms data migrations once the toggle is on, the realms level exists and its island is
 * marked placed. It invokes the NPC seeder and then the poke decor seeder at their current
 * versions, and finally raises the stored world data version if it is lower. The poke decor seeder
 * repeats these checks itself and decides on its own whether anything is applied.
 */
package net.alrinix.crcore.realmsworld;

import com.mojang.logging.LogUtils;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

public final class RealmsWorldMigrationManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String REALMS_MIGRATION_LOG_PREFIX = "[CRCore][RealmsMigration]";

    private RealmsWorldMigrationManager() {
    }

    public static void applyMigrations(MinecraftServer server) {
        long startedAt = System.nanoTime();
        if (!RealmsWorldToggle.isEnabled()) {
            LOGGER.debug("{} Skipping realms migrations: RealmsWorldToggle disabled", REALMS_MIGRATION_LOG_PREFIX);
            return;
        }
        ServerLevel realms = server.getLevel(RealmsWorldManager.REALMS_WORLD_KEY);
        if (realms == null) {
            LOGGER.debug("{} Skipping realms migrations: realms level unavailable", REALMS_MIGRATION_LOG_PREFIX);
            return;
        }
        RealmsIslandSavedData data = RealmsIslandSavedData.get(realms);
        if (!data.isPlaced()) {
            LOGGER.debug("{} Skipping realms migrations: island not placed yet", REALMS_MIGRATION_LOG_PREFIX);
            return;
        }

        // Versions are logged before seeding so that the completion log can be compared against
        // them to see what changed.
        LOGGER.info("{} Running realms migrations: worldVersion={} npcSeed={} pokeDecorSeed={}", REALMS_MIGRATION_LOG_PREFIX, data.getWorldDataVersion(), data.getNpcSeedVersion(), data.getPokeDecorSeedVersion());
        RealmsWorldBaseNpcSeeder.seedVersion(server, RealmsIslandSavedData.CURRENT_NPC_SEED_VERSION);
        RealmsWorldBasePokeDecorSeeder.seedVersion(server, RealmsIslandSavedData.CURRENT_POKE_DECOR_SEED_VERSION);

        // The world version is only raised, never lowered: a stored value above
        // CURRENT_WORLD_DATA_VERSION stays as it is. It is raised whether or not either seeder
        // applied anything.
        if (data.getWorldDataVersion() < RealmsIslandSavedData.CURRENT_WORLD_DATA_VERSION) {
            data.setWorldDataVersion(RealmsIslandSavedData.CURRENT_WORLD_DATA_VERSION);
        }
        LOGGER.info("{} applyMigrations completed in {} ms (worldVersion={}, npcSeedVersion={}, pokeDecorSeedVersion={}, overworldArenaPlaced={})", REALMS_MIGRATION_LOG_PREFIX, (System.nanoTime() - startedAt) / 1_000_000L, data.getWorldDataVersion(), data.getNpcSeedVersion(), data.getPokeDecorSeedVersion(), data.isOverworldArenaPlaced());
    }
}
