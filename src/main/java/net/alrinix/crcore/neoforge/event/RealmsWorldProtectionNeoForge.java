/*
 * Protects restricted realms-world areas by cancelling player interactions, breaks, farmland
 * trampling and attacks aimed at protected blocks, items or entities. Each handler first narrows
 * to a ServerPlayer and asks RealmsWorldAccess whether the player is restricted and whether they
 * can bypass; onFarmlandTrample skips the restricted test. The order of the allow and deny checks
 * that follow decides the outcome. Block decisions go through isProtectedInteractionBlock or
 * isProtectedBreakBlock, which share getBlockId and isProtectedBlock, while
 * forceAllowedBlockInteraction toggles doors, trapdoors and fence gates itself.
 */
package net.alrinix.crcore.neoforge.event;

import net.alrinix.crcore.realmsworld.RealmsWorldAccess;
import net.alrinix.crcore.realmsworld.RealmsWorldManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class RealmsWorldProtectionNeoForge {
    /**
     * These exact block ids count as protected in isProtectedBlock whatever their namespace.
     * CREATE_CONTRAPTION_CONTROLS_ID is instead exempted in isProtectedInteractionBlock, and
     * CREATE_PACKAGE_ENTITY_ID is an entity id used by isProtectedEntity.
     */
    private static final ResourceLocation REFURBISHED_PLATE_ID = ResourceLocation.fromNamespaceAndPath("refurbished_furniture", "plate");
    private static final ResourceLocation FRUIT_BASKET_ID = ResourceLocation.fromNamespaceAndPath("cookingforblockheads", "fruit_basket");
    private static final ResourceLocation CREATE_CONTRAPTION_CONTROLS_ID = ResourceLocation.fromNamespaceAndPath("create", "contraption_controls");
    private static final ResourceLocation CREATE_PACKAGE_ENTITY_ID = ResourceLocation.fromNamespaceAndPath("create", "package");
    private static final ResourceLocation HOLO_BATTLE_TOWER_ID = ResourceLocation.fromNamespaceAndPath("cobblemon_battle_tower", "holo_battle_tower");

    /**
     * Every block in these namespaces is protected by isProtectedBlock unless the gacha or
     * waystones id checks exempt it first.
     */
    private static final String COBBLEMON_NAMESPACE = "cobblemon";
    private static final String CREATE_NAMESPACE = "create";
    private static final String SOPHISTICATED_STORAGE_NAMESPACE = "sophisticatedstorage";
    private static final String SOPHISTICATED_BACKPACKS_NAMESPACE = "sophisticatedbackpacks";

    private RealmsWorldProtectionNeoForge() {
    }

    /**
     * The spawn crop check runs before the bypass check, so even a bypassing player cannot use a
     * protected spawn crop. The gacha, always-allowed and allowed-item checks all return before
     * any deny is applied.
     */
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!RealmsWorldAccess.isRestricted(player)) {
            return;
        }
        if (RealmsWorldAccess.isProtectedSpawnCropInteraction(event.getLevel(), event.getPos())) {
            event.setUseBlock(TriState.FALSE);
            event.setUseItem(TriState.FALSE);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }
        if (RealmsWorldAccess.canBypassRestrictions(player)) {
            return;
        }
        if (RealmsWorldAccess.isCobbledGachaBlock(event.getLevel(), event.getPos())
                || RealmsWorldAccess.isCobbledGachaItem(event.getItemStack())) {
            // Setting both uses to TRUE, rather than just returning, explicitly allows both block
            // and item use for gacha blocks and items.
            event.setUseBlock(TriState.TRUE);
            event.setUseItem(TriState.TRUE);
            return;
        }
        if (RealmsWorldAccess.isAlwaysAllowedBlockInteractionWithoutItem(event.getLevel(), event.getPos())) {
            // Runs the block's own no-item use with a hit result built from the event's location,
            // face and position (inside set to false). The event is then cancelled with that
            // result, so the held item is never applied.
            BlockHitResult hitResult = new BlockHitResult(
                    event.getHitVec().getLocation(),
                    event.getFace(),
                    event.getPos(),
                    false
            );
            InteractionResult result = event.getLevel().getBlockState(event.getPos())
                    .useWithoutItem(event.getLevel(), player, hitResult);
            event.setUseBlock(TriState.TRUE);
            event.setUseItem(TriState.FALSE);
            event.setCanceled(true);
            event.setCancellationResult(result);
            return;
        }
        if (RealmsWorldAccess.isAlwaysAllowedBlockInteraction(event.getLevel(), event.getPos())) {
            return;
        }
        if (RealmsWorldAccess.isAllowedRestrictedItem(event.getItemStack())) {
            return;
        }
        // The toggle has already happened; cancelling with SUCCESS stops the normal block and item
        // use from also running.
        if (forceAllowedBlockInteraction(event.getLevel(), event.getPos(), player)) {
            event.setUseBlock(TriState.TRUE);
            event.setUseItem(TriState.FALSE);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        if (!isProtectedInteractionBlock(event.getLevel(), event.getPos())) {
            return;
        }
        event.setUseBlock(TriState.FALSE);
        event.setUseItem(TriState.FALSE);
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
    }

    /**
     * Mirrors onRightClickBlock through the event's UseOnContext, with two extra steps after the
     * door toggle. Blocks passing isAllowedRestrictedBlockInteraction are let through, and a
     * protected restricted item is refused on any other block, protected or not.
     */
    public static void onUseItemOnBlock(UseItemOnBlockEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        if (!RealmsWorldAccess.isRestricted(player)) {
            return;
        }
        if (RealmsWorldAccess.isProtectedSpawnCropInteraction(
                event.getUseOnContext().getLevel(),
                event.getUseOnContext().getClickedPos()
        )) {
            event.cancelWithResult(ItemInteractionResult.FAIL);
            return;
        }
        if (RealmsWorldAccess.canBypassRestrictions(player)) {
            return;
        }
        if (RealmsWorldAccess.isCobbledGachaBlock(
                event.getUseOnContext().getLevel(),
                event.getUseOnContext().getClickedPos()
        ) || RealmsWorldAccess.isCobbledGachaItem(event.getUseOnContext().getItemInHand())) {
            // Unlike onRightClickBlock, gacha cases only return here and leave the event
            // uncancelled.
            return;
        }
        if (RealmsWorldAccess.isAlwaysAllowedBlockInteractionWithoutItem(
                event.getUseOnContext().getLevel(),
                event.getUseOnContext().getClickedPos()
        )) {
            BlockHitResult hitResult = new BlockHitResult(
                    event.getUseOnContext().getClickLocation(),
                    event.getUseOnContext().getClickedFace(),
                    event.getUseOnContext().getClickedPos(),
                    false
            );
            InteractionResult result = event.getUseOnContext().getLevel()
                    .getBlockState(event.getUseOnContext().getClickedPos())
                    .useWithoutItem(event.getUseOnContext().getLevel(), player, hitResult);
            // Only FAIL maps to FAIL; every other result, PASS included, ends the event as
            // SUCCESS.
            event.cancelWithResult(result == InteractionResult.FAIL
                    ? ItemInteractionResult.FAIL
                    : ItemInteractionResult.SUCCESS);
            return;
        }
        if (RealmsWorldAccess.isAlwaysAllowedBlockInteraction(
                event.getUseOnContext().getLevel(),
                event.getUseOnContext().getClickedPos()
        )) {
            return;
        }
        if (RealmsWorldAccess.isAllowedRestrictedItem(event.getUseOnContext().getItemInHand())) {
            return;
        }
        Level level = event.getUseOnContext().getLevel();
        BlockPos pos = event.getUseOnContext().getClickedPos();
        if (forceAllowedBlockInteraction(level, pos, player)) {
            event.cancelWithResult(ItemInteractionResult.SUCCESS);
            return;
        }
        if (RealmsWorldAccess.isAllowedRestrictedBlockInteraction(level, pos)) {
            return;
        }
        if (RealmsWorldAccess.isProtectedRestrictedItem(event.getUseOnContext().getItemInHand())) {
            event.cancelWithResult(ItemInteractionResult.FAIL);
            return;
        }
        if (!isProtectedInteractionBlock(level, pos)) {
            return;
        }
        event.cancelWithResult(ItemInteractionResult.FAIL);
    }

    /**
     * Item use without a block target ignores location entirely. The event is cancelled only for a
     * protected restricted item that is neither a gacha item nor an allowed restricted item.
     */
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!RealmsWorldAccess.isRestricted(player)) {
            return;
        }
        if (RealmsWorldAccess.canBypassRestrictions(player)) {
            return;
        }
        if (RealmsWorldAccess.isCobbledGachaItem(event.getItemStack())) {
            return;
        }
        if (RealmsWorldAccess.isAllowedRestrictedItem(event.getItemStack())) {
            return;
        }
        if (!RealmsWorldAccess.isProtectedRestrictedItem(event.getItemStack())) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
    }

    /**
     * Unlike right-clicks, no cancellation result is set, and there is neither a door toggle nor
     * an always-allowed check before the block test.
     */
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!RealmsWorldAccess.isRestricted(player)) {
            return;
        }
        if (RealmsWorldAccess.canBypassRestrictions(player)) {
            return;
        }
        if (RealmsWorldAccess.isCobbledGachaBlock(event.getLevel(), event.getPos())) {
            return;
        }
        if (!isProtectedInteractionBlock(event.getLevel(), event.getPos())) {
            return;
        }
        event.setCanceled(true);
    }

    /**
     * As with right-clicks, the spawn crop check precedes the bypass check, so not even a
     * bypassing player can break a protected spawn crop. Other blocks are judged by
     * isProtectedBreakBlock.
     */
    public static void onBreakBlock(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        if (!RealmsWorldAccess.isRestricted(player)) {
            return;
        }
        if (RealmsWorldAccess.isProtectedSpawnCropInteraction(event.getLevel(), event.getPos())) {
            event.setCanceled(true);
            return;
        }
        if (RealmsWorldAccess.canBypassRestrictions(player)) {
            return;
        }
        if (RealmsWorldAccess.isCobbledGachaBlock(event.getLevel(), event.getPos())) {
            return;
        }
        if (!isProtectedBreakBlock(event.getLevel(), event.getPos())) {
            return;
        }
        event.setCanceled(true);
    }

    /**
     * Only the spawn hub area is tested, with no isRestricted check. Any non-bypassing player is
     * stopped from trampling there, trampling elsewhere is allowed, and non-player entities are
     * never stopped.
     */
    public static void onFarmlandTrample(BlockEvent.FarmlandTrampleEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (RealmsWorldAccess.canBypassRestrictions(player)) {
            return;
        }
        if (!RealmsWorldManager.isSpawnHubArea(event.getLevel(), event.getPos())) {
            return;
        }
        event.setCanceled(true);
    }

    /**
     * Uses the same check chain as onEntityInteractSpecific and onAttackEntity, cancelling with
     * FAIL only for protected targets that are neither gacha nor always-allowed.
     */
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!RealmsWorldAccess.isRestricted(player)) {
            return;
        }
        if (RealmsWorldAccess.canBypassRestrictions(player)) {
            return;
        }
        if (RealmsWorldAccess.isCobbledGachaEntity(event.getTarget())) {
            return;
        }
        if (RealmsWorldAccess.isAlwaysAllowedEntityInteraction(event.getTarget())) {
            return;
        }
        if (!isProtectedEntity(event.getTarget())) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
    }

    /**
     * Applies the same checks as onEntityInteract to the variant that carries the exact hit
     * position on the entity.
     */
    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!RealmsWorldAccess.isRestricted(player)) {
            return;
        }
        if (RealmsWorldAccess.canBypassRestrictions(player)) {
            return;
        }
        if (RealmsWorldAccess.isCobbledGachaEntity(event.getTarget())) {
            return;
        }
        if (RealmsWorldAccess.isAlwaysAllowedEntityInteraction(event.getTarget())) {
            return;
        }
        if (!isProtectedEntity(event.getTarget())) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
    }

    /**
     * Attacks are stopped by the same entity checks; this event takes no cancellation result.
     */
    public static void onAttackEntity(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!RealmsWorldAccess.isRestricted(player)) {
            return;
        }
        if (RealmsWorldAccess.canBypassRestrictions(player)) {
            return;
        }
        if (RealmsWorldAccess.isCobbledGachaEntity(event.getTarget())) {
            return;
        }
        if (RealmsWorldAccess.isAlwaysAllowedEntityInteraction(event.getTarget())) {
            return;
        }
        if (!isProtectedEntity(event.getTarget())) {
            return;
        }
        event.setCanceled(true);
    }

    /**
     * With a null level or position there is no id, so the answer falls back to
     * isSpawnProtectedCropBlock. Otherwise, allowed-restricted interactions,
     * CREATE_CONTRAPTION_CONTROLS_ID and harvestable restricted crops are exempt first. A
     * spawn-protected crop in the spawn hub is protected, and anything else goes to
     * isProtectedBlock.
     */
    private static boolean isProtectedInteractionBlock(BlockGetter level, BlockPos pos) {
        ResourceLocation blockId = getBlockId(level, pos);
        if (blockId == null) {
            return RealmsWorldAccess.isSpawnProtectedCropBlock(level, pos);
        }
        if (RealmsWorldAccess.isAllowedRestrictedBlockInteraction(level, pos)) {
            return false;
        }
        if (CREATE_CONTRAPTION_CONTROLS_ID.equals(blockId)) {
            return false;
        }
        if (RealmsWorldAccess.canHarvestRestrictedCrop(level, pos)) {
            return false;
        }
        if (RealmsWorldManager.isSpawnHubArea(level, pos)
                && RealmsWorldAccess.isSpawnProtectedCropBlock(level, pos)) {
            return true;
        }

        return isProtectedBlock(level, pos, blockId);
    }

    /**
     * Lacks the allowed-interaction and contraption-controls exemptions of
     * isProtectedInteractionBlock. A block at CREATE_CONTRAPTION_CONTROLS_ID may be used, but for
     * breaking it falls through to isProtectedBlock, where its namespace matches CREATE_NAMESPACE.
     */
    private static boolean isProtectedBreakBlock(BlockGetter level, BlockPos pos) {
        ResourceLocation blockId = getBlockId(level, pos);
        if (blockId == null) {
            return RealmsWorldAccess.isSpawnProtectedCropBlock(level, pos);
        }
        if (RealmsWorldAccess.canHarvestRestrictedCrop(level, pos)) {
            return false;
        }
        if (RealmsWorldManager.isSpawnHubArea(level, pos)
                && RealmsWorldAccess.isSpawnProtectedCropBlock(level, pos)) {
            return true;
        }

        return isProtectedBlock(level, pos, blockId);
    }

    /**
     * A null target or a gacha entity is never protected. The package entity is matched by
     * registry id and also by exact runtime class name, which needs no compile-time reference to
     * that class and does not match subclasses.
     */
    private static boolean isProtectedEntity(Entity entity) {
        if (entity == null) {
            return false;
        }
        if (RealmsWorldAccess.isCobbledGachaEntity(entity)) {
            return false;
        }
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (CREATE_PACKAGE_ENTITY_ID.equals(entityId)) {
            return true;
        }
        return entity.getClass().getName().equals("com.simibubi.create.content.logistics.box.PackageEntity");
    }

    /**
     * Hanging signs of any namespace are protected before the gacha and waystones exemptions
     * apply. After those, a block is protected if its id equals one of the exact id constants or
     * its namespace equals one of the namespace constants. For example, any id in
     * COBBLEMON_NAMESPACE returns true, while an id matching none of them returns false.
     */
    private static boolean isProtectedBlock(BlockGetter level, BlockPos pos, ResourceLocation blockId) {
        BlockState blockState = level.getBlockState(pos);
        if (blockState.is(BlockTags.ALL_HANGING_SIGNS)) {
            return true;
        }
        String namespace = blockId.getNamespace();
        if (RealmsWorldAccess.isCobbledGachaId(blockId)) {
            return false;
        }
        if (RealmsWorldAccess.isWaystonesId(blockId)) {
            return false;
        }
        return REFURBISHED_PLATE_ID.equals(blockId)
                || FRUIT_BASKET_ID.equals(blockId)
                || HOLO_BATTLE_TOWER_ID.equals(blockId)
                || RealmsWorldAccess.isCobbleFurniesId(blockId)
                || COBBLEMON_NAMESPACE.equals(namespace)
                || RealmsWorldAccess.isWaystonesId(blockId)
                || CREATE_NAMESPACE.equals(namespace)
                || SOPHISTICATED_STORAGE_NAMESPACE.equals(namespace)
                || SOPHISTICATED_BACKPACKS_NAMESPACE.equals(namespace);
    }

    /**
     * Returns null when level or pos is null; callers treat null as the no-block case.
     */
    private static ResourceLocation getBlockId(BlockGetter level, BlockPos pos) {
        if (level == null || pos == null) {
            return null;
        }
        return BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock());
    }

    // Toggles doors (both halves), trapdoors and fence gates directly instead of going through the block's own use logic.
    private static boolean forceAllowedBlockInteraction(Level level, BlockPos pos, ServerPlayer player) {
        // A false return lets the caller go on with its remaining checks; true means the world was
        // already changed here.
        if (level == null || pos == null || player == null) {
            return false;
        }
        if (!RealmsWorldAccess.isDoorTrapdoorOrFenceGateInteraction(level, pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        if (!state.hasProperty(BlockStateProperties.OPEN)) {
            return false;
        }
        if (state.is(BlockTags.TRAPDOORS) || state.is(BlockTags.FENCE_GATES)) {
            level.setBlock(pos, state.cycle(BlockStateProperties.OPEN), 10);
            return true;
        }
        if (!state.is(BlockTags.DOORS)) {
            return false;
        }
        BlockPos lowerPos = pos;
        BlockState lowerState = state;
        // A click on the upper half of a DoorBlock is redirected to the lower half below it. A
        // door-tagged block that is not a DoorBlock is taken as the lower half itself.
        if (state.getBlock() instanceof DoorBlock
                && state.hasProperty(DoorBlock.HALF)
                && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) {
            lowerPos = pos.below();
            lowerState = level.getBlockState(lowerPos);
        }
        if (!lowerState.is(BlockTags.DOORS) || !lowerState.hasProperty(BlockStateProperties.OPEN)) {
            return false;
        }
        // The new value is derived from the lower half and written to both halves, so they end up
        // matching even if they differed before. For example, a closed lower half at y 64 and its
        // upper half at y 65 both become open.
        boolean open = !lowerState.getValue(BlockStateProperties.OPEN);
        level.setBlock(lowerPos, lowerState.setValue(BlockStateProperties.OPEN, open), 10);
        BlockPos upperPos = lowerPos.above();
        BlockState upperState = level.getBlockState(upperPos);
        if (upperState.is(BlockTags.DOORS) && upperState.hasProperty(BlockStateProperties.OPEN)) {
            level.setBlock(upperPos, upperState.setValue(BlockStateProperties.OPEN, open), 10);
        }
        // True is returned once the lower half is set, even when no door block sits above it.
        return true;
    }
}
