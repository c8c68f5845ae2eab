/*
 * Registers the player-facing "arena" command tree with Brigadier and routes each subcommand to
 * ArenaManager, or to RealmsWorldOverworldArenaPlacer for locating. Branches that act on the
 * sender first check that the source entity is a ServerPlayer and reply "Players only." otherwise.
 * Every handler returns 1 on success and 0 on failure. The root is open at permission level 0.
 * Opening a GUI for another player, locate, debug and admin regeneration each need level 2 on top
 * of that.
 */
package net.alrinix.crcore.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Arrays;
import java.util.Locale;

import net.alrinix.crcore.arena.ArenaManager;
import net.alrinix.crcore.arena.ArenaType;
import net.alrinix.crcore.realmsworld.RealmsWorldOverworldArenaPlacer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ArenaCommand {
    private ArenaCommand() {
    }

    /**
     * Builds the whole tree in one dispatcher.register call. A child's requires check applies in
     * addition to the root's level-0 check, so operator-only branches stay hidden from ordinary
     * players.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("arena")
            .requires(source -> source.hasPermission(0))
            .then(Commands.literal("leave")
                .executes(context -> {
                    CommandSourceStack source = context.getSource();
                    net.minecraft.world.entity.Entity entity = source.getEntity();
                    if (entity instanceof ServerPlayer player) {
                        // Leaving an active arena takes priority. Spectating is only checked when
                        // leaveArena reports there was nothing to leave, so one call never reports
                        // both.
                        if (ArenaManager.leaveArena(player)) {
                            source.sendSuccess(() -> Component.translatable("message.cobblemonrealms.arena.exit.left"), false);
                            return 1;
                        }
                        if (ArenaManager.leaveSpectating(player, true)) {
                            source.sendSuccess(() -> Component.translatable("message.cobblemonrealms.arena.spectate.left"), false);
                            return 1;
                        }
                        // Reached only when the player is neither in an arena nor spectating.
                        source.sendFailure(Component.translatable("message.cobblemonrealms.arena.exit.not_in_arena"));
                        return 0;
                    }
                    source.sendFailure(Component.literal("Players only."));
                    return 0;
                }))
            .then(Commands.literal("spectate")
                .executes(context -> {
                    CommandSourceStack source = context.getSource();
                    net.minecraft.world.entity.Entity entity = source.getEntity();
                    if (entity instanceof ServerPlayer player) {
                        ArenaManager.openSpectateGui(player);
                        return 1;
                    }
                    source.sendFailure(Component.literal("Players only."));
                    return 0;
                })
                .then(Commands.argument("target", EntityArgument.player())
                    .requires(source -> source.hasPermission(2))
                    .executes(context -> {
                        ServerPlayer target = EntityArgument.getPlayer(context, "target");
                        // The GUI opens for the named target, not for the sender who ran the
                        // command.
                        ArenaManager.openSpectateGui(target);
                        return 1;
                    }))
                .then(Commands.literal("leave")
                    .executes(context -> {
                        CommandSourceStack source = context.getSource();
                        net.minecraft.world.entity.Entity entity = source.getEntity();
                        if (entity instanceof ServerPlayer player) {
                            // Unlike the top-level "leave" branch, this path sends no chat message
                            // of its own on success.
                            if (ArenaManager.leaveSpectating(player, true)) {
                                return 1;
                            }
                            source.sendFailure(Component.translatable("message.cobblemonrealms.arena.spectate.not_spectating"));
                            return 0;
                        }
                        source.sendFailure(Component.literal("Players only."));
                        return 0;
                    })))
            .then(Commands.literal("pvp")
                .executes(context -> {
                    CommandSourceStack source = context.getSource();
                    net.minecraft.world.entity.Entity entity = source.getEntity();
                    if (entity instanceof ServerPlayer player) {
                        ArenaManager.openPlayerVsPlayerGui(player);
                        return 1;
                    }
                    source.sendFailure(Component.literal("Players only."));
                    return 0;
                })
                .then(Commands.argument("target", EntityArgument.player())
                    .requires(source -> source.hasPermission(2))
                    .executes(context -> {
                        ServerPlayer target = EntityArgument.getPlayer(context, "target");
                        ArenaManager.openPlayerVsPlayerGui(target);
                        return 1;
                    })))
            .then(Commands.literal("locate")
                .requires(source -> source.hasPermission(2))
                    .executes(context -> locateOverworldArena(context.getSource())))
            .then(Commands.literal("debug")
                .requires(source -> source.hasPermission(2))
                .executes(context -> ArenaManager.sendDebugReport(context.getSource())))
            .then(Commands.literal("admin")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("regenerate")
                    .then(Commands.argument("type", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                            Arrays.stream(ArenaType.values()).map(type -> type.name().toLowerCase(Locale.ROOT)),
                            builder
                        ))
                        .executes(context -> regenerateArenaType(
                            context.getSource(),
                            StringArgumentType.getString(context, "type")
                        ))))));
    }

    /**
     * A null entry from locateEntry is the only failure case. Otherwise the block coordinates are
     * echoed as "x y z" to the sender only (broadcast flag false).
     */
    private static int locateOverworldArena(CommandSourceStack source) {
        ServerLevel level = source.getServer().overworld();
        BlockPos entry = RealmsWorldOverworldArenaPlacer.locateEntry(level);
        if (entry == null) {
            source.sendFailure(Component.literal("[CRCore] Could not locate or place the overworld arena."));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("[CRCore] Overworld arena entry: ")
            .append(Component.literal(entry.getX() + " " + entry.getY() + " " + entry.getZ())), false);
        return 1;
    }

    /**
     * Trims and uppercases with Locale.ROOT, so the mapping does not depend on the server's
     * default locale. For example, " foo " becomes "FOO" before valueOf. An unknown name makes
     * valueOf throw; the catch reports the raw, untrimmed input and returns 0.
     */
    private static int regenerateArenaType(CommandSourceStack source, String rawType) {
        ArenaType type;
        try {
            type = ArenaType.valueOf(rawType.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            source.sendFailure(Component.literal("[CRCore] Unknown arena type: " + rawType));
            return 0;
        }

        // The manager's return value becomes the command result unchanged.
        return ArenaManager.regenerateArenaType(source, type);
    }
}
