// Stand-in for the RCT API's Text: a dialogue line (a translation key or plain text).
package com.gitlab.srcmc.rctapi.api.util;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public record Text(String text) {
    public Component getComponent() { return getTranslatable(); }
    public MutableComponent getTranslatable() { return Component.translatable(text); }
}
