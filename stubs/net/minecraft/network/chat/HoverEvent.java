// Stand-in for Minecraft 1.21.1's HoverEvent: what hovering a text shows.
package net.minecraft.network.chat;

public record HoverEvent(Action<?> action, Object value) {
    public static final class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>();

        private Action() {}
    }
}
