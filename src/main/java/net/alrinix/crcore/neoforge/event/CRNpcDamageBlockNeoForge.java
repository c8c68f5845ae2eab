/*
 * Cancels incoming damage to any living entity tagged with NPC_TAG or
 * "crcore_realmsworld_protected".
 */
package net.alrinix.crcore.neoforge.event;

import java.util.Set;

import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class CRNpcDamageBlockNeoForge {
    private static final String NPC_TAG = "crcore_npc";

    private CRNpcDamageBlockNeoForge() {
    }

    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        Set<String> tags = event.getEntity().getTags();
        // An entity with no tags can hold neither tag, so both lookups are skipped.
        if (tags.isEmpty()) {
            return;
        }
        if (tags.contains(NPC_TAG) || tags.contains("crcore_realmsworld_protected")) {
            event.setCanceled(true);
        }
    }
}
