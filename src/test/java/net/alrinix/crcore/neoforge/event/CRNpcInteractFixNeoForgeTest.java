/*
 * Tests that talking to the mod's NPC opens the dialogue for the player's client language.
 * `language` sends the language payload to its registered server handler, then each loop pass
 * interacts with the NPC and reads the dialogue opened for that player.
 */
package net.alrinix.crcore.neoforge.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cobblemon.mod.common.api.npc.configuration.interaction.DialogueNPCInteractionConfiguration;
import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.network.CRCorePayloads;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

class CRNpcInteractFixNeoForgeTest {
    @Test
    void npcTalksWithTheClassOfThePlayersLanguage() throws Exception {
        Launcher host = TestServer.start();
        host.run("/crnpcspawn spawn delia_mom 0.5 64 3.5");
        ServerPlayer alice = host.player("Alice");
        for (String lang : new String[] {"en_us", "fr_fr", "es_es"}) {
            language(alice, lang);
            host.run("Alice> @interact tag:crcore.npc.delia_mom");
            // The expected dialogue id ends with the first two letters of the language, so en_us
            // gives delia_mom_en.
            assertEquals("cobblemonrealms:delia_mom_" + lang.substring(0, 2),
                    DialogueNPCInteractionConfiguration.OPEN_DIALOGUES.get(alice.getUUID()).toString());
        }
    }

    // What the client sends when its language is known or changes.
    @SuppressWarnings("unchecked")
    private static void language(ServerPlayer player, String lang) {
        // Finds the registration for the language payload by its id. The cast is unchecked because
        // the map stores registrations of any payload type.
        var registration = (PayloadRegistrar.Registration<CRCorePayloads.ClientLangC2S>) PayloadRegistrar.PAYLOADS.get(CRCorePayloads.CLIENT_LANG_C2S.id());
        // Calls the server handler directly, with a context that returns this player as the
        // sender.
        registration.serverHandler().handle(new CRCorePayloads.ClientLangC2S(lang), () -> player);
    }
}
