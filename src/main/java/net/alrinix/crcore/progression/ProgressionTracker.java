/*
 * Polls RCTMod trainer data for each online player once every 20 server ticks and keeps one
 * snapshot per player. It compares each new snapshot with the last one and fires
 * CRCoreProgressionEvents for newly defeated trainers, crossed region boundaries and series
 * completion. Login only records a baseline without emitting, so progress made while offline
 * produces no events, and logout drops the snapshot. Only players on the configured arena series
 * are tracked, and the region is derived purely from the count of defeated trainers.
 */
package net.alrinix.crcore.progression;

import com.gitlab.srcmc.rctmod.api.RCTMod;
import com.gitlab.srcmc.rctmod.api.data.save.TrainerPlayerData;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.alrinix.crcore.arena.ArenaSeriesConfig;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Reads RCTMod player data and emits CRCore-level progression events. */
public final class ProgressionTracker {
    private static final String[] REGIONS = { "Kanto", "Johto", "Hoenn", "Sinnoh", "Unova", "Kalos", "Galar", "Paldea" };
    /**
     * Cumulative defeated-trainer counts at which each region in REGIONS ends. They share indices
     * with REGIONS and rise in order, so for example 8 defeats ends Kanto.
     */
    private static final int[] REGION_ENDS = { 8, 16, 24, 32, 40, 48, 58, 66 };
    /**
     * Holds the last snapshot per player UUID. It is a plain HashMap with no synchronization and
     * is written by login, logout and tick.
     */
    private static final Map<UUID, Snapshot> LAST = new HashMap<>();
    private static int tickCounter;

    private ProgressionTracker() {
    }

    public static void onLogin(ServerPlayer player) {
        snapshot(player, false);
    }

    public static void onLogout(ServerPlayer player) {
        LAST.remove(player.getUUID());
    }

    public static void tick(MinecraftServer server) {
        // Throttles the full player scan to every 20th call.
        if (++tickCounter < 20) {
            return;
        }
        tickCounter = 0;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            snapshot(player, true);
        }
    }

    public static PlayerProgress inspect(ServerPlayer player) {
        try {
            TrainerPlayerData data = RCTMod.getInstance().getTrainerManager().getData(player);
            if (data == null) {
                return PlayerProgress.unavailable("RCT player data unavailable");
            }
            // Copying into a set makes duplicate ids count once, so the count matches the set that
            // snapshot later diffs.
            Set<String> defeated = new LinkedHashSet<>(data.getDefeatedTrainerIds());
            int count = defeated.size();
            return new PlayerProgress(true, null, data.getCurrentSeries(), count, ArenaSeriesConfig.EXPECTED_TRAINER_COUNT,
                    data.getLevelCap(), data.isSeriesCompleted(), regionFor(count), Set.copyOf(defeated));
        } catch (Throwable t) {
            // Any failure, including errors thrown by RCTMod, becomes an unavailable result
            // carrying the exception type and message, so the tick loop never sees an exception
            // from here.
            return PlayerProgress.unavailable(t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    private static void snapshot(ServerPlayer player, boolean emit) {
        PlayerProgress progress = inspect(player);
        // Unavailable data, or a player on another series, leaves the stored snapshot untouched.
        if (!progress.available() || !ArenaSeriesConfig.CONFIGURED_SERIES_ID.equals(progress.series())) {
            return;
        }
        Snapshot now = new Snapshot(progress.defeatedIds(), progress.region(), progress.completed());
        Snapshot before = LAST.put(player.getUUID(), now);
        // On the login call, or when there is no earlier snapshot, the new snapshot is only stored
        // as a baseline.
        if (!emit || before == null) {
            return;
        }
        for (String trainer : now.defeatedIds()) {
            if (!before.defeatedIds().contains(trainer)) {
                // Every new-trainer event reports the same region and count, both taken from the
                // final count. For example, going from 7 to 9 defeats fires two events, each with
                // region regionFor(8) = Johto and defeated 9.
                CRCoreProgressionEvents.fire(new CRCoreProgressionEvents.Event(
                        CRCoreProgressionEvents.Type.GYM_DEFEATED, player, trainer, regionFor(now.defeatedIds().size() - 1),
                        now.defeatedIds().size(), ArenaSeriesConfig.EXPECTED_TRAINER_COUNT));
            }
        }
        int oldCount = before.defeatedIds().size();
        int newCount = now.defeatedIds().size();
        for (int i = 0; i < REGION_ENDS.length; i++) {
            int end = REGION_ENDS[i];
            // Fires for every boundary crossed. A jump from 7 to 17 completes Kanto and then
            // Johto, and starts Johto and then Hoenn, interleaved in that order.
            if (oldCount < end && newCount >= end) {
                CRCoreProgressionEvents.fire(new CRCoreProgressionEvents.Event(
                        CRCoreProgressionEvents.Type.REGION_COMPLETED, player, null, REGIONS[i], newCount, ArenaSeriesConfig.EXPECTED_TRAINER_COUNT));
                // Paldea, the last region, has no successor to start.
                if (i + 1 < REGIONS.length) {
                    CRCoreProgressionEvents.fire(new CRCoreProgressionEvents.Event(
                            CRCoreProgressionEvents.Type.REGION_STARTED, player, null, REGIONS[i + 1], newCount, ArenaSeriesConfig.EXPECTED_TRAINER_COUNT));
                }
            }
        }
        if (!before.completed() && now.completed()) {
            CRCoreProgressionEvents.fire(new CRCoreProgressionEvents.Event(
                    CRCoreProgressionEvents.Type.SERIES_COMPLETED, player, null, "Complete", newCount, ArenaSeriesConfig.EXPECTED_TRAINER_COUNT));
        }
    }

    /**
     * Returns the first region whose end exceeds the count: 0-7 gives Kanto, 8-15 Johto, 58-65
     * Paldea, and 66 or more Complete.
     */
    private static String regionFor(int defeated) {
        for (int i = 0; i < REGION_ENDS.length; i++) {
            if (defeated < REGION_ENDS[i]) {
                return REGIONS[i];
            }
        }
        return "Complete";
    }

    private record Snapshot(Set<String> defeatedIds, String region, boolean completed) {
    }

    public record PlayerProgress(
            boolean available,
            String error,
            String series,
            int defeated,
            int total,
            int levelCap,
            boolean completed,
            String region,
            Set<String> defeatedIds) {
        static PlayerProgress unavailable(String error) {
            return new PlayerProgress(false, error, "", 0, ArenaSeriesConfig.EXPECTED_TRAINER_COUNT, -1, false, "Unknown", Set.of());
        }
    }
}
