/*
 * Checks that a Pokemon statue spawned by command is stored and comes back exactly once after a
 * server restart. The test records the statue's pid, restarts, checks the overworld has no Pokemon
 * yet, then lets a player join and waits before checking that one statue exists with the same pid
 * and the shiny aspect.
 */
package net.alrinix.crcore.pokemon.persist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.pokemon.CRPokeSpawnService;
import org.junit.jupiter.api.Test;

class CRPokeDecorStateTest {
    @Test
    void statuesComeBackOnceAfterARestart() throws Exception {
        Launcher host = TestServer.start();
        host.run("/crpokespawn charmander shiny");
        // The pid read here is the statue's identity, compared after the restart.
        String pid = CRPokeSpawnService.getPid(host.server.overworld().getEntitiesOfClass(PokemonEntity.class, null).getFirst());

        host = TestServer.restart();
        // Straight after the restart the overworld holds no Pokemon entities yet.
        assertTrue(host.server.overworld().getEntitiesOfClass(PokemonEntity.class, null).isEmpty());
        host.player("Alice");
        // The restore happens after a player joins and 300 ticks pass.
        host.tick(300);
        List<PokemonEntity> statues = host.server.overworld().getEntitiesOfClass(PokemonEntity.class, null);
        // Exactly one statue means the restore did not duplicate it.
        assertEquals(1, statues.size());
        assertEquals(pid, CRPokeSpawnService.getPid(statues.getFirst()));
        // The shiny option given at spawn survives the restart as an aspect.
        assertTrue(statues.getFirst().getPokemon().getAspects().contains("shiny"));
    }
}
