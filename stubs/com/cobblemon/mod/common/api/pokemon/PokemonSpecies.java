// Stand-in for Cobblemon's PokemonSpecies registry: the species this project names (starters and a few others).
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityDimensions;

public final class PokemonSpecies {
    /**
     * Only the species listed below exist, each with fixed sizes, whereas Cobblemon loads its
     * species from data files.
     */
    private static final Map<ResourceLocation, Species> SPECIES = new LinkedHashMap<>();

    static {
        // name baseScale width height [form aspects...]
        for (String line : ("bulbasaur 1 0.8 0.8,charmander 1 0.6 0.9,squirtle 1 0.6 0.8,chikorita 1 0.7 0.9,"
                + "cyndaquil 1 0.6 0.6,totodile 1 0.6 0.8,treecko 1 0.6 0.7,torchic 1 0.5 0.6,mudkip 1 0.6 0.6,"
                + "turtwig 1 0.6 0.6,chimchar 1 0.6 0.7,piplup 1 0.5 0.6,snivy 1 0.6 0.8,tepig 1 0.6 0.7,"
                + "oshawott 1 0.5 0.7,chespin 1 0.6 0.6,fennekin 1 0.6 0.6,froakie 1 0.6 0.5,rowlet 1 0.5 0.5,"
                + "litten 1 0.6 0.6,popplio 1 0.6 0.6,grookey 1 0.5 0.5,scorbunny 1 0.5 0.6,sobble 1 0.5 0.6,"
                + "sprigatito 1 0.6 0.6,fuecoco 1 0.6 0.6,quaxly 1 0.5 0.7,pikachu 1 0.6 0.6,eevee 1 0.6 0.6,"
                + "meowth 1 0.6 0.7 alolan galarian,aerodactyl 1.2 2.2 1.8").split(",")) {
            String[] p = line.split(" ");
            float scale = Float.parseFloat(p[1]);
            EntityDimensions box = EntityDimensions.scalable(Float.parseFloat(p[2]), Float.parseFloat(p[3]));
            List<FormData> forms = new ArrayList<>();
            // Extra forms reuse the base scale and box, where Cobblemon forms can have their own.
            for (int i = 4; i < p.length; i++) forms.add(new FormData(p[i], scale, box));
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("cobblemon", p[0]);
            SPECIES.put(id, new Species(id, new FormData("normal", scale, box), forms));
        }
    }

    private PokemonSpecies() {}

    public static Species getByIdentifier(ResourceLocation id) { return SPECIES.get(id); }

    public static Species getByName(String name) { return getByIdentifier(ResourceLocation.fromNamespaceAndPath("cobblemon", name)); }
}
