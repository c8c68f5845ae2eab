/*
 * Checks that a gym leader defeat reaches registered progression listeners one poll after the
 * battle, not during it. A listener collects events into a list while the player is put in a gym
 * series, a trainer is summoned, and a won battle is reported; the event must carry the gym type,
 * the trainer id and the region.
 */
package net.alrinix.crcore.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import org.junit.jupiter.api.Test;

class ProgressionTrackerTest {
    @Test
    void aGymDefeatIsReportedOnTheNextPoll() throws Exception {
        Launcher host = TestServer.start();
        List<CRCoreProgressionEvents.Event> events = new ArrayList<>();
        // The listener is registered before the battle so the event cannot be missed.
        CRCoreProgressionEvents.register(events::add);
        host.player("Ivy");
        // Ivy is assigned the gym series and the trainer is summoned, then 20 ticks pass before
        // the battle result is sent.
        host.run("/rctmod player set series Ivy cobblemonrealms_gym_world_tour");
        host.run("/rctmod trainer summon crgwt_kanto_brock 0 64 0");
        host.tick(20);
        host.run("/rctmod battle Ivy crgwt_kanto_brock win");
        // Straight after the win no event has arrived, so reporting waits for a later poll.
        assertTrue(events.isEmpty());

        // After another 20 ticks exactly one event has been delivered.
        host.tick(20);
        assertEquals(1, events.size());
        CRCoreProgressionEvents.Event event = events.getFirst();
        assertEquals(CRCoreProgressionEvents.Type.GYM_DEFEATED, event.type());
        assertEquals("crgwt_kanto_brock", event.trainerId());
        // The region is reported as Kanto for this trainer.
        assertEquals("Kanto", event.region());
    }
}
