/*
 * NeoForge networking glue for the mod's wallet, chat, arena, shop, Pokémon size and RealmsCoin
 * payloads. initFacade plugs PacketDistributor into the shared WalletNet send calls. register
 * hooks registerPayloads onto the mod event bus, where each payload gets a direction, a codec and
 * a handler. Server-bound handlers check that the sender is a ServerPlayer and then pass the
 * payload to the matching server logic. Client-bound handlers pass it on to CRCoreClientHooks or
 * CRChatState. The syncChatOps helpers push the current list of online ops to one player or to
 * many.
 */
package net.alrinix.crcore.neoforge.network;

import net.alrinix.crcore.arena.ArenaManager;
import net.alrinix.crcore.chat.CRChatOpsSync;
import net.alrinix.crcore.client.chat.CRChatState;
import net.alrinix.crcore.firstjoinmessage.FirstJoinMessageManager;
import net.alrinix.crcore.hologram.HologramManager;
import net.alrinix.crcore.network.CRCorePayloads;
import net.alrinix.crcore.network.ClientLangPacket;
import net.alrinix.crcore.network.PokemonSizePayloads;
import net.alrinix.crcore.network.ShopPayloads;
import net.alrinix.crcore.network.WalletGuiActionPayload;
import net.alrinix.crcore.network.WalletGuiNet;
import net.alrinix.crcore.network.WalletNet;
import net.alrinix.crcore.network.WalletPayloads;
import net.alrinix.crcore.network.WalletServerLogic;
import net.alrinix.crcore.platform.CRCoreClientHooks;
import net.alrinix.crcore.realmscoin.RealmsCoinConvertMenu;
import net.alrinix.crcore.realmscoin.RealmsCoinConvertService;
import net.alrinix.crcore.shop.PokemonSizeShopServerLogic;
import net.alrinix.crcore.shop.ShopServerLogic;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * NeoForge: registra los handlers de los payloads (wallet, chat, arena, tienda, RealmsCoin) y arranca el facade de {@link WalletNet}.
 */
public final class WalletNetNeoForge {

	/**
	 * Private constructor: the class only holds static entry points.
	 */
	private WalletNetNeoForge() {}

