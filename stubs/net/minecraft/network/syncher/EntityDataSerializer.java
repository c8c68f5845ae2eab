// Stand-in for Minecraft 1.21.1's EntityDataSerializer: the value kind of a synced entity data slot.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
