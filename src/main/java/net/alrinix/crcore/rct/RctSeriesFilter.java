package net.alrinix.crcore.rct;

import java.util.Set;

public final class RctSeriesFilter {
    public static final String FREEROAM_SERIES_ID = "freeroam";

    private static final Set<String> ALLOWED_SERIES_IDS = Set.of(
            FREEROAM_SERIES_ID,
            "cobblemonrealms_gym_world_tour"
    );

    private RctSeriesFilter() {
    }

    public static boolean isAllowedSeries(String seriesId) {
        return seriesId != null && ALLOWED_SERIES_IDS.contains(seriesId);
    }
}
