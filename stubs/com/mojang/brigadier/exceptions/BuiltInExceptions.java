// Stand-in for brigadier's BuiltInExceptions (with Minecraft's wording): the reader, argument and dispatcher errors.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

public class BuiltInExceptions {
    /**
     * Each call makes a new exception type with a fixed English message, where brigadier keeps one
     * instance per kind and Minecraft replaces them with translatable ones.
     */
    private static SimpleCommandExceptionType s(String text) { return new SimpleCommandExceptionType(new LiteralMessage(text)); }

    private static DynamicCommandExceptionType d(String format) {
        return new DynamicCommandExceptionType(a -> new LiteralMessage(String.format(format, a)));
    }

    private static Dynamic2CommandExceptionType tooFar(String format) {
        return new Dynamic2CommandExceptionType((found, bound) -> new LiteralMessage(String.format(format, bound, found)));
    }

    public Dynamic2CommandExceptionType integerTooLow() { return tooFar("Integer must not be less than %s, found %s"); }
    public Dynamic2CommandExceptionType integerTooHigh() { return tooFar("Integer must not be more than %s, found %s"); }
    public Dynamic2CommandExceptionType longTooLow() { return tooFar("Long must not be less than %s, found %s"); }
    public Dynamic2CommandExceptionType longTooHigh() { return tooFar("Long must not be more than %s, found %s"); }
    public SimpleCommandExceptionType readerExpectedStartOfQuote() { return s("Expected quote to start a string"); }
    public SimpleCommandExceptionType readerExpectedEndOfQuote() { return s("Unclosed quoted string"); }
    public DynamicCommandExceptionType readerInvalidEscape() { return d("Invalid escape sequence '%s' in quoted string"); }
    public DynamicCommandExceptionType readerInvalidBool() { return d("Invalid boolean, expected 'true' or 'false' but found '%s'"); }
    public SimpleCommandExceptionType readerExpectedBool() { return s("Expected bool"); }
    public DynamicCommandExceptionType readerInvalidInt() { return d("Invalid integer '%s'"); }
    public SimpleCommandExceptionType readerExpectedInt() { return s("Expected integer"); }
    public DynamicCommandExceptionType readerInvalidLong() { return d("Invalid long '%s'"); }
    public SimpleCommandExceptionType readerExpectedLong() { return s("Expected long"); }
    public DynamicCommandExceptionType readerInvalidDouble() { return d("Invalid double '%s'"); }
    public SimpleCommandExceptionType readerExpectedDouble() { return s("Expected double"); }
    public DynamicCommandExceptionType readerExpectedSymbol() { return d("Expected '%s'"); }
    public SimpleCommandExceptionType dispatcherUnknownCommand() { return s("Unknown or incomplete command, see below for error"); }
    public SimpleCommandExceptionType dispatcherUnknownArgument() { return s("Incorrect argument for command"); }
    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() {
        return s("Expected whitespace to end one argument, but found trailing data");
    }
}
