// Stand-in for Minecraft 1.21.1's FoodData: only the members this mod calls.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5, exhaustionLevel;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int level) { foodLevel = level; }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float level) { saturationLevel = level; }
    public float getExhaustionLevel() { return exhaustionLevel; }
    public void setExhaustion(float level) { exhaustionLevel = level; }
}
