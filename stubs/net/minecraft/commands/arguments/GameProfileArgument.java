// Stand-in for Minecraft 1.21.1's GameProfileArgument: only the members this mod calls.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;

public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
    private static final SimpleCommandExceptionType ERROR_UNKNOWN_PLAYER = new SimpleCommandExceptionType(Component.literal("That player does not exist"));

    public static GameProfileArgument gameProfile() { return new GameProfileArgument(); }

    public static Collection<GameProfile> getGameProfiles(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, Result.class).getNames(context.getSource());
    }

    @Override public Result parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String token = reader.getString().substring(start, reader.getCursor());
        // A selector must resolve to exactly one player here, while Minecraft accepts selectors
        // that match several players and returns all of their profiles.
        if (token.startsWith("@")) return source -> List.of(new EntitySelector(token).findSinglePlayer(source).getGameProfile());
        return source -> {
            var online = source.getServer().getPlayerList().getPlayerByName(token);
            if (online != null) return List.of(online.getGameProfile());
            return List.of(source.getServer().getProfileCache().get(token).orElseThrow(ERROR_UNKNOWN_PLAYER::create));
        };
    }

    public interface Result {
        Collection<GameProfile> getNames(CommandSourceStack source) throws CommandSyntaxException;
    }
}
