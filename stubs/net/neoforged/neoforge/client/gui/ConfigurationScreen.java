// Stand-in for NeoForge's ConfigurationScreen: one toggle button per boolean value of the mod's configs, and Done.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ConfigurationScreen extends Screen {
    private final ModContainer container;
    private final Screen parent;

    public ConfigurationScreen(ModContainer container, Screen parent) {
        super(Component.literal(container.getModId() + " Configuration"));
        this.container = container;
        this.parent = parent;
    }

    @Override
    protected void init() {
        int y = 40;
        for (ModConfig config : container.configs) {
            for (ModConfigSpec.ConfigValue<?> value : config.getSpec().values) {
                // Only boolean values get a button here, unlike NeoForge's screen, which also
                // edits numbers, strings, enums and lists.
                if (value instanceof ModConfigSpec.BooleanValue b) {
                    addRenderableWidget(Button.builder(label(b), button -> {
                        b.set(!b.get());
                        button.setMessage(label(b));
                    }).bounds(width / 2 - 155, y, 310, 20).build());
                    y += 24;
                }
            }
        }
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
                .bounds(width / 2 - 100, height - 28, 200, 20).build());
    }

    private static Component label(ModConfigSpec.BooleanValue value) {
        return Component.translatable(value.translation != null ? value.translation : value.path)
                .append(": " + (value.get() ? "ON" : "OFF"));
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
