// Stand-in for Minecraft 1.21.1's Font: a plain fixed-width measure (6 px a char, 9 px a line).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) { return text == null ? 0 : text.length() * CHAR_WIDTH; }

    public int width(Component text) { return width(text.getString()); }

    public int width(FormattedCharSequence text) { return width(text(text)); }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth / CHAR_WIDTH)));
    }

    /**
     * Wraps by character count and breaks at the last space, or cuts a word longer than a line.
     * Every line gets Style.EMPTY, so formatting is lost, unlike Minecraft's splitter.
     */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        int max = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String rest : text.getString().split("\n", -1)) {
            do {
                int cut = rest.length() <= max ? rest.length() : rest.lastIndexOf(' ', max);
                if (cut <= 0 && rest.length() > max) cut = max;
                lines.add(FormattedCharSequence.forward(rest.substring(0, cut), Style.EMPTY));
                rest = rest.substring(cut).stripLeading();
            } while (!rest.isEmpty());
        }
        return lines;
    }

    static String text(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        seq.accept((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }
}
