/*
 * Checks the debug trainer spawn command in the overworld: with only a trainer id it spawns at the
 * admin's position, with coordinates it spawns there, an unknown id reports failure, and a run by
 * another player spawns nothing.
 */
package net.alrinix.crcore.command;

import static net.alrinix.crcore.arena.ArenaTestWorld.host;
import static net.alrinix.crcore.arena.ArenaTestWorld.last;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import net.alrinix.crcore.arena.ArenaTestWorld;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ArenaTestSpawnCommandTest {
    @Test
    void summonsTheTrainerAtThePlayerOrAtThePosition() throws Exception {
        ArenaTestWorld.ready();
        // @dim puts Admin in the overworld at 10 80 10, which is the position used when no
        // coordinates are given.
        host.run("Admin> @dim minecraft:overworld 10 80 10");
        host.run("Admin> /arena_test_spawn crgwt_kanto_misty");
        assertEquals("[CRCore] Debug spawned crgwt_kanto_misty at 10, 80, 10", last("Admin"));
        host.run("Admin> /arena_test_spawn crgwt_kanto_misty 20 64 20");
        assertEquals("[CRCore] Debug spawned crgwt_kanto_misty at 20, 64, 20", last("Admin"));
        ServerLevel overworld = host.server.overworld();
        // Trainers stand at block centres, so block 10 80 10 becomes 10.5 80 10.5.
        assertEquals(java.util.List.of(new Vec3(10.5, 80, 10.5), new Vec3(20.5, 64, 20.5)),
                overworld.getEntitiesOfClass(TrainerMob.class, null).stream().map(TrainerMob::position).toList());

        // A failed spawn still reports the admin's position.
        host.run("Admin> /arena_test_spawn nobody");
        assertEquals("[CRCore] Debug spawn failed for nobody at 10, 80, 10", last("Admin"));
        host.run("Bob> /arena_test_spawn crgwt_kanto_misty");
        // Bob's run adds no trainer, so the count stays at the two spawned above.
        assertEquals(2, overworld.getEntitiesOfClass(TrainerMob.class, null).size());
    }
}
