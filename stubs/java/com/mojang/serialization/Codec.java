// Stand-in for DataFixerUpper's com.mojang.serialization.Codec (not the library): reads and writes a value as JSON.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public interface Codec<A> {
    DataResult<A> read(JsonElement json);
    DataResult<JsonElement> write(A value);

    @SuppressWarnings("unchecked")
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        // The ops argument is ignored and input is cast to JsonElement, unlike the library's
        // codecs, which read through any DynamicOps.
        try { return read((JsonElement) input); }
        catch (RuntimeException e) { return DataResult.error(e.getMessage() == null ? e.toString() : e.getMessage()); }
    }

    @SuppressWarnings("unchecked")
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        // The ops argument is ignored here too, so the result is always JSON.
        try { return (DataResult<T>) write(value); }
        catch (RuntimeException e) { return DataResult.error(e.getMessage() == null ? e.toString() : e.getMessage()); }
    }
}
