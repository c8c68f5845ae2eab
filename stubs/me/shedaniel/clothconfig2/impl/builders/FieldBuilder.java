// Stand-in for Cloth Config's field builders (boolean toggle, int field): only the setters this project calls.
package me.shedaniel.clothconfig2.impl.builders;

import java.util.function.Consumer;
import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.network.chat.Component;

public class FieldBuilder<T> {
    private final Component name;
    private final T value;
    private int min = Integer.MIN_VALUE, max = Integer.MAX_VALUE;
    private Consumer<T> saveConsumer;

    public FieldBuilder(Component name, T value) {
        this.name = name;
        this.value = value;
    }

    // The reset-to-default button and tooltips are not drawn.
    public FieldBuilder<T> setDefaultValue(T defaultValue) { return this; }
    public FieldBuilder<T> setTooltip(Component... tooltip) { return this; }
    public FieldBuilder<T> setMin(int min) { this.min = min; return this; }
    public FieldBuilder<T> setMax(int max) { this.max = max; return this; }
    public FieldBuilder<T> setSaveConsumer(Consumer<T> saveConsumer) { this.saveConsumer = saveConsumer; return this; }

    public AbstractConfigListEntry<T> build() { return new AbstractConfigListEntry<>(name, value, min, max, saveConsumer); }
}
