/*
 * Lifecycle states of an arena instance; records start in CREATING and are saved by name.
 */
package net.alrinix.crcore.arena;

public enum ArenaInstanceState {
    CREATING,
    VALIDATING,
    REBUILDING,
    READY,
    FAILED,
    ACTIVE,
    IN_BATTLE,
    COMPLETED,
    REUSABLE
}
