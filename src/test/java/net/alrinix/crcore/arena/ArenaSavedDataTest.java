/*
 * Checks that an arena placement cut off by a server restart is resumed. Ivy steps on the entry
 * and her instance is saved as REBUILDING. The server then restarts over the same world, and five
 * ticks later she stands at the arena's start position with a trainer mob spawned.
 */
package net.alrinix.crcore.arena;

import static net.alrinix.crcore.arena.ArenaTestWorld.arena;
import static net.alrinix.crcore.arena.ArenaTestWorld.challenger;
import static net.alrinix.crcore.arena.ArenaTestWorld.entry;
import static net.alrinix.crcore.arena.ArenaTestWorld.instance;
import static net.alrinix.crcore.arena.ArenaTestWorld.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import java.util.Map;

import net.alrinix.crcore.TestServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ArenaSavedDataTest {
    @Test
    void aPlacementInterruptedByARestartIsResumedAndThePlayerTakenIn() throws Exception {
        ArenaTestWorld.ready();
        challenger("Ivy");
        step("Ivy", entry);
        // No tick passes between the step and the restart, so the placement is still unfinished
        // when the server stops.
        assertEquals(ArenaInstanceState.REBUILDING, instance(ArenaTestWorld.host.player("Ivy")).state());

        // restart stops the old host and boots a new one, so the shared field must be reassigned
        // or later helpers would talk to the stopped server.
        ArenaTestWorld.host = TestServer.restart();
        // A restarted process starts with no placement job in memory.
        var jobs = ArenaRecoveryService.class.getDeclaredField("JOBS");
        jobs.setAccessible(true);
        ((Map<?, ?>) jobs.get(null)).clear();
        ServerPlayer ivy = ArenaTestWorld.host.player("Ivy");
        // The record survives the restart only through saved data, still REBUILDING before any
        // tick.
        assertEquals(ArenaInstanceState.REBUILDING, instance(ivy).state());
        ArenaTestWorld.host.tick(5);

        assertEquals(arena(ArenaType.ROCK), ivy.serverLevel());
        assertEquals(new Vec3(-14.5, 100, 0.5), ivy.position());
        assertInstanceOf(TrainerMob.class, ivy.serverLevel().getEntity(instance(ivy).trainerEntityUuid()));
    }
}
