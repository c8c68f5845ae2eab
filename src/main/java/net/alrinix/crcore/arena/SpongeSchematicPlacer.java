/*
 * Loads schematic NBT from classpath resources or files, whether gzip-compressed or raw. It
 * decodes the palette and varint block data into a cached DecodedSchematic, then writes it into a
 * ServerLevel or checks it against the level. Every public entry point goes through one of two
 * static caches, so the bytes are read and decoded once per resource path or normalized file path.
 * Palette strings become BlockStates lazily, on first use with a level. A BlockOperation then
 * walks the block indices under a caller-chosen budget, while the checkpoint methods test a small
 * spread-out sample of non-air positions to judge whether the structure is present.
 */
package net.alrinix.crcore.arena;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.slf4j.Logger;

public final class SpongeSchematicPlacer {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Flag 2 sends the change to clients and flag 16 skips neighbour shape updates; flag 1 is not
     * set, so writes trigger no neighbour block updates.
     */
    private static final int PLACEMENT_FLAGS = 2 | 16;
    /**
     * First two bytes of the gzip header, used to decide between compressed and raw NBT.
     */
    private static final int GZIP_HEADER_FIRST = 0x1F;
    private static final int GZIP_HEADER_SECOND = 0x8B;
    /**
     * Keyed by the classpath resource path. ConcurrentHashMap.computeIfAbsent stores nothing when
     * the loader returns null, so a missing or undecodable resource is retried on every call
     * rather than cached as a failure.
     */
    private static final Map<String, DecodedSchematic> SCHEMATIC_CACHE = new ConcurrentHashMap<>();
    /**
     * Keyed by the absolute, normalized file path. A file edited after its first load keeps
     * serving the cached decode, because nothing in this class removes entries.
     */
    private static final Map<String, DecodedSchematic> FILE_SCHEMATIC_CACHE = new ConcurrentHashMap<>();

    private SpongeSchematicPlacer() {
    }

    public static boolean place(ServerLevel level, BlockPos anchor, String resourcePath) {
        return place(level, anchor, resourcePath, null);
    }

    /**
     * A null clipBox writes the whole volume. The method returns false for a blank path, a missing
     * or undecodable resource, or a palette that cannot resolve. It also returns false for any
     * runtime failure, which it logs instead of propagating.
     */
    public static boolean place(ServerLevel level, BlockPos anchor, String resourcePath, BoundingBox clipBox) {
        if (resourcePath == null || resourcePath.isBlank()) {
            return false;
        }

        try {
            // IOExceptions from the loader arrive wrapped in RuntimeException, which is why the
            // catch below only needs RuntimeException.
            DecodedSchematic schematic = SCHEMATIC_CACHE.computeIfAbsent(resourcePath, SpongeSchematicPlacer::loadDecodedSchematic);
            if (schematic == null) {
                return false;
            }
            return placeSchematic(level, anchor, schematic, clipBox);
        } catch (RuntimeException exception) {
            LOGGER.warn("[CRCore] Failed to load arena schematic resource {}", resourcePath, exception);
            return false;
        }
    }

    public static boolean place(ServerLevel level, BlockPos anchor, Path schematicPath) {
        return place(level, anchor, schematicPath, null);
    }

    /**
     * Same contract as the resource variant, except that a file missing from disk returns false
     * without a warning.
     */
    public static boolean place(ServerLevel level, BlockPos anchor, Path schematicPath, BoundingBox clipBox) {
        if (schematicPath == null) {
            return false;
        }

        try {
            if (!Files.exists(schematicPath) || !Files.isRegularFile(schematicPath)) {
                return false;
            }
            // Despite the direct call, this still goes through FILE_SCHEMATIC_CACHE inside
            // loadDecodedSchematic(Path).
            DecodedSchematic schematic = loadDecodedSchematic(schematicPath);
            if (schematic == null) {
                return false;
            }
            return placeSchematic(level, anchor, schematic, clipBox);
        } catch (RuntimeException | IOException exception) {
            LOGGER.warn("[CRCore] Failed to load arena schematic file {}", schematicPath, exception);
            return false;
        }
    }

    /**
     * Needs no level, because width, height, length and offset come straight from the decoded NBT;
     * palette states are never resolved here.
     */
    public static SchematicMetadata metadata(String resourcePath) {
        if (resourcePath == null || resourcePath.isBlank()) {
            return null;
        }
        try {
            DecodedSchematic schematic = SCHEMATIC_CACHE.computeIfAbsent(resourcePath, SpongeSchematicPlacer::loadDecodedSchematic);
            return schematic != null ? schematic.metadata() : null;
        } catch (RuntimeException exception) {
            LOGGER.warn("[CRCore] Failed to load arena schematic metadata {}", resourcePath, exception);
            return null;
        }
    }

