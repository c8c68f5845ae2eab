// Stand-in for Cobblemon's PokemonStoreManager: party stores and the player data file (<world>/cobblemonplayerdata/).
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public class PokemonStoreManager {
    private final Map<Path, PlayerPartyStore> parties = new HashMap<>();
    private MinecraftServer server;

    private static Path root(ServerPlayer player) { return player.getServer().getWorldPath(LevelResource.ROOT); }

    public PlayerPartyStore getParty(ServerPlayer player) {
        if (player.getServer() != server) {
            server = player.getServer();
            parties.clear();
        }
        return parties.computeIfAbsent(root(player).resolve("pokemon/playerpartystore/" + player.getUUID() + ".json"), PlayerPartyStore::new);
    }

    private static Path dataFile(ServerPlayer player) {
        String id = player.getUUID().toString();
        return root(player).resolve("cobblemonplayerdata/" + id.substring(0, 2) + "/" + id + ".json");
    }

    public JsonObject getPlayerData(ServerPlayer player) {
        try {
            Path file = dataFile(player);
            if (Files.exists(file)) return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            JsonObject json = new JsonObject();
            json.addProperty("uuid", player.getUUID().toString());
            json.addProperty("starterPrompted", false);
            json.addProperty("starterLocked", false);
            json.addProperty("starterSelected", false);
            return json;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void savePlayerData(ServerPlayer player, JsonObject json) {
        try {
            Path file = dataFile(player);
            Files.createDirectories(file.getParent());
            Files.writeString(file, json.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
