/*
 * Checks the recipe-type editors end to end by replaying input through Start. A Play queues key,
 * click and typing lines. Each look reruns the whole queue in a new process, starting from the
 * store file as it was when the Play was made, and keeps the printed screen. Labels become click
 * coordinates by finding them among the widget and item lines of an earlier look. Saves happen
 * inside the replay, so stored() reads what the latest look wrote.
 */
package dev.quarorix;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The recipe-type editors (jobs 14–19), each used through the start from the F8 editor. */
class TypeEditorJobsTest {
    /**
     * The groups are: 1 the widget class, 2 the label, 3 and 4 the top-left x and y, 5 and 6 the
     * width and height. Anything after the size, such as "inactive", is ignored.
     */
    private static final Pattern WIDGET = Pattern.compile("\\[widget] (\\w+) \"(.*)\" (\\d+),(\\d+) (\\d+)x(\\d+).*");
    private static final Pattern ITEM = Pattern.compile("\\[text] (\\d+),(\\d+) \\[(.*)]");

    /**
     * Only the last dump counts: the text from the last "[screen]" marker up to the last
     * "[clipboard]" marker. Output missing either marker makes substring throw.
     */
    static String screen(String out) { return out.substring(out.lastIndexOf("[screen]"), out.lastIndexOf("[clipboard]")); }

    /** "click X Y" at the centre of the n-th widget (or item square "[id]") so labelled. */
    static String centre(String screen, String label, int n) {
        // Widget and item lines are checked in screen order, and n drops only on a match, so n
        // picks the n-th match of either kind. Widget labels lose leading spaces, "*" and "×"
        // first, so a button shown as "×" matches "". A widget at 775,44 sized 24x20 gives "click
        // 787 54".
        for (String line : screen.lines().toList()) {
            var w = WIDGET.matcher(line);
            if (w.matches() && w.group(2).replaceFirst("^[ *×]+", "").equals(label) && n-- == 0)
                return "click " + (Integer.parseInt(w.group(3)) + Integer.parseInt(w.group(5)) / 2) + " "
                        + (Integer.parseInt(w.group(4)) + Integer.parseInt(w.group(6)) / 2);
            var i = ITEM.matcher(line);
            // Item squares are clicked at a fixed offset of 7,4 from their text, and the label
            // must include the brackets: "[text] 100,50 [minecraft:coal]" gives "click 107 54".
            if (i.matches() && ("[" + i.group(3) + "]").equals(label) && n-- == 0)
                return "click " + (Integer.parseInt(i.group(1)) + 7) + " " + (Integer.parseInt(i.group(2)) + 4);
        }
        throw new AssertionError("no " + label + " in:\n" + screen);
    }

    /**
     * The -1 limit keeps a trailing empty piece, so three quoted matches split into four pieces
     * and count as 3.
     */
    static int count(String screen, String label) { return screen.split("\"" + label + "\"", -1).length - 1; }

    /** Input from F8 on; a look replays it from the recipes stored at the start of the play; a click finds its label on the newest look. */
    private static final class Play {
        final Path store;
        /**
         * The store file's text when this Play was made, or null if the file did not exist. Each
         * look puts this back before replaying.
         */
        final String before;
        /**
         * lines holds the whole input from the first F8 and only grows. looks keeps each screen
         * dump, newest last.
         */
        final List<String> lines = new ArrayList<>(List.of("key F8", "wait 5")), looks = new ArrayList<>();
        /**
         * query is the text the last open left in the search box, so the next open erases exactly
         * that many characters. search and row stay null until the first open.
         */
        String query = "", search, row;

        Play(Path dir) throws Exception {
            store = dir.resolve("config/quarorix/recipes.json");
            before = Files.exists(store) ? Files.readString(store) : null;
        }

        String look() throws Exception {
            // The replay runs every queued save again. Without restoring the store, a later look
            // would start from already-saved values, and fields found by their old value would be
            // missed.
            if (before == null) Files.deleteIfExists(store); else Files.writeString(store, before);
            var input = new ArrayList<>(lines);
            input.addAll(List.of("wait 2", "screen", "quit"));
            // Three parents up from config/quarorix/recipes.json is the test folder, which Start
            // runs in.
            String out = Start.run(store.getParent().getParent().getParent(), List.of(), List.of("--join"), input.toArray(String[]::new));
            looks.add(screen(out));
            return out;
        }

        String shown() { return looks.getLast(); }
        Play expect(String... parts) { for (String p : parts) assertTrue(shown().contains(p), p + " not in:\n" + shown()); return this; }

        String at(String label, int n) throws Exception {
            // Coordinates come from the newest look that has the label, then from older ones. A
            // replay happens only when no look has it, so fields are still found by the values
            // shown on that look.
            for (String look : looks.reversed()) try { return centre(look, label, n); } catch (AssertionError ignored) {}
            look();
            return centre(shown(), label, n);
        }

