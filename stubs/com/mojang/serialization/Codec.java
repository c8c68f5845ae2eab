// Stand-in for DataFixerUpper's Codec, reduced to JSON: reads a value from and writes it to a JsonElement.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    A read(JsonElement json);

    JsonElement write(A value);

    static <A> Codec<A> of(Function<JsonElement, A> read, Function<A, JsonElement> write) {
        return new Codec<>() {
            @Override public A read(JsonElement json) { return read.apply(json); }
            @Override public JsonElement write(A value) { return write.apply(value); }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        return of(j -> {
            int v = j.getAsInt();
            // Bad input throws here, where DataFixerUpper's codecs return an error result instead.
            if (v < min || v > max) throw new IllegalArgumentException("Value " + v + " outside of range [" + min + ":" + max + "]");
            return v;
        }, JsonPrimitive::new);
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.of(o -> {
            // A missing key likewise throws instead of giving an error result.
            if (!o.has(name)) throw new IllegalArgumentException("No key " + name + " in " + o);
            return read(o.get(name));
        }, (v, o) -> o.add(name, write(v)));
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.of(o -> o.has(name) ? Optional.of(read(o.get(name))) : Optional.empty(),
                (v, o) -> v.ifPresent(x -> o.add(name, write(x))));
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.of(o -> o.has(name) ? read(o.get(name)) : defaultValue, (v, o) -> {
            if (!v.equals(defaultValue)) o.add(name, write(v));
        });
    }
}
