// Stand-in for Minecraft 1.21.1's PlayerChatMessage: a chat message's signed text and optional unsigned replacement.
package net.minecraft.network.chat;

public record PlayerChatMessage(String signedContent, Component unsignedContent) {
    public static PlayerChatMessage system(String content) { return new PlayerChatMessage(content, null); }

    public PlayerChatMessage withUnsignedContent(Component content) { return new PlayerChatMessage(signedContent, content); }

    public Component decoratedContent() { return unsignedContent != null ? unsignedContent : Component.literal(signedContent); }
}
