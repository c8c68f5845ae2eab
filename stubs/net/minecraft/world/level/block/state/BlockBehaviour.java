// Stand-in for Minecraft 1.21.1's BlockBehaviour: only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final boolean hasCollision;

    protected BlockBehaviour(Properties properties) {
        hasCollision = properties.hasCollision;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    /**
     * Empty here; Minecraft's default removes the block entity when the block at the position
     * changes to another block.
     */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
    }

    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    // Settings that nothing here reads are accepted and dropped.
    public static class Properties {
        boolean hasCollision = true;

        public static Properties of() {
            return new Properties();
        }

        public Properties mapColor(MapColor color) {
            return this;
        }

        public Properties strength(float strength) {
            return this;
        }

        public Properties sound(SoundType sound) {
            return this;
        }

        public Properties noCollission() {
            hasCollision = false;
            return this;
        }
    }

    public abstract static class BlockStateBase {
        protected final Block owner;
        private final Map<Property<?>, Comparable<?>> values;

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            this.owner = owner;
            this.values = values;
        }

        protected abstract BlockState asState();

        public Block getBlock() {
            return owner;
        }

        public Holder<Block> getBlockHolder() {
            return owner.builtInRegistryHolder();
        }

        public boolean is(Block block) {
            return owner == block;
        }

        public boolean is(TagKey<Block> tag) {
            return getBlockHolder().is(tag);
        }

        public boolean isAir() {
            return owner == Blocks.AIR || owner == Blocks.CAVE_AIR || owner == Blocks.VOID_AIR;
        }

        /**
         * Any block with collision counts as solid here, which Minecraft does not decide from the
         * collision flag alone.
         */
        public boolean isSolid() {
            return owner.hasCollision && !isAir();
        }

        /**
         * Always a full cube or nothing here, while Minecraft asks each block for its own shape,
         * so slabs, doors and similar blocks collide as whole blocks in this stub.
         */
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return isSolid() ? Shapes.block() : Shapes.empty();
        }

        /**
         * Always empty here, so waterlogged states hold no water, unlike Minecraft.
         */
        public FluidState getFluidState() {
            return FluidState.EMPTY;
        }

        public Collection<Property<?>> getProperties() {
            return values.keySet();
        }

        public Map<Property<?>, Comparable<?>> getValues() {
            return values;
        }

        public boolean hasProperty(Property<?> property) {
            return values.containsKey(property);
        }

        public <T extends Comparable<T>> T getValue(Property<T> property) {
            Comparable<?> value = values.get(property);
            if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
            return property.getValueClass().cast(value);
        }

        public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
            if (!values.containsKey(property) || !property.getPossibleValues().contains(value))
                throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
            Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
            next.put(property, value);
            return owner.getStateDefinition().stateWith(next);
        }

        public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
            List<T> possible = new ArrayList<>(property.getPossibleValues());
            return setValue(property, possible.get((possible.indexOf(getValue(property)) + 1) % possible.size()));
        }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
        }

        public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit);
        }

        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            owner.onPlace(asState(), level, pos, oldState, movedByPiston);
        }

        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
            owner.onRemove(asState(), level, pos, newState, movedByPiston);
        }

        public void entityInside(Level level, BlockPos pos, Entity entity) {
            owner.entityInside(asState(), level, pos, entity);
        }

        @Override
        public String toString() {
            String props = values.entrySet().stream().map(e -> e.getKey().getName() + "=" + e.getValue().toString().toLowerCase())
                    .collect(Collectors.joining(","));
            return "Block{" + BuiltInRegistries.BLOCK.getKey(owner) + "}" + (props.isEmpty() ? "" : "[" + props + "]");
        }
    }
}
