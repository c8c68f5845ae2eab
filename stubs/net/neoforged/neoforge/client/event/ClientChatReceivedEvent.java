// Stand-in for NeoForge's ClientChatReceivedEvent: a chat message the local client receives, which listeners may replace or cancel.
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ClientChatReceivedEvent extends Event implements ICancellableEvent {
    private Component message;

    public ClientChatReceivedEvent(Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    // Chat sent by a player.
    public static class Player extends ClientChatReceivedEvent {
        public Player(Component message) {
            super(message);
        }
    }
}
