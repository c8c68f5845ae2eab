/*
 * Checks how the NPC world state is saved and restored. NPCs spawned by command are written to
 * base_npcs.json every 100 ticks, the previous file is kept as a .bak, and a broken main file on
 * restart is recovered from the backup. Restores must keep an NPC that already came back with its
 * chunk, and must restore each of two nearby NPCs of one definition once.
 */
package net.alrinix.crcore.npc.persist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.npc.CRNpcBuilder;
import net.alrinix.crcore.npc.CRNpcRegistry;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class CRNpcWorldStateTest {
    @Test
    void savesEveryHundredTicksKeepsABackupAndRecoversFromIt() throws Exception {
        Launcher host = TestServer.start();
        // The live store file lives under the server's config folder, and the backup is written
        // next to it with .bak added.
        Path file = TestServer.ROOT.resolve("config/crcore/base_npcs.json");
        host.run("/crnpcspawn spawn professor_oak 0.5 64 3.5");
        // Waiting exactly 100 ticks shows the save interval: the file then names professor_oak.
        host.tick(100);
        assertTrue(Files.readString(file).contains("professor_oak"));
        host.run("/crnpcspawn spawn delia_mom 4.5 64 0.5");
        host.tick(100);
        assertTrue(Files.readString(file).contains("delia_mom"));
        // After the second save the backup still lacks delia_mom, so it holds the contents from
        // before that save.
        assertFalse(Files.readString(file.resolveSibling("base_npcs.json.bak")).contains("delia_mom"));

        // The main file is corrupted on purpose, so on restart the store has to fall back to the
        // backup.
        Files.writeString(file, "{broken");
        host = TestServer.restart();
        List<String> ids = CRNpcWorldState.snapshotEntries().stream().map(e -> e.definitionId).toList();
        // The restored entries come from the backup: professor_oak is back but delia_mom, added
        // after the backup was taken, is not.
        assertTrue(ids.contains("professor_oak") && !ids.contains("delia_mom"), ids.toString());
        // A player joins and 20 ticks pass before the count, so exactly one Oak exists in the
        // world.
        host.player("Alice");
        host.tick(20);
        assertEquals(1, npcs(host.server.overworld(), "crcore_oak").size());
    }

    @Test
    void restoreKeepsTheNpcAlreadyThere() throws Exception {
        Launcher host = TestServer.start();
        // The spawn point is far off at 500.5, 500.5.
        host.run("/crnpcspawn spawn team_rocket_meowth 500.5 64 500.5");
        host = TestServer.restart();
        ServerLevel level = host.server.overworld();
        CRNpcWorldState.Entry entry = CRNpcWorldState.snapshotEntries().stream()
                .filter(e -> e.definitionId.equals("team_rocket_meowth")).findFirst().orElseThrow();
        // The NPC comes back with its chunk before the store looks for it.
        NPCEntity loaded = CRNpcBuilder.fromDefinition(level, new Vec3(entry.spawnX, entry.spawnY, entry.spawnZ),
                CRNpcRegistry.get("team_rocket_meowth")).buildOrThrow("");
        // The pid tag ties the hand-built NPC to the stored entry, as a saved NPC would carry it.
        loaded.addTag("crcore.pid." + entry.pid);
        level.addFreshEntity(loaded);

        host.run("Bob> @move 500.5 64 500.5");
        host.tick(40);
        // Once Bob's arrival loads the area, the one NPC with this definition's tag is still the
        // exact object added above, so no second copy was spawned.
        assertEquals(List.of(loaded), npcs(level, "crcore.npc.team_rocket_meowth"));
    }

    @Test
    void twoNearbyNpcsOfOneDefinitionAreBothRestored() throws Exception {
        Launcher host = TestServer.start();
        host.run("/crnpcspawn spawn professor_oak 800.5 64 800.5");
        // Two Oaks three blocks apart, close enough to share an area.
        host.run("/crnpcspawn spawn professor_oak 803.5 64 800.5");
        host = TestServer.restart();

        // Bob stands between the two spawn points so both come into range at once.
        host.run("Bob> @move 801 64 800");
        host.tick(40);
        List<NPCEntity> oaks = host.server.overworld().getEntitiesOfClass(NPCEntity.class, null,
                n -> n.getTags().contains("crcore_oak") && n.getX() > 700);
        assertEquals(2, oaks.size());
        // Each restored Oak carries exactly one pid tag.
        assertTrue(oaks.stream().allMatch(n -> n.getTags().stream().filter(t -> t.startsWith("crcore.pid.")).count() == 1));
    }

    private static List<NPCEntity> npcs(ServerLevel level, String tag) {
        return level.getEntitiesOfClass(NPCEntity.class, null, n -> n.getTags().contains(tag));
    }
}
