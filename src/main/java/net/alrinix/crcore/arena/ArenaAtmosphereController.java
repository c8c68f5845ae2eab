/*
 * Static per-tick hook taking the running server; it returns at once when given null.
 */
package net.alrinix.crcore.arena;

import net.minecraft.server.MinecraftServer;

public final class ArenaAtmosphereController {

    private ArenaAtmosphereController() {
    }

    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
    }
}
