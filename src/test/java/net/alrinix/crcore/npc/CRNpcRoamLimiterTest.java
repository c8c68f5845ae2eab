/*
 * Checks that a roaming NPC stays within its roam radius of its spawn point and is put straight
 * back there when moved far away. The test lays a floor, has an operator spawn Professor Oak and
 * set roam with radius 3, then samples the NPC's position once every 20 ticks.
 */
package net.alrinix.crcore.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class CRNpcRoamLimiterTest {
    @Test
    void roamingNpcWalksWithinItsRadiusAndIsBroughtBackHome() throws Exception {
        Launcher host = TestServer.start();
        ServerLevel level = host.server.overworld();
        for (int x = -4; x <= 4; x++)
            for (int z = -1; z <= 7; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.OBSIDIAN.defaultBlockState(), 3);
        host.run("op Alice");
        host.run("Alice> @move 0.5 64 0.5");
        host.run("Alice> /crnpcspawn spawn professor_oak 0.5 64 3.5");
        // Roam is switched on with radius 3, so it applies to the NPC spawned just before.
        host.run("Alice> /crnpc roam true 3");
        NPCEntity npc = level.getEntitiesOfClass(NPCEntity.class, null).getFirst();
        // Sixty samples, 20 ticks apart, cover 1200 ticks of roaming.
        for (int i = 0; i < 60; i++) {
            host.tick(20);
            // The bound is 3 times the square root of 2, about 4.24, the distance from the centre
            // to the corner of a square of half-width 3.
            assertTrue(npc.position().distanceTo(new Vec3(0.5, 64, 3.5)) <= 3 * Math.sqrt(2), npc.position().toString());
        }

        // A move to 20.5, 20.5 lands about 26 blocks from home, far outside the radius.
        npc.teleportTo(20.5, 64, 20.5);
        host.tick(20);
        // Within 20 ticks the NPC is back on the exact spawn point, not just inside the radius.
        assertEquals(new Vec3(0.5, 64, 3.5), npc.position());
    }
}
