// Stand-in for CobbleSafari's main class: registers the items this project sells.
package maxigregrze.cobblesafari;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class CobbleSafari {
    private CobbleSafari() {}

    public static void init() {
        for (String name : ("fossil_hidden_ability fossil_iv_max fossil_perfect fossil_random fossil_shiny greatshinyincense "
                + "perfume_rare perfume_ultrarare perfume_uncommon repel shinyincense ultrashinyincense").split(" ")) {
            Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("cobblesafari", name), new Item(new Item.Properties()));
        }
    }
}
