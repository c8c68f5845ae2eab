package net.alrinix.crcore.config;

/**
 * Plain field holder that Gson fills from the server config file, so each field name must equal
 * its JSON key exactly. Renaming a field means an existing file's value for it is no longer read.
 * A new field whose default is not false or 0 should also get a matching root.has fallback in
 * CRCoreServerConfigManager.reload and an entry in the generated default file text, the same as
 * the existing hologram, Realms World, shop and arena keys. Save writes these fields back as plain
 * JSON.
 */
public final class CRCoreServerConfig {

    /**
     * Master switch for all CRCore holograms.
     * When false, every CRCore hologram is removed immediately and remains hidden.
     */
    public boolean holograms_enabled = true;

    /* ---------------------------------------------------------------------
     *  Player onboarding
     * --------------------------------------------------------------------- */

    /** Enable the CRCore starter kit for players who don't have it yet. */
    public boolean starter_kit_enabled = true;

    /** Send the one-time welcome chat message on first join. */
    public boolean first_join_message_enabled = true;

    /** Send the regular join chat message every login. */
    public boolean join_message_enabled = true;

    /** Broadcast first-join messages server-wide on dedicated servers. */
    public boolean server_broadcast_message_enabled = true;

        /* ---------------------------------------------------------------------
         *  NPC defaults
         * --------------------------------------------------------------------- */

        /** Default roaming enabled state for newly spawned NPCs. */
        public boolean npc_roam_enabled = false;

        /** Default roaming radius for newly spawned NPCs. */
        public int npc_roam_radius = 5;

        /** Hard cap for roaming radius used by CRCore NPC features. */
        public int npc_roam_max_radius = 10;

        /** Default nametag visibility for newly spawned NPCs. */
        public boolean npc_nametag_visible = true;

        /* ---------------------------------------------------------------------
         *  Shop
         * --------------------------------------------------------------------- */
        /**
         * Reset window in hours for per-player shop sell limits.
         * Minimum effective value is 1 hour.
         */
        public int shop_sell_reset_hours = 8;

    /* ---------------------------------------------------------------------
     *  Realms World
     * --------------------------------------------------------------------- */

    /**
     * If true, CRCore may replace existing realms_world island data when the
     * bundled Realms World schema version changes or when older unmanaged data
     * is detected. Live config reload does not regenerate the island.
     */
    public boolean realms_world_replace_existing_island = true;

    /** If true, players can harvest mature crops in the Realms World spawn area. */
    public boolean realms_world_allow_crop_harvest = false;

    /** If true, players falling out of Realms World are moved above the overworld with Slow Falling. */
    public boolean realms_world_overworld_exit_slow_falling = true;

    /* ---------------------------------------------------------------------
     *  Arena recovery
     * --------------------------------------------------------------------- */

    /** Validate the arena on first entry. */
    public boolean arena_validate_first_entry = true;

    /** Validate the arena on subsequent entries. */
    public boolean arena_validate_subsequent_entry = false;

    /** Allow automatic repair. */
    public boolean arena_automatic_repair = true;

    /** Allow automatic destructive rebuild. */
    public boolean arena_automatic_destructive_rebuild = false;

    /** Maximum number of automatic recovery attempts. */
    public int arena_max_automatic_recovery_attempts = 1;

    /** Enable arena recovery admin commands. */
    public boolean arena_admin_recovery_commands = true;

    /** Log arena recovery diagnostics. */
    public boolean arena_recovery_diagnostics_logging = true;
}
