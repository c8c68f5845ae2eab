// Stand-in for Minecraft 1.21.1's ChatType: chat decorations, bound to a sender name.
package net.minecraft.network.chat;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public record ChatType() {
    public static final ResourceKey<ChatType> CHAT = ResourceKey.create(
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("chat_type")), ResourceLocation.withDefaultNamespace("chat"));

    public static Bound bind(ResourceKey<ChatType> type, Entity entity) { return new Bound(type, entity.getDisplayName()); }

    public record Bound(ResourceKey<ChatType> chatType, Component name) {
        /**
         * The chatType is ignored, so every type renders as <name> message, unlike Minecraft's
         * per-type decoration.
         */
        public Component decorate(Component content) { return Component.literal("<" + name.getString() + "> ").append(content); }
    }
}
