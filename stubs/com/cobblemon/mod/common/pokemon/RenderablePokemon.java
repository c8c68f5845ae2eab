// Stand-in for Cobblemon's RenderablePokemon: what a client needs to draw a Pokémon.
package com.cobblemon.mod.common.pokemon;

import java.util.Set;
import net.minecraft.world.item.ItemStack;

public record RenderablePokemon(Species species, Set<String> aspects, ItemStack heldItem) {}
