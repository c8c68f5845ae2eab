// Stand-in for Minecraft 1.21.1's RecipeManager: only the members this mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class RecipeManager {
    private final Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    public RecipeManager(HolderLookup.Provider registries) {
    }

    // Reads a minecraft:crafting_shaped recipe; an unknown type or item fails as in the game.
    public static RecipeHolder<?> fromJson(ResourceLocation id, JsonObject json, HolderLookup.Provider registries) {
        String type = json.get("type").getAsString();
        if (!ResourceLocation.parse(type).equals(ResourceLocation.withDefaultNamespace("crafting_shaped")))
            throw new JsonParseException("Unsupported recipe type " + type);
        List<String> pattern = new ArrayList<>();
        // Rows are taken as given; Minecraft rejects non-rectangular patterns and symbols missing
        // from or unused in the key.
        json.getAsJsonArray("pattern").forEach(row -> pattern.add(row.getAsString()));
        Map<Character, Ingredient> key = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("key").entrySet()) {
            List<Item> items = new ArrayList<>();
            // Only item entries are read; a tag entry, which Minecraft accepts, fails here.
            for (JsonElement option : e.getValue().isJsonArray() ? e.getValue().getAsJsonArray().asList() : List.of(e.getValue()))
                items.add(item(option.getAsJsonObject().get("item").getAsString()));
            key.put(e.getKey().charAt(0), new Ingredient(items));
        }
        JsonObject result = json.getAsJsonObject("result");
        ItemStack stack = new ItemStack(item(result.get("id").getAsString()), result.has("count") ? result.get("count").getAsInt() : 1);
        return new RecipeHolder<>(id, new ShapedRecipe(pattern, key, stack));
    }

    private static Item item(String id) {
        return BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(id))
                .orElseThrow(() -> new JsonParseException("Unknown item '" + id + "'"));
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byName.get(id));
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return byName.values();
    }

    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        byName.clear();
        recipes.forEach(r -> byName.put(r.id(), r));
    }
}
