// Stand-in for Accessories' AccessoriesAPI: the accessory behaviour registered for each item.
package io.wispforest.accessories.api;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.item.Item;

public final class AccessoriesAPI {
    private static final Map<Item, Accessory> ACCESSORIES = new HashMap<>();
    private static final Accessory DEFAULT = new Accessory() {};

    private AccessoriesAPI() {}

    public static void registerAccessory(Item item, Accessory accessory) { ACCESSORIES.put(item, accessory); }

    public static Accessory getOrDefaultAccessory(Item item) { return ACCESSORIES.getOrDefault(item, DEFAULT); }
}
