/*
 * Runs a server-side starter sequence for each player, using entity tags as its persisted state.
 * Interacting with the Oak NPC opens Cobblemon's starter screen through a command and tags the
 * player as pending. Then tick, once every 20 server ticks, waits until the player's Cobblemon
 * data file shows a starter. It then gives a red Pokédex and a badge box once, and keeps trying to
 * open the nearest Oak NPC's dialogue until that succeeds. Starter lookups read JSON from the
 * world folder and are cached per player for 100 ticks.
 */
package net.alrinix.crcore.starter;

import com.cobblemon.mod.common.api.npc.configuration.NPCInteractConfiguration;
import com.cobblemon.mod.common.api.npc.configuration.interaction.DialogueNPCInteractionConfiguration;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;

public final class CRStarterFlow {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int STARTER_CHECK_INTERVAL_TICKS = 20;
    private static final int STARTER_DATA_CACHE_TICKS = 100;

    /**
     * Last starter lookup per player UUID with the tick at which it expires; entries are never
     * removed in this class.
     */
    private static final Map<UUID, StarterCheck> STARTER_CACHE = new ConcurrentHashMap<>();

    /**
     * Set when the starter screen opens; cleared once a starter is detected.
     */
    public static final String TAG_OAK_PENDING = "crcore.flow.oak_starter_pending";
    /**
     * Guards the item gift so it is granted at most once even if the pending tag is set again.
     */
    public static final String TAG_OAK_POKEDEX_DONE = "crcore.flow.oak_pokedex_done";
    private static final String TAG_OAK_FINAL_DIALOGUE_PENDING = "crcore.flow.oak_final_dialogue_pending";
    private static final String TAG_OAK_NPC = "crcore_oak";

    private static final ResourceLocation POKEDEX_RED_ID = ResourceLocation.parse("cobblemon:pokedex_red");
    private static final ResourceLocation BADGE_BOX_ID = ResourceLocation.parse("pokebadges:badge_box");

    private CRStarterFlow() {}

    public static void tick(ServerPlayer player) {
        if (player == null) {
            return;
        }
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        // Limits all work to ticks divisible by 20, e.g. ticks 0, 20, 40; other ticks return at
        // once.
        if (server.getTickCount() % STARTER_CHECK_INTERVAL_TICKS != 0) {
            return;
        }

        if (player.getTags().contains(TAG_OAK_PENDING)) {
            // Without a detected starter the player stays pending and the later stages are
            // skipped.
            if (hasChosenStarter(player) == false) {
                return;
            }
            if (player.getTags().contains(TAG_OAK_POKEDEX_DONE) == false) {
                givePokedexRed(player);
                giveBadgeBox(player);
                player.addTag(TAG_OAK_POKEDEX_DONE);
            }
            // Both stages can run in the same tick: once this is set, the check below tries the
            // dialogue immediately.
            player.addTag(TAG_OAK_FINAL_DIALOGUE_PENDING);
            player.removeTag(TAG_OAK_PENDING);
        }

        if (player.getTags().contains(TAG_OAK_FINAL_DIALOGUE_PENDING)) {
            if (openOakFinalDialogue(player)) {
                player.removeTag(TAG_OAK_FINAL_DIALOGUE_PENDING);
            }
        }
    }

    /**
     * The pending tag is added even when the command could not run because the player has no
     * server.
     */
    public static void openStarterScreen(ServerPlayer player) {
        if (player == null) {
            return;
        }
        openStarterScreenCommand(player);
        player.addTag(TAG_OAK_PENDING);
    }

    private static void openStarterScreenCommand(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        // Permission level 4 and suppressed output let the command run regardless of the player's
        // own permissions and print nothing.
        CommandSourceStack source = server.createCommandSourceStack()
                .withSuppressedOutput()
                .withPermission(4);
        String command = "openstarterscreen " + player.getGameProfile().getName();
        server.getCommands().performPrefixedCommand(source, command);
    }

    private static void givePokedexRed(ServerPlayer player) {
        Item item = BuiltInRegistries.ITEM.get(POKEDEX_RED_ID);
        if (item == null) {
            return;
        }
        ItemStack stack = new ItemStack(item, 1);
        boolean added = player.getInventory().add(stack);
        // A full inventory drops the item at the player instead of losing it.
        if (added == false) {
            player.drop(stack, false);
        }
    }

    private static void giveBadgeBox(ServerPlayer player) {
        Item item = BuiltInRegistries.ITEM.get(BADGE_BOX_ID);
        if (item == null) {
            return;
        }
        ItemStack stack = new ItemStack(item, 1);
        boolean added = player.getInventory().add(stack);
        if (added == false) {
            player.drop(stack, false);
        }
    }

