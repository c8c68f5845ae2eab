/*
 * Registers the flat arena structure type under cobblemonrealms, so that it decodes with
 * FlatArenaStructure's codec.
 */
package net.alrinix.crcore.neoforge;

import com.mojang.serialization.MapCodec;

import net.alrinix.crcore.worldgen.FlatArenaStructure;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CRStructuresNeoForge {
    private CRStructuresNeoForge() {
    }

    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "cobblemonrealms");

    public static final DeferredHolder<StructureType<?>, StructureType<FlatArenaStructure>> FLAT_ARENA =
            STRUCTURE_TYPES.register("flat_arena", () -> explicitStructureTypeTyping(FlatArenaStructure.CODEC));

    /**
     * StructureType has a single abstract method returning its codec, so a lambda is enough. The
     * generic helper fixes T so the holder is typed to FlatArenaStructure.
     */
    private static <T extends Structure> StructureType<T> explicitStructureTypeTyping(MapCodec<T> codec) {
        return () -> codec;
    }
}
