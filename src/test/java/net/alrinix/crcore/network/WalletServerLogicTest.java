/*
 * Provides the shared helpers other wallet tests import and checks the wallet action payloads. c2s
 * sends a payload through its registered codec and server handler, last finds the newest payload
 * of a type a player received, and said returns the player's latest chat line. The test deposits
 * coin items, withdraws some, requests a sync and then the history, checking balances, inventory
 * and the packets sent after each step.
 */
package net.alrinix.crcore.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.currency.WalletService;
import net.alrinix.crcore.network.WalletPayloads.Action;
import net.alrinix.crcore.network.WalletPayloads.WalletActionC2S;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

public class WalletServerLogicTest {
    /** Sends a C2S payload through its codec to the handler WalletNetNeoForge registered. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void c2s(ServerPlayer player, T payload) {
        // The registration is found by the payload's type id in the registrar's PAYLOADS table;
        // the cast is unchecked, so a payload whose id is mapped to a different payload class
        // fails only when encoded.
        var r = (PayloadRegistrar.Registration<T>) PayloadRegistrar.PAYLOADS.get(payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(player.registryAccess());
        // Encoding then decoding through the codec means the handler gets a rebuilt payload, so a
        // codec fault fails the test as it would on the network.
        r.codec().encode(buf, payload);
        // The context supplier hands the handler the sending player.
        r.serverHandler().handle(r.codec().decode(buf), () -> player);
    }

    public static <T> T last(ServerPlayer p, Class<T> type) {
        // Walks receivedPayloads from the newest backwards, so the most recent match wins.
        for (int i = p.receivedPayloads.size() - 1; i >= 0; i--) {
            if (type.isInstance(p.receivedPayloads.get(i))) return type.cast(p.receivedPayloads.get(i));
        }
        // Returns null when the player never received a payload of that type.
        return null;
    }

    public static String said(ServerPlayer p) {
        // Throws NoSuchElementException if the player has received no chat message yet.
        return p.received.getLast().getString();
    }

    public static Item item(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
    }

    @Test
    void walletActionsDepositWithdrawSyncAndSendHistory() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer p = host.player("Ada");
        Item coin = item("cobblemonrealms:realms_coin");
        // Two stacks, 30 and 12, so DEPOSIT_ALL has to gather 42 coins across stacks.
        p.getInventory().add(new ItemStack(coin, 30));
        p.getInventory().add(new ItemStack(coin, 12));

        // The amount field is 0 here; DEPOSIT_ALL takes every coin the inventory holds.
        c2s(p, new WalletActionC2S(Action.DEPOSIT_ALL, CurrencyType.REALMS, 0));
        assertEquals(42, WalletService.get(p, CurrencyType.REALMS));
        assertEquals(0, p.getInventory().countItem(coin));
        assertEquals(new WalletPayloads.WalletSyncS2C(42, 0), last(p, WalletPayloads.WalletSyncS2C.class));
        assertEquals("▲ 42 Realms Coins deposited · Balance: 42", said(p));

        // Withdrawing 10 of 42 puts 10 coins back in the inventory and leaves a balance of 32.
        c2s(p, new WalletActionC2S(Action.WITHDRAW, CurrencyType.REALMS, 10));
        assertEquals(10, p.getInventory().countItem(coin));
        assertEquals(new WalletPayloads.WalletSyncS2C(32, 0), last(p, WalletPayloads.WalletSyncS2C.class));

        // Corrupted coins are set directly, with no packet, so only the explicit SYNC_REQUEST
        // below reports the 5.
        WalletService.set(p, CurrencyType.CORRUPTED, 5);
        c2s(p, new WalletActionC2S(Action.SYNC_REQUEST, CurrencyType.REALMS, 0));
        assertEquals(new WalletPayloads.WalletSyncS2C(32, 5), last(p, WalletPayloads.WalletSyncS2C.class));

        c2s(p, new WalletActionC2S(Action.HISTORY_REQUEST, CurrencyType.REALMS, 0));
        var history = last(p, WalletPayloads.WalletHistoryS2C.class);
        // Two transfers were recorded, newest first: the withdraw at index 0 and the 42-coin
        // deposit at index 1.
        assertEquals(2, history.transfers().size());
        assertTrue(history.transfers().get(0).startsWith("Withdraw - "), history.transfers().get(0));
        assertTrue(history.transfers().get(1).endsWith("\n42 Realms Coins"), history.transfers().get(1));
        // No payments were made, so the payments list is empty.
        assertEquals(java.util.List.of(), history.payments());
    }
}
