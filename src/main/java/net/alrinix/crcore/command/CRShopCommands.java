/*
 * Registers /crshop for permission level 2 with three branches: open a shop for a target player,
 * reload shops, and set item stock. NPC id suggestions come from the configured buy shops. All
 * three branches hand the real work to ShopServerLogic. The mode text is parsed into ShopMode
 * without regard to case, and an unknown mode becomes a failure message instead of an exception.
 */
package net.alrinix.crcore.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.io.IOException;
import java.util.Locale;

import net.alrinix.crcore.shop.ShopConfigManager;
import net.alrinix.crcore.shop.ShopMode;
import net.alrinix.crcore.shop.ShopServerLogic;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * /crshop open <player> <npcId> [buy|sell]   (lancé par les dialogues NPC pour le joueur)
 * /crshop reload [npcId]
 * /crshop setstock <npcId> <itemId> <amount>
 */
public final class CRShopCommands {

    private static final String CMD = "crshop";

    /**
     * Only NPC ids with a buy configuration are offered; if listing fails with an IOException, no
     * suggestions are given, and any single word is still accepted as an id.
     */
    private static final SuggestionProvider<CommandSourceStack> NPC_IDS = (ctx, builder) -> {
        try {
            for (String id : ShopConfigManager.listConfiguredBuyNpcIds()) {
                builder.suggest(id);
            }
        } catch (IOException ignored) {
        }
        return builder.buildFuture();
    };

    private CRShopCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // open defaults to "buy" when no mode is given; the mode suggestions are only hints,
        // because any word is accepted here and checked later in open. reload without an npcId
        // passes null, which means all shops. setstock's amount has a lower bound of 0, so
        // negative numbers are rejected during parsing while 0 is allowed.
        var root = Commands.literal(CMD)
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("open")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("npcId", StringArgumentType.word())
                                        .suggests(NPC_IDS)
                                        .executes(ctx -> open(
                                                ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "player"),
                                                StringArgumentType.getString(ctx, "npcId"),
                                                "buy"
                                        ))
                                        .then(Commands.argument("mode", StringArgumentType.word())
                                                .suggests((ctx, b) -> { b.suggest("buy"); b.suggest("sell"); return b.buildFuture(); })
                                                .executes(ctx -> open(
                                                        ctx.getSource(),
                                                        EntityArgument.getPlayer(ctx, "player"),
                                                        StringArgumentType.getString(ctx, "npcId"),
                                                        StringArgumentType.getString(ctx, "mode")
                                                ))
                                        )
                                )
                        )
                )
                .then(Commands.literal("reload")
                        .executes(ctx -> reload(ctx.getSource(), null))
                        .then(Commands.argument("npcId", StringArgumentType.word())
                                .suggests(NPC_IDS)
                                .executes(ctx -> reload(ctx.getSource(), StringArgumentType.getString(ctx, "npcId")))
                        )
                )
                .then(Commands.literal("setstock")
                        .then(Commands.argument("npcId", StringArgumentType.word())
                                .suggests(NPC_IDS)
                                .then(Commands.argument("itemId", ResourceLocationArgument.id())
                                        .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                                .executes(ctx -> {
                                                    // setstock needs a player as the executor, so a
                                                    // console source fails here with a syntax error.
                                                    ServerPlayer executor = ctx.getSource().getPlayerOrException();
                                                    String npcId = StringArgumentType.getString(ctx, "npcId");
                                                    // The item id is turned back into text from the
                                                    // parsed resource location, so typing diamond gives
                                                    // minecraft:diamond.
                                                    String itemId = ResourceLocationArgument.getId(ctx, "itemId").toString();
                                                    int amount = IntegerArgumentType.getInteger(ctx, "amount");

                                                    // Stock only exists for BUY entries.
                                                    ShopServerLogic.adminSetStock(executor, npcId, ShopMode.BUY, itemId, amount);
                                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                                            "[CRCore] Stock of " + itemId + " at '" + npcId + "' set to " + amount), true);
                                                    return 1;
                                                })
                                        )
                                )
                        )
                );

        dispatcher.register(root);
    }

    /**
     * The npcId is not checked here; only the mode is. No success message goes to the source, and
     * the command result is 1 once the call is handed off.
     */
    private static int open(CommandSourceStack source, ServerPlayer target, String npcId, String rawMode) {
        ShopMode mode = parseMode(rawMode);
        // A mode that does not match a ShopMode constant stops here, before any shop logic runs.
        if (mode == null) {
            source.sendFailure(Component.literal("[CRCore] Unknown shop mode: " + rawMode + " (buy|sell)"));
            return 0;
        }
        ShopServerLogic.openFromCommand(target, npcId, mode);
        return 1;
    }

    /**
     * A null npcIdOpt reloads everything, and the message then leaves out the quoted id.
     */
    private static int reload(CommandSourceStack source, String npcIdOpt) {
        ShopServerLogic.reloadAndRefresh(source.getServer(), npcIdOpt);
        source.sendSuccess(() -> Component.literal("[CRCore] Shops reloaded"
                + (npcIdOpt != null ? " for '" + npcIdOpt + "'" : "") + "."), true);
        return 1;
    }

    /**
     * Returns null for any text that names no ShopMode constant, which open reports as an unknown
     * mode.
     */
    private static ShopMode parseMode(String raw) {
        try {
            // The text is trimmed and upper-cased with Locale.ROOT, so " Sell " becomes SELL
            // whatever the server's locale.
            return ShopMode.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return null;
        }
    }
}
