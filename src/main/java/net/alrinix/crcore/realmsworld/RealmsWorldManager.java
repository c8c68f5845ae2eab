/*
 * Manages one custom dimension on a Minecraft server, identified by REALMS_WORLD_KEY. On server
 * start it brings saved island flags up to date, sets spawn points and game rules, and reconciles
 * the arena unlock flag. On login and dimension change it moves players back to the hub when
 * needed, rewrites legacy respawn points and sets the game mode. The per-tick entry point runs the
 * arena unlock countdown, pins package entities in place near the hub, sends players who drop
 * below a Y threshold to the overworld, and expires a short protection tag. Shared state lives in
 * static UUID-keyed maps and sets, plus three static fields for readiness and log deduplication.
 */
package net.alrinix.crcore.realmsworld;

import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.alrinix.crcore.config.CRCoreServerConfigManager;
import net.alrinix.crcore.npc.persist.CRNpcWorldState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class RealmsWorldManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String REALMS_LOG_PREFIX = "[CRCore][Realms]";
    /**
     * Blocks added above the overworld target Y when slow falling is enabled on a void exit, so
     * the player drifts down onto the target spot.
     */
    private static final int OVERWORLD_EXIT_Y_OFFSET = 15;
    /**
     * 80 ticks, about 4 seconds at 20 ticks per second, of slow falling; teleportHubSafely uses
     * the same duration.
     */
    private static final int OVERWORLD_EXIT_SLOW_FALLING_TICKS = 80;

    private RealmsWorldManager() {}

    /**
     * Key of the managed dimension; every dimension check in this class compares against it.
     */
    public static final ResourceKey<Level> REALMS_WORLD_KEY = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "realms_world")
    );

    /**
     * Entity tag showing that the first-join teleport and respawn setup already ran; it is stored
     * on the player, so the setup happens once.
     */
    private static final String FIRST_JOIN_TAG = "crcore_realmsworld_firstjoin_done";
    /**
     * Added by applyProtection and removed by tick once PROTECT_UNTIL_TICK has passed; public, so
     * it can be read outside this class.
     */
    public static final String PROTECT_TAG = "crcore_realmsworld_protected";

    /**
     * Spawn position treated as outdated; wherever it is found as a world or player respawn point,
     * DEFAULT_SPAWN replaces it.
     */
    private static final BlockPos LEGACY_DEFAULT_SPAWN = new BlockPos(0, 100, 0);

    /**
     * Hub centre, used as the spawn point, as the centre of the 32-block hub cube and as the
     * centre of the package scan box.
     */
    public static final BlockPos DEFAULT_SPAWN = new BlockPos(67, 169, -19);

    /**
     * Players in the dimension below this Y are moved to the overworld on the same tick.
     */
    private static final int VOID_Y_THRESHOLD = 125;

    /**
     * 100 ticks, about 5 seconds at 20 ticks per second, of protection after each teleport.
     */
    private static final int PROTECT_TICKS = 100;
    /**
     * 1200 ticks, one minute at 20 ticks per second, between full area scans for packages.
     */
    private static final int PACKAGE_FREEZE_RECOVERY_SCAN_INTERVAL_TICKS = 1200;
    private static final int PLAYER_MAINTENANCE_INTERVAL_TICKS = 20;
    /**
     * Half-width in blocks of the square package scan box; around (67, _, -19) it spans X
     * -125..259 and Z -211..173.
     */
    private static final int PACKAGE_FREEZE_RADIUS = 192;
    /**
     * 600 ticks, 30 seconds, that spawn must stay ready with players online before arenas unlock.
     */
    private static final int ARENA_BOOTSTRAP_UNLOCK_DELAY_TICKS = 20 * 30;
    private static final ResourceLocation CREATE_PACKAGE_ENTITY_ID =
            ResourceLocation.fromNamespaceAndPath("create", "package");

    /**
     * Tick at which each player's protection ends; tick removes the entry together with the tag.
     */
    private static final Map<UUID, Integer> PROTECT_UNTIL_TICK = new ConcurrentHashMap<>();
    /**
     * UUIDs of package entities held in place; trackCreatePackageEntity and the recovery scan add
     * entries, and freezeTrackedCreatePackages drops entries whose entity is gone.
     */
    private static final Set<UUID> TRACKED_CREATE_PACKAGES = ConcurrentHashMap.newKeySet();
    /**
     * Anchor position for each package UUID, captured the first time the package is frozen.
     */
    private static final Map<UUID, Vec3> FROZEN_CREATE_ENTITY_POSITIONS = new ConcurrentHashMap<>();
    /**
     * Gravity flag each package had before freezing; restoreCreatePackageState puts it back once
     * the package is no longer seen.
     */
    private static final Map<UUID, Boolean> FROZEN_CREATE_ENTITY_NO_GRAVITY = new ConcurrentHashMap<>();
    /**
     * Tick at which the arena countdown started; Long.MIN_VALUE means no countdown is running.
     */
    private static long spawnReadySinceTick = Long.MIN_VALUE;
    /**
     * Whether the spawn-ready message has been logged, so it prints once per readiness period.
     */
    private static boolean spawnReadyLogged = false;
    /**
     * Package count from the last recovery scan; -1 makes the next scan log whatever it finds.
     */
    private static int lastFrozenPackageCount = -1;

    /**
     * Resets per-run readiness state, raises saved flags, runs migrations and NPC spawning, then
     * pins both spawn points and reconciles the arena unlock flag with spawn readiness.
     */
    public static void onServerStarted(MinecraftServer server) {
        if (!RealmsWorldToggle.isEnabled()) return;
        long startedAt = System.nanoTime();

        ServerLevel realms = server.getLevel(REALMS_WORLD_KEY);
        // Without the dimension, only package tracking state is cleared; the readiness fields are
        // left untouched.
        if (realms == null) {
            lastFrozenPackageCount = -1;
            TRACKED_CREATE_PACKAGES.clear();
            FROZEN_CREATE_ENTITY_POSITIONS.clear();
            FROZEN_CREATE_ENTITY_NO_GRAVITY.clear();
            return;
        }

        spawnReadySinceTick = Long.MIN_VALUE;
        spawnReadyLogged = false;

        RealmsIslandSavedData data = RealmsIslandSavedData.get(realms);
        if (!data.isPlaced()) {
            data.setPlaced(true);
        }
        // Raises a lower stored schema version to the current one; a value that is already current
        // or higher is kept.
        if (data.getIslandSchemaVersion() < RealmsIslandSavedData.CURRENT_ISLAND_SCHEMA_VERSION) {
            data.setIslandSchemaVersion(RealmsIslandSavedData.CURRENT_ISLAND_SCHEMA_VERSION);
        }
        RealmsWorldMigrationManager.applyMigrations(server);
        CRNpcWorldState.ensureSpawnedNear(realms, DEFAULT_SPAWN, 256);

        // Spawn is reset on the first run, or when the save still points at the legacy position;
        // any other custom spawn is kept.
        if (!data.isRealmsSpawnInitialized() || isLegacySpawn(realms.getSharedSpawnPos())) {
            realms.setDefaultSpawnPos(DEFAULT_SPAWN, 0.0f);
            data.setRealmsSpawnInitialized(true);
        }

        // A spawn radius of 0 makes respawns land exactly on the set point instead of scattering
        // around it.
        realms.getGameRules().getRule(GameRules.RULE_SPAWN_RADIUS).set(0, server);

        ServerLevel overworld = server.overworld();
        if (overworld != null) {
            // The overworld also gets DEFAULT_SPAWN; its own saved flag tracks it, so each world
            // is initialised once.
            if (!data.isOverworldSpawnInitialized() || isLegacySpawn(overworld.getSharedSpawnPos())) {
                overworld.setDefaultSpawnPos(DEFAULT_SPAWN, 0.0f);
                data.setOverworldSpawnInitialized(true);
            }
            overworld.getGameRules().getRule(GameRules.RULE_SPAWN_RADIUS).set(0, server);
        }

        restoreRealmsWorldDaylightCycle(server, realms);

        // If the save already records spawn as ready, the unlock is granted at once and the
        // countdown counts as done; otherwise a leftover unlock is revoked, so
        // updateArenaBootstrapUnlock must grant it again.
        if (data.isSpawnReady()) {
            if (!data.isArenaBootstrapUnlocked()) {
                data.setArenaBootstrapUnlocked(true);
            }
            spawnReadySinceTick = server.getTickCount();
            spawnReadyLogged = true;
        } else if (data.isArenaBootstrapUnlocked()) {
            data.setArenaBootstrapUnlocked(false);
        }

        LOGGER.info(
                "{} onServerStarted completed in {} ms (spawnReady={}, arenaUnlocked={}, islandVersion={}, npcSeedVersion={}, pokeDecorSeedVersion={}, worldDataVersion={})",
                REALMS_LOG_PREFIX,
                (System.nanoTime() - startedAt) / 1_000_000L,
                data.isSpawnReady(),
                data.isArenaBootstrapUnlocked(),
                data.getIslandSchemaVersion(),
                data.getNpcSeedVersion(),
                data.getPokeDecorSeedVersion(),
                data.getWorldDataVersion()
        );
    }

    /**
     * Players who log in inside the dimension but more than 32 blocks from the hub on any axis are
     * moved back to it. Players without FIRST_JOIN_TAG are then sent to the hub, given it as a
     * forced respawn point and tagged.
     */
    public static void onPlayerLogin(ServerPlayer player) {
        if (!RealmsWorldToggle.isEnabled()) return;
        long startedAt = System.nanoTime();

        MinecraftServer server = player.getServer();
        if (server == null) return;
        ServerLevel realms = server.getLevel(REALMS_WORLD_KEY);
        if (realms == null) return;

        relocatePlayerIfNeeded(player, server);
        updateLegacyRespawnPosition(player);
        syncPlayerGameMode(player);
        if (player.level().dimension() == REALMS_WORLD_KEY) {
            CRNpcWorldState.ensureSpawnedNear(player);
        }

        if (player.getTags().contains(FIRST_JOIN_TAG)) {
            LOGGER.debug(
                    "{} Player login sync completed in {} ms (player={}, firstJoin=false, dimension={})",
                    REALMS_LOG_PREFIX,
                    (System.nanoTime() - startedAt) / 1_000_000L,
                    player.getGameProfile().getName(),
                    player.level().dimension().location()
            );
            return;
        }

        teleportToRealmsWorld(player, DEFAULT_SPAWN);
        // Arguments are the dimension, the position, angle 0, forced true and no message to the
        // player.
        player.setRespawnPosition(REALMS_WORLD_KEY, DEFAULT_SPAWN, 0f, true, false);
        player.addTag(FIRST_JOIN_TAG);
        LOGGER.info(
                "{} Player login first-join flow completed in {} ms (player={}, targetSpawn={})",
                REALMS_LOG_PREFIX,
                (System.nanoTime() - startedAt) / 1_000_000L,
                player.getGameProfile().getName(),
                DEFAULT_SPAWN
        );
    }

    /**
     * Turns the daylight cycle rule back on when it is off; when it is already on, it returns
     * without logging.
     */
    private static void restoreRealmsWorldDaylightCycle(MinecraftServer server, ServerLevel realms) {
        GameRules.BooleanValue daylightCycle = realms.getGameRules().getRule(GameRules.RULE_DAYLIGHT);
        if (daylightCycle.get()) {
            return;
        }

        daylightCycle.set(true, server);
        LOGGER.info("{} Restored doDaylightCycle=true for dimension={}", REALMS_LOG_PREFIX, realms.dimension().location());
    }

    /**
     * Order each tick: arena unlock check, re-pin tracked packages, a full scan every 1200th tick,
     * then per-player maintenance.
     */
    public static void tick(MinecraftServer server) {
        if (!RealmsWorldToggle.isEnabled()) return;
        int now = server.getTickCount();
        updateArenaBootstrapUnlock(server, now);
        freezeTrackedCreatePackages(server);
        if (shouldRunPackageFreezeRecoveryScan(now)) {
            freezeCreatePackages(server);
        }

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Game mode is re-synced on ticks 0, 20, 40 and so on, not on every tick.
            if (now % PLAYER_MAINTENANCE_INTERVAL_TICKS == 0) {
                syncPlayerGameMode(player);
            }

            // After the void exit, the mode sync switches adventure back to survival, because the
            // player is now outside the dimension.
            if (player.level().dimension() == REALMS_WORLD_KEY && player.getY() < VOID_Y_THRESHOLD) {
                teleportToOverworldSameXZSafeY(player, server);
                syncPlayerGameMode(player);
            }

            // Protection lasts while now is below the end tick: applied at tick 1000, the tag
            // stays through tick 1099 and is removed at 1100. A tag with no map entry, as after a
            // restart, is removed at once.
            if (player.getTags().contains(PROTECT_TAG)) {
                Integer until = PROTECT_UNTIL_TICK.get(player.getUUID());
                if (until != null && now < until) {
                    continue;
                }
                player.removeTag(PROTECT_TAG);
                PROTECT_UNTIL_TICK.remove(player.getUUID());
            }
        }
    }

    /**
     * Adds a package entity in the dimension to the tracked set and freezes it at once, without
     * waiting for the next recovery scan.
     */
    public static void trackCreatePackageEntity(Entity entity) {
        if (entity == null || entity.level().dimension() != REALMS_WORLD_KEY || !isCreatePackageEntity(entity)) {
            return;
        }
        UUID id = entity.getUUID();
        TRACKED_CREATE_PACKAGES.add(id);
        freezeCreatePackageEntity(entity);
    }

    /**
     * The mode sync is forced here, so even players who pass the bypass check get adventure inside
     * the dimension or leave adventure outside it.
     */
    public static void onPlayerChangedDimension(ServerPlayer player) {
        if (!RealmsWorldToggle.isEnabled() || player == null) return;
        syncPlayerGameMode(player, true);
        if (player.level().dimension() == REALMS_WORLD_KEY) {
            CRNpcWorldState.ensureSpawnedNear(player);
        }
    }

    private static void sustainSafeZonePlayer(ServerPlayer player) {
        player.fallDistance = 0f;
        player.clearFire();
        player.setRemainingFireTicks(0);
        player.setAirSupply(player.getMaxAirSupply());
        if (player.getHealth() < player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
        if (player.getFoodData().getFoodLevel() < 20) {
            player.getFoodData().setFoodLevel(20);
        }
        if (player.getFoodData().getSaturationLevel() < 20.0f) {
            player.getFoodData().setSaturation(20.0f);
        }
        if (player.getFoodData().getExhaustionLevel() > 0.0f) {
            player.getFoodData().setExhaustion(0.0f);
        }
    }

    /**
     * Recovery scan over the full build height of the box around the hub: each package found is
     * tracked and pinned. Packages outside the box are handled only if they are already tracked.
     */
    private static void freezeCreatePackages(MinecraftServer server) {
        long startedAt = System.nanoTime();
        ServerLevel realms = server.getLevel(REALMS_WORLD_KEY);
        if (realms == null) {
            FROZEN_CREATE_ENTITY_POSITIONS.clear();
            FROZEN_CREATE_ENTITY_NO_GRAVITY.clear();
            lastFrozenPackageCount = -1;
            return;
        }

        Set<UUID> seen = new HashSet<>();
        AABB scanBox = new AABB(
                DEFAULT_SPAWN.getX() - PACKAGE_FREEZE_RADIUS,
                realms.getMinBuildHeight(),
                DEFAULT_SPAWN.getZ() - PACKAGE_FREEZE_RADIUS,
                DEFAULT_SPAWN.getX() + PACKAGE_FREEZE_RADIUS,
                realms.getMaxBuildHeight(),
                DEFAULT_SPAWN.getZ() + PACKAGE_FREEZE_RADIUS
        );
        for (Entity entity : realms.getEntities((Entity) null, scanBox, RealmsWorldManager::isCreatePackageEntity)) {
            if (!isCreatePackageEntity(entity)) {
                continue;
            }

            seen.add(entity.getUUID());
            TRACKED_CREATE_PACKAGES.add(entity.getUUID());
            freezeCreatePackageEntity(entity);
        }

        // Gravity is restored only for frozen UUIDs that are no longer tracked; tracked packages
        // keep their frozen state even when this scan did not find them.
        restoreCreatePackageState(realms, TRACKED_CREATE_PACKAGES);
        // Drops anchors of untracked packages, so a package that is tracked again later is
        // anchored at its new position.
        FROZEN_CREATE_ENTITY_POSITIONS.keySet().removeIf(id -> !TRACKED_CREATE_PACKAGES.contains(id));
        // Logs only when the count changes: 3 followed by 3 stays silent, 3 followed by 4 logs.
        if (seen.size() != lastFrozenPackageCount) {
            LOGGER.debug(
                    "{} freezeCreatePackages completed in {} ms (packagesFrozen={})",
                    REALMS_LOG_PREFIX,
                    (System.nanoTime() - startedAt) / 1_000_000L,
                    seen.size()
            );
            lastFrozenPackageCount = seen.size();
        }
    }

    /**
     * Runs every tick. Reloads each tracked UUID, drops entries that are missing, dead or no
     * longer packages, and re-pins the rest; it iterates a copy because entries are removed inside
     * the loop.
     */
    private static void freezeTrackedCreatePackages(MinecraftServer server) {
        ServerLevel realms = server.getLevel(REALMS_WORLD_KEY);
        if (realms == null) {
            TRACKED_CREATE_PACKAGES.clear();
            FROZEN_CREATE_ENTITY_POSITIONS.clear();
            FROZEN_CREATE_ENTITY_NO_GRAVITY.clear();
            lastFrozenPackageCount = -1;
            return;
        }

        Set<UUID> seen = new HashSet<>();
        for (UUID id : Set.copyOf(TRACKED_CREATE_PACKAGES)) {
            // getEntity finds only loaded entities, so a package in an unloaded chunk is also
            // dropped from tracking here.
            Entity entity = realms.getEntity(id);
            if (entity == null || !entity.isAlive() || !isCreatePackageEntity(entity)) {
                TRACKED_CREATE_PACKAGES.remove(id);
                continue;
            }

            seen.add(id);
            freezeCreatePackageEntity(entity);
        }

        // Only packages resolved this tick count as seen, so dropped packages get their original
        // gravity back.
        restoreCreatePackageState(realms, seen);
        FROZEN_CREATE_ENTITY_POSITIONS.keySet().removeIf(id -> !TRACKED_CREATE_PACKAGES.contains(id));
    }

    // Pins the package at the position it was first seen at and disables its gravity.
    private static void freezeCreatePackageEntity(Entity entity) {
        UUID id = entity.getUUID();
        // computeIfAbsent keeps the first recorded anchor and original gravity flag and never
        // overwrites them, so the entity keeps returning to the same spot.
        Vec3 anchor = FROZEN_CREATE_ENTITY_POSITIONS.computeIfAbsent(id, unused -> entity.position());
        FROZEN_CREATE_ENTITY_NO_GRAVITY.computeIfAbsent(id, unused -> entity.isNoGravity());
        if (!entity.isNoGravity()) {
            entity.setNoGravity(true);
        }
        entity.setDeltaMovement(Vec3.ZERO);
        // Teleports only after drifting more than 0.001 blocks (squared distance 1.0E-6), rather
        // than moving the entity every tick.
        if (entity.position().distanceToSqr(anchor) > 1.0E-6) {
            entity.teleportTo(anchor.x, anchor.y, anchor.z);
        }
    }

    /**
     * Matches by the registered type id create:package, then falls back to comparing the runtime
     * class name when the registry id differs.
     */
    private static boolean isCreatePackageEntity(Entity entity) {
        if (entity == null) {
            return false;
        }

        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (CREATE_PACKAGE_ENTITY_ID.equals(entityId)) {
            return true;
        }

        return entity.getClass().getName().equals("com.simibubi.create.content.logistics.box.PackageEntity");
    }

    /**
     * True on ticks 0, 1200, 2400 and so on.
     */
    private static boolean shouldRunPackageFreezeRecoveryScan(int now) {
        return now % PACKAGE_FREEZE_RECOVERY_SCAN_INTERVAL_TICKS == 0;
    }

    /**
     * Restores gravity for each frozen entity missing from seen and removes its record. The record
     * is removed even when the entity is not loaded, and that entity then keeps whatever gravity
     * it has.
     */
    private static void restoreCreatePackageState(ServerLevel realms, Set<UUID> seen) {
        for (UUID id : Set.copyOf(FROZEN_CREATE_ENTITY_NO_GRAVITY.keySet())) {
            if (seen.contains(id)) {
                continue;
            }

            Entity entity = realms.getEntity(id);
            Boolean previousNoGravity = FROZEN_CREATE_ENTITY_NO_GRAVITY.remove(id);
            // Gravity is changed only when it differs from the stored value.
            if (entity != null && previousNoGravity != null && entity.isNoGravity() != previousNoGravity) {
                entity.setNoGravity(previousNoGravity);
            }
        }
    }

    private static void syncPlayerGameMode(ServerPlayer player) {
        syncPlayerGameMode(player, false);
    }

    /**
     * Inside the dimension, players who do not pass the bypass check are put in adventure mode.
     * Outside it, a player in adventure is switched to survival and other modes are left alone.
     * With forceBypassSync true, the bypass check is skipped in both cases.
     */
    private static void syncPlayerGameMode(ServerPlayer player, boolean forceBypassSync) {
        if (player == null) {
            return;
        }

        if (player.level().dimension() == REALMS_WORLD_KEY) {
            if (!forceBypassSync && RealmsWorldAccess.canBypassRestrictions(player)) {
                return;
            }
            if (player.gameMode.getGameModeForPlayer() != GameType.ADVENTURE) {
                player.setGameMode(GameType.ADVENTURE);
            }
            return;
        }

        if (!forceBypassSync && RealmsWorldAccess.canBypassRestrictions(player)) {
            return;
        }

        if (player.gameMode.getGameModeForPlayer() == GameType.ADVENTURE) {
            player.setGameMode(GameType.SURVIVAL);
        }
    }

    /**
     * Moves only players who are in the dimension and outside the hub cube.
     */
    private static void relocatePlayerIfNeeded(ServerPlayer player, MinecraftServer server) {
        if (player.level().dimension() != REALMS_WORLD_KEY) {
            return;
        }

        if (isNearDefaultHub(player.blockPosition())) {
            return;
        }

        teleportToRealmsWorld(player, DEFAULT_SPAWN);
        syncPlayerGameMode(player);
    }

    /**
     * Rewrites a respawn point that is in the dimension and equal to the legacy position; any
     * other respawn point is left untouched.
     */
    private static void updateLegacyRespawnPosition(ServerPlayer player) {
        if (player.getRespawnDimension() == REALMS_WORLD_KEY && isLegacySpawn(player.getRespawnPosition())) {
            player.setRespawnPosition(REALMS_WORLD_KEY, DEFAULT_SPAWN, 0f, true, false);
        }
    }

    /**
     * Cube test with each axis within 32 blocks inclusive: (99, 169, -19) is inside (dx 32), and
     * (100, 169, -19) is outside.
     */
    private static boolean isNearDefaultHub(BlockPos pos) {
        return Math.abs(pos.getX() - DEFAULT_SPAWN.getX()) <= 32
                && Math.abs(pos.getY() - DEFAULT_SPAWN.getY()) <= 32
                && Math.abs(pos.getZ() - DEFAULT_SPAWN.getZ()) <= 32;
    }

    /**
     * False for accessors that are not a Level, such as world-generation regions, for a null pos,
     * and for any other dimension.
     */
    public static boolean isSpawnHubArea(LevelAccessor level, BlockPos pos) {
        if (!(level instanceof Level actualLevel) || pos == null) {
            return false;
        }

        return actualLevel.dimension() == REALMS_WORLD_KEY && isNearDefaultHub(pos);
    }

    /**
     * Same rule as the LevelAccessor overload, for callers holding a BlockGetter.
     */
    public static boolean isSpawnHubArea(BlockGetter level, BlockPos pos) {
        if (!(level instanceof Level actualLevel) || pos == null) {
            return false;
        }

        return actualLevel.dimension() == REALMS_WORLD_KEY && isNearDefaultHub(pos);
    }

    private static boolean isLegacySpawn(BlockPos pos) {
        return pos != null && pos.equals(LEGACY_DEFAULT_SPAWN);
    }

    /**
     * Places the player at the block centre (x+0.5, z+0.5) at the block's Y, then applies
     * protection, syncs the game mode and spawns NPCs nearby. Returns silently when the server or
     * dimension is missing.
     */
    private static void teleportToRealmsWorld(ServerPlayer player, BlockPos pos) {
        long startedAt = System.nanoTime();
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }

        ServerLevel realms = server.getLevel(REALMS_WORLD_KEY);
        if (realms == null) {
            return;
        }

        player.teleportTo(
                realms,
                pos.getX() + 0.5D,
                pos.getY(),
                pos.getZ() + 0.5D,
                player.getYRot(),
                player.getXRot()
        );
        applyProtection(player, server.getTickCount());
        syncPlayerGameMode(player);
        CRNpcWorldState.ensureSpawnedNear(player);
        LOGGER.debug(
                "{} Teleported player={} to realms_world in {} ms (pos={})",
                REALMS_LOG_PREFIX,
                player.getGameProfile().getName(),
                (System.nanoTime() - startedAt) / 1_000_000L,
                pos
        );
    }

    /**
     * Keeps the player's X and Z and takes the target from RealmsWorldSafePos. With the config
     * flag on, the player arrives 15 blocks higher with 80 ticks of slow falling, so a target Y of
     * 64 becomes 79.
     */
    private static void teleportToOverworldSameXZSafeY(ServerPlayer player, MinecraftServer server) {
        long startedAt = System.nanoTime();
        ServerLevel overworld = server.overworld();
        if (overworld == null) {
            return;
        }

        double px = player.getX();
        double pz = player.getZ();

        Vec3 safe = RealmsWorldSafePos.findSafeOverworldPos(overworld, px, pz);
        boolean slowFallingEnabled = CRCoreServerConfigManager.server().realms_world_overworld_exit_slow_falling;
        double targetY = slowFallingEnabled ? safe.y + OVERWORLD_EXIT_Y_OFFSET : safe.y;
        // Fall distance is reset before the teleport, so the distance built up during the void
        // drop does not count on landing.
        player.fallDistance = 0.0f;
        player.teleportTo(overworld, safe.x, targetY, safe.z, player.getYRot(), player.getXRot());
        if (slowFallingEnabled) {
            player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, OVERWORLD_EXIT_SLOW_FALLING_TICKS, 0, false, false, true));
        }
        applyProtection(player, server.getTickCount());
        LOGGER.debug(
                "{} Teleported player={} from realms_world to overworld in {} ms (target={}, slowFalling={})",
                REALMS_LOG_PREFIX,
                player.getGameProfile().getName(),
                (System.nanoTime() - startedAt) / 1_000_000L,
                safe,
                slowFallingEnabled
        );
    }

    /**
     * Starts a 100-tick protection window; a second call replaces the end tick rather than adding
     * to it.
     */
    private static void applyProtection(ServerPlayer player, int nowTick) {
        player.fallDistance = 0f;
        player.addTag(PROTECT_TAG);
        PROTECT_UNTIL_TICK.put(player.getUUID(), nowTick + PROTECT_TICKS);
    }

    /**
     * Hub teleport with no height offset and no slow falling.
     */
    public static void teleportHub(ServerPlayer player) {
        if (!RealmsWorldToggle.isEnabled()) return;

        player.fallDistance = 0.0f;
        teleportHubSafely(player, 0.0, false);
    }

    /**
     * The offset is rounded up and clamped at 0: 2.3 gives 3 blocks above DEFAULT_SPAWN, and -4
     * gives 0.
     */
    public static void teleportHubSafely(ServerPlayer player, double yOffset, boolean slowFalling) {
        if (!RealmsWorldToggle.isEnabled() || player == null) return;

        int verticalOffset = Math.max(0, (int) Math.ceil(yOffset));
        BlockPos targetPos = DEFAULT_SPAWN.above(verticalOffset);
        player.fallDistance = 0.0f;
        teleportToRealmsWorld(player, targetPos);
        if (slowFalling) {
            player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, OVERWORLD_EXIT_SLOW_FALLING_TICKS, 0, false, false, true));
        }
    }

    /**
     * Reads readiness from the saved island data; false when disabled, when server is null or when
     * the dimension is absent.
     */
    public static boolean isSpawnReady(MinecraftServer server) {
        if (server == null || !RealmsWorldToggle.isEnabled()) {
            return false;
        }

        ServerLevel realms = server.getLevel(REALMS_WORLD_KEY);
        if (realms == null) {
            return false;
        }

        return RealmsIslandSavedData.get(realms).isSpawnReady();
    }

    /**
     * True only when spawn is ready and the unlock flag is set, either at start-up or after the
     * countdown.
     */
    public static boolean isArenaSystemReady(MinecraftServer server) {
        if (server == null || !RealmsWorldToggle.isEnabled()) {
            return false;
        }

        ServerLevel realms = server.getLevel(REALMS_WORLD_KEY);
        if (realms == null) {
            return false;
        }

        RealmsIslandSavedData data = RealmsIslandSavedData.get(realms);
        return data.isSpawnReady() && data.isArenaBootstrapUnlocked();
    }

    /**
     * Needs spawn ready and at least one player online. Losing either resets the countdown, and
     * losing readiness also re-arms the log. The first qualifying tick starts the countdown and
     * returns; a countdown started at tick 5000 unlocks on tick 5600.
     */
    private static void updateArenaBootstrapUnlock(MinecraftServer server, int nowTick) {
        ServerLevel realms = server.getLevel(REALMS_WORLD_KEY);
        if (realms == null) {
            spawnReadySinceTick = Long.MIN_VALUE;
            spawnReadyLogged = false;
            return;
        }

        RealmsIslandSavedData data = RealmsIslandSavedData.get(realms);
        if (data.isArenaBootstrapUnlocked()) {
            return;
        }

        boolean spawnReady = data.isSpawnReady();
        boolean hasOnlinePlayers = !server.getPlayerList().getPlayers().isEmpty();
        if (!spawnReady || !hasOnlinePlayers) {
            if (!spawnReady) {
                spawnReadyLogged = false;
            }
            spawnReadySinceTick = Long.MIN_VALUE;
            return;
        }

        if (!spawnReadyLogged) {
            LOGGER.info(
                    "{} Spawn bootstrap ready: schema={}, npcSeed={}, pokeDecorSeed={}, worldVersion={}, onlinePlayers={}",
                    REALMS_LOG_PREFIX,
                    data.getIslandSchemaVersion(),
                    data.getNpcSeedVersion(),
                    data.getPokeDecorSeedVersion(),
                    data.getWorldDataVersion(),
                    server.getPlayerList().getPlayers().size()
            );
            spawnReadyLogged = true;
        }

        if (spawnReadySinceTick == Long.MIN_VALUE) {
            spawnReadySinceTick = nowTick;
            LOGGER.info(
                    "{} Arena bootstrap countdown started: unlock in {} ticks (~{}s) once spawn remains stable",
                    REALMS_LOG_PREFIX,
                    ARENA_BOOTSTRAP_UNLOCK_DELAY_TICKS,
                    ARENA_BOOTSTRAP_UNLOCK_DELAY_TICKS / 20
            );
            return;
        }

        // The unlock flag is saved, so the early return at the top skips this method on later
        // ticks.
        if (nowTick - spawnReadySinceTick >= ARENA_BOOTSTRAP_UNLOCK_DELAY_TICKS) {
            data.setArenaBootstrapUnlocked(true);
            LOGGER.info("{} Arena bootstrap unlocked: spawn is fully ready and arenas may now initialize", REALMS_LOG_PREFIX);
        }
    }
}
