package dev.quarorix;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A recipe being edited on the client: its ID, its JSON and the revision it was read at. */
public final class RecipeDraft {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public String id;
    public JsonObject json;
    public final boolean create;
    public final long revision;

    /** The draft edits its own copy, so the caller's JSON stays as it was. */
    public RecipeDraft(String id, JsonObject json, boolean create, long revision) {
        this.id = id;
        this.json = json.deepCopy();
        this.create = create;
        this.revision = revision;
    }

    public boolean shaped() {
        return json.has("pattern") && json.has("key");
    }

    /**
     * Cells as [row][column], null for a space. The cells are the key's own values, not copies.
     * Throws when pattern is not a non-empty list of equally long strings, or a symbol is missing
     * from key.
     */
    public JsonElement[][] grid() {
        if (!(json.get("pattern") instanceof JsonArray pattern) || !(json.get("key") instanceof JsonObject key)
                || pattern.isEmpty())
            throw new IllegalArgumentException("pattern должен быть непустым списком строк, key — объектом.");
        JsonElement[][] cells = null;
        for (int row = 0; row < pattern.size(); row++) {
            JsonElement line = pattern.get(row);
            if (!line.isJsonPrimitive() || !line.getAsJsonPrimitive().isString() || line.getAsString().isEmpty()
                    || cells != null && line.getAsString().length() != cells[0].length)
                throw new IllegalArgumentException("Строки pattern должны быть непустыми и одной длины.");
            String text = line.getAsString();
            if (cells == null) cells = new JsonElement[pattern.size()][text.length()];
            for (int col = 0; col < text.length(); col++) {
                String symbol = String.valueOf(text.charAt(col));
                if (symbol.equals(" ")) continue;
                if (!key.has(symbol)) throw new IllegalArgumentException("Символ «" + symbol + "» из pattern не описан в key.");
                cells[row][col] = key.get(symbol);
            }
        }
        return cells;
    }

    /**
     * Sets one cell, growing the pattern to reach it; null clears it. Trailing empty rows and
     * columns are dropped (one cell always stays), equal ingredients share a symbol, and unused
     * symbols leave key.
     */
    public void setCell(int x, int y, JsonElement value) {
        JsonElement[][] old = grid();
        int height = Math.max(old.length, y + 1), width = Math.max(old[0].length, x + 1);
        JsonElement[][] cells = new JsonElement[height][width];
        for (int row = 0; row < old.length; row++) System.arraycopy(old[row], 0, cells[row], 0, old[row].length);
        cells[y][x] = value == null ? null : value.deepCopy();
        while (height > 1 && empty(cells, height - 1, 0, 1, width)) height--;
        while (width > 1 && empty(cells, 0, width - 1, height, 1)) width--;
        // Ingredients keep their old symbol; new ones take a symbol the old key did not use.
        Map<JsonElement, String> previous = new LinkedHashMap<>();
        JsonObject oldKey = json.getAsJsonObject("key");
        oldKey.entrySet().forEach(e -> previous.putIfAbsent(e.getValue(), e.getKey()));
        Set<String> taken = new HashSet<>(oldKey.keySet());
        Map<JsonElement, String> symbols = new LinkedHashMap<>();
        JsonArray pattern = new JsonArray();
        for (int row = 0; row < height; row++) {
            StringBuilder line = new StringBuilder();
            for (int col = 0; col < width; col++) {
                JsonElement cell = cells[row][col];
                if (cell == null) { line.append(' '); continue; }
                line.append(symbols.computeIfAbsent(cell, c -> previous.containsKey(c) ? previous.get(c) : free(taken)));
            }
            pattern.add(line.toString());
        }
        JsonObject key = new JsonObject();
        symbols.forEach((cell, symbol) -> key.add(symbol, cell));
        json.add("pattern", pattern);
        json.add("key", key);
    }

    private static boolean empty(JsonElement[][] cells, int row, int col, int rows, int cols) {
        for (int r = row; r < row + rows; r++)
            for (int c = col; c < col + cols; c++)
                if (cells[r][c] != null) return false;
        return true;
    }

    private static String free(Set<String> taken) {
        for (char c : CHARS.toCharArray())
            if (taken.add(String.valueOf(c))) return String.valueOf(c);
        // Past 62 ingredients any other letter serves as a symbol.
        for (char c = 0xC0; ; c++)
            if (Character.isLetter(c) && taken.add(String.valueOf(c))) return String.valueOf(c);
    }

    public static JsonObject item(String id) {
        JsonObject item = new JsonObject();
        item.addProperty("item", id);
        return item;
    }

    public static JsonObject stack(String id) {
        JsonObject stack = new JsonObject();
        stack.addProperty("id", id);
        stack.addProperty("count", 1);
        return stack;
    }

    /** One iron ingot in a 1×1 pattern crafting one diamond. */
    public static JsonObject shapedTemplate(String type) {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        JsonArray pattern = new JsonArray();
        pattern.add("I");
        json.add("pattern", pattern);
        JsonObject key = new JsonObject();
        key.add("I", item("minecraft:iron_ingot"));
        json.add("key", key);
        json.add("result", stack("minecraft:diamond"));
        return json;
    }
}
