// Stand-in for Minecraft 1.21.1's CommandBuildContext: only the members this mod calls.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.flag.FeatureFlagSet;

public interface CommandBuildContext extends HolderLookup.Provider {
    static CommandBuildContext simple(HolderLookup.Provider registries, FeatureFlagSet enabledFeatures) { return registries::lookup; }
}
