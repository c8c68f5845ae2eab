// Stand-in for Minecraft 1.21.1's Attributes: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Attributes {
    public static final Holder<Attribute> MOVEMENT_SPEED = Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE,
            ResourceLocation.withDefaultNamespace("generic.movement_speed"), new Attribute("attribute.name.generic.movement_speed", 0.7));
}
