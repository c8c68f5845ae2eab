/*
 * Checks that a Pokemon entity carrying the Team Rocket Meowth marker tag is swapped for the mod's
 * NPC within one tick, but only when the species is Meowth. Two tagged entities are spawned at the
 * same spot, then the test checks which was removed, where the NPC stands and that the NPC store
 * recorded it.
 */
package net.alrinix.crcore.neoforge.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.npc.persist.CRNpcWorldState;
import net.alrinix.crcore.pokemon.TeamRocketMeowthNpc;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class TeamRocketMeowthNeoForgeTest {
    @Test
    void aMarkedMeowthIsReplacedByTheNpcButNoOtherPokemon() throws Exception {
        Launcher host = TestServer.start();
        ServerLevel level = host.server.overworld();
        // Both entities carry the marker and stand on the same spot, so species is the only thing
        // that differs between them.
        PokemonEntity meowth = marked(level, "meowth");
        PokemonEntity pikachu = marked(level, "pikachu");
        // A single tick is enough for the swap.
        host.tick(1);

        assertTrue(meowth.isRemoved());
        assertFalse(pikachu.isRemoved());
        // The NPC list must hold at least one entry, or getFirst throws.
        NPCEntity npc = level.getEntitiesOfClass(NPCEntity.class, null).getFirst();
        assertTrue(TeamRocketMeowthNpc.isTeamRocketMeowth(npc));
        // The NPC takes the exact position the marked Meowth had, 2.5, 64, 2.5.
        assertEquals(new Vec3(2.5, 64, 2.5), npc.position());
        // The swap also writes an entry to the NPC world state, under the definition id
        // team_rocket_meowth.
        assertEquals("team_rocket_meowth", CRNpcWorldState.snapshotEntries().getFirst().definitionId);
    }

    private static PokemonEntity marked(ServerLevel level, String species) {
        PokemonEntity pokemon = PokemonProperties.Companion.parse(species).createEntity(level);
        // The position is set before the entity is added to the level, with yaw and pitch of 0.
        pokemon.moveTo(2.5, 64, 2.5, 0, 0);
        pokemon.addTag(TeamRocketMeowthNpc.MARKER_TAG);
        level.addFreshEntity(pokemon);
        return pokemon;
    }
}