    /**
     * Looks within 24 blocks on every side of the player's box for live NPCs tagged as Oak and
     * picks the nearest by squared distance. It returns true only when a dialogue interaction ran;
     * no such NPC gives false.
     */
    private static boolean openOakFinalDialogue(ServerPlayer player) {
        AABB searchArea = player.getBoundingBox().inflate(24.0);
        return player.serverLevel()
                .getEntitiesOfClass(
                        NPCEntity.class,
                        searchArea,
                        npc -> npc.isAlive() && npc.getTags().contains(TAG_OAK_NPC)
                )
                .stream()
                .min(Comparator.comparingDouble(npc -> npc.distanceToSqr(player)))
                .map(npc -> {
                    NPCInteractConfiguration interaction = npc.getInteraction();
                    // Falls back to the NPC class's configuration when the entity has no
                    // interaction of its own.
                    if (interaction == null) {
                        interaction = npc.getNpc().getInteraction();
                    }
                    return interaction instanceof DialogueNPCInteractionConfiguration
                            && interaction.interact(npc, player);
                })
                .orElse(false);
    }

    /**
     * A lookup at tick 200 expires at 300, so checks at 220 to 280 reuse it and 300 rereads the
     * file. Negative results are cached too, so a newly chosen starter may be noticed up to 100
     * ticks late.
     */
    private static boolean hasChosenStarter(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) {
            return false;
        }

        int tick = server.getTickCount();
        StarterCheck cached = STARTER_CACHE.get(player.getUUID());
        if (cached != null && tick < cached.expiresAtTick()) {
            return cached.selected();
        }

        Optional<Path> playerDataFile = findCobblemonPlayerDataFile(server, player.getUUID());
        if (playerDataFile.isEmpty()) {
            return cacheStarterCheck(player.getUUID(), false, tick);
        }

        try {
            String contents = Files.readString(playerDataFile.get(), StandardCharsets.UTF_8);
            JsonObject root = JsonParser.parseString(contents).getAsJsonObject();
            // starterSelected takes priority; starterLocked is used only when it is absent.
            if (root.has("starterSelected")) {
                return cacheStarterCheck(player.getUUID(), root.get("starterSelected").getAsBoolean(), tick);
            }
            if (root.has("starterLocked")) {
                return cacheStarterCheck(player.getUUID(), root.get("starterLocked").getAsBoolean(), tick);
            }
        } catch (Exception exception) {
            LOGGER.warn(
                    "[CRCore][Starter] Failed to read Cobblemon starter data for player={} file={}: {}",
                    player.getGameProfile().getName(),
                    playerDataFile.get().toAbsolutePath(),
                    exception.toString()
            );
        }

        // Reached when neither field exists or reading failed; the false result is cached like any
        // other.
        cacheStarterCheck(player.getUUID(), false, tick);
        return false;
    }


    /**
     * Tries <world>/cobblemonplayerdata/<uuid>.json first, then walks up to five levels deep for
     * the first regular .json file whose lowercase name contains the UUID; an I/O error yields
     * empty.
     */
    private static Optional<Path> findCobblemonPlayerDataFile(MinecraftServer server, UUID uuid) {
        try {
            Path worldRoot = server.getWorldPath(LevelResource.ROOT);
            Path playerDataDir = worldRoot.resolve("cobblemonplayerdata");
            if (Files.exists(playerDataDir) == false) {
                return Optional.empty();
            }

            String uuidLower = uuid.toString().toLowerCase();
            Path directFile = playerDataDir.resolve(uuidLower + ".json");
            if (Files.isRegularFile(directFile)) {
                return Optional.of(directFile);
            }

            // Fall back to searching nested directories for a file named after the UUID.
            try (Stream<Path> paths = Files.walk(playerDataDir, 5)) {
                return paths
                        .filter(Files::isRegularFile)
                        .filter(path -> {
                            String fileName = path.getFileName().toString().toLowerCase();
                            return fileName.endsWith(".json") && fileName.contains(uuidLower);
                        })
                        .findFirst();
            }
        } catch (IOException exception) {
            LOGGER.warn(
                    "[CRCore][Starter] Failed to locate Cobblemon player data for uuid={}: {}",
                    uuid,
                    exception.toString()
            );
            return Optional.empty();
        }
    }

    /**
     * Opens the screen only when no starter is detected, possibly from a cached answer.
     */
    public static void onInteractOak(ServerPlayer player) {
        if (hasChosenStarter(player)) {
            return;
        }
        openStarterScreen(player);
    }

    private static boolean cacheStarterCheck(UUID uuid, boolean selected, int tick) {
        STARTER_CACHE.put(uuid, new StarterCheck(selected, tick + STARTER_DATA_CACHE_TICKS));
        return selected;
    }

    private record StarterCheck(boolean selected, int expiresAtTick) {
    }
}
