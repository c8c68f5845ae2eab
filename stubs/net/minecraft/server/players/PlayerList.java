// Stand-in for Minecraft 1.21.1's PlayerList: only the members this mod calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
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
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
    public List<ServerPlayer> getPlayers() { return players; }
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    private Path dataFile(ServerPlayer player) {
        return server.getWorldPath(new LevelResource("playerdata")).resolve(player.getUUID() + ".dat");
    }

    public void save(ServerPlayer player) {
        try {
            Files.createDirectories(dataFile(player).getParent());
            NbtIo.writeCompressed(player.savePlayerData(), dataFile(player));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * This loads saved data and fires the join events but sends the client nothing; the game's
     * version also takes the connection and sends the login packets.
     */
    public void placeNewPlayer(ServerPlayer player) {
        server.getProfileCache().add(player.getGameProfile());
        try {
            if (Files.exists(dataFile(player))) player.loadPlayerData(NbtIo.readCompressed(dataFile(player), NbtAccounter.unlimitedHeap()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        players.add(player);
        player.serverLevel().addPlayer(player);
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, player));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
    }

    public ServerPlayer respawn(ServerPlayer old, boolean keepEverything) {
        players.remove(old);
        old.serverLevel().removeEntity(old);
        ServerLevel level = server.getLevel(old.getRespawnDimension());
        BlockPos pos = old.getRespawnPosition();
        // Only a missing dimension or position falls back to world spawn here; the game also
        // checks that the bed or respawn anchor still allows respawning.
        if (level == null || pos == null) {
            level = server.overworld();
            pos = level.getSharedSpawnPos();
        }
        ServerPlayer player = new ServerPlayer(server, level, old.getGameProfile());
        player.connection = old.connection;
        player.connection.player = player;
        player.setId(old.getId());
        player.received.addAll(old.received);
        player.receivedPayloads.addAll(old.receivedPayloads);
        player.setGameMode(old.gameMode.getGameModeForPlayer());
        player.restoreFrom(old, keepEverything);
        player.copyRespawnPosition(old);
        old.getTags().forEach(player::addTag);
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, old.getRespawnAngle(), 0);
        level.addPlayer(player);
        players.add(player);
        return player;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : players) p.sendSystemMessage(message, overlay);
    }

    /**
     * Operators are kept only in memory and without a permission level here; the game stores them
     * with a level in its saved operator list.
     */
    public void op(GameProfile profile) { ops.add(profile.getId()); }
    public boolean isOp(GameProfile profile) { return ops.contains(profile.getId()); }
}
