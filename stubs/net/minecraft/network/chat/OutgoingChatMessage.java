// Stand-in for Minecraft 1.21.1's OutgoingChatMessage: a chat message on its way to players.
package net.minecraft.network.chat;

public record OutgoingChatMessage(PlayerChatMessage message) {
    public static OutgoingChatMessage create(PlayerChatMessage message) { return new OutgoingChatMessage(message); }

    public Component content() { return message.decoratedContent(); }
}
