/*
 * Adds two shaped crafting recipes, built in code as JSON, to a running server's recipe manager,
 * but only when the mega_showdown keystone item is registered. ensureInjected is the entry point
 * and runs the glasses injection before the ram horns one. Each injection skips if its id is
 * already known; otherwise it parses the JSON through HardcodedRecipeJsonBridge, copies the
 * current recipe list, drops any holder with the same id, appends the new one and hands the whole
 * list to replaceRecipes. Each injection catches its own failure, so one broken recipe does not
 * stop the other. The byKey check makes repeated calls harmless.
 */
package net.alrinix.crcore.recipe;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;

import org.slf4j.Logger;

public final class HardcodedRecipes {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Fixed ids let both byKey and removeIf recognise an already injected recipe, so repeated
     * injection never adds a second copy.
     */
    private static final ResourceLocation COOLEST_GLASSES_RECIPE_ID = ResourceLocation.fromNamespaceAndPath(
            "cobblemonrealms",
            "hardcoded/1coolest_glasses"
    );
    private static final ResourceLocation RAM_HORNS_RECIPE_ID = ResourceLocation.fromNamespaceAndPath(
            "cobblemonrealms",
            "hardcoded/ram_horns"
    );
    /**
     * Presence check only: both recipes use this item as ingredient K, so neither is injected
     * unless it is registered.
     */
    private static final ResourceLocation MEGA_SHOWDOWN_KEYSTONE_ID = ResourceLocation.fromNamespaceAndPath(
            "mega_showdown",
            "keystone"
    );

    private HardcodedRecipes() {
    }

    /**
     * Recipe manager and registry access are read from the server on every call, so the current
     * instances are used each time.
     */
    public static void ensureInjected(MinecraftServer server) {
        if (!BuiltInRegistries.ITEM.containsKey(MEGA_SHOWDOWN_KEYSTONE_ID)) {
            LOGGER.debug("[CRCore] Mega Showdown keystone is unavailable; skipping optional hardcoded recipes");
            return;
        }
        injectCoolestGlassesRecipe(server.getRecipeManager(), server.registryAccess());
        injectRamHornsRecipe(server.getRecipeManager(), server.registryAccess());
    }

    private static void injectCoolestGlassesRecipe(RecipeManager recipeManager, HolderLookup.Provider registries) {
        // An existing recipe with this id short-circuits the method, avoiding a rebuild of the
        // full recipe set on every call.
        if (recipeManager.byKey(COOLEST_GLASSES_RECIPE_ID).isPresent()) {
            return;
        }

        try {
            RecipeHolder<?> recipe = HardcodedRecipeJsonBridge.parse(
                    COOLEST_GLASSES_RECIPE_ID,
                    createCoolestGlassesRecipeJson(),
                    registries
            );
            // replaceRecipes takes the complete collection, so the current recipes are copied into
            // a mutable list first; removeIf keeps a second holder with this id out of the new
            // set.
            List<RecipeHolder<?>> recipes = new ArrayList<>(recipeManager.getRecipes());
            recipes.removeIf(holder -> holder.id().equals(COOLEST_GLASSES_RECIPE_ID));
            recipes.add(recipe);
            recipeManager.replaceRecipes(recipes);
        } catch (Exception exception) {
            LOGGER.error("[CRCore] Failed to inject hardcoded recipe {}", COOLEST_GLASSES_RECIPE_ID, exception);
        }
    }

    /**
     * Same steps as the glasses injection, for the ram horns id and JSON.
     */
    private static void injectRamHornsRecipe(RecipeManager recipeManager, HolderLookup.Provider registries) {
        if (recipeManager.byKey(RAM_HORNS_RECIPE_ID).isPresent()) {
            return;
        }

        try {
            RecipeHolder<?> recipe = HardcodedRecipeJsonBridge.parse(
                    RAM_HORNS_RECIPE_ID,
                    createRamHornsRecipeJson(),
                    registries
            );
            List<RecipeHolder<?>> recipes = new ArrayList<>(recipeManager.getRecipes());
            recipes.removeIf(holder -> holder.id().equals(RAM_HORNS_RECIPE_ID));
            recipes.add(recipe);
            recipeManager.replaceRecipes(recipes);
        } catch (Exception exception) {
            LOGGER.error("[CRCore] Failed to inject hardcoded recipe {}", RAM_HORNS_RECIPE_ID, exception);
        }
    }

    /**
     * Builds the same shape a datapack shaped-recipe file has: three pattern rows whose letters
     * map through key to ingredients. Here black stained glass (B) fills the bottom row and the
     * top corners, black glasses (G) sit top centre, and dragon breath (D) flanks the keystone (K)
     * in the middle; the result is one item.
     */
    private static JsonObject createCoolestGlassesRecipeJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "minecraft:crafting_shaped");
        json.addProperty("category", "equipment");

        JsonArray pattern = new JsonArray();
        pattern.add("BGB");
        pattern.add("DKD");
        pattern.add("BBB");
        json.add("pattern", pattern);

        JsonObject key = new JsonObject();
        key.add("B", ingredient("minecraft:black_stained_glass"));
        key.add("G", ingredient("cobblemon:black_glasses"));
        key.add("D", ingredient("minecraft:dragon_breath"));
        key.add("K", ingredient("mega_showdown:keystone"));
        json.add("key", key);

        JsonObject result = new JsonObject();
        result.addProperty("id", "cobblemonrealms:1coolest_glasses");
        result.addProperty("count", 1);
        json.add("result", result);
        return json;
    }

    /**
     * Pattern: three black dye (D) on top, goat horn, keystone, goat horn across the middle, three
     * obsidian (O) along the bottom; yields one ram horns item.
     */
    private static JsonObject createRamHornsRecipeJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "minecraft:crafting_shaped");
        json.addProperty("category", "equipment");

        JsonArray pattern = new JsonArray();
        pattern.add("DDD");
        pattern.add("GKG");
        pattern.add("OOO");
        json.add("pattern", pattern);

        JsonObject key = new JsonObject();
        key.add("D", ingredient("minecraft:black_dye"));
        key.add("G", ingredient("minecraft:goat_horn"));
        key.add("K", ingredient("mega_showdown:keystone"));
        key.add("O", ingredient("minecraft:obsidian"));
        json.add("key", key);

        JsonObject result = new JsonObject();
        result.addProperty("id", "cobblemonrealms:ram_horns");
        result.addProperty("count", 1);
        json.add("result", result);
        return json;
    }

    /**
     * Single-item ingredient in the {"item": id} form, with no tag or count.
     */
    private static JsonObject ingredient(String itemId) {
        JsonObject ingredient = new JsonObject();
        ingredient.addProperty("item", itemId);
        return ingredient;
    }
}
