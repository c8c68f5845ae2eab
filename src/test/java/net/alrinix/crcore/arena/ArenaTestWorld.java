package net.alrinix.crcore.arena;

import java.nio.file.Files;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.network.CRCorePayloads;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** The arena tests' world: Realms World on, arenas unlocked, the overworld arena located, and steps as console lines. */
public final class ArenaTestWorld {
    public static Launcher host;
    public static BlockPos entry;

    private ArenaTestWorld() {
    }

    // Boots with the Realms World toggle file: the arenas unlock once the Realms World spawn is ready.
    public static Launcher ready() throws Exception {
        // Written before start(), since start() boots only once per JVM and this is the first
        // chance to see the file.
        Files.createDirectories(TestServer.ROOT.resolve("config"));
        Files.writeString(TestServer.ROOT.resolve("config/Cobblemon Realms Modpack.txt"), "");
        host = TestServer.start();
        // Opped so Admin can run the operator commands these tests use.
        host.run("op Admin");
        host.run("Admin> /arena locate");
        // The reply ends with the entry's x, y and z; "... entry: 67 y -19" gives x 67 and z -19.
        String[] words = last("Admin").split(" ");
        entry = new BlockPos(Integer.parseInt(words[words.length - 3]), Integer.parseInt(words[words.length - 2]),
                Integer.parseInt(words[words.length - 1]));
        return host;
    }

    // A player in the overworld who follows the gym series.
    public static ServerPlayer challenger(String name) {
        // This spot is where leaving a PvP arena later brings the player back, at 0.5 70 0.5.
        host.run(name + "> @dim minecraft:overworld 0 70 0");
        host.run("/rctmod player set series " + name + " " + ArenaSeriesConfig.CONFIGURED_SERIES_ID);
        return host.player(name);
    }

    // Walks onto the block at pos.
    public static void step(String name, BlockPos pos) {
        // Centres the player on the block and one block above it: block (3, 64, 7) moves them to
        // 3.5 65 7.5.
        host.run(name + "> @move " + (pos.getX() + 0.5) + " " + (pos.getY() + 1) + " " + (pos.getZ() + 0.5));
    }

    // Walks onto the entry block and waits for the arena to be placed.
    public static ServerPlayer enter(String name) {
        ServerPlayer player = challenger(name);
        step(name, entry);
        // Five ticks give the placement time to finish before the caller checks the arena.
        host.tick(5);
        return player;
    }

    // The player's arena instance and the exit block of its slot.
    public static ArenaInstanceRecord instance(ServerPlayer player) {
        ArenaSavedData data = ArenaSavedData.get(host.server.overworld());
        // Goes through the player's binding, so the player must be bound to an arena instance.
        return data.getInstance(data.getBinding(player.getUUID()).instanceId());
    }

    public static BlockPos exit(ServerPlayer player) {
        // The exit block of a slot lies 20 blocks toward negative x from its anchor.
        return ArenaDimensionManager.anchorForSlot(instance(player).regionIndex()).offset(-20, 0, 0);
    }

    // What the client's screens send: the payload through its codec to the server handler the mod registered.
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void send(ServerPlayer player, T payload) {
        // Skips the network, but a round trip through the registered codec still checks the
        // payload encodes and decodes.
        var registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.PAYLOADS.get(payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(player.registryAccess());
        registration.codec().encode(buf, payload);
        // The handler runs at once, with the player as its context.
        registration.serverHandler().handle(registration.codec().decode(buf), () -> player);
    }

    // Opens the PvP screen and joins the rock arena from it.
    public static void joinPvp(String name) {
        host.run(name + "> /arena_pvp");
        // JOIN names the arena by its ArenaType constant name.
        send(host.player(name), new CRCorePayloads.ArenaPvpActionC2S(CRCorePayloads.ArenaPvpAction.JOIN, "ROCK"));
    }

    public static ServerLevel arena(ArenaType type) {
        return host.server.getLevel(ArenaDimensionManager.dimensionKey(type));
    }

    public static String last(String name) {
        return host.player(name).received.getLast().getString();
    }
}
