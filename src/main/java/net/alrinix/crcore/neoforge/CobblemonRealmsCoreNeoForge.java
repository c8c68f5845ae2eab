/*
 * Connects the mod to NeoForge. The constructor attaches deferred registries to the mod bus, loads
 * file-based settings from the config directory and subscribes handlers on the game bus. Each
 * handler forwards its event to static managers, so this class keeps no state of its own. Some
 * steps depend on order: at server start, bundled NPC and decor configs are installed before the
 * world-state classes read that same directory. At server stop, NPC and decor state are saved
 * before shop, wallet and session caches are cleared.
 */
package net.alrinix.crcore.neoforge;

import java.util.UUID;

import net.alrinix.crcore.arena.ArenaBattleEndHandler;
import net.alrinix.crcore.arena.ArenaManager;
import net.alrinix.crcore.chat.CRChatOpsSync;
import net.alrinix.crcore.command.ArenaCommand;
import net.alrinix.crcore.command.ArenaLeaveCommand;
import net.alrinix.crcore.command.ArenaPvpCommand;
import net.alrinix.crcore.command.ArenaSpectateCommand;
import net.alrinix.crcore.command.ArenaTestSpawnCommand;
import net.alrinix.crcore.command.CRCoreCommand;
import net.alrinix.crcore.command.CRNpcCommand;
import net.alrinix.crcore.command.CRNpcDespawnStatueCommand;
import net.alrinix.crcore.command.CRNpcSpawnCommand;
import net.alrinix.crcore.command.CRNpcWorldCommand;
import net.alrinix.crcore.command.CRPokeDespawnStatueCommand;
import net.alrinix.crcore.command.CRPokeSpawnCommand;
import net.alrinix.crcore.command.CRShopCommands;
import net.alrinix.crcore.command.ConfirmService;
import net.alrinix.crcore.command.HubCommand;
import net.alrinix.crcore.command.LinkCommands;
import net.alrinix.crcore.command.ModVersions;
import net.alrinix.crcore.command.PayDraftService;
import net.alrinix.crcore.command.PokemonSizeCommand;
import net.alrinix.crcore.command.RealmsCoinCommand;
import net.alrinix.crcore.command.WalletAdminCommands;
import net.alrinix.crcore.command.WalletCommands;
import net.alrinix.crcore.command.WalletTxCommands;
import net.alrinix.crcore.config.CRCoreClientConfig;
import net.alrinix.crcore.config.CRCoreServerConfigManager;
import net.alrinix.crcore.currency.WalletHistoryStorage;
import net.alrinix.crcore.diagnostics.RCTIntegrityValidator;
import net.alrinix.crcore.firstjoinmessage.FirstJoinMessageManager;
import net.alrinix.crcore.hologram.HologramManager;
import net.alrinix.crcore.neoforge.event.ArenaKeepInventoryNeoForge;
import net.alrinix.crcore.neoforge.event.CRNpcDamageBlockNeoForge;
import net.alrinix.crcore.neoforge.event.CRNpcInteractFixNeoForge;
import net.alrinix.crcore.neoforge.event.CRStarterTickNeoForge;
import net.alrinix.crcore.neoforge.event.RealmsWorldProtectionNeoForge;
import net.alrinix.crcore.neoforge.event.RealmsWorldSafeZoneNeoForge;
import net.alrinix.crcore.neoforge.event.TeamRocketMeowthNeoForge;
import net.alrinix.crcore.neoforge.event.TrainerSprintShoesPersistenceNeoForge;
import net.alrinix.crcore.neoforge.network.WalletNetNeoForge;
import net.alrinix.crcore.neoforge.realmsworld.RealmsDimensionTemplateApplierNeoForge;
import net.alrinix.crcore.npc.CRNpcDefinitionReloadListener;
import net.alrinix.crcore.npc.CRNpcRoamLimiter;
import net.alrinix.crcore.npc.NpcLookAtNearestPlayer;
import net.alrinix.crcore.npc.persist.CRNpcWorldState;
import net.alrinix.crcore.pokemon.persist.CRPokeDecorState;
import net.alrinix.crcore.progression.ProgressionTracker;
import net.alrinix.crcore.realmscoin.RealmsCoinConvertMenu;
import net.alrinix.crcore.realmsworld.RealmsWorldBaseNpcSeeder;
import net.alrinix.crcore.realmsworld.RealmsWorldBasePokeDecorSeeder;
import net.alrinix.crcore.realmsworld.RealmsWorldManager;
import net.alrinix.crcore.realmsworld.RealmsWorldToggle;
import net.alrinix.crcore.recipe.HardcodedRecipes;
import net.alrinix.crcore.shop.PokemonSizeShopServerLogic;
import net.alrinix.crcore.shop.ShopConfigManager;
import net.alrinix.crcore.shop.ShopSellLimitStorage;
import net.alrinix.crcore.shop.ShopServerLogic;
import net.alrinix.crcore.shop.ShopStockStorage;
import net.alrinix.crcore.starterkit.StarterKitManager;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.ClientInformationUpdatedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The id "cobblemonrealms" is repeated in the version lookup below, in the client init error
 * message and as the namespace of the menu register in RealmsCoinNeoForge, so a change here must
 * be made there too.
 */
