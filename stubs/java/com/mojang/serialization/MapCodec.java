// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec (not the library): a codec of an object with known keys.
package com.mojang.serialization;

import com.google.gson.JsonPrimitive;
import java.util.List;
import java.util.stream.Stream;

public record MapCodec<A>(List<String> fields) {
    @SuppressWarnings("unchecked")
    public <T> Stream<T> keys(DynamicOps<T> ops) { return fields.stream().map(key -> (T) new JsonPrimitive(key)); }
}
