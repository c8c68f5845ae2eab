// Stand-in for Cloth Config's ConfigBuilder: builds a screen of categories whose Save button applies every entry.
package me.shedaniel.clothconfig2.api;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The built screen stacks every category's entries in one column, with no category tabs or
 * scrolling as Cloth Config shows. Save applies all entries, then runs the saving runnable.
 */
public class ConfigBuilder {
    private Screen parent;
    private Component title = Component.literal("Config");
    private Runnable savingRunnable = () -> {};
    private final Map<String, ConfigCategory> categories = new LinkedHashMap<>();

    public static ConfigBuilder create() { return new ConfigBuilder(); }
    public ConfigBuilder setParentScreen(Screen parent) { this.parent = parent; return this; }
    public ConfigBuilder setTitle(Component title) { this.title = title; return this; }
    public ConfigBuilder setSavingRunnable(Runnable runnable) { savingRunnable = runnable; return this; }
    public ConfigEntryBuilder entryBuilder() { return new ConfigEntryBuilder(); }

    public ConfigCategory getOrCreateCategory(Component name) { return categories.computeIfAbsent(name.getString(), k -> new ConfigCategory(name)); }

    public Screen build() {
        return new Screen(title) {
            @Override
            protected void init() {
                int y = 10;
                for (ConfigCategory c : categories.values()) {
                    y += 12;
                    for (AbstractConfigListEntry<?> e : c.entries) addRenderableWidget(e.widget(font, 20, y += 22));
                }
                addRenderableWidget(Button.builder(Component.literal("Save"), b -> {
                    categories.values().forEach(c -> c.entries.forEach(AbstractConfigListEntry::save));
                    savingRunnable.run();
                    onClose();
                }).bounds(20, y + 30, 98, 20).build());
                addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose()).bounds(122, y + 30, 98, 20).build());
            }

            @Override
            public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                super.render(graphics, mouseX, mouseY, partialTick);
                graphics.drawString(font, title, 20, 2, 0xFFFFFF);
            }

            @Override
            public void onClose() { minecraft.setScreen(parent); }
        };
    }
}
