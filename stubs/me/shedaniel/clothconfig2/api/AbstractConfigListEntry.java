// Stand-in for Cloth Config's AbstractConfigListEntry: one config value on the screen, saved through its consumer.
package me.shedaniel.clothconfig2.api;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Here this is one concrete class for booleans and integers, where Cloth Config's is abstract with
 * a subclass per value type. Typed input is saved as an Integer clamped to min..max.
 */
public class AbstractConfigListEntry<T> {
    private final Component name;
    private T value;
    private final int min, max;
    private final Consumer<T> saveConsumer;
    private EditBox box;

    public AbstractConfigListEntry(Component name, T value, int min, int max, Consumer<T> saveConsumer) {
        this.name = name;
        this.value = value;
        this.min = min;
        this.max = max;
        this.saveConsumer = saveConsumer;
    }

    private Component label() { return Component.literal(name.getString() + ": " + value); }

    // A toggle button for a boolean, a text box for a number.
    @SuppressWarnings("unchecked")
    AbstractWidget widget(Font font, int x, int y) {
        if (value instanceof Boolean) {
            return Button.builder(label(), b -> {
                value = (T) (Boolean) !(Boolean) value;
                b.setMessage(label());
            }).bounds(x, y, 200, 20).build();
        }
        box = new EditBox(font, x, y, 200, 20, name);
        box.setValue(String.valueOf(value));
        return box;
    }

    @SuppressWarnings("unchecked")
    void save() {
        if (box != null) {
            try {
                value = (T) (Integer) Math.max(min, Math.min(max, Integer.parseInt(box.getValue().trim())));
            } catch (NumberFormatException ignored) {
                // keeps the previous value
            }
        }
        if (saveConsumer != null) saveConsumer.accept(value);
    }
}
