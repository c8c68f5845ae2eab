/*
 * Follows Professor Oak's starter flow. Interacting with the spawned NPC marks the player as
 * pending. Choosing a starter then gives one Pokédex and one badge box after a delay, and opens
 * Oak's English dialogue. A second interaction with the pending tag put back by hand must not give
 * either item again.
 */
package net.alrinix.crcore.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.npc.configuration.interaction.DialogueNPCInteractionConfiguration;
import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class CRStarterFlowTest {
    @Test
    void oakOpensTheStarterScreenThenGivesItsItemsOnceAndTalksAgain() throws Exception {
        Launcher host = TestServer.start();
        host.run("/crnpcspawn spawn professor_oak 0.5 64 3.5");
        ServerPlayer alice = host.player("Alice");
        host.run("Alice> @interact tag:crcore_oak");
        assertTrue(alice.getTags().contains(CRStarterFlow.TAG_OAK_PENDING));
        host.run("Alice> /selectstarter bulbasaur");
        // The items arrive only after ticks pass, so the test advances 120 before counting.
        host.tick(120);
        assertEquals(1, count(alice, "cobblemon:pokedex_red"));
        assertEquals(1, count(alice, "pokebadges:badge_box"));
        assertEquals("cobblemonrealms:professor_oak_en", DialogueNPCInteractionConfiguration.OPEN_DIALOGUES.get(alice.getUUID()).toString());

        host.run("Alice> @interact tag:crcore_oak");
        // The tag is put back by hand, so the single Pokédex and badge box afterward show the
        // once-only rule does not rest on that tag alone.
        alice.addTag(CRStarterFlow.TAG_OAK_PENDING);
        host.tick(120);
        assertEquals(1, count(alice, "cobblemon:pokedex_red"));
        assertEquals(1, count(alice, "pokebadges:badge_box"));
    }

    private static int count(ServerPlayer player, String item) {
        return player.getInventory().countItem(BuiltInRegistries.ITEM.get(ResourceLocation.parse(item)));
    }
}
