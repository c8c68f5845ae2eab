// Stand-in for NeoForge's PacketDistributor: sends payloads through their registered codec to the handlers.
package net.neoforged.neoforge.network;

import java.util.Arrays;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.network.registration.PayloadRegistrar.Registration;

public final class PacketDistributor {
    // The local client's player, set by the launcher's client half: payloads sent to it reach the client handlers.
    public static ServerPlayer client;

    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        deliver(registration(payload), payload, player, false);
    }

    public static void sendToServer(CustomPacketPayload payload) {
        if (client == null) {
            throw new IllegalStateException("No client is connected to send " + payload.type().id());
        }
        deliver(registration(payload), payload, client, true);
    }

    private static Registration<?> registration(CustomPacketPayload payload) {
        Registration<?> r = PayloadRegistrar.PAYLOADS.get(payload.type().id());
        if (r == null) {
            throw new IllegalStateException("Unregistered payload " + payload.type().id());
        }
        return r;
    }

    // Encodes and decodes the payload; a player records and prints it, and the client handler runs if it is attached.
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Registration<T> r, CustomPacketPayload payload,
            ServerPlayer player, boolean toServer) {
        var handler = toServer ? r.serverHandler() : r.clientHandler();
        if (handler == null) {
            throw new IllegalStateException(payload.type().id() + " may not be sent to the " + (toServer ? "server" : "client"));
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(player.registryAccess());
        r.codec().encode(buf, (T) payload);
        T decoded = r.codec().decode(buf);
        if (!toServer) {
            player.receivedPayloads.add(decoded);
            System.out.println("[" + player.getGameProfile().getName() + " <- " + payload.type().id() + "] " + show(decoded));
            if (player != client) {
                return;
            }
        }
        handler.handle(decoded, () -> player);
    }

    // The payload as text, its array components (e.g. a shop's slots) spelled out.
    private static String show(CustomPacketPayload payload) {
        String text = payload.toString();
        if (payload instanceof Record) for (var c : payload.getClass().getRecordComponents()) {
            try {
                Object v = c.getAccessor().invoke(payload);
                if (v != null && v.getClass().isArray()) {
                    String s = Arrays.deepToString(new Object[] {v});
                    text = text.replace(String.valueOf(v), s.substring(1, s.length() - 1));
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return text;
    }
}
