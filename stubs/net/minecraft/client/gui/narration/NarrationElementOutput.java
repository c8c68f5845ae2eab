// Stand-in for Minecraft 1.21.1's NarrationElementOutput: narration is not produced here.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {}
