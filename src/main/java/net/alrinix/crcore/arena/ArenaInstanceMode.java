/*
 * The two modes an arena instance record stores and saves by name.
 */
package net.alrinix.crcore.arena;

public enum ArenaInstanceMode {
    CLASSIC,
    PVP
}
