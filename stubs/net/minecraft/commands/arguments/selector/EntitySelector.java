// Stand-in for Minecraft 1.21.1's EntitySelector: only the members this mod calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Comparator;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

// A parsed "@s", "@p", player name or UUID.
public class EntitySelector {
    private static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(Component.literal("No player was found"));
    private final String token;

    public EntitySelector(String token) { this.token = token; }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer found = switch (token) {
            case "@s" -> source.getPlayer();
            case "@p" -> source.getServer().getPlayerList().getPlayers().stream().filter(p -> p.level() == source.getLevel())
                    .min(Comparator.comparingDouble(p -> p.distanceToSqr(source.getPosition()))).orElse(null);
            // Any other selector, such as @r or one with [arguments], is looked up here as a
            // player name and finds nobody, whereas Minecraft parses those forms.
            default -> {
                ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(token);
                if (p == null && token.length() == 36) {
                    try { p = source.getServer().getPlayerList().getPlayer(UUID.fromString(token)); } catch (IllegalArgumentException ignored) {}
                }
                yield p;
            }
        };
        if (found == null) throw NO_PLAYERS_FOUND.create();
        return found;
    }
}
