package dev.quarorix;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The F8 screens and the editor protocol (jobs 6–13) and the client self-tests, each run through the start with the
 * local player joined, as a player types and clicks. Coordinates are gui pixels of the 960×540 stand-in window.
 */
class ClientJobsTest {
    private static final String SEARCH = "click 100 49", NEW = "click 100 74", FILTER = "click 205 74", TRANSFER = "click 300 74",
            ROW = "click 480 106", NEXT = "click 101 525", REFRESH = "click 792 525";
    private static final String ACTIONS = "click 855 74", RESULT_GRID = "click 856 179", RESULT = "click 835 104",
            VALIDATE = "click 99 525", SAVE = "click 790 525", BACK = "click 872 525", YES = "click 400 300", NO = "click 555 300";
    private static final String FIRST_PICK = "click 66 79";

    /** Runs the start with the local player joined (and the given arguments), then quits; returns the output. */
    private static String play(Path dir, List<String> properties, List<String> args, String... input) throws Exception {
        List<String> lines = new ArrayList<>(Arrays.asList(input));
        lines.add("quit");
        List<String> all = new ArrayList<>(args);
        all.add("--join");
        return Start.run(dir, properties, all, lines.toArray(String[]::new));
    }

    private static String play(Path dir, String... input) throws Exception { return play(dir, List.of(), List.of(), input); }

    /** What each `screen` input printed, in order. */
    private static List<String> screens(String out) {
        List<String> shown = new ArrayList<>(Arrays.asList(out.split("\\[screen] ")));
        shown.removeFirst();
        return shown.stream().map(s -> s.substring(0, s.indexOf("[clipboard]") + 12 + s.substring(s.indexOf("[clipboard]") + 12).indexOf('\n'))).toList();
    }

    /** Opens the library and the first recipe the query finds. */
    private static List<String> open(String query) {
        return List.of("key F8", "wait 5", SEARCH, "type " + query, "key ENTER", "wait 5", ROW, "wait 5");
    }

    private static String[] with(List<String> first, String... then) {
        List<String> lines = new ArrayList<>(first);
        lines.addAll(List.of(then));
        return lines.toArray(String[]::new);
    }

    @Test void libraryPagesSearchesAndFiltersChanged(@TempDir Path dir) throws Exception {
        var shown = screens(play(dir, "key F8", "wait 5", NEXT, "wait 5", "screen",
                SEARCH, "type planks", "key ENTER", "wait 5", "screen", FILTER, "wait 5", "screen"));
        assertTrue(shown.get(0).startsWith("dev.quarorix.client.LibraryScreen") && shown.get(0).contains("Страница 2"), shown.get(0));
        assertEquals(2, shown.get(1).lines().filter(l -> l.matches("\\[widget] Button \"  minecraft:(oak|birch)_planks\".*")).count(), shown.get(1));
        assertTrue(shown.get(2).contains("Найдено: 0") && shown.get(2).contains("\"Изменённые\""), shown.get(2));
    }

    @Test void protocolRefusesLowLevelAndFastRequests(@TempDir Path dir) throws Exception {
        var low = screens(play(dir, List.of(), List.of("--op", "2"), "key F8", "wait 5", "screen"));
        assertTrue(low.getFirst().contains("Нужны права оператора уровня 3."), low.getFirst());
        var fast = screens(play(dir, "key F8", "wait 5", REFRESH, REFRESH, "wait 5", "screen"));
        assertTrue(fast.getFirst().contains("Подождите немного перед следующим запросом."), fast.getFirst());
    }

    @Test void payloadsKeepTheirSizeLimitsBothWays() {
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
        Protocol.Request.CODEC.encode(buffer, new Protocol.Request(7, "я".repeat(30_000)));
        assertEquals(new Protocol.Request(7, "я".repeat(30_000)), Protocol.Request.CODEC.decode(buffer));
        assertThrows(IllegalArgumentException.class, () -> Protocol.Request.CODEC.encode(buffer, new Protocol.Request(1, "x".repeat(30_001))));
        Protocol.Response.CODEC.encode(buffer, new Protocol.Response(0, "x".repeat(30_001)));
        buffer.release();
        var overlong = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
        overlong.writeVarInt(1).writeUtf("x".repeat(30_001), 200_000);
        assertThrows(IllegalStateException.class, () -> Protocol.Request.CODEC.decode(overlong));
    }

