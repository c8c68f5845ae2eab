/*
 * Checks that /crpokespawn builds a decorative Pokémon from a species and properties string at
 * Alice's position, makes it invulnerable, unbattleable and tagged, records it in
 * CRPokeDecorState, and refuses a string it cannot parse without recording anything.
 */
package net.alrinix.crcore.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.pokemon.CRPokeSpawnService;
import net.alrinix.crcore.pokemon.persist.CRPokeDecorState;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class CRPokeSpawnCommandTest {
    @Test
    void spawnsARecordedStatueFromAPropertiesString() throws Exception {
        Launcher host = TestServer.start();
        host.run("op Alice");
        ServerPlayer alice = host.player("Alice");
        host.run("Alice> @move 2.5 64 2.5");
        host.run("Alice> /crpokespawn bulbasaur scale=2");
        // The reply echoes the whole properties string and gives the block position, so 2.5 64 2.5
        // shows as 2 64 2.
        assertEquals("[CRCore] Spawned decorative Pokémon 'bulbasaur scale=2' at 2 64 2", alice.received.getLast().getString());
        PokemonEntity statue = host.server.overworld().getEntitiesOfClass(PokemonEntity.class, null).getFirst();
        assertEquals("bulbasaur", statue.getPokemon().getSpecies().getResourceIdentifier().getPath());
        // Both flags are checked together: the statue takes no damage and cannot be battled.
        assertTrue(statue.isInvulnerable() && statue.getEntityData().get(PokemonEntity.UNBATTLEABLE));
        assertTrue(statue.getTags().contains(CRPokeSpawnService.TAG_DECOR));
        assertEquals(1, CRPokeDecorState.entryCount());

        host.run("Alice> /crpokespawn nothing level=5");
        assertEquals("[CRCore] Invalid Pokémon properties.", alice.received.getLast().getString());
        // The failed spawn leaves the count at the one bulbasaur.
        assertEquals(1, CRPokeDecorState.entryCount());
    }
}
