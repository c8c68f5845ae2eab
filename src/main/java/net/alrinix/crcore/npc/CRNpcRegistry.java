/*
 * Keeps NPC definitions in one static map keyed by lowercased id, filled through register and read
 * by id.
 */
package net.alrinix.crcore.npc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class CRNpcRegistry {
    private CRNpcRegistry() {}

    private static final Map<String, CRNpcDefinition> DEFINITIONS = new HashMap<>();

    public static void clear() {
        DEFINITIONS.clear();
    }

    public static void register(CRNpcDefinition def) {
        // Definitions without a usable id are dropped, and a repeated id in any case replaces the
        // earlier one.
        if (def == null || def.id() == null || def.id().isBlank()) return;
        DEFINITIONS.put(def.id().toLowerCase(), def);
    }

    public static CRNpcDefinition get(String id) {
        if (id == null) return null;
        return DEFINITIONS.get(id.toLowerCase());
    }

    /**
     * A read-only view, not a copy.
     */
    public static Map<String, CRNpcDefinition> all() {
        return Collections.unmodifiableMap(DEFINITIONS);
    }

    public static Set<String> ids() {
        return all().keySet();
    }
}
