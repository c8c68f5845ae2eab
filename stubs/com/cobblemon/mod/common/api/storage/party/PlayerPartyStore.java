// Stand-in for Cobblemon's PlayerPartyStore: a player's six party slots, kept in a JSON file of the world.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class PlayerPartyStore {
    private final Pokemon[] slots = new Pokemon[6];
    private final Path file;

    public PlayerPartyStore(Path file) {
        this.file = file;
        try {
            if (Files.exists(file)) {
                JsonArray array = JsonParser.parseString(Files.readString(file)).getAsJsonArray();
                for (int i = 0; i < slots.length; i++) {
                    if (!array.get(i).isJsonNull()) (slots[i] = Pokemon.loadFromJSON(array.get(i).getAsJsonObject())).store = this;
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Pokemon get(int slot) { return slot >= 0 && slot < slots.length ? slots[slot] : null; }

    public boolean add(Pokemon pokemon) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = pokemon;
                pokemon.store = this;
                save();
                return true;
            }
        }
        return false;
    }

    public void save() {
        JsonArray array = new JsonArray();
        for (Pokemon p : slots) array.add(p == null ? JsonNull.INSTANCE : p.saveToJSON());
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, array.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
