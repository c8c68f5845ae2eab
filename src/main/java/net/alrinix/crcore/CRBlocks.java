/*
 * Holds the string ids of the arena entry and exit blocks.
 */
package net.alrinix.crcore;

public final class CRBlocks {
    public static final String ARENA_ENTRY_BLOCK_ID = "arena_entry_block";
    public static final String ARENA_EXIT_BLOCK_ID = "arena_exit_block";

    private CRBlocks() {
    }
}
