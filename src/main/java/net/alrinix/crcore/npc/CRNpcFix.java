package net.alrinix.crcore.npc;

import com.cobblemon.mod.common.api.npc.NPCClass;
import com.cobblemon.mod.common.api.npc.NPCClasses;
import com.cobblemon.mod.common.entity.npc.NPCEntity;

import net.minecraft.resources.ResourceLocation;

public final class CRNpcFix {
    private CRNpcFix() {}

    /**
     * Applique la classe NPC correspondant à la langue du joueur.
     * @param entityObj  l'entité (ignorée si ce n'est pas un NPCEntity)
     * @param playerLang langue du joueur (ex: "en_us")
     */
    public static void applyForPlayer(Object entityObj, String playerLang) {
        // Ignores anything that is not a CRCore NPC with a registered definition.
        if (!(entityObj instanceof NPCEntity npc)) return;

        String id = CRNpcUtil.getCRCoreNpcId(npc);
        if (id == null) return;

        CRNpcDefinition def = CRNpcRegistry.get(id);
        if (def == null) return;

        // Matched by prefix: "fr_fr" or "fr_ca" selects classFr, "es_mx" selects classEs, and
        // anything else selects classEn.
        String lang = CRNpcUtil.normalizeLang(playerLang);

        ResourceLocation wantedClassId = def.classEn();
        if (lang.startsWith("fr")) wantedClassId = def.classFr();
        if (lang.startsWith("es")) wantedClassId = def.classEs();

        NPCClass wantedClass = NPCClasses.getByIdentifier(wantedClassId);
        // Unknown classes leave the current class in place. setNpc runs only when the class
        // actually changes.
        if (wantedClass != null && npc.getNpc() != wantedClass) {
            npc.setNpc(wantedClass);
        }

        // Réapplique le modèle forcé
        if (def.modelId() != null) {
            npc.setForcedResourceIdentifier(def.modelId());
        }
    }
}
