// Stand-in for Mega Showdown's main class: registers the items this project names.
package com.github.yajatkaul.mega_showdown;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class MegaShowdown {
    private MegaShowdown() {}

    public static void init() {
        // Registers only six plain items; Mega Showdown registers many more.
        for (String name : "blank_z keystone max_mushroom mega_stone tera_orb wishing_star".split(" ")) {
            Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("mega_showdown", name), new Item(new Item.Properties()));
        }
    }
}
