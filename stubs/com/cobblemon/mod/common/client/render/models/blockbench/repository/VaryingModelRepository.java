// Stand-in for Cobblemon's VaryingModelRepository: one model per species (no model files are loaded, so scale 1).
package com.cobblemon.mod.common.client.render.models.blockbench.repository;

import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class VaryingModelRepository {
    public static final VaryingModelRepository INSTANCE = new VaryingModelRepository();
    private final Map<ResourceLocation, PosableModel> posers = new HashMap<>();

    public PosableModel getPoser(ResourceLocation species, FloatingState state) {
        return posers.computeIfAbsent(species, id -> new PosableModel(1.0F));
    }
}
