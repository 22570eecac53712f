/*
 * Runs an in-game, tick-driven scenario over a list of recipe cases chosen by system properties.
 * For each case it opens the JEI recipe, starts an editor session, applies edits through the
 * studio screens, ghost-ingredient drops or slot clicks, checks that the preview still decodes,
 * then saves or deletes, confirms the client recipe sync and the server's stored JSON, and asks
 * the server to restore the recipe. Progress lives in static fields: index picks the case, stage
 * (0 to 6) is the step within it, and edit is the sub-step inside stage 3. Ticks are throttled,
 * and they pause while a server request is pending. Any failure, or the end of the list, writes a
 * result file and stops the client.
 */
package dev.quarorix.client.jei;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.quarorix.AssemblySteps;
import dev.quarorix.RecipeParameters;
import dev.quarorix.QuaroRix;
import dev.quarorix.ResultAmounts;
import dev.quarorix.ResultChances;
import dev.quarorix.RunicIngredients;
import dev.quarorix.SlotDocument;
import dev.quarorix.client.AppendSlotScreen;
import dev.quarorix.client.AssemblyStepCatalog;
import dev.quarorix.client.AssemblyStepPickerScreen;
import dev.quarorix.client.AssemblyStepsScreen;
import dev.quarorix.client.EditorScreen;
import dev.quarorix.client.HeatScreen;
import dev.quarorix.client.ItemPickerScreen;
import dev.quarorix.client.RecipeParametersScreen;
import dev.quarorix.client.ResultAmountsScreen;
import dev.quarorix.client.ResultChancesScreen;
import dev.quarorix.client.RunicIngredientsScreen;
import dev.quarorix.client.StudioClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.gui.recipes.RecipesGui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Smoke test proving that JEI compatibility recipes can be edited in the category
 * they are displayed in, then saved through the server and restored.
 */
public final class CompatEditSmoke {
    /** Verifies result quantities and stack limits. */
    private static final boolean QUANTITY = Boolean.getBoolean("quarorix.quantitySmoke");
    /**
     * Read from a system property. It selects the layout cases only when the chance-rows,
     * assembly, brewing and runic properties are all false, because CASES tests them first.
     */
    private static final boolean LAYOUT = Boolean.getBoolean("quarorix.layoutSmoke");
    /**
     * Read from "quarorix.runicSmoke". Besides choosing a case list, it sends every stage-3 action
     * other than the chance-rows and assembly-discovery ones into the feature branch, whichever
     * list is active.
     */
    private static final boolean FEATURES = Boolean.getBoolean("quarorix.runicSmoke");
    /**
     * The nested ternary picks exactly one list, and the first true property in this order wins.
     * Each entry pairs a JEI recipe-type uid with a recipe id and an action keyword. The id
     * "generated" is replaced at run time for brewing actions.
     */
    private static final List<Case> CASES = Boolean.getBoolean("quarorix.chanceRowsSmoke") ? List.of(
            new Case("create:sequenced_assembly", "create:sequenced_assembly/precision_mechanism", "chance_rows_weights"),
            new Case("create:crushing", "create:crushing/gravel", "chance_rows_percent"),
            new Case("immersiveengineering:crusher", "immersiveengineering:crusher/black_dye", "chance_rows_secondary")) :
            Boolean.getBoolean("quarorix.assemblySmoke") ? List.of(new Case("create:sequenced_assembly",
            "create:sequenced_assembly/precision_mechanism", "assembly_discovery")) : Boolean.getBoolean(
            "quarorix.brewingSmoke") ? List.of(new Case("create:automatic_brewing", "generated", "brewing"),
            new Case("create:automatic_brewing", "generated", "brewing_delete")) : FEATURES ? List.of(new Case(
            "botania:runic_altar", "botania:runic_altar/spring", "runic_returns"),
            new Case("create:sequenced_assembly", "create:sequenced_assembly/precision_mechanism", "assembly_steps"),
            new Case("create:crushing", "create:crushing/gravel", "chance"),
            new Case("create:sequenced_assembly", "create:sequenced_assembly/precision_mechanism", "weights"),
            new Case("create:mixing", "create:mixing/brass_ingot", "heat"),
            new Case("createaddition:liquid_burning", "createaddition:liquid_burning/lava", "fuel_heat"),
            new Case("create:automatic_brewing", "generated", "brewing")) : LAYOUT ? List.of(
            new Case("create:automatic_shaped", "minecraft:piston", "grid_layout"),
            new Case("botania:mana_pool", "botania:mana_infusion/manasteel", "catalyst_add"),
            new Case("botania:mana_pool", "botania:mana_infusion/acacia_log_to_oak_log", "catalyst_remove")) :
            QUANTITY ? List.of(
            new Case("minecraft:crafting", "minecraft:raw_copper", "quantity_unstackable"),
            new Case("minecraft:smelting", "minecraft:iron_ingot_from_smelting_raw_iron", "quantity_item"),
            new Case("create:mechanical_crafting", "create:mechanical_crafting/wand_of_symmetry", "quantity_item"),
            new Case("create:mixing", "create:mixing/lava_from_cobble", "quantity_fluid"),
            new Case("quarorix:spectrum_fusion_shrine", "spectrum:fusion_shrine/trinkets/neat_ring", "quantity_item"),
            new Case("botania:mana_pool", "botania:mana_infusion/acacia_log_to_oak_log", "quantity_item"),
            new Case("immersiveengineering:alloy", "immersiveengineering:alloysmelter/brass", "quantity_tag"),
            new Case("immersiveengineering:crusher", "immersiveengineering:crusher/black_dye", "quantity_secondary")) : List.of(
            new Case("quarorix:spectrum_fusion_shrine", "spectrum:fusion_shrine/trinkets/neat_ring", "spectrum"),
            new Case("botania:pure_daisy", "botania:pure_daisy/blue_ice", "block"),
            new Case("botania:mana_pool", "botania:mana_infusion/acacia_log_to_oak_log", "mana"),
            new Case("immersiveengineering:crusher", "immersiveengineering:crusher/black_dye", "energy"),
            new Case("immersiveengineering:alloy", "immersiveengineering:alloysmelter/brass", "tag_output"),
            new Case("immersiveengineering:metal_press", "immersiveengineering:metalpress/blaze_rod", "sized_input"),
            new Case("create:automatic_shapeless", "botania:magenta_shiny_flower", "converted"),
            new Case("quarorix:spectrum_fusion_shrine", "spectrum:fusion_shrine/trinkets/neat_ring", "delete"));

