// Stand-in for NeoForge's FMLLoader: the side the game runs as (the launcher sets it).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLLoader {
    public static Dist dist = Dist.DEDICATED_SERVER;

    public static Dist getDist() {
        return dist;
    }
}
