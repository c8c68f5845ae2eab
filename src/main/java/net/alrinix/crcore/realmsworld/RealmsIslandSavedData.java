/*
 * Persists per-level flags and version numbers for the realms island setup under one saved-data
 * entry, so setup steps can tell what is already done. get loads or creates that entry through the
 * level's data storage. load reads each key with fallbacks for older saves, and save writes all
 * ten keys. Every setter marks the data dirty so it gets written out, several setters keep a flag
 * and its version in step, and isSpawnReady combines all versions and spawn flags into one gate.
 */
package net.alrinix.crcore.realmsworld;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

public final class RealmsIslandSavedData extends SavedData {
    /**
     * Target versions. The has*Version checks treat any stored version at or above these values as
     * current.
     */
    public static final int CURRENT_WORLD_DATA_VERSION = 2;
    public static final int CURRENT_ISLAND_SCHEMA_VERSION = 9;
    public static final int CURRENT_NPC_SEED_VERSION = 3;
    public static final int CURRENT_POKE_DECOR_SEED_VERSION = 1;
    /**
     * Version assumed for saves that stored only the old BaseNpcsSeeded flag. It is below
     * CURRENT_NPC_SEED_VERSION, so such saves fail hasNpcSeedVersion(3).
     */
    private static final int LEGACY_BASE_NPCS_SEEDED_VERSION = 1;

    private static final String DATA_NAME = "cobblemonrealms_realms_island";
    private static final String KEY_PLACED = "Placed";
    private static final String KEY_BASE_NPCS_SEEDED = "BaseNpcsSeeded";
    private static final String KEY_REALMS_SPAWN_INITIALIZED = "RealmsSpawnInitialized";
    private static final String KEY_OVERWORLD_SPAWN_INITIALIZED = "OverworldSpawnInitialized";
    private static final String KEY_WORLD_DATA_VERSION = "WorldDataVersion";
    private static final String KEY_ISLAND_SCHEMA_VERSION = "IslandSchemaVersion";
    private static final String KEY_NPC_SEED_VERSION = "NpcSeedVersion";
    private static final String KEY_POKE_DECOR_SEED_VERSION = "PokeDecorSeedVersion";
    private static final String KEY_ARENA_BOOTSTRAP_UNLOCKED = "ArenaBootstrapUnlocked";
    private static final String KEY_OVERWORLD_ARENA_PLACED = "OverworldArenaPlaced";

    private boolean placed = false;
    private boolean baseNpcsSeeded = false;
    private boolean realmsSpawnInitialized = false;
    private boolean overworldSpawnInitialized = false;
    private int worldDataVersion = 0;
    private int islandSchemaVersion = 0;
    private int npcSeedVersion = 0;
    private int pokeDecorSeedVersion = 0;
    private boolean arenaBootstrapUnlocked = false;
    private boolean overworldArenaPlaced = false;

    public static RealmsIslandSavedData get(ServerLevel level) {
        // Returns the stored entry, or creates an empty one through the no-argument constructor
        // when none exists.
        return level.getDataStorage().computeIfAbsent(factory(), DATA_NAME);
    }

    public static Factory<RealmsIslandSavedData> factory() {
        return new Factory<>(
                RealmsIslandSavedData::new,
                RealmsIslandSavedData::load,
                DataFixTypes.LEVEL
        );
    }

    private static RealmsIslandSavedData load(CompoundTag tag, HolderLookup.Provider lookup) {
        RealmsIslandSavedData data = new RealmsIslandSavedData();
        // getBoolean yields false for absent keys, so any missing flag defaults to off.
        data.placed = tag.getBoolean(KEY_PLACED);
        data.baseNpcsSeeded = tag.getBoolean(KEY_BASE_NPCS_SEEDED);
        data.realmsSpawnInitialized = tag.getBoolean(KEY_REALMS_SPAWN_INITIALIZED);
        data.overworldSpawnInitialized = tag.getBoolean(KEY_OVERWORLD_SPAWN_INITIALIZED);
        data.worldDataVersion = tag.contains(KEY_WORLD_DATA_VERSION) ? tag.getInt(KEY_WORLD_DATA_VERSION) : 0;
        // A save with no schema key but marked placed is taken as already at the current schema
        // (9), while an unplaced one gets 0.
        data.islandSchemaVersion = tag.contains(KEY_ISLAND_SCHEMA_VERSION) ? tag.getInt(KEY_ISLAND_SCHEMA_VERSION) : (data.placed ? CURRENT_ISLAND_SCHEMA_VERSION : 0);
        // A legacy save with only BaseNpcsSeeded true gets version 1, which is below the current
        // 3, so hasNpcSeedVersion(CURRENT_NPC_SEED_VERSION) is false for it.
        data.npcSeedVersion = tag.contains(KEY_NPC_SEED_VERSION) ? tag.getInt(KEY_NPC_SEED_VERSION) : (data.baseNpcsSeeded ? LEGACY_BASE_NPCS_SEEDED_VERSION : 0);
        // Every field isSpawnReady reads is assigned by this point, and the arena-marker fallback
        // that follows depends on that.
        data.pokeDecorSeedVersion = tag.contains(KEY_POKE_DECOR_SEED_VERSION) ? tag.getInt(KEY_POKE_DECOR_SEED_VERSION) : 0;
        // Without a stored marker, the arena bootstrap counts as unlocked once the spawn is ready.
        data.arenaBootstrapUnlocked = tag.contains(KEY_ARENA_BOOTSTRAP_UNLOCKED) ? tag.getBoolean(KEY_ARENA_BOOTSTRAP_UNLOCKED) : data.isSpawnReady();
        data.overworldArenaPlaced = tag.getBoolean(KEY_OVERWORLD_ARENA_PLACED);
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        // Every key, including the versions, is written here, so a reloaded save uses the stored
        // values instead of the legacy fallbacks in load.
        tag.putBoolean(KEY_PLACED, placed);
        tag.putBoolean(KEY_BASE_NPCS_SEEDED, baseNpcsSeeded);
        tag.putBoolean(KEY_REALMS_SPAWN_INITIALIZED, realmsSpawnInitialized);
        tag.putBoolean(KEY_OVERWORLD_SPAWN_INITIALIZED, overworldSpawnInitialized);
        tag.putInt(KEY_WORLD_DATA_VERSION, worldDataVersion);
        tag.putInt(KEY_ISLAND_SCHEMA_VERSION, islandSchemaVersion);
        tag.putInt(KEY_NPC_SEED_VERSION, npcSeedVersion);
        tag.putInt(KEY_POKE_DECOR_SEED_VERSION, pokeDecorSeedVersion);
        tag.putBoolean(KEY_ARENA_BOOTSTRAP_UNLOCKED, arenaBootstrapUnlocked);
        tag.putBoolean(KEY_OVERWORLD_ARENA_PLACED, overworldArenaPlaced);
        return tag;
    }

