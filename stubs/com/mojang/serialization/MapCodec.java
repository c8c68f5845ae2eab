// Stand-in for DataFixerUpper's MapCodec, reduced to JSON: reads a value from and writes it into the fields of a JsonObject.
package com.mojang.serialization;

import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.BiConsumer;
import java.util.function.Function;

public interface MapCodec<A> {
    A read(JsonObject json);

    void write(A value, JsonObject json);

    static <A> MapCodec<A> of(Function<JsonObject, A> read, BiConsumer<A, JsonObject> write) {
        return new MapCodec<>() {
            @Override public A read(JsonObject json) { return read.apply(json); }
            @Override public void write(A value, JsonObject json) { write.accept(value, json); }
        };
    }

    default <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return new RecordCodecBuilder<>(this, getter); }
}