@Mod("cobblemonrealms")
public final class CobblemonRealmsCoreNeoForge {

    /**
     * NeoForge calls this once at mod construction with the mod's own bus. Deferred registers must
     * be attached to that bus now, before registry events fire; otherwise holders such as the
     * REALMSCOIN_CONVERT menu type are never filled and reading them at common setup fails.
     */
    public CobblemonRealmsCoreNeoForge(IEventBus modEventBus, ModContainer modContainer) {
        CRBlocksNeoForge.BLOCKS.register(modEventBus);
        CRItemsNeoForge.ITEMS.register(modEventBus);
        CRCreativeTabsNeoForge.CREATIVE_TABS.register(modEventBus);
        CRStructuresNeoForge.STRUCTURE_TYPES.register(modEventBus);
        RealmsCoinNeoForge.MENUS.register(modEventBus);

        // Only the client config goes through NeoForge's config system. The other settings are
        // read by separate managers that each get the config directory path right away, so their
        // values exist before any server starts.
        modContainer.registerConfig(ModConfig.Type.CLIENT, CRCoreClientConfig.SPEC);
        CRCoreServerConfigManager.init(FMLPaths.CONFIGDIR.get());
        StarterKitManager.init(FMLPaths.CONFIGDIR.get());
        FirstJoinMessageManager.init(FMLPaths.CONFIGDIR.get());
        ShopConfigManager.init(FMLPaths.CONFIGDIR.get());
        HologramManager.init(FMLPaths.CONFIGDIR.get());
        RealmsWorldToggle.initialize(FMLPaths.CONFIGDIR.get());

        // Common setup runs after the registries are filled, which is why the menu type is copied
        // in that handler rather than here.
        modEventBus.addListener(this::onCommonSetup);
        registerClientModBusListenersIfClient(modEventBus, modContainer);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLogin);
        NeoForge.EVENT_BUS.addListener(this::onClientInformationUpdated);
        NeoForge.EVENT_BUS.addListener(this::onPlayerStartTracking);
        NeoForge.EVENT_BUS.addListener(this::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(this::onServerAboutToStart);
        NeoForge.EVENT_BUS.addListener(this::onServerStarted);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
        NeoForge.EVENT_BUS.addListener(this::onAddReloadListeners);
        NeoForge.EVENT_BUS.addListener(this::onDatapackSync);
        // This one is registered as an instance, so NeoForge scans the object for its annotated
        // subscriber methods instead of taking a single method reference.
        NeoForge.EVENT_BUS.register(new CRStarterTickNeoForge());
        NeoForge.EVENT_BUS.addListener(TeamRocketMeowthNeoForge::onEntityJoinLevel);
        NeoForge.EVENT_BUS.addListener(CRNpcInteractFixNeoForge::onEntityInteract);
        NeoForge.EVENT_BUS.addListener(CRNpcDamageBlockNeoForge::onLivingIncomingDamage);

        // Looks up the mod's own version and Cobblemon's version from the loaded mod list; each
        // falls back to "?" when no container with that id is present, so a missing mod never
        // stops construction.
        String crcoreVer = ModList.get().getModContainerById("cobblemonrealms")
                .map(c -> c.getModInfo().getVersion().toString()).orElse("?");
        String cobblemonVer = ModList.get().getModContainerById("cobblemon")
                .map(c -> c.getModInfo().getVersion().toString()).orElse("?");
        ModVersions.setVersions(crcoreVer, cobblemonVer);

        // The facade is set up before the payload handlers are added to the mod bus.
        WalletNetNeoForge.initFacade();
        WalletNetNeoForge.register(modEventBus);

        NeoForge.EVENT_BUS.addListener(RealmsWorldProtectionNeoForge::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(RealmsWorldProtectionNeoForge::onUseItemOnBlock);
        NeoForge.EVENT_BUS.addListener(RealmsWorldProtectionNeoForge::onRightClickItem);
        NeoForge.EVENT_BUS.addListener(RealmsWorldProtectionNeoForge::onLeftClickBlock);
        NeoForge.EVENT_BUS.addListener(RealmsWorldProtectionNeoForge::onBreakBlock);
        NeoForge.EVENT_BUS.addListener(RealmsWorldProtectionNeoForge::onFarmlandTrample);
        NeoForge.EVENT_BUS.addListener(RealmsWorldProtectionNeoForge::onEntityInteract);
        NeoForge.EVENT_BUS.addListener(RealmsWorldProtectionNeoForge::onEntityInteractSpecific);
        NeoForge.EVENT_BUS.addListener(RealmsWorldProtectionNeoForge::onAttackEntity);
        NeoForge.EVENT_BUS.addListener(RealmsWorldSafeZoneNeoForge::onLivingIncomingDamage);

        // Arena keep-inventory override
        NeoForge.EVENT_BUS.addListener(ArenaKeepInventoryNeoForge::onLivingDrops);
        NeoForge.EVENT_BUS.addListener(ArenaKeepInventoryNeoForge::onLivingExperienceDrop);

        // Trainer sprint-shoes persistence across death
        NeoForge.EVENT_BUS.addListener(TrainerSprintShoesPersistenceNeoForge::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(TrainerSprintShoesPersistenceNeoForge::onLivingDrops);
        NeoForge.EVENT_BUS.addListener(TrainerSprintShoesPersistenceNeoForge::onPlayerClone);
    }

    /**
     * The managers here are called statically, so anything they hold would outlive this server in
     * the same JVM. NPC and decor state are saved and shop storage is flushed first, and only then
     * are caches, shop sessions, pay drafts, pending confirmations, arena GUI authorizations and
     * chat-ops tracking dropped.
     */
    private void onServerStopping(ServerStoppingEvent event) {
        CRNpcWorldState.shutdownSave();
        CRPokeDecorState.shutdownSave();
        ShopServerLogic.flushStorage();
        ShopServerLogic.clearSessions();
        ShopStockStorage.clearCaches();
        ShopSellLimitStorage.clearCaches();
        WalletHistoryStorage.clearCaches();
        PayDraftService.clearAll();
        ConfirmService.clearAll();
        ArenaManager.clearAllGuiAuthorizations();
        CRChatOpsSync.reset();
    }

    /**
     * On a dedicated server this returns before doing anything, so the client class is never named
     * in code and never loaded there. On the client, the class and its static
     * registerModBus(IEventBus, ModContainer) method are found by name and invoked. Any failure,
     * including an exception thrown inside that method, is rethrown as a RuntimeException that
     * stops mod construction.
     */
    private static void registerClientModBusListenersIfClient(IEventBus modEventBus, ModContainer modContainer) {
        if (FMLLoader.getDist() != Dist.CLIENT) {
            return;
        }
        try {
            Class<?> cls = Class.forName("net.alrinix.crcore.neoforge.client.CRCoreNeoForgeClient");
            cls.getMethod("registerModBus", IEventBus.class, ModContainer.class)
                    .invoke(null, modEventBus, modContainer);
        } catch (Throwable t) {
            throw new RuntimeException("Failed to init client listeners for cobblemonrealms", t);
        }
    }

    /**
     * Adds every command tree to the dispatcher NeoForge provides. Only the link and wallet groups
     * also receive the build context and the command selection; the rest need only the dispatcher.
     */
    private void onRegisterCommands(RegisterCommandsEvent event) {
        LinkCommands.registerAll(event.getDispatcher(), event.getBuildContext(), event.getCommandSelection());
        WalletCommands.registerAll(
                event.getDispatcher(), event.getBuildContext(), event.getCommandSelection());
        WalletTxCommands.register(
                event.getDispatcher());
        WalletAdminCommands.register(
                event.getDispatcher());
        RealmsCoinCommand.register(
                event.getDispatcher());
        PokemonSizeCommand.register(
                event.getDispatcher());
        CRPokeSpawnCommand.register(event.getDispatcher());
        CRPokeDespawnStatueCommand.register(event.getDispatcher());
        CRNpcSpawnCommand.register(event.getDispatcher());
        CRNpcDespawnStatueCommand.register(event.getDispatcher());
        CRNpcCommand.register(event.getDispatcher());
        CRShopCommands.register(event.getDispatcher());
        CRCoreCommand.register(event.getDispatcher());
        CRNpcWorldCommand.register(event.getDispatcher());
        HubCommand.register(event.getDispatcher());

        // Arena commands
        ArenaCommand.register(event.getDispatcher());
        ArenaLeaveCommand.register(event.getDispatcher());
        ArenaPvpCommand.register(event.getDispatcher());
        ArenaSpectateCommand.register(event.getDispatcher());
        ArenaTestSpawnCommand.register(event.getDispatcher());
    }

    /**
     * Non-server players are skipped, so every manager below receives a ServerPlayer. Arena
     * handling runs first, followed by the first-join starter kit and message, then realm,
     * chat-ops sync, progression and hologram login work.
     */
    private void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ArenaManager.onPlayerLogin(player);
        StarterKitManager.giveIfFirstJoin(player);
        FirstJoinMessageManager.onPlayerLogin(player);
        RealmsWorldManager.onPlayerLogin(player);
        WalletNetNeoForge.syncChatOps(player);
        ProgressionTracker.onLogin(player);
        HologramManager.onLogin(player);
    }

    /**
     * Passes the language the client reports whenever its settings change, so per-player hologram
     * text can follow it.
     */
    private void onClientInformationUpdated(ClientInformationUpdatedEvent event) {
        HologramManager.setPlayerLanguage(event.getEntity(), event.getUpdatedInformation().language());
    }

    /**
     * Per-player session data is released by UUID: open shop and size-shop sessions, pay drafts
     * and pending confirmations. The arena, progression and hologram managers receive the player
     * object, matching the calls made at login.
     */
    private void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID playerId = player.getUUID();
        ShopServerLogic.closeSession(playerId);
        PokemonSizeShopServerLogic.closeSession(playerId);
        PayDraftService.clear(playerId);
        ConfirmService.clear(playerId);
        ArenaManager.onPlayerLogout(player);
        ProgressionTracker.onLogout(player);
        HologramManager.onLogout(player);
    }

