/*
 * Turns a recipe JSON object into a RecipeHolder by delegating to RecipeManager.fromJson, which
 * resolves ingredients and results against the given registry lookup.
 */
package net.alrinix.crcore.recipe;

import com.google.gson.JsonObject;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;

final class HardcodedRecipeJsonBridge extends RecipeManager {
    /**
     * Never called: the constructor is private and unused, so the class serves only as a static
     * gateway.
     */
    private HardcodedRecipeJsonBridge(HolderLookup.Provider registries) {
        super(registries);
    }

    static RecipeHolder<?> parse(ResourceLocation recipeId, JsonObject json, HolderLookup.Provider registries) {
        return RecipeManager.fromJson(recipeId, json, registries);
    }
}
