/*
 * Holds the mod id, which namespaces the arena dimension keys.
 */
package net.alrinix.crcore;

public final class CRCore {
    public static final String MOD_ID = "cobblemonrealms";

    private CRCore() {
    }
}
