/*
 * Places and checks an arena structure in a server level at an anchor position, using the sponge
 * schematic that the arena type names. placePreview writes the schematic and then verifies the
 * exit block. ensurePlaced first reuses a placement that ArenaSavedData records as prepared,
 * provided its structural checkpoint still matches; otherwise it loads every chunk under the
 * schematic bounds and places the arena again. forceRebuild runs a REPLACE block operation to
 * completion inside a single call. The successful paths mark the type and slot as prepared in the
 * saved data. The exit block's positions come from the schematic when it contains that block;
 * otherwise a fallback spot 8 blocks toward negative x from the anchor is used.
 */
package net.alrinix.crcore.arena;

import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.slf4j.Logger;

// Places the typed arena schematic (never generating fallback blocks) and repairs the exit block.
public final class ArenaTemplatePlacer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ARENA_TEMPLATE_LOG_PREFIX = "[CRCore][ArenaTemplate]";
    /**
     * The string form of this id is what blockOffsets is queried with to find the exit positions
     * inside a schematic, and it is also the registry lookup key.
     */
    private static final ResourceLocation ARENA_EXIT_BLOCK_ID = ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "arena_exit_block");
    /**
     * In Minecraft block flags, 18 is 2 plus 16: the change is sent to clients and neighbour shape
     * updates are skipped.
     */
    private static final int PLACEMENT_FLAGS = 18;
    /**
     * isFallbackArenaPresent treats this block on the floor under the anchor as the center marker.
     */
    private static final Block EXPECTED_FALLBACK_CENTER_BLOCK = Blocks.SEA_LANTERN;
    private static final int DEFAULT_ARENA_RADIUS = 9;
    /**
     * The floor sits one block below the anchor, so a center floor is anchor plus (0, -1, 0).
     */
    private static final int FLOOR_Y_OFFSET = -1;
    /**
     * Runs shorter than this are logged only when trace logging is on.
     */
    private static final long DEBUG_DURATION_LOG_THRESHOLD_MS = 10;

    private ArenaTemplatePlacer() {
    }

    /**
     * Returns whether the schematic was placed. A failed exit check only logs a warning and does
     * not change the result.
     */
    public static boolean placePreview(ServerLevel level, BlockPos anchor, ArenaType arenaType) {
        long startedAt = System.nanoTime();
        boolean placed = placeSchematic(level, anchor, arenaType);
        // Because of short-circuit evaluation, the exit block is checked or repaired only after a
        // successful placement.
        if (placed && !ensureArenaExitBlock(level, anchor, arenaType)) {
            LOGGER.warn("{} Arena exit needs repair for type={} at anchor={}", ARENA_TEMPLATE_LOG_PREFIX, arenaType, anchor);
        }
        if (!placed) {
            LOGGER.warn("{} No valid template/schematic found for type={} at anchor={}; refusing to generate fallback blocks", ARENA_TEMPLATE_LOG_PREFIX, arenaType, anchor);
        }
        logPlacementDuration("placePreview", startedAt, level, anchor, arenaType);
        return placed;
    }

    /**
     * Returns false for any null argument. Returns true when an existing placement is reused or a
     * new placement succeeds.
     */
    public static boolean ensurePlaced(ServerLevel level, BlockPos anchor, ArenaType arenaType, int slotIndex, ArenaSavedData data) {
        if (level == null || anchor == null || arenaType == null || data == null) {
            return false;
        }
        long startedAt = System.nanoTime();
        // A value of 0 or more counts as an existing prepared record. A negative value goes
        // straight to full placement.
        int preparedVersion = data.preparedArenaTypeVersion(arenaType, slotIndex);
        if (preparedVersion >= 0) {
            // Checkpoint reads need loaded chunks. If they cannot be loaded, the method returns
            // false without placing anything, rather than rebuilding.
            if (!ensureValidationChunksLoaded(level, anchor, arenaType)) {
                return false;
            }
            // On a checkpoint match, the slot is marked prepared again and no blocks are written.
            if (SpongeSchematicPlacer.hasStructuralCheckpoint(level, anchor, arenaType.schematicResourcePath())) {
                data.markArenaTypePrepared(arenaType, slotIndex);
                LOGGER.trace("{} Reusing prepared placement for type={} slot={} anchor={} preparedVersion={}", ARENA_TEMPLATE_LOG_PREFIX, arenaType, slotIndex, anchor, preparedVersion);
                return true;
            }
            LOGGER.info("{} Prepared arena blocks are absent for type={} slot={}; regenerating its schematic", ARENA_TEMPLATE_LOG_PREFIX, arenaType, slotIndex);
        }
        // Every chunk under the schematic bounds must be present before blocks are written. A load
        // failure aborts before any placement.
        if (!ensurePlacementAreaLoaded(level, anchor, arenaType)) {
            return false;
        }
        // These two probes only feed the log line below. They do not decide whether placement
        // happens.
        boolean arenaPresent = isArenaStillPresent(level, anchor, arenaType);
        boolean fallbackPresent = isFallbackArenaPresent(level, anchor, arenaType);
        LOGGER.info("{} Preparing or repairing missing blocks for type={} slot={} anchor={} preparedVersion={} targetVersion={} arenaPresent={} fallbackPresent={}", ARENA_TEMPLATE_LOG_PREFIX, arenaType, slotIndex, anchor, preparedVersion, arenaType.placementVersion(), arenaPresent, fallbackPresent);
        if (!placePreview(level, anchor, arenaType)) {
            return false;
        }
        // The slot is marked only after placePreview succeeds, so a failed placement leaves the
        // saved data unchanged.
        data.markArenaTypePrepared(arenaType, slotIndex);
        logPlacementDuration("ensurePlaced", startedAt, level, anchor, arenaType);
        return true;
    }

    /**
     * Skips the prepared-record and checkpoint shortcut and always replaces the blocks. On success
     * it returns true even when the exit block could not be fixed.
     */
    public static boolean forceRebuild(ServerLevel level, BlockPos anchor, ArenaType arenaType, int slotIndex, ArenaSavedData data) {
        long startedAt = System.nanoTime();
        if (level == null || anchor == null || arenaType == null || data == null) {
            return false;
        }
        if (!ensurePlacementAreaLoaded(level, anchor, arenaType)) {
            return false;
        }
        LOGGER.info("{} Force rebuilding arena placement for type={} slot={} anchor={} targetVersion={}", ARENA_TEMPLATE_LOG_PREFIX, arenaType, slotIndex, anchor, arenaType.placementVersion());
        SpongeSchematicPlacer.BlockOperation operation = SpongeSchematicPlacer.beginOperation(level, anchor, arenaType.schematicResourcePath(), SpongeSchematicPlacer.OperationMode.REPLACE);
        // A null operation, returned when beginOperation cannot start, ends the rebuild with
        // false.
        if (operation == null) {
            return false;
        }
        // Each advance call gets an unbounded budget, and the loop repeats until the operation
        // reports completion. The whole rebuild therefore runs synchronously on the calling
        // thread.
        while (!operation.isComplete()) {
            operation.advance(level, Integer.MAX_VALUE);
        }
        if (!operation.succeeded()) {
            LOGGER.error("{} Schematic replacement failed for type={} slot={} errors={}", ARENA_TEMPLATE_LOG_PREFIX, arenaType, slotIndex, operation.mismatches());
            return false;
        } else if (!ensureArenaExitBlock(level, anchor, arenaType)) {
            LOGGER.warn("{} Arena exit needs repair for type={} at anchor={}", ARENA_TEMPLATE_LOG_PREFIX, arenaType, anchor);
            data.markArenaTypePrepared(arenaType, slotIndex);
            logPlacementDuration("forceRebuild", startedAt, level, anchor, arenaType);
            return true;
        } else {
            data.markArenaTypePrepared(arenaType, slotIndex);
            logPlacementDuration("forceRebuild", startedAt, level, anchor, arenaType);
            return true;
        }
    }

    public static boolean ensureFootprintLoaded(ServerLevel level, BlockPos anchor, ArenaType arenaType) {
        return ensurePlacementAreaLoaded(level, anchor, arenaType);
    }

    /**
     * Loads only the chunks needed for validation: checkpoint chunks, every exit position, and the
     * floor blocks under the center and both spawns. It does not load the whole footprint.
     */
    public static boolean ensureValidationChunksLoaded(ServerLevel level, BlockPos anchor, ArenaType arenaType) {
        if (level == null || anchor == null || arenaType == null) {
            return false;
        }
        try {
            if (!SpongeSchematicPlacer.ensureCheckpointChunksLoaded(level, anchor, arenaType.schematicResourcePath())) {
                return false;
            }
            List<BlockPos> exitOffsets = SpongeSchematicPlacer.blockOffsets(arenaType.schematicResourcePath(), ARENA_EXIT_BLOCK_ID.toString());
            // A null offset list is treated as a failure, while an empty list selects the fallback
            // exit layout.
            if (exitOffsets == null) {
                return false;
            }
            BlockPos centerFloorPos = anchor.offset(0, FLOOR_Y_OFFSET, 0);
            BlockPos playerSpawnFloorPos = anchor.offset(arenaType.playerSpawnOffset()).below();
            BlockPos trainerSpawnFloorPos = anchor.offset(arenaType.trainerSpawnOffset()).below();
            if (!exitOffsets.isEmpty()) {
                for (BlockPos exitOffset : exitOffsets) {
                    if (!loadValidationChunk(level, anchor.offset(exitOffset))) {
                        return false;
                    }
                }
                return loadValidationChunk(level, centerFloorPos) && loadValidationChunk(level, playerSpawnFloorPos) && loadValidationChunk(level, trainerSpawnFloorPos);
            }
            // Example: with the anchor at (100, 64, 0), the fallback exit is checked at (92, 64,
            // 0) and its supporting block at (92, 63, 0).
            BlockPos fallbackExitPos = anchor.offset(-8, 0, 0);
            if (loadValidationChunk(level, fallbackExitPos) && loadValidationChunk(level, fallbackExitPos.below())) {
                return loadValidationChunk(level, centerFloorPos) && loadValidationChunk(level, playerSpawnFloorPos) && loadValidationChunk(level, trainerSpawnFloorPos);
            }
            return false;
        } catch (RuntimeException exception) {
            LOGGER.warn("{} Could not load arena validation chunks for type={} anchor={}", ARENA_TEMPLATE_LOG_PREFIX, arenaType, anchor, exception);
            return false;
        }
    }

    /**
     * Returns null when the anchor or type is null. ensurePlacementAreaLoaded treats that null as
     * failure.
     */
    public static BoundingBox footprint(BlockPos anchor, ArenaType arenaType) {
        if (anchor == null || arenaType == null) {
            return null;
        }
        return SpongeSchematicPlacer.bounds(anchor, arenaType.schematicResourcePath());
    }

    public static boolean validateCheckpoints(ServerLevel level, BlockPos anchor, ArenaType arenaType) {
        if (level == null || anchor == null || arenaType == null) {
            return false;
        }
        return SpongeSchematicPlacer.matchesCheckpoints(level, anchor, arenaType.schematicResourcePath());
    }

    /**
     * Returns true only when the exit block is correct. Schematic exits are verified after any
     * stray exit block at the old fallback spot is cleared; otherwise the fallback exit is placed
     * if needed.
     */
    public static boolean ensureArenaExitBlock(ServerLevel level, BlockPos anchor, ArenaType arenaType) {
        if (level == null || anchor == null || arenaType == null) {
            return false;
        }
        Block exitBlock = BuiltInRegistries.BLOCK.get(ARENA_EXIT_BLOCK_ID);
        // The block registry returns air for an unregistered id, so air here means the exit block
        // is not registered and nothing can be checked.
        if (exitBlock == Blocks.AIR) {
            return false;
        }
        List<BlockPos> exitOffsets = SpongeSchematicPlacer.blockOffsets(arenaType.schematicResourcePath(), ARENA_EXIT_BLOCK_ID.toString());
        if (exitOffsets == null) {
            return false;
        }
        if (!exitOffsets.isEmpty()) {
            // The && means that if the stray block cannot be cleared, the schematic placements are
            // not checked and the result is false.
            return removeLegacyInjectedExitBlock(level, anchor, exitBlock, exitOffsets)
                    && SpongeSchematicPlacer.matchesSchematicBlockPlacements(level, anchor, exitBlock, exitOffsets);
        }
        return ensureFallbackExitBlock(level, anchor, exitBlock);
    }

    /**
     * A read-only version of ensureArenaExitBlock: it checks but never places or removes blocks.
     * It still loads the fallback chunk when needed.
     */
    public static boolean hasArenaExitBlock(ServerLevel level, BlockPos anchor, ArenaType arenaType) {
        if (level == null || anchor == null || arenaType == null) {
            return false;
        }
        Block exitBlock = BuiltInRegistries.BLOCK.get(ARENA_EXIT_BLOCK_ID);
        if (exitBlock == Blocks.AIR) {
            return false;
        }
        List<BlockPos> exitOffsets = SpongeSchematicPlacer.blockOffsets(arenaType.schematicResourcePath(), ARENA_EXIT_BLOCK_ID.toString());
        if (exitOffsets == null) {
            return false;
        }
        if (!exitOffsets.isEmpty()) {
            return SpongeSchematicPlacer.matchesSchematicBlockPlacements(level, anchor, exitBlock, exitOffsets);
        }
        BlockPos fallbackExitPos = anchor.offset(-8, 0, 0);
        return loadValidationChunk(level, fallbackExitPos) && level.getBlockState(fallbackExitPos).is(exitBlock);
    }

    private static boolean removeLegacyInjectedExitBlock(ServerLevel level, BlockPos anchor, Block exitBlock, List<BlockPos> schematicExitOffsets) {
        BlockPos legacyOffset = new BlockPos(-8, 0, 0);
        // If the schematic itself puts an exit at (-8, 0, 0), the block there is legitimate and
        // must stay.
        if (schematicExitOffsets.contains(legacyOffset)) {
            return true;
        }
        BlockPos legacyExitPos = anchor.offset(legacyOffset);
        if (!loadValidationChunk(level, legacyExitPos)) {
            return false;
        }
        // Anything other than an exit block at that position is left alone and counts as success.
        if (!level.getBlockState(legacyExitPos).is(exitBlock)) {
            return true;
        }
        // setBlock returns false when nothing changed, so the re-read accepts a position that is
        // already air.
        return level.setBlock(legacyExitPos, Blocks.AIR.defaultBlockState(), PLACEMENT_FLAGS) || level.getBlockState(legacyExitPos).isAir();
    }

    /**
     * Places the exit only into air that sits on a non-air block, so it never overwrites existing
     * blocks or floats in midair.
     */
    private static boolean ensureFallbackExitBlock(ServerLevel level, BlockPos anchor, Block exitBlock) {
        BlockPos exitPos = anchor.offset(-8, 0, 0);
        if (!level.isLoaded(exitPos)) {
            // Shifting right by 4 floor-divides by 16, so x = -1 maps to chunk -1 and x = 92 maps
            // to chunk 5.
            level.getChunk(exitPos.getX() >> 4, exitPos.getZ() >> 4);
        }
        BlockState current = level.getBlockState(exitPos);
        if (current.is(exitBlock)) {
            return true;
        }
        if (!current.isAir() || level.getBlockState(exitPos.below()).isAir()) {
            return false;
        }
        // The re-read covers a setBlock call that reports no change while the block is already in
        // place.
        return level.setBlock(exitPos, exitBlock.defaultBlockState(), PLACEMENT_FLAGS) || level.getBlockState(exitPos).is(exitBlock);
    }

    /**
     * Reads without loading chunks, so callers must load the spawn floor chunks first. Both spawn
     * floors must be non-air.
     */
    private static boolean isArenaStillPresent(ServerLevel level, BlockPos anchor, ArenaType arenaType) {
        BlockPos playerSpawnFloorPos = anchor.offset(arenaType.playerSpawnOffset()).below();
        BlockPos trainerSpawnFloorPos = anchor.offset(arenaType.trainerSpawnOffset()).below();
        return !level.getBlockState(playerSpawnFloorPos).isAir() && !level.getBlockState(trainerSpawnFloorPos).isAir();
    }

    /**
     * True when the center marker is present, or when the player spawn floor is solid and the exit
     * block is found. That last check can load the fallback exit chunk.
     */
    private static boolean isFallbackArenaPresent(ServerLevel level, BlockPos anchor, ArenaType arenaType) {
        int floorY = anchor.getY() - 1;
        BlockPos centerFloorPos = new BlockPos(anchor.getX(), floorY, anchor.getZ());
        BlockPos playerSpawnFloorPos = anchor.offset(arenaType.playerSpawnOffset()).below();
        boolean hasCenterMarker = level.getBlockState(centerFloorPos).is(EXPECTED_FALLBACK_CENTER_BLOCK);
        boolean hasPlayerSpawnFloor = !level.getBlockState(playerSpawnFloorPos).isAir();
        boolean hasExitBlock = hasArenaExitBlock(level, anchor, arenaType);
        return hasCenterMarker || (hasPlayerSpawnFloor && hasExitBlock);
    }

    /**
     * Places the structure template named by the type's templateId, not the schematic. Returns
     * false when the structure manager has no such template.
     */
    private static boolean placeTemplate(ServerLevel level, BlockPos anchor, ArenaType arenaType) {
        long startedAt = System.nanoTime();
        StructureTemplate template = level.getStructureManager().get(arenaType.templateId()).orElse(null);
        if (template == null) {
            return false;
        }
        // The infinite bounding box lets the whole template be written, and seeding from the level
        // seed gives the same random choices for the same world.
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setMirror(Mirror.NONE)
                .setRotation(Rotation.NONE)
                .setIgnoreEntities(true)
                .setKnownShape(true)
                .setBoundingBox(BoundingBox.infinite())
                .setRandom(RandomSource.create(level.getSeed()));
        boolean placed = template.placeInWorld(level, anchor, anchor, settings, level.getRandom(), PLACEMENT_FLAGS);
        logPlacementDuration("placeTemplate", startedAt, level, anchor, arenaType);
        return placed;
    }

    private static boolean placeSchematic(ServerLevel level, BlockPos anchor, ArenaType arenaType) {
        long startedAt = System.nanoTime();
        boolean placed = SpongeSchematicPlacer.place(level, anchor, arenaType.schematicResourcePath());
        logPlacementDuration("placeSchematic", startedAt, level, anchor, arenaType);
        return placed;
    }

    /**
     * Requires the center and spawn floor chunks to be loaded already, because it only tests
     * isLoaded. Then the spawn floors, the checkpoints and the exit block must all match.
     */
    private static boolean preparedPlacementStillValid(ServerLevel level, BlockPos anchor, ArenaType arenaType) {
        if (!placementValidationMarkersLoaded(level, anchor, arenaType)) {
            return false;
        }
        return isArenaStillPresent(level, anchor, arenaType)
                && SpongeSchematicPlacer.matchesCheckpoints(level, anchor, arenaType.schematicResourcePath())
                && hasArenaExitBlock(level, anchor, arenaType);
    }

    private static boolean placementValidationMarkersLoaded(ServerLevel level, BlockPos anchor, ArenaType arenaType) {
        if (level == null || anchor == null || arenaType == null) {
            return false;
        }
        int floorY = anchor.getY() - 1;
        BlockPos centerFloorPos = new BlockPos(anchor.getX(), floorY, anchor.getZ());
        BlockPos playerSpawnFloorPos = anchor.offset(arenaType.playerSpawnOffset()).below();
        BlockPos trainerSpawnFloorPos = anchor.offset(arenaType.trainerSpawnOffset()).below();
        return level.isLoaded(centerFloorPos) && level.isLoaded(playerSpawnFloorPos) && level.isLoaded(trainerSpawnFloorPos);
    }

    /**
     * Example: bounds from x = -17 to 15 give chunk columns floorDiv(-17, 16) = -2 through
     * floorDiv(15, 16) = 0, so three columns along x. floorDiv keeps negative coordinates in the
     * correct chunk, where plain division would round toward zero.
     */
    private static boolean ensurePlacementAreaLoaded(ServerLevel level, BlockPos anchor, ArenaType arenaType) {
        BoundingBox bounds = footprint(anchor, arenaType);
        if (level == null || bounds == null) {
            return false;
        }
        try {
            int minChunkX = Math.floorDiv(bounds.minX(), 16);
            int maxChunkX = Math.floorDiv(bounds.maxX(), 16);
            int minChunkZ = Math.floorDiv(bounds.minZ(), 16);
            int maxChunkZ = Math.floorDiv(bounds.maxZ(), 16);
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    // getChunk loads or generates each column synchronously. Any runtime failure
                    // is caught below and turned into false.
                    level.getChunk(chunkX, chunkZ);
                }
            }
            return true;
        } catch (RuntimeException exception) {
            LOGGER.warn("{} Could not load exact arena footprint for type={} anchor={}", ARENA_TEMPLATE_LOG_PREFIX, arenaType, anchor, exception);
            return false;
        }
    }

    /**
     * Loads the chunk holding pos if needed, then returns whether it is loaded now, so a load that
     * did not take effect reports false.
     */
    private static boolean loadValidationChunk(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) {
            level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        }
        return level.isLoaded(pos);
    }

    /**
     * Does nothing unless debug logging is on, so the timing math costs nothing in normal runs.
     */
    private static void logPlacementDuration(String operation, long startedAt, ServerLevel level, BlockPos anchor, ArenaType arenaType) {
        if (!LOGGER.isDebugEnabled()) {
            return;
        }
        // Example: 12,500,000 ns elapsed gives 12 ms through integer division, which meets the
        // threshold and is logged. A 4 ms run is logged only with trace logging on.
        long durationMs = (System.nanoTime() - startedAt) / 1000000;
        if (durationMs < DEBUG_DURATION_LOG_THRESHOLD_MS && !LOGGER.isTraceEnabled()) {
            return;
        }
        LOGGER.debug("{} {} completed in {} ms (type={}, anchor={}, dimension={})",
                ARENA_TEMPLATE_LOG_PREFIX,
                operation,
                durationMs,
                arenaType != null ? arenaType : "unknown",
                anchor,
                level.dimension().location());
    }
}
