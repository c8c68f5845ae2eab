/*
 * Implements the client hook interface, which receives server payloads after they are decoded.
 * Handlers that open or update screens wrap their work in mc.execute so it runs on the client main
 * thread. The wallet sync, history and state handlers act directly without it. Shop, size and
 * wallet GUI state handlers update only a matching screen that is already open and drop the
 * payload otherwise; the arena state handlers open their screen first if it is not showing. Two
 * static fields keep the most recent arena screens this class created.
 */
package net.alrinix.crcore.neoforge.client;

import net.alrinix.crcore.client.arena.ArenaPvpScreen;
import net.alrinix.crcore.client.arena.ArenaSpectateScreen;
import net.alrinix.crcore.client.pokemon.PokemonSizeScreen;
import net.alrinix.crcore.client.shop.ShopMenu;
import net.alrinix.crcore.client.shop.ShopScreen;
import net.alrinix.crcore.client.wallet.WalletClientState;
import net.alrinix.crcore.client.wallet.WalletPayScreen;
import net.alrinix.crcore.client.wallet.WalletScreen;
import net.alrinix.crcore.network.CRCorePayloads;
import net.alrinix.crcore.network.PokemonSizePayloads;
import net.alrinix.crcore.network.ShopPayloads;
import net.alrinix.crcore.network.WalletClientNet;
import net.alrinix.crcore.network.WalletNet;
import net.alrinix.crcore.network.WalletPayloads;
import net.alrinix.crcore.platform.CRCoreClientHooks;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Inventory;

public final class NeoForgeClientHooks implements CRCoreClientHooks.Impl {
    /**
     * Set each time this class creates a spectate screen; each open or reopen replaces it.
     */
    private static ArenaSpectateScreen arenaSpectateScreen;
    private static ArenaPvpScreen arenaPvpScreen;
    @Override
    public void onWalletSync(WalletPayloads.WalletSyncS2C payload) {
        // Passes the payload straight to the wallet network handler without scheduling it on the
        // main thread.
        WalletClientNet.handleSync(payload);
    }

    @Override
    public void onWalletHistory(WalletPayloads.WalletHistoryS2C payload) {
        WalletClientNet.handleHistory(payload);
    }

    @Override
    public void onWalletGuiOpen(WalletPayloads.WalletGuiOpenS2C payload) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // Only the dashboard and pay kinds open a screen; any other kind does nothing. The
            // screen that was showing becomes the parent.
            switch (payload.kind()) {
                case DASHBOARD -> mc.setScreen(new WalletScreen(mc.screen));
                // If the payload has no target, a null UUID is passed, while the target name is
                // passed in every case.
                case PAY -> mc.setScreen(new WalletPayScreen(mc.screen, payload.hasTarget() ? payload.targetUuid() : null, payload.targetName()));
                default -> {
                }
            }
        });
    }

    @Override
    public void onWalletGuiState(WalletPayloads.WalletGuiStateS2C payload) {
        // Both balances are written directly, without mc.execute, and the screens read these
        // fields.
        WalletClientState.realmsBalance = payload.realms();
        WalletClientState.corruptedBalance = payload.corrupted();
    }

    @Override
    public void onShopOpen(ShopPayloads.ShopOpenS2C payload) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // If the player is gone by the time the task runs, no screen opens and no state
            // request is sent.
            if (mc.player == null) return;
            Inventory inv = mc.player.getInventory();
            ShopMenu menu = new ShopMenu(0, inv, payload.npcId(), payload.mode(), payload.pageIndex());
            ShopScreen screen = new ShopScreen(menu, inv, Component.literal("PokeStore"));
            mc.setScreen(screen);

            // Request authoritative state for the opened mode/page.
            WalletNet.sendToServer(new ShopPayloads.ShopActionC2S(payload.npcId(), payload.mode(), ShopPayloads.Action.OPEN, payload.pageIndex(), -1, 1));
        });
    }

    @Override
    public void onShopState(ShopPayloads.ShopStateS2C payload) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // If the user has closed the shop or moved to another screen, the state payload is
            // dropped.
            if (!(mc.screen instanceof ShopScreen screen)) return;
            screen.applyState(payload);
        });
    }

    @Override
    public void onShopError(ShopPayloads.ShopErrorS2C payload) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            if (mc.player != null) {
                // The key is translated on the client, so the message shows in the player's own
                // language; false sends it to chat, not the action bar.
                mc.player.displayClientMessage(Component.translatable(payload.langKey()), false);
            }
        });
    }

    @Override
    public void onShopFeedback(ShopPayloads.ShopFeedbackS2C payload) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            if (mc.player == null) return;
            // Only play the transaction click on successful purchase/sale.
            if (payload.feedback() != ShopPayloads.Feedback.TX_OK) return;

            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "wallet_click");
            // The sound event is built from its ID on each call rather than taken from a registry
            // field.
            SoundEvent evt = SoundEvent.createVariableRangeEvent(id);
            // forUI plays the sound without a position; the 1.0 argument is its pitch.
            mc.getSoundManager().play(SimpleSoundInstance.forUI(evt, 1.0f));
        });
    }

    @Override
    public void onPokemonSizeOpen(PokemonSizePayloads.OpenS2C payload) {
        Minecraft mc = Minecraft.getInstance();
        // The screen that was showing becomes the parent of the size screen.
        mc.execute(() -> mc.setScreen(new PokemonSizeScreen(mc.screen, payload)));
    }

    @Override
    public void onPokemonSizeResult(PokemonSizePayloads.ResultS2C payload) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // A result that arrives after the size screen has closed is dropped.
            if (mc.screen instanceof PokemonSizeScreen screen) {
                screen.applyResult(payload);
            }
        });
    }

    @Override
    public void onArenaSpectateOpen(CRCorePayloads.ArenaSpectateOpenS2C payload) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // Each open payload builds a new screen, even if a spectate screen is already showing.
            arenaSpectateScreen = new ArenaSpectateScreen(mc.screen);
            mc.setScreen(arenaSpectateScreen);
        });
    }

    @Override
    public void onArenaSpectateState(CRCorePayloads.ArenaSpectateStateS2C payload) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // A state payload that arrives with no spectate screen showing, or after the user
            // moved away, reopens one with the current screen as parent.
            if (!(mc.screen instanceof ArenaSpectateScreen)) {
                arenaSpectateScreen = new ArenaSpectateScreen(mc.screen);
                mc.setScreen(arenaSpectateScreen);
            }
            // After the check above, the current screen is always a spectate screen here, so this
            // line binds it and applies the state.
            if (mc.screen instanceof ArenaSpectateScreen screen) {
                screen.applyState(payload);
            }
        });
    }

    @Override
    public void onArenaPvpOpen(CRCorePayloads.ArenaPvpOpenS2C payload) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            arenaPvpScreen = new ArenaPvpScreen(mc.screen);
            mc.setScreen(arenaPvpScreen);
        });
    }

    @Override
    public void onArenaPvpState(CRCorePayloads.ArenaPvpStateS2C payload) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // Same reopen rule as the spectate state handler: a missing PvP screen is created and
            // shown before the state is applied.
            if (!(mc.screen instanceof ArenaPvpScreen)) {
                arenaPvpScreen = new ArenaPvpScreen(mc.screen);
                mc.setScreen(arenaPvpScreen);
            }
            if (mc.screen instanceof ArenaPvpScreen screen) {
                screen.applyState(payload);
            }
        });
    }

}
