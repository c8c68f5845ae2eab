// Stand-in for Minecraft 1.21.1's Options: the client settings the mod reads.
package net.minecraft.client;

public class Options {
    public String languageCode = "en_us";
    public boolean advancedItemTooltips;
}
