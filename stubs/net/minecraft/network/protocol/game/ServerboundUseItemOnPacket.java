// Stand-in for Minecraft 1.21.1's ServerboundUseItemOnPacket: a player uses the item in a hand on a block.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

public record ServerboundUseItemOnPacket(InteractionHand hand, BlockHitResult hitResult) implements Packet<Object> {
    public InteractionHand getHand() { return hand; }
    public BlockHitResult getHitResult() { return hitResult; }
}
