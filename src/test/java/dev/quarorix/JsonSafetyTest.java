/*
 * JsonSafety.parse takes text and a length limit and returns one strict JSON value of any kind,
 * refusing text over the limit, empty text, trailing data and lenient syntax with
 * IllegalArgumentException.
 */
package dev.quarorix;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

class JsonSafetyTest {
    @Test void parsesOneValueOfAnyKind() {
        assertEquals(JsonParser.parseString("{\"a\":[1,true]}"), JsonSafety.parse(" {\"a\":[1,true]}\n", 100));
        assertEquals(12, JsonSafety.parse("12", 2).getAsInt());
        assertEquals(JsonNull.INSTANCE, JsonSafety.parse("null", 4));
    }

    @Test void refusesTextOverTheLimit() {
        assertDoesNotThrow(() -> JsonSafety.parse("[1,2]", 5));
        // The limit counts whitespace: [1,2] is five characters and passes at 5, while one
        // trailing space makes six and is refused.
        assertThrows(IllegalArgumentException.class, () -> JsonSafety.parse("[1,2] ", 5));
    }

    @Test void refusesEmptyTextAndTrailingData() {
        for (String text : List.of("", "  ", "{} {}", "{}x", "1 2", "{};"))
            assertThrows(IllegalArgumentException.class, () -> JsonSafety.parse(text, 100), text);
    }

    @Test void refusesLenientSyntax() {
        for (String text : List.of("{'a':1}", "{a:1}", "[1,]", "[1;2]", "// c\n{}", "NaN", "{\"a\"=1}", "'x'"))
            assertThrows(IllegalArgumentException.class, () -> JsonSafety.parse(text, 100), text);
    }
}
