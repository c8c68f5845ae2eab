// Stand-in for NeoForge's ModConfigSpec: config values with defaults, kept in memory.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class ModConfigSpec {
    public final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String translation;

        public Builder translation(String key) {
            translation = key;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            BooleanValue v = new BooleanValue(path, translation, defaultValue);
            values.add(v);
            translation = null;
            return v;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        public final String path;
        public final String translation;
        private T value;

        ConfigValue(String path, String translation, T defaultValue) {
            this.path = path;
            this.translation = translation;
            this.value = defaultValue;
        }

        @Override
        public T get() {
            // Gives the default or the last set value at any time, unlike NeoForge, whose
            // ConfigValue.get throws before the config is loaded.
            return value;
        }

        public void set(T value) {
            this.value = value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, String translation, boolean defaultValue) {
            super(path, translation, defaultValue);
        }
    }
}
