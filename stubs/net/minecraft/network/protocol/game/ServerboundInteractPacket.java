// Stand-in for Minecraft 1.21.1's ServerboundInteractPacket: a player interacts with an entity, by id.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public record ServerboundInteractPacket(int entityId) implements Packet<Object> {
    public Entity getTarget(ServerLevel level) { return level.getEntity(entityId); }
}
