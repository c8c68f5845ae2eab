/*
 * Builds one Cloth Config screen that edits the shared server config object in place. Each entry
 * starts from the current value of a field on that object, and its save consumer writes the edited
 * value back into the same object when the user saves. The saving runnable then persists the whole
 * object through the config manager. Categories appear in the order they are created: general,
 * holograms, NPC defaults, shops and world.
 */
package net.alrinix.crcore.neoforge.client;

import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;

import net.alrinix.crcore.config.CRCoreServerConfig;
import net.alrinix.crcore.config.CRCoreServerConfigManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Single Cloth Config screen for all CRCore server-side settings.
 */
public final class CRCoreClothConfigScreen {
    private CRCoreClothConfigScreen() {}

    /**
     * Returns a new screen on each call, and closing it goes back to parent. Every lambda below
     * captures cfg, so all edits land on the object that server() returned when the screen was
     * built.
     */
    public static Screen create(Screen parent) {
        CRCoreServerConfig cfg = CRCoreServerConfigManager.server();
        ConfigBuilder builder = ConfigBuilder.create()
                .setParentScreen(parent)
                .setTitle(Component.literal("Cobblemon Realms Core"));
        // Cloth Config runs the save consumers of the entries before this runnable, so save
        // receives cfg with the edited values already written into it.
        builder.setSavingRunnable(() -> CRCoreServerConfigManager.save(cfg));

        // A single entry builder serves every category, because it only creates entries and holds
        // no per-category state.
        ConfigEntryBuilder e = builder.entryBuilder();

        ConfigCategory general = builder.getOrCreateCategory(Component.literal("General"));
        // The toggle shows the current cfg value, and setDefaultValue only supplies the value used
        // by the entry's reset button.
        general.addEntry(e.startBooleanToggle(Component.literal("Starter kit enabled"), cfg.starter_kit_enabled)
                .setDefaultValue(true)
                .setSaveConsumer(v -> cfg.starter_kit_enabled = v)
                .build());
        general.addEntry(e.startBooleanToggle(Component.literal("First join message enabled"), cfg.first_join_message_enabled)
                .setDefaultValue(true)
                .setSaveConsumer(v -> cfg.first_join_message_enabled = v)
                .build());
        general.addEntry(e.startBooleanToggle(Component.literal("Join message enabled"), cfg.join_message_enabled)
                .setDefaultValue(true)
                .setSaveConsumer(v -> cfg.join_message_enabled = v)
                .build());
        general.addEntry(e.startBooleanToggle(Component.literal("First join server broadcast"), cfg.server_broadcast_message_enabled)
                .setDefaultValue(true)
                .setSaveConsumer(v -> cfg.server_broadcast_message_enabled = v)
                .build());

        ConfigCategory holograms = builder.getOrCreateCategory(Component.literal("Holograms"));
        // The tooltip only asks for a reload command, and saving just writes the flag into cfg.
        holograms.addEntry(e.startBooleanToggle(Component.literal("Enable CRCore holograms"), cfg.holograms_enabled)
                .setDefaultValue(true)
                .setTooltip(Component.literal("Master switch for all CRCore holograms. Run /crcore reload after changing it."))
                .setSaveConsumer(v -> cfg.holograms_enabled = v)
                .build());

        ConfigCategory npc = builder.getOrCreateCategory(Component.literal("NPC defaults"));
        npc.addEntry(e.startBooleanToggle(Component.literal("Roaming enabled"), cfg.npc_roam_enabled)
                .setDefaultValue(false)
                .setSaveConsumer(v -> cfg.npc_roam_enabled = v)
                .build());
        // Cloth Config marks values outside the min and max as errors and blocks saving, so a
        // radius of 200 is rejected here while 0 to 128 passes.
        npc.addEntry(e.startIntField(Component.literal("Roam radius"), cfg.npc_roam_radius)
                .setDefaultValue(5)
                .setMin(0).setMax(128)
                .setSaveConsumer(v -> cfg.npc_roam_radius = v)
                .build());
        // These bounds are checked on their own; nothing in this screen compares this value with
        // the roam radius above.
        npc.addEntry(e.startIntField(Component.literal("Maximum roam radius"), cfg.npc_roam_max_radius)
                .setDefaultValue(10)
                .setMin(0).setMax(256)
                .setSaveConsumer(v -> cfg.npc_roam_max_radius = v)
                .build());
        npc.addEntry(e.startBooleanToggle(Component.literal("Nametags visible"), cfg.npc_nametag_visible)
                .setDefaultValue(true)
                .setSaveConsumer(v -> cfg.npc_nametag_visible = v)
                .build());

        ConfigCategory shops = builder.getOrCreateCategory(Component.literal("Shops"));
        // The minimum of 1 keeps zero and negative hours out of the saved config.
        shops.addEntry(e.startIntField(Component.literal("Sell limit reset (hours)"), cfg.shop_sell_reset_hours)
                .setDefaultValue(8)
                .setMin(1).setMax(168)
                .setSaveConsumer(v -> cfg.shop_sell_reset_hours = v)
                .build());

        ConfigCategory world = builder.getOrCreateCategory(Component.literal("Realms World"));
        // The tooltip marks this as startup-only, but the save consumer still writes into cfg at
        // once; the value takes effect only after a restart.
        world.addEntry(e.startBooleanToggle(Component.literal("Replace existing island when required"), cfg.realms_world_replace_existing_island)
                .setDefaultValue(true)
                .setTooltip(Component.literal("Startup-only. Requires a server restart."))
                .setSaveConsumer(v -> cfg.realms_world_replace_existing_island = v)
                .build());
        world.addEntry(e.startBooleanToggle(Component.literal("Allow crop harvest in spawn area"), cfg.realms_world_allow_crop_harvest)
                .setDefaultValue(false)
                .setSaveConsumer(v -> cfg.realms_world_allow_crop_harvest = v)
                .build());
        world.addEntry(e.startBooleanToggle(Component.literal("Slow Falling on void exit"), cfg.realms_world_overworld_exit_slow_falling)
                .setDefaultValue(true)
                .setSaveConsumer(v -> cfg.realms_world_overworld_exit_slow_falling = v)
                .build());

        // Returns the assembled screen, with all categories in creation order.
        return builder.build();
    }
}
