// Stand-in for Accessories' AccessoryAttributeBuilder: collects the attribute modifiers an accessory grants.
package io.wispforest.accessories.api.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class AccessoryAttributeBuilder {
    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier) {}

    public final Map<ResourceLocation, Entry> modifiers = new HashMap<>();

    // One modifier per id, whichever slot adds it.
    public AccessoryAttributeBuilder addExclusive(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        modifiers.put(id, new Entry(attribute, new AttributeModifier(id, amount, operation)));
        return this;
    }
}
