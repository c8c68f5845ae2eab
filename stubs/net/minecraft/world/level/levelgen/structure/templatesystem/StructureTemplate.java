// Stand-in for Minecraft 1.21.1's StructureTemplate: loads the structure NBT (size, palette, blocks) and places its blocks.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    public Vec3i getSize() {
        return size;
    }

    public void load(CompoundTag tag) {
        blocks.clear();
        ListTag sizeTag = tag.getList("size", Tag.TAG_INT);
        size = new Vec3i(sizeTag.getInt(0), sizeTag.getInt(1), sizeTag.getInt(2));
        // With several palettes only the first is used here; Minecraft picks one palette per
        // placement.
        ListTag paletteTag = tag.contains("palettes", Tag.TAG_LIST)
                ? tag.getList("palettes", Tag.TAG_LIST).getList(0) : tag.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) palette.add(NbtUtils.readBlockState(paletteTag.getCompound(i)));
        ListTag blocksTag = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocksTag.size(); i++) {
            CompoundTag b = blocksTag.getCompound(i);
            ListTag pos = b.getList("pos", Tag.TAG_INT);
            blocks.add(new StructureBlockInfo(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)),
                    palette.get(b.getInt("state")), b.contains("nbt", Tag.TAG_COMPOUND) ? b.getCompound("nbt") : null));
        }
    }

    public boolean placeInWorld(ServerLevelAccessor level, BlockPos offset, BlockPos pivot, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        BoundingBox box = settings.getBoundingBox();
        for (StructureBlockInfo info : blocks) {
            BlockPos pos = transform(info.pos(), settings.getMirror(), settings.getRotation()).offset(offset);
            // Block NBT is stored but never applied, and entities, processors, the pivot and the
            // random are all ignored here, so no block entities get their data, unlike Minecraft's
            // placement.
            if (box == null || box.isInside(pos)) level.setBlock(pos, info.state(), flags);
        }
        return true;
    }

    // Mirrors, then rotates about the template origin.
    private static BlockPos transform(BlockPos p, Mirror mirror, Rotation rotation) {
        int x = mirror == Mirror.FRONT_BACK ? -p.getX() : p.getX();
        int z = mirror == Mirror.LEFT_RIGHT ? -p.getZ() : p.getZ();
        return switch (rotation) {
            case CLOCKWISE_90 -> new BlockPos(-z, p.getY(), x);
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, p.getY(), -x);
            case CLOCKWISE_180 -> new BlockPos(-x, p.getY(), -z);
            case NONE -> new BlockPos(x, p.getY(), z);
        };
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }
}
