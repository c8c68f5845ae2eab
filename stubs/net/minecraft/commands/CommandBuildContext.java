// Stand-in for Minecraft 1.21.1's CommandBuildContext: only the members this mod calls.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public interface CommandBuildContext extends HolderLookup.Provider {
}
