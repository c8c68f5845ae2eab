// Stand-in for Minecraft 1.21.1's DynamicTexture: no GPU textures here, only the type.
package net.minecraft.client.renderer.texture;

public class DynamicTexture {}