    public static SchematicMetadata metadata(Path schematicPath) {
        if (schematicPath == null) {
            return null;
        }
        try {
            if (!Files.exists(schematicPath) || !Files.isRegularFile(schematicPath)) {
                return null;
            }
            DecodedSchematic schematic = loadDecodedSchematic(schematicPath);
            return schematic != null ? schematic.metadata() : null;
        } catch (RuntimeException | IOException exception) {
            LOGGER.warn("[CRCore] Failed to load arena schematic metadata file {}", schematicPath, exception);
            return null;
        }
    }

    /**
     * Returns null when the class loader cannot find the resource, which leaves the
     * SCHEMATIC_CACHE entry absent.
     */
    private static DecodedSchematic loadDecodedSchematic(String resourcePath) {
        try (InputStream stream = SpongeSchematicPlacer.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (stream == null) {
                return null;
            }

            return loadDecodedSchematic(stream, resourcePath);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    private static DecodedSchematic loadDecodedSchematic(Path schematicPath) throws IOException {
        // Normalizing makes different spellings of one path, such as a/./b and a/b, share a single
        // cache entry.
        String cacheKey = schematicPath.toAbsolutePath().normalize().toString();
        return FILE_SCHEMATIC_CACHE.computeIfAbsent(cacheKey, key -> {
            try (InputStream stream = Files.newInputStream(schematicPath)) {
                return loadDecodedSchematic(stream, key);
            } catch (IOException exception) {
                throw new RuntimeException(exception);
            }
        });
    }

    private static DecodedSchematic loadDecodedSchematic(InputStream stream, String identifier) throws IOException {
        // Reads everything into memory, so readSchematic can inspect the first two bytes and then
        // parse from the start of the same buffer.
        byte[] bytes = stream.readAllBytes();
        CompoundTag schematic = readSchematic(bytes);
        if (schematic == null) {
            LOGGER.warn("[CRCore] Failed to decode arena schematic resource {}", identifier);
            return null;
        }
        return decodeSchematic(schematic);
    }

    /**
     * Gzip data goes to NbtIo.readCompressed and anything else is parsed as uncompressed NBT.
     * unlimitedHeap removes the NBT size cap in both cases.
     */
    private static CompoundTag readSchematic(byte[] bytes) throws IOException {
        if (bytes.length >= 2
                && (bytes[0] & 0xFF) == GZIP_HEADER_FIRST
                && (bytes[1] & 0xFF) == GZIP_HEADER_SECOND) {
            try (ByteArrayInputStream stream = new ByteArrayInputStream(bytes)) {
                return NbtIo.readCompressed(stream, NbtAccounter.unlimitedHeap());
            }
        }
        try (DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes))) {
            return NbtIo.read(stream, NbtAccounter.unlimitedHeap());
        }
    }

    /**
     * Accepts two layouts. In the nested one, an optional Schematic compound holds a Blocks
     * compound with Palette and Data. In the flat one, Palette sits beside a BlockData byte array.
     * Width, Height, Length and Offset are always read from the schematic level.
     */
    private static DecodedSchematic decodeSchematic(CompoundTag root) {
        CompoundTag schematic = root.contains("Schematic", Tag.TAG_COMPOUND)
                ? root.getCompound("Schematic")
                : root;
        CompoundTag blocks = schematic.contains("Blocks", Tag.TAG_COMPOUND)
                ? schematic.getCompound("Blocks")
                : schematic;
        CompoundTag palette = blocks.getCompound("Palette");
        byte[] blockData = blocks.contains("Data", Tag.TAG_BYTE_ARRAY)
                ? blocks.getByteArray("Data")
                : schematic.getByteArray("BlockData");
        // Absent tags read back as an empty compound or empty array, so a missing Palette or block
        // data lands here.
        if (palette.isEmpty() || blockData.length == 0) {
            LOGGER.warn("[CRCore] Arena schematic is missing palette or block data");
            return null;
        }

        // Dimensions are stored as signed shorts. Reading them unsigned turns a stored -1 into
        // 65535, which leaves only 0 (also the value of an absent tag) to be rejected below.
        int width = Short.toUnsignedInt(schematic.getShort("Width"));
        int height = Short.toUnsignedInt(schematic.getShort("Height"));
        int length = Short.toUnsignedInt(schematic.getShort("Length"));
        if (width <= 0 || height <= 0 || length <= 0) {
            return null;
        }
        // The offset is added to the anchor for every block; without a usable three-element array
        // it becomes zero.
        int[] offset = schematic.contains("Offset", Tag.TAG_INT_ARRAY)
                ? schematic.getIntArray("Offset")
                : new int[] {0, 0, 0};
        if (offset.length < 3) {
            offset = new int[] {0, 0, 0};
        }

        int paletteSize = palette.size();
        // The table is sized to cover the largest index even when indices are sparse. For a
        // palette {a:0, b:5}, size 2 and max 5 give 6 slots, with slots 1 to 4 left null.
        String[] paletteEntries = new String[Math.max(paletteSize, findPaletteMax(palette) + 1)];
        for (String key : palette.getAllKeys()) {
            int index = palette.getInt(key);
            if (index >= 0 && index < paletteEntries.length) {
                paletteEntries[index] = key;
            }
        }

        // Computed in long because 65535 cubed is about 2.8e14, which would overflow an int before
        // the bound check.
        long expectedBlockCount = (long) width * height * length;
        if (expectedBlockCount <= 0L || expectedBlockCount > Integer.MAX_VALUE) {
            LOGGER.warn("[CRCore] Arena schematic volume is outside supported bounds: {}", expectedBlockCount);
            return null;
        }

        // Every block position needs exactly one palette index, so a stream decoding to a
        // different count is rejected rather than padded or truncated.
        int[] decoded = decodeVarInts(blockData);
        int expectedSize = (int) expectedBlockCount;
        if (decoded == null || decoded.length != expectedSize) {
            LOGGER.warn("[CRCore] Arena schematic block data length mismatch: expected {}, decoded {}",
                    expectedSize,
                    decoded == null ? "invalid" : decoded.length);
            return null;
        }
        // Checking every index here lets later code index paletteEntries by decoded values without
        // bounds checks.
        for (int paletteIndex : decoded) {
            if (paletteIndex < 0 || paletteIndex >= paletteEntries.length || paletteEntries[paletteIndex] == null) {
                LOGGER.warn("[CRCore] Arena schematic contains an invalid palette index {}", paletteIndex);
                return null;
            }
        }
        return new DecodedSchematic(width, height, length, offset, paletteEntries, decoded);
    }

