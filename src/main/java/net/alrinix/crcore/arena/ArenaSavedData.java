/*
 * Persists per-level arena state as saved data: arena instances by id, the player and spectator
 * bindings that tie a player to an instance and to an origin to return to, and which structure
 * versions have been placed per arena type and slot. Instance creation picks a region index per
 * arena type and keeps a global high-water counter. The prepared-version maps let a classic
 * instance reuse a structure already built in its slot instead of placing it again. Every mutating
 * method calls setDirty so the level saves the change; save and load write and read the same tag
 * layout.
 */
package net.alrinix.crcore.arena;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Fetched per ServerLevel through get, so each level has its own copy.
 */
public final class ArenaSavedData extends SavedData {
    private static final String DATA_NAME = "cobblemonrealms_arena_instances";

    private final Map<String, ArenaInstanceRecord> instancesById = new HashMap<>();
    private final Map<UUID, ArenaPlayerBinding> playerBindings = new HashMap<>();
    private final Map<UUID, ArenaSpectatorBinding> spectatorBindings = new HashMap<>();
    /**
     * Versions recorded per arena type name with no slot. Only load fills this map, and it is
     * consulted only when no slot-specific entry exists.
     */
    private final Map<String, Integer> preparedArenaTypeVersions = new HashMap<>();
    /**
     * Versions keyed by "TYPE:slot" as built by slotVersionKey, where the slot is the instance's
     * region index.
     */
    private final Map<String, Integer> preparedArenaSlotVersions = new HashMap<>();
    /**
     * One past the highest region index handed out; only a null arena type draws from it directly.
     */
    private int nextRegionIndex = 0;

    public static ArenaSavedData get(ServerLevel level) {
        // Loads the data stored under DATA_NAME, or creates an empty instance and registers it
        // when nothing is stored yet.
        return level.getDataStorage().computeIfAbsent(factory(), DATA_NAME);
    }

    public static SavedData.Factory<ArenaSavedData> factory() {
        return new SavedData.Factory<>(
                ArenaSavedData::new,
                ArenaSavedData::load,
                DataFixTypes.LEVEL
        );
    }

