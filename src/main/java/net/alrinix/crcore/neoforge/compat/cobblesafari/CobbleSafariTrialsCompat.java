/*
 * Decides whether a level belongs to a dimension whose id namespace is "cobblesafari". The
 * LevelReader overload dispatches by runtime type, and the WorldGenLevel overload unwraps to its
 * backing ServerLevel, so each path ends in the same namespace check.
 */
package net.alrinix.crcore.neoforge.compat.cobblesafari;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.WorldGenLevel;

public final class CobbleSafariTrialsCompat {
    private static final String COBBLESAFARI_NAMESPACE = "cobblesafari";

    private CobbleSafariTrialsCompat() {
    }

    public static boolean isCobbleSafariDimension(LevelReader level) {
        if (level instanceof ServerLevel serverLevel) {
            return isCobbleSafariDimension(serverLevel);
        }

        if (level instanceof WorldGenLevel worldGenLevel) {
            return isCobbleSafariDimension(worldGenLevel);
        }

        // Null and any LevelReader that is neither type count as outside.
        return false;
    }

    public static boolean isCobbleSafariDimension(WorldGenLevel level) {
        return level != null && isCobbleSafariDimension(level.getLevel());
    }

    public static boolean isCobbleSafariDimension(ServerLevel level) {
        // Only the namespace is compared, so every path under it matches.
        return level != null && COBBLESAFARI_NAMESPACE.equals(level.dimension().location().getNamespace());
    }
}