    @Test void editorEditsTheGridResizesScrollsPicksValidatesAndSaves(@TempDir Path dir) throws Exception {
        String out = play(dir, with(open("piston"), "click 64 128 right", "click 82 128", "click 82 146 shift", "screen", "click 870 525",
                "click 88 101", "key BACKSPACE", "type 30", "click 127 101", "key BACKSPACE", "type 30", "click 162 101", "click 893 101", "screen",
                "click 88 101", "key BACKSPACE", "key BACKSPACE", "type 129", "click 162 101", "screen",
                RESULT_GRID, "type diamond_block", FIRST_PICK, VALIDATE, "wait 5", "screen", SAVE, "wait 10", "screen"));
        var shown = screens(out);
        assertTrue(shown.get(0).startsWith("dev.quarorix.client.IngredientScreen") && shown.get(0).contains("{\"item\":\"minecraft:iron_ingot\"}"), shown.get(0));
        assertTrue(shown.get(1).contains("1:11   30×30") && !shown.get(1).contains("[minecraft:cobblestone]"), "scrolled past the filled rows: " + shown.get(1));
        assertTrue(shown.get(2).contains("Размер поля: от 1 до 128"), shown.get(2));
        assertTrue(shown.get(3).contains("Структура рецепта верна") && shown.get(3).contains("[minecraft:diamond_block]"), shown.get(3));
        assertTrue(shown.get(4).startsWith("dev.quarorix.client.LibraryScreen") && shown.get(4).contains("\"* minecraft:piston\""), shown.get(4));
        var saved = new RecipeStore(dir.resolve("config/quarorix/recipes.json")).read().recipes().get("minecraft:piston");
        var grid = new RecipeDraft("minecraft:piston", saved, false, 0).grid();
        assertNull(grid[0][0], saved.toString());
        assertEquals("{\"item\":\"minecraft:iron_ingot\"}", grid[0][1].toString());
        assertEquals("minecraft:diamond_block", saved.getAsJsonObject("result").get("id").getAsString());
    }

    @Test void editorKeepsBlockResultsClampsStacksAndAsksBeforeClosing(@TempDir Path dir) throws Exception {
        var block = screens(play(dir, with(open("blue_ice"), RESULT, "type stick", FIRST_PICK, "screen")));
        assertTrue(block.getFirst().startsWith("dev.quarorix.client.ItemPickerScreen") && block.getFirst().contains("Для этого результата нужен блок"), block.getFirst());
        var shown = screens(play(dir, with(open("oak_planks"), RESULT, "type water_bucket", FIRST_PICK, "screen", BACK, "screen", NO, "screen")));
        assertTrue(shown.get(0).contains("Количество снижено до размера стека"), shown.get(0));
        assertTrue(shown.get(1).startsWith("net.minecraft.client.gui.screens.ConfirmScreen") && shown.get(1).contains("Закрыть черновик?"), shown.get(1));
        assertTrue(shown.get(2).startsWith("dev.quarorix.client.EditorScreen"), shown.get(2));
    }

