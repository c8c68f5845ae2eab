// Stand-in for Minecraft 1.21.1's HeightProvider (a constant height): only the members this mod calls.
package net.minecraft.world.level.levelgen.heightproviders;

import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

public interface HeightProvider {
    /**
     * Only constant heights exist here; Minecraft also samples random ones.
     */
    Codec<HeightProvider> CODEC = Codec.of(j -> constant(j.getAsInt()), h -> new JsonPrimitive(h.sample(null, null)));

    int sample(RandomSource random, WorldGenerationContext context);

    static HeightProvider constant(int y) {
        return (random, context) -> y;
    }
}
