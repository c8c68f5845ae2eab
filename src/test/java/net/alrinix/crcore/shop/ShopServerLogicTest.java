/*
 * Exercises the NPC shop's server side. Configs are JSON files under config/crcore/shops, shops
 * are opened with /crshop commands, and player actions go through the registered payload codec and
 * server handler. Results are read from the player's recorded payloads, chat lines, inventory,
 * wallet and wallet history. The BeforeAll hook writes a limited-stock buy page that the stock
 * tests share. Later tests cover the audit of profitable routes, sell limits, and how stock is
 * kept across restarts and damaged save files.
 */
package net.alrinix.crcore.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.currency.WalletHistoryStorage;
import net.alrinix.crcore.currency.WalletService;
import net.alrinix.crcore.network.ShopPayloads;
import net.alrinix.crcore.network.ShopPayloads.Action;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ShopServerLogicTest {
    static final Path SHOPS = TestServer.ROOT.resolve("config/crcore/shops");

    @BeforeAll
    static void limitedShop() throws Exception {
        TestServer.start();
        // The test_stock page holds poke balls at price 1 with stock 2 and great balls at price 1
        // with stock 5. The stock tests below depend on these numbers.
        Files.writeString(SHOPS.resolve("buy/test_stock.json"), config(entry("poke_ball", 1, 2) + "," + entry("great_ball", 1, 5)));
    }

    /**
     * Each entry is priced in REALMS and gives one item per unit bought.
     */
    static String entry(String item, int price, int stock) {
        return "{\"item\":\"cobblemon:" + item + "\",\"price\":" + price + ",\"currency\":\"REALMS\",\"stock\":" + stock + ",\"count\":1}";
    }

    static String config(String entries) {
        return "{\"pages\":[{\"enabled\":true,\"items\":[" + entries + "]}]}";
    }

    // A payload from the player's client, through its codec to the handler WalletNetNeoForge registered.
    @SuppressWarnings("unchecked")
    static <T extends CustomPacketPayload> void c2s(ServerPlayer player, T payload) {
        // The payload's type id picks the codec and handler registered for it. Encoding and then
        // decoding through a fresh buffer runs the codec before the handler sees the packet.
        var r = (PayloadRegistrar.Registration<T>) PayloadRegistrar.PAYLOADS.get(payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(player.registryAccess());
        r.codec().encode(buf, payload);
        r.serverHandler().handle(r.codec().decode(buf), () -> player);
    }

    /**
     * The mode is always sent as BUY with page 0. The sell and paging tests still work, which
     * shows the server uses the open session's own mode and page.
     */
    static void act(ServerPlayer p, String npc, Action action, int slot, int qty) {
        c2s(p, new ShopPayloads.ShopActionC2S(npc, ShopMode.BUY, action, 0, slot, qty));
    }

    /**
     * Scans newest first, so the latest state or feedback wins. Returns null when no payload of
     * that type has arrived.
     */
    static <T> T last(ServerPlayer p, Class<T> type) {
        for (int i = p.receivedPayloads.size() - 1; i >= 0; i--) {
            if (type.isInstance(p.receivedPayloads.get(i))) return type.cast(p.receivedPayloads.get(i));
        }
        return null;
    }

    static String said(ServerPlayer p) {
        return p.received.getLast().getString();
    }

    static int count(ServerPlayer p, String id) {
        return p.getInventory().countItem(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)));
    }

    /**
     * Reopens the shop for the given player and reads the newest state. This works even after a
     * restart, when that player has no session open.
     */
    static int stock(Launcher host, ServerPlayer p, int slot) {
        host.run("/crshop open " + p.getGameProfile().getName() + " test_stock");
        return last(p, ShopPayloads.ShopStateS2C.class).slots()[slot].stock();
    }

    @Test
    void opensShopForPlayerFromWrittenConfigs() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer p = host.player("Alice");
        // All three files exist right after start, so default configs are written under buy, under
        // sell and at the root.
        assertTrue(Files.isRegularFile(SHOPS.resolve("buy/pokestore2.json")));
        assertTrue(Files.isRegularFile(SHOPS.resolve("sell_common.json")));
        assertTrue(Files.isRegularFile(SHOPS.resolve("sell/malik_lab_tech.json")));

        host.run("/crshop open Alice pokestore2");
        assertEquals(new ShopPayloads.ShopOpenS2C("pokestore2", ShopMode.BUY, 0), last(p, ShopPayloads.ShopOpenS2C.class));
        var state = last(p, ShopPayloads.ShopStateS2C.class);
        assertEquals(5, state.pageCount());
        // Four potions cost 4 in the buy test, so 2 here is the price and 1 the count. The -1 sits
        // where test_stock shows a real stock number.
        assertEquals(new ShopPayloads.SlotView(true, "cobblemon:potion", 1, 2, ShopCurrency.REALMS, -1), state.slots()[0]);

        // An unknown NPC id produces an error payload with the unavailable key instead of an open.
        host.run("/crshop open Alice no_such_npc");
        assertEquals("crcore.shop.unavailable", last(p, ShopPayloads.ShopErrorS2C.class).langKey());
    }

    @Test
    void buyPaysWithInventoryCoinsBeforeWallet() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer p = host.player("Bruno");
        host.act(p, "hold cobblemonrealms:realms_coin 2".split(" "));
        WalletService.set(p, CurrencyType.REALMS, 3);
        host.run("/crshop open Bruno pokestore2");

        // Two potions at 2 each cost 4. The 2 held coins are spent first, and the wallet covers
        // the other 2, leaving 3 - 2 = 1.
        act(p, "pokestore2", Action.CONFIRM, 0, 2);
        assertEquals(2, count(p, "cobblemon:potion"));
        assertEquals(0, count(p, "cobblemonrealms:realms_coin"));
        assertEquals(1, WalletService.get(p, CurrencyType.REALMS));
        assertEquals(ShopPayloads.Feedback.TX_OK, last(p, ShopPayloads.ShopFeedbackS2C.class).feedback());
        assertTrue(WalletHistoryStorage.read(p).payments.getFirst()
                .endsWith("potion x2\nPaid: 2 from inventory + 2 from wallet (RC)"));
    }

    @Test
    void sellPaysIntoWallet() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer p = host.player("Carla");
        host.act(p, "hold minecraft:diamond 4".split(" "));
        host.run("/crshop open Carla pokestore2 sell");

        // Four diamonds at 1 each are paid into the wallet, giving a balance of 4.
        act(p, "pokestore2", Action.ITEM_MIDDLE_CLICK, 3, 4);
        assertEquals(0, count(p, "minecraft:diamond"));
        assertEquals(4, WalletService.get(p, CurrencyType.REALMS));
        assertEquals(ShopPayloads.Feedback.TX_OK, last(p, ShopPayloads.ShopFeedbackS2C.class).feedback());
        assertTrue(WalletHistoryStorage.read(p).payments.getFirst().endsWith("diamond x4\nEarned: 4 RC"));
    }

    @Test
    void pagesAndModeSwitchFollowTheSession() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer p = host.player("Dario");
        host.run("/crshop open Dario pokestore2");
        act(p, "pokestore2", Action.PAGE_NEXT, 0, 0);
        assertEquals("cobblemon:antidote", last(p, ShopPayloads.ShopStateS2C.class).slots()[0].itemId());
        act(p, "pokestore2", Action.PAGE_PREV, 0, 0);
        assertEquals(0, last(p, ShopPayloads.ShopStateS2C.class).pageIndex());
        act(p, "pokestore2", Action.SWITCH_MODE, 0, 0);
        var state = last(p, ShopPayloads.ShopStateS2C.class);
        assertEquals(ShopMode.SELL, state.mode());
        assertEquals("cobblemon:rare_candy", state.slots()[0].itemId());

        // berry_merchant opens in BUY even though sell was asked for. Switching mode leaves it in
        // BUY, and canSwitchMode is false.
        host.run("/crshop open Dario berry_merchant sell");
        assertEquals(ShopMode.BUY, last(p, ShopPayloads.ShopOpenS2C.class).mode());
        act(p, "berry_merchant", Action.SWITCH_MODE, 0, 0);
        state = last(p, ShopPayloads.ShopStateS2C.class);
        assertEquals(ShopMode.BUY, state.mode());
        assertFalse(state.canSwitchMode());
    }

    @Test
    void auditAtStartLogsProfitableRoutesAndReloadTellsOperators() throws Exception {
        Path buy = SHOPS.resolve("buy/test_audit.json"), sell = SHOPS.resolve("sell/test_audit.json");
        Files.writeString(buy, config(entry("great_ball", 5, 0)));
        Files.writeString(sell, config(entry("great_ball", 7, 0)));
        // System.err is redirected only around the restart, so the startup audit lines can be
        // searched. The finally block restores it even if the restart throws.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        Launcher host;
        try {
            host = TestServer.restart();
        } finally {
            System.setErr(err);
        }
        // Buying great balls for 5 and selling them for 7 is reported as a route, with the buy NPC
        // and the page counted from 1.
        assertTrue(log.toString().contains("Profitable buy/resell route: buy NPC=test_audit page=1 for 5 RC"));

        ServerPlayer op = host.player("Olga"), other = host.player("Nils");
        host.run("op Olga");
        // The reload repeats the audit and sends its [CRShop] lines only to the opped player.
        host.run("/crshop reload");
        assertTrue(op.received.stream().anyMatch(c -> c.getString().startsWith("[CRShop] Profitable buy/resell route: buy NPC=test_audit")));
        assertTrue(other.received.stream().noneMatch(c -> c.getString().startsWith("[CRShop]")));
        Files.delete(buy);
        Files.delete(sell);
    }

    @Test
    void refusesWhenFundsAreShort() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer p = host.player("Emil");
        host.act(p, "hold cobblemonrealms:realms_coin 2".split(" "));
        WalletService.set(p, CurrencyType.REALMS, 1);
        host.run("/crshop open Emil pokestore2");

        act(p, "pokestore2", Action.CONFIRM, 0, 2);
        assertEquals("You don't have enough coins.", said(p));
        assertEquals(0, count(p, "cobblemon:potion"));
        assertEquals(2, count(p, "cobblemonrealms:realms_coin"));
        assertEquals(1, WalletService.get(p, CurrencyType.REALMS));
    }

    @Test
    void refusesWhenInventoryHasNoRoom() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer p = host.player("Fritz");
        WalletService.set(p, CurrencyType.REALMS, 1000);
        host.run("/crshop open Fritz malik_lab_tech");
        act(p, "malik_lab_tech", Action.PAGE_NEXT, 0, 0);

        act(p, "malik_lab_tech", Action.CONFIRM, 3, 64); // 64 bundles of 64 kelp
        assertEquals("Your inventory is full.", said(p));
        assertEquals(0, count(p, "minecraft:kelp"));
        assertEquals(1000, WalletService.get(p, CurrencyType.REALMS));
    }

    @Test
    void stockRunsOutAndAdminCommandRestoresIt() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer p = host.player("Greta"), admin = host.player("Hanna");
        WalletService.set(p, CurrencyType.REALMS, 10);
        host.run("/crshop open Greta test_stock");
        // The first purchase takes both poke balls, so the next single purchase is refused and the
        // slot shows 0.
        act(p, "test_stock", Action.CONFIRM, 0, 2);
        act(p, "test_stock", Action.CONFIRM, 0, 1);
        assertEquals("Not enough stock left.", said(p));
        assertEquals(2, count(p, "cobblemon:poke_ball"));
        assertEquals(0, last(p, ShopPayloads.ShopStateS2C.class).slots()[0].stock());

        host.run("op Hanna");
        host.run("Hanna> /crshop setstock test_stock cobblemon:poke_ball 3");
        assertEquals(3, last(p, ShopPayloads.ShopStateS2C.class).slots()[0].stock()); // the open shop is refreshed
        // One purchase after the setstock to 3 leaves 2. The admin reads that 2 on a fresh open,
        // so stock is shared across players.
        act(p, "test_stock", Action.CONFIRM, 0, 1);
        assertEquals(3, count(p, "cobblemon:poke_ball"));
        assertEquals(2, stock(host, admin, 0));
    }

    @Test
    void sellLimitBlocksUntilWindowPasses() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer p = host.player("Ivo");
        host.act(p, "hold minecraft:diamond 12".split(" "));
        host.run("/crshop open Ivo pokestore2 sell");
        // Selling 10 diamonds uses up the limit. An eleventh is refused with a wait of about 8
        // hours, and 2 diamonds stay in hand.
        act(p, "pokestore2", Action.CONFIRM, 3, 10);
        act(p, "pokestore2", Action.CONFIRM, 3, 1);
        assertTrue(said(p).startsWith("You have reached the sell limit for this item. Try again in 8 h"), said(p));
        assertEquals(2, count(p, "minecraft:diamond"));

        // Windows are keyed by player UUID and item id joined with a pipe. The window is edited in
        // place, and the next sale sees the start moved back 8 hours.
        var window = ShopSellLimitStorage.load(host.server.getWorldPath(LevelResource.ROOT)).get(p.getUUID() + "|minecraft:diamond");
        window.windowStartMs -= 8 * 3600_000L;
        act(p, "pokestore2", Action.CONFIRM, 3, 1);
        assertEquals(1, count(p, "minecraft:diamond"));
        // 10 + 1 diamonds at 1 each make 11.
        assertEquals(11, WalletService.get(p, CurrencyType.REALMS));
    }

    @Test
    void stockIsFlushedSurvivesRestartAndRecoversFromBackup() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer p = host.player("Jana");
        WalletService.set(p, CurrencyType.REALMS, 10);
        // Stock is saved per shop under the world folder, with keys of the form
        // mode:namespace:item.
        Path file = host.server.getWorldPath(LevelResource.ROOT).resolve("CRCORE_SHOPS/test_stock.json");
        host.run("/crshop open Jana test_stock");
        act(p, "test_stock", Action.CONFIRM, 1, 1);
        // After 600 ticks the file holds 5 - 1 = 4 great balls.
        host.tick(600);
        assertTrue(Files.readString(file).contains("\"buy:cobblemon:great_ball\": 4"));

        act(p, "test_stock", Action.CONFIRM, 1, 1);
        // The second purchase gets no 600-tick wait, yet after the restart the stock is 3, so that
        // purchase still reaches disk.
        host = TestServer.restart();
        assertEquals(3, stock(host, host.player("Jana"), 1));

        Files.writeString(file, "{broken");
        host = TestServer.restart();
        // With the main file unreadable, the restart falls back to the 4 from the earlier flush.
        assertEquals(4, stock(host, host.player("Jana"), 1));
    }

    @Test
    void stockIsSavedOverAFileCorruptedAfterLoading() throws Exception {
        Launcher host = TestServer.start();
        // This config is written after the server started, and setstock still finds the shop.
        Files.writeString(SHOPS.resolve("buy/test_corrupt.json"), config(entry("poke_ball", 1, 2)));
        host.run("op Kurt");
        Path file = host.server.getWorldPath(LevelResource.ROOT).resolve("CRCORE_SHOPS/test_corrupt.json");
        host.run("Kurt> /crshop setstock test_corrupt cobblemon:poke_ball 5");
        host.tick(600);
        host.run("Kurt> /crshop setstock test_corrupt cobblemon:poke_ball 4");
        // The file is damaged after it was loaded, and the next flush still writes 4 over it.
        Files.writeString(file, "{broken");
        host.tick(600);
        assertTrue(Files.readString(file).contains("\"buy:cobblemon:poke_ball\": 4"));
    }
}
