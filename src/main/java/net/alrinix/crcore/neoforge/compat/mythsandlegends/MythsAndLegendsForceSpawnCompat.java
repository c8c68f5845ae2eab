/*
 * Runs the mythsandlegends force-spawn flow against Cobblemon's zone-based spawner, reaching the
 * mod's config, cooldown storage, player data and helper methods through reflection by class name,
 * so nothing here links to them at compile time. forceSpawn checks things in a fixed order: the
 * feature is enabled, the key item is valid and owned, the cooldown has passed and vouchers are
 * sufficient. It then builds a spawning zone around the player and samples resolved positions
 * until a spawn detail matching the key item yields an action, which it executes before recording
 * cooldowns. Each failure path goes through fail, which sends a translated message and returns
 * FAIL. The reflective helpers at the bottom turn lookup problems into
 * ReflectiveOperationException, which the outer catch reports as an internal error.
 */
package net.alrinix.crcore.neoforge.compat.mythsandlegends;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.PlayerSpawnerAccessor;
import com.cobblemon.mod.common.api.spawning.SpawnCause;
import com.cobblemon.mod.common.api.spawning.SpawningZone;
import com.cobblemon.mod.common.api.spawning.detail.SpawnAction;
import com.cobblemon.mod.common.api.spawning.detail.SpawnDetail;
import com.cobblemon.mod.common.api.spawning.position.AreaSpawnablePosition;
import com.cobblemon.mod.common.api.spawning.position.calculators.SpawnablePositionCalculator;
import com.cobblemon.mod.common.api.spawning.selection.SpawnSelectionData;
import com.cobblemon.mod.common.api.spawning.spawner.PlayerSpawner;
import com.cobblemon.mod.common.api.spawning.spawner.SpawningZoneInput;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class MythsAndLegendsForceSpawnCompat {
    private static final Logger LOGGER = LogManager.getLogger("CRCore/MythsAndLegends compatibility");
    /**
     * Fully qualified names of the mod classes looked up reflectively; if one cannot be found,
     * ClassNotFoundException ends in the generic internal-error message.
     */
    private static final String MYTHS = "com.github.d0ctorleon.mythsandlegends.MythsAndLegends";
    private static final String MYTHS_ITEMS = "com.github.d0ctorleon.mythsandlegends.items.Items";
    private static final String MYTHS_PLAYER_DATA = "com.github.d0ctorleon.mythsandlegends.utils.PlayerDataUtils";
    private static final String MYTHS_COOLDOWNS = "com.github.d0ctorleon.mythsandlegends.utils.ItemCooldownStorage";
    private static final String MYTHS_COMMANDS = "com.github.d0ctorleon.mythsandlegends.commands.Commands";
    private static final String MYTHS_FORCE_SPAWNING = "com.github.d0ctorleon.mythsandlegends.utils.ForceSpawningUtils";
    /**
     * Shared empty parameter list for reflective no-argument lookups.
     */
    private static final Class<?>[] NO_PARAMETERS = new Class<?>[0];

    private MythsAndLegendsForceSpawnCompat() {
    }

    /**
     * Checks for Cobblemon's SpawnBucket class without initialising it (the false flag to
     * forName), returning false rather than throwing on a missing class or any linkage failure.
     */
    public static boolean hasLegacySpawnBucketApi() {
        try {
            Class.forName("com.cobblemon.mod.common.api.spawning.SpawnBucket", false,
                MythsAndLegendsForceSpawnCompat.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Returns SUCCESS only after an action has run and the cooldown bookkeeping is done; every
     * other outcome is FAIL. usedItemStack may be null or empty, and then the key item named by
     * keyItemIdentifierPath stands in for it. isForced skips only the cooldown check, and
     * useVoucher matters only when vouchers are enabled in the config.
     */
    public static InteractionResult forceSpawn(
        Level world,
        ServerPlayer player,
        String keyItemIdentifierPath,
        boolean useVoucher,
        boolean isForced,
        CommandSourceStack source,
        ItemStack usedItemStack
    ) {
        try {
            Object manager = invokeStatic(MYTHS, "getConfigManager", NO_PARAMETERS);
            Object config = invokeInstance(manager, "getConfig", NO_PARAMETERS);
            Object storage = invokeStatic(MYTHS, "getItemCooldownStorage", NO_PARAMETERS);

            // The enabled check runs before the null checks below, so a disabled feature is
            // reported even when world or player is null; sendFeedback copes with a null player.
            if (!readBoolean(config, "enable_force_spawning")) {
                return fail(source, player, "commands.mythsandlegends.forcespawn.error.disabled");
            }
            // A client-side level or a missing world or player returns FAIL with no feedback
            // message.
            if (world == null || world.isClientSide || player == null) return InteractionResult.FAIL;

            UUID playerUuid = player.getUUID();
            // A null stack becomes EMPTY, so getItem and the registry lookup need no null checks;
            // an empty stack yields AIR.
            ItemStack used = usedItemStack == null ? ItemStack.EMPTY : usedItemStack;
            Item item = used.getItem();
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);

            // Example: a path of "x" resolves to mythsandlegends:x; if no item is registered under
            // that id, the call fails as an internal error.
            ResourceLocation expected = ResourceLocation.fromNamespaceAndPath("mythsandlegends", keyItemIdentifierPath);
            Item expectedItem = BuiltInRegistries.ITEM.getOptional(expected).orElse(null);
            if (expectedItem == null) {
                return fail(source, player, "commands.mythsandlegends.forcespawn.error.internal", "Invalid Key Item Path");
            }
            // With nothing in hand, the expected key item is used for the cooldown and voucher
            // bookkeeping. Otherwise the held item must appear in the mod's KEY_ITEM_IDS list,
            // though it need not be the expected item itself.
            if (item == Items.AIR) {
                item = expectedItem;
                itemId = expected;
            } else {
                @SuppressWarnings("unchecked")
                List<ResourceLocation> allowed = (List<ResourceLocation>) readStaticField(MYTHS_ITEMS, "KEY_ITEM_IDS");
                if (!allowed.contains(itemId)) {
                    return fail(source, player, "commands.mythsandlegends.forcespawn.error.invalid_item", String.valueOf(itemId));
                }
            }

            // Ownership is checked against the expected key item, not the held one, using the
            // mod's per-player data.
            Object playerData = invokeStatic(MYTHS_PLAYER_DATA, "getPlayerData", new Class<?>[] {Player.class}, player);
            if (!(boolean) invokeInstance(playerData, "hasItem", new Class<?>[] {Item.class}, expectedItem)) {
                return fail(source, player, "commands.mythsandlegends.forcespawn.error.missing_key_item",
                    expectedItem.getDescription().getString());
            }

            // The cooldown value goes to the remaining-time calculation unchanged, and after a
            // successful spawn it is multiplied by 20 for the item cooldown.
            int minecraftCooldown = readInt(config, "force_spawn_item_cooldown");
            int vouchersRequired = readInt(config, "force_spawning_vouchers");
            if (!isForced) {
                // calculateRemainingCooldownTicks is static and takes the storage instance as its
                // first argument, so its own class is loaded by name to build the parameter list.
                int remainingTicks = ((Number) invokeStatic(MYTHS_COOLDOWNS, "calculateRemainingCooldownTicks",
                    new Class<?>[] {Class.forName(MYTHS_COOLDOWNS), UUID.class, Item.class, int.class},
                    storage, playerUuid, item, minecraftCooldown)).intValue();
                if (remainingTicks > 0) {
                    String time = (String) invokeStatic(MYTHS_COMMANDS, "formatTicksToTime", new Class<?>[] {int.class}, remainingTicks);
                    return fail(source, player, "commands.mythsandlegends.forcespawn.error.cooldown", time);
                }
            }

            // The reflective hasEnoughVouchers call happens only when vouchers are enabled in the
            // config and useVoucher is true; otherwise the && short-circuits past it.
            if (readBoolean(config, "enable_vouchers") && useVoucher && !(boolean) invokeInstance(storage,
                "hasEnoughVouchers", new Class<?>[] {UUID.class, Item.class, int.class, int.class},
                playerUuid, item, 1, vouchersRequired)) {
                return fail(source, player, "commands.mythsandlegends.forcespawn.error.no_vouchers", vouchersRequired);
            }

            // If the player does not implement PlayerSpawnerAccessor, the cast throws
            // ClassCastException, which the outer catch reports as an internal error.
            PlayerSpawner spawner = ((PlayerSpawnerAccessor) player).getPlayerSpawner();
            if (spawner == null) {
                return fail(source, player, "commands.mythsandlegends.forcespawn.error.internal", "No Spawner");
            }

            String requestedBucket = readString(config, "force_spawning_spawn_pool");
            String bucketName = null;
            // The configured pool name is matched case-insensitively against the spawner's bucket
            // keys. With no match, or with a null map or name, bucketName stays null and
            // chooseBucket picks a bucket on each attempt.
            Map<String, Float> buckets = spawner.getBuckets();
            if (buckets != null && requestedBucket != null) {
                bucketName = buckets.keySet().stream()
                    .filter(requestedBucket::equalsIgnoreCase)
                    .findFirst()
                    .orElse(null);
            }

            int width = readInt(config, "force_spawn_check_width");
            int height = readInt(config, "force_spawn_check_height");
            // A value of -1 in either setting means using Cobblemon's spawning-zone size; any
            // other value of zero or below fails just after.
            if (width == -1) width = Cobblemon.INSTANCE.getConfig().getSpawningZoneDiameter();
            if (height == -1) height = Cobblemon.INSTANCE.getConfig().getSpawningZoneHeight();
            if (width <= 0 || height <= 0) {
                return fail(source, player, "commands.mythsandlegends.forcespawn.error.invalid_dimensions");
            }

            if (!(world instanceof ServerLevel level)) {
                return fail(source, player, "commands.mythsandlegends.forcespawn.error.internal", "Not a server level");
            }

            // The zone is centred on the player. Example: width 8 with the player at x 100.3 gives
            // floor(96.3) = 96, so the zone starts at 96.
            int x = (int) Math.floor(player.getX() - (width / 2.0));
            int y = (int) Math.floor(player.getY() - (height / 2.0));
            int z = (int) Math.floor(player.getZ() - (width / 2.0));
            // y is clamped between the level's minimum build height and maxY. Example: player y 70
            // and height 10 give y 65 before clamping.
            int maxY = Math.min(level.getMaxBuildHeight() - 1, level.getHeight()) - height;
            y = Math.max(level.getMinBuildHeight(), Math.min(y, maxY));

            SpawnCause cause = new SpawnCause(spawner, player);
            // Width is passed for both horizontal extents, which makes the zone square.
            SpawningZoneInput zoneInput = new SpawningZoneInput(
                cause, level, x, y, z, width, height, width
            );
            List<AreaSpawnablePosition> positions;
            // Only an IllegalStateException from generation or resolution becomes the invalid-area
            // message; other exceptions reach the outer catch.
            try {
                SpawningZone zone = spawner.getGenerator().generate(spawner, zoneInput);
                positions = spawner.getResolver().resolve(
                    spawner, SpawnablePositionCalculator.Companion.getPrioritizedAreaCalculators(), zone
                );
            } catch (IllegalStateException exception) {
                LOGGER.warn("Could not resolve the Myths and Legends force-spawn area", exception);
                return fail(source, player, "commands.mythsandlegends.forcespawn.error.invalid_area");
            }
            // Checked before sampling, because random.nextInt(0) would throw.
            if (positions.isEmpty()) {
                return fail(source, player, "commands.mythsandlegends.forcespawn.error.no_context");
            }

            SpawnAction<?> action = null;
            SpawnDetail selectedDetail = null;
            Random random = new Random();
            // Up to 400 random picks are made, with repeats allowed, until one yields a non-null
            // action; a given position may never be tried.
            for (int attempt = 0; attempt < 400 && action == null; attempt++) {
                AreaSpawnablePosition position = positions.get(random.nextInt(positions.size()));
                // Influences are reset to a fresh copy of the spawner's influences on each
                // attempt, so picking the same position again does not pile them up.
                position.getInfluences().clear();
                position.getInfluences().addAll(spawner.copyInfluences());

                String bucket = bucketName != null ? bucketName : spawner.chooseBucket(cause, position.getInfluences());
                if (bucket == null) continue;

                List<SpawnDetail> details = spawner.getMatchingSpawns(bucket, position);
                if (details == null || details.isEmpty()) continue;
                for (SpawnDetail detail : details) {
                    if (detail == null) continue;
                    // When a pool is configured, details from other buckets are skipped even if
                    // getMatchingSpawns returned them.
                    if (bucketName != null && !detail.getBucket().equalsIgnoreCase(bucketName)) continue;
                    // The mod's own predicate decides whether this detail belongs to the key item;
                    // the cast expects a boolean result.
                    boolean matchesKey = (boolean) invokeForceSpawning("isSpawnDetailForKeyItem",
                        boolean.class, new Class<?>[] {SpawnDetail.class, String.class},
                        detail, keyItemIdentifierPath);
                    if (!matchesKey) continue;

                    // choose may return null, and then the next detail is tried; the first
                    // non-null action ends both loops.
                    SpawnAction<?> candidate = detail.choose(
                        position, detail.getBucket(), SpawnSelectionData.Companion.getEMPTY()
                    );
                    if (candidate == null) continue;
                    action = candidate;
                    selectedDetail = detail;
                    break;
                }
            }

            if (action == null || selectedDetail == null) {
                return fail(source, player, "commands.mythsandlegends.forcespawn.error.no_match", keyItemIdentifierPath);
            }

            // A failure while executing the action is reported on its own and returns before any
            // cooldown or item consumption is recorded.
            try {
                invokeForceSpawning("executeSpawnAction", void.class, new Class<?>[] {SpawnAction.class}, action);
            } catch (Exception | LinkageError exception) {
                LOGGER.error("Error executing the Myths and Legends force-spawn action", exception);
                return fail(source, player, "commands.mythsandlegends.forcespawn.error.action_failed");
            }
            // The cooldown timestamp is saved whether or not isForced is set; the item cooldown is
            // applied only when the config value is positive.
            invokeInstance(storage, "saveCooldownTimestamp", new Class<?>[] {UUID.class, Item.class}, playerUuid, item);
            if (minecraftCooldown > 0) player.getCooldowns().addCooldown(item, minecraftCooldown * 20);
            // Extra item consumption runs after the cooldowns are recorded, with the consumption
            // mode read straight from the config.
            invokeForceSpawning("consumeAdditionalItemsAfterForceSpawn", void.class,
                new Class<?>[] {ServerPlayer.class, SpawnDetail.class, int.class}, player, selectedDetail, readInt(config, "item_consumption_mode"));

            sendFeedback(source, player, Component.translatable("crcore.mythsandlegends.force_spawn.success",
                selectedDetail.getName(), expectedItem.getDescription()));
            return InteractionResult.SUCCESS;
        } catch (Exception | LinkageError exception) {
            LOGGER.error("Myths and Legends force spawning failed in the Cobblemon 1.8.2 adapter", exception);
            return fail(source, player, "commands.mythsandlegends.forcespawn.error.internal",
                "Cobblemon spawn compatibility error");
        }
    }

    /**
     * Always returns FAIL after sending the message; the arguments go into the translatable
     * component unchanged.
     */
    private static InteractionResult fail(
        CommandSourceStack source,
        ServerPlayer player,
        String translationKey,
        Object... arguments
    ) {
        sendFeedback(source, player, Component.translatable(translationKey, arguments));
        return InteractionResult.FAIL;
    }

    /**
     * Prefers the mod's sendFeedback helper. If that lookup or call fails, it sends a failure
     * message to the command source, or else an action-bar message to the player; with neither
     * present, the message is dropped.
     */
    private static void sendFeedback(CommandSourceStack source, ServerPlayer player, Component message) {
        try {
            invokeForceSpawning("sendFeedback", void.class,
                new Class<?>[] {CommandSourceStack.class, ServerPlayer.class, Component.class}, source, player, message);
        } catch (Exception | LinkageError exception) {
            if (source != null) {
                source.sendFailure(message);
            } else if (player != null) {
                player.displayClientMessage(message, true);
            }
        }
    }

    /**
     * setAccessible lets non-public fields be read, and get(null) is valid only because the field
     * is static.
     */
    private static Object readStaticField(String className, String fieldName) throws ReflectiveOperationException {
        Class<?> type = loadClass(className);
        Field field = type.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(null);
    }

    private static boolean readBoolean(Object owner, String fieldName) throws ReflectiveOperationException {
        return (boolean) readField(owner, fieldName);
    }

    private static int readInt(Object owner, String fieldName) throws ReflectiveOperationException {
        return (int) readField(owner, fieldName);
    }

    private static String readString(Object owner, String fieldName) throws ReflectiveOperationException {
        return (String) readField(owner, fieldName);
    }

    /**
     * getField finds only public fields, including inherited ones, on the runtime class of owner.
     * The callers' casts unbox the result, so a null or differently typed value throws.
     */
    private static Object readField(Object owner, String fieldName) throws ReflectiveOperationException {
        Field field = owner.getClass().getField(fieldName);
        return field.get(owner);
    }

    /**
     * Loads and initialises the class, then delegates to the Class-based overload.
     */
    private static Object invokeStatic(
        String className,
        String methodName,
        Class<?>[] parameterTypes,
        Object... arguments
    ) throws ReflectiveOperationException {
        return invokeStatic(loadClass(className), methodName, parameterTypes, arguments);
    }

    /**
     * A private lookup lets non-public static helpers be called. The given return type must match
     * the helper's signature exactly, or findStatic throws NoSuchMethodException.
     */
    private static Object invokeForceSpawning(
        String methodName,
        Class<?> returnType,
        Class<?>[] parameterTypes,
        Object... arguments
    ) throws ReflectiveOperationException {
        try {
            Class<?> type = loadClass(MYTHS_FORCE_SPAWNING);
            MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(type, MethodHandles.lookup());
            MethodHandle method = lookup.findStatic(type, methodName, MethodType.methodType(returnType, parameterTypes));
            return method.invokeWithArguments(arguments);
        } catch (Throwable throwable) {
            if (throwable instanceof ReflectiveOperationException exception) throw exception;
            if (throwable instanceof RuntimeException exception) throw exception;
            if (throwable instanceof Error error) throw error;
            throw new ReflectiveOperationException(
                "Could not invoke Myths and Legends force-spawn helper " + methodName, throwable
            );
        }
    }

    private static Object invokeStatic(
        Class<?> type,
        String methodName,
        Class<?>[] parameterTypes,
        Object... arguments
    ) throws ReflectiveOperationException {
        // getDeclaredMethod needs the exact parameter types and ignores inherited methods;
        // exceptions thrown by the target arrive wrapped in InvocationTargetException.
        Method method = type.getDeclaredMethod(methodName, parameterTypes);
        method.setAccessible(true);
        return method.invoke(null, arguments);
    }

    private static Object invokeInstance(
        Object owner,
        String methodName,
        Class<?>[] parameterTypes,
        Object... arguments
    ) throws ReflectiveOperationException {
        // Only methods declared on the runtime class of owner are found, so a method inherited
        // from a superclass fails with NoSuchMethodException.
        Method method = owner.getClass().getDeclaredMethod(methodName, parameterTypes);
        method.setAccessible(true);
        return method.invoke(owner, arguments);
    }

    private static Class<?> loadClass(String className) throws ClassNotFoundException {
        // Initialises the class when loading it, using the class loader that loaded this compat
        // class.
        return Class.forName(className, true, MythsAndLegendsForceSpawnCompat.class.getClassLoader());
    }
}
