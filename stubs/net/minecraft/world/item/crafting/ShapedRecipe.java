// Stand-in for Minecraft 1.21.1's ShapedRecipe: a pattern of keyed ingredients and its result.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public record ShapedRecipe(List<String> pattern, Map<Character, Ingredient> key, ItemStack result) implements Recipe<Object> {
    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }
}