    private static ArenaSavedData load(CompoundTag tag, HolderLookup.Provider lookup) {
        ArenaSavedData data = new ArenaSavedData();
        // A missing key reads as 0, so a fresh tag starts the counter at the first region.
        data.nextRegionIndex = tag.getInt("NextRegionIndex");

        ListTag instancesTag = tag.getList("Instances", Tag.TAG_COMPOUND);
        for (int i = 0; i < instancesTag.size(); i++) {
            ArenaInstanceRecord record = ArenaInstanceRecord.fromTag(instancesTag.getCompound(i));
            data.instancesById.put(record.instanceId(), record);
        }

        ListTag bindingsTag = tag.getList("PlayerBindings", Tag.TAG_COMPOUND);
        for (int i = 0; i < bindingsTag.size(); i++) {
            CompoundTag bindingTag = bindingsTag.getCompound(i);
            UUID playerId = bindingTag.getUUID("PlayerId");
            // If a binding tag has no InstanceId string, the TrainerId value is used as the
            // instance id.
            String instanceId = bindingTag.contains("InstanceId", Tag.TAG_STRING) ? bindingTag.getString("InstanceId") : bindingTag.getString("TrainerId");
            ResourceKey<Level> dimension = ResourceKey.create(
                    Registries.DIMENSION,
                    ResourceLocation.parse(bindingTag.getString("OriginDimension"))
            );
            data.playerBindings.put(playerId, new ArenaPlayerBinding(
                    playerId,
                    instanceId,
                    dimension,
                    NbtUtils.readBlockPos(bindingTag, "OriginPos").orElse(BlockPos.ZERO)
            ));
        }

        ListTag spectatorBindingsTag = tag.getList("SpectatorBindings", Tag.TAG_COMPOUND);
        for (int i = 0; i < spectatorBindingsTag.size(); i++) {
            CompoundTag bindingTag = spectatorBindingsTag.getCompound(i);
            UUID playerId = bindingTag.getUUID("PlayerId");
            String instanceId = bindingTag.contains("InstanceId", Tag.TAG_STRING) ? bindingTag.getString("InstanceId") : bindingTag.getString("TrainerId");
            ResourceKey<Level> dimension = ResourceKey.create(
                    Registries.DIMENSION,
                    ResourceLocation.parse(bindingTag.getString("OriginDimension"))
            );
            data.spectatorBindings.put(playerId, new ArenaSpectatorBinding(
                    playerId,
                    instanceId,
                    dimension,
                    NbtUtils.readBlockPos(bindingTag, "OriginPos").orElse(BlockPos.ZERO)
            ));
        }

        ListTag preparedTypesTag = tag.getList("PreparedArenaTypes", Tag.TAG_COMPOUND);
        for (int i = 0; i < preparedTypesTag.size(); i++) {
            CompoundTag preparedTypeTag = preparedTypesTag.getCompound(i);
            String arenaType = preparedTypeTag.getString("ArenaType");
            int version = preparedTypeTag.getInt("Version");
            // Entries that carry a SlotIndex go to the slot map and entries without one go to the
            // type-wide map, matching the two loops in save.
            if (preparedTypeTag.contains("SlotIndex", Tag.TAG_INT)) {
                data.preparedArenaSlotVersions.put(slotVersionKey(arenaType, preparedTypeTag.getInt("SlotIndex")), version);
            } else {
                data.preparedArenaTypeVersions.put(arenaType, version);
            }
        }

        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        tag.putInt("NextRegionIndex", nextRegionIndex);

        ListTag instancesTag = new ListTag();
        for (ArenaInstanceRecord record : instancesById.values()) {
            instancesTag.add(record.save());
        }
        tag.put("Instances", instancesTag);

        ListTag bindingsTag = new ListTag();
        for (ArenaPlayerBinding binding : playerBindings.values()) {
            CompoundTag bindingTag = new CompoundTag();
            bindingTag.putUUID("PlayerId", binding.playerId());
            bindingTag.putString("InstanceId", binding.instanceId());
            bindingTag.putString("OriginDimension", binding.originDimension().location().toString());
            bindingTag.put("OriginPos", NbtUtils.writeBlockPos(binding.originPos()));
            bindingsTag.add(bindingTag);
        }
        tag.put("PlayerBindings", bindingsTag);

        ListTag spectatorBindingsTag = new ListTag();
        for (ArenaSpectatorBinding binding : spectatorBindings.values()) {
            CompoundTag bindingTag = new CompoundTag();
            bindingTag.putUUID("PlayerId", binding.playerId());
            bindingTag.putString("InstanceId", binding.instanceId());
            bindingTag.putString("OriginDimension", binding.originDimension().location().toString());
            bindingTag.put("OriginPos", NbtUtils.writeBlockPos(binding.originPos()));
            spectatorBindingsTag.add(bindingTag);
        }
        tag.put("SpectatorBindings", spectatorBindingsTag);

        ListTag preparedTypesTag = new ListTag();
        for (Map.Entry<String, Integer> entry : preparedArenaTypeVersions.entrySet()) {
            CompoundTag preparedTypeTag = new CompoundTag();
            preparedTypeTag.putString("ArenaType", entry.getKey());
            preparedTypeTag.putInt("Version", entry.getValue());
            preparedTypesTag.add(preparedTypeTag);
        }
        // Slot entries share the PreparedArenaTypes list with type-wide entries and differ only by
        // the SlotIndex field.
        for (Map.Entry<String, Integer> entry : preparedArenaSlotVersions.entrySet()) {
            CompoundTag preparedTypeTag = new CompoundTag();
            // The limit of 2 splits at the first colon only. For example, "FIRE:3" becomes
            // ArenaType "FIRE" and SlotIndex 3. A key with no colon is skipped.
            String[] keyParts = entry.getKey().split(":", 2);
            if (keyParts.length != 2) {
                continue;
            }
            preparedTypeTag.putString("ArenaType", keyParts[0]);
            preparedTypeTag.putInt("SlotIndex", Integer.parseInt(keyParts[1]));
            preparedTypeTag.putInt("Version", entry.getValue());
            preparedTypesTag.add(preparedTypeTag);
        }
        tag.put("PreparedArenaTypes", preparedTypesTag);

        return tag;
    }

