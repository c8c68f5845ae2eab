// Stand-in for Minecraft 1.21.1's ServerGamePacketListenerImpl: only the members this mod calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    public final List<Packet<?>> sentPackets = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    // Keeps the packet; an entity's synced values sent to this one client are printed as "[Alice <- entity <id>] <value>".
    public void send(Packet<?> packet) {
        sentPackets.add(packet);
        if (packet instanceof ClientboundSetEntityDataPacket data)
            data.packedItems().forEach(v -> System.out.println("[" + player.getGameProfile().getName() + " <- entity " + data.id() + "] "
                    + (v.value() instanceof Component c ? c.getString() : v.value())));
    }
}
