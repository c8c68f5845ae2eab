// Stand-in for Minecraft 1.21.1's ServerboundUseItemPacket: a player uses the item in a hand.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public record ServerboundUseItemPacket(InteractionHand hand) implements Packet<Object> {
    public InteractionHand getHand() { return hand; }
}
