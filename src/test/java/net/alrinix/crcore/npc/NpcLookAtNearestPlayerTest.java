/*
 * Checks that an NPC turns toward the nearest player gradually rather than at once. The NPC stands
 * three blocks east of the player, so it should end facing west.
 */
package net.alrinix.crcore.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import host.Launcher;
import net.alrinix.crcore.TestServer;
import org.junit.jupiter.api.Test;

class NpcLookAtNearestPlayerTest {
    @Test
    void npcTurnsTowardTheNearestPlayerStepByStep() throws Exception {
        Launcher host = TestServer.start();
        // Spawned at x 3.5 and Alice moved to x 0.5 on the same z, so the nearest player lies due
        // west.
        host.run("/crnpcspawn spawn delia_mom 3.5 64 0.5");
        NPCEntity npc = host.server.overworld().getEntitiesOfClass(NPCEntity.class, null).getFirst();
        host.run("Alice> @move 0.5 64 0.5");
        host.tick(5);
        // After 5 ticks the yaw has only reached 12 degrees, partway through the turn.
        assertEquals(12F, npc.getYRot(), 0.01F);
        host.tick(40);
        assertEquals(90F, npc.getYRot(), 0.01F); // facing west, at Alice
    }
}