    @Test void actionsCopyTakeHeldItemDisableRestoreAndCopyJson(@TempDir Path dir) throws Exception {
        String out = play(dir, with(open("piston"), "hold minecraft:diamond_sword", ACTIONS, "click 480 77", "screen",
                ACTIONS, "click 480 155", "screen", "click 870 525",
                ACTIONS, "click 480 52", SAVE, "wait 10", "screen",
                ROW, "wait 5", ACTIONS, "click 480 102", YES, "wait 10", "screen",
                ROW, "wait 5", ACTIONS, "click 480 127", YES, "wait 10", "screen"));
        var shown = screens(out);
        assertTrue(shown.get(0).startsWith("dev.quarorix.client.EditorScreen") && shown.get(0).contains("869,149 [minecraft:diamond_sword]"), shown.get(0));
        assertTrue(shown.get(1).contains("JSON скопирован.") && shown.get(1).contains("[clipboard] {"), shown.get(1));
        assertTrue(out.contains("\"id\": \"minecraft:diamond_sword\""), "the copied JSON holds the edited result");
        assertTrue(shown.get(2).contains("\"* server:piston_copy\""), shown.get(2));
        assertTrue(shown.get(3).contains("\"× minecraft:piston\""), shown.get(3));
        assertTrue(shown.get(4).contains("\"  minecraft:piston\"") && shown.get(4).contains("\"* server:piston_copy\""), shown.get(4));
        var state = new RecipeStore(dir.resolve("config/quarorix/recipes.json")).read();
        assertEquals(Set.of("server:piston_copy"), state.recipes().keySet());
        assertEquals(Set.of(), state.disabled());
    }

    @Test void newRecipeFromTemplateAndFromAServerType(@TempDir Path dir) throws Exception {
        var shown = screens(play(dir, "key F8", "wait 5", SEARCH, "type server:", "key ENTER", "wait 5", NEW, "click 480 52", SAVE, "wait 10",
                NEW, "click 525 486", "wait 5", "screen", "click 480 82", "wait 5", SAVE, "wait 10", "screen"));
        assertTrue(shown.get(0).startsWith("dev.quarorix.client.TypeLibraryScreen"), shown.get(0));
        var ids = new RecipeStore(dir.resolve("config/quarorix/recipes.json")).read().recipes().keySet();
        assertEquals(2, ids.size(), ids.toString());
        assertTrue(ids.contains("server:custom_recipe") && ids.stream().anyMatch(id -> id.startsWith("server:new_")), ids.toString());
        for (String id : ids) assertTrue(shown.get(1).contains("\"* " + id + "\""), shown.get(1));
    }

    @Test void transferExportsChecksPagesAndApplies(@TempDir Path dir) throws Exception {
        Map<String, com.google.gson.JsonObject> recipes = new TreeMap<>();
        for (int i = 0; i < 9; i++) recipes.put("quarorix:imported_" + i, RecipeDraft.shapedTemplate("minecraft:crafting_shaped"));
        Files.createDirectories(dir.resolve("config/quarorix/imports"));
        Files.writeString(dir.resolve("config/quarorix/imports/fix.js"), RecipeTransfer.encode(new RecipeStore.State(0, recipes, Set.of("minecraft:stick"))));
        List<String> input = new ArrayList<>(List.of("key F8", "wait 5", TRANSFER, "click 266 92", "wait 5", "screen", "click 900 66"));
        for (int i = 0; i < 23; i++) input.add("key BACKSPACE");
        input.addAll(List.of("type fix", "click 693 92", "wait 5", "screen", "click 163 525", "wait 5", "screen", "click 832 525", "wait 10", "screen",
                "click 87 525", "wait 5", "screen"));
        var shown = screens(play(dir, input.toArray(String[]::new)));
        assertTrue(shown.get(0).contains("Сохранено на сервере: config/quarorix/exports/recipes-"), shown.get(0));
        assertTrue(shown.get(1).contains("Добавить: 9") && shown.get(1).contains("Страница 1") && shown.get(1).contains("quarorix:imported_0"), shown.get(1));
        assertTrue(shown.get(2).contains("Страница 2") && shown.get(2).contains("quarorix:imported_8") && !shown.get(2).contains("quarorix:imported_0"), shown.get(2));
        assertTrue(shown.get(3).contains("Импорт применён"), shown.get(3));
        assertTrue(shown.get(4).startsWith("dev.quarorix.client.LibraryScreen"), shown.get(4));
        var state = new RecipeStore(dir.resolve("config/quarorix/recipes.json")).read();
        assertEquals(9, state.recipes().size());
        assertEquals(Set.of("minecraft:stick"), state.disabled());
    }

