// Stand-in for JourneyMap's Services: the platform service, found through ServiceLoader (none is installed here).
package journeymap.api.services;

import java.util.ServiceLoader;

public final class Services {
    public static final CommonPlatformService COMMON_SERVICE = ServiceLoader.load(CommonPlatformService.class).findFirst().orElse(null);

    private Services() {}
}
