// Stand-in for Minecraft 1.21.1's DataFixTypes: the data kinds saved data declares (no fixers run here).
package net.minecraft.util.datafix;

public enum DataFixTypes { LEVEL }