        Play in(String... input) { lines.addAll(List.of(input)); return this; }
        Play click(String label) throws Exception { return click(label, 0); }
        Play click(String label, int n) throws Exception { return in(at(label, n)); }

        /** Clicks each label in turn and looks at the screen it leads to. */
        Play to(String... labels) throws Exception { for (String label : labels) click(label).look(); return this; }

        /** Replaces the text of the n-th field showing value. */
        Play edit(String value, int n, String text) throws Exception {
            // Clicks the field, then sends one BACKSPACE per character of the old value. For
            // example, edit("3000", "12x") queues the click, four BACKSPACE lines and "type 12x".
            in(at(value, n));
            for (int i = 0; i < value.length(); i++) in("key BACKSPACE");
            return in("type " + text);
        }
        Play edit(String value, String text) throws Exception { return edit(value, 0, text); }

        /** Searches the library for the ID and opens the first (only) row found. */
        Play open(String id) throws Exception {
            // The first widget whose label is empty after stripping is taken as the search box.
            // The result row is always clicked at 480,106.
            if (search == null) { search = at("", 0); row = "click 480 106"; }
            in(search);
            for (int i = 0; i < query.length(); i++) in("key BACKSPACE");
            query = id;
            return in("type " + id, "key ENTER", "wait 5", row, "wait 5");
        }

        Play save() throws Exception { return click("Сохранить").in("wait 10"); }
    }

    private static JsonObject stored(Path dir, String id) throws Exception {
        return new RecipeStore(dir.resolve("config/quarorix/recipes.json")).read().recipes().get(id);
    }

    @Test void job14ManaAndEnergyAreSetAndBadNumbersRefused(@TempDir Path dir) throws Exception {
        var play = new Play(dir).open("botania:mana_infusion/manasteel").to("Параметры");
        // The value "12x" is refused, and the screen stays on RecipeParametersScreen. The next
        // edit finds the field by the "12x" it now shows.
        play.edit("3000", "12x").to("Готово").expect("RecipeParametersScreen", "Мана: введите число.");
        play.edit("12x", "5000").click("Готово").save().open("immersiveengineering:crusher/black_dye").to("Параметры");
        play.edit("1600", "2400").click("Готово").save().look();
        assertEquals(5000, stored(dir, "botania:mana_infusion/manasteel").get("mana").getAsInt());
        assertEquals(2400, stored(dir, "immersiveengineering:crusher/black_dye").get("energy").getAsInt());
        // A new Play starts from the file written by the saves above, so a field showing 5000
        // proves the value was read back.
        new Play(dir).open("botania:mana_infusion/manasteel").to("Параметры").expect("EditBox \"5000\"");
    }

    /** Also: only item stacks named by id are held to their stack size; an amount left alone keeps its JSON form. */
    @Test void job15AmountsByFieldAndStepsWithinStackAndFixedBlocks(@TempDir Path dir) throws Exception {
        var play = new Play(dir).open("create:crushing/gravel").to("Кол-во");
        // The second field showing 1 becomes 65, over the flint limit of 64. The third + twice and
        // − once take the third amount from 1 to 2. The 65 is later replaced by 12.
        play.edit("1", 1, "65").click("+", 2).click("+", 2).click("−", 2).to("Готово")
                .expect("Flint: максимум 64 в одном выходном стеке", "EditBox \"2\" 803,134");
        play.edit("65", "12").click("Готово").save().open("create:mixing/lava_from_cobble").to("Кол-во");
        // The fluid amount 250 becomes 500 and − lowers it to the stored 499. The brass result
        // names a tag, so 100 is not held to a stack size.
        play.edit("250", "500").click("−").click("Готово").save().open("immersiveengineering:alloysmelter/brass").to("Кол-во");
        play.edit("2", "100").click("Готово").save().open("botania:pure_daisy/blue_ice").to("Кол-во")
                .expect("Blue Ice", "Количество фиксировано механизмом", "\"−\" 775,44 24x20 inactive", "\"+\" 879,44 24x20 inactive");
        assertEquals(JsonParser.parseString("[{'id':'minecraft:sand'},{'id':'minecraft:flint','chance':0.1,'count':12},"
                + "{'id':'minecraft:clay_ball','chance':0.05,'count':2}]"), stored(dir, "create:crushing/gravel").get("results"));
        assertEquals("[{\"id\":\"minecraft:lava\",\"amount\":499}]", stored(dir, "create:mixing/lava_from_cobble").get("results").toString());
        assertEquals("{\"basePredicate\":{\"tag\":\"c:ingots/brass\"},\"count\":100}", stored(dir, "immersiveengineering:alloysmelter/brass").get("result").toString());
    }

