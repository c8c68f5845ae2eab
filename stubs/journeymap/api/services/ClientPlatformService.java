// Stand-in for JourneyMap's ClientPlatformService: the client plugins JourneyMap found.
package journeymap.api.services;

import java.util.List;

public interface ClientPlatformService {
    List<Class<?>> getClientPluginScanResult();
}
