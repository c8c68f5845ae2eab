/*
 * Plain mutable settings for one hologram, most with defaults: id, on/off flag, dimension and
 * coordinates, scale, shadow, billboard mode, and text lines keyed by language in insertion order.
 */
package net.alrinix.crcore.hologram;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HologramDefinition {
    public String id = "hologram";
    public boolean enabled = true;
    public String dimension = "minecraft:overworld";
    public double x;
    public double y;
    public double z;
    public float scale = 1.0f;
    public boolean shadow = true;
    public String billboard = "center";
    public Map<String, List<String>> languages = new LinkedHashMap<>();
}
