// Stand-in for Minecraft 1.21.1's Component: styled text made of literal/translatable contents and siblings.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message, FormattedText {
    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    default FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.forward(getString(), getStyle()); }

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    static MutableComponent translatable(String key) { return new MutableComponent(null, key, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }

    /**
     * Resolved at once into a literal here, whereas Minecraft keeps a translatable that resolves
     * the key when shown.
     */
    static MutableComponent translatableWithFallback(String key, String fallback) {
        return literal(Language.getInstance().getOrDefault(key, fallback));
    }

    static MutableComponent empty() { return literal(""); }
}
