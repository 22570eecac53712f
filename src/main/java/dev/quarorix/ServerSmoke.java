/*
 * Runs an end-to-end check of recipe editing on a started server: it saves, overrides, disables
 * and restores recipes through ServerEditor, then asserts on what the live recipe manager holds
 * after each step. The overlay store state read at the start is written back in the inner finally,
 * so the run leaves the store as it found it. Any Throwable, including the AssertionError from
 * check, is logged and written to smoke-result.txt as FAIL, while a full pass writes PASS; the
 * server is halted in every case.
 */
package dev.quarorix;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

public final class ServerSmoke {
    public static void started(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        try {
            RecipeStore.State originalState = RecipeOverlay.STORE.read();
            try {
                DatapackSmoke.run(server);
            String id = "quarorix:smoke";
            JsonObject recipe = RecipeDraft.shapedTemplate("minecraft:crafting_shaped");
            // Each change is given a freshly read store state; the checks below expect the shaped
            // template to turn a single iron ingot into a diamond.
            ServerEditor.applyChange(server, RecipeOverlay.STORE.read(), "save", id, recipe);

            RecipeHolder<?> holder = server.getRecipeManager().byKey(ResourceLocation.parse(id)).orElseThrow();
            check(holder.value().getResultItem(server.registryAccess()).is(Items.DIAMOND), "result item");
            CraftingRecipe crafting = (CraftingRecipe) holder.value();
            // A 1x1 grid holding one iron ingot must match, and one holding dirt must not.
            check(crafting.matches(CraftingInput.of(1, 1, List.of(new ItemStack(Items.IRON_INGOT))), server.overworld()),
                    "ingredient matching");
            check(!crafting.matches(CraftingInput.of(1, 1, List.of(new ItemStack(Items.DIRT))), server.overworld()),
                    "wrong ingredient rejected");

            // Reloading with the currently selected packs, and waiting on join for it to finish,
            // shows the saved recipe is still loaded after a full resource reload.
            server.reloadResources(List.copyOf(server.getPackRepository().getSelectedIds())).join();
            check(server.getRecipeManager().byKey(ResourceLocation.parse(id)).isPresent(), "persists across reload");

            JsonObject invalid = recipe.deepCopy();
            invalid.getAsJsonObject("result").addProperty("id", "missing:unknown_item");
            // The revision is read before the invalid save; an unknown result item must raise
            // IllegalArgumentException and leave the revision unchanged.
            long before = RecipeOverlay.STORE.read().revision();
            boolean rejected = false;
            try {
                ServerEditor.applyChange(server, RecipeOverlay.STORE.read(), "save", id, invalid);
            } catch (IllegalArgumentException expected) {
                rejected = true;
            }
            check(rejected && before == RecipeOverlay.STORE.read().revision(), "invalid recipe cannot change persistent state");

            // A neoforge:false condition keeps the recipe from loading, so the save is expected to
            // end in IllegalStateException while the earlier version stays in the recipe manager.
            JsonObject gated = recipe.deepCopy();
            JsonArray conditions = new JsonArray();
            JsonObject never = new JsonObject();
            never.addProperty("type", "neoforge:false");
            conditions.add(never);
            gated.add("neoforge:conditions", conditions);
            rejected = false;
            try {
                ServerEditor.applyChange(server, RecipeOverlay.STORE.read(), "save", id, gated);
            } catch (IllegalStateException expected) {
                rejected = true;
            }
            check(rejected && server.getRecipeManager().byKey(ResourceLocation.parse(id)).isPresent(), "failed reload rolls back");

            // Disabling removes a custom recipe from the manager, and restoring one that has no
            // base version removes its entry from the store.
            ServerEditor.applyChange(server, RecipeOverlay.STORE.read(), "disable", id, null);
            check(server.getRecipeManager().byKey(ResourceLocation.parse(id)).isEmpty(), "disable custom recipe");
            ServerEditor.applyChange(server, RecipeOverlay.STORE.read(), "restore", id, null);
            check(!RecipeOverlay.STORE.read().recipes().containsKey(id), "delete added recipe");

            String vanilla = "minecraft:oak_planks";
            // A base recipe is overridden with the diamond template, disabled, then restored,
            // after which it must again produce oak planks.
            check(server.getRecipeManager().byKey(ResourceLocation.parse(vanilla)).isPresent(), "base vanilla recipe present");
            ServerEditor.applyChange(server, RecipeOverlay.STORE.read(), "save", vanilla, recipe);
            check(server.getRecipeManager().byKey(ResourceLocation.parse(vanilla)).orElseThrow()
                    .value().getResultItem(server.registryAccess()).is(Items.DIAMOND), "override original recipe");
            ServerEditor.applyChange(server, RecipeOverlay.STORE.read(), "disable", vanilla, null);
            check(server.getRecipeManager().byKey(ResourceLocation.parse(vanilla)).isEmpty(), "disable original recipe");
            ServerEditor.applyChange(server, RecipeOverlay.STORE.read(), "restore", vanilla, null);
            check(server.getRecipeManager().byKey(ResourceLocation.parse(vanilla)).orElseThrow()
                    .value().getResultItem(server.registryAccess()).is(Items.OAK_PLANKS), "restore original recipe");
            // Every template is validated and all failures are gathered, so a single assertion
            // reports each failing template by name and message.
            List<String> templateErrors = new ArrayList<>();
            for (RecipeTemplates.Template template : RecipeTemplates.available()) {
                try { ServerEditor.validate(server, template.json()); }
                catch (Exception e) { templateErrors.add(template.name() + ": " + e.getMessage()); }
            }
            check(templateErrors.isEmpty(), "Templates: " + templateErrors);
            // Runs only when the Create mechanical crafting serializer is registered.
            if (BuiltInRegistries.RECIPE_SERIALIZER.containsKey(
                    ResourceLocation.parse("create:mechanical_crafting"))) {
                RecipeDraft mechanical = new RecipeDraft("quarorix:compat_create",
                        RecipeDraft.shapedTemplate("create:mechanical_crafting"), true, 0L);
                // The checks expect these two cells to make the pattern 8 wide and 5 tall, so
                // fitting 8x5 but not 7x5 shows the saved recipe keeps its full width.
                mechanical.setCell(7, 0, RecipeDraft.item("minecraft:iron_ingot"));
                mechanical.setCell(0, 4, RecipeDraft.item("minecraft:redstone"));
                ServerEditor.applyChange(server, RecipeOverlay.STORE.read(), "save",
                        mechanical.id, mechanical.json);
                Recipe<?> result = server.getRecipeManager()
                        .byKey(ResourceLocation.parse(mechanical.id)).orElseThrow().value();
                check(result.canCraftInDimensions(8, 5), "Create irregular 8x5 recipe");
                check(!result.canCraftInDimensions(7, 5), "Create recipe retains width");
                ServerEditor.applyChange(server, RecipeOverlay.STORE.read(), "restore",
                        mechanical.id, null);
            }
            // Each listed mod type is tested only if a template of that type is available; the
            // first matching template is saved, checked as loaded, then restored away.
            for (String type : List.of("create:mixing", "create:filling", "create:sequenced_assembly",
                    "spectrum:fusion_shrine", "spectrum:pedestal")) {
                Optional<RecipeTemplates.Template> template = RecipeTemplates.available().stream()
                        .filter(t -> t.json().get("type").getAsString().equals(type)).findFirst();
                if (template.isEmpty()) continue;
                // A colon may not appear in the path part, so create:mixing becomes
                // quarorix:compat_create_mixing.
                String compatId = "quarorix:compat_" + type.replace(':', '_');
                ServerEditor.applyChange(server, RecipeOverlay.STORE.read(), "save",
                        compatId, template.get().json());
                check(server.getRecipeManager().byKey(ResourceLocation.parse(compatId)).isPresent(),
                        "mod recipe loaded: " + type);
                ServerEditor.applyChange(server, RecipeOverlay.STORE.read(), "restore", compatId, null);
            }
            TransferSmoke.run(server);
            // Reached only after every check has passed.
            QuaroRix.LOG.info("RECIPE_STUDIO_SMOKE_PASS: add, match, reject invalid, reload, rollback, override, disable, restore");
            Files.writeString(Path.of("smoke-result.txt"),
                    "PASS: add, match, reject invalid, reload, rollback, override, disable, restore\n");
            } finally {
                // Writing the captured state back runs whether the checks passed or threw.
                RecipeOverlay.STORE.write(originalState);
            }
        } catch (Throwable e) {
            QuaroRix.LOG.error("RECIPE_STUDIO_SMOKE_FAIL", e);
            try { Files.writeString(Path.of("smoke-result.txt"), "FAIL: " + e); } catch (Exception ignored) {}
        } finally {
            // The server is stopped after the run whatever the outcome.
            server.halt(false);
        }
    }

    private static void check(boolean condition, String name) {
        // AssertionError is not caught by the IllegalArgumentException or IllegalStateException
        // handlers above, so a failed check reaches the outer catch.
        if (!condition) throw new AssertionError(name);
    }
}
