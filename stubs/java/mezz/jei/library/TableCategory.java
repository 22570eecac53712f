// Part of the stand-in for JEI (not JEI itself): a category of stubs/data standin/jei_categories.json, laying its
// recipes out plainly: the item inputs in a square grid, fluid inputs after them, an arrow, then the result, further
// item results, fluid results and secondary outputs.
package mezz.jei.library;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.List;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.StandInRecipes;

/**
 * Reads each recipe by encoding it with Recipe.CODEC to JSON, then adds slots to the builder. Item
 * inputs from getIngredients go in a grid of ceil(sqrt(n)) columns, where n also counts fluid
 * inputs (5 inputs give 3 columns). Fluid inputs come from the ingredients array and a top-level
 * fluid key. Outputs run rightwards from x = columns * 18 + 24. A results entry with an amount
 * becomes a fluid slot, and the first entry without one is skipped when the main result is not
 * empty. draw recounts the non-output slots to place its arrow between the inputs and outputs.
 */
final class TableCategory implements IRecipeCategory<RecipeHolder<?>> {
    final List<ResourceLocation> serializers;
    final boolean generated;
    /** The serializer its crafting recipes are shown as (Create's automatic crafting), or null. */
    final ResourceLocation converted;
    private final RecipeType<RecipeHolder<?>> type;
    private final Component title;
    private final IDrawable icon;
    private final int height;

    TableCategory(ResourceLocation uid, Component title, IDrawable icon, int height, List<ResourceLocation> serializers, boolean generated, ResourceLocation converted) {
        this.type = RecipeType.createRecipeHolderType(uid);
        this.title = title;
        this.icon = icon;
        this.height = height;
        this.serializers = serializers;
        this.generated = generated;
        this.converted = converted;
    }

    @Override public RecipeType<RecipeHolder<?>> getRecipeType() { return type; }
    @Override public Component getTitle() { return title; }
    @Override public IDrawable getIcon() { return icon; }
    @Override public int getWidth() { return 180; }
    @Override public int getHeight() { return height; }
    @Override public ResourceLocation getRegistryName(RecipeHolder<?> recipe) { return recipe.id(); }

    private static int columns(int inputs) { return Math.max(1, (int) Math.ceil(Math.sqrt(inputs))); }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeHolder<?> holder, IFocusGroup focuses) {
        Recipe<?> recipe = holder.value();
        JsonObject json = Recipe.CODEC.encodeStart(JsonOps.INSTANCE, (Recipe<?>) recipe).getOrThrow().getAsJsonObject();
        List<JsonObject> fluidsIn = new ArrayList<>(), results = new ArrayList<>();
        if (json.get("ingredients") instanceof com.google.gson.JsonArray array)
            for (JsonElement e : array) if (e.isJsonObject() && e.getAsJsonObject().has("fluid")) fluidsIn.add(e.getAsJsonObject());
        if (json.get("fluid") instanceof JsonObject fluid && fluid.has("fluid")) fluidsIn.add(fluid);
        if (json.get("results") instanceof com.google.gson.JsonArray array)
            for (JsonElement e : array) if (e.isJsonObject()) results.add(e.getAsJsonObject());
        List<Ingredient> inputs = recipe.getIngredients();
        int columns = columns(inputs.size() + fluidsIn.size()), i = 0;
        for (; i < inputs.size(); i++)
            builder.addInputSlot(1 + i % columns * 18, 1 + i / columns * 18).setStandardSlotBackground().addItemStacks(List.of(inputs.get(i).getItems()));
        for (JsonObject fluid : fluidsIn) {
            builder.addInputSlot(1 + i % columns * 18, 1 + i / columns * 18).setFluidRenderer(1000, false, 16, 16).setStandardSlotBackground()
                    .addFluidStack(BuiltInRegistries.FLUID.get(ResourceLocation.parse(fluid.get("fluid").getAsString())), fluid.has("amount") ? fluid.get("amount").getAsLong() : 1000);
            i++;
        }
        int x = columns * 18 + 24;
        ItemStack result = recipe.getResultItem(Minecraft.getInstance().level.registryAccess());
        if (!result.isEmpty()) {
            builder.addOutputSlot(x, 1).setOutputSlotBackground().addItemStack(result);
            x += 18;
        }
        boolean first = true;
        for (JsonObject output : results) {
            if (output.has("amount")) {
                builder.addOutputSlot(x, 1).setFluidRenderer(1000, false, 16, 16).setOutputSlotBackground()
                        .addFluidStack(BuiltInRegistries.FLUID.get(ResourceLocation.parse(output.get("id").getAsString())), output.get("amount").getAsLong());
                x += 18;
            } else if (!first || result.isEmpty()) {
                builder.addOutputSlot(x, 1).setOutputSlotBackground().addItemStack(ItemStack.CODEC.parse(JsonOps.INSTANCE, output).getOrThrow());
                x += 18;
            } else first = false;
        }
        // Immersive Engineering's secondary outputs, each {"chance", "output"}.
        if (json.get("secondaries") instanceof com.google.gson.JsonArray array)
            for (JsonElement e : array) {
                ItemStack secondary = e.isJsonObject() && e.getAsJsonObject().has("output") ? StandInRecipes.result(e.getAsJsonObject().get("output")) : ItemStack.EMPTY;
                if (secondary.isEmpty()) continue;
                builder.addOutputSlot(x, 1).setOutputSlotBackground().addItemStack(secondary);
                x += 18;
            }
    }

    @Override
    public void draw(RecipeHolder<?> recipe, IRecipeSlotsView slots, GuiGraphics graphics, double mouseX, double mouseY) {
        int inputs = (int) slots.getSlotViews().stream().filter(s -> s.getRole() != mezz.jei.api.recipe.RecipeIngredientRole.OUTPUT).count();
        graphics.drawString(Minecraft.getInstance().font, "\u2192", columns(inputs) * 18 + 8, 5, 0xFF555555, false);
    }
}
