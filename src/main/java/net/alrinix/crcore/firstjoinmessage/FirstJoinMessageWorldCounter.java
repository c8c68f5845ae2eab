/*
 * Keeps one non-negative count per world in static fields and mirrors it to a pretty-printed JSON
 * file under the world's data folder. init must run first: it resolves the file path and loads the
 * stored value, or writes a zero file when none exists. Before init, or after a failed load, the
 * path is null, so increments change only memory and nothing is written. Each increment rewrites
 * the whole file.
 */
package net.alrinix.crcore.firstjoinmessage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * Simple per-world counter stored at {world}/data/unique_counter.json.
 */
public final class FirstJoinMessageWorldCounter {
    private FirstJoinMessageWorldCounter() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    private static Path file;
    private static int uniqueCount = 0;

    /**
     * Shape of the stored JSON: a single uniqueCount number.
     */
    private record Data(int uniqueCount) {}

    /** Resolves the counter file for this world and loads it, creating it if missing. */
    public static void init(MinecraftServer server) {
        Path folder = server.getWorldPath(LevelResource.ROOT).resolve("data");
        file = folder.resolve("unique_counter.json");
        loadOrCreate(folder);
    }

    /** Increment and persist. */
    public static int nextUniqueNumberAndSave() {
        // Increments before saving, so the first call on a fresh world returns 1. A failed save
        // leaves the in-memory value raised.
        uniqueCount++;
        save();
        return uniqueCount;
    }

    /** Current count. */
    public static int currentUniqueCount() {
        return uniqueCount;
    }

    private static void loadOrCreate(Path folder) {
        try {
            Files.createDirectories(folder);

            if (!Files.exists(file)) {
                uniqueCount = 0;
                save();
                return;
            }

            String raw = Files.readString(file, StandardCharsets.UTF_8);
            Data d = GSON.fromJson(raw, Data.class);
            // Gson yields null for an empty file, which counts as 0. A stored negative such as -5
            // is clamped to 0.
            uniqueCount = (d == null) ? 0 : Math.max(0, d.uniqueCount());

        } catch (Exception e) {
            LOGGER.error("[CRCore][FirstJoin] Failed to load unique counter from {}", file, e);
            uniqueCount = 0;
            file = null; // Keep the stored count rather than overwrite it.
        }
    }

    private static void save() {
        // A null path means init has not run or the load failed, so the write is skipped.
        if (file == null) return;
        try {
            Files.writeString(file, GSON.toJson(new Data(uniqueCount)) + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("[CRCore][FirstJoin] Failed to save unique counter to {}", file, e);
        }
    }
}
