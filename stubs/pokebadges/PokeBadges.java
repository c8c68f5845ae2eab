// Stand-in for the PokeBadges mod: registers its badge box item (pokebadges:badge_box), which the starter flow gives.
package pokebadges;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class PokeBadges {
    private PokeBadges() {}

    public static void init() {
        Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("pokebadges", "badge_box"), new Item(new Item.Properties()));
    }
}
