/*
 * Loads a starter kit from a JSON file that may contain comments and gives it to a player who does
 * not yet carry a marker tag. init must run first: it sets the file path, writes a default file if
 * none exists, then loads it, and reload does nothing before that. giveIfFirstJoin checks the
 * server toggle and the tag, then applies armor, offhand, numbered slots and effects from the
 * shared static KIT, and finally tags the player so later calls skip them. When an item's target
 * slot is already filled, that item goes into free inventory space or is dropped at the player.
 */
package net.alrinix.crcore.starterkit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alrinix.crcore.config.CRCoreServerConfigManager;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;

public final class StarterKitManager {
    private StarterKitManager() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The presence of this entity tag is the only record that the kit was handed out; removing the
     * tag makes the player eligible again.
     */
    private static final String RECEIVED_TAG = "crcore_starterkit_received";

    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /**
     * Stays null until init runs, which turns reload into a no-op before then.
     */
    private static Path KIT_FILE;

    /**
     * Starts empty, with no armor, offhand, slots or effects, so a kit given before a successful
     * load hands out nothing; each successful reload replaces it as a whole.
     */
    private static StarterKitConfig KIT = new StarterKitConfig();

    public static void init(Path configDir) {
        Path folder = configDir.resolve("crcore");
        KIT_FILE = folder.resolve("crcore-starterkit.json");

        // The default is written before reading so the first start has a file to parse; an
        // existing file is left as it is.
        ensureDefaultKitConfig(folder, KIT_FILE);
        reload();
    }

    public static void reload() {
        if (KIT_FILE == null) return;

        try {
            String raw = Files.readString(KIT_FILE, StandardCharsets.UTF_8);
            // Comments are stripped first because the default file is full of // lines.
            String cleaned = StarterKitJsonComments.stripLineComments(raw);

            StarterKitConfig parsed = GSON.fromJson(cleaned, StarterKitConfig.class);

            // Gson returns null for empty input, so an empty file keeps the previous kit; a
            // section written as JSON null is replaced by an empty one, and any read or parse
            // error is only logged.
            if (parsed != null) {
                if (parsed.armor == null) parsed.armor = new StarterKitConfig.Armor();
                if (parsed.slots == null) parsed.slots = new HashMap<>();
                if (parsed.effects == null) parsed.effects = List.of();
                KIT = parsed;
            }
        } catch (Exception e) {
            LOGGER.error("[CRCore][StarterKit] Failed to read config {}", KIT_FILE, e);
        }
    }

    public static void giveIfFirstJoin(ServerPlayer player) {
        // When the toggle is off no tag is added, so players who join meanwhile still get the kit
        // once it is switched on.
        if (!CRCoreServerConfigManager.server().starter_kit_enabled) return;

        if (player.getTags().contains(RECEIVED_TAG)) return;

        applyArmor(player);
        applyOffhand(player);
        applySlots(player);
        applyEffects(player);

        // The tag is added only after all four steps finish, so an exception in any step leaves
        // the player untagged.
        player.addTag(RECEIVED_TAG);
    }

    private static void applyArmor(ServerPlayer player) {
        if (KIT.armor == null) return;

        setArmor(player, EquipmentSlot.HEAD, toStack(KIT.armor.head));
        setArmor(player, EquipmentSlot.CHEST, toStack(KIT.armor.chest));
        setArmor(player, EquipmentSlot.LEGS, toStack(KIT.armor.legs));
        setArmor(player, EquipmentSlot.FEET, toStack(KIT.armor.feet));
    }

    /**
     * Only an empty slot is filled, so worn armor is never replaced; the kit piece goes to the
     * inventory instead.
     */
    private static void setArmor(ServerPlayer player, EquipmentSlot slot, ItemStack stack) {
        if (stack.isEmpty()) return;

        ItemStack existing = player.getItemBySlot(slot);
        if (existing.isEmpty()) {
            player.setItemSlot(slot, stack);
        } else {
            giveToInventoryOrDrop(player, stack);
        }
    }

    /**
     * Same rule as armor: an occupied offhand keeps its item, and the kit item goes to the
     * inventory or is dropped.
     */
    private static void applyOffhand(ServerPlayer player) {
        ItemStack stack = toStack(KIT.offhand);
        if (stack.isEmpty()) return;

        ItemStack existing = player.getOffhandItem();
        if (existing.isEmpty()) {
            player.setItemSlot(EquipmentSlot.OFFHAND, stack);
        } else {
            giveToInventoryOrDrop(player, stack);
        }
    }

