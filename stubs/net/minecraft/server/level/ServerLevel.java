// Stand-in for Minecraft 1.21.1's ServerLevel: only the members this mod calls.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Keeps a dimension's blocks in one blocks.dat in its folder. The file is loaded on construction
 * and written by save, together with the lazily created data storage. tick advances game time and
 * ticks each entity that has not been removed.
 */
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
        loadBlocks();
    }

    // The level's folder: the world folder for the overworld, dimensions/<ns>/<path> for the others.
    private Path folder() {
        var key = dimension().location();
        Path root = server.getWorldPath(LevelResource.ROOT);
        return dimension() == OVERWORLD ? root : root.resolve("dimensions/" + key.getNamespace() + "/" + key.getPath());
    }

    // Blocks are kept in <folder>/blocks.dat: a palette of states and, per position, its palette index.
    private void loadBlocks() {
        Path file = folder().resolve("blocks.dat");
        if (!Files.exists(file)) return;
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            ListTag palette = tag.getList("palette", Tag.TAG_COMPOUND);
            long[] positions = tag.getLongArray("positions");
            int[] states = tag.getIntArray("states");
            for (int i = 0; i < positions.length; i++) blocks.put(positions[i], NbtUtils.readBlockState(palette.getCompound(states[i])));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void saveBlocks() throws IOException {
        List<BlockState> palette = new ArrayList<>();
        long[] positions = new long[blocks.size()];
        int[] states = new int[blocks.size()];
        int i = 0;
        for (var e : blocks.entrySet()) {
            int index = palette.indexOf(e.getValue());
            if (index < 0) {
                index = palette.size();
                palette.add(e.getValue());
            }
            positions[i] = e.getKey();
            states[i++] = index;
        }
        ListTag paletteTag = new ListTag();
        palette.forEach(state -> paletteTag.add(NbtUtils.writeBlockState(state)));
        CompoundTag tag = new CompoundTag();
        tag.put("palette", paletteTag);
        tag.put("positions", new LongArrayTag(positions));
        tag.put("states", new IntArrayTag(states));
        Files.createDirectories(folder());
        NbtIo.writeCompressed(tag, folder().resolve("blocks.dat"));
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    @Override public long getSeed() { return server.getWorldSeed(); }
    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }
    public StructureTemplateManager getStructureManager() { return server.getStructureManager(); }

    public DimensionDataStorage getDataStorage() {
        if (dataStorage == null) {
            dataStorage = new DimensionDataStorage(folder().resolve("data"), registryAccess());
        }
        return dataStorage;
    }
    public void save() {
        if (noSave) return;
        if (dataStorage != null) dataStorage.save();
        try {
            saveBlocks();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void tick() {
        gameTime++;
        for (Entity e : entities) if (!e.isRemoved()) e.tick();
    }

    public static boolean isInSpawnableBounds(BlockPos pos) { return Math.abs(pos.getX()) < 30000000 && Math.abs(pos.getZ()) < 30000000 && pos.getY() >= -20000000 && pos.getY() < 20000000; }
    public BlockPos getSharedSpawnPos() { return spawnPos; }
    public float getSharedSpawnAngle() { return spawnAngle; }
    public void setDefaultSpawnPos(BlockPos pos, float angle) { spawnPos = pos.immutable(); spawnAngle = angle; }

    /**
     * Does nothing in this stub, unlike Minecraft, which loads or generates the chunk and returns
     * it.
     */
    public void getChunk(int x, int z) {}
    public boolean setChunkForced(int x, int z, boolean forced) {
        long key = ChunkPos.asLong(x, z);
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }
    /**
     * Always true in this stub, whereas Minecraft's answer depends on which chunks and entities
     * are actually loaded and ticking.
     */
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
    /**
     * Every entity in the level starts tracking every other here, whatever the distance, while
     * Minecraft tracks only within each entity type's range.
     */
    private void startTracking(Entity entity) {
        for (Entity e : entities) {
            if (e == entity) continue;
            if (e instanceof ServerPlayer p) NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(p, entity));
            if (entity instanceof ServerPlayer p) NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(p, e));
        }
    }
}