    /**
     * category is compared with the recipe type's uid rendered as a string. id is parsed as a
     * ResourceLocation, except for the first brewing case. action picks the stage-3 branch and the
     * stage-5 expectations.
     */
    private record Case(String category, String id, String action) {
    }

    /**
     * next is the earliest System.nanoTime value at which tick does any work. started records the
     * first active tick and stays 0 until then; it is never reset, so the timeout covers the whole
     * run.
     */
    private static long next, started;
    /**
     * edit is reset to 0 in stage 0 and counts sub-steps only inside stage 3. Each sub-step runs
     * on its own throttled tick, so screens can settle between steps.
     */
    private static int index, stage, edit;
    /**
     * waiting is true from send until the server reply arrives. finished makes every later tick
     * return at once.
     */
    private static boolean waiting, finished;
    /**
     * Set in stage 0 from the screen that showRecipes opens, and read again in stage 2 after the
     * editor opens. Child screens use it as their parent, and "returns to JEI" checks compare
     * against it.
     */
    private static RecipesGui gui;
    /**
     * Built in stage 0 with an empty focus group and handed to JeiEditor.open in stage 1.
     */
    private static IRecipeLayoutDrawable<?> selected;
    /**
     * Its draft.json is the live document that the studio screens and drops change in place. Every
     * check reads from it.
     */
    private static JeiEditSession session;
    /**
     * expected is a deep copy taken just before save, so later changes to the draft cannot affect
     * the stage-5 comparison. last keeps the "get" reply so that stage 6 can send its revision.
     */
    private static JsonObject expected, last;
    /**
     * quantitySlot and quantity are chosen at quantity sub-step 0 and checked again in stage 3 and
     * in stage 5 against JEI's rebuilt layout.
     */
    private static SlotDocument.Slot quantitySlot;
    private static int quantity;
    /**
     * Holds the id of the brewing recipe found by the first brewing case. It is never cleared, so
     * later brewing cases, such as brewing_delete, act on that same recipe.
     */
    private static String generatedId;

