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
    private static final Pattern WIDGET = Pattern.compile("\\[widget] (\\w+) \"(.*)\" (\\d+),(\\d+) (\\d+)x(\\d+).*");
    private static final Pattern ITEM = Pattern.compile("\\[text] (\\d+),(\\d+) \\[(.*)]");

    /** The last screen printed in a start's output. */
    static String screen(String out) {
        int at = out.lastIndexOf("[screen]");
        assertTrue(at >= 0, out);
        int end = out.indexOf("[clipboard]", at);
        return out.substring(at, end < 0 ? out.length() : end);
    }

    /** "click X Y" at the centre of the n-th widget (or item square, "[id]") so labelled on the last screen. */
    static String centre(String out, String label, int n) {
        for (String line : screen(out).lines().toList()) {
            var w = WIDGET.matcher(line);
            if (w.matches() && w.group(2).replaceFirst("^[ *×]+", "").equals(label) && n-- == 0)
                return "click " + (Integer.parseInt(w.group(3)) + Integer.parseInt(w.group(5)) / 2) + " "
                        + (Integer.parseInt(w.group(4)) + Integer.parseInt(w.group(6)) / 2);
            var i = ITEM.matcher(line);
            if (i.matches() && ("[" + i.group(3) + "]").equals(label) && n-- == 0)
                return "click " + (Integer.parseInt(i.group(1)) + 7) + " " + (Integer.parseInt(i.group(2)) + 4);
        }
        throw new AssertionError("no " + label + " in:\n" + screen(out));
    }

    /**
     * A player's input from F8 on. Each look replays it through the start from the recipes stored
     * when the play began and keeps the printed screen; a click finds its label on the newest look
     * that shows it.
     */
    private static final class Play {
        final Path dir, store;
        final String before;
        final List<String> lines = new ArrayList<>(List.of("key F8", "wait 5")), looks = new ArrayList<>();
        String library, query = "";

        Play(Path dir) throws Exception {
            this.dir = dir;
            store = dir.resolve("config/quarorix/recipes.json");
            before = Files.exists(store) ? Files.readString(store) : null;
        }

        String look() throws Exception {
            if (before == null) Files.deleteIfExists(store); else Files.writeString(store, before);
            var input = new ArrayList<>(lines);
            input.addAll(List.of("wait 2", "screen", "quit"));
            String out = Start.run(dir, List.of(), List.of("--join"), input.toArray(String[]::new));
            looks.add(screen(out));
            return out;
        }

        /** The newest look's screen. */
        String shown() { return looks.getLast(); }

        String at(String label, int n) {
            for (String look : looks.reversed()) try { return centre(look, label, n); } catch (AssertionError ignored) {}
            throw new AssertionError("no " + label + " in any look:\n" + shown());
        }

        Play in(String... input) { lines.addAll(List.of(input)); return this; }
        Play click(String label) { return click(label, 0); }
        Play click(String label, int n) { return in(at(label, n)); }

        /** Replaces the text of the n-th field showing value. */
        Play edit(String value, int n, String text) {
            in(at(value, n));
            for (int i = 0; i < value.length(); i++) in("key BACKSPACE");
            return in("type " + text);
        }
        Play edit(String value, String text) { return edit(value, 0, text); }

        /** Searches the library for the ID and opens the first (only) row found. */
        Play open(String id) throws Exception {
            if (library == null) library = screen(look());
            in(centre(library, "", 0));
            for (int i = 0; i < query.length(); i++) in("key BACKSPACE");
            query = id;
            return in("type " + id, "key ENTER", "wait 5", centre(library, "botania:mana_infusion/acacia_log_to_oak_log", 0), "wait 5");
        }

        Play save() { return click("Сохранить").in("wait 10"); }
    }

    private static JsonObject stored(Path dir, String id) throws Exception {
        return new RecipeStore(dir.resolve("config/quarorix/recipes.json")).read().recipes().get(id);
    }

    @Test void job14ManaAndEnergyAreSetAndBadNumbersRefused(@TempDir Path dir) throws Exception {
        var play = new Play(dir).open("botania:mana_infusion/manasteel");
        play.look();
        play.click("Параметры").look();
        play.edit("3000", "12x").click("Готово").look();
        assertTrue(play.shown().contains("RecipeParametersScreen") && play.shown().contains("Мана: введите число."), play.shown());
        play.edit("12x", "5000").click("Готово").save().open("immersiveengineering:crusher/black_dye").click("Параметры").look();
        play.edit("1600", "2400").click("Готово").save().look();
        assertEquals(5000, stored(dir, "botania:mana_infusion/manasteel").get("mana").getAsInt());
        assertEquals(2400, stored(dir, "immersiveengineering:crusher/black_dye").get("energy").getAsInt());

        var again = new Play(dir).open("botania:mana_infusion/manasteel");
        again.look();
        again.click("Параметры").look();
        assertTrue(again.shown().contains("[widget] EditBox \"5000\""), again.shown());
    }

    @Test void job15AmountsByFieldAndStepsWithinStackAndFixedBlocks(@TempDir Path dir) throws Exception {
        var play = new Play(dir).open("create:crushing/gravel");
        play.look();
        play.click("Кол-во").look();
        play.click("+", 0).edit("1", 1, "65").click("+", 2).click("+", 2).click("−", 2).click("Готово").look();
        String refused = play.shown();
        assertTrue(refused.contains("Flint: максимум 64 в одном выходном стеке") && refused.contains("EditBox \"2\" 803,44")
                && refused.contains("EditBox \"2\" 803,134"), refused);
        play.edit("65", "12").click("Готово").save().open("create:mixing/lava_from_cobble").click("Кол-во").look();
        play.edit("250", "500").click("−").click("Готово").save().open("botania:pure_daisy/blue_ice").click("Кол-во").look();
        String fixed = play.shown();
        assertTrue(fixed.contains("Blue Ice") && fixed.contains("Количество фиксировано механизмом")
                && fixed.contains("\"−\" 775,44 24x20 inactive") && fixed.contains("\"+\" 879,44 24x20 inactive"), fixed);
        var gravel = stored(dir, "create:crushing/gravel").getAsJsonArray("results");
        assertEquals(List.of(2, 12, 2), gravel.asList().stream().map(r -> r.getAsJsonObject().get("count").getAsInt()).toList());
        assertEquals(499, stored(dir, "create:mixing/lava_from_cobble").getAsJsonArray("results").get(0)
                .getAsJsonObject().get("amount").getAsInt());
    }

    @Test void job16ChancesInPercentAddRemoveAndAssemblyWeights(@TempDir Path dir) throws Exception {
        var play = new Play(dir).open("create:crushing/gravel");
        play.look();
        play.click("Параметры").look();
        play.click("Шанс / вес").look();
        play.edit("10", "12,5").edit("5", "101").click("Готово").look();
        assertTrue(play.shown().contains("Шанс должен быть от 0 до 100%") && play.shown().contains("ResultChancesScreen"), play.shown());
        play.edit("101", "5").click("+ Добавить результат").in("type minecraft:coal").look();
        play.click("[minecraft:coal]").click("Удалить", 0).click("Готово").click("Готово").save()
                .open("create:sequenced_assembly/precision_mechanism").click("Параметры").click("Шанс / вес").look();
        assertTrue(play.shown().contains("Вес результата"), play.shown());
        List<String> weights = List.of("120", "8", "8", "5", "3", "2", "2", "1");
        for (int i = 0; i < weights.size(); i++) play.edit(weights.get(i), weights.subList(0, i).contains(weights.get(i)) ? 1 : 0, "0");
        play.click("Готово").look();
        assertTrue(play.shown().contains("Хотя бы один результат сборки должен иметь вес больше 0"), play.shown());
        play.edit("120", "7,5").click("Готово").click("Готово").save().look();
        assertEquals(JsonParser.parseString("[{'id':'minecraft:flint','chance':0.125},{'id':'minecraft:clay_ball','chance':0.05},"
                + "{'id':'minecraft:coal','chance':1,'count':1}]"), stored(dir, "create:crushing/gravel").get("results"));
        var results = stored(dir, "create:sequenced_assembly/precision_mechanism").getAsJsonArray("results");
        assertEquals(List.of(7.5, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0),
                results.asList().stream().map(r -> r.getAsJsonObject().get("chance").getAsDouble()).toList());

        var last = new Play(dir).open("create:crushing/gravel");
        last.look();
        last.click("Параметры").look();
        last.click("Шанс / вес").look();
        last.click("Удалить", 0).click("Удалить", 0).click("Удалить", 0).look();
        assertTrue(last.shown().contains("Должен остаться хотя бы один результат") && last.shown().split("\"Удалить\"").length == 2, last.shown());
    }

    @Test void job17RunicIngredientsReturnedAndBackTogether(@TempDir Path dir) throws Exception {
        var play = new Play(dir).open("botania:runic_altar/air");
        play.look();
        play.click("Параметры").look();
        play.click("Возврат ингредиентов").look();
        play.click("Расходуется", 1).look();
        assertEquals(3, play.shown().split("\"Возвращается\"").length - 1, play.shown());
        play.click("Возвращается", 1).look();
        assertEquals(4, play.shown().split("\"Расходуется\"").length - 1, play.shown());
        play.click("Возвращается", 0).click("Готово").click("Готово").save().look();
        var air = stored(dir, "botania:runic_altar/air");
        assertEquals(0, air.getAsJsonArray("catalysts").size());
        assertEquals(2, air.getAsJsonArray("ingredients").asList().stream().filter(e -> e.toString().contains("feather")).count());

        var again = new Play(dir).open("botania:runic_altar/air");
        again.look();
        again.click("Параметры").look();
        again.click("Возврат ингредиентов").look();
        assertEquals(5, again.shown().split("\"Расходуется\"").length - 1, again.shown());
    }

    @Test void job18MixingHeatAndFuelBurnTime(@TempDir Path dir) throws Exception {
        var play = new Play(dir).open("create:mixing/brass_ingot");
        play.look();
        play.click("Параметры").look();
        play.click("Нагрев").look();
        play.click("Перегрев").look();
        assertTrue(play.shown().contains("Рецепт требует: Перегрев"), play.shown());
        play.click("Готово").click("Готово").save().open("createaddition:liquid_burning/lava").click("Параметры").look();
        play.click("Нагрев").look();
        play.click("Нагрев").edit("20000", "0").click("Готово").look();
        String bad = play.shown();
        assertTrue(bad.contains("HeatScreen") && bad.contains("Время горения должно быть целым числом больше 0")
                && bad.contains("Топливо даёт: Нагрев"), bad);
        play.edit("0", "400").click("Готово").click("Готово").save().look();
        assertEquals("superheated", stored(dir, "create:mixing/brass_ingot").get("heat_requirement").getAsString());
        var fuel = stored(dir, "createaddition:liquid_burning/lava");
        assertFalse(fuel.get("superheated").getAsBoolean());
        assertEquals(400, fuel.get("burn_time").getAsInt());
    }

    @Test void job19AssemblyStepsAndPicker(@TempDir Path dir) throws Exception {
        // A chain saved earlier that names an item of a mod no longer installed: the server cannot load it.
        var chain = JsonParser.parseString(Files.readString(Path.of(
                "stubs/data/standin/packs/modpack/data/create/recipe/sequenced_assembly/precision_mechanism.json"))).getAsJsonObject();
        chain.getAsJsonArray("sequence").get(2).getAsJsonObject().getAsJsonArray("ingredients").set(1, RecipeDraft.item("gone:bolt"));
        new RecipeStore(dir.resolve("config/quarorix/recipes.json"))
                .write(new RecipeStore.State(1, java.util.Map.of("quarorix:old_chain", chain), java.util.Set.of()));

        var play = new Play(dir).open("quarorix:old_chain");
        String first = play.look();
        assertTrue(first.contains("Parsing error loading recipe quarorix:old_chain"), first);
        play.click("Параметры").look();
        play.click("Этапы сборки").look();
        play.edit("5", "2").click("+ Добавить этап").look();
        play.click("Причина", 3).look();
        String why = play.shown();
        assertTrue(why.contains("deploying: Cogwheel") && why.contains("Текущая цепочка · 1") && why.contains("Unknown item: gone:bolt")
                && !why.contains("\"Добавить\""), why);
        play.click("Назад").click("Удалить", 2).click("+ Добавить этап").look();
        String found = play.shown();
        for (String type : List.of("create:cutting", "create:deploying", "create:filling", "create:pressing"))
            assertTrue(found.contains(" " + type + "\n"), found);
        assertFalse(found.contains("createaddition:rolling") || found.contains("create:crushing") || found.contains("Причина"), found);
        play.in("type cutt").look();
        assertEquals(2, play.shown().split("\"Добавить\"").length, "one match: " + play.shown());
        play.click("Добавить").click("↑", 2).click("Копия", 0).look();
        String steps = play.shown();
        assertTrue(steps.contains("\"1. create:deploying\"") && steps.contains("\"2. create:cutting\"")
                && steps.contains("\"3. create:deploying\"") && steps.contains("\"4. create:deploying\""), steps);
        play.click("Готово").click("Готово").save().look();
        var saved = stored(dir, "quarorix:old_chain");
        var sequence = saved.getAsJsonArray("sequence");
        assertEquals(2, saved.get("loops").getAsInt());
        assertEquals(List.of("create:deploying", "create:cutting", "create:deploying", "create:deploying"),
                sequence.asList().stream().map(s -> s.getAsJsonObject().get("type").getAsString()).toList());
        assertEquals(sequence.get(0), sequence.get(3), "the copy is appended");
        assertEquals("{\"item\":\"create:incomplete_precision_mechanism\"}",
                sequence.get(1).getAsJsonObject().getAsJsonArray("ingredients").get(0).toString());

        var again = new Play(dir).open("quarorix:old_chain");
        String start = again.look();
        assertFalse(start.contains("Parsing error loading recipe quarorix:old_chain"), start);
        again.click("Параметры").look();
        again.click("Этапы сборки").look();
        again.click("Удалить", 0).click("Удалить", 0).click("Удалить", 0).click("Удалить", 0).look();
        String one = again.shown();
        assertTrue(one.contains("\"1. create:") && !one.contains("\"2. create:")
                && one.contains("\u041e\u0441\u0442\u0430\u0432\u044c\u0442\u0435 \u0445\u043e\u0442\u044f \u0431\u044b \u043e\u0434\u0438\u043d \u044d\u0442\u0430\u043f"), one);
    }
}
