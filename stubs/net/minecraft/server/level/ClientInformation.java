// Stand-in for Minecraft 1.21.1's ClientInformation: only the members this mod calls.
package net.minecraft.server.level;

public record ClientInformation(String language) {
    public static ClientInformation createDefault() { return new ClientInformation("en_us"); }
}
