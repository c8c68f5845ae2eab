package net.alrinix.crcore;

import java.nio.file.Files;
import java.nio.file.Path;

import host.Launcher;

/** Boots the mod through the launcher in a fresh folder, once per test JVM; restarts the server over the same world. */
public final class TestServer {
    /**
     * Created once per JVM, so every test class shares this folder and its world and config
     * survive restarts.
     */
    public static final Path ROOT = create();
    public static Launcher host;
    /** Set before the first start(): the client dist, the first player being the local client. */
    public static boolean client;

    private TestServer() {
    }

    private static Path create() {
        try {
            return Files.createTempDirectory("crcore-test");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Launcher start() throws Exception {
        // Boots only on the first call; later calls return the running host, so client is read
        // only at that boot.
        if (host == null) host = Launcher.boot(ROOT.resolve("world"), ROOT.resolve("config"), client);
        return host;
    }

    public static Launcher restart() throws Exception {
        host.stop();
        // Clearing host makes start() boot again over the same world and config folders.
        host = null;
        return start();
    }
}
