// Stand-in for Cobblemon's CobblemonEntities: the NPC and Pokémon entity types, registered under cobblemon:*.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class CobblemonEntities {
    public static final EntityType<NPCEntity> NPC = register("npc", EntityType.Builder.<NPCEntity>of(NPCEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F));
    public static final EntityType<PokemonEntity> POKEMON = register("pokemon", EntityType.Builder.<PokemonEntity>of(PokemonEntity::new, MobCategory.CREATURE).sized(1.0F, 1.0F));

    private CobblemonEntities() {}

    private static <T extends net.minecraft.world.entity.Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("cobblemon", name), builder.build("cobblemon:" + name));
    }
}
