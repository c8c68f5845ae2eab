/*
 * Rewrites incoming chat lines into "HH:mm | name: message", colouring the name when CRChatState
 * lists the sender's UUID as an operator. format strips a leading "[CHAT]" tag before parsing.
 * parse first tries the "<name> message" form, then scans online players longest name first for a
 * whole-word name followed by an angle bracket or one of the separators. Senders are matched
 * against the current connection's player list. Any line that can't be parsed is returned
 * unchanged.
 */
package net.alrinix.crcore.client.chat;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

public final class CRChatFormatter {
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");
    private static final TextColor OP_NAME_COLOR = TextColor.fromRgb(0xFF6B6B);
    private static final String CHAT_PREFIX = "[CHAT]";
    private static final String[] NAME_SEPARATORS = {": ", " » ", " > ", " -> "};

    private CRChatFormatter() {
    }

    /**
     * Only the plain text of the original is kept, so its styling and events are lost. The
     * timestamp is the local clock at formatting time.
     */
    public static Component format(Component original) {
        String raw = stripChatPrefix(original.getString());
        ParsedChat parsed = parse(raw);
        if (parsed == null) {
            return original;
        }

        Style nameStyle = Style.EMPTY.withColor(ChatFormatting.WHITE);
        if (CRChatState.isOp(parsed.playerInfo().getProfile().getId())) {
            nameStyle = nameStyle.withColor(OP_NAME_COLOR);
        }

        MutableComponent formatted = Component.empty();
        formatted.append(Component.literal(LocalTime.now().format(TIME_FORMAT)).withStyle(ChatFormatting.DARK_GRAY));
        formatted.append(Component.literal(" | ").withStyle(ChatFormatting.GRAY));
        formatted.append(Component.literal(parsed.username()).withStyle(nameStyle));
        formatted.append(Component.literal(": ").withStyle(ChatFormatting.GRAY));
        formatted.append(Component.literal(parsed.message()).withStyle(ChatFormatting.WHITE));
        return formatted;
    }

    /**
     * A blank line or a missing connection returns null, which makes format keep the original
     * component.
     */
    private static ParsedChat parse(String raw) {
        if (raw.isBlank()) {
            return null;
        }

        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            return null;
        }

        ParsedChat vanilla = parseVanillaAngle(raw, connection);
        if (vanilla != null) {
            return vanilla;
        }

        // Longer names are tried first, and the first player whose name yields a valid parse wins
        // when several names appear in one line.
        return connection.getOnlinePlayers().stream()
                .sorted(Comparator.comparingInt((PlayerInfo info) -> info.getProfile().getName().length()).reversed())
                .map(info -> parseWithKnownPlayer(raw, info))
                .filter(parsed -> parsed != null)
                .findFirst()
                .orElse(null);
    }

    /**
     * For "<Steve> hi", closing is 6, so username is "Steve" and message is "hi". "<>" and a line
     * ending at the bracket are rejected. The name must exactly match an online player, case
     * included.
     */
    private static ParsedChat parseVanillaAngle(String raw, ClientPacketListener connection) {
        if (!raw.startsWith("<")) {
            return null;
        }
        int closing = raw.indexOf('>');
        if (closing <= 1 || closing + 1 >= raw.length()) {
            return null;
        }
        String username = raw.substring(1, closing).trim();
        String message = raw.substring(closing + 1).stripLeading();
        PlayerInfo playerInfo = findPlayer(connection, username);
        return playerInfo != null && !message.isBlank() ? new ParsedChat(playerInfo, username, message) : null;
    }

    private static ParsedChat parseWithKnownPlayer(String raw, PlayerInfo playerInfo) {
        String username = playerInfo.getProfile().getName();
        int nameStart = raw.indexOf(username);
        // Skips occurrences embedded in longer words, so "Steve" inside "Steven" or "xSteve" is
        // passed over. Any text before the name, such as a rank tag, is ignored.
        while (nameStart >= 0 && !hasNameBoundary(raw, nameStart, username.length())) {
            nameStart = raw.indexOf(username, nameStart + 1);
        }
        if (nameStart < 0) {
            return null;
        }

        int nameEnd = nameStart + username.length();
        // Handles prefixed angle form such as "[Rank] <Steve> hi". The '>' must come directly
        // after the name.
        if (nameStart > 0 && raw.charAt(nameStart - 1) == '<') {
            int closing = raw.indexOf('>', nameEnd);
            if (closing == nameEnd && closing + 1 < raw.length()) {
                String message = raw.substring(closing + 1).stripLeading();
                return message.isBlank() ? null : new ParsedChat(playerInfo, username, message);
            }
        }

        // Separators are tried in array order. "Steve » hello" yields "hello", and text after the
        // separator that is only whitespace is rejected.
        for (String separator : NAME_SEPARATORS) {
            if (raw.startsWith(separator, nameEnd) && nameEnd + separator.length() < raw.length()) {
                String message = raw.substring(nameEnd + separator.length()).stripLeading();
                return message.isBlank() ? null : new ParsedChat(playerInfo, username, message);
            }
        }

        return null;
    }

    private static PlayerInfo findPlayer(ClientPacketListener connection, String username) {
        return connection.getOnlinePlayers().stream()
                .filter(info -> info.getProfile().getName().equals(username))
                .findFirst()
                .orElse(null);
    }

    /**
     * The start and end of the string count as boundaries.
     */
    private static boolean hasNameBoundary(String raw, int start, int length) {
        int end = start + length;
        return (start == 0 || !isNameCharacter(raw.charAt(start - 1)))
                && (end >= raw.length() || !isNameCharacter(raw.charAt(end)));
    }

    private static boolean isNameCharacter(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /**
     * A null string becomes empty, which parse then treats as blank.
     */
    private static String stripChatPrefix(String raw) {
        if (raw == null) {
            return "";
        }
        String trimmed = raw.stripLeading();
        if (!trimmed.startsWith(CHAT_PREFIX)) {
            return trimmed;
        }
        return trimmed.substring(CHAT_PREFIX.length()).stripLeading();
    }

    private record ParsedChat(PlayerInfo playerInfo, String username, String message) {
    }
}
