/*
 * Decides whether an RCT series id may be used: only the free-roam series and the configured arena
 * series pass. Null is rejected up front, since Set.of sets throw on contains(null).
 */
package net.alrinix.crcore.rct;

import java.util.Set;

import net.alrinix.crcore.arena.ArenaSeriesConfig;

public final class RctSeriesFilter {
    public static final String FREEROAM_SERIES_ID = "freeroam";

    private static final Set<String> ALLOWED_SERIES_IDS = Set.of(
            FREEROAM_SERIES_ID,
            ArenaSeriesConfig.CONFIGURED_SERIES_ID
    );

    private RctSeriesFilter() {
    }

    public static boolean isAllowedSeries(String seriesId) {
        return seriesId != null && ALLOWED_SERIES_IDS.contains(seriesId);
    }
}
