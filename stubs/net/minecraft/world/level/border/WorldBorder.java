// Stand-in for Minecraft 1.21.1's WorldBorder: only the members this mod calls.
package net.minecraft.world.level.border;

public class WorldBorder {
    private double centerX, centerZ, size = 5.9999968E7, damagePerBlock = 0.2, damageSafeZone = 5;
    private int warningBlocks = 5, warningTime = 15;

    /**
     * Setters only store values here; Minecraft's also notify border change listeners.
     */
    public void setCenter(double x, double z) { centerX = x; centerZ = z; }
    public double getCenterX() { return centerX; }
    public double getSize() { return size; }
    public void setSize(double size) { this.size = size; }
    public void setDamagePerBlock(double damage) { damagePerBlock = damage; }
    public void setDamageSafeZone(double zone) { damageSafeZone = zone; }
    public void setWarningBlocks(int blocks) { warningBlocks = blocks; }
    public void setWarningTime(int time) { warningTime = time; }
}
