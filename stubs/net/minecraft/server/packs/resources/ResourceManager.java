// Stand-in for Minecraft 1.21.1's ResourceManager: only the members this mod calls.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation id);
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);
}
