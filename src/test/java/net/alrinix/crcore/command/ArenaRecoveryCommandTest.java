/*
 * Runs the admin arena recovery commands against Alice's ROCK arena. It checks the status report
 * for one player and for all arenas, that rebuild without confirm only asks, and that both a
 * confirmed rebuild and a repair restore a floor block the test removed, with the record back in
 * READY after five ticks. said collects what each command line makes the admin receive.
 */
package net.alrinix.crcore.command;

import static net.alrinix.crcore.arena.ArenaTestWorld.arena;
import static net.alrinix.crcore.arena.ArenaTestWorld.enter;
import static net.alrinix.crcore.arena.ArenaTestWorld.entry;
import static net.alrinix.crcore.arena.ArenaTestWorld.host;
import static net.alrinix.crcore.arena.ArenaTestWorld.instance;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.alrinix.crcore.arena.ArenaDimensionManager;
import net.alrinix.crcore.arena.ArenaInstanceRecord;
import net.alrinix.crcore.arena.ArenaInstanceState;
import net.alrinix.crcore.arena.ArenaTestWorld;
import net.alrinix.crcore.arena.ArenaType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class ArenaRecoveryCommandTest {
    @Test
    void statusRebuildWithConfirmationAndRepairOfAPlayersArena() throws Exception {
        ArenaTestWorld.ready();
        ServerPlayer alice = enter("Alice");
        ArenaInstanceRecord record = instance(alice);
        ServerLevel rock = arena(ArenaType.ROCK);
        // One block below the slot anchor and five along x, this is the block the checks remove
        // and then expect back as cobblestone.
        BlockPos floor = ArenaDimensionManager.anchorForSlot(record.regionIndex()).offset(5, -1, 0);
        assertTrue(said("Admin> /crcore arena status Alice").containsAll(List.of("Trainer: present", "Structure: HEALTHY")));
        assertEquals(List.of("Arenas: 0 failed, 0 recovering.", "No arena is failed or recovering."), said("Admin> /crcore arena status"));

        // Without confirm, rebuild only prompts, and the first message ends with the exact command
        // to rerun within 30 seconds.
        assertTrue(said("Admin> /crcore arena rebuild Alice").getFirst().endsWith("Run /crcore arena rebuild Alice confirm within 30 seconds to go ahead."));
        // The floor goes only after the prompt, so the cobblestone seen later comes from the
        // confirmed rebuild. Flag 3 makes setBlock update neighbours and send the change to
        // clients.
        rock.setBlock(floor, Blocks.AIR.defaultBlockState(), 3);
        assertEquals(List.of("Rebuild of arena " + record.instanceId() + " started."), said("Admin> /crcore arena rebuild Alice confirm"));
        // Starting the rebuild takes Alice out of the arena at once, to the block above the
        // overworld entry point.
        assertEquals(Level.OVERWORLD, alice.level().dimension());
        assertEquals(entry.above(), alice.blockPosition());
        // Five ticks are enough for the rebuild to finish and set the record to READY again.
        host.tick(5);
        assertEquals(ArenaInstanceState.READY, record.state());
        assertEquals(Blocks.COBBLESTONE, rock.getBlockState(floor).getBlock());

        rock.setBlock(floor, Blocks.AIR.defaultBlockState(), 3);
        // Repair starts without any confirmation step and finishes within the same five ticks.
        assertEquals(List.of("Repair of arena " + record.instanceId() + " started."), said("Admin> /crcore arena repair Alice"));
        host.tick(5);
        assertEquals(ArenaInstanceState.READY, record.state());
        assertEquals(Blocks.COBBLESTONE, rock.getBlockState(floor).getBlock());
    }

    // What the line makes the admin receive.
    private static List<String> said(String line) {
        // Only the messages added after the size taken here are returned, as plain strings, so
        // earlier chat does not leak into the result.
        var received = host.player("Admin").received;
        int before = received.size();
        host.run(line);
        return received.subList(before, received.size()).stream().map(Component::getString).toList();
    }
}