    @Test void job16ChancesInPercentAddRemoveAndAssemblyWeights(@TempDir Path dir) throws Exception {
        var play = new Play(dir).open("create:crushing/gravel").to("Параметры", "Шанс / вес");
        // A comma reads as a decimal point, so 12,5 percent is stored as chance 0.125 and 5 as
        // 0.05. The value 101 is refused.
        play.edit("10", "12,5").edit("5", "101").to("Готово").expect("ResultChancesScreen", "Шанс должен быть от 0 до 100%");
        play.edit("101", "5").click("+ Добавить результат").in("type minecraft:coal").look();
        // The first Удалить is sand's row, so sand is gone from the stored results, and the added
        // coal gets chance 1 and count 1.
        play.click("[minecraft:coal]").click("Удалить", 0).click("Готово").click("Готово").save()
                .open("create:sequenced_assembly/precision_mechanism").click("Параметры").to("Шанс / вес").expect("Вес результата");
        List<String> weights = List.of("120", "8", "8", "5", "3", "2", "2", "1");
        // Coordinates come from the look taken before these edits, where a repeated weight still
        // shows twice. So the second 8 or 2 is index 1, even after the first has been set to 0.
        for (int i = 0; i < weights.size(); i++) play.edit(weights.get(i), weights.subList(0, i).contains(weights.get(i)) ? 1 : 0, "0");
        play.to("Готово").expect("Хотя бы один результат сборки должен иметь вес больше 0");
        // Weights are stored as typed, not divided by 100: 7,5 becomes chance 7.5, unlike the 12,5
        // percent that became 0.125.
        play.edit("0", "7,5").click("Готово").click("Готово").save().look();
        assertEquals(JsonParser.parseString("[{'id':'minecraft:flint','chance':0.125},{'id':'minecraft:clay_ball','chance':0.05},"
                + "{'id':'minecraft:coal','chance':1,'count':1}]"), stored(dir, "create:crushing/gravel").get("results"));
        assertEquals(List.of(7.5, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0), stored(dir, "create:sequenced_assembly/precision_mechanism")
                .getAsJsonArray("results").asList().stream().map(r -> r.getAsJsonObject().get("chance").getAsDouble()).toList());

        var last = new Play(dir).open("create:crushing/gravel").to("Параметры", "Шанс / вес");
        // All three clicks use the first row's button from one look, so each one deletes whatever
        // row is first. The third is refused, and one Удалить stays.
        last.click("Удалить", 0).click("Удалить", 0).click("Удалить", 0).look();
        last.expect("Должен остаться хотя бы один результат");
        assertEquals(1, count(last.shown(), "Удалить"));
    }

    @Test void job17RunicIngredientsReturnedAndBackTogether(@TempDir Path dir) throws Exception {
        var play = new Play(dir).open("botania:runic_altar/air").to("Параметры", "Возврат ингредиентов");
        play.click("Расходуется", 1).look();
        assertEquals(3, count(play.shown(), "Возвращается"), "both feathers: " + play.shown());
        play.click("Возвращается", 1).look();
        assertEquals(4, count(play.shown(), "Расходуется"), "both back: " + play.shown());
        play.click("Возвращается", 0).click("Готово").click("Готово").save().look();
        var air = stored(dir, "botania:runic_altar/air");
        assertEquals(0, air.getAsJsonArray("catalysts").size());
        assertEquals(2, air.getAsJsonArray("ingredients").asList().stream().filter(e -> e.toString().contains("feather")).count());
        var again = new Play(dir).open("botania:runic_altar/air").to("Параметры", "Возврат ингредиентов");
        assertEquals(5, count(again.shown(), "Расходуется"), again.shown());
    }

    @Test void job18MixingHeatAndFuelBurnTime(@TempDir Path dir) throws Exception {
        var play = new Play(dir).open("create:mixing/brass_ingot").to("Параметры", "Нагрев", "Перегрев").expect("Рецепт требует: Перегрев");
        play.click("Готово").click("Готово").save().open("createaddition:liquid_burning/lava").to("Параметры", "Нагрев");
        // A burn time of 0 is refused. The fuel's Нагрев choice is stored as superheated false,
        // with burn_time 400.
        play.click("Нагрев").edit("20000", "0").to("Готово")
                .expect("HeatScreen", "Время горения должно быть целым числом больше 0", "Топливо даёт: Нагрев");
        play.edit("0", "400").click("Готово").click("Готово").save().look();
        assertEquals("superheated", stored(dir, "create:mixing/brass_ingot").get("heat_requirement").getAsString());
        var fuel = stored(dir, "createaddition:liquid_burning/lava");
        assertFalse(fuel.get("superheated").getAsBoolean());
        assertEquals(400, fuel.get("burn_time").getAsInt());
        // The type deleted in «Все поля» (its "×" reads as ""): the heat settings still open.
        new Play(dir).open("create:mixing/brass_ingot").to("Параметры", "Все поля", "", "Yes", "Готово", "Нагрев").expect("HeatScreen", "Рецепт требует: Перегрев");
    }

