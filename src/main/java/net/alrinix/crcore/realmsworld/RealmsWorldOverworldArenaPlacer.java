/*
 * Places the cobblemonrealms ext_arena structure template in the overworld at a fixed column
 * derived from the realms default spawn, and finds it again by scanning that column for a row of
 * arena entry blocks. ensurePlaced places a fresh copy on the ground surface when none is found.
 * If the lowest copy found does not sit on the ground beneath it, every copy is cleared and a new
 * one is placed; otherwise the lowest copy is kept and the copies above it are cleared.
 * locateEntry calls ensurePlaced and returns the entry point of the lowest copy. Chunks covering
 * the template footprint are loaded before blocks are read or written.
 */
package net.alrinix.crcore.realmsworld;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.slf4j.Logger;

public final class RealmsWorldOverworldArenaPlacer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String REALMS_OVERWORLD_ARENA_LOG_PREFIX = "[CRCore][RealmsOverworldArena]";

    private static final ResourceLocation TEMPLATE_ID = ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "ext_arena");
    private static final ResourceLocation ARENA_ENTRY_BLOCK_ID = ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "arena_entry_block");

    /**
     * The entry centre lies at (12, 18) from the anchor inside a 25 by 21 footprint. These sizes
     * drive chunk loading, while clearing uses the template's own size.
     */
    private static final int TEMPLATE_ENTRY_CENTER_X = 12;
    private static final int TEMPLATE_ENTRY_Z = 18;
    private static final int TEMPLATE_SIZE_X = 25;
    private static final int TEMPLATE_SIZE_Z = 21;

    /**
     * Flag value 3 combines the neighbour-update and send-to-clients block update flags.
     */
    private static final int PLACEMENT_FLAGS = 3;

    private RealmsWorldOverworldArenaPlacer() {
    }

    public static boolean ensurePlaced(ServerLevel overworld) {
        if (overworld == null) {
            return false;
        }
        StructureTemplate template = overworld.getStructureManager().get(TEMPLATE_ID).orElse(null);
        if (template == null) {
            LOGGER.warn("{} Missing overworld arena template {}", REALMS_OVERWORLD_ARENA_LOG_PREFIX, TEMPLATE_ID);
            return false;
        }
        // findArenaAnchors scans upward from the minimum build height, so index 0 is the lowest
        // copy.
        List<BlockPos> existingAnchors = findArenaAnchors(overworld);
        if (!existingAnchors.isEmpty()) {
            BlockPos lowestExistingAnchor = existingAnchors.get(0);
            // Passing the existing anchor's Y makes the surface search skip the arena's own blocks
            // and find the first solid block below it. Example: a copy at y=70 above terrain whose
            // top block is at 63 resolves to 64, which differs from 70, so every copy is cleared
            // and the template is placed at 64.
            BlockPos groundAnchor = resolveAnchor(overworld, lowestExistingAnchor.getY());
            if (!groundAnchor.equals(lowestExistingAnchor)) {
                clearTemplateVolumes(overworld, template.getSize(), existingAnchors);
                return placeTemplate(overworld, template, groundAnchor);
            }
            clearTemplateVolumesExcept(overworld, template.getSize(), existingAnchors, lowestExistingAnchor);
            return true;
        }
        // Integer.MAX_VALUE is above any heightmap value, so the plain heightmap surface is used.
        BlockPos anchor = resolveAnchor(overworld, Integer.MAX_VALUE);
        return placeTemplate(overworld, template, anchor);
    }

    /**
     * Returns false when placeInWorld fails, and also when it succeeds but the entry markers are
     * not found at the anchor afterwards.
     */
    private static boolean placeTemplate(ServerLevel overworld, StructureTemplate template, BlockPos anchor) {
        ensureChunksLoaded(overworld, anchor);
        // The place settings' random source is built from the world seed, while the separate
        // random argument is the level's own random source.
        boolean placed = template.placeInWorld(
                overworld,
                anchor,
                anchor,
                new StructurePlaceSettings()
                        .setMirror(Mirror.NONE)
                        .setRotation(Rotation.NONE)
                        .setIgnoreEntities(true)
                        .setKnownShape(true)
                        .setBoundingBox(BoundingBox.infinite())
                        .setRandom(RandomSource.create(overworld.getSeed())),
                overworld.getRandom(),
                PLACEMENT_FLAGS
        );
        if (placed) {
            LOGGER.info("{} Placed overworld arena exterior template={} at anchor={}", REALMS_OVERWORLD_ARENA_LOG_PREFIX, TEMPLATE_ID, anchor);
        } else {
            LOGGER.warn("{} Failed to place overworld arena exterior template={} at anchor={}", REALMS_OVERWORLD_ARENA_LOG_PREFIX, TEMPLATE_ID, anchor);
        }
        if (placed && !isArenaPresent(overworld, anchor)) {
            LOGGER.warn("{} Placed overworld arena exterior template={} at anchor={} but entry markers are missing", REALMS_OVERWORLD_ARENA_LOG_PREFIX, TEMPLATE_ID, anchor);
            return false;
        }

        return placed;
    }

    /**
     * Returns null when the level is null, when placement cannot be ensured or when no copy is
     * found. The entry is the anchor plus (12, 0, 18); since the anchor X/Z is the default spawn
     * X/Z minus these offsets, the entry lands on the spawn column at the arena's height.
     */
    public static BlockPos locateEntry(ServerLevel overworld) {
        if (overworld == null || !ensurePlaced(overworld)) {
            return null;
        }
        List<BlockPos> anchors = findArenaAnchors(overworld);
        if (anchors.isEmpty()) {
            return null;
        }
        BlockPos anchor = anchors.get(0);
        return anchor.offset(TEMPLATE_ENTRY_CENTER_X, 0, TEMPLATE_ENTRY_Z);
    }

    /**
     * X/Z match the column that resolveAnchor uses; findArenaAnchors uses only those two
     * coordinates for its scan.
     */
    private static BlockPos resolveLegacyAnchor() {
        return RealmsWorldManager.DEFAULT_SPAWN.offset(-TEMPLATE_ENTRY_CENTER_X, 0, -TEMPLATE_ENTRY_Z);
    }

    private static BlockPos resolveAnchor(ServerLevel overworld, int ignoreSurfaceAtOrAboveY) {
        int anchorX = RealmsWorldManager.DEFAULT_SPAWN.getX() - TEMPLATE_ENTRY_CENTER_X;
        int anchorZ = RealmsWorldManager.DEFAULT_SPAWN.getZ() - TEMPLATE_ENTRY_Z;
        int entryX = anchorX + TEMPLATE_ENTRY_CENTER_X;
        int entryZ = anchorZ + TEMPLATE_ENTRY_Z;
        // The surface is measured at the entry column, which is the default spawn's X/Z, not at
        // the anchor corner.
        int surfaceY = resolveSurfaceY(overworld, entryX, entryZ, ignoreSurfaceAtOrAboveY);
        return new BlockPos(anchorX, surfaceY, anchorZ);
    }

    /**
     * An unregistered ID resolves to the block registry's default, air, which makes this return
     * false. Otherwise all five positions at X offsets 10 to 14 (entry centre plus or minus 2) on
     * row Z=18 at the anchor's Y must hold the entry block.
     */
    private static boolean isArenaPresent(ServerLevel overworld, BlockPos anchor) {
        Block arenaEntryBlock = BuiltInRegistries.BLOCK.get(ARENA_ENTRY_BLOCK_ID);
        if (arenaEntryBlock == Blocks.AIR) {
            return false;
        }
        for (int offsetX = 10; offsetX <= 14; offsetX++) {
            if (!overworld.getBlockState(anchor.offset(offsetX, 0, TEMPLATE_ENTRY_Z)).is(arenaEntryBlock)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tests every Y from the minimum to the maximum build height in the one fixed column. Only the
     * chunks of the footprint are loaded, because the scan never leaves that column.
     */
    private static List<BlockPos> findArenaAnchors(ServerLevel overworld) {
        BlockPos legacyAnchor = resolveLegacyAnchor();
        List<BlockPos> anchors = new ArrayList<>();
        int minY = overworld.getMinBuildHeight();
        int maxY = overworld.getMaxBuildHeight() - 1;
        ensureChunksLoaded(overworld, new BlockPos(legacyAnchor.getX(), Mth.clamp(legacyAnchor.getY(), minY, maxY), legacyAnchor.getZ()));
        for (int y = minY; y <= maxY; y++) {
            BlockPos anchor = new BlockPos(legacyAnchor.getX(), y, legacyAnchor.getZ());
            if (isArenaPresent(overworld, anchor)) {
                anchors.add(anchor);
            }
        }
        return anchors;
    }

    /**
     * An arithmetic shift floors negative coordinates. Example: anchor X=-12 gives chunks -12>>4 =
     * -1 to (-12+24)>>4 = 0, so chunk columns -1 and 0 are loaded.
     */
    private static void ensureChunksLoaded(ServerLevel overworld, BlockPos anchor) {
        int minChunkX = anchor.getX() >> 4;
        int maxChunkX = (anchor.getX() + TEMPLATE_SIZE_X - 1) >> 4;
        int minChunkZ = anchor.getZ() >> 4;
        int maxChunkZ = (anchor.getZ() + TEMPLATE_SIZE_Z - 1) >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                overworld.getChunk(chunkX, chunkZ);
            }
        }
    }

    /**
     * The heightmap gives the first free Y above the top block. When that is at or above the
     * ignore limit, the loop walks down from just below the limit and returns one above the first
     * non-air block. If no such block exists, the heightmap value is used.
     */
    private static int resolveSurfaceY(ServerLevel overworld, int x, int z, int ignoreSurfaceAtOrAboveY) {
        BlockPos probe = new BlockPos(x, overworld.getMinBuildHeight() + 1, z);
        if (!overworld.isLoaded(probe)) {
            overworld.getChunk(x >> 4, z >> 4);
        }
        int surfaceY = overworld.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, probe).getY();
        if (surfaceY < ignoreSurfaceAtOrAboveY) {
            return clampPlacementY(overworld, surfaceY);
        }
        for (int y = ignoreSurfaceAtOrAboveY - 1; y >= overworld.getMinBuildHeight(); y--) {
            if (!overworld.getBlockState(new BlockPos(x, y, z)).isAir()) {
                return clampPlacementY(overworld, y + 1);
            }
        }
        return clampPlacementY(overworld, surfaceY);
    }

    /**
     * This keeps placement at least one above the minimum build height and below the maximum build
     * height.
     */
    private static int clampPlacementY(ServerLevel overworld, int y) {
        return Mth.clamp(y, overworld.getMinBuildHeight() + 1, overworld.getMaxBuildHeight() - 1);
    }

    private static void clearTemplateVolumesExcept(ServerLevel overworld, Vec3i size, List<BlockPos> anchors, BlockPos keepAnchor) {
        for (BlockPos anchor : anchors) {
            if (!anchor.equals(keepAnchor)) {
                clearTemplateVolume(overworld, anchor, size);
            }
        }
    }

    private static void clearTemplateVolumes(ServerLevel overworld, Vec3i size, List<BlockPos> anchors) {
        for (BlockPos anchor : anchors) {
            clearTemplateVolume(overworld, anchor, size);
        }
    }

    /**
     * Every block of the template's size from the anchor is set to air, terrain included. Flags
     * 2|16 send the change to clients and skip neighbour shape updates, so clearing does not
     * cascade into the surrounding blocks.
     */
    private static void clearTemplateVolume(ServerLevel overworld, BlockPos anchor, Vec3i size) {
        ensureChunksLoaded(overworld, anchor);
        int maxX = Math.max(0, size.getX() - 1);
        int maxY = Math.max(0, size.getY() - 1);
        int maxZ = Math.max(0, size.getZ() - 1);
        for (int y = 0; y <= maxY; y++) {
            for (int x = 0; x <= maxX; x++) {
                for (int z = 0; z <= maxZ; z++) {
                    overworld.setBlock(anchor.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2 | 16);
                }
            }
        }
        LOGGER.info("{} Cleared misplaced overworld arena exterior at legacy anchor={} size={}", REALMS_OVERWORLD_ARENA_LOG_PREFIX, anchor, size);
    }
}
