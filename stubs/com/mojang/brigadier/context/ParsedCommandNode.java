// Stand-in for brigadier's ParsedCommandNode: a node matched over a span of the input.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public record ParsedCommandNode<S>(CommandNode<S> node, StringRange range) {
}
