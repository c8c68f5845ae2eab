// Stand-in for Minecraft 1.21.1's ClientLevel: the client-side copy of a dimension.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    /**
     * Only built-in registries are reachable here; Minecraft's client level uses the registries
     * the server sent.
     */
    private final RegistryAccess registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);

    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }

    @Override
    public RegistryAccess registryAccess() { return registryAccess; }
}
