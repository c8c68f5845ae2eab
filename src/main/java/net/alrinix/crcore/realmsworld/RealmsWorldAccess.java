/*
 * Sorts players, items, blocks and entities for the restricted realms dimension. A player counts
 * as restricted when they are in the level keyed by RealmsWorldManager.REALMS_WORLD_KEY, and they
 * can bypass the rules with permission level 2. The item, block and entity predicates match on
 * registry id namespaces, fixed id sets and block tags, and sometimes on the runtime class name of
 * the block or entity. The crop helpers combine a server config toggle, a crop-likeness test by
 * tag or path suffix, and a full-growth test on an "age" property. All methods are static, keep no
 * mutable state and return false for null arguments.
 */
package net.alrinix.crcore.realmsworld;

import com.cobblemon.mod.common.entity.npc.NPCEntity;

import java.util.Set;

import net.alrinix.crcore.config.CRCoreServerConfigManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

public final class RealmsWorldAccess {
	private static final String COBBLEMON_NAMESPACE = "cobblemon";
	private static final ResourceLocation ENDER_CHEST_ID =
		ResourceLocation.fromNamespaceAndPath("minecraft", "ender_chest");
	private static final ResourceLocation COBBLEMON_POKEMON_ENTITY_ID =
		ResourceLocation.fromNamespaceAndPath("cobblemon", "pokemon");
	private static final ResourceLocation RELIC_COIN_ID =
		ResourceLocation.fromNamespaceAndPath("cobblemon", "relic_coin");
	private static final ResourceLocation KOBAN_COIN_ID =
		ResourceLocation.fromNamespaceAndPath("cobbledgacha", "koban_coin");
	private static final ResourceLocation HOLO_BATTLE_TOWER_ID =
		ResourceLocation.fromNamespaceAndPath("cobblemon_battle_tower", "holo_battle_tower");
	private static final String WAYSTONES_NAMESPACE = "waystones";
	private static final String COBBLEFURNIES_NAMESPACE = "cobblefurnies";
	private static final String COBBLEDGACHA_NAMESPACE = "cobbledgacha";
	private static final String COBBLEDGACHA_CLASS_PREFIX = "com.hisroyalty.cobbledgacha.";
	private static final String SOPHISTICATED_BACKPACKS_NAMESPACE = "sophisticatedbackpacks";
	/**
	 * Exact Cobblemon block ids that are allowed; other blocks in the cobblemon namespace are not
	 * matched by namespace, so a new Cobblemon block must be added here or caught by the
	 * class-name fallback.
	 */
	private static final Set<ResourceLocation> ALLOWED_COBBLEMON_BLOCKS = Set.of(
		ResourceLocation.fromNamespaceAndPath("cobblemon", "healer"),
		ResourceLocation.fromNamespaceAndPath("cobblemon", "healing_machine"),
		ResourceLocation.fromNamespaceAndPath("cobblemon", "pc")
	);
	/**
	 * These ids are tested before the namespace-wide gacha check in
	 * isAlwaysAllowedBlockInteraction(BlockState).
	 */
	private static final Set<ResourceLocation> ALWAYS_ALLOWED_COBBLEDGACHA_BLOCKS = Set.of(
		ResourceLocation.fromNamespaceAndPath("cobbledgacha", "gacha_machine"),
		ResourceLocation.fromNamespaceAndPath("cobbledgacha", "gacha_machine_11")
	);

	private RealmsWorldAccess() {
	}

	/**
	 * Restriction depends only on the player's dimension, and permission level plays no part here,
	 * so callers pair this with canBypassRestrictions.
	 */
	public static boolean isRestricted(ServerPlayer player) {
		return player != null && player.serverLevel().dimension().equals(RealmsWorldManager.REALMS_WORLD_KEY);
	}

	public static boolean canBypassRestrictions(ServerPlayer player) {
		// hasPermissions(2) is true for permission level 2 and above.
		return player != null && player.hasPermissions(2);
	}

