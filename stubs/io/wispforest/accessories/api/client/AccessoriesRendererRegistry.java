// Stand-in for Accessories' AccessoriesRendererRegistry: the renderer registered for each item (nothing is drawn here).
package io.wispforest.accessories.api.client;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.world.item.Item;

public final class AccessoriesRendererRegistry {
    private static final Map<Item, Supplier<AccessoryRenderer>> RENDERERS = new HashMap<>();

    private AccessoriesRendererRegistry() {}

    public static void registerRenderer(Item item, Supplier<AccessoryRenderer> renderer) { RENDERERS.put(item, renderer); }

    public static AccessoryRenderer getRenderer(Item item) {
        Supplier<AccessoryRenderer> s = RENDERERS.get(item);
        return s == null ? null : s.get();
    }
}
