/*
 * Installs a dimension folder shipped as a zip inside the mod's resources into the world's
 * dimensions/cobblemonrealms/realms_world directory. applyBundledTemplate decides whether to
 * install by looking at three things: whether that directory already has contents, a version
 * marker file under the world root, and a server config flag. To install, it extracts the matching
 * zip entries into a temporary directory under the world root, deletes the old target, moves the
 * extracted folder into place and then writes the version marker. The marker is written only after
 * the move succeeds, so a failed install leaves the previous marker as it was. The static helpers
 * share no state and pass data only through paths.
 */
package net.alrinix.crcore.neoforge.realmsworld;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.alrinix.crcore.config.CRCoreServerConfigManager;
import net.alrinix.crcore.realmsworld.RealmsWorldToggle;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

public final class RealmsDimensionTemplateApplierNeoForge {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String REALMS_TEMPLATE_LOG_PREFIX = "[CRCore][RealmsTemplate]";
    private static final String BUNDLED_DIMENSION_ZIP_RESOURCE =
            "assets/crcore/realms/default_realms_dimension.zip";
    /**
     * Only zip entries whose names start with this prefix are extracted. The same string is also
     * the relative path of the extracted folder inside the temporary directory, so it must mirror
     * the target layout.
     */
    private static final String REALMS_DIMENSION_ZIP_PREFIX =
            "dimensions/cobblemonrealms/realms_world/";
    /**
     * Resolved against the world root. The file holds the installed version as plain decimal text.
     */
    private static final String REALMS_ISLAND_VERSION_MARKER =
            "crcore/realms_world_island_version.txt";

    private RealmsDimensionTemplateApplierNeoForge() {
    }