    private static void applySlots(ServerPlayer player) {
        if (KIT.slots == null || KIT.slots.isEmpty()) return;

        // HashMap iteration order is not fixed, so when several slots are occupied the order in
        // which their items reach the inventory can vary.
        for (Map.Entry<String, StarterKitConfig.ItemSpec> e : KIT.slots.entrySet()) {
            // Only hotbar (0-8) and main inventory (9-35) slots are accepted
            int slot = safeParseInt(e.getKey(), -1);
            // Non-numeric keys parse to -1, so both "abc" and "40" are skipped, while "8" targets
            // the last hotbar slot.
            if (slot < 0 || slot > 35) continue;

            ItemStack stack = toStack(e.getValue());
            if (stack.isEmpty()) continue;

            ItemStack existing = player.getInventory().getItem(slot);
            if (existing.isEmpty()) {
                player.getInventory().setItem(slot, stack);
            } else {
                giveToInventoryOrDrop(player, stack);
            }
        }
    }

    private static void applyEffects(ServerPlayer player) {
        if (KIT.effects == null || KIT.effects.isEmpty()) return;

        for (StarterKitConfig.EffectSpec spec : KIT.effects) {
            if (spec == null) continue;

            String id = spec.id == null ? "" : spec.id.trim();
            if (id.isEmpty()) continue;

            ResourceLocation rl = ResourceLocation.tryParse(id);
            if (rl == null) continue;

            // Unknown effect ids are skipped silently.
            Holder<MobEffect> effectHolder = BuiltInRegistries.MOB_EFFECT.getHolder(rl).orElse(null);
            if (effectHolder == null) continue;

            // Negative values are clamped to 0. For example, 60 seconds become 1200 ticks. The
            // multiplication is plain int arithmetic, so values above 107374182 seconds wrap
            // around instead of saturating.
            int seconds = Math.max(0, spec.duration_seconds);
            int durationTicks = seconds * 20;
            int amp = Math.max(0, spec.amplifier);

            // A zero duration, including one clamped from a negative value, gives no effect.
            if (durationTicks <= 0) continue;

            // The flags make the effect non-ambient, with particles and icon shown; amplifier 0 is
            // level I.
            player.addEffect(new MobEffectInstance(effectHolder, durationTicks, amp, false, true, true));
        }
    }

    private static ItemStack toStack(StarterKitConfig.ItemSpec spec) {
        if (spec == null) return ItemStack.EMPTY;

        String id = spec.id == null ? "" : spec.id.trim();
        if (id.isEmpty()) return ItemStack.EMPTY;

        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) return ItemStack.EMPTY;

        // The item registry returns air for an unknown id, so the AIR check is what filters out
        // bad ids.
        Item item = BuiltInRegistries.ITEM.get(rl);
        if (item == null || item == Items.AIR) return ItemStack.EMPTY;

        // There is no upper cap here. A count of 0 becomes 1, and 16 stays 16.
        int count = Math.max(1, spec.count);
        ItemStack stack = new ItemStack(item);
        stack.setCount(count);
        return stack;
    }

    private static void giveToInventoryOrDrop(ServerPlayer player, ItemStack stack) {
        // Inventory.add shrinks the stack by whatever it stores, so on a false result only the
        // remainder is dropped.
        boolean ok = player.getInventory().add(stack);
        if (!ok) {
            player.drop(stack, false);
        }
    }

    private static int safeParseInt(String s, int fallback) {
        try {
            // Any parse failure, such as non-numeric text or a number beyond int range, yields the
            // fallback.
            return Integer.parseInt(s);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static void ensureDefaultKitConfig(Path folder, Path file) {
        try {
            Files.createDirectories(folder);
            if (Files.exists(file)) return;

            // The default explains its own format in // comments, so it only parses after reload
            // strips them; trim plus one newline keeps the file tidy.
            String def = """
            {
              // ============================================================
              // CRCore Starter Kit
              // This file is comment friendly (//). Comments are ignored by CRCore.
              // How it works:
              // - Items are given only once per player, on their first join.
              // - If a target slot is already occupied, the item is added to inventory or dropped.
              // - To give nothing, either remove the entry or set it to null.
              // ============================================================

              // ----------------------------
              // ARMOR
              // Valid keys: head, chest, legs, feet
              // ----------------------------
              "armor": {
                "head": null,
                "chest": null,
                "legs": null,
                "feet": { "id": "minecraft:leather_boots", "count": 1 }
              },

              "offhand": { "id": "minecraft:torch", "count": 16 },

              // ----------------------------
              // INVENTORY SLOTS
              // Slots range: 0 to 35
              // - 0..8  = hotbar
              // - 9..35 = main inventory
              // Only defined slots are used.
              // ----------------------------
              "slots": {
                "8": { "id": "minecraft:bread", "count": 7 }
              },

              // ----------------------------
              // EFFECTS
              // duration_seconds is in seconds
              // ----------------------------
              "effects": [
                { "id": "minecraft:regeneration", "duration_seconds": 60, "amplifier": 0 },
                { "id": "minecraft:saturation", "duration_seconds": 60, "amplifier": 0 }
              ]
            }
            """.trim() + "\n";

            Files.writeString(file, def, StandardCharsets.UTF_8);

        } catch (IOException e) {
            // Failure is only logged; reload then fails to read the file and the empty kit stays
            // in place.
            LOGGER.error("[CRCore][StarterKit] Failed to create config {}", file, e);
        }
    }
}