    public ArenaInstanceRecord getInstance(String instanceId) {
        return instancesById.get(instanceId);
    }

    /**
     * Returns the map's live values view, so it reflects later additions and removals. Removing
     * through it bypasses setDirty.
     */
    public Collection<ArenaInstanceRecord> getInstances() {
        return instancesById.values();
    }

    public Collection<ArenaPlayerBinding> getPlayerBindings() {
        // Copies are returned so callers can bind or unbind while iterating without concurrent
        // modification.
        return List.copyOf(playerBindings.values());
    }

    public Collection<ArenaSpectatorBinding> getSpectatorBindings() {
        return List.copyOf(spectatorBindings.values());
    }

    public ArenaInstanceRecord createInstance(String instanceId, String trainerId, ArenaType arenaType) {
        return createInstance(instanceId, trainerId, arenaType, ArenaInstanceMode.CLASSIC);
    }

    public ArenaInstanceRecord createInstance(String instanceId, String trainerId, ArenaType arenaType, ArenaInstanceMode mode) {
        // Region indexes are reused per arena type: same-type instances at 0, 1 and 3 give 2,
        // while other types' indexes are ignored.
        int regionIndex = nextAvailableRegionIndex(arenaType);
        ArenaInstanceRecord record = ArenaInstanceRecord.create(instanceId, trainerId, arenaType, mode, regionIndex);
        instancesById.put(instanceId, record);
        // Keeps the counter above every index handed out, so a null-type allocation never collides
        // with an existing region.
        nextRegionIndex = Math.max(nextRegionIndex, regionIndex + 1);
        setDirty();
        return record;
    }

    public ArenaInstanceRecord createFixedInstance(String instanceId, String trainerId, ArenaType arenaType, int regionIndex) {
        return createFixedInstance(instanceId, trainerId, arenaType, ArenaInstanceMode.CLASSIC, regionIndex);
    }

    /**
     * Uses the caller's region index as given, with no check against existing instances.
     */
    public ArenaInstanceRecord createFixedInstance(String instanceId, String trainerId, ArenaType arenaType, ArenaInstanceMode mode, int regionIndex) {
        ArenaInstanceRecord record = ArenaInstanceRecord.create(instanceId, trainerId, arenaType, mode, regionIndex);
        instancesById.put(instanceId, record);
        nextRegionIndex = Math.max(nextRegionIndex, regionIndex + 1);
        setDirty();
        return record;
    }

    public void removeInstance(String instanceId) {
        // Bindings that point at this instance are left in place; hasAnyBinding lets callers check
        // for them first.
        instancesById.remove(instanceId);
        setDirty();
    }

    /**
     * Scans every player and spectator binding. A null or blank id matches nothing.
     */
    public boolean hasAnyBinding(String instanceId) {
        if (instanceId == null || instanceId.isBlank()) {
            return false;
        }

        return playerBindings.values().stream().anyMatch(binding -> instanceId.equals(binding.instanceId()))
                || spectatorBindings.values().stream().anyMatch(binding -> instanceId.equals(binding.instanceId()));
    }

    public ArenaPlayerBinding getBinding(UUID playerId) {
        return playerBindings.get(playerId);
    }

    public void bindPlayer(ArenaPlayerBinding binding) {
        playerBindings.put(binding.playerId(), binding);
        setDirty();
    }

