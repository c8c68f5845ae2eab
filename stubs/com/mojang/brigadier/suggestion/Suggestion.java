// Stand-in for brigadier's Suggestion: a completion text for a span of the input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public record Suggestion(StringRange range, String text) {
    public String getText() { return text; }
}
