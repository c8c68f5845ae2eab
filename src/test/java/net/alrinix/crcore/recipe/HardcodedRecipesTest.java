/*
 * Checks two recipes under the hardcoded/ path. Both must exist once the test server starts, and
 * the horns recipe must yield the ram_horns item. Both must also come back after the recipe
 * manager is emptied and a player then joins.
 */
package net.alrinix.crcore.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeManager;
import org.junit.jupiter.api.Test;

class HardcodedRecipesTest {
    static final ResourceLocation GLASSES = ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "hardcoded/1coolest_glasses");
    static final ResourceLocation HORNS = ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "hardcoded/ram_horns");

    @Test
    void recipesAreInjectedAtStartAndAgainWhenDataIsSyncedToAJoiningPlayer() throws Exception {
        Launcher host = TestServer.start();
        RecipeManager recipes = host.server.getRecipeManager();
        // The result is resolved against the server's registry access and compared by item only,
        // not by stack count.
        assertEquals(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "ram_horns")),
                recipes.byKey(HORNS).orElseThrow().value().getResultItem(host.server.registryAccess()).getItem());
        assertTrue(recipes.byKey(GLASSES).isPresent());

        // Emptying the manager first means the two later lookups can only pass if the join puts
        // the recipes back.
        recipes.replaceRecipes(List.of());
        host.player("Jade");
        assertTrue(recipes.byKey(GLASSES).isPresent());
        assertTrue(recipes.byKey(HORNS).isPresent());
    }
}
