/*
 * Plain data shape that Gson fills from the starter kit JSON: armor pieces, an offhand item,
 * numbered inventory slots and mob effects. A null entry or empty collection gives nothing.
 */
package net.alrinix.crcore.starterkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StarterKitConfig {
    public Armor armor = new Armor();
    public ItemSpec offhand = null;
    /**
     * Keys are slot numbers as text; the manager skips any key that is not a number from 0 to 35.
     */
    public Map<String, ItemSpec> slots = new HashMap<>();
    public List<EffectSpec> effects = List.of();

    public static final class Armor {
        public ItemSpec head = null;
        public ItemSpec chest = null;
        public ItemSpec legs = null;
        public ItemSpec feet = null;
    }

    public static final class ItemSpec {
        public String id = "";
        /**
         * Counts below 1 are raised to 1 when the stack is built.
         */
        public int count = 1;
    }

    public static final class EffectSpec {
        public String id = "";
        public int duration_seconds = 0;
        public int amplifier = 0;
    }
}
