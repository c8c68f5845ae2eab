/*
 * Removes a fixed set of battle-victory callback scripts from what Cobblemon's callback reload
 * sees. The redirect wraps the first resource listing inside CobblemonCallbacks.reload, copies the
 * returned map and drops matching entries before reload goes through them, so those scripts are
 * never loaded as callbacks. An entry matches only when both its namespace is cobblemon and its
 * path is one of the listed paths.
 */
package net.alrinix.crcore.mixin.compat.legendarymonuments;

import com.cobblemon.mod.common.CobblemonCallbacks;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = CobblemonCallbacks.class, remap = false)
public abstract class LegendaryMonumentsBattleVictoryCallbackMixin {

    /**
     * Exact resource paths to hide. A path counts only under the cobblemon namespace, so the same
     * path in another namespace is kept.
     */
    @Unique
    private static final Set<String> CRCORE$LEGENDARY_MONUMENTS_VICTORY_CALLBACKS = Set.of(
        "callbacks/battle_victory/archie_battle_end.molang",
        "callbacks/battle_victory/calyrex_battle_end.molang",
        "callbacks/battle_victory/darkness_kouhai_battle_end.molang",
        "callbacks/battle_victory/darkness_senpai_battle_end.molang",
        "callbacks/battle_victory/darkness_shihandai_battle_end.molang",
        "callbacks/battle_victory/legendary_battle_end.molang",
        "callbacks/battle_victory/maxie_battle_end.molang",
        "callbacks/battle_victory/mustard_battle_end.molang",
        "callbacks/battle_victory/water_kouhai_battle_end.molang",
        "callbacks/battle_victory/water_senpai_battle_end.molang",
        "callbacks/battle_victory/water_shihandai_battle_end.molang",
        "callbacks/battle_victory/zinnia_battle_end.molang"
    );

    /**
     * ordinal = 0 limits the redirect to the first listResources call in reload; any later call
     * there is left untouched.
     */
    @Redirect(
        method = "reload(Lnet/minecraft/server/packs/resources/ResourceManager;)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/packs/resources/ResourceManager;listResources(Ljava/lang/String;Ljava/util/function/Predicate;)Ljava/util/Map;",
            ordinal = 0
        )
    )
    private Map<ResourceLocation, Resource> crcore$excludeLegendaryMonumentsVictoryCallbacks(
        ResourceManager manager,
        String directory,
        Predicate<ResourceLocation> filter
    ) {
        // Copying into a LinkedHashMap lets entries be removed without changing the manager's own
        // result, and keeps its iteration order.
        Map<ResourceLocation, Resource> resources = new LinkedHashMap<>(manager.listResources(directory, filter));
        // Example: cobblemon:callbacks/battle_victory/zinnia_battle_end.molang is removed, while
        // the same path under any other namespace stays.
        resources.keySet().removeIf(resource ->
            resource.getNamespace().equals("cobblemon") &&
                CRCORE$LEGENDARY_MONUMENTS_VICTORY_CALLBACKS.contains(resource.getPath())
        );
        return resources;
    }
}
