/*
 * Checks that /crpokedespawn removes the decorative Pokémon Alice looks at along with its
 * CRPokeDecorState record, and that a second run with none in sight says so.
 */
package net.alrinix.crcore.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.pokemon.persist.CRPokeDecorState;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class CRPokeDespawnStatueCommandTest {
    @Test
    void despawnsTheStatueLookedAtAndForgetsIt() throws Exception {
        Launcher host = TestServer.start();
        host.run("op Alice");
        ServerPlayer alice = host.player("Alice");
        host.run("/crpokespawn squirtle");
        host.run("Alice> @move 0 63 -2.5"); // eyes at the height of the statue at 0 64 0
        // Despawn acts on the statue along Alice's line of sight, which is why her position above
        // matters.
        host.run("Alice> /crpokedespawn");
        assertEquals("[CRCore] Decorative Pokémon despawned.", alice.received.getLast().getString());
        assertTrue(host.server.overworld().getEntitiesOfClass(PokemonEntity.class, null).isEmpty());
        assertEquals(0, CRPokeDecorState.entryCount());

        // Once both the statue and its record are gone, the same command finds nothing.
        host.run("Alice> /crpokedespawn");
        assertEquals("[CRCore] No decorative Pokémon in sight.", alice.received.getLast().getString());
    }
}