    /** Names a new field of the open tree (after clearing the old name) and picks its kind on the new-value screen. */
    private static List<String> newField(int clear, String name, String kind) {
        List<String> lines = new ArrayList<>(List.of("click 780 466"));
        for (int i = 0; i < clear; i++) lines.add("key BACKSPACE");
        lines.addAll(List.of("type " + name, "click 850 466", kind));
        return lines;
    }

    @Test void jsonTreeValuesNewValuesIngredientsAndPickers(@TempDir Path dir) throws Exception {
        List<String> input = new ArrayList<>(open("oak_planks"));
        input.addAll(List.of("click 65 140", "click 480 53", "click 862 50", "type planks", FIRST_PICK, "click 795 525",
                "click 125 104", "click 110 466", "click 480 131", "type birch_log", FIRST_PICK, "click 400 76"));
        input.addAll(newField(9, "flag", "click 265 79"));
        input.addAll(newField(4, "n", "click 690 53"));
        input.addAll(List.of("key BACKSPACE", "type 2", "click 795 525"));
        input.addAll(newField(1, "txt", "click 265 53"));
        input.addAll(List.of("type abc", "click 795 525"));
        input.addAll(newField(3, "list", "click 690 105"));
        input.addAll(newField(4, "obj", "click 265 105"));
        input.addAll(List.of("screen", "click 400 76", "screen"));
        for (int i = 0; i < 5; i++) input.addAll(List.of("click 889 76", YES));
        input.addAll(List.of("click 865 525", "click 865 525", SAVE, "wait 10", "key ESCAPE"));
        input.addAll(open("lava_from_cobble"));
        input.addAll(List.of(RESULT, "type water", FIRST_PICK, SAVE, "wait 10"));
        var shown = screens(play(dir, input.toArray(String[]::new)));
        for (String row : List.of("\"flag = true\"", "\"n = 2\"", "\"txt = \"abc\"\"", "\"list = [ 0 элементов ]\"", "\"obj = { 0 полей }\""))
            assertTrue(shown.get(0).contains(row), row + " in " + shown.get(0));
        assertTrue(shown.get(1).contains("\"flag = false\""), "a boolean toggles in place: " + shown.get(1));
        var recipes = new RecipeStore(dir.resolve("config/quarorix/recipes.json")).read().recipes();
        assertEquals("[{\"tag\":\"minecraft:planks\"},{\"item\":\"minecraft:birch_log\"}]", recipes.get("minecraft:oak_planks").get("ingredients").toString());
        assertEquals("minecraft:water", recipes.get("create:mixing/lava_from_cobble").getAsJsonArray("results").get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test void networkAndTransferSelfTestsPass(@TempDir Path dir) throws Exception {
        String out = play(dir, List.of("quarorix.networkSmoke=true", "quarorix.transferSmoke=true", "quarorix.uiSmoke=true"),
                List.of("--name", "RecipeTester"), "wait 1500");
        assertTrue(Files.readString(dir.resolve("network-smoke-result.txt")).startsWith("PASS"), out);
        assertTrue(out.contains("RECIPE_STUDIO_TRANSFER_UI_SMOKE_PASS"), out);
    }

    @Test void uiSelfTestTakesReadableScreenshots(@TempDir Path dir) throws Exception {
        String out = Start.run(dir, List.of("quarorix.uiSmoke=true", "quarorix.jeiFallbackSmoke=true"), List.of(), "wait 400", "quit");
        assertTrue(out.contains("RECIPE_STUDIO_UI_SMOKE_PASS"), out);
        for (String name : List.of("recipe-studio-grid.png", "recipe-studio-fields.png", "recipe-studio-items.png"))
            assertTrue(Files.size(dir.resolve("screenshots").resolve(name)) > 10_000, name);
    }
}