    /**
     * Fires when a player starts receiving updates for an entity, which lets the hologram manager
     * act for that one viewer.
     */
    private void onPlayerStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            HologramManager.onStartTracking(player, event.getTarget());
        }
    }

    /**
     * After a dimension change, language is applied to holograms again for that player.
     */
    private void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        RealmsWorldManager.onPlayerChangedDimension(player);
        HologramManager.applyLanguage(player);
    }

    /**
     * This runs before the server's levels are loaded, so the bundled dimension template is in
     * place before those levels are created.
     */
    private void onServerAboutToStart(ServerAboutToStartEvent event) {
        RealmsDimensionTemplateApplierNeoForge.applyBundledTemplate(event.getServer());
    }

    /**
     * The bundled NPC and decor configs are installed into the config directory before
     * CRNpcWorldState and CRPokeDecorState initialise from it. Chat-ops tracking is reset here as
     * well as at stop. Recipes are injected here and again on every datapack sync.
     */
    private void onServerStarted(ServerStartedEvent event) {
        ShopServerLogic.validateBuySellArbitrage(event.getServer());
        ArenaBattleEndHandler.register();
        CRChatOpsSync.reset();
        FirstJoinMessageManager.initWorld(event.getServer());
        RealmsWorldBaseNpcSeeder.installBundledNpcConfig(FMLPaths.CONFIGDIR.get());
        RealmsWorldBasePokeDecorSeeder.installBundledPokeDecorConfig(FMLPaths.CONFIGDIR.get());
        CRNpcWorldState.init(event.getServer(), FMLPaths.CONFIGDIR.get());
        CRPokeDecorState.init(event.getServer(), FMLPaths.CONFIGDIR.get());
        RealmsWorldManager.onServerStarted(event.getServer());
        RCTIntegrityValidator.validateAndLog(event.getServer());
        HologramManager.spawnAll(event.getServer());
        ArenaManager.prewarmArenaTypes(event.getServer());
        HardcodedRecipes.ensureInjected(event.getServer());
    }

    /**
     * Post fires once per server tick after that tick's work. NPC look-at and roam limits run for
     * every loaded level. Chat-ops data is sent to all online players only on ticks where a change
     * is detected, not every tick.
     */
    private void onServerTick(ServerTickEvent.Post event) {
        ConfirmService.tick(event.getServer());
        ProgressionTracker.tick(event.getServer());
        ShopServerLogic.tick(event.getServer());
        event.getServer().getAllLevels().forEach(NpcLookAtNearestPlayer::tick);
        event.getServer().getAllLevels().forEach(CRNpcRoamLimiter::tick);
        CRNpcWorldState.tick(event.getServer());
        CRPokeDecorState.tick(event.getServer());
        RealmsWorldManager.tick(event.getServer());
        ArenaManager.tick(event.getServer());
        HologramManager.tick(event.getServer());
        if (CRChatOpsSync.hasChanged(event.getServer())) {
            WalletNetNeoForge.syncChatOpsToAll(
                    event.getServer().getPlayerList().getPlayers(), event.getServer());
        }
    }

    /**
     * enqueueWork defers the lambda until after parallel setup, when the deferred holder has a
     * value. Copying it into RealmsCoinConvertMenu.TYPE lets that class use its menu type without
     * referring to the NeoForge holder.
     */
    private void onCommonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            RealmsCoinConvertMenu.TYPE = RealmsCoinNeoForge.REALMSCOIN_CONVERT.get();
        });
    }

    /**
     * Added on every datapack load, so NPC definitions are read again on each reload.
     */
    private void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(new CRNpcDefinitionReloadListener());
    }

    /**
     * Datapack sync happens on reload and when a player joins, so recipe injection is repeated
     * beyond the single call at server start.
     */
    private void onDatapackSync(OnDatapackSyncEvent event) {
        HardcodedRecipes.ensureInjected(event.getPlayerList().getServer());
    }
}