    /**
     * Runs the whole operation synchronously on the calling thread. The loop is there because a
     * single advance call counts clipped and unchanged positions against the budget, and a
     * two-pass run over a very large volume can exceed Integer.MAX_VALUE positions.
     */
    private static boolean placeSchematic(
            ServerLevel level,
            BlockPos anchor,
            DecodedSchematic schematic,
            BoundingBox clipBox
    ) {
        BlockOperation operation = BlockOperation.create(level, anchor, schematic, OperationMode.PLACE, clipBox);
        if (operation == null) {
            return false;
        }
        while (!operation.isComplete()) {
            operation.advance(level, Integer.MAX_VALUE);
        }
        if (!operation.mismatches().isEmpty()) {
            LOGGER.warn("[CRCore] Arena schematic placed with block warnings: {}", operation.mismatches());
        }
        // This is true once the loop ends; block warnings are logged but never turn the result
        // into false.
        return operation.succeeded();
    }

    /**
     * Returns the inclusive world box the schematic covers, which is why one is subtracted from
     * each size. For example, anchor x 100, offsetX -3 and width 10 give x 97 to 106.
     */
    public static BoundingBox bounds(BlockPos anchor, String resourcePath) {
        SchematicMetadata metadata = metadata(resourcePath);
        if (anchor == null || metadata == null) {
            return null;
        }
        return new BoundingBox(
                anchor.getX() + metadata.offsetX(),
                anchor.getY() + metadata.offsetY(),
                anchor.getZ() + metadata.offsetZ(),
                anchor.getX() + metadata.offsetX() + metadata.width() - 1,
                anchor.getY() + metadata.offsetY() + metadata.height() - 1,
                anchor.getZ() + metadata.offsetZ() + metadata.length() - 1
        );
    }

    /**
     * Returns an unclipped operation for incremental use. The caller then calls advance with a
     * per-tick budget until isComplete is true. It returns null for bad arguments, a missing
     * resource or an unusable palette.
     */
    public static BlockOperation beginOperation(ServerLevel level, BlockPos anchor, String resourcePath, OperationMode mode) {
        if (level == null || anchor == null || resourcePath == null || resourcePath.isBlank() || mode == null) {
            return null;
        }
        try {
            DecodedSchematic schematic = SCHEMATIC_CACHE.computeIfAbsent(resourcePath, SpongeSchematicPlacer::loadDecodedSchematic);
            return schematic == null ? null : BlockOperation.create(level, anchor, schematic, mode, null);
        } catch (RuntimeException exception) {
            LOGGER.warn("[CRCore] Failed to prepare arena schematic operation {}", resourcePath, exception);
            return null;
        }
    }

    /**
     * True only if there is at least one checkpoint and every checkpoint is loaded and holds the
     * expected block type, ignoring block properties.
     */
    public static boolean matchesCheckpoints(ServerLevel level, BlockPos anchor, String resourcePath) {
        return checkStructuralCheckpoints(level, anchor, resourcePath, true);
    }

    /**
     * True as soon as any loaded checkpoint holds its expected non-air block type; unloaded
     * checkpoints are skipped.
     */
    public static boolean hasStructuralCheckpoint(ServerLevel level, BlockPos anchor, String resourcePath) {
        return checkStructuralCheckpoints(level, anchor, resourcePath, false);
    }

