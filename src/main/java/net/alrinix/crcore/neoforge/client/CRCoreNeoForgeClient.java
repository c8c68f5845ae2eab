/*
 * Connects the mod's client side to NeoForge. registerModBus runs first; it registers a config
 * screen factory and mod-bus listeners for setup, menu screens and the shoe armor model. Client
 * setup then defers its work to the main thread. There it installs the client hook implementation,
 * registers accessory renderers, adds game-bus listeners for ticks, login, logout and chat, and
 * sets the coin convert sender. The tick, login and logout listeners share lastSentLanguage, so
 * the language code is sent once per connection and again only when it changes.
 */
package net.alrinix.crcore.neoforge.client;

import io.wispforest.accessories.api.client.AccessoriesRendererRegistry;

import net.alrinix.crcore.client.chat.CRChatFormatter;
import net.alrinix.crcore.client.chat.CRChatState;
import net.alrinix.crcore.client.realmscoin.RealmsCoinClientNet;
import net.alrinix.crcore.client.realmscoin.RealmsCoinConvertScreen;
import net.alrinix.crcore.client.wallet.WalletClientState;
import net.alrinix.crcore.neoforge.CRItemsNeoForge;
import net.alrinix.crcore.neoforge.RealmsCoinNeoForge;
import net.alrinix.crcore.neoforge.client.accessories.HeadRenderer;
import net.alrinix.crcore.neoforge.client.armor.TrainerSprintShoesArmorModel;
import net.alrinix.crcore.neoforge.client.render.TrainerSprintShoesAccessoryRenderer;
import net.alrinix.crcore.network.CRCorePayloads;
import net.alrinix.crcore.platform.CRCoreClientHooks;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CRCoreNeoForgeClient {
    /**
     * Holds the language code last sent to the server; null means none has been sent for the
     * current connection, so the next tick will send one.
     */
    private static String lastSentLanguage = null;

    private CRCoreNeoForgeClient() {
    }

    public static void registerModBus(IEventBus modBus, ModContainer modContainer) {
        // Uses NeoForge's built-in configuration screen for the mod's config entry, not the Cloth
        // Config screen.
        IConfigScreenFactory configScreenFactory = (container, parent) -> new ConfigurationScreen(container, parent);
        modContainer.registerExtensionPoint(IConfigScreenFactory.class, configScreenFactory);
        modBus.addListener(CRCoreNeoForgeClient::onClientSetup);
        modBus.addListener(CRCoreNeoForgeClient::onRegisterMenuScreens);
        modBus.addListener(TrainerSprintShoesArmorModel::registerLayerDefinitions);
        modBus.addListener(TrainerSprintShoesArmorModel::registerClientExtensions);
    }


    /**
     * enqueueWork runs the lambda on the main thread after parallel mod setup; this is where the
     * registries and event bus are touched.
     */
    private static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            // Installs the implementation that CRCoreClientHooks forwards server payloads to.
            CRCoreClientHooks.set(new NeoForgeClientHooks());

            // Accessory renderers for head-worn cosmetics, registered only if the items exist.
            Item glasses = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "1coolest_glasses"));
            Item ramHorns = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "ram_horns"));
            // The item registry returns AIR for an unknown ID, so comparing with AIR tells whether
            // the item is registered.
            if (glasses != Items.AIR) {
                AccessoriesRendererRegistry.registerRenderer(glasses, HeadRenderer::new);
            }
            if (ramHorns != Items.AIR) {
                AccessoriesRendererRegistry.registerRenderer(ramHorns, HeadRenderer::new);
            }

            // Trainer Sprint Shoes accessory renderer.
            AccessoriesRendererRegistry.registerRenderer(CRItemsNeoForge.TRAINER_SPRINT_SHOES.get(), TrainerSprintShoesAccessoryRenderer::new);

            // Client tick: wallet state, window icon and language sync.
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
                // Wallet state and the window icon tick on every client tick, even with no
                // connection, because they come before the connection check.
                WalletClientState.tick();
                CRCoreWindowIcon.tick();

                Minecraft mc = Minecraft.getInstance();
                // Language sync needs a live connection and player, so it is skipped on menus and
                // loading screens.
                if (mc.getConnection() == null || mc.player == null) return;

                String lang = mc.options.languageCode;
                if (lang == null) return;
                // equalsIgnoreCase returns false for a null argument, so the first tick after
                // logout always sends; a change only in letter case, for example en_us to EN_US,
                // is not resent.
                if (lang.equalsIgnoreCase(lastSentLanguage)) return;
                lastSentLanguage = lang;
                PacketDistributor.sendToServer(new CRCorePayloads.ClientLangC2S(lang));
            });

            // Send language right after joining a server.
            NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn e) -> {
                // Sends the code on login and records it at once, so the next tick's comparison
                // matches and no duplicate is sent.
                String lang = Minecraft.getInstance().options.languageCode;
                lastSentLanguage = lang;
                PacketDistributor.sendToServer(new CRCorePayloads.ClientLangC2S(lang));
            });

            // Clear caches on disconnect
            NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
                // Resetting to null makes the next session send its language again.
                lastSentLanguage = null;
                CRChatState.clear();
            });

            // Player chat: time, name (operators highlighted) and message
            NeoForge.EVENT_BUS.addListener((ClientChatReceivedEvent.Player e) -> e.setMessage(CRChatFormatter.format(e.getMessage())));

            // RealmsCoin convert button -> server
            RealmsCoinClientNet.SEND = () -> PacketDistributor.sendToServer(new CRCorePayloads.RealmsCoinConvertC2S());
        });
    }

    private static void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
        // Links the convert menu type to its screen, so opening that menu on the client builds a
        // RealmsCoinConvertScreen.
        event.register(RealmsCoinNeoForge.REALMSCOIN_CONVERT.get(), (menu, inventory, title) -> new RealmsCoinConvertScreen(menu, inventory, title));
    }
}