	/**
	 * Whitelist of items usable while restricted: the two coin ids plus every item in the
	 * cobbledgacha namespace. For example, cobblemon:relic_coin passes even though other cobblemon
	 * items do not.
	 */
	public static boolean isAllowedRestrictedItem(ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return false;
		}

		ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
		return RELIC_COIN_ID.equals(itemId)
			|| KOBAN_COIN_ID.equals(itemId)
			|| isCobbledGachaId(itemId);
	}

	/**
	 * Matches on namespace alone, so every item registered under sophisticatedbackpacks counts.
	 */
	public static boolean isProtectedRestrictedItem(ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return false;
		}

		ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
		return itemId != null && SOPHISTICATED_BACKPACKS_NAMESPACE.equals(itemId.getNamespace());
	}

	public static boolean isAllowedRestrictedBlockInteraction(BlockGetter level, BlockPos pos) {
		if (level == null || pos == null) {
			return false;
		}

		BlockState state = level.getBlockState(pos);
		if (isAlwaysAllowedBlockInteraction(state)) {
			return true;
		}

		// Doors, trapdoors and fence gates pass by tag, whatever mod registers them.
		if (isDoorTrapdoorOrFenceGateInteraction(level, pos)) {
			return true;
		}

		// Namespace-wide fallbacks come last; the final clause also runs the Cobblemon class-name
		// check.
		ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		return isWaystonesId(blockId)
			|| isCobbleFurniesId(blockId)
			|| isCobbledGachaId(blockId)
			|| isAllowedCobblemonBlockInteraction(state);
	}

	/**
	 * Alias that also accepts fence gates, because it delegates to the three-tag check.
	 */
	public static boolean isDoorOrTrapdoorInteraction(BlockGetter level, BlockPos pos) {
		return isDoorTrapdoorOrFenceGateInteraction(level, pos);
	}

	public static boolean isDoorTrapdoorOrFenceGateInteraction(BlockGetter level, BlockPos pos) {
		if (level == null || pos == null) {
			return false;
		}

		BlockState state = level.getBlockState(pos);
		return state.is(BlockTags.DOORS)
			|| state.is(BlockTags.TRAPDOORS)
			|| state.is(BlockTags.FENCE_GATES);
	}

	/**
	 * Checks run in this order: gacha entity id or class prefix, gacha id again, the
	 * cobblemon:pokemon entity type, any NPCEntity, and finally the two scoreboard tags.
	 */
	public static boolean isAllowedEntityInteraction(Entity entity) {
		if (entity == null) {
			return false;
		}

		if (isAlwaysAllowedEntityInteraction(entity)) {
			return true;
		}

		ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
		if (isCobbledGachaId(entityId)) {
			return true;
		}

		if (COBBLEMON_POKEMON_ENTITY_ID.equals(entityId)) {
			return true;
		}

		if (entity instanceof NPCEntity) {
			return true;
		}

		return entity.getTags().contains("crcore_npc") || entity.getTags().contains("crcore_oak");
	}

	public static boolean canHarvestRestrictedCrop(BlockGetter level, BlockPos pos) {
		// The config toggle is read before the null checks, so a disabled toggle returns false for
		// any input.
		if (!CRCoreServerConfigManager.server().realms_world_allow_crop_harvest) {
			return false;
		}

		if (level == null || pos == null) {
			return false;
		}

		BlockState state = level.getBlockState(pos);
		ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		if (blockId == null) {
			return false;
		}

		String path = blockId.getPath();
		// The path tests ignore the namespace, so any mod's block whose path ends in _berry or
		// _apricorn counts, and sweet_berry_bush is admitted by path whatever its tags.
		boolean cropLike = state.is(BlockTags.CROPS)
			|| path.endsWith("_berry")
			|| path.endsWith("_apricorn")
			|| path.equals("sweet_berry_bush");

		if (!cropLike) {
			return false;
		}

		// Ripe means the first integer property named "age" sits at its largest possible value.
		// For example, with ages 0..7, age 7 returns true and age 6 returns false. A crop-like
		// block with no age property is never harvestable.
		for (Property<?> property : state.getProperties()) {
			if (property instanceof IntegerProperty integerProperty && "age".equals(integerProperty.getName())) {
				int age = state.getValue(integerProperty);
				// The orElse(age) fallback only applies to an empty value set, and it makes the
				// comparison true.
				return age >= integerProperty.getPossibleValues().stream().mapToInt(Integer::intValue).max().orElse(age);
			}
		}

		return false;
	}

	/**
	 * Broader than the harvest test: it also covers farmland (FarmBlock) and stem paths, and it
	 * ignores growth stage.
	 */
	public static boolean isSpawnProtectedCropBlock(BlockGetter level, BlockPos pos) {
		if (level == null || pos == null) {
			return false;
		}

		BlockState state = level.getBlockState(pos);
		if (state.getBlock() instanceof FarmBlock) {
			return true;
		}

		ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		if (blockId == null) {
			return false;
		}

		String path = blockId.getPath();
		return state.is(BlockTags.CROPS)
			|| path.endsWith("_berry")
			|| path.endsWith("_apricorn")
			|| path.equals("sweet_berry_bush")
			|| path.endsWith("_stem")
			|| path.endsWith("_attached_stem");
	}

	/**
	 * Protected means inside the spawn hub, a protected crop block, and not harvestable right now.
	 * Farmland and unripe crops are therefore always protected, while ripe crops are unprotected
	 * only when the harvest config is on.
	 */
	public static boolean isProtectedSpawnCropInteraction(BlockGetter level, BlockPos pos) {
		return level != null
			&& pos != null
			&& RealmsWorldManager.isSpawnHubArea(level, pos)
			&& isSpawnProtectedCropBlock(level, pos)
			&& !canHarvestRestrictedCrop(level, pos);
	}

	public static boolean isCobbledGachaEntity(Entity entity) {
		if (entity == null) {
			return false;
		}

		EntityType<?> type = entity.getType();
		return isCobbledGachaId(BuiltInRegistries.ENTITY_TYPE.getKey(type));
	}

	public static boolean isAlwaysAllowedBlockInteraction(BlockGetter level, BlockPos pos) {
		return level != null && pos != null && isAlwaysAllowedBlockInteraction(level.getBlockState(pos));
	}

	public static boolean isAlwaysAllowedBlockInteractionWithoutItem(BlockGetter level, BlockPos pos) {
		return level != null && pos != null && isAlwaysAllowedBlockInteractionWithoutItem(level.getBlockState(pos));
	}

	public static boolean isAlwaysAllowedBlockInteraction(BlockState state) {
		if (state == null) {
			return false;
		}

		// Any block in the buttons tag passes first, whatever its mod.
		if (state.is(BlockTags.BUTTONS)) {
			return true;
		}

		ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		if (ENDER_CHEST_ID.equals(blockId)) {
			return true;
		}

		if (ALWAYS_ALLOWED_COBBLEDGACHA_BLOCKS.contains(blockId)) {
			return true;
		}

		if (isWaystonesId(blockId)) {
			return true;
		}

		if (HOLO_BATTLE_TOWER_ID.equals(blockId)) {
			return true;
		}

		// The class-name prefix catches gacha blocks whose registry id lies outside the
		// cobbledgacha namespace.
		return isCobbledGachaId(blockId)
			|| state.getBlock().getClass().getName().startsWith(COBBLEDGACHA_CLASS_PREFIX);
	}

	/**
	 * Narrower than isAlwaysAllowedBlockInteraction: only the Cobblemon healer, healing machine
	 * and PC blocks, by id or class name.
	 */
	public static boolean isAlwaysAllowedBlockInteractionWithoutItem(BlockState state) {
		if (state == null) {
			return false;
		}

		return isAllowedCobblemonBlockInteraction(state);
	}

	public static boolean isAlwaysAllowedEntityInteraction(Entity entity) {
		if (entity == null) {
			return false;
		}

		if (isCobbledGachaEntity(entity)) {
			return true;
		}

		// A class-name fallback for gacha entities whose type id lies outside the cobbledgacha
		// namespace.
		return entity.getClass().getName().startsWith(COBBLEDGACHA_CLASS_PREFIX);
	}

	public static boolean isCobbledGachaId(ResourceLocation id) {
		return id != null && COBBLEDGACHA_NAMESPACE.equals(id.getNamespace());
	}

	public static boolean isCobbledGachaBlock(BlockGetter level, BlockPos pos) {
		return level != null && pos != null && isCobbledGachaBlock(level.getBlockState(pos));
	}

	public static boolean isCobbledGachaBlock(BlockState state) {
		if (state == null) {
			return false;
		}

		ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		return isCobbledGachaId(blockId)
			|| state.getBlock().getClass().getName().startsWith(COBBLEDGACHA_CLASS_PREFIX);
	}

	public static boolean isCobbledGachaItem(ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return false;
		}

		return isCobbledGachaId(BuiltInRegistries.ITEM.getKey(stack.getItem()));
	}

	public static boolean isCobblemonId(ResourceLocation id) {
		return id != null && COBBLEMON_NAMESPACE.equals(id.getNamespace());
	}

	public static boolean isWaystonesId(ResourceLocation id) {
		return id != null && WAYSTONES_NAMESPACE.equals(id.getNamespace());
	}

	public static boolean isCobbleFurniesId(ResourceLocation id) {
		return id != null && COBBLEFURNIES_NAMESPACE.equals(id.getNamespace());
	}

	public static boolean isAllowedCobblemonBlockInteraction(ResourceLocation blockId) {
		return blockId != null && ALLOWED_COBBLEMON_BLOCKS.contains(blockId);
	}

	public static boolean isAllowedCobblemonBlockInteraction(BlockState state) {
		if (state == null) {
			return false;
		}

		ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		if (isAllowedCobblemonBlockInteraction(blockId)) {
			return true;
		}

		// Matches blocks by implementation class whatever their registry id: a class name
		// containing HealingMachineBlock, or a simple class name of exactly PCBlock.
		String className = state.getBlock().getClass().getName();
		return className.contains("HealingMachineBlock") || className.endsWith(".PCBlock");
	}

	public static boolean isAllowedCobblemonBlockInteraction(BlockGetter level, BlockPos pos) {
		return level != null && pos != null && isAllowedCobblemonBlockInteraction(level.getBlockState(pos));
	}

	/**
	 * True only when the held stack passes the same coin or gacha-namespace test as
	 * isAllowedRestrictedItem and the target block passes isAlwaysAllowedBlockInteraction.
	 */
	public static boolean isDebugCobbledGachaInteraction(ItemStack stack, BlockGetter level, BlockPos pos) {
		if (stack == null
			|| stack.isEmpty()
			|| level == null
			|| pos == null) {
			return false;
		}

		ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
		if (!RELIC_COIN_ID.equals(itemId)
			&& !KOBAN_COIN_ID.equals(itemId)
			&& !isCobbledGachaId(itemId)) {
			return false;
		}

		return isAlwaysAllowedBlockInteraction(level, pos);
	}
}
