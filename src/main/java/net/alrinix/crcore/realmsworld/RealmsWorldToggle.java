/*
 * Decides whether the realms features are on by looking in the config directory for a regular file
 * named by the marker basename, with or without an extension, and caches the answer. The directory
 * comes from initialize(Path) or, failing that, from the NeoForge FMLPaths.CONFIGDIR field read by
 * reflection. isEnabled initializes lazily once, while initialize(Path) and reload recompute the
 * answer under the class lock.
 */
package net.alrinix.crcore.realmsworld;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

public final class RealmsWorldToggle {
    private static final String MARKER_BASENAME = "Cobblemon Realms Modpack";

    /**
     * The fields are volatile so that the unlocked reads in initialize and isEnabled see values
     * written under the lock.
     */
    private static volatile Path cachedConfigDir;
    private static volatile boolean cachedEnabled;
    private static volatile boolean initialized;

    private RealmsWorldToggle() {
    }

    /**
     * This is double-checked locking: a fast return without the lock, then a re-check inside it so
     * only one thread runs detection.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }
        synchronized (RealmsWorldToggle.class) {
            if (initialized) {
                return;
            }
            cachedEnabled = detectEnabled();
            initialized = true;
        }
    }

    public static void initialize(Path configDir) {
        synchronized (RealmsWorldToggle.class) {
            cachedConfigDir = configDir;
            cachedEnabled = detectEnabled();
            initialized = true;
        }
    }

    public static void reload() {
        synchronized (RealmsWorldToggle.class) {
            cachedEnabled = detectEnabled();
            initialized = true;
        }
    }

    public static boolean isEnabled() {
        initialize();
        return cachedEnabled;
    }

    private static boolean detectEnabled() {
        try {
            Path configDir = resolveConfigDir();
            if (configDir == null) {
                return false;
            }

            if (Files.isRegularFile(configDir.resolve(MARKER_BASENAME))) {
                return true;
            }

            // The glob matches the basename followed by a dot and any suffix. Directories bearing
            // the name are ignored by the regular-file check.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(configDir, MARKER_BASENAME + ".*")) {
                for (Path path : stream) {
                    if (Files.isRegularFile(path)) {
                        return true;
                    }
                }
            }
        } catch (IOException ignored) {
            return false;
        } catch (Throwable ignored) {
            return false;
        }
        return false;
    }

    private static Path resolveConfigDir() {
        Path configDir = cachedConfigDir;
        if (configDir != null) {
            return configDir;
        }
        try {
            Class<?> fmlPaths = Class.forName("net.neoforged.fml.loading.FMLPaths");
            Object configDirObj = fmlPaths.getField("CONFIGDIR").get(null);
            if (configDirObj instanceof Path configDirPath) {
                cachedConfigDir = configDirPath;
                return configDirPath;
            }
            // CONFIGDIR may be a holder object rather than a Path, so its get() is called
            // reflectively. A null field value throws here and the catch returns null.
            Object configDirFromMethod = configDirObj.getClass().getMethod("get").invoke(configDirObj);
            if (configDirFromMethod instanceof Path path) {
                cachedConfigDir = path;
                return path;
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
