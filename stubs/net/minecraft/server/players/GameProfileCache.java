// Stand-in for Minecraft 1.21.1's GameProfileCache: only the members this mod calls.
package net.minecraft.server.players;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class GameProfileCache {
    private static final Gson GSON = new Gson();
    private final Path file;
    private final Map<String, GameProfile> byName = new LinkedHashMap<>();

    public GameProfileCache(Path file) {
        this.file = file;
        try {
            if (Files.exists(file)) byName.putAll(GSON.fromJson(Files.readString(file), new TypeToken<Map<String, GameProfile>>() {}.getType()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void add(GameProfile profile) { byName.put(profile.getName().toLowerCase(Locale.ROOT), profile); }
    /**
     * A name that is not cached gives empty here, and entries never expire; the game's cache may
     * look the name up through the profile service.
     */
    public Optional<GameProfile> get(String name) { return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT))); }
    public Optional<GameProfile> get(UUID id) { return byName.values().stream().filter(p -> p.getId().equals(id)).findFirst(); }

    public void save() {
        try {
            Files.writeString(file, GSON.toJson(byName));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