    private static boolean checkStructuralCheckpoints(
            ServerLevel level,
            BlockPos anchor,
            String resourcePath,
            boolean requireAll
    ) {
        if (level == null || anchor == null || resourcePath == null || resourcePath.isBlank()) {
            return false;
        }
        try {
            DecodedSchematic schematic = SCHEMATIC_CACHE.computeIfAbsent(resourcePath, SpongeSchematicPlacer::loadDecodedSchematic);
            if (schematic == null) {
                return false;
            }
            // The palette is resolved once per schematic, so these checks share it with any
            // BlockOperation built from the same schematic.
            ParsedPalette palette = schematic.parsedPalette(level);
            if (!schematic.hasUsablePalette(palette.states())) {
                return false;
            }
            // Checkpoints are chosen by palette string, but an entry can still resolve to air
            // through the fallback. That is why the any-match branch below also requires a non-air
            // expected state.
            for (int index : schematic.checkpointIndices()) {
                BlockPos pos = schematic.worldPosition(anchor, index);
                if (!level.isLoaded(pos)) {
                    if (requireAll) {
                        return false;
                    }
                    continue;
                }
                BlockState expected = palette.states()[schematic.decoded[index]];
                boolean matches = matchesCheckpointState(level.getBlockState(pos), expected);
                if (!requireAll && matches && !expected.isAir()) {
                    return true;
                }
                if (requireAll && !matches) {
                    return false;
                }
            }
            // The any-match mode reaches this line only when nothing matched, so it yields false.
            // The all-match mode yields false for a schematic with no non-air blocks.
            return requireAll && schematic.checkpointIndices().length > 0;
        } catch (RuntimeException exception) {
            LOGGER.warn("[CRCore] Failed to validate arena schematic checkpoints {}", resourcePath, exception);
            return false;
        }
    }

    /**
     * PLACE writes non-air blocks and leaves existing blocks where the schematic has air.
     * REPAIR_MISSING fills only air positions that should hold a block and records other
     * differences. REPLACE writes every differing position, including clearing it to air.
     */
    public enum OperationMode {
        PLACE,
        REPAIR_MISSING,
        REPLACE
    }

    /**
     * Holds the cursor for one placement. PLACE and REPLACE make two passes over the same indices,
     * first with index and then with restoreIndex. The second pass repeats every check, so a
     * position that no longer matches after the first pass is written again. REPAIR_MISSING makes
     * a single pass.
     */
    public static final class BlockOperation {
        private final BlockPos anchor;
        private final DecodedSchematic schematic;
        private final BlockState[] states;
        private final OperationMode mode;
        private final BoundingBox clipBox;
        /**
         * Capped at 16 entries by every method that adds to it, so large failures do not grow the
         * list without bound.
         */
        private final List<String> mismatches = new ArrayList<>();
        /**
         * Next index of the first pass; runs from 0 up to decoded.length.
         */
        private int index;
        /**
         * Next index of the second pass; it only advances once index has reached the end.
         */
        private int restoreIndex;
        private int repairedBlocks;
        private int changedBlocks;

        private BlockOperation(
                BlockPos anchor,
                DecodedSchematic schematic,
                BlockState[] states,
                OperationMode mode,
                BoundingBox clipBox
        ) {
            this.anchor = anchor;
            this.schematic = schematic;
            this.states = states;
            this.mode = mode;
            this.clipBox = clipBox;
        }

        private static BlockOperation create(
                ServerLevel level,
                BlockPos anchor,
                DecodedSchematic schematic,
                OperationMode mode,
                BoundingBox clipBox
        ) {
            ParsedPalette parsedPalette = schematic.parsedPalette(level);
            if (!schematic.hasUsablePalette(parsedPalette.states())) {
                return null;
            }
            return new BlockOperation(anchor, schematic, parsedPalette.states(), mode, clipBox);
        }

        /**
         * Returns how many positions were consumed, including clipped positions and positions that
         * already match. The budget therefore limits positions visited, not blocks written. A null
         * level, a non-positive budget or a finished operation consumes nothing.
         */
        public int advance(ServerLevel level, int blockBudget) {
            if (level == null || blockBudget <= 0 || isComplete()) {
                return 0;
            }

            int processed = 0;

            // Chunk tracking is local to each call, so the first position of every call always
            // triggers a getChunk.
            int lastChunkX = Integer.MIN_VALUE;
            int lastChunkZ = Integer.MIN_VALUE;
            while (processed < blockBudget && !isComplete()) {
                boolean restoring = index >= schematic.decoded.length;
                int current = restoring ? restoreIndex++ : index++;
                processed++;

                BlockPos worldPos = schematic.worldPosition(anchor, current);
                // Positions outside the clip box still use up budget and advance the cursor.
                if (clipBox != null && !clipBox.isInside(worldPos)) {
                    continue;
                }
                int chunkX = worldPos.getX() >> 4;
                int chunkZ = worldPos.getZ() >> 4;
                // The shift works for negative coordinates too: x 31 is in chunk 1, x 32 in chunk
                // 2, and x -1 in chunk -1. getChunk is called on entering a new chunk or whenever
                // the position is not loaded, so that the block reads and writes below act on a
                // present chunk.
                if (chunkX != lastChunkX || chunkZ != lastChunkZ || !level.isLoaded(worldPos)) {
                    level.getChunk(chunkX, chunkZ);
                    lastChunkX = chunkX;
                    lastChunkZ = chunkZ;
                }

                BlockState expected = states[schematic.decoded[current]];
                BlockState actual = level.getBlockState(worldPos);
                // An exact state match, or a healing machine that differs only in charge, needs no
                // write in any mode.
                if (matchesSchematicState(actual, expected)) {
                    continue;
                }

                // Leave the arena exit block in place where the schematic expects air.
                if (mode == OperationMode.REPAIR_MISSING
                        && expected.isAir()
                        && worldPos.equals(anchor.offset(-8, 0, 0))
                        && actual.is(BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "arena_exit_block")))) {
                    continue;
                }

