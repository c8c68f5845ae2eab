/*
 * Maps each ArenaType to its own dimension key of the form "cobblemonrealms:arena_<suffix>" and
 * keeps those dimensions configured so they are not saved and have a harmless world border.
 * DIMENSION_KEYS is built first and DIMENSION_IDS is derived from it. getLevel and
 * enforceWorldBorders reapply the rules to arena levels that are loaded, each time they are
 * called. syncWorldBorder resends the neutralized border to a player standing in an arena.
 * anchorForSlot spaces arena slots along the X/Z diagonal.
 */
package net.alrinix.crcore.arena;

import java.util.EnumMap;
import java.util.Map;

import net.alrinix.crcore.CRCore;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class ArenaDimensionManager {
    /**
     * Only the Y value is used by anchorForSlot; slot positions replace X and Z.
     */
    public static final BlockPos ARENA_ANCHOR = new BlockPos(0, 100, 0);
    /**
     * Applied to both X and Z, so neighbouring slots are this far apart on each axis.
     */
    public static final int ARENA_SLOT_SPACING = 1000;
    /**
     * The border center is placed at x = z = 100000.
     */
    private static final double ARENA_BORDER_CENTER = 100_000.0D;
    private static final double ARENA_BORDER_SIZE = 59_999_968.0D;
    private static final double ARENA_BORDER_SAFE_ZONE = 1_000_000.0D;
    /**
     * Must be declared before DIMENSION_IDS, because buildDimensionIds reads this map during
     * static initialization; swapping them would leave it null there and throw a
     * NullPointerException.
     */
    private static final Map<ArenaType, ResourceKey<Level>> DIMENSION_KEYS = buildDimensionKeys();
    private static final Map<ArenaType, String> DIMENSION_IDS = buildDimensionIds();

    private ArenaDimensionManager() {
    }

    public static ResourceKey<Level> dimensionKey(ArenaType arenaType) {
        return arenaType == null ? null : DIMENSION_KEYS.get(arenaType);
    }

    public static String dimensionId(ArenaType arenaType) {
        // Returns the literal "missing" for a null or unmapped type, so callers building messages
        // never get null.
        return arenaType == null ? "missing" : DIMENSION_IDS.getOrDefault(arenaType, "missing");
    }

    public static boolean isArenaDimension(ResourceKey<Level> dimensionKey) {
        // containsValue scans the map values, one per arena type; any non-arena key, including a
        // null one, gives false.
        return dimensionKey != null && DIMENSION_KEYS.containsValue(dimensionKey);
    }

    public static boolean isArenaDimension(Level level) {
        return level != null && isArenaDimension(level.dimension());
    }

    public static ServerLevel getLevel(MinecraftServer server, ArenaType arenaType) {
        if (server == null || arenaType == null) {
            return null;
        }

        ResourceKey<Level> dimensionKey = dimensionKey(arenaType);
        if (dimensionKey == null) {
            return null;
        }

        // Rules are reapplied on every lookup and only when the server has this level loaded; a
        // null level passes straight through.
        ServerLevel level = server.getLevel(dimensionKey);
        if (level != null) {
            applyArenaDimensionRules(level);
        }
        return level;
    }

    public static void enforceWorldBorders(MinecraftServer server) {
        if (server == null) {
            return;
        }

        // Levels the server does not have are skipped, so this may be called before every arena
        // dimension exists.
        for (ResourceKey<Level> dimensionKey : DIMENSION_KEYS.values()) {
            ServerLevel level = server.getLevel(dimensionKey);
            if (level == null) {
                continue;
            }

            applyArenaDimensionRules(level);
        }
    }

    public static void syncWorldBorder(ServerPlayer player) {
        if (player == null) {
            return;
        }

        ServerLevel level = player.serverLevel();
        // Players outside arena dimensions keep their normal border on the client.
        if (!isArenaDimension(level)) {
            return;
        }

        // The border is neutralized before the packet is built, so the client receives the
        // far-away, damage-free values.
        neutralizeWorldBorder(level);
        player.connection.send(new ClientboundInitializeBorderPacket(level.getWorldBorder()));
    }

    // Moves the border far away and disables its damage and warnings.
    private static void neutralizeWorldBorder(ServerLevel level) {
        var border = level.getWorldBorder();
        border.setCenter(ARENA_BORDER_CENTER, ARENA_BORDER_CENTER);
        border.setSize(ARENA_BORDER_SIZE);
        border.setDamagePerBlock(0.0D);
        border.setDamageSafeZone(ARENA_BORDER_SAFE_ZONE);
        border.setWarningBlocks(0);
        border.setWarningTime(0);
    }

    private static void applyArenaDimensionRules(ServerLevel level) {
        // noSave keeps the server from writing this level's chunks to disk.
        level.noSave = true;
        neutralizeWorldBorder(level);
    }

    private static Map<ArenaType, ResourceKey<Level>> buildDimensionKeys() {
        Map<ArenaType, ResourceKey<Level>> keys = new EnumMap<>(ArenaType.class);
        for (ArenaType arenaType : ArenaType.values()) {
            keys.put(
                arenaType,
                ResourceKey.create(
                    Registries.DIMENSION,
                    ResourceLocation.fromNamespaceAndPath(CRCore.MOD_ID, "arena_" + arenaType.dimensionSuffix())
                )
            );
        }
        return keys;
    }

    private static Map<ArenaType, String> buildDimensionIds() {
        Map<ArenaType, String> ids = new EnumMap<>(ArenaType.class);
        for (ArenaType arenaType : ArenaType.values()) {
            ResourceKey<Level> dimensionKey = DIMENSION_KEYS.get(arenaType);
            if (dimensionKey != null) {
                // location().toString() gives the "namespace:path" form.
                ids.put(arenaType, dimensionKey.location().toString());
            }
        }
        return ids;
    }

    public static BlockPos anchorForSlot(int slotIndex) {
        // Negative slots clamp to 0; slot 3 gives offset 3 * 1000 = 3000 and the anchor (3000,
        // 100, 3000).
        int offset = Math.max(0, slotIndex) * ARENA_SLOT_SPACING;
        return new BlockPos(offset, ARENA_ANCHOR.getY(), offset);
    }
}
