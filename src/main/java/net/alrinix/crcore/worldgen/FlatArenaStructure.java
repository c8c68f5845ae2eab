/*
 * Places a jigsaw structure on the flattest dry ground near the chunk being generated.
 * findGenerationPoint asks findBestFlatSite to scan a grid of anchor points around the chunk's
 * minimum corner. At each anchor, evaluateSite samples surface heights across a fixed footprint,
 * rejects wet or steep spots and scores the rest. The winning site's median height plus a sampled
 * offset becomes the start position that JigsawPlacement builds the pool's pieces from.
 */
package net.alrinix.crcore.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.Optional;

import net.alrinix.crcore.neoforge.CRStructuresNeoForge;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pools.DimensionPadding;
import net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasLookup;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;

public final class FlatArenaStructure extends Structure {

    /**
     * Piece depth is limited to 0–30 and the distance from center to 1–128; padding and liquid
     * settings fall back to JigsawStructure's defaults when absent.
     */
    public static final MapCodec<FlatArenaStructure> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                            settingsCodec(instance),
                            StructureTemplatePool.CODEC.fieldOf("start_pool").forGetter(p -> p.startPool),
                            ResourceLocation.CODEC.optionalFieldOf("start_jigsaw_name").forGetter(p -> p.startJigsawName),
                            Codec.intRange(0, 30).fieldOf("size").forGetter(p -> p.size),
                            HeightProvider.CODEC.fieldOf("start_height").forGetter(p -> p.startHeight),
                            Codec.intRange(1, 128).fieldOf("max_distance_from_center").forGetter(p -> p.maxDistanceFromCenter),
                            DimensionPadding.CODEC.optionalFieldOf("dimension_padding", JigsawStructure.DEFAULT_DIMENSION_PADDING).forGetter(p -> p.dimensionPadding),
                            LiquidSettings.CODEC.optionalFieldOf("liquid_settings", JigsawStructure.DEFAULT_LIQUID_SETTINGS).forGetter(p -> p.liquidSettings)
                    )
                    .apply(instance, FlatArenaStructure::new)
    );

    /**
     * Footprint that evaluateSite samples, extending in +X and +Z from each anchor rather than
     * centered on it.
     */
    private static final int FOOTPRINT_X = 25;
    private static final int FOOTPRINT_Z = 21;
    /**
     * Offsets run from -64 to 64 in steps of 8, giving 17 by 17 = 289 candidate anchors per chunk;
     * SEARCH_STEP also serves as evaluateSite's early-reject height range.
     */
    private static final int SEARCH_RADIUS = 64;
    private static final int SEARCH_STEP = 8;
    /**
     * Stricter than evaluateSite's own cutoff of 8, so sites with a range of 5 to 8 survive the
     * search but are refused here.
     */
    private static final int MAX_HEIGHT_DELTA = 4;
    private static final int SAMPLE_GRID = 5;

    private final Holder<StructureTemplatePool> startPool;
    private final Optional<ResourceLocation> startJigsawName;
    private final int size;
    private final HeightProvider startHeight;
    private final int maxDistanceFromCenter;
    private final DimensionPadding dimensionPadding;
    private final LiquidSettings liquidSettings;

    public FlatArenaStructure(
            Structure.StructureSettings settings,
            Holder<StructureTemplatePool> startPool,
            Optional<ResourceLocation> startJigsawName,
            int size,
            HeightProvider startHeight,
            int maxDistanceFromCenter,
            DimensionPadding dimensionPadding,
            LiquidSettings liquidSettings
    ) {
        super(settings);
        this.startPool = startPool;
        this.startJigsawName = startJigsawName;
        this.size = size;
        this.startHeight = startHeight;
        this.maxDistanceFromCenter = maxDistanceFromCenter;
        this.dimensionPadding = dimensionPadding;
        this.liquidSettings = liquidSettings;
    }

    @Override
    public Optional<Structure.GenerationStub> findGenerationPoint(Structure.GenerationContext context) {
        FlatSite site = findBestFlatSite(context);
        // A null site means every anchor was rejected for water or steepness.
        if (site == null || site.heightDelta > MAX_HEIGHT_DELTA) {
            return Optional.empty();
        }

        int yOffset = this.startHeight.sample(
                context.random(),
                new WorldGenerationContext(context.chunkGenerator(), context.heightAccessor())
        );
        // The offset is added to the site's median surface, and no heightmap is passed to
        // addPieces, so this Y is used as given rather than re-projected onto the terrain.
        BlockPos start = new BlockPos(site.anchorX, site.medianSurfaceY + yOffset, site.anchorZ);

        return JigsawPlacement.addPieces(
                context,
                this.startPool,
                this.startJigsawName,
                this.size,
                start,
                false,
                Optional.empty(),
                this.maxDistanceFromCenter,
                PoolAliasLookup.EMPTY,
                this.dimensionPadding,
                this.liquidSettings
        );
    }

    /**
     * Returns the lowest-scoring site, or null if none qualify. On equal scores the first one
     * found is kept, scanning dz in the outer loop and dx in the inner loop.
     */
    private static FlatSite findBestFlatSite(Structure.GenerationContext context) {
        ChunkPos chunkPos = context.chunkPos();
        int baseX = chunkPos.getMinBlockX();
        int baseZ = chunkPos.getMinBlockZ();

        FlatSite best = null;
        for (int dz = -SEARCH_RADIUS; dz <= SEARCH_RADIUS; dz += SEARCH_STEP) {
            for (int dx = -SEARCH_RADIUS; dx <= SEARCH_RADIUS; dx += SEARCH_STEP) {
                int anchorX = baseX + dx;
                int anchorZ = baseZ + dz;
                FlatSite candidate = evaluateSite(context, anchorX, anchorZ, dx, dz);
                if (candidate == null) {
                    continue;
                }
                if (best == null || candidate.score < best.score) {
                    best = candidate;
                    // A zero height range can't be beaten on flatness, and it is accepted even if
                    // a closer anchor hasn't been checked yet.
                    if (best.heightDelta == 0) {
                        return best;
                    }
                }
            }
        }

        return best;
    }

    private static FlatSite evaluateSite(Structure.GenerationContext context, int anchorX, int anchorZ, int dx, int dz) {
        int[] heights = new int[SAMPLE_GRID * SAMPLE_GRID];
        int idx = 0;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;

        for (int gz = 0; gz < SAMPLE_GRID; gz++) {
            // With 5 samples, localZ takes the values 0, 5, 10, 15, 20 and localX takes 0, 6, 12,
            // 18, 24, so the grid spans both footprint edges.
            int localZ = Math.round((FOOTPRINT_Z - 1) * (gz / (float) (SAMPLE_GRID - 1)));
            for (int gx = 0; gx < SAMPLE_GRID; gx++) {
                int localX = Math.round((FOOTPRINT_X - 1) * (gx / (float) (SAMPLE_GRID - 1)));
                int worldX = anchorX + localX;
                int worldZ = anchorZ + localZ;

                int surfaceY = context.chunkGenerator().getFirstFreeHeight(
                        worldX,
                        worldZ,
                        Heightmap.Types.WORLD_SURFACE_WG,
                        context.heightAccessor(),
                        context.randomState()
                );
                int floorY = context.chunkGenerator().getFirstFreeHeight(
                        worldX,
                        worldZ,
                        Heightmap.Types.OCEAN_FLOOR_WG,
                        context.heightAccessor(),
                        context.randomState()
                );

                // WORLD_SURFACE_WG counts fluid while OCEAN_FLOOR_WG does not, so a gap of more
                // than one block means liquid stands above the ground there.
                if (surfaceY - floorY > 1) {
                    return null; // Try to keep the spawn on land, not the seabed.
                }

                heights[idx++] = surfaceY;
                min = Math.min(min, surfaceY);
                max = Math.max(max, surfaceY);

                if (max - min > SEARCH_STEP) {
                    return null; // Short-circuit to avoid expensive full scan on steep terrain.
                }
            }
        }

        // The array is only sorted after all 25 samples pass, so it is always full at this point;
        // index 12 is the true median.
        Arrays.sort(heights);
        int median = heights[heights.length / 2];
        int delta = max - min;
        long distanceSq = (long) dx * (long) dx + (long) dz * (long) dz;
        // The largest possible distanceSq is 64² + 64² = 8192, far below one million, so flatness
        // always dominates and distance only breaks ties. For example, delta 2 at the farthest
        // corner scores 2,008,192, which still beats delta 3 at the chunk corner with 3,000,000.
        long score = delta * 1_000_000L + distanceSq;
        return new FlatSite(anchorX, anchorZ, median, delta, score);
    }

    @Override
    public StructureType<?> type() {
        // Returns the type registered for this structure, which must match the one CODEC is
        // registered under.
        return CRStructuresNeoForge.FLAT_ARENA.get();
    }

    /**
     * Holds the anchor corner, the median surface Y, the max-minus-min height range and the
     * combined score, where lower is better.
     */
    private record FlatSite(int anchorX, int anchorZ, int medianSurfaceY, int heightDelta, long score) {
    }
}