                // Repair leaves positions that expect air or are already occupied, and records
                // them only when the block type differs. For example, expected stone with dirt
                // present is recorded, while expected stone with air present falls through and is
                // written.
                if (mode == OperationMode.REPAIR_MISSING && (expected.isAir() || !actual.isAir())) {
                    if (!matchesCheckpointState(actual, expected)) {
                        recordMismatch(worldPos, actual, expected);
                    }
                    continue;
                }

                // PLACE never clears blocks, so existing terrain survives wherever the schematic
                // stores air.
                if (mode == OperationMode.PLACE && expected.isAir()) {
                    continue;
                }

                try {
                    // setBlock reports true only when the state actually changed. A position
                    // rewritten in the second pass is therefore counted twice in changedBlocks.
                    if (level.setBlock(worldPos, expected, PLACEMENT_FLAGS)) {
                        changedBlocks++;
                        if (mode == OperationMode.REPAIR_MISSING) {
                            repairedBlocks++;
                        }
                    }
                    // Reads the block back to catch a write that was refused or replaced. Only the
                    // block type is compared, so property differences are not reported.
                    BlockState written = level.getBlockState(worldPos);
                    if (!matchesCheckpointState(written, expected)) {
                        recordMismatch(worldPos, written, expected);
                    }
                } catch (RuntimeException exception) {
                    // A failed write is recorded and the loop continues, so one bad block does not
                    // stop the rest of the placement.
                    if (mismatches.size() < 16) {
                        mismatches.add(worldPos + ": could not place " + expected + ": " + exception);
                    }
                }
            }
            return processed;
        }

        private void recordMismatch(BlockPos position, BlockState actual, BlockState expected) {
            if (mismatches.size() < 16) {
                mismatches.add(position + ": expected " + expected + ", found " + actual);
            }
        }

        /**
         * REPAIR_MISSING is complete after the first pass; the other modes also need the restore
         * pass to finish.
         */
        public boolean isComplete() {
            return index >= schematic.decoded.length
                    && (mode == OperationMode.REPAIR_MISSING || restoreIndex >= schematic.decoded.length);
        }

        /**
         * Mismatches and failed writes do not make this false; it only reports that every pass has
         * run.
         */
        public boolean succeeded() {
            return isComplete();
        }

        /**
         * Counts only the first pass, including clipped positions. For two-pass modes it reaches
         * totalBlocks while the restore pass is still running.
         */
        public int processedBlocks() {
            return index;
        }

        public int totalBlocks() {
            return schematic.decoded.length;
        }

        public int repairedBlocks() {
            return repairedBlocks;
        }

        public int changedBlocks() {
            return changedBlocks;
        }

        /**
         * Returns a snapshot copy, so callers cannot change the operation's list.
         */
        public List<String> mismatches() {
            return List.copyOf(mismatches);
        }
    }

    /**
     * Holds the immutable decode result and two lazily built caches. Instances are shared through
     * the static maps and can be reached from several threads, hence the volatile fields with
     * double-checked locking.
     */
    private static final class DecodedSchematic {
        private final int width;
        private final int height;
        private final int length;
        private final int[] offset;
        private final String[] paletteEntries;
        private final int[] decoded;
        /**
         * Built from the first level passed in and then reused for every later call, whichever
         * level those calls supply.
         */
        private volatile ParsedPalette parsedPalette;
        private volatile int[] checkpointIndices;

        private DecodedSchematic(int width, int height, int length, int[] offset, String[] paletteEntries, int[] decoded) {
            this.width = width;
            this.height = height;
            this.length = length;
            this.offset = offset;
            this.paletteEntries = paletteEntries;
            this.decoded = decoded;
        }

        private SchematicMetadata metadata() {
            return new SchematicMetadata(width, height, length, offset[0], offset[1], offset[2]);
        }

        /**
         * The volatile read avoids locking once the palette exists; the second check inside the
         * lock stops two threads from both parsing it.
         */
        private ParsedPalette parsedPalette(ServerLevel level) {
            ParsedPalette cached = parsedPalette;
            if (cached != null) {
                return cached;
            }
            synchronized (this) {
                if (parsedPalette == null) {
                    parsedPalette = parsePalette(level);
                }
                return parsedPalette;
            }
        }

        /**
         * Each non-blank entry gets a state, with air as the last fallback, so null states remain
         * only for unused or blank slots. For 11 substitutions the log shows 8 individual warnings
         * and then one line reporting 3 additional.
         */
        private ParsedPalette parsePalette(ServerLevel level) {
            HolderLookup.RegistryLookup<Block> blockLookup = level.registryAccess().lookupOrThrow(Registries.BLOCK);
            BlockState[] states = new BlockState[paletteEntries.length];
            int substitutedStates = 0;
            for (int i = 0; i < paletteEntries.length; i++) {
                String blockStateId = paletteEntries[i];
                if (blockStateId == null || blockStateId.isBlank()) {
                    continue;
                }
                PaletteStateResolution resolution = resolvePaletteState(blockLookup, blockStateId);
                states[i] = resolution.state();
                if (resolution.usedFallback() && ++substitutedStates <= 8) {
                    LOGGER.warn(
                            "[CRCore] Arena schematic block state {} is unavailable; using compatible state {}",
                            blockStateId,
                            resolution.state()
                    );
                }
            }
            if (substitutedStates > 8) {
                LOGGER.warn("[CRCore] Used compatible fallbacks for {} additional unavailable arena schematic block states", substitutedStates - 8);
            }
            return new ParsedPalette(states);
        }

        /**
         * Only the indices actually used need a resolved state; null slots left by sparse palettes
         * do not matter unless a block refers to them.
         */
        private boolean hasUsablePalette(BlockState[] states) {
            for (int paletteIndex : decoded) {
                if (paletteIndex < 0 || paletteIndex >= states.length || states[paletteIndex] == null) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Storage order is x fastest, then z, then y, so index = x + width * (z + length * y).
         * With width 4 and length 3, index 17 gives x 1, z 1 and y 1.
         */
        private BlockPos worldPosition(BlockPos anchor, int index) {
            int x = index % width;
            int z = (index / width) % length;
            int y = index / (width * length);
            return anchor.offset(x + offset[0], y + offset[1], z + offset[2]);
        }

        /**
         * Splits the volume into a grid of at most 4 by 3 by 4 buckets, so there are never more
         * than 48 checkpoints. For each bucket it keeps the first non-air index in storage order,
         * and buckets holding only air are dropped.
         */
        private int[] checkpointIndices() {
            int[] cached = checkpointIndices;
            if (cached != null) {
                return cached;
            }
            synchronized (this) {
                if (checkpointIndices == null) {
                    int gridX = Math.min(4, width);
                    int gridY = Math.min(3, height);
                    int gridZ = Math.min(4, length);
                    int[] selected = new int[gridX * gridY * gridZ];
                    Arrays.fill(selected, -1);
                    for (int index = 0; index < decoded.length; index++) {
                        int x = index % width;
                        int z = (index / width) % length;
                        int y = index / (width * length);
                        int paletteIndex = decoded[index];
                        String state = paletteIndex >= 0 && paletteIndex < paletteEntries.length
                                ? paletteEntries[paletteIndex]
                                : null;
                        if (state == null || isAirState(state)) {
                            continue;
                        }
                        // Integer scaling maps a coordinate to its bucket. With width 10 and gridX
                        // 4, x 7 maps to 7 * 4 / 10 = 2.
                        int bx = x * gridX / width;
                        int by = y * gridY / height;
                        int bz = z * gridZ / length;
                        // Matches the x, then z, then y ordering of the block storage, so buckets
                        // fill in a consistent order.
                        int bucket = bx + gridX * (bz + gridZ * by);
                        if (selected[bucket] < 0) {
                            selected[bucket] = index;
                        }
                    }
                    checkpointIndices = Arrays.stream(selected)
                            .filter(selectedIndex -> selectedIndex >= 0)
                            .toArray();
                }
                return checkpointIndices;
            }
        }

        /**
         * Compares only the block id, ignoring any bracketed property list, against the three
         * vanilla air blocks.
         */
        private static boolean isAirState(String state) {
            int separator = state.indexOf('[');
            String blockId = separator >= 0 ? state.substring(0, separator) : state;
            return "minecraft:air".equals(blockId)
                    || "minecraft:cave_air".equals(blockId)
                    || "minecraft:void_air".equals(blockId);
        }
    }

    /**
     * States line up slot for slot with paletteEntries, so a decoded palette index selects its
     * BlockState directly.
     */
    private record ParsedPalette(BlockState[] states) {
    }

    /**
     * usedFallback is true whenever the exact string failed to parse, including when the result is
     * plain air.
     */
    record PaletteStateResolution(BlockState state, boolean usedFallback) {
    }

    /**
     * Tries an exact parse first. If that fails, it parses only the block id and applies each
     * listed property the block has and whose value is valid. For example, oak stairs with an
     * extra unknown property keep facing and drop the unknown one. An unknown block id, or a
     * failure without a bracketed property list, resolves to air.
     */
    static PaletteStateResolution resolvePaletteState(HolderLookup<Block> blockLookup, String blockStateId) {
        try {
            return new PaletteStateResolution(
                    BlockStateParser.parseForBlock(blockLookup, blockStateId, false).blockState(),
                    false
            );
        } catch (CommandSyntaxException ignored) {
            int propertiesStart = blockStateId.indexOf('[');
            // The closing bracket check guarantees the substring below strips exactly the
            // surrounding brackets.
            if (propertiesStart >= 0 && blockStateId.endsWith("]")) {
                try {
                    BlockState state = BlockStateParser.parseForBlock(
                            blockLookup,
                            blockStateId.substring(0, propertiesStart),
                            false
                    ).blockState();
                    for (String assignment : blockStateId.substring(propertiesStart + 1, blockStateId.length() - 1).split(",")) {
                        // A limit of 2 keeps any further '=' inside the value, and assignments
                        // without '=' are skipped.
                        String[] parts = assignment.split("=", 2);
                        if (parts.length == 2) {
                            Property<?> property = state.getBlock().getStateDefinition().getProperty(parts[0].trim());
                            if (property != null) {
                                state = applyCompatibleProperty(state, property, parts[1].trim());
                            }
                        }
                    }
                    return new PaletteStateResolution(state, true);
                } catch (CommandSyntaxException ignoredAgain) {
                    // Fall back to air below.
                }
            }
            return new PaletteStateResolution(Blocks.AIR.defaultBlockState(), true);
        }
    }

    /**
     * The type parameter ties the parsed value to the property's own value type, which setValue
     * needs. A value the property does not accept leaves the state unchanged.
     */
    private static <T extends Comparable<T>> BlockState applyCompatibleProperty(
            BlockState state,
            Property<T> property,
            String value
    ) {
        return property.getValue(value)
                .map(parsed -> state.setValue(property, parsed))
                .orElse(state);
    }

    /**
     * Compares block type only, so stairs facing another way still count as a match for
     * checkpoints and mismatch reporting.
     */
    static boolean matchesCheckpointState(BlockState actual, BlockState expected) {
        return actual.is(expected.getBlock());
    }

    /**
     * Forces loading of every chunk that contains a checkpoint, ahead of the checkpoint tests. It
     * returns false when the schematic is missing or has no checkpoints. A run of checkpoints in
     * the same loaded chunk triggers only one getChunk call.
     */
    public static boolean ensureCheckpointChunksLoaded(ServerLevel level, BlockPos anchor, String resourcePath) {
        if (level == null || anchor == null || resourcePath == null || resourcePath.isBlank()) {
            return false;
        }
        try {
            DecodedSchematic schematic = SCHEMATIC_CACHE.computeIfAbsent(resourcePath, SpongeSchematicPlacer::loadDecodedSchematic);
            if (schematic == null || schematic.checkpointIndices().length == 0) {
                return false;
            }
            int previousChunkX = Integer.MIN_VALUE;
            int previousChunkZ = Integer.MIN_VALUE;
            for (int index : schematic.checkpointIndices()) {
                BlockPos pos = schematic.worldPosition(anchor, index);
                int chunkX = pos.getX() >> 4;
                int chunkZ = pos.getZ() >> 4;
                if (chunkX != previousChunkX || chunkZ != previousChunkZ || !level.isLoaded(pos)) {
                    level.getChunk(chunkX, chunkZ);
                    previousChunkX = chunkX;
                    previousChunkZ = chunkZ;
                }
            }
            return true;
        } catch (RuntimeException exception) {
            LOGGER.warn("[CRCore] Failed to load arena checkpoint chunks {}", resourcePath, exception);
            return false;
        }
    }

    /**
     * The offsets are added to the anchor, so the schematic's minimum corner sits at anchor plus
     * offset.
     */
    public record SchematicMetadata(
            int width,
            int height,
            int length,
            int offsetX,
            int offsetY,
            int offsetZ
    ) {
    }

    /**
     * Starts at 0, so negative indices never shrink the table below the palette size.
     */
    private static int findPaletteMax(CompoundTag palette) {
        int max = 0;
        for (String key : palette.getAllKeys()) {
            max = Math.max(max, palette.getInt(key));
        }
        return max;
    }

    private static final ResourceLocation COBBLEMON_HEALING_MACHINE_ID =
            ResourceLocation.fromNamespaceAndPath("cobblemon", "healing_machine");

    /**
     * Exact equality decides most cases. The only relaxation is the healing machine, which matches
     * when every property except charge agrees.
     */
    private static boolean matchesSchematicState(BlockState actual, BlockState expected) {
        if (actual.equals(expected)) {
            return true;
        }
        return actual.is(expected.getBlock())
                && COBBLEMON_HEALING_MACHINE_ID.equals(BuiltInRegistries.BLOCK.getKey(expected.getBlock()))
                && statesMatchIgnoringProperty(actual, expected, "charge");
    }

    /**
     * Returns each position of the given block id, ignoring properties, relative to the anchor
     * with the schematic offset applied, in storage order. The result is an immutable list, empty
     * when the block is absent, or null for bad arguments or an unloadable schematic.
     */
    static List<BlockPos> blockOffsets(String resourcePath, String blockId) {
        if (resourcePath == null || resourcePath.isBlank() || blockId == null || blockId.isBlank()) {
            return null;
        }
        try {
            DecodedSchematic schematic = SCHEMATIC_CACHE.computeIfAbsent(resourcePath, SpongeSchematicPlacer::loadDecodedSchematic);
            if (schematic == null) {
                return null;
            }
            List<BlockPos> offsets = new ArrayList<>();
            for (int index = 0; index < schematic.decoded.length; index++) {
                // decodeSchematic already checked that every decoded index has a non-null palette
                // entry, so this lookup needs no guard.
                String stateId = schematic.paletteEntries[schematic.decoded[index]];
                int propertiesStart = stateId.indexOf('[');
                String placedBlockId = propertiesStart < 0 ? stateId : stateId.substring(0, propertiesStart);
                if (!blockId.equals(placedBlockId)) {
                    continue;
                }
                int x = index % schematic.width;
                int z = (index / schematic.width) % schematic.length;
                int y = index / (schematic.width * schematic.length);
                offsets.add(new BlockPos(
                        x + schematic.offset[0],
                        y + schematic.offset[1],
                        z + schematic.offset[2]
                ));
            }
            return List.copyOf(offsets);
        } catch (RuntimeException exception) {
            LOGGER.warn("[CRCore] Failed to locate block {} in arena schematic {}", blockId, resourcePath, exception);
            return null;
        }
    }

    /**
     * Returns false for an empty offset list. It also returns false if any position still cannot
     * be loaded after one getChunk attempt, or holds a different block type.
     */
    static boolean matchesSchematicBlockPlacements(
            ServerLevel level,
            BlockPos anchor,
            Block block,
            List<BlockPos> offsets
    ) {
        if (level == null || anchor == null || block == null || offsets == null || offsets.isEmpty()) {
            return false;
        }
        for (BlockPos offset : offsets) {
            BlockPos pos = anchor.offset(offset);
            if (!level.isLoaded(pos)) {
                level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
            }
            if (!level.isLoaded(pos) || !level.getBlockState(pos).is(block)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requires the same block and equal values for every property of expected except the named
     * one. It returns false when expected lacks that property, even if everything else is equal.
     */
    static boolean statesMatchIgnoringProperty(
            BlockState actual,
            BlockState expected,
            String ignoredPropertyName
    ) {
        if (actual == null || expected == null || ignoredPropertyName == null
                || !actual.is(expected.getBlock())) {
            return false;
        }
        boolean foundIgnoredProperty = false;
        for (Map.Entry<Property<?>, Comparable<?>> entry : expected.getValues().entrySet()) {
            if (ignoredPropertyName.equals(entry.getKey().getName())) {
                foundIgnoredProperty = true;
                continue;
            }
            if (!Objects.equals(entry.getValue(), actual.getValues().get(entry.getKey()))) {
                return false;
            }
        }
        return foundIgnoredProperty;
    }

    /**
     * Decodes unsigned LEB128-style varints: 7 data bits per byte, with the high bit meaning
     * another byte follows. Bytes 0xAC 0x02 decode to 44 + 2 * 128 = 300. Each value takes at
     * least one byte, so source.length bounds the count.
     */
    static int[] decodeVarInts(byte[] source) {
        int[] temp = new int[source.length];
        int count = 0;
        int value = 0;
        int position = 0;

        for (byte currentByte : source) {
            int unsignedByte = currentByte & 0xFF;
            // A fifth byte may carry only its low 3 bits and must end the value, so results stay
            // within 0 to Integer.MAX_VALUE.
            if (position == 28 && (unsignedByte & 0xF8) != 0) {
                return null;
            }
            value |= (unsignedByte & 0x7F) << position;
            if ((unsignedByte & 0x80) == 0) {
                temp[count++] = value;
                value = 0;
                position = 0;
                continue;
            }

            if (position == 28) {
                return null;
            }
            position += 7;
        }

        // A trailing byte with the continuation bit set leaves a value unfinished, so the whole
        // stream is rejected.
        if (position != 0) {
            return null;
        }

        return Arrays.copyOf(temp, count);
    }

}