	/**
	 * Shared code that calls WalletNet.sendToServer or sendToClient ends up here, so the common
	 * module needs no direct NeoForge imports; whatever Impl is installed last is the one
	 * WalletNet uses.
	 */
	public static void initFacade() {
		WalletNet.init(new WalletNet.Impl() {
			@Override
			public void sendToServer(CustomPacketPayload payload) {
				PacketDistributor.sendToServer(payload);
			}

			@Override
			public void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
				PacketDistributor.sendToPlayer(player, payload);
			}
		});
	}

	/**
	 * registerPayloads runs only when NeoForge fires RegisterPayloadHandlersEvent on the mod bus,
	 * so this has to be called while the mod bus is still accepting listeners, before that event
	 * fires.
	 */
	public static void register(IEventBus modBus) {
		modBus.addListener(WalletNetNeoForge::registerPayloads);
	}

	private static void registerPayloads(RegisterPayloadHandlersEvent event) {
		// Client and server register under the same version string "1"; changing it on one side
		// only makes NeoForge reject the connection during payload negotiation.
		PayloadRegistrar registrar = event.registrar("1");

		// Pattern for every server-bound handler: enqueueWork moves the work from the network
		// thread onto the main server thread, and the instanceof check both filters out a
		// non-ServerPlayer sender and binds it as sp for the logic call.
		registrar.playToServer(WalletPayloads.WALLET_ACTION_C2S, WalletPayloads.WalletActionC2S.CODEC,
				(WalletPayloads.WalletActionC2S payload, IPayloadContext ctx) ->
						ctx.enqueueWork(() -> {
							if (ctx.player() instanceof ServerPlayer sp) {
								WalletServerLogic.handle(sp, payload);
							}
						}));

		// Pattern for every client-bound handler: the work runs on the client main thread and goes
		// through CRCoreClientHooks.get(), which keeps client-only classes out of this shared
		// registration code.
		registrar.playToClient(WalletPayloads.WALLET_SYNC_S2C, WalletPayloads.WalletSyncS2C.CODEC,
				(WalletPayloads.WalletSyncS2C payload, IPayloadContext ctx) ->
						ctx.enqueueWork(() -> CRCoreClientHooks.get().onWalletSync(payload)));

		registrar.playToClient(WalletPayloads.WALLET_GUI_OPEN_S2C, WalletPayloads.WalletGuiOpenS2C.CODEC,
				(WalletPayloads.WalletGuiOpenS2C payload, IPayloadContext ctx) ->
						ctx.enqueueWork(() -> CRCoreClientHooks.get().onWalletGuiOpen(payload)));

		registrar.playToClient(WalletPayloads.WALLET_GUI_STATE_S2C, WalletPayloads.WalletGuiStateS2C.CODEC,
				(WalletPayloads.WalletGuiStateS2C payload, IPayloadContext ctx) ->
						ctx.enqueueWork(() -> CRCoreClientHooks.get().onWalletGuiState(payload)));

		// GUI button actions go to WalletGuiNet instead of WalletServerLogic, which handles the
		// separate WALLET_ACTION_C2S payload.
		registrar.playToServer(WalletGuiActionPayload.TYPE, WalletGuiActionPayload.CODEC,
				(WalletGuiActionPayload payload, IPayloadContext ctx) ->
						ctx.enqueueWork(() -> {
							if (ctx.player() instanceof ServerPlayer sp) {
								WalletGuiNet.onClientAction(sp, payload);
							}
						}));

		registrar.playToClient(WalletPayloads.WALLET_HISTORY_S2C, WalletPayloads.WalletHistoryS2C.CODEC,
				(WalletPayloads.WalletHistoryS2C payload, IPayloadContext ctx) ->
						ctx.enqueueWork(() -> CRCoreClientHooks.get().onWalletHistory(payload)));

		// One language report feeds three consumers in sequence: the first-join message, the
		// generic language handler and the per-player hologram language, all with the same
		// payload.lang() value.
		registrar.playToServer(CRCorePayloads.CLIENT_LANG_C2S, CRCorePayloads.ClientLangC2S.CODEC,
				(CRCorePayloads.ClientLangC2S payload, IPayloadContext ctx) ->
						ctx.enqueueWork(() -> {
							if (ctx.player() instanceof ServerPlayer sp) {
								FirstJoinMessageManager.onClientLanguage(sp, payload.lang());
								ClientLangPacket.handle(sp, payload.lang());
								HologramManager.setPlayerLanguage(sp, payload.lang());
							}
						}));

		registrar.playToClient(CRCorePayloads.CHAT_OPS_SYNC_S2C, CRCorePayloads.ChatOpsSyncS2C.CODEC,
				(CRCorePayloads.ChatOpsSyncS2C payload, IPayloadContext ctx) ->
						ctx.enqueueWork(() -> CRChatState.apply(payload)));

		registrar.playToClient(CRCorePayloads.ARENA_SPECTATE_OPEN_S2C, CRCorePayloads.ArenaSpectateOpenS2C.CODEC,
				(CRCorePayloads.ArenaSpectateOpenS2C payload, IPayloadContext ctx) ->
						ctx.enqueueWork(() -> CRCoreClientHooks.get().onArenaSpectateOpen(payload)));

		registrar.playToClient(CRCorePayloads.ARENA_SPECTATE_STATE_S2C, CRCorePayloads.ArenaSpectateStateS2C.CODEC,
				(CRCorePayloads.ArenaSpectateStateS2C payload, IPayloadContext ctx) ->
						ctx.enqueueWork(() -> CRCoreClientHooks.get().onArenaSpectateState(payload)));

		// Spectator GUI requests are gated by an authorization that ArenaManager keeps per player.
		registrar.playToServer(CRCorePayloads.ARENA_SPECTATE_ACTION_C2S, CRCorePayloads.ArenaSpectateActionC2S.CODEC,
				(CRCorePayloads.ArenaSpectateActionC2S payload, IPayloadContext ctx) ->
						ctx.enqueueWork(() -> {
							if (!(ctx.player() instanceof ServerPlayer sp)) {
								return;
							}
							switch (payload.action()) {
								// OPEN and REFRESH only check the authorization, so the client can
								// reopen or refresh the state repeatedly without using it up.
								case OPEN, REFRESH -> {
									if (ArenaManager.hasSpectateGuiAuthorization(sp)) {
										ArenaManager.sendSpectateState(sp);
									}
								}
								// JOIN consumes the authorization, so one authorization allows one
								// join; a second JOIN without a fresh authorization is ignored.
								case JOIN -> {
									if (ArenaManager.consumeSpectateGuiAuthorization(sp)) {
										ArenaManager.spectateArena(sp, payload.instanceId());
									}
								}
								// LEAVE needs no authorization and always calls leaveSpectating
								// with true for the player who sent it.
								case LEAVE -> ArenaManager.leaveSpectating(sp, true);
								// Any other action value is silently ignored.
								default -> {
								}
							}
						}));

		registrar.playToClient(CRCorePayloads.ARENA_PVP_OPEN_S2C, CRCorePayloads.ArenaPvpOpenS2C.CODEC,
				(CRCorePayloads.ArenaPvpOpenS2C payload, IPayloadContext ctx) ->
						ctx.enqueueWork(() -> CRCoreClientHooks.get().onArenaPvpOpen(payload)));

		registrar.playToClient(CRCorePayloads.ARENA_PVP_STATE_S2C, CRCorePayloads.ArenaPvpStateS2C.CODEC,
				(CRCorePayloads.ArenaPvpStateS2C payload, IPayloadContext ctx) ->
						ctx.enqueueWork(() -> CRCoreClientHooks.get().onArenaPvpState(payload)));

		// Same authorization scheme as spectating, using the player-vs-player checks; there is no
		// LEAVE case here, so any action other than OPEN, REFRESH or JOIN falls to the empty
		// default.
		registrar.playToServer(CRCorePayloads.ARENA_PVP_ACTION_C2S, CRCorePayloads.ArenaPvpActionC2S.CODEC,
				(CRCorePayloads.ArenaPvpActionC2S payload, IPayloadContext ctx) ->
						ctx.enqueueWork(() -> {
							if (!(ctx.player() instanceof ServerPlayer sp)) {
								return;
							}
							switch (payload.action()) {
								case OPEN, REFRESH -> {
									if (ArenaManager.hasPlayerVsPlayerGuiAuthorization(sp)) {
										ArenaManager.sendPlayerVsPlayerState(sp);
									}
								}
								case JOIN -> {
									if (ArenaManager.consumePlayerVsPlayerGuiAuthorization(sp)) {
										// The arena type comes from the client payload, and
										// ArenaManager.joinPlayerVsPlayerArena receives it as
										// sent.
										ArenaManager.joinPlayerVsPlayerArena(sp, payload.arenaTypeId());
									}
								}
								default -> {
								}
							}
						}));

		registrar.playToServer(ShopPayloads.SHOP_ACTION_C2S, ShopPayloads.ShopActionC2S.CODEC,
				(ShopPayloads.ShopActionC2S payload, IPayloadContext ctx) ->
						ctx.enqueueWork(() -> {
							if (ctx.player() instanceof ServerPlayer sp) {
								ShopServerLogic.handle(sp, payload);
							}
						}));

		// Pokémon size actions have their own handler, separate from the general shop handler
		// above.
		registrar.playToServer(PokemonSizePayloads.ACTION_C2S, PokemonSizePayloads.ActionC2S.CODEC,
				(PokemonSizePayloads.ActionC2S payload, IPayloadContext ctx) ->
						ctx.enqueueWork(() -> {
							if (ctx.player() instanceof ServerPlayer sp) {
								PokemonSizeShopServerLogic.handle(sp, payload);
							}
						}));

		registrar.playToClient(PokemonSizePayloads.OPEN_S2C, PokemonSizePayloads.OpenS2C.CODEC,
				(PokemonSizePayloads.OpenS2C payload, IPayloadContext ctx) ->
						ctx.enqueueWork(() -> CRCoreClientHooks.get().onPokemonSizeOpen(payload)));

		registrar.playToClient(PokemonSizePayloads.RESULT_S2C, PokemonSizePayloads.ResultS2C.CODEC,
				(PokemonSizePayloads.ResultS2C payload, IPayloadContext ctx) ->
						ctx.enqueueWork(() -> CRCoreClientHooks.get().onPokemonSizeResult(payload)));

		registrar.playToClient(ShopPayloads.SHOP_OPEN_S2C, ShopPayloads.ShopOpenS2C.CODEC,
				(ShopPayloads.ShopOpenS2C payload, IPayloadContext ctx) ->
						ctx.enqueueWork(() -> CRCoreClientHooks.get().onShopOpen(payload)));

		registrar.playToClient(ShopPayloads.SHOP_STATE_S2C, ShopPayloads.ShopStateS2C.CODEC,
				(ShopPayloads.ShopStateS2C payload, IPayloadContext ctx) ->
						ctx.enqueueWork(() -> CRCoreClientHooks.get().onShopState(payload)));

		registrar.playToClient(ShopPayloads.SHOP_ERROR_S2C, ShopPayloads.ShopErrorS2C.CODEC,
				(ShopPayloads.ShopErrorS2C payload, IPayloadContext ctx) ->
						ctx.enqueueWork(() -> CRCoreClientHooks.get().onShopError(payload)));

		registrar.playToClient(ShopPayloads.SHOP_FEEDBACK_S2C, ShopPayloads.ShopFeedbackS2C.CODEC,
				(ShopPayloads.ShopFeedbackS2C payload, IPayloadContext ctx) ->
						ctx.enqueueWork(() -> CRCoreClientHooks.get().onShopFeedback(payload)));

		// A conversion request only takes effect while the sender's open container is a
		// RealmsCoinConvertMenu; a packet sent with any other screen open does nothing.
		registrar.playToServer(CRCorePayloads.REALMSCOIN_CONVERT_C2S, CRCorePayloads.RealmsCoinConvertC2S.CODEC,
				(CRCorePayloads.RealmsCoinConvertC2S payload, IPayloadContext ctx) ->
						ctx.enqueueWork(() -> {
							if (ctx.player() instanceof ServerPlayer sp) {
								if (sp.containerMenu instanceof RealmsCoinConvertMenu menu) {
									// convertAll runs before refreshCount so the menu shows the
									// count after the conversion, not the count before it.
									RealmsCoinConvertService.convertAll(sp);
									menu.refreshCount(sp);
								}
							}
						}));
	}

	/**
	 * Sends the op list to a single player, taking it from the player's own server.
	 */
	public static void syncChatOps(ServerPlayer player) {
		PacketDistributor.sendToPlayer(player,
				new CRCorePayloads.ChatOpsSyncS2C(CRChatOpsSync.getOnlineOps(player.server)));
	}

	/**
	 * The payload is built once from getOnlineOps(server) and the same instance is sent to every
	 * player in the iterable; an empty iterable still builds the payload but sends nothing.
	 */
	public static void syncChatOpsToAll(Iterable<ServerPlayer> players, MinecraftServer server) {
		CRCorePayloads.ChatOpsSyncS2C payload = new CRCorePayloads.ChatOpsSyncS2C(CRChatOpsSync.getOnlineOps(server));
		for (ServerPlayer player : players) {
			PacketDistributor.sendToPlayer(player, payload);
		}
	}
}
