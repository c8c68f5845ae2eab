// Stand-in for Minecraft 1.21.1's DimensionPadding: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.pools;

import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;

public record DimensionPadding(int bottom, int top) {
    public static final DimensionPadding ZERO = new DimensionPadding(0, 0);
    public static final Codec<DimensionPadding> CODEC =
            Codec.of(j -> new DimensionPadding(j.getAsInt(), j.getAsInt()), p -> new JsonPrimitive(p.bottom()));
}