    @Test void job19AssemblyStepsAndPicker(@TempDir Path dir) throws Exception {
        // A chain saved earlier that names an item of a mod no longer installed: the server cannot load it.
        String chain = Files.readString(Path.of("stubs/data/standin/packs/modpack/data/create/recipe/sequenced_assembly/precision_mechanism.json"));
        Files.createDirectories(dir.resolve("config/quarorix"));
        // This store is written before any Play is made, so every replay below starts from it.
        Files.writeString(dir.resolve("config/quarorix/recipes.json"), "{'revision':1,'disabled':[],'recipes':{'quarorix:old_chain':"
                + chain.replace("\"tag\": \"c:nuggets/iron\"", "\"item\": \"gone:bolt\"") + "}}");

        var play = new Play(dir).open("quarorix:old_chain").to("Параметры", "Этапы сборки");
        play.edit("5", "2").to("+ Добавить этап", "Причина")
                .expect("deploying: Cogwheel", "Текущая цепочка · 1", "Unknown item: gone:bolt");
        assertEquals(0, count(play.shown(), "Добавить"));
        play.click("Назад").click("Удалить", 2).to("+ Добавить этап").expect("Текущая цепочка · 1", "create:filling/water_bottle",
                "create:pressing/iron_ingot", "Serializer: create:cutting");
        assertFalse(play.shown().contains("rolling") || play.shown().contains("crushing") || play.shown().contains("Причина"), play.shown());
        play.in("type cutt").look();
        // Typing "cutt" filters the picker down to one Добавить.
        assertEquals(1, count(play.shown(), "Добавить"), play.shown());
        play.click("Добавить").click("↑", 2).click("Копия", 0).look();
        play.expect("\"1. create:deploying\"", "\"2. create:cutting\"", "\"3. create:deploying\"", "\"4. create:deploying\"");
        String saved = play.click("Готово").click("Готово").save().look();
        // The error still shows in this run because its replay starts from the old store. The next
        // Play starts from the saved chain.
        assertTrue(saved.contains("Parsing error loading recipe quarorix:old_chain"), "the start could not load it");
        var sequence = stored(dir, "quarorix:old_chain").getAsJsonArray("sequence");
        assertEquals(2, stored(dir, "quarorix:old_chain").get("loops").getAsInt());
        assertEquals(List.of("create:deploying", "create:cutting", "create:deploying", "create:deploying"),
                sequence.asList().stream().map(e -> e.getAsJsonObject().get("type").getAsString()).toList());

        var again = new Play(dir).open("quarorix:old_chain");
        assertFalse(again.look().contains("Parsing error"), "the server loads the saved chain");
        // The four clicks hit the first row's button from one look. The last is refused, so one
        // step and one Удалить remain.
        again.to("Параметры", "Этапы сборки").click("Удалить", 0).click("Удалить", 0).click("Удалить", 0).click("Удалить", 0).look();
        again.expect("\"1. create:", "\u041e\u0441\u0442\u0430\u0432\u044c\u0442\u0435 \u0445\u043e\u0442\u044f \u0431\u044b \u043e\u0434\u0438\u043d \u044d\u0442\u0430\u043f");
        assertEquals(1, count(again.shown(), "Удалить"));
    }

    /** Bad text in a field stops every action of its screen, except deleting the very row that holds it. */
    @Test void badTextBlocksActionsButNotDeletingItsRow(@TempDir Path dir) throws Exception {
        var play = new Play(dir).open("create:crushing/gravel").to("Параметры", "Шанс / вес");
        // With "abc" in the clay ball's chance, that same row, the third, can still be deleted.
        // With "abc" in flint's chance, deleting the first row is refused, and sand stays.
        play.edit("5", "abc").click("Удалить", 2).look();
        assertFalse(play.shown().contains("Clay Ball"), play.shown());
        play.edit("10", "abc").click("Удалить", 0).look();
        play.expect("Sand", "Введите число: шанс 0–100% или неотрицательный вес");
        play = new Play(dir).open("create:sequenced_assembly/precision_mechanism").to("Параметры", "Этапы сборки");
        // Loops set to 0 blocks both deleting a step and opening + Добавить этап, so three steps
        // remain.
        play.edit("5", "0").click("Удалить", 0).to("+ Добавить этап").expect("AssemblyStepsScreen", "Повторов должно быть целое число больше 0");
        assertEquals(3, count(play.shown(), "Удалить"));
    }
}
