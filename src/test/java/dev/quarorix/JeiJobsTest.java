/*
 * Drives the game client through Start.run with scripted input lines (keys, clicks, drags, typed
 * text, waits and screen dumps), then checks the printed log, the screen dumps and the
 * recipes.json written under a temporary directory. The helpers build the common opening steps,
 * append the closing quit, cut out the last dump and read one saved recipe. Two tests skip the
 * client run: one builds a JeiEditSession by reflection and installs it in JeiEditor's static
 * field, the other hands JeiCompatibility class trees with one method removed.
 */
package dev.quarorix;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.quarorix.client.jei.JeiEditSession;
import dev.quarorix.client.jei.JeiEditor;
import dev.quarorix.compat.JeiCompatibility;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mezz.jei.gui.recipes.RecipesGui;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

/** The JEI editor, the JEI categories and Create's brewing on the client (jobs 20–22), through the start as a player uses them. */
class JeiJobsTest {
    /** Coordinates at gui scale 2: the list's search box, its first ingredient, the recipe screen's "+", "Сохр.", a confirmation's buttons. */
    private static final String SEARCH = "click 850 524", FIRST = "click 803 29", PLUS = "click 377 520", SAVE = "click 500 472", YES = "click 400 300", NO = "click 560 300";

    /** Opens the inventory, filters JEI's list and clicks its first ingredient (right: its uses). */
    private static List<String> jei(String filter, boolean uses) {
        // Returns a mutable ArrayList rather than the List.of value, so each test can addAll its
        // own steps after the opening.
        return new ArrayList<>(List.of("key E", "wait 1", SEARCH, "type " + filter, FIRST + (uses ? " right" : ""), "wait 1"));
    }

    private static String run(Path dir, List<String> properties, List<String> input) throws Exception {
        // Copies the input so the caller's list is left as it was when quit is appended as the
        // last step after every scripted one.
        List<String> lines = new ArrayList<>(input);
        lines.add("quit");
        return Start.run(dir, properties, List.of("--join"), lines.toArray(String[]::new));
    }

    /** What the last `screen` printed. */
    private static String lastScreen(String out) { return out.substring(out.lastIndexOf("[screen] ")); }

    private static JsonObject saved(Path dir, String id) throws Exception {
        // Takes the recipes object of config/quarorix/recipes.json and returns the entry for id,
        // or null when Gson finds no such member; Files.readString throws if the file is absent.
        return JsonParser.parseString(Files.readString(dir.resolve("config/quarorix/recipes.json"))).getAsJsonObject().getAsJsonObject("recipes").getAsJsonObject(id);
    }

    private static final String WHEEL = "create:mechanical_crafting/crushing_wheel";

    /**
     * PLUS opens the editor, the first list entry is dragged into the layout, Escape on the
     * changed draft brings up a confirmation, NO keeps the draft, and SAVE stores it before the
     * last dump.
     */
    @Test void editorOnJeiScreenTakesDraggedItemAsksBeforeClosingAndSaves(@TempDir Path dir) throws Exception {
        var input = jei("crushing_wheel", false);
        input.addAll(List.of(PLUS, "wait 3", "screen", "drag 803 29 407 96", "key ESCAPE", "screen", NO, SAVE, "wait 5", "screen"));
        String out = run(dir, List.of(), input);
        assertTrue(out.contains("JEI_COMPATIBILITY supported=true"), out);
        assertTrue(out.contains("Редактор рецепта") && out.contains("[text] 372,56 create:mechanical_crafting/crushing_"), out);
        assertTrue(out.contains("[screen] net.minecraft.client.gui.screens.ConfirmScreen") && out.contains("Закрыть черновик?"), out);
        assertTrue(out.contains("Recipe Studio: save " + WHEEL), out);
        String shown = lastScreen(out);
        assertTrue(shown.contains("Mechanical Crafting") && shown.contains("Сохранено на сервере"), shown);
        assertTrue(shown.contains("[text] 392,51 [create:crushing_wheel]"), "JEI shows the saved recipe: " + shown);
        var json = saved(dir, WHEEL);
        // Reads the first character of the first pattern row as a key symbol, so the drop is
        // expected to have filled that cell; a blank there would be a space with no key entry, and
        // the lookup would fail with a NullPointerException.
        String key = json.getAsJsonArray("pattern").get(0).getAsString().substring(0, 1);
        assertEquals("create:crushing_wheel", json.getAsJsonObject("key").getAsJsonObject(key).get("item").getAsString());
    }

