// Stand-in for Minecraft 1.21.1's StructureTemplatePool (referenced by id; world generation is not rebuilt).
package net.minecraft.world.level.levelgen.structure.pools;

import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public record StructureTemplatePool(ResourceLocation id) {
    public static final Codec<Holder<StructureTemplatePool>> CODEC =
            Codec.of(j -> Holder.direct(new StructureTemplatePool(ResourceLocation.parse(j.getAsString()))),
                    h -> new JsonPrimitive(h.value().id().toString()));
}