    /**
     * Returns false only when the realms toggle is off or the install throws; a deliberate skip
     * and a successful install both return true. Cases: if the folder is empty or absent, install;
     * if it has data and the marker equals the target, skip; if it has data and another numeric
     * marker, update; if it has data and no usable marker, install only when the replace-existing
     * config flag is set.
     */
    public static boolean applyBundledTemplate(MinecraftServer server) {
        long startedAt = System.nanoTime();
        if (!RealmsWorldToggle.isEnabled()) {
            return false;
        }

        Path worldRoot = server.getWorldPath(LevelResource.ROOT);
        Path targetDimensionRoot = worldRoot.resolve("dimensions").resolve("cobblemonrealms").resolve("realms_world");
        Path versionMarkerPath = worldRoot.resolve(REALMS_ISLAND_VERSION_MARKER);
        // Target version written to the marker and compared against it. For example, a world whose
        // marker reads "8" and whose folder has data takes the update branch and gets its folder
        // replaced, then the marker is rewritten with this value.
        int currentIslandVersion = 9;
        // This is also true when the folder could not be walked, so an unreadable folder is
        // treated as occupied rather than empty.
        boolean hasExistingData = hasExistingDimensionData(targetDimensionRoot);
        Integer installedIslandVersion = readInstalledIslandVersion(versionMarkerPath);
        if (hasExistingData) {
            if (installedIslandVersion != null && installedIslandVersion == currentIslandVersion) {
                LOGGER.debug("{} Skipping bundled realms dimension template because island version {} is already installed at {}",
                        REALMS_TEMPLATE_LOG_PREFIX,
                        currentIslandVersion,
                        targetDimensionRoot.toAbsolutePath());
                return true;
            }
            if (installedIslandVersion != null) {
                LOGGER.info("{} Updating bundled realms dimension template from island version {} to {} at {}",
                        REALMS_TEMPLATE_LOG_PREFIX,
                        installedIslandVersion,
                        currentIslandVersion,
                        targetDimensionRoot.toAbsolutePath());
            } else if (!CRCoreServerConfigManager.server().realms_world_replace_existing_island) {
                LOGGER.debug("{} Skipping bundled realms dimension template because existing island data was found at {} and no installed island version marker exists",
                        REALMS_TEMPLATE_LOG_PREFIX,
                        targetDimensionRoot.toAbsolutePath());
                return true;
            }
        }

        LOGGER.info("{} Applying bundled realms dimension template {} into {} (existingData={}, installedVersion={}, targetVersion={})",
                REALMS_TEMPLATE_LOG_PREFIX,
                BUNDLED_DIMENSION_ZIP_RESOURCE,
                targetDimensionRoot.toAbsolutePath(),
                hasExistingData,
                installedIslandVersion,
                currentIslandVersion);

        Path tempRoot = null;
        try {
            // The temporary directory is placed under the world root so the later Files.move
            // normally stays on the same file store as the target. Normalizing here is what lets
            // the extraction's startsWith check compare like paths.
            tempRoot = Files.createTempDirectory(worldRoot, "crcore-realms-template-").toAbsolutePath().normalize();
            Path extractedDimensionRoot = extractBundledTemplate(tempRoot);
            // If the zip has no entries under the prefix, this folder is never created, so the
            // missing path is reported as an error instead of installing nothing.
            if (!Files.exists(extractedDimensionRoot)) {
                throw new IOException("Bundled realms dimension template did not contain " + REALMS_DIMENSION_ZIP_PREFIX);
            }

            // Files.move with REPLACE_EXISTING cannot replace a non-empty directory, so the old
            // contents are removed first.
            deleteRecursively(targetDimensionRoot);
            // On a fresh world the dimensions/cobblemonrealms parent may not exist yet.
            Files.createDirectories(targetDimensionRoot.getParent());
            Files.move(extractedDimensionRoot, targetDimensionRoot, StandardCopyOption.REPLACE_EXISTING);
            writeInstalledIslandVersion(versionMarkerPath, currentIslandVersion);
            LOGGER.info("{} Bundled realms dimension template applied successfully to {} with island version {} in {} ms",
                    REALMS_TEMPLATE_LOG_PREFIX,
                    targetDimensionRoot.toAbsolutePath(),
                    currentIslandVersion,
                    (System.nanoTime() - startedAt) / 1_000_000L);
            return true;
        } catch (Exception e) {
            LOGGER.error("{} Failed to apply bundled realms dimension template after {} ms: {}",
                    REALMS_TEMPLATE_LOG_PREFIX,
                    (System.nanoTime() - startedAt) / 1_000_000L,
                    e.getMessage(),
                    e);
            return false;
        } finally {
            // Runs on success too, because the now-empty prefix parent folders remain in the
            // temporary directory after the move. A cleanup failure is only logged and does not
            // change the return value.
            if (tempRoot != null) {
                try {
                    deleteRecursively(tempRoot);
                } catch (IOException cleanupError) {
                    LOGGER.warn("{} Failed to clean temporary realms template directory {}: {}",
                            REALMS_TEMPLATE_LOG_PREFIX,
                            tempRoot.toAbsolutePath(),
                            cleanupError.getMessage());
                }
            }
        }
    }

