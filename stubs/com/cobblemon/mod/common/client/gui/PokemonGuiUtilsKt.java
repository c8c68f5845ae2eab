// Stand-in for Cobblemon's PokemonGuiUtils: drawing a Pokémon portrait (rendering is a no-op here).
package com.cobblemon.mod.common.client.gui;

import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState;
import com.cobblemon.mod.common.entity.PoseType;
import com.cobblemon.mod.common.pokemon.RenderablePokemon;
import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;

public final class PokemonGuiUtilsKt {
    private PokemonGuiUtilsKt() {}

    public static void drawProfilePokemon(RenderablePokemon pokemon, PoseStack poseStack, Quaternionf rotation, PoseType pose,
            FloatingState state, float partialTicks, float scale, ProfileTransformType transform, boolean applyBaseScale,
            float r, float g, float b, float a, float headYaw, float headPitch, int light) {
        // Nothing is drawn, unlike in Cobblemon; only the state's current aspects are set.
        state.setCurrentAspects(pokemon.aspects());
    }
}
