// The host's part for Cobblemon Realms Core: what NeoForge and the Minecraft server do for the mod, driven by console lines.
package host;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.gitlab.srcmc.rctmod.ModCommon;
import com.github.yajatkaul.mega_showdown.MegaShowdown;
import maxigregrze.cobblesafari.CobbleSafari;
import pokebadges.PokeBadges;
import dev.latvian.mods.kubejs.KubeJS;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.OutgoingChatMessage;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Launcher {
    private static final String ENTRY = "net.alrinix.crcore.neoforge.CobblemonRealmsCoreNeoForge";
    private static final String[] STAND_IN_MODS = {"neoforge", "minecraft", "cobblemon", "rctmod", "rctapi", "accessories",
            "mega_showdown", "cobblesafari", "journeymap", "ftbessentials", "cloth_config", "pokebadges"};
    private static boolean modLoaded;
    private static ModContainer mod;
    // With --client: the name of the local client's player, "" until the first player logs in.
    private static String clientName;

    public final MinecraftServer server;

    private Launcher(MinecraftServer server) {
        this.server = server;
    }

    // Loads the mod once per process (as NeoForge does), then starts a server over the world folder.
    public static Launcher boot(Path world, Path config, boolean client) throws Exception {
        if (!modLoaded) loadMod(config, client);
        MinecraftServer server = new MinecraftServer(world);
        server.createLevel(Level.OVERWORLD);
        // Levels come from the dimension file names rather than a dimension registry:
        // "ns:dimension/realm.json" drops its 10-character folder and 5-character suffix to become
        // "ns:realm".
        server.getResourceManager().listResources("dimension", id -> id.getPath().endsWith(".json")).keySet()
                .forEach(id -> server.createLevel(ResourceKey.create(Registries.DIMENSION,
                        id.withPath(id.getPath().substring(10, id.getPath().length() - 5)))));
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        AddReloadListenerEvent reload = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent());
        ProfilerFiller profiler = new ProfilerFiller() {};
        // Reload listeners run one at a time on this thread with do-nothing profilers, where
        // Minecraft runs them on worker executors.
        reload.getListeners().forEach(l -> l.reload(CompletableFuture::completedFuture, server.getResourceManager(),
                profiler, profiler, Runnable::run, Runnable::run).join());
        var dispatcher = server.getCommands().getDispatcher();
        Cobblemon.registerCommands(dispatcher);
        ModCommon.registerCommands(dispatcher);
        // The build context is null here, where NeoForge supplies a CommandBuildContext.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher, Commands.CommandSelection.DEDICATED, null));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return new Launcher(server);
    }

    private static void loadMod(Path config, boolean client) throws Exception {
        FMLPaths.loadAbsolutePaths(config.getParent());
        FMLLoader.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        String toml;
        try (InputStream in = Launcher.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        ModContainer container = new ModContainer(tomlValue(toml, "modId"), tomlValue(toml, "version"));
        ModList.get().add(container);
        for (String id : STAND_IN_MODS) ModList.get().add(new ModContainer(id, "stand-in"));
        Class.forName(MobEffects.class.getName()); // initialises the class, which registers the effects
        // These mods are initialised directly in a fixed order, before the entry class is
        // constructed, not by NeoForge's dependency-ordered loading.
        Cobblemon.init();
        ModCommon.init();
        CobbleSafari.init();
        KubeJS.init();
        MegaShowdown.init();
        PokeBadges.init();
        EventBus modBus = new EventBus();
        Class.forName(ENTRY).getConstructor(net.neoforged.bus.api.IEventBus.class, ModContainer.class)
                .newInstance(modBus, container);
        // Mod bus events are posted one by one on this thread; NeoForge dispatches common setup to
        // mods in parallel.
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) modBus.post(new RegisterEvent(registry.key(), registry));
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new FMLCommonSetupEvent());
        if (client) {
            Minecraft mc = Minecraft.getInstance();
            mc.gameDirectory = config.getParent().toFile();
            modBus.post(new RegisterClientExtensionsEvent());
            // Layer definitions are built at once into the entity model roots, not baked on a
            // resource reload.
            modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions()).layers
                    .forEach((layer, definition) -> mc.getEntityModels().roots.put(layer, definition.get()));
            modBus.post(new RegisterMenuScreensEvent());
            modBus.post(new FMLClientSetupEvent());
            clientName = "";
            // Only the local client's player gets a screen when a menu opens; other players' menus
            // exist on the server alone.
            ServerPlayer.openMenuHook = (p, provider) -> {
                if (p == PacketDistributor.client)
                    MenuScreens.create(p.containerMenu.getType(), mc, p.containerMenu.containerId, provider.getDisplayName());
            };
        }
        mod = container;
        modLoaded = true;
    }

    private static String tomlValue(String toml, String key) {
        Matcher m = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        return m.find() ? m.group(1) : "?";
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            // Only the Post tick event is posted; NeoForge also posts ServerTickEvent.Pre before
            // each tick.
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, server));
            if (clientName != null) {
                syncClient();
                Minecraft.getInstance().tick();
            }
        }
    }

    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        if (PacketDistributor.client != null) disconnectClient();
        server.stopServer();
    }

    // The player of that name, logged in at first mention.
    public ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player != null) return player;
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerLevel level = server.overworld();
        player = new ServerPlayer(server, level, new GameProfile(id, name));
        BlockPos spawn = level.getSharedSpawnPos();
        player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
        // The first player to join becomes the local client, and a later join under that name
        // takes the role again.
        boolean local = clientName != null && (clientName.isEmpty() || clientName.equals(name));
        if (local) {
            Minecraft mc = Minecraft.getInstance();
            clientName = name;
            mc.level = new ClientLevel(level.dimension());
            mc.player = new LocalPlayer(mc.level, player.getGameProfile());
            PacketDistributor.client = player;
        }
        server.getPlayerList().placeNewPlayer(player);
        player.updateOptions(ClientInformation.createDefault());
        if (local) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        syncClient();
        return player;
    }

    private static void disconnectClient() {
        Minecraft mc = Minecraft.getInstance();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        mc.setScreen(null);
        mc.player = null;
        mc.level = null;
        PacketDistributor.client = null;
    }

    // What the server keeps the local client up to date with: its inventory, the open menu's data slots and the
    // player list; a menu the client closed is closed on the server.
    private void syncClient() {
        // State is copied straight from server player to local player, on each tick and after each
        // console line, instead of sent as packets.
        ServerPlayer sp = PacketDistributor.client;
        LocalPlayer lp = Minecraft.getInstance().player;
        if (sp == null || lp == null) return;
        for (int i = 0; i < sp.getInventory().getContainerSize(); i++) lp.getInventory().setItem(i, sp.getInventory().getItem(i).copy());
        // The client being back in its inventory menu while the server has another open counts as
        // the client closing it.
        if (lp.containerMenu == lp.inventoryMenu && sp.containerMenu != sp.inventoryMenu) sp.closeContainer();
        else if (lp.containerMenu.containerId == sp.containerMenu.containerId)
            for (int i = 0; i < sp.containerMenu.dataSlots.size(); i++) lp.containerMenu.dataSlots.get(i).set(sp.containerMenu.dataSlots.get(i).get());
        lp.connection.playerInfoMap.clear();
        server.getPlayerList().getPlayers().forEach(p -> lp.connection.playerInfoMap.put(p.getUUID(), new PlayerInfo(p.getGameProfile())));
    }

    // Player chat: every player gets "<name> text"; the local client posts ClientChatReceivedEvent and shows what it keeps.
    private void chat(ServerPlayer from, String text) {
        ChatType.Bound bound = ChatType.bind(ChatType.CHAT, from);
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) {
            // Messages go out as unsigned system messages, and no ServerChatEvent is posted as
            // NeoForge would.
            p.sendChatMessage(OutgoingChatMessage.create(PlayerChatMessage.system(text)), false, bound);
            if (p != PacketDistributor.client) continue;
            var event = NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.Player(bound.decorate(Component.literal(text))));
            if (!event.isCanceled()) System.out.println("[client chat] " + event.getMessage().getString());
        }
    }

    // The local client's screen verbs: screen, click <label> | click x y [button], scroll x y amount, type text, key code,
    // close, open inventory|config.
    private static void screenVerb(String line, String[] w) {
        Minecraft mc = Minecraft.getInstance();
        Screen s = mc.screen;
        if (w[0].equals("open")) {
            mc.setScreen(w[1].equals("inventory") ? new InventoryScreen(mc.player)
                    : mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, s));
            return;
        }
        if (s == null) {
            System.out.println("[screen] none");
            return;
        }
        switch (w[0]) {
            case "screen" -> {
                System.out.println("[screen] " + s.getClass().getName() + " \"" + s.getTitle().getString() + "\"");
                for (GuiGraphics.Text t : mc.renderScreen(-1, -1).drawn) System.out.printf("[screen] text %d %d %s%n", t.x(), t.y(), t.text());
                for (var c : s.children())
                    if (c instanceof AbstractWidget b) System.out.printf("[screen] widget %d %d %dx%d%s%s%s \"%s\"%n", b.getX(), b.getY(), b.getWidth(),
                            b.getHeight(), b.active ? "" : " inactive", b.visible ? "" : " hidden", c == s.getFocused() ? " focused" : "", b.getMessage().getString());
                if (s instanceof AbstractContainerScreen<?> cs)
                    for (Slot slot : cs.getMenu().slots)
                        if (slot.hasItem()) System.out.printf("[screen] slot %d %d %d %d %s%n", slot.index, cs.getGuiLeft() + slot.x + 8,
                                cs.getGuiTop() + slot.y + 8, slot.getItem().getCount(), BuiltInRegistries.ITEM.getKey(slot.getItem().getItem()));
            }
            case "click", "scroll" -> {
                Matcher m = Pattern.compile("\\w+ (-?[\\d.]+) (-?[\\d.]+)(?: (-?[\\d.]+))?").matcher(line);
                double[] at = m.matches() ? new double[] {d(m.group(1)), d(m.group(2))} : labelAt(mc, s, line.substring(w[0].length()).strip());
                mc.renderScreen((int) at[0], (int) at[1]);
                if (w[0].equals("scroll")) {
                    s.mouseScrolled(at[0], at[1], 0, d(m.group(3)));
                    return;
                }
                int button = m.matches() && m.group(3) != null ? Integer.parseInt(m.group(3)) : 0;
                s.mouseClicked(at[0], at[1], button);
                if (mc.screen != null) mc.screen.mouseReleased(at[0], at[1], button);
            }
            case "type" -> line.substring(5).chars().forEach(c -> s.charTyped((char) c, 0));
            case "key" -> s.keyPressed(Integer.parseInt(w[1]), 0, 0);
            case "close" -> s.onClose();
            default -> throw new IllegalArgumentException(w[0]);
        }
    }

    // The middle of a widget with that label, or else of a text drawn in one render pass.
    private static double[] labelAt(Minecraft mc, Screen s, String label) {
        for (var c : s.children())
            if (c instanceof AbstractWidget b && b.visible && b.getMessage().getString().equals(label))
                return new double[] {b.getX() + b.getWidth() / 2.0, b.getY() + b.getHeight() / 2.0};
        for (GuiGraphics.Text t : mc.renderScreen(-1, -1).drawn)
            if (t.text().strip().equals(label)) return new double[] {t.x() + mc.font.width(t.text()) / 2.0, t.y() + 4};
        throw new IllegalArgumentException("nothing labelled " + label);
    }

    // One console line: "stop", "tick <n>", "op <name>", "summon ...", "entities", "/<command>", "<name>> /<command>", "<name>> @<action>",
    // "<name>> <chat>" or a screen verb of the local client.
    public boolean run(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return true;
        if (line.equals("stop")) return false;
        String[] w = line.split("\\s+");
        int arrow = line.indexOf("> ");
        // A line like "Red> /help" acts as Red, who joins first if absent; the part before "> "
        // must hold no space.
        if (arrow > 0 && !line.substring(0, arrow).contains(" ")) {
            ServerPlayer player = player(line.substring(0, arrow));
            String rest = line.substring(arrow + 2).strip();
            if (rest.startsWith("/")) server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), rest.substring(1));
            else if (rest.startsWith("@")) act(player, rest.substring(1).split("\\s+"));
            else chat(player, rest);
        } else if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line.substring(1));
        } else if (clientName != null && List.of("screen", "click", "scroll", "type", "key", "close", "open").contains(w[0])) {
            screenVerb(line, w);
        } else if (w[0].equals("tick")) {
            tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
        } else if (w[0].equals("op")) {
            server.getPlayerList().op(player(w[1]).getGameProfile());
        } else if (w[0].equals("summon")) {
            summon(w);
        } else if (w[0].equals("entities")) {
            for (ServerLevel level : server.getAllLevels())
                for (Entity e : level.getAllEntities())
                    System.out.printf("[host] %s %s %s %s (%.1f %.1f %.1f) yaw %.0f %s%n", level.dimension().location(), e.getUUID(),
                            BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()), e.getName().getString(), e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getTags());
        } else {
            System.out.println("[host] unknown line: " + line);
        }
        syncClient();
        return true;
    }

    // "summon x y z <Pokémon properties> [tag=<tag> ...]": a Pokémon joins the overworld with those tags, as vanilla /summon does.
    private void summon(String[] w) {
        StringBuilder properties = new StringBuilder();
        List<String> tags = new ArrayList<>();
        // Words from the fifth on are tags when they start with tag=, else properties: "summon 0
        // 64 0 pikachu tag=boss" gives properties "pikachu " and tag boss.
        for (int i = 4; i < w.length; i++) {
            if (w[i].startsWith("tag=")) tags.add(w[i].substring(4));
            else properties.append(w[i]).append(' ');
        }
        PokemonEntity pokemon = PokemonProperties.Companion.parse(properties.toString()).createEntity(server.overworld());
        pokemon.moveTo(d(w[1]), d(w[2]), d(w[3]), 0, 0);
        tags.forEach(pokemon::addTag);
        server.overworld().addFreshEntity(pokemon);
    }

    // A player's host action, posting the events the real host posts and doing the vanilla effect when not cancelled.
    public void act(ServerPlayer p, String[] a) {
        ServerLevel level = p.serverLevel();
        switch (a[0]) {
            case "logout" -> {
                server.getPlayerList().remove(p);
                if (p == PacketDistributor.client) disconnectClient();
            }
            case "move" -> {
                p.teleportTo(d(a[1]), d(a[2]), d(a[3]));
                BlockPos below = BlockPos.containing(p.getX(), p.getY() - 0.2, p.getZ());
                BlockState state = level.getBlockState(below);
                // A move is a teleport plus stepOn of the block 0.2 below the feet, not a walked
                // path.
                if (!state.isAir()) state.getBlock().stepOn(level, below, state, p);
            }
            case "dim" -> {
                ServerLevel to = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(a[1])));
                BlockPos spawn = to.getSharedSpawnPos();
                p.teleportTo(to, a.length > 4 ? d(a[2]) : spawn.getX() + 0.5, a.length > 4 ? d(a[3]) : spawn.getY(),
                        a.length > 4 ? d(a[4]) : spawn.getZ() + 0.5, p.getYRot(), p.getXRot());
            }
            case "hold" -> p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(
                    BuiltInRegistries.ITEM.get(ResourceLocation.parse(a[1])), a.length > 2 ? Integer.parseInt(a[2]) : 1));
            case "sneak" -> p.setShiftKeyDown(!a[1].equals("off"));
            case "use" -> p.gameMode.useItem(p, level, p.getMainHandItem(), InteractionHand.MAIN_HAND);
            case "useblock" -> p.gameMode.useItemOn(p, level, p.getMainHandItem(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos(a)), Direction.UP, pos(a), false));
            case "break" -> {
                BlockPos pos = pos(a);
                if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(p, pos, Direction.UP)).isCanceled()) return;
                // Once both events pass, the block is destroyed at once with drops, without mining
                // time or tool checks.
                if (!NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, level.getBlockState(pos), p)).isCanceled())
                    level.destroyBlock(pos, true);
            }
            case "fall" -> {
                BlockPos pos = pos(a);
                BlockState state = level.getBlockState(pos);
                p.teleportTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
                state.getBlock().fallOn(level, state, pos, p, a.length > 4 ? Float.parseFloat(a[4]) : 3F);
            }
            case "interact" -> {
                Entity target = entity(p, a[1]);
                if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(p, InteractionHand.MAIN_HAND, target, Vec3.ZERO)).isCanceled()) return;
                if (!NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, target)).isCanceled())
                    target.interact(p, InteractionHand.MAIN_HAND);
            }
            case "attack" -> {
                Entity target = entity(p, a[1]);
                if (!NeoForge.EVENT_BUS.post(new AttackEntityEvent(p, target)).isCanceled())
                    target.hurt(new DamageSource("player", p, p), 1F);
            }
            case "hurt" -> p.hurt(new DamageSource(a.length > 2 ? a[2] : "generic", null, null), Float.parseFloat(a[1]));
            case "die" -> p.hurt(new DamageSource("generic", null, null), Float.MAX_VALUE);
            case "respawn" -> server.getPlayerList().respawn(p, false);
            case "lang" -> {
                p.updateOptions(new ClientInformation(a[1]));
                if (p == PacketDistributor.client) Minecraft.getInstance().options.languageCode = a[1];
            }
            default -> System.out.println("[host] unknown action: @" + a[0]);
        }
    }

    // An entity by UUID, or the nearest with a tag ("tag:<tag>") or of a type ("type:<id>").
    private static Entity entity(ServerPlayer p, String ref) {
        List<Entity> all = new ArrayList<>();
        p.serverLevel().getAllEntities().forEach(all::add);
        return all.stream().filter(e -> e != p).filter(e -> ref.startsWith("tag:") ? e.getTags().contains(ref.substring(4))
                        : ref.startsWith("type:") ? BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString().equals(ref.substring(5))
                        : e.getUUID().toString().equals(ref))
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(p))).orElseThrow(() -> new IllegalArgumentException("no entity " + ref));
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    private static BlockPos pos(String[] a) {
        return new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
    }

    // java host.Launcher [--world run] [--config <world>/config] [--client]: reads console lines, ticks 20 times a second.
    public static void main(String[] args) throws Exception {
        Path world = Path.of("run");
        Path config = null;
        boolean client = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--world" -> world = Path.of(args[++i]);
                case "--config" -> config = Path.of(args[++i]);
                case "--client" -> client = true;
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        Launcher host = boot(world, config == null ? world.resolve("config") : config, client);
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {
            }
            // End of input queues stop, so a piped script ends the host after its last line.
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            // Polling waits only until the next tick is due, so console lines and ticks share this
            // one thread.
            String line = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                try {
                    if (!host.run(line)) break;
                } catch (RuntimeException e) {
                    System.out.println("[host] " + e);
                }
            }
            if (System.nanoTime() >= next) {
                host.tick(1);
                // The deadline moves by 50 ms per tick, so after a stall ticks run back to back
                // until the host catches up.
                next += 50_000_000L;
            }
        }
        host.stop();
        System.exit(0);
    }
}
