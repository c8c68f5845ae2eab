// Stand-in for brigadier's LiteralMessage: a plain-string Message.
package com.mojang.brigadier;

/**
 * As a record, toString gives "LiteralMessage[getString=...]", unlike brigadier, where it returns
 * just the string.
 */
public record LiteralMessage(String getString) implements Message {
}
