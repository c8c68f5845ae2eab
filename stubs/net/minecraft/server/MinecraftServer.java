// Stand-in for Minecraft 1.21.1's MinecraftServer: only the members this mod calls.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps a world folder's level.dat, the levels in creation order and a task queue. tickServer
 * drains the queue and then ticks each level. saveAll writes players, each level and its spawn
 * into level.dat, and the user cache.
 */
public class MinecraftServer implements CommandSource {
    // The running server (read by NeoForge's ServerLifecycleHooks).
    public static MinecraftServer current;
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final GameRules gameRules = new GameRules();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Thread serverThread = Thread.currentThread();
    private final ResourceManager resourceManager = new MultiPackResourceManager(PackType.SERVER_DATA);
    private final RegistryAccess.Frozen registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    private final RecipeManager recipeManager = new RecipeManager(registryAccess);
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    private final GameProfileCache profileCache;
    private final CompoundTag levelData;
    private int tickCount;
    private boolean running = true;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        current = this;
        try {
            Files.createDirectories(worldDir);
            Path dat = worldDir.resolve("level.dat");
            levelData = Files.exists(dat) ? NbtIo.readCompressed(dat, NbtAccounter.unlimitedHeap()) : new CompoundTag();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (!levelData.contains("Seed")) levelData.putLong("Seed", new java.util.Random().nextLong());
        profileCache = new GameProfileCache(worldDir.resolve("usercache.json"));
    }

    // Adds a dimension (the overworld first), restoring its spawn and time from level.dat.
    public ServerLevel createLevel(ResourceKey<Level> key) {
        ServerLevel level = new ServerLevel(this, key);
        CompoundTag tag = levelData.getCompound("Levels").getCompound(key.location().toString());
        if (tag.contains("SpawnY")) level.setDefaultSpawnPos(new BlockPos(tag.getInt("SpawnX"), tag.getInt("SpawnY"), tag.getInt("SpawnZ")), tag.getFloat("SpawnAngle"));
        levels.put(key, level);
        return level;
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public GameRules getGameRules() { return gameRules; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public RegistryAccess.Frozen registryAccess() { return registryAccess; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public StructureTemplateManager getStructureManager() { return structureManager; }
    public GameProfileCache getProfileCache() { return profileCache; }
    public WorldData getWorldData() { return () -> worldDir.toAbsolutePath().normalize().getFileName().toString(); }
    public long getWorldSeed() { return levelData.getLong("Seed"); }
    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.getId()).normalize(); }
    public int getTickCount() { return tickCount; }
    public boolean isDedicatedServer() { return true; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    /**
     * Gives only 4 or 0 in this stub, whereas Minecraft gives an operator the level from their ops
     * entry.
     */
    public int getProfilePermissions(GameProfile profile) { return playerList.isOp(profile) ? 4 : 0; }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        Vec3 pos = level == null ? Vec3.ZERO : Vec3.atLowerCornerOf(level.getSharedSpawnPos());
        return new CommandSourceStack(this, pos, Vec2.ZERO, level, 4, "Server", Component.literal("Server"), this, null);
    }
    /**
     * Prints to standard output with a console prefix in this stub, while Minecraft sends the
     * message to its logger.
     */
    @Override public void sendSystemMessage(Component message) { System.out.println("[console] " + message.getString()); }
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return true; }

    public void execute(Runnable task) { tasks.add(task); }

    // One server tick: the queued tasks, then every level and its entities.
    public void tickServer() {
        tickCount++;
        for (int n = tasks.size(); n > 0; n--) tasks.poll().run();
        for (ServerLevel level : levels.values()) level.tick();
    }

    public void saveAll() {
        playerList.getPlayers().forEach(playerList::save);
        CompoundTag all = new CompoundTag();
        for (ServerLevel level : levels.values()) {
            level.save();
            CompoundTag tag = new CompoundTag();
            BlockPos spawn = level.getSharedSpawnPos();
            tag.putInt("SpawnX", spawn.getX());
            tag.putInt("SpawnY", spawn.getY());
            tag.putInt("SpawnZ", spawn.getZ());
            tag.putFloat("SpawnAngle", level.getSharedSpawnAngle());
            all.put(level.dimension().location().toString(), tag);
        }
        levelData.put("Levels", all);
        try {
            NbtIo.writeCompressed(levelData, worldDir.resolve("level.dat"));
        } catch (IOException e) {
            LogUtils.getLogger().error("Could not save level.dat", e);
        }
        profileCache.save();
    }

    /**
     * In this stub it only clears running and saves; Minecraft's stopServer also closes the levels
     * and the network connections.
     */
    public void stopServer() {
        running = false;
        saveAll();
    }
}
