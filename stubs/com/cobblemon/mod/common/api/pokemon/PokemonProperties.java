// Stand-in for Cobblemon's PokemonProperties: parses "species key=value ..." and builds Pokémon and their entities.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.api.properties.CustomPokemonProperty;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.pokemon.properties.FlagProperty;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class PokemonProperties {
    public static final Companion Companion = new Companion();
    private String species;
    private Integer level;
    private Float scaleModifier;
    private final Set<String> aspects = new LinkedHashSet<>();
    private List<CustomPokemonProperty> customProperties = new ArrayList<>();

    public static final class Companion {
        public PokemonProperties parse(String text) {
            PokemonProperties props = new PokemonProperties();
            for (String token : text.trim().split("\\s+")) {
                if (token.isEmpty()) continue;
                int eq = token.indexOf('=');
                String key = (eq < 0 ? token : token.substring(0, eq)).toLowerCase();
                String value = eq < 0 ? null : token.substring(eq + 1);
                switch (key) {
                    case "species" -> props.species = value;
                    case "level", "lvl" -> props.level = Integer.parseInt(value);
                    case "scale_modifier", "scale" -> props.scaleModifier = Float.parseFloat(value);
                    case "aspect", "aspects" -> props.aspects.addAll(List.of(value.split(",")));
                    case "shiny", "alpha" -> {
                        if (!"false".equals(value)) props.aspects.add(key);
                    }
                    case "uncatchable", "unbattleable" -> props.customProperties.add(new FlagProperty(key, "false".equals(value)));
                    default -> {
                        // Keys with values that Cobblemon parses, such as nature or gender, throw
                        // here.
                        if (value != null) throw new IllegalArgumentException("Unknown property " + key);
                        if (props.species == null && speciesOf(token) != null) props.species = token;
                        else props.aspects.add(token);
                    }
                }
            }
            return props;
        }
    }

    private static Species speciesOf(String name) {
        ResourceLocation id = ResourceLocation.tryParse(name.contains(":") ? name : "cobblemon:" + name.toLowerCase());
        return id == null ? null : PokemonSpecies.getByIdentifier(id);
    }

    public String getSpecies() { return species; }
    public List<CustomPokemonProperty> getCustomProperties() { return customProperties; }
    public void setCustomProperties(List<CustomPokemonProperty> customProperties) { this.customProperties = customProperties; }

    public Pokemon create() {
        Pokemon pokemon = new Pokemon();
        Species s = species == null ? null : speciesOf(species);
        if (s == null) throw new IllegalArgumentException("Unknown species " + species);
        pokemon.setSpecies(s);
        if (level != null) pokemon.setLevel(level);
        if (scaleModifier != null) pokemon.setScaleModifier(scaleModifier);
        pokemon.getAspects().addAll(aspects);
        customProperties.forEach(p -> p.apply(pokemon));
        return pokemon;
    }

    public PokemonEntity createEntity(Level level) { return new PokemonEntity(level, create()); }

    public void applyCustomProperties(PokemonEntity entity) { customProperties.forEach(p -> p.apply(entity)); }
}
