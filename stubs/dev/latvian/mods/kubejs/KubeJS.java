// Stand-in for KubeJS: registers the item the modpack's KubeJS startup script made (the old Realms coin).
package dev.latvian.mods.kubejs;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class KubeJS {
    private KubeJS() {}

    public static void init() {
        Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("kubejs", "realms_coin"), new Item(new Item.Properties()));
    }
}
