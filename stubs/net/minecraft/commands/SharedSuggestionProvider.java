// Stand-in for Minecraft 1.21.1's SharedSuggestionProvider: only the members this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder) {
        String prefix = builder.getRemainingLowerCase();
        // Matches only at the start of a candidate, while Minecraft also matches after each
        // underscore.
        candidates.filter(c -> c.toLowerCase(Locale.ROOT).startsWith(prefix)).forEach(builder::suggest);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        return suggest(java.util.stream.StreamSupport.stream(candidates.spliterator(), false), builder);
    }
}
