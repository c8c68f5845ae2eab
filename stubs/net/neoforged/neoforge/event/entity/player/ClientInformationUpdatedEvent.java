// Stand-in for NeoForge's ClientInformationUpdatedEvent: a player's client sent new options (language, view distance...).
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;

public class ClientInformationUpdatedEvent extends PlayerEvent {
    private final ClientInformation updatedInformation;

    public ClientInformationUpdatedEvent(ServerPlayer player, ClientInformation oldInformation,
            ClientInformation updatedInformation) {
        super(player);
        // The old information is dropped here; NeoForge's event also keeps it for
        // getOldInformation.
        this.updatedInformation = updatedInformation;
    }

    @Override
    public ServerPlayer getEntity() {
        return (ServerPlayer) super.getEntity();
    }

    public ClientInformation getUpdatedInformation() {
        return updatedInformation;
    }
}