    @Test void spectrumCategoriesListTheirRecipesBesideTheirCatalysts(@TempDir Path dir) throws Exception {
        var input = jei("spectrum:", false);
        input.addAll(List.of("click 875 29 right", "wait 1", "screen", "key ESCAPE", "click 893 29 right", "wait 1", "screen"));
        String out = run(dir, List.of(), input);
        // With exactly two dumps, the text from the first marker up to the last is the first dump,
        // the shrine's screen, and lastScreen gives the pedestal's.
        String shrine = out.substring(out.indexOf("[screen] "), out.lastIndexOf("[screen] ")), pedestal = lastScreen(out);
        assertTrue(shrine.contains("Spectrum · алтарь слияния") && shrine.contains("[text] 342,49 [spectrum:fusion_shrine_basalt]")
                && shrine.contains("[spectrum:neat_ring]"), shrine);
        assertTrue(shrine.contains("[text] 406,55 4") && shrine.contains("[text] 426,55 2") && shrine.contains("[text] 446,55 8")
                && shrine.contains("~wate") && shrine.contains("400 тиков"), "counts, water and time of neat_ring: " + shrine);
        assertTrue(pedestal.contains("Spectrum · пьедестал") && pedestal.contains("[text] 342,49 [spectrum:pedestal_basic_topaz]")
                && pedestal.contains("[spectrum:citrine_shard]") && pedestal.contains("[spectrum:topaz_shard]")
                && pedestal.contains("200 тиков"), pedestal);
    }

    @Test void brewingDisabledFromEditorLeavesCreateCategoryAndComesBackWhenRestored(@TempDir Path dir) throws Exception {
        var input = jei("sugar", true);
        // The editor is opened from sugar's uses and the recipe disabled with a confirmed click;
        // after Escape, F8 opens the library, where further clicks and a confirmed YES restore it,
        // before the inventory's first entry is right-clicked again.
        input.addAll(List.of("screen", PLUS, "wait 3", "click 540 452", YES, "wait 5", "screen",
                "key ESCAPE", "key ESCAPE", "key F8", "wait 3", "click 200 74", "wait 3", "click 300 105", "wait 3",
                "click 850 70", "wait 1", "click 300 127", YES, "wait 5", "key ESCAPE", "key ESCAPE", "key ESCAPE", "wait 1",
                "key E", "wait 1", FIRST + " right", "wait 1", "screen"));
        String out = run(dir, List.of(), input);
        // Splitting on the marker leaves the log before the first dump at index 0, so indexes 1 to
        // 3 are the three dumps in order; fewer dumps end the test with
        // ArrayIndexOutOfBoundsException.
        String[] screens = out.split("\\[screen] ");
        String before = screens[1], disabled = screens[2], restored = screens[3];
        assertTrue(before.contains("Automatic Brewing") && before.contains("[text] 392,51 [minecraft:sugar]"), before);
        assertTrue(out.contains("Recipe Studio: disable create:potion_mixing/swiftness"), out);
        // While disabled, the category is still listed but shows wheat where sugar stood.
        assertTrue(disabled.contains("Automatic Brewing") && disabled.contains("[text] 392,51 [minecraft:wheat]")
                && !disabled.contains("392,51 [minecraft:sugar]"), disabled);
        assertTrue(restored.contains("Automatic Brewing") && restored.contains("[text] 392,51 [minecraft:sugar]"), restored);
    }

    @Test void jeiSmokePasses(@TempDir Path dir) throws Exception {
        // Only the uiSmoke property and no input lines: the run has to finish alone and leave
        // jei-smoke-result.txt beginning with PASS.
        String out = Start.run(dir, List.of("quarorix.uiSmoke=true"), List.of("--join"));
        assertTrue(out.contains("JEI_COMPATIBILITY supported=true"), out);
        assertTrue(Files.readString(dir.resolve("jei-smoke-result.txt")).startsWith("PASS"), out);
    }

    @Test void disabledIntegrationWarnsShowsNoButtonAndKeepsF8(@TempDir Path dir) throws Exception {
        var input = jei("crushing_wheel", false);
        input.addAll(List.of("screen", "key ESCAPE", "key ESCAPE", "key F8", "wait 2", "screen"));
        // With the integration off by property, the recipe screen must not draw the + at the
        // editor button's spot, while F8 still opens LibraryScreen.
        String out = run(dir, List.of("quarorix.disableJeiIntegration=true"), input);
        assertTrue(out.contains("JEI integration is unavailable: Integration disabled"), out);
        String recipes = out.substring(out.indexOf("[screen] "), out.lastIndexOf("[screen] "));
        assertTrue(recipes.contains("Mechanical Crafting") && !recipes.contains("[text] 374,516 +"), recipes);
        assertTrue(lastScreen(out).startsWith("[screen] dev.quarorix.client.LibraryScreen"), out);
    }

    @Test void busySessionTakesNoDropAndKeepsTheScreenOnEscape(@TempDir Path dir) throws Exception {
        var input = jei("crushing_wheel", false);
        // SAVE is followed at once by a drag and Escape with no wait, so both arrive while the
        // busy text is shown; the final wait 5 lets the save finish before quit.
        input.addAll(List.of(PLUS, "wait 3", SAVE, "drag 803 29 407 96", "key ESCAPE", "screen", "wait 5"));
        String out = run(dir, List.of(), input);
        String busy = lastScreen(out);
        assertTrue(busy.startsWith("[screen] mezz.jei.gui.recipes.RecipesGui") && busy.contains("Применение на сервере…"), busy);
        assertTrue(out.contains("Recipe Studio: save " + WHEEL), out);
        assertEquals(" AAA ", saved(dir, WHEEL).getAsJsonArray("pattern").get(0).getAsString());
    }

