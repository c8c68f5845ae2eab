// Stand-in for NeoForge's FMLPaths: the config folder (the launcher points it at its run folder).
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    private Path path;

    static {
        loadAbsolutePaths(Path.of("run"));
    }

    // Game folder -> <gameDir>/config, created.
    public static void loadAbsolutePaths(Path gameDir) {
        CONFIGDIR.path = gameDir.toAbsolutePath().normalize().resolve("config");
        try {
            Files.createDirectories(CONFIGDIR.path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Path get() {
        return path;
    }
}
