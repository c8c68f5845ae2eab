// Stand-in for JourneyMap's CommonPlatformService: the loader services JourneyMap asks for.
package journeymap.api.services;

import java.util.List;
import net.minecraft.server.MinecraftServer;

public interface CommonPlatformService {
    boolean isModLoaded(String modId);

    List<Class<?>> getServerPluginScanResult();

    MinecraftServer getServer();

    String getModNames();

    String getLoaderVersion();
}
