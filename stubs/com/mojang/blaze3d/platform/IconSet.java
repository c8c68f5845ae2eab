// Stand-in for Minecraft 1.21.1's IconSet: the window icon sets.
package com.mojang.blaze3d.platform;

public enum IconSet { RELEASE, SNAPSHOT }