    @Test void blockSlotRefusesAnItemAndTakesABlock(@TempDir Path dir) throws Exception {
        var input = jei("manasteel", false);
        // End and nine backspaces erase the nine letters of manasteel from the search box before
        // the new filter is typed.
        input.addAll(List.of(PLUS, "wait 3", SEARCH, "key END"));
        input.addAll(Collections.nCopies(9, "key BACKSPACE"));
        // The first entry is dropped on the block slot and refused, the dump catches the refusal
        // text, then the entry at 857 29 is dropped on the same slot and kept before SAVE.
        input.addAll(List.of("type minecraft:iron_", "wait 1", "drag 803 29 385 159", "wait 1", "screen", "drag 857 29 385 159", SAVE, "wait 5"));
        String out = run(dir, List.of(), input);
        assertTrue(out.contains("Бассейн маны") && out.contains("В этом") && out.contains("слоте нужен блок, а не предмет"), out);
        assertEquals("minecraft:iron_block", saved(dir, "botania:mana_infusion/manasteel").getAsJsonObject("catalyst").get("block").getAsString());
    }

    @Test void gridKeepsOccupiedEdgesAndStopsAt128(@TempDir Path dir) throws Exception {
        var input = jei("crushing_wheel", false);
        // One click at 453 204 is refused while the edge cells hold ingredients, so the field
        // stays 5×5 with a prompt to clear them first.
        input.addAll(List.of(PLUS, "wait 3", "click 453 204", "wait 1", "screen"));
        // 130 clicks at 475 204 exceed the 123 that one column per click would need from 5 to 128,
        // so the last dump shows the width held at 128.
        input.addAll(Collections.nCopies(130, "click 475 204"));
        input.addAll(List.of("wait 1", "screen"));
        String out = run(dir, List.of(), input);
        String first = out.substring(out.indexOf("[screen] "), out.lastIndexOf("[screen] "));
        assertTrue(first.contains("Поле 5×5") && first.contains("Сначала очистите крайние ячейки"), first);
        assertTrue(lastScreen(out).contains("Поле 128×5"), lastScreen(out));
    }

    @Test void targetBuiltBeforeAChangeTakesNoDrop() throws Exception {
        String json = "{\"type\":\"minecraft:crafting_shaped\",\"pattern\":[\"I\"],\"key\":{\"I\":{\"item\":\"minecraft:iron_ingot\"}},\"result\":{\"id\":\"minecraft:stick\"}}";
        // The constructor is looked up by its parameter types and made accessible, bypassing Java
        // access checks.
        var constructor = JeiEditSession.class.getDeclaredConstructor(RecipesGui.class, mezz.jei.api.gui.IRecipeLayoutDrawable.class, RecipeDraft.class);
        constructor.setAccessible(true);
        var layout = (mezz.jei.api.gui.IRecipeLayoutDrawable<?>) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{mezz.jei.api.gui.IRecipeLayoutDrawable.class}, (proxy, method, args) -> null);
        JeiEditSession session = constructor.newInstance(new RecipesGui(), layout, new RecipeDraft("quarorix:t", JsonParser.parseString(json).getAsJsonObject(), false, 0));
        // JeiEditor's static session field is set to this session before the drops and back to
        // null at the end, since it outlives this test.
        var field = JeiEditor.class.getDeclaredField("session");
        field.setAccessible(true);
        field.set(null, session);
        var target = new JeiEditSession.Target(new Rect2i(0, 0, 18, 18), null, 0, 0, false, 0);
        session.drop(target, new ItemStack(Items.DIAMOND));
        assertEquals("minecraft:diamond", session.draft.grid()[0][0].getAsJsonObject().get("item").getAsString());
        // The second drop reuses the target built before the first drop changed the draft, so it
        // is refused and cell 0,0 keeps the diamond.
        session.drop(target, new ItemStack(Items.EMERALD));
        assertEquals("minecraft:diamond", session.draft.grid()[0][0].getAsJsonObject().get("item").getAsString(), "the drop moved the layout on");
        field.set(null, null);
    }

    @Test void compatibilityRefusesJeiWithoutAHook() throws Exception {
        // Maps an internal class name to a ClassNode read with ASM from the test classpath, or
        // null when no such resource exists.
        JeiCompatibility.Classes classes = name -> {
            try (var in = getClass().getResourceAsStream("/" + name + ".class")) {
                if (in == null) return null;
                ClassNode node = new ClassNode();
                new ClassReader(in).accept(node, 0);
                // Removes every showTypes method from RecipesGui so inspect finds it missing.
                if (name.equals("mezz/jei/gui/recipes/RecipesGui")) node.methods.removeIf(m -> m.name.equals("showTypes"));
                return node;
            }
        };
        var result = JeiCompatibility.inspect(classes);
        assertFalse(result.supported());
        assertEquals("IllegalStateException: RecipesGui.showTypes changed", result.reason());
    }
}
