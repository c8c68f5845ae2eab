/*
 * Stores the language code a client reports for a player by handing it to PlayerLangState.
 */
package net.alrinix.crcore.network;

import net.alrinix.crcore.lang.PlayerLangState;
import net.minecraft.server.level.ServerPlayer;

public final class ClientLangPacket {
    private ClientLangPacket() {
    }

    public static void handle(ServerPlayer player, String langCode) {
        PlayerLangState.set(player, langCode);
    }
}