    /**
     * Streams the bundled zip entry by entry into tempRoot, keeping each entry's relative name. It
     * returns where the prefix folder would be, whether or not any entry created it.
     */
    private static Path extractBundledTemplate(Path tempRoot) throws IOException {
        int extractedFileCount = 0;
        try (InputStream resourceStream = RealmsDimensionTemplateApplierNeoForge.class.getClassLoader()
                .getResourceAsStream(BUNDLED_DIMENSION_ZIP_RESOURCE)) {
            if (resourceStream == null) {
                throw new IOException("Missing bundled realms dimension zip: " + BUNDLED_DIMENSION_ZIP_RESOURCE);
            }

            try (ZipInputStream zipInputStream = new ZipInputStream(resourceStream)) {
                ZipEntry entry;
                while ((entry = zipInputStream.getNextEntry()) != null) {
                    String entryName = entry.getName();
                    if (!entryName.startsWith(REALMS_DIMENSION_ZIP_PREFIX)) {
                        zipInputStream.closeEntry();
                        continue;
                    }

                    // Reject entries that would resolve outside the temporary directory
                    Path targetPath = tempRoot.resolve(entryName).normalize();
                    // Path.startsWith compares whole name elements, so a name that normalizes to
                    // something outside tempRoot fails this check.
                    if (!targetPath.startsWith(tempRoot)) {
                        throw new IOException("Blocked suspicious zip entry path: " + entryName);
                    }

                    if (entry.isDirectory()) {
                        Files.createDirectories(targetPath);
                    } else {
                        Path parent = targetPath.getParent();
                        if (parent != null) {
                            Files.createDirectories(parent);
                        }
                        // Files.copy reads the zip stream only to the end of the current entry, so
                        // the next getNextEntry call continues with the following entry.
                        Files.copy(zipInputStream, targetPath, StandardCopyOption.REPLACE_EXISTING);
                        extractedFileCount++;
                    }
                    zipInputStream.closeEntry();
                }
            }
        }
        LOGGER.debug("{} Extracted {} realms template files from bundled zip", REALMS_TEMPLATE_LOG_PREFIX, extractedFileCount);

        return tempRoot.resolve(REALMS_DIMENSION_ZIP_PREFIX).toAbsolutePath().normalize();
    }

    /**
     * True only if the folder has at least one descendant. A folder that exists but is empty
     * counts as no data.
     */
    private static boolean hasExistingDimensionData(Path targetDimensionRoot) {
        if (!Files.exists(targetDimensionRoot)) {
            return false;
        }

        try (Stream<Path> walk = Files.walk(targetDimensionRoot)) {
            return walk.anyMatch(path -> !path.equals(targetDimensionRoot));
        } catch (IOException e) {
            LOGGER.warn("{} Failed to inspect existing realms dimension data at {}: {}",
                    REALMS_TEMPLATE_LOG_PREFIX,
                    targetDimensionRoot.toAbsolutePath(),
                    e.getMessage());
            return true;
        }
    }

    /**
     * Returns null for a missing file, blank text or non-integer text. The caller treats all three
     * alike, as "no marker".
     */
    private static Integer readInstalledIslandVersion(Path versionMarkerPath) {
        if (versionMarkerPath == null || !Files.exists(versionMarkerPath)) {
            return null;
        }

        try {
            String raw = Files.readString(versionMarkerPath, StandardCharsets.UTF_8).trim();
            if (raw.isEmpty()) {
                return null;
            }
            return Integer.parseInt(raw);
        } catch (Exception e) {
            LOGGER.warn("{} Failed to read realms island version marker {}: {}",
                    REALMS_TEMPLATE_LOG_PREFIX,
                    versionMarkerPath.toAbsolutePath(),
                    e.getMessage());
            return null;
        }
    }

    private static void writeInstalledIslandVersion(Path versionMarkerPath, int version) throws IOException {
        if (versionMarkerPath == null) {
            return;
        }
        Path parent = versionMarkerPath.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // Creates the file or truncates an existing one, so the marker always holds exactly one
        // number.
        Files.writeString(versionMarkerPath, Integer.toString(version), StandardCharsets.UTF_8);
    }

    /**
     * Missing paths are a no-op. Any delete failure surfaces as an IOException to the caller.
     */
    private static void deleteRecursively(Path root) throws IOException {
        if (root == null || !Files.exists(root)) {
            return;
        }

        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse ordering puts every child path before its parent, so each directory is
            // already empty when it is deleted.
            walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException e) {
                    // The forEach lambda cannot throw a checked exception, so the IOException is
                    // carried out inside a RuntimeException. The catch below also unwraps the
                    // UncheckedIOException that Files.walk itself can throw.
                    throw new RuntimeException("Failed to delete " + path, e);
                }
            });
        } catch (RuntimeException e) {
            // Unwrap IO failures raised inside the stream lambda
            if (e.getCause() instanceof IOException ioException) {
                throw ioException;
            }
            throw e;
        }
    }
}
