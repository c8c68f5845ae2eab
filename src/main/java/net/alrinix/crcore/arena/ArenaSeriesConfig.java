package net.alrinix.crcore.arena;

public final class ArenaSeriesConfig {
    /**
     * Instances are routed only for players whose current series equals this id.
     */
    public static final String CONFIGURED_SERIES_ID = "cobblemonrealms_gym_world_tour";
    /**
     * Expected number of trainers in the configured series.
     * Runtime routing follows RCTMod's series graph.
     */
    public static final int EXPECTED_TRAINER_COUNT = 66;

    private ArenaSeriesConfig() {
    }
}
