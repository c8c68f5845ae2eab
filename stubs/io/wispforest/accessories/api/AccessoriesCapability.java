// Stand-in for Accessories' AccessoriesCapability: an entity's accessory slots, and the attribute modifiers they grant.
package io.wispforest.accessories.api;

import com.google.gson.JsonParser;
import io.wispforest.accessories.api.attributes.AccessoryAttributeBuilder;
import io.wispforest.accessories.api.slot.SlotEntryReference;
import io.wispforest.accessories.api.slot.SlotReference;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps one capability per entity in a weak map and recomputes modifiers only on equip and
 * unequip. A slot has no size limit here. Slot checks read only the tag file's values list as
 * plain item ids, so a #tag reference in it never matches, unlike Minecraft's loaded item tags.
 */
public class AccessoriesCapability {
    private static final Map<LivingEntity, AccessoriesCapability> CAPABILITIES = new WeakHashMap<>();
    private final LivingEntity entity;
    private final List<SlotEntryReference> equipped = new ArrayList<>();
    private AccessoryAttributeBuilder applied = new AccessoryAttributeBuilder();

    private AccessoriesCapability(LivingEntity entity) { this.entity = entity; }

    public static AccessoriesCapability get(LivingEntity entity) { return CAPABILITIES.computeIfAbsent(entity, AccessoriesCapability::new); }

    public List<SlotEntryReference> getAllEquipped() { return List.copyOf(equipped); }

    public boolean equip(String slotName, ItemStack stack) {
        SlotReference ref = new SlotReference(entity, slotName, (int) equipped.stream().filter(e -> e.reference().slotName().equals(slotName)).count());
        if (!inSlotTag(slotName, stack) || !AccessoriesAPI.getOrDefaultAccessory(stack.getItem()).canEquip(stack, ref)) return false;
        equipped.add(new SlotEntryReference(ref, stack));
        updateModifiers();
        return true;
    }

    // A slot takes the items of its tag, data/accessories/tags/item/<slot>.json.
    private boolean inSlotTag(String slotName, ItemStack stack) {
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        return entity.getServer().getResourceManager().getResource(ResourceLocation.fromNamespaceAndPath("accessories", "tags/item/" + slotName + ".json")).map(res -> {
            try (Reader reader = res.openAsReader()) {
                return JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("values").asList().stream().anyMatch(v -> v.getAsString().equals(id));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }).orElse(false);
    }

    public boolean unequip(ItemStack stack) {
        boolean removed = equipped.removeIf(e -> e.stack() == stack);
        updateModifiers();
        return removed;
    }

    // Replaces the modifiers the worn accessories grant with freshly computed ones (Accessories does this every tick).
    public void updateModifiers() {
        applied.modifiers.values().forEach(e -> {
            AttributeInstance a = entity.getAttribute(e.attribute());
            if (a != null) a.removeModifier(e.modifier().id());
        });
        applied = new AccessoryAttributeBuilder();
        for (SlotEntryReference e : equipped) AccessoriesAPI.getOrDefaultAccessory(e.stack().getItem()).getDynamicModifiers(e.stack(), e.reference(), applied);
        applied.modifiers.values().forEach(e -> {
            AttributeInstance a = entity.getAttribute(e.attribute());
            if (a != null) a.addTransientModifier(e.modifier());
        });
    }
}