    /** Drives real screens and JEI ingredient drags step by step. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        long now = System.nanoTime();
        // Nothing runs without a player, a level and a JEI runtime, or before the throttle time
        // has passed.
        if (finished || mc.player == null || mc.level == null
                || StudioJeiPlugin.runtime == null || now < next) return;
        if (started == 0L) started = now;
        // 300_000_000_000 ns is 300 seconds, measured from the first active tick across all cases,
        // not per case.
        if (now - started > 300_000_000_000L) {
            fail(new AssertionError("Compatibility smoke timed out at " + index + ":" + stage));
            return;
        }
        // Adds 350 ms. This is set before the waiting check, so a tick waiting on a server reply
        // polls at the same pace.
        next = now + 350_000_000L;
        if (waiting) return;
        try {
            // Reached only after stage 6 of the last case has advanced index. The pass file is
            // written relative to the working directory, not the game directory.
            if (index == CASES.size()) {
                Files.writeString(Path.of(QUANTITY ? "quantity-result.txt" : "compat-edit-result.txt"),
                        "PASS: " + CASES + "; all save, sync and restore\n");
                QuaroRix.LOG.info(QUANTITY ? "RECIPE_STUDIO_QUANTITY_PASS" :
                        "RECIPE_STUDIO_COMPAT_EDIT_PASS");
                finished = true;
                // Clears the screen before stopping the client, which is the same shutdown order
                // fail uses.
                mc.setScreen(null);
                mc.stop();
                return;
            }
            Case test = CASES.get(index);
            // From the first brewing case on, the placeholder id "generated" is swapped for the id
            // of the recipe actually picked.
            if (test.action.startsWith("brewing") && generatedId != null) {
                test = new Case(test.category, generatedId, test.action);
            }
            // An effectively final copy, needed because test may be reassigned above and lambdas
            // below capture it.
            Case currentTest = test;
            switch (stage) {
                case 0 -> {
                    JeiEditor.reset();
                    // A fixed GUI scale of 2 keeps the scaled layout stable. The hard-coded
                    // point below, 101 up from the bottom of the JEI area, depends on this.
                    mc.options.guiScale().set(2);
                    // resizeDisplay applies the new scale at once, so JEI lays out at scale 2
                    // before any coordinates are taken.
                    mc.resizeDisplay();
                    mc.setScreen(new InventoryScreen(mc.player));
                    IJeiRuntime runtime = StudioJeiPlugin.runtime;
                    // includeHidden is used so a hidden category can still be found. On a miss,
                    // the error lists every available uid.
                    List<IRecipeCategory<?>> categories = runtime.getRecipeManager()
                            .createRecipeCategoryLookup().includeHidden().get().toList();
                    IRecipeCategory<?> category = categories.stream()
                            .filter(c -> c.getRecipeType().getUid().toString().equals(currentTest.category))
                            .findFirst().orElseThrow(() -> new AssertionError("Missing category "
                                    + currentTest.category + " available=" + categories.stream()
                                    .map(c -> c.getRecipeType().getUid()).toList()));
                    // For a brewing case with no generated id yet, the filter accepts any recipe,
                    // so the first one in the category is chosen. Otherwise the id JeiRecipeBridge
                    // derives for the recipe must equal the case id.
                    Object value = runtime.getRecipeManager().createRecipeLookup(category.getRecipeType())
                            .includeHidden().get()
                            .filter(r -> ((currentTest.action.startsWith("brewing") && generatedId == null)
                                    || ResourceLocation.parse(currentTest.id).equals(JeiRecipeBridge.id(category, r))))
                            .findFirst().orElseThrow(() -> new AssertionError("Missing recipe " + currentTest.id));
                    if (test.action.startsWith("brewing")) {
                        generatedId = JeiRecipeBridge.id(category, value).toString();
                    }
                    // Raw casts are needed because the wildcard category type cannot accept
                    // List<Object>. The next line assumes showRecipes has made a RecipesGui the
                    // current screen.
                    runtime.getRecipesGui().showRecipes((IRecipeCategory) category, List.of(value), List.of());
                    gui = (RecipesGui) mc.screen;
                    // orElseThrow turns a category that cannot build a layout for this recipe into
                    // a failure of the case.
                    selected = (IRecipeLayoutDrawable<?>) runtime.getRecipeManager().createRecipeLayoutDrawable(
                            (IRecipeCategory) category, value, runtime.getJeiHelpers().getFocusFactory().getEmptyFocusGroup())
                            .orElseThrow();
                    QuaroRix.LOG.info("COMPAT_EDIT_START {} {}", test.action, test.id);
                    edit = 0;
                    stage = 1;
                }
                case 1 -> {
                    // Runs one throttle interval after the recipes GUI was shown.
                    JeiEditor.open(gui, selected);
                    stage = 2;
                }
                case 2 -> {
                    // Read again because opening the editor may have changed the current screen
                    // object.
                    gui = (RecipesGui) mc.screen;
                    session = JeiEditor.active(gui);
                    check(session != null, "Editor must open " + test.id);
                    // Confirms the unedited draft decodes, so a failing preview later can be
                    // blamed on the edit.
                    check(session.previewValid(), "Initial preview: " + session.previewError());
                    stage = 3;
                }
                case 3 -> {
                    // Chance-rows flow: open the chances form, edit or empty the rows, add a
                    // diamond through the picker, cancel a second picker, then close back to JEI.
                    // The secondary variant goes through the amounts screen.
                    if (test.action.startsWith("chance_rows")) {
                        boolean secondary = test.action.endsWith("secondary");
                        boolean weights = test.action.endsWith("weights");
                        if (edit == 0) {
                            mc.setScreen(new ResultChancesScreen(gui, session.draft.json));
                            edit++;
                        } else if (edit == 1) {
                            // The boxes list is collected before any delete, so it still refers to
                            // the original rows.
                            capture(test.action + "-before.png");
                            List<EditBox> boxes = mc.screen.children().stream().filter(c -> c instanceof EditBox)
                                    .map(c -> (EditBox) c).toList();
                            List<SlotDocument.Slot> oldSlots = ResultChances.outputs(session.draft.json);
                            // The loop presses the first button with that label until
                            // ResultChances reports no outputs, so it relies on each press
                            // removing one row.
                            if (secondary) {
                                while (!ResultChances.outputs(session.draft.json).isEmpty()) press("Удалить");
                                check(ResultChances.supports(session.draft.json), "empty secondary pool can be reopened");
                                mc.screen.onClose();
                                // Opens the amounts form and reaches the chance rows from it.
                                // Closing the chance rows later therefore lands on the amounts
                                // screen, which the last sub-step checks and closes.
                                mc.setScreen(new ResultAmountsScreen(gui, session.draft.json));
                                press("Шанс / вес");
                            } else {
                                // The first row gets a pending value before a later row is
                                // deleted. The check below proves the rebuilt form keeps it: a
                                // weight of 150 or a percent of 37.5.
                                boxes.getFirst().setValue(weights ? "150" : "37.5");
                                List<Button> deletes = mc.screen.children().stream()
                                        .filter(c -> c instanceof Button b && b.getMessage().getString().equals("Удалить"))
                                        .map(c -> (Button) c).toList();
                                // Index 1 is the second button with that label, so a row other
                                // than the first is removed and the count drops by exactly one.
                                deletes.get(1).onPress();
                                check(ResultChances.outputs(session.draft.json).size() == oldSlots.size() - 1,
                                        "output removed");
                                check(ResultChances.display(session.draft.json,
                                        ResultChances.outputs(session.draft.json).getFirst())
                                        .equals(weights ? "150" : "37.5"), "pending value kept on delete");
                            }
                            // After this press the current screen must be the item picker. Setting
                            // the search text to the diamond id filters it, and the result is
                            // clicked on the next tick.
                            press("+ Добавить результат");
                            check(mc.screen instanceof ItemPickerScreen, "add opens item picker");
                            ((EditBox) mc.screen.children().stream()
                                    .filter(c -> c instanceof EditBox).findFirst().orElseThrow())
                                    .setValue("minecraft:diamond");
                            edit++;
                        } else if (edit == 2) {
                            // The first search result sits at y 70 under the search field's left
                            // edge (x 14 only in a window up to 878 gui pixels wide), so the
                            // filtered diamond is chosen.
                            mc.screen.mouseClicked(((EditBox) mc.screen.children().stream().filter(c -> c instanceof EditBox).findFirst().orElseThrow()).getX() + 2, 70, 0);
                            check(mc.screen instanceof ResultChancesScreen, "picker returns to chance rows");
                            // The picked item is expected to be appended as the last output, with
                            // a count of 1.
                            SlotDocument.Slot slot = ResultChances.outputs(session.draft.json).getLast();
                            check(EditorScreen.icon(slot.get(session.draft.json)).is(Items.DIAMOND),
                                    "selected diamond appended");
                            check(ResultAmounts.get(session.draft.json, slot) == 1, "new output count is one");
                            List<EditBox> boxes = mc.screen.children().stream().filter(c -> c instanceof EditBox)
                                    .map(c -> (EditBox) c).toList();
                            // The last edit box belongs to the new diamond row: 7 as a weight or
                            // 25 as a percent.
                            boxes.getLast().setValue(weights ? "7" : "25");
                            // Opens the picker again and closes it without choosing. The check
                            // shows that cancelling returns without losing the value just typed.
                            press("+ Добавить результат");
                            mc.screen.onClose();
                            check(ResultChances.display(session.draft.json, slot)
                                    .equals(weights ? "7" : "25"), "picker cancellation keeps edits");
                            edit++;
                        } else {
                            capture(test.action + "-after.png");
                            mc.screen.onClose();
                            // For the secondary variant, the first close returns to the amounts
                            // screen, so a second close is needed to reach JEI.
                            if (secondary) {
                                check(mc.screen instanceof ResultAmountsScreen, "returns to amounts");
                                mc.screen.onClose();
                            }
                            check(mc.screen == gui, "chance rows return to JEI");
                            stage = 4;
                        }
                    } else if (test.action.equals("assembly_discovery")) {
                        if (edit == 0) {
                            // The catalog is built from the draft. The log line records each
                            // entry's type and error for diagnosis before the checks run.
                            List<AssemblyStepCatalog.Entry> entries = AssemblyStepCatalog.discover(session.draft.json);
                            QuaroRix.LOG.info("ASSEMBLY_DISCOVERED {}", entries.stream()
                                    .map(e -> e.type() + ":" + e.error()).toList());
                            // Every listed serializer type must be discovered and marked
                            // available. The two fixture types come from a test addon.
                            for (String type : List.of("create:deploying", "create:pressing",
                                    "create:cutting", "create:filling",
                                    "assemblyfixture:custom_machine", "assemblyfixture:registry_only")) {
                                check(entries.stream().anyMatch(e -> e.type().equals(type) && e.available()),
                                        "discovered supported serializer " + type);
                            }
                            check(entries.stream().noneMatch(e -> e.type().equals("assemblyfixture:no_assembly")
                                    || e.type().equals("createaddition:rolling")), "non assembly mechanisms excluded");
                            // The custom entry's template step must keep the addon's own fields as
                            // given: fixture_energy 4321 and processing_time 77.
                            AssemblyStepCatalog.Entry custom = entries.stream()
                                    .filter(e -> e.type().equals("assemblyfixture:custom_machine")).findFirst().orElseThrow();
                            check(custom.step().get("fixture_energy").getAsInt() == 4321
                                            && custom.step().get("processing_time").getAsInt() == 77,
                                    "addon fields preserved");
                            // Opens the chain editor over JEI, then its add button, which must
                            // open the step picker.
                            mc.setScreen(new AssemblyStepsScreen(gui, session.draft.json));
                            press("+ Добавить этап");
                            check(mc.screen instanceof AssemblyStepPickerScreen, "dynamic picker opened");
                            edit++;
                        } else if (edit == 1) {
                            // Screenshots the unfiltered catalog, then types the custom type into
                            // the picker's first edit box. The filtered view is captured on the
                            // next tick.
                            capture("assembly-catalog.png");
                            ((EditBox) mc.screen.children().stream().filter(c -> c instanceof EditBox)
                                    .findFirst().orElseThrow()).setValue("assemblyfixture:custom_machine");
                            edit++;
                        } else if (edit == 2) {
                            capture("assembly-filtered.png");
                            // Adds the filtered step and returns to the chain, then opens the
                            // picker again for the registry-only type, which is added on the next
                            // sub-step.
                            press("Добавить");
                            check(mc.screen instanceof AssemblyStepsScreen, "picker returns to chain");
                            press("+ Добавить этап");
                            ((EditBox) mc.screen.children().stream().filter(c -> c instanceof EditBox)
                                    .findFirst().orElseThrow()).setValue("assemblyfixture:registry_only");
                            edit++;
                        } else if (edit == 3) {
                            press("Добавить");
                            mc.screen.onClose();
                            check(mc.screen == gui, "chain returns to JEI");
                            edit++;
                        } else {
                            // A separate tick confirms that the draft with both addon steps still
                            // builds a preview.
                            check(session.previewValid(), "addon stages render through Create");
                            stage = 4;
                        }
                    } else if (FEATURES) {
                        // Brewing delete skips stage 4, so nothing is saved. The first button on
                        // the confirmation screen is pressed, and stage 5 waits for the delete to
                        // finish.
                        if (test.action.equals("brewing_delete")) {
                            session.confirmDelete();
                            ((Button) mc.screen.children().stream().filter(c -> c instanceof Button)
                                    .findFirst().orElseThrow()).onPress();
                            stage = 5;
                            return;
                        }
                        if (test.action.equals("runic_returns")) {
                            if (edit == 0) {
                                // Before any edit, at least one session target must map to a slot
                                // that RunicIngredients reports as returned.
                                check(session.targets().stream().anyMatch(t -> t.slot() != null
                                        && RunicIngredients.returned(t.slot())), "runes mapped as editable catalyst slots");
                                mc.setScreen(new RunicIngredientsScreen(gui, session.draft.json));
                                edit++;
                            } else {
                                // The buttons are indexed the same way as the slots: the button at
                                // the slot's position in RunicIngredients.slots is pressed. This
                                // is done first for the first returned slot and then for the slot
                                // whose JSON mentions wheat.
                                SlotDocument.Slot slot = RunicIngredients.slots(session.draft.json).stream()
                                        .filter(RunicIngredients::returned).findFirst().orElseThrow();
                                // n is the position of the returned slot among all runic slots,
                                // used as the index of the button to press.
                                int n = RunicIngredients.slots(session.draft.json).indexOf(slot);
                                ((Button) mc.screen.children().stream().filter(c -> c instanceof Button)
                                        .toList().get(n)).onPress();
                                SlotDocument.Slot wheat = RunicIngredients.slots(session.draft.json).stream()
                                        .filter(s -> s.get(session.draft.json).toString().contains("minecraft:wheat"))
                                        .findFirst().orElseThrow();
                                n = RunicIngredients.slots(session.draft.json).indexOf(wheat);
                                ((Button) mc.screen.children().stream().filter(c -> c instanceof Button)
                                        .toList().get(n)).onPress();
                                capture("features-runic-returns.png");
                                mc.screen.onClose();
                                stage = 4;
                            }
                        } else if (test.action.equals("assembly_steps")) {
                            if (edit == 0) {
                                mc.setScreen(new AssemblyStepsScreen(gui, session.draft.json));
                                edit++;
                            } else {
                                // Appends a deep copy of each discovered template to the
                                // "sequence" array, so the catalog entry's object is not shared
                                // with the draft. This happens while the steps screen is open.
                                for (String type : List.of("create:deploying", "create:pressing",
                                        "create:cutting", "create:filling")) {
                                    AssemblyStepCatalog.Entry entry = AssemblyStepCatalog.discover(session.draft.json)
                                            .stream().filter(e -> e.type().equals(type) && e.available())
                                            .findFirst().orElseThrow();
                                    session.draft.json.getAsJsonArray("sequence").add(entry.step().deepCopy());
                                }
                                // The move and the remove act on the draft after the four appends,
                                // and then the screen's first edit box gets "2" before the form is
                                // closed.
                                AssemblySteps.move(session.draft.json, 3, -1);
                                AssemblySteps.remove(session.draft.json, 0);
                                ((EditBox) mc.screen.children().stream().filter(c -> c instanceof EditBox)
                                        .findFirst().orElseThrow()).setValue("2");
                                capture("features-assembly.png");
                                mc.screen.onClose();
                                stage = 4;
                            }
                        } else if (test.action.equals("chance") || test.action.equals("weights")) {
                            if (edit == 0) {
                                mc.setScreen(new ResultChancesScreen(gui, session.draft.json));
                                edit++;
                            } else {
                                ((EditBox) mc.screen.children().stream().filter(c -> c instanceof EditBox)
                                        .findFirst().orElseThrow()).setValue(test.action.equals("weights") ? "150" : "37.5");
                                capture("features-" + test.action + ".png");
                                mc.screen.onClose();
                                check(mc.screen == gui, "chance form accepted");
                                stage = 4;
                            }
                        } else if (edit == 0) {
                            // This branch catches every remaining feature action (heat, fuel_heat
                            // and brewing). The label pressed on the next tick is the heat option
                            // whose result stage 5 checks for brewing.
                            mc.setScreen(new HeatScreen(gui, session.draft.json));
                            edit++;
                        } else {
                            press("Перегрев");
                            capture("features-" + test.action + ".png");
                            mc.screen.onClose();
                            stage = 4;
                        }
                    } else if (QUANTITY) {
                        if (edit == 0) {
                            List<SlotDocument.Slot> outputs = ResultAmounts.outputs(session.draft.json);
                            // The secondary variant picks the first output whose path contains
                            // "secondaries". Every other variant edits the first output.
                            quantitySlot = test.action.equals("quantity_secondary")
                                    ? outputs.stream().filter(s -> s.path().contains("secondaries"))
                                    .findFirst().orElseThrow() : outputs.getFirst();
                            // The expected final amounts are 2_500 for the fluid case, 1 for the
                            // unstackable case and 7 for the rest.
                            quantity = test.action.equals("quantity_fluid") ? 2_500
                                    : test.action.equals("quantity_unstackable") ? 1 : 7;
                            if (test.action.equals("quantity_unstackable")) {
                                // The vanilla case starts at 9 raw copper. After a diamond sword
                                // is dropped on that output, the stored count must fall to 1, the
                                // sword's stack limit.
                                check(ResultAmounts.get(session.draft.json, quantitySlot) == 9,
                                        "original copper output is nine");
                                drop(t -> quantitySlot.equals(t.slot()), new ItemStack(Items.DIAMOND_SWORD));
                                check(ResultAmounts.get(session.draft.json, quantitySlot) == 1,
                                        "replacement clamps unstackable result");
                            } else if (test.action.equals("quantity_item")
                                    && (test.id.contains("neat_ring") || test.id.contains("wand_of_symmetry"))) {
                                drop(t -> quantitySlot.equals(t.slot()), new ItemStack(Items.DIAMOND));
                            }
                            edit++;
                        } else if (edit == 1) {
                            if (test.action.equals("quantity_secondary")) {
                                ImmutableRect2i area = gui.getArea();
                                // The secondary output is opened by clicking the fixed point 30
                                // right of the JEI area's left edge and 101 up from its bottom,
                                // instead of through a target's area.
                                session.click(area.getX() + 30, area.getY() + area.getHeight() - 101, 0);
                            } else {
                                JeiEditSession.Target target = session.targets().stream()
                                        .filter(t -> quantitySlot.equals(t.slot())).findFirst().orElseThrow();
                                // Other outputs are clicked 2 pixels inside their own target area
                                // with the left button.
                                session.click(target.area().getX() + 2, target.area().getY() + 2, 0);
                            }
                            check(mc.screen instanceof ResultAmountsScreen, "result click opens quantity screen");
                            // On the amounts screen, the secondary edits the box at its slot's
                            // index among all outputs, and every other variant edits box 0. The
                            // unstackable case first types 9, above the sword's limit.
                            int fieldIndex = test.action.equals("quantity_secondary")
                                    ? ResultAmounts.outputs(session.draft.json).indexOf(quantitySlot) : 0;
                            ((EditBox) mc.screen.children().stream()
                                    .filter(c -> c instanceof EditBox).toList().get(fieldIndex))
                                    .setValue(test.action.equals("quantity_unstackable")
                                            ? "9" : Integer.toString(quantity));
                            edit++;
                        } else {
                            if (test.action.equals("quantity_unstackable")) {
                                // For the unstackable case, closing with 9 must leave the form
                                // open. The value is then lowered to 1, which matches quantity,
                                // before the real close.
                                mc.screen.onClose();
                                check(mc.screen instanceof ResultAmountsScreen, "stack limit rejected in the form");
                                ((EditBox) mc.screen.children().stream()
                                        .filter(c -> c instanceof EditBox).findFirst().orElseThrow())
                                        .setValue("1");
                            }
                            capture("quantity-form-" + index + ".png");
                            mc.screen.onClose();
                            check(mc.screen == gui, "quantity form committed");
                            // Example: for the fluid case the slot must now read 2500 in the
                            // draft.
                            check(ResultAmounts.get(session.draft.json, quantitySlot) == quantity,
                                    "quantity JSON updated");
                            stage = 4;
                        }
                    } else if (test.action.equals("grid_layout")) {
                        check(session.draft.shaped(), "vanilla shaped recipe in Create category");
                        // The target has no slot and sits at column 2, row 1, which is an empty
                        // grid cell. Paper is dropped there, and the result is judged only by the
                        // stage-4 preview.
                        drop(t -> t.slot() == null && t.col() == 2 && t.row() == 1, new ItemStack(Items.PAPER));
                        stage = 4;
                    } else if (test.action.startsWith("catalyst_")) {
                        if (edit == 0) {
                            capture("pool-before-" + test.action + ".png");
                            // The deep copy is the snapshot used to prove that dropping a plain
                            // item onto the catalyst changes nothing.
                            JsonObject before = session.draft.json.deepCopy();
                            drop(t -> ManaPoolLayout.CATALYST.equals(t.slot()), new ItemStack(Items.DIAMOND));
                            check(before.equals(session.draft.json), "non-block catalyst rejected without changing JSON");
                            edit++;
                        } else if (edit == 1) {
                            drop(t -> ManaPoolLayout.CATALYST.equals(t.slot()), new ItemStack(Items.DIAMOND_BLOCK));
                            check(session.draft.json.getAsJsonObject("catalyst").get("block").getAsString()
                                    .equals("minecraft:diamond_block"), "block catalyst encoded");
                            edit++;
                        } else if (edit == 2) {
                            check(session.previewValid(), "new catalyst decoded");
                            JeiEditSession.Target target = session.targets().stream()
                                    .filter(t -> ManaPoolLayout.CATALYST.equals(t.slot())).findFirst().orElseThrow();
                            // Mouse button 1 on the catalyst deletes the whole "catalyst" key
                            // rather than leaving an empty value.
                            session.click(target.area().getX() + 2, target.area().getY() + 2, 1);
                            check(!session.draft.json.has("catalyst"), "catalyst removed");
                            edit++;
                        } else if (edit == 3) {
                            // After removal the catalyst must still be a target. Only catalyst_add
                            // then drops a gold block; catalyst_remove is saved with no catalyst.
                            check(session.targets().stream().anyMatch(t -> ManaPoolLayout.CATALYST.equals(t.slot())),
                                    "empty catalyst remains a drop target");
                            if (test.action.equals("catalyst_add")) {
                                drop(t -> ManaPoolLayout.CATALYST.equals(t.slot()), new ItemStack(Items.GOLD_BLOCK));
                            }
                            edit++;
                        } else {
                            // The last sub-step edits the item input, showing it is separate from
                            // the catalyst field.
                            drop(t -> ManaPoolLayout.INPUT.equals(t.slot()), new ItemStack(Items.EMERALD));
                            check(session.draft.json.getAsJsonObject("input").get("item").getAsString()
                                    .equals("minecraft:emerald"), "item input edited independently");
                            stage = 4;
                        }
                    }
                    else if (test.action.equals("delete")) {
                        // The first button on the confirmation screen is pressed. Stage 5 then
                        // expects the recipe to be missing from the client recipe manager.
                        session.confirmDelete();
                        check(mc.screen instanceof ConfirmScreen, "delete confirmation");
                        ((Button) mc.screen.children().stream().filter(c -> c instanceof Button)
                                .findFirst().orElseThrow()).onPress();
                        stage = 5;
                    } else if (test.action.equals("spectrum")) {
                        if (edit == 0) {
                            // Right-clicking the slot whose path is exactly "fluid" must remove
                            // the key, not store a JSON null.
                            JeiEditSession.Target target = session.targets().stream()
                                    .filter(t -> t.slot() != null && t.slot().path().equals(List.of("fluid")))
                                    .findFirst().orElseThrow();
                            session.click(target.area().getX() + 2, target.area().getY() + 2, 1);
                            check(!session.draft.json.has("fluid"), "optional fluid removed rather than null");
                            edit++;
                        } else if (edit == 1) {
                            // Picks the first non-output, non-fluid target whose slot value is
                            // JSON null. Left-clicking it must open AppendSlotScreen, where the
                            // button whose label contains "ingredients" leads to the item picker.
                            JeiEditSession.Target target = session.targets().stream()
                                    .filter(t -> t.slot() != null && t.slot().get(session.draft.json).isJsonNull()
                                            && !t.slot().output() && !t.fluid())
                                    .findFirst().orElseThrow();
                            session.click(target.area().getX() + 2, target.area().getY() + 2, 0);
                            check(mc.screen instanceof AppendSlotScreen, "choose item list or removed fluid field");
                            ((Button) mc.screen.children().stream()
                                    .filter(c -> c instanceof Button b && b.getMessage().getString().contains("ingredients"))
                                    .findFirst().orElseThrow()).onPress();
                            check(mc.screen instanceof ItemPickerScreen, "add button opens item picker");
                            ((EditBox) mc.screen.children().stream()
                                    .filter(c -> c instanceof EditBox).findFirst().orElseThrow())
                                    .setValue("minecraft:diamond");
                            edit++;
                        } else if (edit == 2) {
                            // Uses the same first-result click as the chance rows. This picker
                            // returns straight to JEI, and the last entry of "ingredients" must be
                            // the diamond.
                            mc.screen.mouseClicked(((EditBox) mc.screen.children().stream().filter(c -> c instanceof EditBox).findFirst().orElseThrow()).getX() + 2, 70, 0);
                            check(mc.screen == gui, "picker returns to JEI");
                            JsonArray ingredients = session.draft.json.getAsJsonArray("ingredients");
                            check(ingredients.get(ingredients.size() - 1).getAsJsonObject().get("item")
                                    .getAsString().equals("minecraft:diamond"), "picker adds selected item");
                            edit++;
                        } else if (edit == 3) {
                            // The removed fluid field is still offered as a fluid target holding
                            // null. Dropping 1000 mB of water on it puts the field back.
                            JeiEditSession.Target target = session.targets().stream()
                                    .filter(t -> t.fluid() && t.slot().get(session.draft.json).isJsonNull())
                                    .findFirst().orElseThrow();
                            session.drop(target, new FluidStack(Fluids.WATER, 1_000));
                            edit++;
                        } else {
                            check(session.previewValid(),
                                    "restored optional fluid preview: " + session.previewError());
                            JeiEditSession.Target target = session.targets().stream()
                                    .filter(t -> t.slot() != null && t.slot().path().equals(List.of("ingredients", "0")))
                                    .findFirst().orElseThrow();
                            // After the restored fluid preview passes, right-clicking the
                            // "ingredients/0" slot removes the first ingredient before saving.
                            session.click(target.area().getX() + 2, target.area().getY() + 2, 1);
                            stage = 4;
                        }
                    } else if (test.action.equals("mana") || test.action.equals("energy")) {
                        if (edit == 0) {
                            String key = test.action;
                            // fieldIndex ends as the index of the last parameter whose key equals
                            // the action, because the loop does not break. The form's edit boxes
                            // are assumed to follow the same order.
                            List<RecipeParameters.Parameter> parameters = RecipeParameters.list(session.draft.json);
                            int fieldIndex = -1;
                            for (int i = 0; i < parameters.size(); i++) {
                                if (parameters.get(i).key().equals(key)) fieldIndex = i;
                            }
                            check(fieldIndex >= 0, "numeric parameter " + key);
                            mc.setScreen(new RecipeParametersScreen(gui, session.draft.json));
                            ((EditBox) mc.screen.children().stream().filter(c -> c instanceof EditBox)
                                    .toList().get(fieldIndex)).setValue("12345");
                            edit++;
                        } else {
                            capture("parameters-" + test.action + ".png");
                            mc.screen.onClose();
                            // The commit happens on close, so the value is read back only after
                            // onClose. It must be the integer 12345.
                            check(session.draft.json.get(test.action).getAsInt() == 12_345,
                                    "form committed numeric value");
                            stage = 4;
                        }
                    } else {
                        if (test.action.equals("block")) {
                            // Drops a diamond block on the first output target. The block case
                            // relies only on the stage-4 preview check.
                            drop(t -> t.slot() != null && t.slot().output(), new ItemStack(Items.DIAMOND_BLOCK));
                        }
                        if (test.action.equals("tag_output")) {
                            drop(t -> t.slot() != null && t.slot().output(), new ItemStack(Items.EMERALD));
                            // The emerald must land inside result.basePredicate, so the tag
                            // wrapper around the output stays in place.
                            check(session.draft.json.getAsJsonObject("result").getAsJsonObject("basePredicate")
                                    .has("item"), "tag output wrapper retained");
                        }
                        if (test.action.equals("sized_input")) {
                            drop(t -> t.slot() != null && t.slot().path().equals(List.of("input")),
                                    new ItemStack(Items.AMETHYST_SHARD));
                            // Replacing the sized input with amethyst must keep the count of 5 on
                            // the input object.
                            check(session.draft.json.getAsJsonObject("input").get("count").getAsInt() == 5,
                                    "sized ingredient count retained");
                        }
                        if (test.action.equals("converted")) {
                            // The case was opened in the automatic shapeless category, but the
                            // session must report the native crafting category. A diamond is then
                            // dropped into the first empty input slot.
                            check(session.category.getRecipeType().getUid().toString()
                                    .equals("minecraft:crafting"), "redirect to native crafting category");
                            drop(t -> t.slot() != null && t.slot().get(session.draft.json).isJsonNull()
                                    && !t.slot().output(), new ItemStack(Items.DIAMOND));
                        }
                        stage = 4;
                    }
                }
                case 4 -> {
                    // Every case that reaches save must still decode. The screenshot and the deep
                    // copy come before save, which may close the editor or change the draft.
                    check(session.previewValid(), "Edited preview must update: " + session.previewError());
                    capture("compat-" + test.action + ".png");
                    expected = session.draft.json.deepCopy();
                    session.save();
                    stage = 5;
                }
                case 5 -> {
                    // Stage 5 keeps polling each throttled tick until the session is no longer
                    // busy.
                    if (session.busy) return;
                    check(JeiEditor.active(gui) == null, "save/delete completed " + test.id);
                    // The recipe must be missing from the client recipe manager for the two delete
                    // actions and present for all others.
                    check(mc.level.getRecipeManager().byKey(ResourceLocation.parse(test.id)).isEmpty()
                            == (test.action.equals("delete") || test.action.equals("brewing_delete")),
                            "client recipe synchronization");
                    if (test.action.startsWith("brewing")) {
                        IRecipeManager manager = StudioJeiPlugin.runtime.getRecipeManager();
                        IRecipeCategory<?> category = session.category;
                        // This lookup omits includeHidden, so a brewing recipe that is only hidden
                        // counts as gone. After an edit it must appear exactly once.
                        List<?> values = manager.createRecipeLookup(category.getRecipeType()).get()
                                .filter(r -> ResourceLocation.parse(currentTest.id)
                                        .equals(JeiRecipeBridge.id(category, r))).toList();
                        if (test.action.equals("brewing_delete")) {
                            check(values.isEmpty(), "deleted brewing hidden in JEI");
                        } else {
                            check(values.size() == 1, "exactly one brewing recipe in JEI");
                            Recipe<?> value = JeiRecipeBridge.recipe(values.getFirst());
                            // Encodes the JEI-held recipe back to JSON with registry-aware ops, so
                            // the heat value chosen in the editor can be read as a plain string.
                            JsonObject encoded = Recipe.CODEC.encodeStart(mc.level.registryAccess()
                                            .createSerializationContext(JsonOps.INSTANCE), value)
                                    .getOrThrow().getAsJsonObject();
                            check(encoded.get("heat_requirement").getAsString().equals("superheated"),
                                    "JEI brewing reflects edited heat");
                        }
                    }
                    if (QUANTITY) {
                        IJeiRuntime runtime = StudioJeiPlugin.runtime;
                        IRecipeCategory<?> category = session.category;
                        Object recipe = runtime.getRecipeManager().createRecipeLookup(category.getRecipeType())
                                .includeHidden().get().filter(r -> ResourceLocation.parse(currentTest.id)
                                        .equals(JeiRecipeBridge.id(category, r))).findFirst().orElseThrow();
                        // The layout is rebuilt from the recipe JEI holds after sync. Some output
                        // ingredient must carry the edited amount: for example an item count of 7,
                        // or a fluid amount of 2500.
                        IRecipeLayoutDrawable<?> layout = (IRecipeLayoutDrawable<?>)
                                runtime.getRecipeManager().createRecipeLayoutDrawable((IRecipeCategory) category, recipe,
                                        runtime.getJeiHelpers().getFocusFactory().getEmptyFocusGroup()).orElseThrow();
                        check(layout.getRecipeSlotsView().getSlotViews().stream()
                                        .filter(s -> s.getRole() == RecipeIngredientRole.OUTPUT)
                                        .flatMap(s -> s.getAllIngredients())
                                        .anyMatch(i -> (i.getIngredient() instanceof ItemStack s
                                                && s.getCount() == quantity)
                                                || (i.getIngredient() instanceof FluidStack f
                                                && f.getAmount() == quantity)),
                                "native mod output uses edited quantity");
                    }
                    // Asks the server for the stored recipe. stage only advances inside the reply
                    // callback, so ticks stay idle while waiting is set.
                    JsonObject get = StudioClient.action("get");
                    get.addProperty("id", test.id);
                    send(get, reply -> {
                        // For deletes, the reply is kept without comparing JSON. Its revision is
                        // still needed for the restore.
                        if (!currentTest.action.equals("delete") && !currentTest.action.equals("brewing_delete")) {
                            check(reply.getAsJsonObject("json").equals(expected),
                                    "persisted JSON equals draft");
                        }
                        last = reply;
                        stage = 6;
                    });
                }
                case 6 -> {
                    JsonObject restore = StudioClient.action("restore");
                    restore.addProperty("id", test.id);
                    // The restore carries the revision from the last "get" reply, so stage 5 must
                    // always run before this stage.
                    restore.add("revision", last.get("revision"));
                    send(restore, reply -> {
                        // The case counts as passed only after the server accepts the restore.
                        // index then moves on and stage 0 rebuilds everything for the next case.
                        QuaroRix.LOG.info("COMPAT_EDIT_PASS {}", currentTest.id);
                        index++;
                        stage = 0;
                    });
                }
            }
        } catch (Throwable e) {
            fail(e);
        }
    }

    /**
     * Goes through the same ghost-ingredient path JEI uses for drags. The session target found by
     * the predicate is matched to the handler target with an equal area, and that target's accept
     * is called. A missing match throws, and tick turns that into a failure.
     */
    private static void drop(Predicate<JeiEditSession.Target> predicate, ItemStack item) {
        JeiEditSession.Target target = session.targets().stream().filter(predicate)
                .findFirst().orElseThrow();
        // Builds a typed ItemStack ingredient. orElseThrow fails if JEI does not recognise the
        // stack.
        ITypedIngredient<ItemStack> typed = StudioJeiPlugin.runtime
                .getIngredientManager().createTypedIngredient(item, false).orElseThrow();
        // A fresh handler is asked for targets on the current RecipesGui, with doStart set to true
        // as at the start of a real drag.
        StudioGhostHandler handler = new StudioGhostHandler();
        IGhostIngredientHandler.Target<ItemStack> result =
                handler.getTargetsTyped(gui, typed, true).stream()
                        .filter(t -> t.getArea().equals(target.area()))
                        .findFirst().orElseThrow();
        result.accept(item);
    }

