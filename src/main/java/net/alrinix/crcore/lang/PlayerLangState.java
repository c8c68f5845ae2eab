/*
 * Remembers each player's client language code by UUID in a concurrent map, defaulting to "en_us"
 * when none is stored. It checks the code's prefix to detect French or Spanish.
 */
package net.alrinix.crcore.lang;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class PlayerLangState {
    private static final Map<UUID, String> LANG = new ConcurrentHashMap<>();

    private PlayerLangState() {}

    public static void set(ServerPlayer player, String code) {
        // A null code is ignored, so any earlier value is kept.
        if (code == null) return;
        LANG.put(player.getUUID(), code);
    }

    /** Returns the raw Minecraft language code, e.g. "en_us", "fr_fr", "es_es". */
    public static String get(ServerPlayer player) {
        return LANG.getOrDefault(player.getUUID(), "en_us");
    }

    public static boolean isFrench(ServerPlayer player) {
        // Lowercased prefix match, so "fr_fr" and "FR_CA" both count as French.
        final String code = get(player).toLowerCase();
        return code.startsWith("fr");
    }

    public static boolean isSpanish(ServerPlayer player) {
        final String code = get(player).toLowerCase();
        return code.startsWith("es");
    }

}