    public void unbindPlayer(UUID playerId) {
        playerBindings.remove(playerId);
        setDirty();
    }

    public ArenaSpectatorBinding getSpectatorBinding(UUID playerId) {
        return spectatorBindings.get(playerId);
    }

    public void bindSpectator(ArenaSpectatorBinding binding) {
        spectatorBindings.put(binding.playerId(), binding);
        setDirty();
    }

    public void unbindSpectator(UUID playerId) {
        spectatorBindings.remove(playerId);
        setDirty();
    }

    /**
     * Lets callers flag changes made outside these methods, such as through record setters, so
     * that they are saved.
     */
    public void markDirty() {
        setDirty();
    }

    public boolean isArenaTypePrepared(ArenaType arenaType, int slotIndex) {
        // A slot with no recorded version reads as -1 and so never matches a placement version
        // that is zero or greater.
        return preparedArenaTypeVersion(arenaType, slotIndex) == arenaType.placementVersion();
    }

    public int preparedArenaTypeVersion(ArenaType arenaType, int slotIndex) {
        if (arenaType == null) {
            return -1;
        }

        // A slot-specific entry takes priority over the type-wide one.
        Integer slotVersion = preparedArenaSlotVersions.get(slotVersionKey(arenaType.name(), slotIndex));
        if (slotVersion != null) {
            return slotVersion;
        }

        return preparedArenaTypeVersions.getOrDefault(arenaType.name(), -1);
    }

    public void markArenaTypePrepared(ArenaType arenaType, int slotIndex) {
        if (arenaType == null) {
            return;
        }
        // Only the slot map is written here, so a slot's entry overrides any type-wide version
        // from then on.
        Integer previousVersion = preparedArenaSlotVersions.put(slotVersionKey(arenaType.name(), slotIndex), arenaType.placementVersion());
        // Marks the data dirty only when the stored version actually changes, so repeated calls
        // for an up-to-date slot cost no save.
        if (previousVersion == null || previousVersion != arenaType.placementVersion()) {
            setDirty();
        }
    }

    /**
     * Only a classic instance that is still creating or is reusable qualifies, and its region's
     * slot must hold the current placement version. The instance then moves straight to READY with
     * the structure marked placed and pending cleanup cleared. It returns false without changing
     * anything otherwise.
     */
    public boolean adoptPreparedStructureForReuse(ArenaInstanceRecord record) {
        if (record == null) {
            return false;
        }
        if (record.mode() != ArenaInstanceMode.CLASSIC) {
            return false;
        }
        if (record.state() != ArenaInstanceState.CREATING && record.state() != ArenaInstanceState.REUSABLE) {
            return false;
        }
        // The record's region index serves as the slot index, matching the keys used by
        // markArenaTypePrepared.
        if (!isArenaTypePrepared(record.arenaType(), record.regionIndex())) {
            return false;
        }

        record.setStructurePlaced(true);
        record.clearPendingCleanup();
        record.setState(ArenaInstanceState.READY);
        setDirty();
        return true;
    }

    private static String slotVersionKey(String arenaType, int slotIndex) {
        return arenaType + ":" + slotIndex;
    }

    private int nextAvailableRegionIndex(ArenaType arenaType) {
        if (arenaType == null) {
            // With no type there is nothing to share a slot with, so the global counter supplies a
            // fresh index and is advanced.
            return nextRegionIndex++;
        }

        Set<Integer> usedIndexes = new HashSet<>();
        for (ArenaInstanceRecord record : instancesById.values()) {
            if (record.arenaType() == arenaType) {
                usedIndexes.add(record.regionIndex());
            }
        }

        // Linear search for the lowest free index; the result is 0 when no instance of this type
        // exists.
        int candidate = 0;
        while (usedIndexes.contains(candidate)) {
            candidate++;
        }

        return candidate;
    }
}
