/*
 * Reads an NPC's id from a "crcore.npcid." or "crcore.npc." tag and maps a language code to one of
 * three locale names.
 */
package net.alrinix.crcore.npc;

import com.cobblemon.mod.common.entity.npc.NPCEntity;

public final class CRNpcUtil {

    private CRNpcUtil() {}

    /**
     * The first tag, in set order, with either prefix and a non-blank remainder wins; otherwise
     * null.
     */
    public static String getCRCoreNpcId(NPCEntity npc) {
        if (npc == null) return null;

        for (String t : npc.getTags()) {
            if (t == null) continue;

            if (t.startsWith("crcore.npcid.")) {
                String id = t.substring("crcore.npcid.".length());
                if (!id.isBlank()) return id;
            }

            if (t.startsWith("crcore.npc.")) {
                String id = t.substring("crcore.npc.".length());
                if (!id.isBlank()) return id;
            }
        }

        return null;
    }

    /**
     * The match is a case-insensitive prefix, so "FR_ca" gives "fr_fr"; null and any other code
     * give "en_us".
     */
    public static String normalizeLang(String lang) {
        if (lang == null) return "en_us";
        lang = lang.toLowerCase();
        if (lang.startsWith("fr")) return "fr_fr";
        if (lang.startsWith("es")) return "es_es";
        return "en_us";
    }
}
