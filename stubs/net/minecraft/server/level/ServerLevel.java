// Stand-in for Minecraft 1.21.1's ServerLevel: only the members this mod calls.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final Set<Long> forcedChunks = new HashSet<>();
    private DimensionDataStorage dataStorage;
    private BlockPos spawnPos = new BlockPos(0, 64, 0);
    private float spawnAngle;
    public boolean noSave;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    @Override public long getSeed() { return server.getWorldSeed(); }
    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }
    public StructureTemplateManager getStructureManager() { return server.getStructureManager(); }

    public DimensionDataStorage getDataStorage() {
        if (dataStorage == null) {
            var key = dimension().location();
            String dir = dimension() == OVERWORLD ? "data" : "dimensions/" + key.getNamespace() + "/" + key.getPath() + "/data";
            dataStorage = new DimensionDataStorage(server.getWorldPath(LevelResource.ROOT).resolve(dir), registryAccess());
        }
        return dataStorage;
    }
    public void save() {
        if (!noSave && dataStorage != null) dataStorage.save();
    }

    public void tick() {
        gameTime++;
        for (Entity e : entities) if (!e.isRemoved()) e.tick();
    }

    public static boolean isInSpawnableBounds(BlockPos pos) { return Math.abs(pos.getX()) < 30000000 && Math.abs(pos.getZ()) < 30000000 && pos.getY() >= -20000000 && pos.getY() < 20000000; }
    public BlockPos getSharedSpawnPos() { return spawnPos; }
    public float getSharedSpawnAngle() { return spawnAngle; }
    public void setDefaultSpawnPos(BlockPos pos, float angle) { spawnPos = pos.immutable(); spawnAngle = angle; }

    public void getChunk(int x, int z) {}
    public boolean setChunkForced(int x, int z, boolean forced) {
        long key = ChunkPos.asLong(x, z);
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }
    public boolean areEntitiesLoaded(long chunkPos) { return true; }
    public boolean isPositionEntityTicking(BlockPos pos) { return true; }

    @Override public List<ServerPlayer> players() { return getEntitiesOfClass(ServerPlayer.class, null); }
    public Iterable<Entity> getAllEntities() { return entities; }
    public Entity getEntity(UUID id) {
        for (Entity e : entities) if (e.getUUID().equals(id)) return e;
        return null;
    }

    @Override public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) return false;
        startTracking(entity);
        return true;
    }
    // Adds a player joining or changing to this level (EntityJoinLevelEvent as the real addPlayer posts).
    public void addPlayer(ServerPlayer player) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(player, this)).isCanceled()) return;
        entities.add(player);
        startTracking(player);
    }
    private void startTracking(Entity entity) {
        for (Entity e : entities) {
            if (e == entity) continue;
            if (e instanceof ServerPlayer p) NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(p, entity));
            if (entity instanceof ServerPlayer p) NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(p, e));
        }
    }
}
