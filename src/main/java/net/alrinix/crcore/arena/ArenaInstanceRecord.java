/*
 * Holds the mutable state of one arena instance: its ids, type, mode, region slot, lifecycle
 * state, player and spectator sets, tracked trainer entity and recovery bookkeeping. fromTag and
 * save convert it to and from NBT, and fromTag fills defaults for tags that lack InstanceId, Mode
 * or PendingCleanup. create makes new records in CREATING with no members. cleanupEntities
 * discards the tracked trainer and any other TrainerMob in the given bounds, then forgets the
 * tracked UUID. Evacuated ids stay within the player set: marking requires membership and removing
 * a player drops the mark.
 */
package net.alrinix.crcore.arena;

import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public final class ArenaInstanceRecord {
    /**
     * For tags saved without InstanceId, this equals the trainer id.
     */
    private final String instanceId;
    private final String trainerId;
    private final ArenaType arenaType;
    private final ArenaInstanceMode mode;
    /**
     * Stored and saved as given, with no range check in this class.
     */
    private final int regionIndex;
    private ArenaInstanceState state;
    /**
     * The constructor copies the caller's sets into mutable HashSets, and the accessors return
     * copies, so outside code cannot change these sets directly.
     */
    private final Set<UUID> playerIds;
    private final Set<UUID> spectatorIds;
    /**
     * Not a constructor argument; only markRecoveryEvacuated and fromTag add to it, and
     * removePlayer and clearRecoveryEvacuated remove from it.
     */
    private final Set<UUID> recoveryEvacuatedPlayerIds = new HashSet<>();
    /**
     * Null means no trainer entity is tracked; save then writes no TrainerEntityUuid key.
     */
    private UUID trainerEntityUuid;
    private boolean structurePlaced;
    private boolean pendingCleanup;
    /**
     * Never null: the setters map null to "", and fromTag reads a missing key as "".
     */
    private String lastRecoveryMessage = "";
    private String recoveryKind = "";
    /**
     * Never negative on load; incrementAutomaticRecoveryAttempts and
     * resetAutomaticRecoveryAttempts are the only other writers.
     */
    private int automaticRecoveryAttempts;
    private int recoveryPolicyVersion;

    public ArenaInstanceRecord(
            String instanceId,
            String trainerId,
            ArenaType arenaType,
            ArenaInstanceMode mode,
            int regionIndex,
            ArenaInstanceState state,
            Set<UUID> playerIds,
            Set<UUID> spectatorIds,
            UUID trainerEntityUuid,
            boolean structurePlaced,
            boolean pendingCleanup
    ) {
        this.instanceId = instanceId;
        this.trainerId = trainerId;
        this.arenaType = arenaType;
        this.mode = mode;
        this.regionIndex = regionIndex;
        this.state = state;
        // Copying matters because create passes the immutable Set.of(), which addPlayer could not
        // modify; a null set would throw here.
        this.playerIds = new HashSet<>(playerIds);
        this.spectatorIds = new HashSet<>(spectatorIds);
        this.trainerEntityUuid = trainerEntityUuid;
        this.structurePlaced = structurePlaced;
        this.pendingCleanup = pendingCleanup;
    }

    /**
     * The instance starts in CREATING, with no players or spectators, no tracked trainer, no
     * structure placed and no cleanup pending.
     */
    public static ArenaInstanceRecord create(
        String instanceId,
        String trainerId,
        ArenaType arenaType,
        ArenaInstanceMode mode,
        int regionIndex
    ) {
        return new ArenaInstanceRecord(
            instanceId,
            trainerId,
            arenaType,
            mode,
            regionIndex,
            ArenaInstanceState.CREATING,
            Set.of(),
            Set.of(),
            null,
            false,
            false
        );
    }

    public static ArenaInstanceRecord fromTag(CompoundTag tag) {
        Set<UUID> players = new HashSet<>();
        // A missing key yields an empty list, so old or partial tags load with no players.
        ListTag playersTag = tag.getList("Players", Tag.TAG_INT_ARRAY);
        for (int i = 0; i < playersTag.size(); i++) {
            players.add(NbtUtils.loadUUID(playersTag.get(i)));
        }

        Set<UUID> spectators = new HashSet<>();
        ListTag spectatorsTag = tag.getList("Spectators", Tag.TAG_INT_ARRAY);
        for (int i = 0; i < spectatorsTag.size(); i++) {
            spectators.add(NbtUtils.loadUUID(spectatorsTag.get(i)));
        }

        Set<UUID> recoveryEvacuated = new HashSet<>();
        ListTag recoveryEvacuatedTag = tag.getList("RecoveryEvacuatedPlayers", Tag.TAG_INT_ARRAY);
        for (int i = 0; i < recoveryEvacuatedTag.size(); i++) {
            recoveryEvacuated.add(NbtUtils.loadUUID(recoveryEvacuatedTag.get(i)));
        }

        // A missing UUID leaves the trainer untracked.
        UUID trainerUuid = tag.hasUUID("TrainerEntityUuid") ? tag.getUUID("TrainerEntityUuid") : null;
        // Tags without InstanceId or Mode fall back to the trainer id to derive them.
        String instanceId = tag.contains("InstanceId", Tag.TAG_STRING) ? tag.getString("InstanceId") : tag.getString("TrainerId");
        // Without Mode, the fixed instance id "__crcore_player_vs_player__" selects PVP and any
        // other id selects CLASSIC; a saved name that matches no constant makes valueOf throw.
        ArenaInstanceMode mode = tag.contains("Mode", Tag.TAG_STRING)
            ? ArenaInstanceMode.valueOf(tag.getString("Mode"))
            : "__crcore_player_vs_player__".equals(instanceId) ? ArenaInstanceMode.PVP : ArenaInstanceMode.CLASSIC;
        // State has no fallback: a missing or unknown name makes valueOf throw, so the tag cannot
        // be loaded.
        ArenaInstanceState state = ArenaInstanceState.valueOf(tag.getString("State"));
        // Without the flag, cleanup counts as pending only for REUSABLE; for example, an old
        // REUSABLE tag loads with pendingCleanup set to true.
        boolean pendingCleanup = tag.contains("PendingCleanup", Tag.TAG_BYTE)
            ? tag.getBoolean("PendingCleanup")
            : state == ArenaInstanceState.REUSABLE;
        ArenaInstanceRecord record = new ArenaInstanceRecord(
            instanceId,
            tag.getString("TrainerId"),
            ArenaType.valueOf(tag.getString("ArenaType")),
            mode,
            tag.getInt("RegionIndex"),
            state,
            players,
            spectators,
            trainerUuid,
            tag.getBoolean("StructurePlaced"),
            pendingCleanup
        );
        record.lastRecoveryMessage = tag.getString("LastRecoveryMessage");
        record.recoveryKind = tag.getString("RecoveryKind");
        // Negative stored counts clamp to 0, as in setRecoveryPolicyVersion.
        record.automaticRecoveryAttempts = Math.max(0, tag.getInt("AutomaticRecoveryAttempts"));
        record.recoveryPolicyVersion = Math.max(0, tag.getInt("RecoveryPolicyVersion"));
        // Added directly instead of through markRecoveryEvacuated, so on load no check confirms
        // these ids are also players.
        record.recoveryEvacuatedPlayerIds.addAll(recoveryEvacuated);
        return record;
    }

    /**
     * Writes every key that fromTag reads, so a saved record loads back with the same values; list
     * order follows HashSet iteration and is not meaningful.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("InstanceId", instanceId);
        tag.putString("TrainerId", trainerId);
        tag.putString("ArenaType", arenaType.name());
        tag.putString("Mode", mode.name());
        tag.putInt("RegionIndex", regionIndex);
        tag.putString("State", state.name());
        tag.putBoolean("StructurePlaced", structurePlaced);
        tag.putBoolean("PendingCleanup", pendingCleanup);
        tag.putString("LastRecoveryMessage", lastRecoveryMessage);
        tag.putString("RecoveryKind", recoveryKind);
        tag.putInt("AutomaticRecoveryAttempts", automaticRecoveryAttempts);
        tag.putInt("RecoveryPolicyVersion", recoveryPolicyVersion);
        if (trainerEntityUuid != null) {
            tag.putUUID("TrainerEntityUuid", trainerEntityUuid);
        }

        ListTag playersTag = new ListTag();
        for (UUID playerId : playerIds) {
            playersTag.add(NbtUtils.createUUID(playerId));
        }
        tag.put("Players", playersTag);

        ListTag spectatorsTag = new ListTag();
        for (UUID spectatorId : spectatorIds) {
            spectatorsTag.add(NbtUtils.createUUID(spectatorId));
        }
        tag.put("Spectators", spectatorsTag);

        ListTag recoveryEvacuatedTag = new ListTag();
        for (UUID playerId : recoveryEvacuatedPlayerIds) {
            recoveryEvacuatedTag.add(NbtUtils.createUUID(playerId));
        }
        tag.put("RecoveryEvacuatedPlayers", recoveryEvacuatedTag);
        return tag;
    }

    /**
     * Adding an id that is already present changes nothing.
     */
    public void addPlayer(UUID playerId) {
        playerIds.add(playerId);
    }

    /**
     * Also drops the evacuation mark, so a player who rejoins later is not treated as evacuated.
     */
    public void removePlayer(UUID playerId) {
        playerIds.remove(playerId);
        recoveryEvacuatedPlayerIds.remove(playerId);
    }

    public boolean hasPlayer(UUID playerId) {
        return playerIds.contains(playerId);
    }

    /**
     * Only players count; an instance with spectators but no players is still empty.
     */
    public boolean isEmpty() {
        return playerIds.isEmpty();
    }

    public void addSpectator(UUID playerId) {
        spectatorIds.add(playerId);
    }

    public void removeSpectator(UUID playerId) {
        spectatorIds.remove(playerId);
    }

    /**
     * Ignores null and non-members, which keeps evacuated ids within the player set.
     */
    public void markRecoveryEvacuated(UUID playerId) {
        if (playerId != null && playerIds.contains(playerId)) {
            recoveryEvacuatedPlayerIds.add(playerId);
        }
    }

    public boolean wasEvacuatedForRecovery(UUID playerId) {
        return recoveryEvacuatedPlayerIds.contains(playerId);
    }

    public void clearRecoveryEvacuated(UUID playerId) {
        recoveryEvacuatedPlayerIds.remove(playerId);
    }

    public boolean hasSpectator(UUID playerId) {
        return spectatorIds.contains(playerId);
    }

    /**
     * Returns how many TrainerMobs were discarded. For example, a tracked trainer plus one stray
     * trainer inside the bounds gives 2.
     */
    public int cleanupEntities(ServerLevel level, AABB bounds) {
        int removedEntities = 0;

        if (trainerEntityUuid != null) {
            // The tracked trainer is looked up across the whole level, so it is removed even if it
            // stands outside the bounds.
            Entity trackedEntity = level.getEntity(trainerEntityUuid);
            if (trackedEntity instanceof TrainerMob trackedTrainer) {
                trackedTrainer.discard();
                removedEntities++;
            }
        }

        for (TrainerMob trainerMob : level.getEntitiesOfClass(TrainerMob.class, bounds)) {
            // Skips the tracked trainer so it is not discarded or counted a second time.
            if (trainerEntityUuid != null && trainerEntityUuid.equals(trainerMob.getUUID())) {
                continue;
            }

            trainerMob.discard();
            removedEntities++;
        }

        // Cleared whether or not the tracked entity was found, so a trainer in an unloaded chunk
        // is no longer tracked afterwards.
        trainerEntityUuid = null;
        return removedEntities;
    }

    public String instanceId() {
        return instanceId;
    }

    public String trainerId() {
        return trainerId;
    }

    public ArenaType arenaType() {
        return arenaType;
    }

    public ArenaInstanceMode mode() {
        return mode;
    }

    public int regionIndex() {
        return regionIndex;
    }

    public ArenaInstanceState state() {
        return state;
    }

    public void setState(ArenaInstanceState state) {
        this.state = state;
    }

    /**
     * Set.copyOf returns an unmodifiable snapshot; use addPlayer and removePlayer to change
     * membership.
     */
    public Set<UUID> playerIds() {
        return Set.copyOf(playerIds);
    }

    public Set<UUID> spectatorIds() {
        return Set.copyOf(spectatorIds);
    }

    public UUID trainerEntityUuid() {
        return trainerEntityUuid;
    }

    public boolean hasTrackedTrainerEntity() {
        return trainerEntityUuid != null;
    }

    public boolean pendingCleanupRequested() {
        return pendingCleanup;
    }

    public void requestCleanup() {
        pendingCleanup = true;
    }

    public void clearPendingCleanup() {
        pendingCleanup = false;
    }

    public void setTrainerEntityUuid(UUID trainerEntityUuid) {
        this.trainerEntityUuid = trainerEntityUuid;
    }

    public boolean structurePlaced() {
        return structurePlaced;
    }

    public void setStructurePlaced(boolean structurePlaced) {
        this.structurePlaced = structurePlaced;
    }

    public String lastRecoveryMessage() {
        return lastRecoveryMessage;
    }

    public void setLastRecoveryMessage(String lastRecoveryMessage) {
        // Null becomes "" so that save always has a string to write.
        this.lastRecoveryMessage = lastRecoveryMessage == null ? "" : lastRecoveryMessage;
    }

    public String recoveryKind() {
        return recoveryKind;
    }

    public void setRecoveryKind(String recoveryKind) {
        this.recoveryKind = recoveryKind == null ? "" : recoveryKind;
    }

    public void clearRecoveryKind() {
        this.recoveryKind = "";
    }

    public int automaticRecoveryAttempts() {
        return automaticRecoveryAttempts;
    }

    /**
     * Pre-increment returns the new count: 0 becomes 1 and 1 is returned.
     */
    public int incrementAutomaticRecoveryAttempts() {
        return ++automaticRecoveryAttempts;
    }

    public void resetAutomaticRecoveryAttempts() {
        automaticRecoveryAttempts = 0;
    }

    public int recoveryPolicyVersion() {
        return recoveryPolicyVersion;
    }

    public void setRecoveryPolicyVersion(int recoveryPolicyVersion) {
        // Negative versions clamp to 0.
        this.recoveryPolicyVersion = Math.max(0, recoveryPolicyVersion);
    }
}
