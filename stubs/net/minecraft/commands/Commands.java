// Stand-in for Minecraft 1.21.1's Commands: only the members this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    // Vanilla's execute, in its "in <dimension> run <command>" form.
    public Commands() {
        dispatcher.register(literal("execute").requires(s -> s.hasPermission(2)).then(literal("in")
                .then(argument("dimension", ResourceLocationArgument.id()).then(literal("run")
                        .then(argument("command", StringArgumentType.greedyString()).executes(c -> {
                            // An unknown dimension gives a null level here, while Minecraft fails
                            // the command with an invalid-dimension error.
                            ServerLevel level = c.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocationArgument.getId(c, "dimension")));
                            // The rest of the input is taken as a greedy string and parsed again,
                            // while Minecraft's run redirects to the dispatcher root and parses it
                            // as part of one command.
                            performPrefixedCommand(c.getSource().withLevel(level), StringArgumentType.getString(c, "command"));
                            return 1;
                        }))))));
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        command = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(command, source), command);
    }

    // Runs a parsed command; errors are told to the source as the real server does.
    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(e.getRawMessage() instanceof Component c ? c : Component.literal(e.getRawMessage().getString()));
            if (e.getContext() != null) source.sendFailure(Component.literal(e.getContext()));
        } catch (Exception e) {
            LogUtils.getLogger().error("Command exception: /{}", command, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }
}
