package dev.quarorix;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;

public final class JsonSafety {
    private JsonSafety() {}

    /** Accepts exactly one strict JSON value of at most limit characters, and nothing after it. */
    public static JsonElement parse(String text, int limit) {
        if (text.length() > limit)
            throw new IllegalArgumentException("JSON длиннее " + limit + " символов.");
        try {
            JsonReader reader = new JsonReader(new StringReader(text));
            reader.setStrictness(Strictness.STRICT);
            // Peeking first makes empty text fail here; the parser alone would read it as null.
            reader.peek();
            JsonElement value = JsonParser.parseReader(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT)
                throw new IllegalArgumentException("После JSON есть лишние данные.");
            return value;
        } catch (IOException | JsonParseException e) {
            throw new IllegalArgumentException("Неверный JSON: " + e.getMessage(), e);
        }
    }
}
