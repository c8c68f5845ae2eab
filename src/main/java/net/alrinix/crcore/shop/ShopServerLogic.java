/*
 * Runs the server side of NPC shop screens: it opens a shop for a player, answers client actions
 * on it, and carries out buy and sell transactions against the player's inventory and wallet. A
 * per-player Session records which NPC, mode and page the player is viewing. Each client action
 * must match a live session for the same NPC, and every action ends by sending a fresh
 * ShopStateS2C built from the configs reloaded for that call. Buy stock and per-player sell limits
 * are kept in world storage and flushed periodically from tick. A startup or reload audit also
 * reports buy/resell price pairs that would let players profit.
 */
package net.alrinix.crcore.shop;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.alrinix.crcore.config.CRCoreServerConfig;
import net.alrinix.crcore.config.CRCoreServerConfigManager;
import net.alrinix.crcore.currency.CurrencyType;
import net.alrinix.crcore.currency.WalletHistoryStorage;
import net.alrinix.crcore.currency.WalletService;
import net.alrinix.crcore.network.ShopPayloads;
import net.alrinix.crcore.network.WalletNet;
import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ShopServerLogic {

	// i18n keys for quick error messages
	private static final String KEY_SHOP_UNAVAILABLE = "crcore.shop.unavailable";
	/**
	 * Translation keys for the history lines written after a buy or a sell, filled with the item
	 * name and the item count.
	 */
	private static final String KEY_TX_BUY = "crcore.shop.history.buy";
	private static final String KEY_TX_SELL = "crcore.shop.history.sell";

    // Sell limit (per player, per item) - resets after a fixed real-time window.
    private static final String KEY_SELL_LIMIT = "crcore.shop.error.sell_limit";
    /**
     * Chosen over KEY_SELL_LIMIT when part of the limit is still left; it also receives the
     * remaining count.
     */
    private static final String KEY_SELL_LIMIT_PARTIAL = "crcore.shop.error.sell_limit_partial";

	/**
	 * Sentinel meaning "no limit". It is kept distinct from 0, which means sold out or limit
	 * reached, and it is returned whenever the configured stock or limit is zero or less.
	 */
	private static final int UNLIMITED_STOCK = -1;

	/**
	 * 600 ticks; at the standard 20 ticks per second the dirty stock, sell-limit and history
	 * stores are flushed about every 30 seconds.
	 */
	private static final int STORAGE_FLUSH_INTERVAL_TICKS = 20 * 30;

	/**
	 * A session with no client action for 60,000 ms (one minute) is treated as gone. Client
	 * actions are then ignored until a command opens the shop again.
	 */
	private static final long SESSION_TIMEOUT_MS = 60_000L;

	private ShopServerLogic() {}

	/**
	 * page holds either a ShopBuyConfig.Page or a ShopSellConfig.Page, depending on the mode
	 * passed to resolvePage. effectiveIndex counts only enabled pages, not the raw config list.
	 */
	private record PageData(Object page, int effectiveIndex, int enabledCount) {}

	/**
	 * Keyed by player UUID. A concurrent map is used because tick, closeSession and clearSessions
	 * touch it apart from the per-player action handling.
	 */
	private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

	/**
	 * Audit lookup key: the parsed, normalized item id plus currency, so buy and sell entries for
	 * the same item in the same currency meet.
	 */
	private record OfferKey(String itemId, ShopCurrency currency) {}

	/**
	 * One enabled buy entry found by the audit. page is 1-based for the report, price is per
	 * bundle, and bundleCount is already clamped to the item's max stack size.
	 */
	private record BuyOffer(String npcId, int page, int price, int bundleCount, int stock) {}

	private static final Logger LOGGER = LoggerFactory.getLogger("CRCoreShop");

    /**
     * Mutable view state for one player. pageIndex is an index into the enabled pages of the
     * current mode, and lastSeenMs is refreshed on each accepted client action.
     */
    private static final class Session {
        String npcId;
		ShopMode mode;
        int pageIndex;
		long lastSeenMs;

        Session(String npcId, ShopMode mode, int pageIndex) {
            this.npcId = npcId;
			this.mode = mode;
			this.pageIndex = pageIndex;
			this.lastSeenMs = System.currentTimeMillis();
        }
    }

	/**
	 * Entry point from a command. It is the only caller here that passes updateSession true, so it
	 * is the only path that creates a session or rebinds one to another NPC.
	 */
	public static void openFromCommand(ServerPlayer player, String npcId, ShopMode mode) {
		String safe = safeNpcId(npcId);
		openOrRefresh(player, safe, mode, 0, true, true);
	}

    /**
     * Validates the payload against the player's session and dispatches it. Actions for a
     * different NPC, or with no live session, are dropped silently and no error is sent.
     */
    public static void handle(ServerPlayer player, ShopPayloads.ShopActionC2S payload) {
		if (player == null || payload == null) return;

		String npcId = safeNpcId(payload.npcId());
		if (npcId.isEmpty()) return;

		// Protocol:
		// - OPEN is used as "sync/refresh current page" (server decides the actual mode/page)
		// - mode switching and paging are separate explicit actions
		ShopPayloads.Action action = payload.action() == null ? ShopPayloads.Action.OPEN : payload.action();

		Session session = SESSIONS.get(player.getUUID());
		long now = System.currentTimeMillis();
		// If the client is trying to interact but has no valid session for this NPC, ignore it.
		if (session == null || isExpired(session, now) || !session.npcId.equals(npcId)) {
			if (session != null && isExpired(session, now)) {
				// The two-argument remove only deletes the entry if it is still this same session
				// object, so a session created concurrently is not lost.
				SESSIONS.remove(player.getUUID(), session);
			}
			return;
		}

		// Keep session alive while user interacts.
		session.lastSeenMs = now;

		if (action == ShopPayloads.Action.OPEN) {
			// Mode and page come from the session and not from the payload, so a client cannot
			// jump to an arbitrary page with OPEN.
			openOrRefresh(player, session.npcId, session.mode, session.pageIndex, false, false);
			return;
		}

        // Other actions (previous/next/mode switch/confirm)
		switch (action) {
			case PAGE_PREV -> changePage(player, session, -1);
			case PAGE_NEXT -> changePage(player, session, +1);
			case SWITCH_MODE -> switchMode(player, session);
			// Middle click and confirm both buy or sell. The client quantity is forced into 1..64
			// by clampQty before it reaches confirmAction.
			case ITEM_MIDDLE_CLICK -> confirmAction(player, session, payload.slotIndex(), clampQty(payload.qty()));
			case CONFIRM -> confirmAction(player, session, payload.slotIndex(), clampQty(payload.qty()));
			default -> {
			}
		}
	}

	/**
	 * Loads both configs, resolves the page and optionally stores it in the session and sends the
	 * open packet before the state packet. On a config load failure or when no enabled page
	 * exists, it sends an unavailable error and leaves the session untouched.
	 */
	private static void openOrRefresh(ServerPlayer player, String npcId, ShopMode mode, int requestedPage, boolean updateSession, boolean sendOpenPacket) {
		// Some shops are buy-only; never allow switching to SELL for those.
		if (isBuyOnlyNpc(npcId) && mode == ShopMode.SELL) {
			mode = ShopMode.BUY;
			requestedPage = 0;
		}

		// Copies are needed because the compute lambda below can only capture effectively final
		// locals, and mode and requestedPage may have been reassigned above.
		final ShopMode fixedMode = mode;
		final int fixedRequestedPage = requestedPage;

		ShopBuyConfig buyCfg;
		ShopSellConfig sellCfg;
		try {
			buyCfg = ShopConfigManager.loadBuy(npcId);
			sellCfg = ShopConfigManager.loadSellForNpc(npcId);
		} catch (Throwable t) {
			LOGGER.error("[CRShop] Failed to load shop config npcId=" + npcId, t);
			sendUnavailable(player, npcId);
			return;
		}

		// The requested page is clamped by resolvePage, so a stale index after a config change
		// lands on the nearest valid page instead of failing.
		PageData pd = resolvePage(buyCfg, sellCfg, mode, requestedPage);
		if (pd.page == null) {
			sendUnavailable(player, npcId);
			return;
		}

		if (updateSession) {
			SESSIONS.compute(player.getUUID(), (id, s) -> {
				if (s == null) {
					return new Session(npcId, fixedMode, pd.effectiveIndex);
				}
				s.npcId = npcId;
				s.mode = fixedMode;
				s.pageIndex = pd.effectiveIndex;
				s.lastSeenMs = System.currentTimeMillis();
				return s;
			});
		}

		if (sendOpenPacket) {
			WalletNet.sendToClient(player, new ShopPayloads.ShopOpenS2C(npcId, mode, pd.effectiveIndex));
		}

		WalletNet.sendToClient(player, buildState(player, npcId, buyCfg, sellCfg, mode, pd.effectiveIndex));
	}

    private static void changePage(ServerPlayer player, Session session, int delta) {
		// Configs are reloaded on every action, so edits to the shop files take effect on the next
		// click.
		Loaded cfgs = loadOrUnavailable(player, session.npcId);
		if (cfgs == null) return;
		ShopBuyConfig buyCfg = cfgs.buy;
		ShopSellConfig sellCfg = cfgs.sell;
        // Stepping past either end is clamped by resolvePage. For example, PAGE_NEXT on the last
        // of 3 enabled pages asks for index 3 and stays at 2.
        int target = session.pageIndex + delta;
		PageData pd = resolvePage(buyCfg, sellCfg, session.mode, target);
		if (pd.page == null) {
			sendUnavailable(player, session.npcId);
			return;
		}

		session.pageIndex = pd.effectiveIndex;
		WalletNet.sendToClient(player, buildState(player, session.npcId, buyCfg, sellCfg, session.mode, session.pageIndex));
    }

	private static void switchMode(ServerPlayer player, Session session) {
		// Safety: don't allow mode switch for buy-only NPCs.
		if (isBuyOnlyNpc(session.npcId)) {
			// Keep it stable: always do BUY page 0.
			Loaded cfgs = loadOrUnavailable(player, session.npcId);
			if (cfgs == null) return;
			session.pageIndex = 0;
			WalletNet.sendToClient(player, buildState(player, session.npcId, cfgs.buy, cfgs.sell, ShopMode.BUY, 0));
			return;
		}

		Loaded cfgs = loadOrUnavailable(player, session.npcId);
		if (cfgs == null) return;
		ShopBuyConfig buyCfg = cfgs.buy;
		ShopSellConfig sellCfg = cfgs.sell;
		// The mode is flipped before the page is checked. If the new mode has no enabled page, the
		// session keeps the new mode, the client gets the unavailable error, and later actions
		// work against that mode.
		session.mode = (session.mode == ShopMode.SELL) ? ShopMode.BUY : ShopMode.SELL;

		// Always prepare first page of the new mode.
		session.pageIndex = 0;
		PageData pd = resolvePage(buyCfg, sellCfg, session.mode, 0);
		if (pd.page == null) {
			sendUnavailable(player, session.npcId);
			return;
		}
		session.pageIndex = pd.effectiveIndex;
		WalletNet.sendToClient(player, buildState(player, session.npcId, buyCfg, sellCfg, session.mode, session.pageIndex));
	}

		/**
		 * Maps a slot back to its config entry on the session's current page and runs the buy or
		 * sell. A state refresh is sent afterwards whether or not the transaction succeeded, so
		 * the client's stock and limit numbers stay current.
		 */
		private static void confirmAction(ServerPlayer player, Session session, int slotIndex, int qty) {
        // Require exact slot (no fallback)
        if (slotIndex < 0 || slotIndex >= 27) return;

        if (qty <= 0) {
            return;
        }

			Loaded cfgs = loadOrUnavailable(player, session.npcId);
			if (cfgs == null) return;
			ShopBuyConfig buyCfg = cfgs.buy;
			ShopSellConfig sellCfg = cfgs.sell;

		PageData pd = resolvePage(buyCfg, sellCfg, session.mode, session.pageIndex);
		if (pd.page == null) {
			sendUnavailable(player, session.npcId);
			return;
		}

        if (session.mode == ShopMode.BUY) {
			// Slot numbering here must skip exactly the same entries as buildState, which are null
			// entries, blank ids and unresolvable items. Otherwise a click would act on a
			// different item than the one shown.
			ShopBuyConfig.Entry entry = buyEntryForSlot(session.npcId, (ShopBuyConfig.Page) pd.page, slotIndex);
            if (entry == null) {
                return;
            }

			Item item = resolveShopItem(entry.item);
			if (item == null) return;

			boolean ok = handleBuy(player, session, entry, item, qty);
			if (ok) {
					// TX_OK is sent only on success; failures have already told the player why
					// through a system message or returned quietly.
					WalletNet.sendToClient(player, new ShopPayloads.ShopFeedbackS2C(session.npcId, ShopPayloads.Feedback.TX_OK));
			}
        } else {
			ShopSellConfig.Entry entry = sellEntryForSlot((ShopSellConfig.Page) pd.page, slotIndex);
            if (entry == null) {
                return;
            }

			Item item = resolveShopItem(entry.item);
			if (item == null) return;

			boolean ok = handleSell(player, session, entry, item, qty);
			if (ok) {
					WalletNet.sendToClient(player, new ShopPayloads.ShopFeedbackS2C(session.npcId, ShopPayloads.Feedback.TX_OK));
			}
		}

		// refresh
		WalletNet.sendToClient(player, buildState(player, session.npcId, buyCfg, sellCfg, session.mode, session.pageIndex));
	}

	private static ShopBuyConfig.Entry buyEntryForSlot(ShopBuyConfig.Page page, int slotIndex) {
		return buyEntryForSlot("", page, slotIndex);
	}

	/**
	 * Buys qty bundles of the entry. entry.price is charged per bundle, so the total is price ×
	 * qty, and each bundle holds bundleCount items. Checks run in this order: overflow, price,
	 * stock, inventory room, funds. Only after all of them pass are items delivered and payment
	 * taken.
	 */
	private static boolean handleBuy(ServerPlayer player, Session session, ShopBuyConfig.Entry entry, Item item, int qty) {
		int unit = Math.max(0, entry.price);
		// The configured count is clamped to 1..max stack size. For example, count 100 of a
		// 64-stack item gives bundles of 64, and count 0 gives bundles of 1.
		int bundleCount = Math.max(1, Math.min(entry.count, item.getDefaultInstance().getMaxStackSize()));
		int totalItems = ShopTransactionChecks.totalItemCount(bundleCount, qty);
		// totalItemCount is taken to signal overflow with a negative value, and such a request is
		// refused before anything changes.
		if (totalItems < 0) {
			LOGGER.warn("[CRShop] Refusing overflowing item count bundleCount={} qty={} item={}", bundleCount, qty, entry.item);
			return false;
		}
		if (unit <= 0) return false;

		ShopCurrency sc = entry.currency == null ? ShopCurrency.REALMS : entry.currency;
		CurrencyType ct = (sc == ShopCurrency.CORRUPTED) ? CurrencyType.CORRUPTED : CurrencyType.REALMS;

		long total = (long) unit * (long) qty;
		if (total <= 0) return false;

		// Stock (buy only)
		int remainingStock = getBuyEffectiveStock(player, session.npcId, entry.item, entry.stock);
		if (remainingStock != UNLIMITED_STOCK && remainingStock < qty) {
			player.sendSystemMessage(Component.translatable("crcore.shop.error.stock"));
			return false;
		}

        // Inventory space check (must have room for the total delivered amount)
        if (!canFitMain(player.getInventory(), new ItemStack(item, 1), totalItems)) {
            player.sendSystemMessage(Component.translatable("crcore.shop.error.inventory_full"));
            return false;
        }

		// Funds check (combined wallet + inventory coins)
		Item coinItem = coinItem(ct);
		int invCoins = countItem(player.getInventory(), coinItem);
		long wallet = WalletService.get(player, ct);
		long funds = invCoins + wallet;
		if (funds < total) {
			player.sendSystemMessage(Component.translatable("crcore.shop.error.funds"));
			return false;
		}

		// Inventory coins are spent first and the wallet covers the rest. For example, 20 coin
		// items and a total of 30 gives invPaid 20 and walletPaid 10.
		int invPaid = (int) Math.min((long) invCoins, total);
		long walletPaid = total - invPaid;

		// Apply transaction with rollback. Items are delivered before coins are taken.
		Inventory inventory = player.getInventory();
		// This snapshot of every slot is the rollback point for both a short delivery and a
		// payment that throws.
		List<ItemStack> inventoryBefore = snapshotInventory(inventory);
		long walletBefore = wallet;

		// Items go in before coins are taken out, so coin stacks removed below cannot free room
		// that the delivery counted on.
		int delivered = giveItem(inventory, item, totalItems);
		if (delivered != totalItems) {
			restoreInventory(inventory, inventoryBefore);
			LOGGER.error("[CRShop] Rolled back partial delivery player={} item={} expected={} delivered={}",
				player.getUUID(), entry.item, totalItems, delivered);
			return false;
		}

		try {
			if (invPaid > 0) removeItem(inventory, coinItem, invPaid);
			// The wallet is set from the balance read before delivery rather than adjusted
			// relatively. The catch below restores that same value.
			if (walletPaid > 0) WalletService.set(player, ct, walletBefore - walletPaid);
		} catch (Throwable t) {
			restoreInventory(inventory, inventoryBefore);
			WalletService.set(player, ct, walletBefore);
			LOGGER.error("[CRShop] Rolled back failed payment player={} item={}", player.getUUID(), entry.item, t);
			return false;
		}

		// Decrement stock (limited items only)
		if (entry.stock > 0) {
			decrementBuyStock(player, session.npcId, entry.item, qty, entry.stock);
		}

		// History
		String stamp = WalletHistoryStorage.nowStamp();
		String storeLine = Component.translatable("crcore.shop.history.store", stamp).getString();
		String actionLine = Component.translatable(KEY_TX_BUY, item.getDescription().getString(), totalItems).getString();
		String paidLine = Component.translatable("crcore.shop.history.paid", invPaid, walletPaid, ct == CurrencyType.CORRUPTED ? "CRC" : "RC").getString();
		WalletHistoryStorage.addPayment(player, storeLine, actionLine, paidLine);

		// The balance shown is re-read after payment, so it reflects the wallet only, not coins
		// held as items.
		long newBal = WalletService.get(player, ct);
		Component msg = Component.translatable(
			"crcore.shop.actionbar.buy",
			Component.literal("-" + total).withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
			Component.translatable(ct == CurrencyType.CORRUPTED ? "crcore.currency.corrupted" : "crcore.currency.realms")
				.withStyle(ct == CurrencyType.CORRUPTED ? ChatFormatting.DARK_PURPLE : ChatFormatting.GOLD),
			Component.literal(String.valueOf(newBal)).withStyle(ChatFormatting.RED)
		);
		player.displayClientMessage(msg, true);
		return true;
	}

	/**
	 * Sells qty single items at entry.price each, so the total is price × qty. It checks the
	 * per-player sell limit, then that the player holds enough of the item, and then removes the
	 * items and credits the wallet.
	 */
	private static boolean handleSell(ServerPlayer player, Session session, ShopSellConfig.Entry entry, Item item, int qty) {
		int unit = Math.max(0, entry.price);
		if (unit <= 0) return false;

		ShopCurrency sc = entry.currency == null ? ShopCurrency.REALMS : entry.currency;
		CurrencyType ct = (sc == ShopCurrency.CORRUPTED) ? CurrencyType.CORRUPTED : CurrencyType.REALMS;

		long total = (long) unit * (long) qty;
		if (total <= 0) return false;

		// Check per-item sell limit for this window.
		int remainingStock = getSellRemainingLimit(player, entry.item, entry.stock);
		if (remainingStock != UNLIMITED_STOCK && remainingStock < qty) {
			if (remainingStock <= 0) {
				player.sendSystemMessage(Component.translatable(KEY_SELL_LIMIT, formatRemainingSellTime(player, entry.item, entry.stock)));
			} else {
				player.sendSystemMessage(Component.translatable(KEY_SELL_LIMIT_PARTIAL, remainingStock, formatRemainingSellTime(player, entry.item, entry.stock)));
			}
			return false;
		}

		// Check items
		if (countItem(player.getInventory(), item) < qty) {
			player.sendSystemMessage(Component.translatable("crcore.shop.error.missing_items"));
			return false;
		}

		// Apply
		removeItem(player.getInventory(), item, qty);
		WalletService.add(player, ct, total);

		// Increment sell limit counter for this item (limited items only)
		if (entry.stock > 0) {
			// The sold count is recorded only for limited entries, the same ones
			// getSellRemainingLimit checks.
			recordSoldItems(player, entry.item, qty, entry.stock);
		}

		// History
		String stamp = WalletHistoryStorage.nowStamp();
		String storeLine = Component.translatable("crcore.shop.history.store", stamp).getString();
		String actionLine = Component.translatable(KEY_TX_SELL, item.getDescription().getString(), qty).getString();
		String paidLine = Component.translatable("crcore.shop.history.earned", total, ct == CurrencyType.CORRUPTED ? "CRC" : "RC").getString();
		WalletHistoryStorage.addPayment(player, storeLine, actionLine, paidLine);

		long newBal = WalletService.get(player, ct);
		Component msg = Component.translatable(
			"crcore.shop.actionbar.sell",
			Component.literal("+" + total).withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD),
			Component.translatable(ct == CurrencyType.CORRUPTED ? "crcore.currency.corrupted" : "crcore.currency.realms")
				.withStyle(ct == CurrencyType.CORRUPTED ? ChatFormatting.DARK_PURPLE : ChatFormatting.GOLD),
			Component.literal(String.valueOf(newBal)).withStyle(ChatFormatting.GREEN)
		);
		player.displayClientMessage(msg, true);
		return true;
    }

    // --- Helpers ---

	private record Loaded(ShopBuyConfig buy, ShopSellConfig sell) {}

	/**
	 * Loads both configs for an NPC. On any failure it sends the unavailable error and returns
	 * null, and every caller stops on null.
	 */
	private static Loaded loadOrUnavailable(ServerPlayer player, String npcId) {
		try {
			ShopBuyConfig buy = ShopConfigManager.loadBuy(npcId);
			ShopSellConfig sell = ShopConfigManager.loadSellForNpc(npcId);
			return new Loaded(buy, sell);
		} catch (Throwable t) {
			sendUnavailable(player, npcId);
			return null;
		}
	}

    /**
     * Builds the 27-slot view of one page. Slots are filled in config order, skipping null
     * entries, blank ids and unknown items, and any slots left over stay empty. canSwitch is true
     * only for NPCs that are not buy-only and whose other mode has an enabled page.
     */
    private static ShopPayloads.ShopStateS2C buildState(ServerPlayer viewer, String npcId, ShopBuyConfig buyCfg, ShopSellConfig sellCfg, ShopMode mode, int pageIndex) {
		PageData pd = resolvePage(buyCfg, sellCfg, mode, pageIndex);

        ShopPayloads.SlotView[] slots = new ShopPayloads.SlotView[27];
        for (int i = 0; i < 27; i++) {
            slots[i] = ShopPayloads.SlotView.empty();
        }

        if (pd.page != null) {
			int slot = 0;
			int placed = 0;
			int maxPlace = 27;

			if (mode == ShopMode.BUY) {
				ShopBuyConfig.Page page = (ShopBuyConfig.Page) pd.page;
				if (page.items != null) {
					for (ShopBuyConfig.Entry e : page.items) {
						if (e == null) continue;
						if (placed >= maxPlace) break;
						if (e.item == null || e.item.isBlank()) continue;
						Item item = resolveShopItem(e.item);
						if (item == null) continue;
						// Buy slots show the remaining stock in bundles, or UNLIMITED_STOCK.
						int stock = getBuyEffectiveStock(viewer, npcId, e.item, e.stock);
						int bundleCount = Math.max(1, Math.min(e.count, item.getDefaultInstance().getMaxStackSize()));
						slots[slot] = new ShopPayloads.SlotView(true, e.item, bundleCount, e.price, e.currency, stock);
						slot++;
						placed++;
					}
				}
			} else {
				// For SELL, the config count is ignored and each slot shows a single item.
				ShopSellConfig.Page page = (ShopSellConfig.Page) pd.page;
				if (page.items != null) {
					for (ShopSellConfig.Entry e : page.items) {
						if (e == null) continue;
						if (slot >= 27) break;
						if (e.item == null || e.item.isBlank()) continue;
						Item item = resolveShopItem(e.item);
						if (item == null) continue;
						// Sell slots show this viewer's remaining sell allowance rather than shop
						// stock.
						int stock = getSellRemainingLimit(viewer, e.item, e.stock);
						slots[slot] = new ShopPayloads.SlotView(true, e.item, 1, e.price, e.currency, stock);
						slot++;
					}
				}
			}
		}

		boolean canSwitch;
		if (isBuyOnlyNpc(npcId)) {
			canSwitch = false; // buy-only: never allow switching to SELL page
		} else {
			// Allow only if the OTHER mode has at least one enabled page.
			canSwitch = resolvePage(buyCfg, sellCfg, (mode == ShopMode.SELL) ? ShopMode.BUY : ShopMode.SELL, 0).page != null;
		}

        return new ShopPayloads.ShopStateS2C(npcId, mode, pd.effectiveIndex, pd.enabledCount, canSwitch, slots);
	}

	/**
	 * Keeps only non-null, enabled pages of the chosen mode and clamps the request into their
	 * range. For example, with 3 enabled pages, request 5 gives index 2 and request -1 gives 0.
	 * With no config, no page list or no enabled page, it returns a null page and a count of 0.
	 */
	private static PageData resolvePage(ShopBuyConfig buyCfg, ShopSellConfig sellCfg, ShopMode mode, int requestedPage) {
		if (mode == ShopMode.BUY) {
			List<ShopBuyConfig.Page> pages = buyCfg == null ? null : buyCfg.pages;
			if (pages == null) {
				return new PageData(null, 0, 0);
			}
			List<ShopBuyConfig.Page> enabled = new ArrayList<>();
			for (ShopBuyConfig.Page p : pages) {
				if (p != null && p.enabled) {
					enabled.add(p);
				}
			}
			if (enabled.isEmpty()) {
				return new PageData(null, 0, 0);
			}
			int idx = Math.min(Math.max(requestedPage, 0), enabled.size() - 1);
			return new PageData(enabled.get(idx), idx, enabled.size());
		}

		List<ShopSellConfig.Page> pages = sellCfg == null ? null : sellCfg.pages;
		if (pages == null) {
			return new PageData(null, 0, 0);
		}
		List<ShopSellConfig.Page> enabled = new ArrayList<>();
		for (ShopSellConfig.Page p : pages) {
			if (p != null && p.enabled) {
				enabled.add(p);
			}
		}
		if (enabled.isEmpty()) {
			return new PageData(null, 0, 0);
		}
		int idx = Math.min(Math.max(requestedPage, 0), enabled.size() - 1);
		return new PageData(enabled.get(idx), idx, enabled.size());
	}

	private static ShopBuyConfig.Entry buyEntryForSlot(String npcId, ShopBuyConfig.Page page, int slotIndex) {
		if (page == null || page.items == null) return null;

		int slot = 0;
		for (ShopBuyConfig.Entry e : page.items) {
			if (e == null || e.item == null || e.item.isBlank()) continue;
			Item item = resolveShopItem(e.item);
			if (item == null) continue;
			if (slot == slotIndex) {
				return e;
			}
			slot++;
			if (slot >= 27) break;
		}

		return null;
	}

	/**
	 * Walks the page with the same skip rules as buildState's SELL branch, so slotIndex counts
	 * only the visible entries. It returns null past the 27th visible entry or when the slot is
	 * empty.
	 */
	private static ShopSellConfig.Entry sellEntryForSlot(ShopSellConfig.Page page, int slotIndex) {
		if (page == null || page.items == null) return null;

		int slot = 0;
		for (ShopSellConfig.Entry e : page.items) {
			if (e == null || e.item == null || e.item.isBlank()) continue;
			Item item = resolveShopItem(e.item);
			if (item == null) continue;
			if (slot == slotIndex) {
				return e;
			}
			slot++;
			if (slot >= 27) break;
		}
		return null;
    }

    /**
     * Forces a client quantity into 1..64; for example, 0 becomes 1 and 100 becomes 64.
     */
    private static int clampQty(int qty) {
        if (qty <= 0) {
            return 1;
        }
        if (qty > 64) {
            return 64;
        }
        return qty;
    }

    // These vendors never support SELL.
	private static boolean isBuyOnlyNpc(String npcId) {
		return npcId.equals("apricorn_artisan")
			|| npcId.equals("berry_merchant")
			|| npcId.equals("battle_item_merchant")
			|| npcId.equals("industrial_merchant")
			|| npcId.equals("bike_vendor")
			|| npcId.equals("germain_safari_vendor")
			|| npcId.equals("dr_voss");
    }

	/**
	 * Reports price pairs where buying a bundle from one NPC and selling its items back earns more
	 * than the bundle cost in the same currency. Results go to the log and to online players with
	 * permission level 2 or higher. A config that fails to load is logged and skipped, so the
	 * audit still covers the rest.
	 */
	public static void validateBuySellArbitrage(MinecraftServer server) {
		if (server == null) return;

		List<String> npcIds;
		try {
			npcIds = ShopConfigManager.listConfiguredBuyNpcIds();
		} catch (Exception e) {
			LOGGER.error("[CRShop] Could not enumerate NPC buy shop configs for the arbitrage audit", e);
			return;
		}

		// Insertion order is kept so findings come out in NPC and page order.
		Map<OfferKey, List<BuyOffer>> buyOffers = new LinkedHashMap<>();
		for (String npcId : npcIds) {
			ShopBuyConfig config;
			try {
				config = ShopConfigManager.loadBuy(npcId);
			} catch (Exception e) {
				LOGGER.error("[CRShop] Could not read buy shop config for NPC {} during the arbitrage audit", npcId, e);
				continue;
			}
			if (config.pages == null) continue;

			for (int pageIndex = 0; pageIndex < config.pages.size(); pageIndex++) {
				ShopBuyConfig.Page page = config.pages.get(pageIndex);
				if (page == null || !page.enabled || page.items == null) continue;
				for (ShopBuyConfig.Entry entry : page.items) {
					if (entry == null || entry.price <= 0) continue;
					Item item = resolveShopItem(entry.item);
					if (item == null) continue;
					ResourceLocation itemId = ResourceLocation.tryParse(entry.item.trim());
					if (itemId == null) continue;
					int bundleCount = Math.max(1, Math.min(entry.count, item.getDefaultInstance().getMaxStackSize()));
					ShopCurrency currency = entry.currency == null ? ShopCurrency.REALMS : entry.currency;
					OfferKey key = new OfferKey(itemId.toString(), currency);
					buyOffers.computeIfAbsent(key, ignored -> new ArrayList<>())
						.add(new BuyOffer(npcId, pageIndex + 1, entry.price, bundleCount, entry.stock));
				}
			}
		}

		// NPCs that share one sell config source are grouped, so each catalog is loaded once and
		// reported with every NPC that uses it.
		Map<String, List<String>> sellNpcsByConfig = new LinkedHashMap<>();
		for (String npcId : npcIds) {
			if (isBuyOnlyNpc(npcId)) continue;
			sellNpcsByConfig.computeIfAbsent(ShopConfigManager.sellConfigSourceKey(npcId), ignored -> new ArrayList<>()).add(npcId);
		}

		List<String> findings = new ArrayList<>();
		int sellCatalogCount = 0;
		for (List<String> sellerNpcs : sellNpcsByConfig.values()) {
			if (sellerNpcs.isEmpty()) continue;
			ShopSellConfig config;
			try {
				config = ShopConfigManager.loadSellForNpc(sellerNpcs.get(0));
			} catch (Exception e) {
				LOGGER.error("[CRShop] Could not read sell shop config shared by NPCs {} during the arbitrage audit", String.join(", ", sellerNpcs), e);
				continue;
			}
			sellCatalogCount++;
			if (config.pages == null) continue;

			for (int pageIndex = 0; pageIndex < config.pages.size(); pageIndex++) {
				ShopSellConfig.Page page = config.pages.get(pageIndex);
				if (page == null || !page.enabled || page.items == null) continue;
				for (ShopSellConfig.Entry entry : page.items) {
					if (entry == null || entry.price <= 0) continue;
					Item item = resolveShopItem(entry.item);
					if (item == null) continue;
					ResourceLocation itemId = ResourceLocation.tryParse(entry.item.trim());
					if (itemId == null) continue;
					ShopCurrency currency = entry.currency == null ? ShopCurrency.REALMS : entry.currency;
					List<BuyOffer> matchingBuys = buyOffers.get(new OfferKey(itemId.toString(), currency));
					if (matchingBuys == null) continue;

					for (BuyOffer buy : matchingBuys) {
						// Example: a sell price of 3 per item and a 16-item bundle give a resale
						// value of 48. Against a bundle price of 40 that is a margin of 8, so it
						// is reported; a margin of 0 or less is not.
						long resaleValue = (long) entry.price * buy.bundleCount();
						long margin = resaleValue - buy.price();
						if (margin <= 0L) continue;
						findings.add(String.format(Locale.ROOT,
							"[CRShop] Profitable buy/resell route: buy NPC=%s page=%d for %d %s per bundle of %d -> sell NPC(s)=%s page=%d for %d %s/item; margin=%d %s per bundle; buy stock=%s; sell limit=%s",
							buy.npcId(),
							buy.page(),
							buy.price(),
							currencyCode(currency),
							buy.bundleCount(),
							String.join(", ", sellerNpcs),
							pageIndex + 1,
							entry.price,
							currencyCode(currency),
							margin,
							currencyCode(currency),
							stockLabel(buy.stock()),
							stockLabel(entry.stock)));
					}
				}
			}
		}

		if (findings.isEmpty()) {
			LOGGER.info("[CRShop] Buy/resell audit complete: no profitable routes across {} NPC buy shops and {} sell catalogs",
				npcIds.size(), sellCatalogCount);
			return;
		}

		String summary = "[CRShop] Found " + findings.size() + " profitable buy/resell route(s) across NPC shops.";
		LOGGER.warn(summary);
		for (String finding : findings) {
			LOGGER.warn(finding);
		}
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!player.hasPermissions(2)) continue;
			player.sendSystemMessage(Component.literal(summary).withStyle(ChatFormatting.RED));
			for (String finding : findings) {
				player.sendSystemMessage(Component.literal(finding).withStyle(ChatFormatting.YELLOW));
			}
		}
	}

	private static String currencyCode(ShopCurrency currency) {
		return currency == ShopCurrency.CORRUPTED ? "CRC" : "RC";
	}

	/**
	 * Zero or less reads as unlimited, matching how both buy stock and sell limits treat the
	 * config value.
	 */
	private static String stockLabel(int stock) {
		return stock <= 0 ? "unlimited" : String.valueOf(stock);
    }

	/**
	 * Trims, cuts to 64 characters, then drops everything but letters, digits, underscore and
	 * hyphen. For example, "  my npc!  " becomes "mynpc". An all-invalid id becomes empty and
	 * handle ignores it.
	 */
	private static String safeNpcId(String npcId) {
		if (npcId == null) {
			return "";
		}
		String s = npcId.trim();
		if (s.length() > 64) {
			s = s.substring(0, 64);
		}
		return s.replaceAll("[^a-zA-Z0-9_\\-]", "");
	}

	private static void sendUnavailable(ServerPlayer player, String npcId) {
		WalletNet.sendToClient(player, new ShopPayloads.ShopErrorS2C(npcId, KEY_SHOP_UNAVAILABLE));
	}

	/**
	 * Looks up the coin item for each currency from the item registry, so inventory coins can be
	 * counted and removed alongside the wallet.
	 */
	private static Item coinItem(CurrencyType type) {
		ResourceLocation id = switch (type) {
			case REALMS -> ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "realms_coin");
			case CORRUPTED -> ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "corrupted_realms_coin");
		};
		return BuiltInRegistries.ITEM.get(id);
	}

	/**
	 * Sums every slot the inventory reports, not only the 36 main slots that canFitMain checks.
	 */
	private static int countItem(Inventory inv, Item item) {
		if (inv == null || item == null) return 0;
		int total = 0;
		for (int i = 0; i < inv.getContainerSize(); i++) {
			ItemStack s = inv.getItem(i);
			if (!s.isEmpty() && s.getItem() == item) {
				total += s.getCount();
			}
		}
		return total;
	}

	/**
	 * Takes from matching slots in slot order until amount is met. If fewer exist it removes what
	 * is there, so callers check countItem first.
	 */
	private static void removeItem(Inventory inv, Item item, int amount) {
		if (inv == null || item == null || amount <= 0) return;
		int left = amount;
		for (int i = 0; i < inv.getContainerSize(); i++) {
			ItemStack s = inv.getItem(i);
			if (s.isEmpty() || s.getItem() != item) continue;
			int take = Math.min(left, s.getCount());
			s.shrink(take);
			left -= take;
			if (s.getCount() <= 0) {
				inv.setItem(i, ItemStack.EMPTY);
			}
			if (left <= 0) break;
		}
		inv.setChanged();
	}

	private static boolean canFit(Inventory inv, ItemStack stack, int qty) {
		if (inv == null || stack == null || stack.isEmpty()) return false;
		int left = qty;
		// Prefer simulation without mutation: emulate inserting into slots.
		for (int i = 0; i < inv.getContainerSize(); i++) {
			ItemStack s = inv.getItem(i);
			if (s.isEmpty()) {
				left -= Math.min(stack.getMaxStackSize(), left);
			} else if (ItemStack.isSameItemSameComponents(s, stack)) {
				int space = Math.max(0, s.getMaxStackSize() - s.getCount());
				if (space > 0) {
					left -= Math.min(space, left);
				}
			}
			if (left <= 0) return true;
		}
		return left <= 0;
	}

	/**
	 * Inserts in chunks of at most one stack and relies on Inventory.add shrinking the passed
	 * stack by what it stored. It stops when nothing more fits or a chunk is only partly stored,
	 * and returns the number actually delivered.
	 */
	private static int giveItem(Inventory inv, Item item, int qty) {
		int left = qty;
		while (left > 0) {
			int step = Math.min(item.getDefaultInstance().getMaxStackSize(), left);
			ItemStack stack = new ItemStack(item, step);
			inv.add(stack);
			int added = step - stack.getCount();
			if (added <= 0) break;
			left -= added;
			if (!stack.isEmpty()) break;
		}
		inv.setChanged();
		return qty - left;
	}

	/**
	 * Each slot is copied, so later changes to the live stacks do not alter the snapshot.
	 */
	private static List<ItemStack> snapshotInventory(Inventory inv) {
		List<ItemStack> snapshot = new ArrayList<>(inv.getContainerSize());
		for (int i = 0; i < inv.getContainerSize(); i++) {
			snapshot.add(inv.getItem(i).copy());
		}
		return snapshot;
	}

	/**
	 * Writes a fresh copy back into each slot, so the snapshot can be reused if a second restore
	 * is needed.
	 */
	private static void restoreInventory(Inventory inv, List<ItemStack> snapshot) {
		int size = Math.min(inv.getContainerSize(), snapshot.size());
		for (int i = 0; i < size; i++) {
			inv.setItem(i, snapshot.get(i).copy());
		}
		inv.setChanged();
	}

	/**
	 * Returns null for blank, unparsable or unregistered ids and for any id ShopTransactionChecks
	 * rejects. Every caller treats null as "skip this entry".
	 */
	private static Item resolveShopItem(String rawId) {
		if (rawId == null || rawId.isBlank()) return null;
		ResourceLocation id = ResourceLocation.tryParse(rawId.trim());
		boolean registered = id != null && BuiltInRegistries.ITEM.containsKey(id);
		if (!ShopTransactionChecks.isUsableRegistryItem(id == null ? null : id.toString(), registered)) return null;
		return BuiltInRegistries.ITEM.get(id);
	}

	private static Path worldRoot(ServerPlayer player) {
		return player.server.getWorldPath(LevelResource.ROOT);
	}

	/**
	 * Stock entries are stored per NPC under a "buy:" prefix on the raw config item id.
	 */
	private static String buyStockKey(String itemId) {
		return "buy:" + itemId;
	}

	/**
	 * Returns remaining bundles for a limited entry: the stored count if present and otherwise the
	 * configured stock, never below 0. If the stock store reports itself unavailable it returns 0,
	 * which blocks the purchase.
	 */
	private static int getBuyEffectiveStock(ServerPlayer viewer, String npcId, String itemId, int defaultStock) {
		if (defaultStock <= 0) return UNLIMITED_STOCK;

		// Fail closed on storage errors to avoid infinite stock.
		Map<String, Integer> map = ShopStockStorage.load(worldRoot(viewer), npcId);
		// The load happens before the availability check, which is what gives the store its chance
		// to report a failed read.
		if (!ShopStockStorage.isAvailable(worldRoot(viewer), npcId)) return 0;

		String key = buyStockKey(itemId);
		Integer cur = map.get(key);
		if (cur == null) {
			return defaultStock;
		}
		return Math.max(0, cur);
	}

	/**
	 * Lowers the stored count by delta, starting from the configured stock if nothing is stored
	 * and stopping at 0. A save failure is only logged, and the completed purchase stands.
	 */
	private static void decrementBuyStock(ServerPlayer viewer, String npcId, String itemId, int delta, int defaultStock) {
		if (delta <= 0) return;
		if (defaultStock <= 0) return; // unlimited

		Path root = worldRoot(viewer);
		Map<String, Integer> map = ShopStockStorage.load(root, npcId);
		String key = buyStockKey(itemId);
		int cur = map.getOrDefault(key, defaultStock);
		int next = Math.max(0, cur - delta);
		map.put(key, next);

		try {
			ShopStockStorage.save(root, npcId, map);
		} catch (Exception e) {
			LOGGER.error("[CRShop] Failed to mark stock dirty npcId={} itemId={}", npcId, itemId, e);
		}
	}

	/**
	 * Called every server tick. It drops expired sessions and flushes storage on every 600th tick.
	 */
	public static void tick(MinecraftServer server) {
		if (server == null) {
			return;
		}

		long now = System.currentTimeMillis();
		SESSIONS.entrySet().removeIf(entry -> isExpired(entry.getValue(), now));

		if (server.getTickCount() % STORAGE_FLUSH_INTERVAL_TICKS == 0) {
			flushStorage();
		}
	}

	/**
	 * Drops the session without sending anything, so any later client action for it is ignored.
	 */
	public static void closeSession(UUID playerId) {
		if (playerId != null) {
			SESSIONS.remove(playerId);
		}
	}

	public static void clearSessions() {
		SESSIONS.clear();
	}

	/**
	 * A null session counts as expired, so callers can test a map lookup directly.
	 */
	private static boolean isExpired(Session session, long now) {
		return session == null || now - session.lastSeenMs >= SESSION_TIMEOUT_MS;
	}

	public static void flushStorage() {
		ShopStockStorage.flushDirty();
		ShopSellLimitStorage.flushDirty();
		WalletHistoryStorage.flushDirty();
	}

	/**
	 * Returns how many more items this player may sell within the current window. For example, a
	 * limit of 64 with 50 sold gives 14. A missing or expired window gives the full limit, and an
	 * unavailable store gives 0.
	 */
	private static int getSellRemainingLimit(ServerPlayer player, String itemId, int defaultLimit) {
		if (defaultLimit <= 0) {
			return UNLIMITED_STOCK;
		}

		long now = System.currentTimeMillis();
		long windowMs = getSellResetWindowMs();

		Map<String, ShopSellLimitStorage.WindowData> map = ShopSellLimitStorage.load(worldRoot(player));
		if (!ShopSellLimitStorage.isAvailable(worldRoot(player))) {
			return 0;
		}
		String key = sellLimitKey(player.getUUID(), itemId);
		ShopSellLimitStorage.WindowData data = map.get(key);
		if (data == null || isWindowExpired(data, now, windowMs)) {
			return defaultLimit;
		}
		return Math.max(0, defaultLimit - Math.max(0, data.sold));
	}

	/**
	 * Starts a new window at now when none exists or the old one has expired, then adds qty. A
	 * save failure is only logged.
	 */
	private static void recordSoldItems(ServerPlayer player, String itemId, int qty, int defaultLimit) {
		if (qty <= 0 || defaultLimit <= 0) return;

		long now = System.currentTimeMillis();
		long windowMs = getSellResetWindowMs();
		Path root = worldRoot(player);
		Map<String, ShopSellLimitStorage.WindowData> map = ShopSellLimitStorage.load(root);
		String key = sellLimitKey(player.getUUID(), itemId);
		ShopSellLimitStorage.WindowData data = map.get(key);

		if (data == null || isWindowExpired(data, now, windowMs)) {
			data = new ShopSellLimitStorage.WindowData();
			data.windowStartMs = now;
			data.sold = 0;
		}

		data.sold = Math.max(0, data.sold) + qty;
		map.put(key, data);

		try {
			ShopSellLimitStorage.save(root, map);
		} catch (Exception e) {
			LOGGER.error("[CRShop] Failed to mark sell limits dirty player={} itemId={}", player.getUUID(), itemId, e);
		}
	}

	private static boolean isWindowExpired(ShopSellLimitStorage.WindowData data, long now, long windowMs) {
		// A start time of 0 or less counts as expired, so a record without a valid start resets
		// the window.
		return data == null || data.windowStartMs <= 0 || now - data.windowStartMs >= windowMs;
	}

	/**
	 * Sell limits are per player and per raw item id, joined with "|".
	 */
	private static String sellLimitKey(UUID playerId, String itemId) {
		return playerId + "|" + itemId;
	}

	/**
	 * Time until the player's sell window resets, rounded up to whole minutes. For example, 90,000
	 * ms left gives (90,000 + 59,999) / 60,000 = 2, so "2 min", and 125 minutes gives "2 h 5 min".
	 * With no active window it returns "1 min".
	 */
	private static String formatRemainingSellTime(ServerPlayer player, String itemId, int defaultLimit) {
		if (defaultLimit <= 0) {
			return getSellResetHours() + " h";
		}

		long now = System.currentTimeMillis();
		long windowMs = getSellResetWindowMs();
		Map<String, ShopSellLimitStorage.WindowData> map = ShopSellLimitStorage.load(worldRoot(player));
		ShopSellLimitStorage.WindowData data = map.get(sellLimitKey(player.getUUID(), itemId));
		if (data == null || isWindowExpired(data, now, windowMs)) {
			return "1 min";
		}

		long remainingMs = Math.max(0L, (data.windowStartMs + windowMs) - now);
		long totalMinutes = Math.max(1L, (remainingMs + 59_999L) / 60_000L);
		if (totalMinutes < 60L) {
			return totalMinutes + " min";
		}

		long hours = totalMinutes / 60L;
		long minutes = totalMinutes % 60L;
		if (minutes == 0L) {
			return hours + " h";
		}
		return hours + " h " + minutes + " min";
	}

	/**
	 * Defaults to 8 hours when no server config is loaded, and is never less than 1.
	 */
	private static int getSellResetHours() {
		CRCoreServerConfig cfg = CRCoreServerConfigManager.server();
		if (cfg == null) {
			return 8;
		}
		return Math.max(1, cfg.shop_sell_reset_hours);
	}

	private static long getSellResetWindowMs() {
		// Example: 8 hours gives 8 × 60 × 60 × 1000 = 28,800,000 ms.
		return (long) getSellResetHours() * 60L * 60L * 1000L;
	}

	public static void reloadAndRefresh(ServerPlayer executor, String npcIdOpt) {
		if (executor == null || executor.server == null) {
			return;
		}
		reloadAndRefresh(executor.server, npcIdOpt);
	}

	/**
	 * Re-runs the audit, then resends state to players with a live session, or only to those
	 * viewing npcIdOpt when it is given. Sessions found expired along the way are removed.
	 */
	public static void reloadAndRefresh(MinecraftServer server, String npcIdOpt) {
		if (server == null) {
			return;
		}

		validateBuySellArbitrage(server);

		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			Session s = SESSIONS.get(p.getUUID());
			if (s == null || isExpired(s, System.currentTimeMillis())) {
				closeSession(p.getUUID());
				continue;
			}
			if (npcIdOpt != null && !npcIdOpt.isBlank() && !s.npcId.equals(npcIdOpt)) {
				continue;
			}
			openOrRefresh(p, s.npcId, s.mode, s.pageIndex, false, false);
		}
	}

	/**
	 * Adds up free room in the first 36 slots: a full stack per empty slot plus leftover space in
	 * matching stacks. It returns as soon as ShopTransactionChecks reports enough capacity for
	 * qty.
	 */
	private static boolean canFitMain(Inventory inv, ItemStack stack, int qty) {
		if (inv == null || stack == null || stack.isEmpty()) return false;
		if (qty <= 0) return true;

		// Count only the standard 36-slot player inventory.
		long availableCapacity = 0L;
		int max = Math.min(36, inv.getContainerSize());
		for (int i = 0; i < max; i++) {
			ItemStack s = inv.getItem(i);
			if (s.isEmpty()) {
				availableCapacity += stack.getMaxStackSize();
			} else if (ItemStack.isSameItemSameComponents(s, stack)) {
				int space = Math.max(0, s.getMaxStackSize() - s.getCount());
				availableCapacity += space;
			}
			if (ShopTransactionChecks.hasInventoryCapacity(qty, availableCapacity)) return true;
		}

		return ShopTransactionChecks.hasInventoryCapacity(qty, availableCapacity);
	}

	/**
	 * Overwrites the stored buy stock for one item, clamped at 0, then refreshes everyone viewing
	 * that NPC. It only shows up for entries whose configured stock is positive, since
	 * getBuyEffectiveStock returns unlimited for the rest without reading storage.
	 */
	public static void adminSetStock(ServerPlayer executor, String npcId, ShopMode mode, String itemId, int amount) {
		if (npcId == null || npcId.isBlank()) return;
		if (itemId == null || itemId.isBlank()) return;

		// Stock applies to buy items in the NPC shop configs.
		Path root = worldRoot(executor);
		Map<String, Integer> map = ShopStockStorage.load(root, npcId);
		map.put(buyStockKey(itemId), Math.max(0, amount));
		try {
			ShopStockStorage.save(root, npcId, map);
		} catch (Exception e) {
			LOGGER.error("[CRShop] Failed to mark stock dirty npcId={} itemId={}", npcId, itemId, e);
		}
		for (ServerPlayer p : executor.server.getPlayerList().getPlayers()) {
			Session s = SESSIONS.get(p.getUUID());
			if (s == null || !s.npcId.equals(npcId)) continue;
			openOrRefresh(p, s.npcId, s.mode, s.pageIndex, false, false);
		}
	}
}
