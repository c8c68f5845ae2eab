/*
 * Builds the /crcore command tree, and the root's permission-level-2 requirement applies to every
 * subcommand beneath it. Reload, doctor, profile and arena branches delegate to their own
 * managers. The hologram branch forwards to HologramManager and reports results to the source.
 * Each handler returns 1 on success and 0 on a reported failure, except list, which returns the
 * number of holograms. Create and select need a player as the source, and file errors from saving
 * or deleting are logged and shown instead of being thrown.
 */
package net.alrinix.crcore.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.logging.LogUtils;

import java.io.IOException;

import net.alrinix.crcore.config.CRCoreServerConfigManager;
import net.alrinix.crcore.diagnostics.CRCoreDoctor;
import net.alrinix.crcore.firstjoinmessage.FirstJoinMessageManager;
import net.alrinix.crcore.hologram.HologramDefinition;
import net.alrinix.crcore.hologram.HologramManager;
import net.alrinix.crcore.realmsworld.RealmsWorldToggle;
import net.alrinix.crcore.starterkit.StarterKitManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * /crcore reload
 * /crcore doctor [player]
 * /crcore profile [player]
 * /crcore arena status|repair|rebuild ...
 * /crcore hologram list|create|delete|select|clean|refresh
 */
public final class CRCoreCommand {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Suggests the normalized id of every definition, disabled ones included, and rebuilds the
     * list on each request so newly created holograms appear without registering again.
     */
    private static final SuggestionProvider<CommandSourceStack> HOLOGRAM_IDS = (ctx, builder) -> {
        for (HologramDefinition def : HologramManager.all()) {
            builder.suggest(HologramManager.normalize(def.id));
        }
        return builder.buildFuture();
    };

    private CRCoreCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Without an argument, profile calls getPlayerOrException, so a console source must name a
        // player or the command fails with a syntax error.
        var root = Commands.literal("crcore")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("reload")
                        .executes(ctx -> reload(ctx.getSource())))
                .then(Commands.literal("doctor")
                        .executes(ctx -> CRCoreDoctor.run(ctx.getSource()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> CRCoreDoctor.runPlayer(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("profile")
                        .executes(ctx -> CRCoreProfile.show(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> CRCoreProfile.show(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))
                .then(ArenaRecoveryCommand.node())
                .then(Commands.literal("hologram")
                        .then(Commands.literal("list")
                                .executes(ctx -> hologramList(ctx.getSource())))
                        .then(Commands.literal("create")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(ctx -> hologramCreate(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
                        .then(Commands.literal("delete")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests(HOLOGRAM_IDS)
                                        .executes(ctx -> hologramDelete(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
                        .then(Commands.literal("select")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests(HOLOGRAM_IDS)
                                        .executes(ctx -> hologramSelect(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
                        .then(Commands.literal("clean")
                                .executes(ctx -> {
                                    // clean returns how many entities it removed, and the true
                                    // flag also broadcasts the message to other operators.
                                    int removed = HologramManager.clean(ctx.getSource().getServer());
                                    ctx.getSource().sendSuccess(() -> Component.literal("[CRCore] Hologram clean done. removed=" + removed), true);
                                    return 1;
                                }))
                        .then(Commands.literal("refresh")
                                .executes(ctx -> {
                                    // The tracked count is read after hardRefresh, so it reflects
                                    // the rebuilt state.
                                    HologramManager.hardRefresh(ctx.getSource().getServer());
                                    ctx.getSource().sendSuccess(() -> Component.literal("[CRCore] Holograms refreshed. tracked=" + HologramManager.trackedCount()), true);
                                    return 1;
                                })));

        dispatcher.register(root);
    }

    // Applies the settings read live; startup-only settings still need a restart.
    private static int reload(CommandSourceStack source) {
        // Subsystems reload one after another; if one throws, the later ones are skipped and no
        // success message is sent.
        CRCoreServerConfigManager.reload();
        StarterKitManager.reload();
        FirstJoinMessageManager.reloadAll();
        RealmsWorldToggle.reload();
        HologramManager.reload(source.getServer());
        source.sendSuccess(() -> Component.literal("[CRCore] Configuration reloaded."), true);
        return 1;
    }

    /**
     * Sends a header line even when there are no holograms, and the command result equals the
     * definition count, so 3 holograms give 3 and none gives 0.
     */
    private static int hologramList(CommandSourceStack source) {
        var all = HologramManager.all();
        source.sendSuccess(() -> Component.literal("[CRCore] Holograms: " + all.size()
                + " (tracked entities: " + HologramManager.trackedCount() + ")"), false);
        for (HologramDefinition def : all) {
            // Coordinates are rounded to the nearest whole number with Math.round, e.g. 10.5
            // becomes 11 and -2.5 becomes -2.
            source.sendSuccess(() -> Component.literal(" - " + def.id + (def.enabled ? "" : " (disabled)")
                    + " @ " + def.dimension + " " + Math.round(def.x) + " " + Math.round(def.y) + " " + Math.round(def.z)), false);
        }
        return all.size();
    }

    private static int hologramCreate(CommandSourceStack source, String id) throws CommandSyntaxException {
        // A non-player source throws here before any hologram is created.
        ServerPlayer player = source.getPlayerOrException();
        try {
            HologramDefinition def = HologramManager.create(player, id);
            // A null result covers both a duplicate and an invalid id, so the message cannot tell
            // them apart.
            if (def == null) {
                source.sendFailure(Component.literal("[CRCore] Hologram '" + id + "' already exists or the id is invalid."));
                return 0;
            }
            // Echoes the id from the returned definition rather than the typed text.
            source.sendSuccess(() -> Component.literal("[CRCore] Hologram '" + def.id + "' created and selected."), true);
            return 1;
        } catch (IOException e) {
            // The trailing exception argument makes SLF4J log the stack trace, not substitute it
            // into the message.
            LOGGER.error("[CRCore] Failed to create hologram {}", id, e);
            source.sendFailure(Component.literal("[CRCore] Failed to save hologram '" + id + "'."));
            return 0;
        }
    }

    private static int hologramDelete(CommandSourceStack source, String id) {
        try {
            // A false result means no hologram matched the id.
            if (!HologramManager.delete(source.getServer(), id)) {
                source.sendFailure(Component.literal("[CRCore] Unknown hologram: " + id));
                return 0;
            }
            source.sendSuccess(() -> Component.literal("[CRCore] Hologram '" + id + "' deleted."), true);
            return 1;
        } catch (IOException e) {
            LOGGER.error("[CRCore] Failed to delete hologram {}", id, e);
            source.sendFailure(Component.literal("[CRCore] Failed to delete hologram '" + id + "'."));
            return 0;
        }
    }

    private static int hologramSelect(CommandSourceStack source, String id) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // The id is checked first, so select is only reached for a known hologram.
        if (HologramManager.get(id) == null) {
            source.sendFailure(Component.literal("[CRCore] Unknown hologram: " + id));
            return 0;
        }
        HologramManager.select(player, id);
        // The confirmation reads back selected(player) rather than the typed id, and it is not
        // broadcast to other operators.
        source.sendSuccess(() -> Component.literal("[CRCore] Hologram '" + HologramManager.selected(player) + "' selected."), false);
        return 1;
    }
}
