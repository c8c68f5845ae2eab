/*
 * Checks that /arena leave, /arena_leave and /leave all take the player out of the arena. Eve
 * rejoins the rock PvP arena before each command. Each time she must land back in the overworld at
 * 0.5, 70, 0.5, where challenger placed her. A last /leave outside any arena must answer "You are
 * not in an arena."
 */
package net.alrinix.crcore.command;

import static net.alrinix.crcore.arena.ArenaTestWorld.challenger;
import static net.alrinix.crcore.arena.ArenaTestWorld.host;
import static net.alrinix.crcore.arena.ArenaTestWorld.joinPvp;
import static net.alrinix.crcore.arena.ArenaTestWorld.last;
import static org.junit.jupiter.api.Assertions.assertEquals;

import net.alrinix.crcore.arena.ArenaTestWorld;
import net.alrinix.crcore.arena.ArenaType;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ArenaLeaveCommandTest {
    @Test
    void arenaLeaveArenaUnderscoreLeaveAndLeaveBringThePlayerBack() throws Exception {
        ArenaTestWorld.ready();
        ServerPlayer eve = challenger("Eve");
        for (String command : new String[] {"/arena leave", "/arena_leave", "/leave"}) {
            joinPvp("Eve");
            assertEquals(ArenaTestWorld.arena(ArenaType.ROCK), eve.serverLevel());
            host.run("Eve> " + command);
            assertEquals("You left the arena.", last("Eve"));
            assertEquals(Level.OVERWORLD, eve.level().dimension());
            assertEquals(new Vec3(0.5, 70, 0.5), eve.position());
        }
        host.run("Eve> /leave");
        assertEquals("You are not in an arena.", last("Eve"));
    }
}
