// Stand-in for Minecraft 1.21.1's FeatureFlagSet: only the members this mod calls.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
}
