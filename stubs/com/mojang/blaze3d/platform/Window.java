// Stand-in for Minecraft 1.21.1's Window: no native window (handle 0), fixed GUI-scaled size.
package com.mojang.blaze3d.platform;

import net.minecraft.server.packs.PackResources;

public final class Window {
    public long getWindow() { return 0L; }

    public int getGuiScaledWidth() { return 427; }

    public int getGuiScaledHeight() { return 240; }

    public void setIcon(PackResources resources, IconSet iconSet) {}

    public void setTitle(String title) {}
}
