// Stand-in for Cobblemon's Pokemon: species, level, aspects (which pick the form), scale and custom properties, saved as JSON.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.properties.CustomPokemonProperty;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class Pokemon {
    private UUID uuid = UUID.randomUUID();
    private Species species = PokemonSpecies.getByName("bulbasaur");
    private int level = 1;
    private float scaleModifier = 1.0F;
    private final Set<String> aspects = new LinkedHashSet<>();
    private final List<CustomPokemonProperty> customProperties = new ArrayList<>();
    public PlayerPartyStore store;

    public UUID getUuid() { return uuid; }
    public Species getSpecies() { return species; }
    public void setSpecies(Species species) { this.species = species; changed(); }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = Math.max(1, Math.min(100, level)); changed(); }
    public Set<String> getAspects() { return aspects; }
    public boolean isAlpha() { return aspects.contains("alpha"); }
    public List<CustomPokemonProperty> getCustomProperties() { return customProperties; }
    public float getScaleModifier() { return scaleModifier; }

    public void setScaleModifier(float scale) {
        scaleModifier = scale;
        changed();
    }

    // Alphas are drawn half again as large as their modifier says.
    public float getEffectiveScale() { return scaleModifier * (isAlpha() ? 1.5F : 1.0F); }

    /**
     * In this stub every change writes the owning party's whole file at once; Cobblemon instead
     * marks the store as changed and saves it on its periodic save interval.
     */
    private void changed() {
        if (store != null) store.save();
    }

    public JsonObject saveToJSON() {
        JsonObject json = new JsonObject();
        json.addProperty("uuid", uuid.toString());
        json.addProperty("species", species.getResourceIdentifier().toString());
        json.addProperty("level", level);
        json.addProperty("scaleModifier", scaleModifier);
        JsonArray a = new JsonArray();
        aspects.forEach(a::add);
        json.add("aspects", a);
        JsonArray c = new JsonArray();
        customProperties.forEach(p -> c.add(p.asString()));
        json.add("customProperties", c);
        return json;
    }

    public static Pokemon loadFromJSON(JsonObject json) {
        Pokemon p = new Pokemon();
        p.uuid = UUID.fromString(json.get("uuid").getAsString());
        p.species = PokemonSpecies.getByIdentifier(ResourceLocation.parse(json.get("species").getAsString()));
        p.level = json.get("level").getAsInt();
        p.scaleModifier = json.get("scaleModifier").getAsFloat();
        json.getAsJsonArray("aspects").forEach(e -> p.aspects.add(e.getAsString()));
        json.getAsJsonArray("customProperties").forEach(e ->
                p.customProperties.addAll(PokemonProperties.Companion.parse(e.getAsString()).getCustomProperties()));
        return p;
    }
}
