/*
 * Checks the mod's guards on JourneyMap's server event handlers when JourneyMap's common platform
 * service can be found. Before any test, a temporary ServiceLoader file is registered for the
 * nested PlatformService and Services is read while that loader is current. The test then calls
 * the login and tick hooks reflectively, as the mixin would, and reads whether each one cancelled.
 */
package net.alrinix.crcore.neoforge.mixin.journeymapfix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import host.Launcher;
import journeymap.api.services.CommonPlatformService;
import journeymap.api.services.Services;
import net.alrinix.crcore.TestServer;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class NeoForgeServerEventsMixinTest {
    // JourneyMap's platform service, found through ServiceLoader as JourneyMap finds it.
    public static final class PlatformService implements CommonPlatformService {
        @Override public boolean isModLoaded(String modId) { return false; }
        @Override public List<Class<?>> getServerPluginScanResult() { return List.of(); }
        /**
         * Hands JourneyMap the server from the shared TestServer host, so this only gives a server
         * once a test has started it.
         */
        @Override public MinecraftServer getServer() { return TestServer.host.server; }
        @Override public String getModNames() { return ""; }
        @Override public String getLoaderVersion() { return ""; }
    }

    @BeforeAll
    static void installService() throws Exception {
        // Builds a throwaway META-INF/services folder whose file, named after the interface, lists
        // PlatformService as the implementation, in the layout ServiceLoader reads.
        Path services = Files.createTempDirectory("journeymap-service");
        Path file = services.resolve("META-INF/services/" + CommonPlatformService.class.getName());
        Files.createDirectories(file.getParent());
        Files.writeString(file, PlatformService.class.getName());
        // The context loader is swapped only for the duration of the read below and is put back in
        // finally, even if the assertion fails.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {services.toUri().toURL()}, previous)) {
            Thread.currentThread().setContextClassLoader(loader);
            // Reading the field here, while the temporary loader is current, lets any lookup made
            // during that read see the service file.
            assertNotNull(Services.COMMON_SERVICE);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    // The mod's hook at the head of JourneyMap's server event handler, called as the mixin would.
    private static boolean cancelled(String hookName, Class<?>[] types, Object... arguments) throws Exception {
        Method hook = NeoForgeServerEventsMixin.class.getDeclaredMethod(hookName, types);
        hook.setAccessible(true);
        CallbackInfo ci = new CallbackInfo(hookName, true);
        // The hook takes a CallbackInfo as its last parameter, so the arguments are copied into an
        // array one longer and ci is put in the last place.
        Object[] all = Arrays.copyOf(arguments, arguments.length + 1);
        all[arguments.length] = ci;
        // The anonymous subclass gives an instance to call the hook on.
        hook.invoke(new NeoForgeServerEventsMixin() {}, all);
        return ci.isCancelled();
    }

    @Test
    void loginsAtStartupReachJourneyMapWhenItsServiceIsPresent() throws Exception {
        Launcher host = TestServer.start();
        Class<?>[] login = {PlayerEvent.PlayerLoggedInEvent.class, CallbackInfo.class};
        // A login is left uncancelled, so it reaches JourneyMap's handler.
        assertFalse(cancelled("crcore$skipLoginWhenCommonServiceMissing", login,
                new PlayerEvent.PlayerLoggedInEvent(host.player("Alice"))));

        // The tick hook does cancel, and a second login checked after it is still left
        // uncancelled.
        assertTrue(cancelled("crcore$skipTickWhenCommonServiceMissing", new Class<?>[] {CallbackInfo.class}));
        assertFalse(cancelled("crcore$skipLoginWhenCommonServiceMissing", login,
                new PlayerEvent.PlayerLoggedInEvent(host.player("Bob"))));
    }
}
