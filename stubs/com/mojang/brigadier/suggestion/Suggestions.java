// Stand-in for brigadier's Suggestions: the sorted completions for a span of the input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public record Suggestions(StringRange range, List<Suggestion> list) {
    public List<Suggestion> getList() { return list; }
    public boolean isEmpty() { return list.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(new Suggestions(StringRange.at(0), List.of()));
    }

    /**
     * Without the input string, suggestions keep their own ranges; brigadier expands each to the
     * shared range.
     */
    public static Suggestions create(Collection<Suggestion> suggestions) {
        int start = suggestions.stream().mapToInt(s -> s.range().start()).min().orElse(0);
        int end = suggestions.stream().mapToInt(s -> s.range().end()).max().orElse(0);
        return new Suggestions(new StringRange(start, end), suggestions.stream().distinct()
                .sorted(Comparator.comparing(s -> s.text().toLowerCase())).toList());
    }
}
