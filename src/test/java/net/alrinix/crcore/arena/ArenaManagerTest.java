/*
 * Runs the single-player gym arena flow on one shared booted world. Stepping on the overworld
 * entry block places a rock arena with its trainer. Battle commands move the instance between
 * IN_BATTLE and ACTIVE, and the exit block, a fall or a logout each take the player back out.
 * ready() runs once for the class, so every test uses its own player name to keep arena bindings
 * apart.
 */
package net.alrinix.crcore.arena;

import static net.alrinix.crcore.arena.ArenaTestWorld.arena;
import static net.alrinix.crcore.arena.ArenaTestWorld.challenger;
import static net.alrinix.crcore.arena.ArenaTestWorld.enter;
import static net.alrinix.crcore.arena.ArenaTestWorld.entry;
import static net.alrinix.crcore.arena.ArenaTestWorld.exit;
import static net.alrinix.crcore.arena.ArenaTestWorld.host;
import static net.alrinix.crcore.arena.ArenaTestWorld.instance;
import static net.alrinix.crcore.arena.ArenaTestWorld.last;
import static net.alrinix.crcore.arena.ArenaTestWorld.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gitlab.srcmc.rctmod.api.RCTMod;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import java.util.UUID;

import net.alrinix.crcore.realmsworld.RealmsWorldManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ArenaManagerTest {
    /**
     * Boots the server, or reuses the running one, and reads the entry block position that enter
     * and step rely on.
     */
    @BeforeAll
    static void ready() throws Exception {
        ArenaTestWorld.ready();
    }

    @Test
    void entryBlockLeadsIntoAPlacedArenaWithItsTrainerAndTheExitBlockBack() {
        ServerPlayer alice = enter("Alice");
        ServerLevel rock = arena(ArenaType.ROCK);
        assertEquals(rock, alice.serverLevel());
        // The player starts thirty blocks from the trainer: -14.5 here against 15.5 for the
        // trainer along X, both at Y 100.
        assertEquals(new Vec3(-14.5, 100, 0.5), alice.position());
        assertEquals(GameType.ADVENTURE, alice.gameMode.getGameModeForPlayer());
        TrainerMob brock = (TrainerMob) rock.getEntity(instance(alice).trainerEntityUuid());
        assertEquals("crgwt_kanto_brock", brock.getTrainerId());
        assertEquals(new Vec3(15.5, 100, 0.5), brock.position());

        // "win" ends the battle at once; one tick lets the arena send its leave prompt.
        host.run("/rctmod battle Alice crgwt_kanto_brock win");
        host.tick(1);
        Component finished = alice.received.getLast();
        assertEquals("The battle is over! [Leave the arena]", finished.getString());
        // The clickable "[Leave the arena]" part is the last sibling of the message, and its click
        // runs /arena leave.
        assertEquals("/arena leave", finished.getSiblings().getLast().getStyle().clickEvent().value());

        step("Alice", exit(alice));
        assertEquals("You left the arena.", last("Alice"));
        assertEquals(Level.OVERWORLD, alice.level().dimension());
        // Leaving puts the player one block above the entry block, not at the arena's start
        // position.
        assertEquals(entry.above(), alice.blockPosition());
        assertFalse(ArenaManager.isInArena(alice));
    }

    @Test
    void entryHasACooldownAndNoRouteOnceTheSeriesIsComplete() {
        ServerPlayer carol = challenger("Carol");
        var data = RCTMod.getInstance().getTrainerManager().getData(carol);
        // With every trainer in the configured series marked defeated, there is no next trainer to
        // route to.
        RCTMod.getInstance().getSeriesManager().getGraph(ArenaSeriesConfig.CONFIGURED_SERIES_ID).trainers()
                .forEach(trainer -> data.addProgressDefeat(trainer.id()));
        step("Carol", entry);
        step("Carol", entry);
        // Carol steps on the entry twice, yet the refusal is counted once, so the second step
        // falls inside the cooldown.
        assertEquals(1, carol.received.stream()
                .filter(m -> m.getString().equals("There is no next trainer for you to challenge.")).count());
        assertEquals(Level.OVERWORLD, carol.level().dimension());
    }

    @Test
    void exitIsRefusedDuringABattle() {
        ServerPlayer dave = enter("Dave");
        // "start" begins a battle without ending it, so the exit block is stepped on mid-battle.
        host.run("/rctmod battle Dave crgwt_kanto_brock start");
        step("Dave", exit(dave));
        assertEquals("You can't leave the arena during a battle.", last("Dave"));
        assertTrue(ArenaManager.isInArena(dave));
        assertEquals(arena(ArenaType.ROCK), dave.serverLevel());
    }

    @Test
    void ticksKeepAdventureSyncBordersTrackBattlesRescueFallersAndCleanUp() {
        ServerPlayer frank = enter("Frank");
        ServerLevel rock = arena(ArenaType.ROCK);
        ArenaInstanceRecord record = instance(frank);
        UUID trainer = record.trainerEntityUuid();
        // getLast picks the newest initialize-border packet sent to Frank, so the check is on the
        // border sent on entering, not one sent earlier.
        assertEquals(100_000.0, frank.connection.sentPackets.stream().filter(ClientboundInitializeBorderPacket.class::isInstance)
                .map(p -> ((ClientboundInitializeBorderPacket) p).border()).toList().getLast().getCenterX());
        // Survival is set by hand so the 20 ticks below show the arena forcing adventure back.
        frank.setGameMode(GameType.SURVIVAL);
        host.run("/rctmod battle Frank crgwt_kanto_brock start");
        host.tick(20);
        assertEquals(GameType.ADVENTURE, frank.gameMode.getGameModeForPlayer());
        assertEquals(ArenaInstanceState.IN_BATTLE, record.state());
        // A lost battle also ends it, and the instance returns to ACTIVE.
        host.run("/rctmod battle Frank crgwt_kanto_brock lose");
        host.tick(20);
        assertEquals(ArenaInstanceState.ACTIVE, record.state());

        // Y 20 is far below the arena floor at Y 100; the rescue moves Frank to the Realms World
        // and drops his arena binding.
        host.run("Frank> @move -14.5 20 0.5");
        host.tick(1);
        assertEquals(RealmsWorldManager.REALMS_WORLD_KEY, frank.level().dimension());
        assertFalse(ArenaManager.isInArena(frank));
        // After 100 ticks the trainer entity and the saved instance record must both be gone.
        host.tick(100);
        assertNull(rock.getEntity(trainer));
        assertNull(ArenaSavedData.get(host.server.overworld()).getInstance(record.instanceId()));
    }

    @Test
    void logoutTakesThePlayerOutAndLoginInAnArenaWithoutBindingGoesToTheHub() {
        enter("Gina");
        // host.player fetches Gina again after the logout; she is out of the arena and one block
        // above the entry.
        host.run("Gina> @logout");
        ServerPlayer gina = host.player("Gina");
        assertFalse(ArenaManager.isInArena(gina));
        assertEquals(entry.above(), gina.blockPosition());

        // Hank is put in the rock arena dimension without ever having an arena binding, so his
        // login sends him to the Realms World instead.
        host.run("Hank> @dim cobblemonrealms:arena_rock 500 100 500");
        host.run("Hank> @logout");
        assertEquals(RealmsWorldManager.REALMS_WORLD_KEY, host.player("Hank").level().dimension());
    }
}
