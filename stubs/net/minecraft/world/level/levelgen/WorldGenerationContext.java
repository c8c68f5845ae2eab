// Stand-in for Minecraft 1.21.1's WorldGenerationContext: only the members this mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;

public record WorldGenerationContext(ChunkGenerator generator, LevelHeightAccessor level) {
}
