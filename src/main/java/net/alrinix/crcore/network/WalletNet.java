package net.alrinix.crcore.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Send facade for the mod's payloads. The loader installs the real implementation; until then nothing is sent.
 */
public final class WalletNet {
    public interface Impl {
        void sendToServer(CustomPacketPayload payload);

        void sendToClient(ServerPlayer player, CustomPacketPayload payload);
    }

    private static volatile Impl impl;

    private WalletNet() {
    }

    public static void init(Impl newImpl) {
        impl = newImpl;
    }

    public static void sendToServer(CustomPacketPayload payload) {
        if (impl != null) impl.sendToServer(payload);
    }

    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        if (impl != null) impl.sendToClient(player, payload);
    }
}
