// Stand-in for Minecraft 1.21.1's VertexConsumer: rendering is a no-op, so it takes no vertices.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {}
