/*
 * Gives one entry point for wallet balances. Each method fetches the WalletSavedData held by the
 * overworld and delegates to it, either by player object or by UUID with the server passed in.
 */
package net.alrinix.crcore.currency;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class WalletService {
    private WalletService() {}

    private static WalletSavedData data(MinecraftServer server) {
        // Everything is stored in the overworld SavedData
        return WalletSavedData.get(server.overworld());
    }

    public static long get(ServerPlayer player, CurrencyType type) {
        return data(player.server).get(player.getUUID(), type);
    }

    public static void set(ServerPlayer player, CurrencyType type, long amount) {
        data(player.server).set(player.getUUID(), type, amount);
    }

    /**
     * Returns the stored result after clamping, which can differ from the requested sum.
     */
    public static long add(ServerPlayer player, CurrencyType type, long delta) {
        return data(player.server).add(player.getUUID(), type, delta);
    }

    public static long get(UUID playerId, MinecraftServer server, CurrencyType type) {
        return data(server).get(playerId, type);
    }

    public static void set(UUID playerId, MinecraftServer server, CurrencyType type, long amount) {
        data(server).set(playerId, type, amount);
    }

    public static long add(UUID playerId, MinecraftServer server, CurrencyType type, long delta) {
        return data(server).add(playerId, type, delta);
    }
}