    /**
     * Presses the first button on the current screen whose label matches the name exactly. If none
     * matches, orElseThrow fails the step.
     */
    private static void press(String name) {
        ((Button) Minecraft.getInstance().screen.children().stream()
                .filter(c -> c instanceof Button b && b.getMessage().getString().equals(name))
                .findFirst().orElseThrow()).onPress();
    }

    /**
     * The callback runs outside tick's try, so it catches its own errors and calls fail. A reply
     * whose kind is "error" also fails.
     */
    private static void send(JsonObject request, Consumer<JsonObject> reply) {
        waiting = true;
        StudioClient.request(request, response -> {
            waiting = false;
            // Delays the next tick by 350 ms after the reply, giving screens and sync a throttle
            // interval before the next stage.
            next = System.nanoTime() + 350_000_000L;
            try {
                check(!response.get("kind").getAsString().equals("error"),
                        "Server response " + response);
                reply.accept(response);
            } catch (Throwable e) {
                fail(e);
            }
        });
    }

    /**
     * Grabs the main render target into a file named after the step under the game directory. The
     * result message is ignored.
     */
    private static void capture(String filename) {
        Minecraft mc = Minecraft.getInstance();
        Screenshot.grab(mc.gameDirectory, filename, mc.getMainRenderTarget(), c -> {
        });
    }

    /**
     * Failures are signalled with AssertionError, which tick catches as a Throwable and passes to
     * fail.
     */
    private static void check(boolean value, String message) {
        if (!value) throw new AssertionError(message);
    }

    /**
     * Sets finished first so no later tick runs. The FAIL line records the case index and the
     * stage.
     */
    private static void fail(Throwable error) {
        finished = true;
        QuaroRix.LOG.error("RECIPE_STUDIO_COMPAT_EDIT_FAIL index={} stage={}", index, stage, error);
        // A failed write of the result file is ignored, so the client still closes its screen and
        // stops.
        try {
            Files.writeString(Path.of(QUANTITY ? "quantity-result.txt" : "compat-edit-result.txt"),
                    "FAIL " + index + ":" + stage + ": " + error);
        } catch (Exception ignored) {
        }
        Minecraft.getInstance().setScreen(null);
        Minecraft.getInstance().stop();
    }
}
