// Stand-in for RCT's TrainerManager: player progress (saved as rctmod_players in the overworld) and trainer mob data.
package com.gitlab.srcmc.rctmod.api.service;

import com.gitlab.srcmc.rctapi.api.util.Text;
import com.gitlab.srcmc.rctmod.api.data.pack.TrainerMobData;
import com.gitlab.srcmc.rctmod.api.data.save.TrainerPlayerData;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;

public class TrainerManager {
    private static final class Store extends SavedData {
        final Map<UUID, TrainerPlayerData> players = new HashMap<>();

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
            players.forEach((id, data) -> tag.put(id.toString(), data.save()));
            return tag;
        }

        static Store load(CompoundTag tag, HolderLookup.Provider lookup) {
            Store store = new Store();
            tag.getAllKeys().forEach(k -> store.players.put(UUID.fromString(k), new TrainerPlayerData(store, tag.getCompound(k))));
            return store;
        }
    }

    public TrainerPlayerData getData(Player player) {
        Store store = player.getServer().overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(Store::new, Store::load, DataFixTypes.LEVEL), "rctmod_players");
        return store.players.computeIfAbsent(player.getUUID(), id -> new TrainerPlayerData(store, new CompoundTag()));
    }

    // Dialogue from data/rctmod/mobs/trainers/single/<id>.json ("dialog": {context: [lines]}), if the data has one.
    public TrainerMobData getData(TrainerMob mob) {
        Map<String, Text[]> dialog = new HashMap<>();
        mob.getServer().getResourceManager().getResource(ResourceLocation.fromNamespaceAndPath("rctmod", "mobs/trainers/single/" + mob.getTrainerId() + ".json")).ifPresent(res -> {
            try (Reader reader = res.openAsReader()) {
                var d = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("dialog");
                if (d != null) d.entrySet().forEach(e -> dialog.put(e.getKey(), e.getValue().getAsJsonArray().asList().stream().map(l -> new Text(l.getAsString())).toArray(Text[]::new)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return new TrainerMobData(dialog);
    }
}
