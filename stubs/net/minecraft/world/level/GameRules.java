// Stand-in for Minecraft 1.21.1's GameRules: only the members this mod calls.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final Map<Key<?>, Supplier<? extends Value<?>>> TYPES = new HashMap<>();
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = register("keepInventory", () -> new BooleanValue(false));
    public static final Key<BooleanValue> RULE_DAYLIGHT = register("doDaylightCycle", () -> new BooleanValue(true));
    public static final Key<IntegerValue> RULE_SPAWN_RADIUS = register("spawnRadius", () -> new IntegerValue(10));
    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    private static <T extends Value<T>> Key<T> register(String id, Supplier<T> factory) {
        Key<T> key = new Key<>(id);
        TYPES.put(key, factory);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) { return (T) rules.computeIfAbsent(key, k -> TYPES.get(k).get()); }
    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }
    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }

    public static final class Key<T extends Value<T>> {
        private final String id;

        Key(String id) { this.id = id; }

        public String getId() { return id; }
    }

    public abstract static class Value<T extends Value<T>> {}

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) { this.value = value; }

        public boolean get() { return value; }
        /**
         * The server argument is ignored; Minecraft uses it to run the rule's change callback.
         */
        public void set(boolean value, MinecraftServer server) { this.value = value; }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        IntegerValue(int value) { this.value = value; }

        public int get() { return value; }
        /**
         * Ignores the server as well, so no change callback runs.
         */
        public void set(int value, MinecraftServer server) { this.value = value; }
    }
}
