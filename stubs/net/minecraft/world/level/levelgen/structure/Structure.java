// Stand-in for Minecraft 1.21.1's Structure (world generation is not rebuilt): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.Optional;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(s -> s.settings);
    }

    public abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    public record StructureSettings(String step) {
        /**
         * Only the step is read, kept as text, and every other settings field, such as biomes, is
         * ignored here.
         */
        public static final MapCodec<StructureSettings> CODEC = MapCodec.of(
                o -> new StructureSettings(o.has("step") ? o.get("step").getAsString() : "surface_structures"),
                (s, o) -> o.addProperty("step", s.step()));
    }

    public record GenerationContext(ChunkGenerator chunkGenerator, RandomState randomState, RandomSource random, ChunkPos chunkPos,
            LevelHeightAccessor heightAccessor) {
    }

    public record GenerationStub(BlockPos position) {
    }
}