    public boolean isPlaced() {
        return placed;
    }

    public void setPlaced(boolean placed) {
        this.placed = placed;
        // Placing stamps the current schema only when none is set. An existing lower version is
        // kept, and unplacing leaves the version unchanged.
        if (placed && islandSchemaVersion == 0) islandSchemaVersion = CURRENT_ISLAND_SCHEMA_VERSION;
        this.setDirty();
    }

    public boolean isBaseNpcsSeeded() {
        return baseNpcsSeeded;
    }

    public void setBaseNpcsSeeded(boolean baseNpcsSeeded) {
        this.baseNpcsSeeded = baseNpcsSeeded;
        // Seeding stamps the current NPC version only when it is 0. Clearing the flag keeps the
        // version, so hasNpcSeedVersion can still pass.
        if (baseNpcsSeeded && npcSeedVersion == 0) npcSeedVersion = CURRENT_NPC_SEED_VERSION;
        this.setDirty();
    }

    public boolean isRealmsSpawnInitialized() {
        return realmsSpawnInitialized;
    }

    public void setRealmsSpawnInitialized(boolean realmsSpawnInitialized) {
        this.realmsSpawnInitialized = realmsSpawnInitialized;
        this.setDirty();
    }

    public boolean isOverworldSpawnInitialized() {
        return overworldSpawnInitialized;
    }

    public void setOverworldSpawnInitialized(boolean overworldSpawnInitialized) {
        this.overworldSpawnInitialized = overworldSpawnInitialized;
        this.setDirty();
    }

    public int getWorldDataVersion() {
        return worldDataVersion;
    }

    public void setWorldDataVersion(int worldDataVersion) {
        // Negative input is clamped to 0, here and in the other version setters.
        this.worldDataVersion = Math.max(0, worldDataVersion);
        this.setDirty();
    }

    public int getIslandSchemaVersion() {
        return islandSchemaVersion;
    }

    public void setIslandSchemaVersion(int islandSchemaVersion) {
        this.islandSchemaVersion = Math.max(0, islandSchemaVersion);
        // Any positive schema also marks the island placed, but setting 0 does not clear placed.
        if (this.islandSchemaVersion > 0) placed = true;
        this.setDirty();
    }

    public boolean hasIslandSchemaVersion(int version) {
        // Inclusive check: a stored 9 satisfies hasIslandSchemaVersion(9) and (8), but not (10).
        return islandSchemaVersion >= version;
    }

    public int getNpcSeedVersion() {
        return npcSeedVersion;
    }

    public void setNpcSeedVersion(int npcSeedVersion) {
        this.npcSeedVersion = Math.max(0, npcSeedVersion);
        // Unlike the schema setter, this one also clears the seeded flag when the version drops to
        // 0.
        this.baseNpcsSeeded = this.npcSeedVersion > 0;
        this.setDirty();
    }

    public boolean hasNpcSeedVersion(int version) {
        return npcSeedVersion >= version;
    }

    public int getPokeDecorSeedVersion() {
        return pokeDecorSeedVersion;
    }

    public void setPokeDecorSeedVersion(int pokeDecorSeedVersion) {
        this.pokeDecorSeedVersion = Math.max(0, pokeDecorSeedVersion);
        this.setDirty();
    }

    public boolean hasPokeDecorSeedVersion(int version) {
        return pokeDecorSeedVersion >= version;
    }

    public boolean isSpawnReady() {
        // True only when all three versions reach their current values, both spawn flags are set
        // and the world data version is at least 2.
        return hasIslandSchemaVersion(CURRENT_ISLAND_SCHEMA_VERSION)
                && hasNpcSeedVersion(CURRENT_NPC_SEED_VERSION)
                && hasPokeDecorSeedVersion(CURRENT_POKE_DECOR_SEED_VERSION)
                && realmsSpawnInitialized
                && overworldSpawnInitialized
                && worldDataVersion >= CURRENT_WORLD_DATA_VERSION;
    }


    public boolean isArenaBootstrapUnlocked() {
        return arenaBootstrapUnlocked;
    }

    public void setArenaBootstrapUnlocked(boolean arenaBootstrapUnlocked) {
        // Once set, this flag is independent of isSpawnReady. Only load derives it from spawn
        // readiness, and no setter recomputes it.
        this.arenaBootstrapUnlocked = arenaBootstrapUnlocked;
        this.setDirty();
    }


    public boolean isOverworldArenaPlaced() {
        return overworldArenaPlaced;
    }

    public void setOverworldArenaPlaced(boolean overworldArenaPlaced) {
        this.overworldArenaPlaced = overworldArenaPlaced;
        this.setDirty();
    }

}
