/*
 * Shows recipes made by one "spectrum" recipe serializer as a JEI recipe category with a fixed 170
 * by 112 layout. The constructor derives three things from a single path string: the serializer
 * id, a "quarorix" recipe type and a catalyst item. setRecipe lays out up to five rows of inputs,
 * a main output, up to four extra outputs and an optional fluid slot. draw adds an arrow, the
 * catalyst and optional labels. Recipe data beyond the plain Recipe interface is read by method
 * name through optional, so a recipe class without such a method simply gets no matching slot or
 * label.
 */
package dev.quarorix.client.jei;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.FluidIngredient;

final class SpectrumCategory implements IRecipeCategory<RecipeHolder<?>> {
    /**
     * The plugin compares this id against each recipe's serializer key to pick the recipes, and
     * setRecipe checks its path to choose the column count.
     */
    final ResourceLocation serializer;
    /**
     * Used three ways: as the category icon, drawn at (130, 7) by draw, and registered as the
     * category's catalyst by the plugin.
     */
    final ItemStack catalyst;
    private final RecipeType<RecipeHolder<?>> type;
    private final IDrawable icon;
    private final Component title;

    SpectrumCategory(String path, String title, IGuiHelper helper) {
        serializer = ResourceLocation.fromNamespaceAndPath("spectrum", path);
        // Prefixing "spectrum_" keeps the type id distinct for each path, so "pedestal" gives
        // quarorix:spectrum_pedestal.
        type = RecipeType.createRecipeHolderType(
                ResourceLocation.fromNamespaceAndPath("quarorix", "spectrum_" + path));
        this.title = Component.literal(title);
        // First Spectrum item whose path starts with the serializer path, amethyst shard otherwise.
        Optional<ResourceLocation> item = BuiltInRegistries.ITEM.keySet().stream()
                .filter(id -> id.getNamespace().equals("spectrum") && id.getPath().startsWith(path))
                .sorted().findFirst();
        catalyst = new ItemStack(item.map(BuiltInRegistries.ITEM::get).orElse(Items.AMETHYST_SHARD));
        icon = helper.createDrawableItemStack(catalyst);
    }

    @Override
    public RecipeType<RecipeHolder<?>> getRecipeType() {
        return type;
    }

    @Override
    public Component getTitle() {
        return title;
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public int getWidth() {
        return 170;
    }

    @Override
    public int getHeight() {
        return 112;
    }

    @Override
    public ResourceLocation getRegistryName(RecipeHolder<?> holder) {
        return holder.id();
    }

    /**
     * Calls a public no-argument method by name, inherited ones included. It returns null when the
     * method is absent or inaccessible, and also when the call throws, because that throw arrives
     * wrapped in a ReflectiveOperationException. Callers test the result with instanceof, so both
     * null and a value of an unexpected type are ignored.
     */
    private static Object optional(Object recipe, String method) {
        try {
            return recipe.getClass().getMethod(method).invoke(recipe);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeHolder<?> holder, IFocusGroup focuses) {
        Recipe<?> recipe = holder.value();
        NonNullList<Ingredient> inputs = recipe.getIngredients();
        // The pedestal uses 3 columns and every other path uses 4, with at most 5 rows. That caps
        // the inputs at 15 or 20, and further ingredients are not shown. Each slot sits at column
        // i % columns and row i / columns on a 20 px pitch, so i = 7 with 4 columns lands at (60,
        // 20).
        int columns = serializer.getPath().equals("pedestal") ? 3 : 4;
        // The list is read once per recipe and matched to the inputs by index. Inputs past its end
        // fall back to a count of 1.
        Object sized = optional(recipe, "getIngredientStacks");
        for (int i = 0; i < Math.min(columns * 5, inputs.size()); i++) {
            Object amount = sized instanceof List<?> list && i < list.size()
                    ? optional(list.get(i), "getCount") : null;
            // A zero or negative count becomes 1, so 0 gives 1 and 3 stays 3.
            int count = amount instanceof Integer number ? Math.max(1, number) : 1;
            // Use Spectrum's per-slot stack count when it is exposed, otherwise one item per slot.
            builder.addInputSlot(i % columns * 20, i / columns * 20)
                    .setStandardSlotBackground()
                    .addItemStacks(Arrays.stream(inputs.get(i).getItems())
                            .map(ingredientStack -> ingredientStack.copyWithCount(count))
                            .toList());
        }
        ItemStack result = recipe.getResultItem(Minecraft.getInstance().level.registryAccess());
        // An empty result adds no main output slot, leaving only the extra outputs.
        if (!result.isEmpty()) {
            builder.addOutputSlot(130, 36).setOutputSlotBackground().addItemStack(result);
        }
        if (optional(recipe, "getAdditionalResults") instanceof List<?> extra) {
            // index counts only stacks that were placed, so entries that are not stacks, or are
            // empty, leave no gaps. After four placements the remaining entries are skipped. The 2
            // by 2 grid spans x 130 and 150 and y 60 and 80, so index 3 lands at (150, 80).
            int index = 0;
            for (Object entry : extra) {
                if (!(entry instanceof ItemStack stack) || stack.isEmpty() || index >= 4) continue;
                builder.addOutputSlot(130 + index % 2 * 20, 60 + index / 2 * 20)
                        .setStandardSlotBackground().addItemStack(stack);
                index++;
            }
        }
        // The slot at (87, 5) shows each matching fluid at 1000 with a capacity of 1000, so the 16
        // by 16 icon is drawn full whatever amount the ingredient itself carries.
        if (optional(recipe, "getFluid") instanceof FluidIngredient fluid && !fluid.isEmpty()) {
            IRecipeSlotBuilder slot = builder.addInputSlot(87, 5).setStandardSlotBackground()
                    .setFluidRenderer(1000L, false, 16, 16);
            for (FluidStack stack : fluid.getStacks()) slot.addFluidStack(stack.getFluid(), 1000L);
        }
    }

    @Override
    public void draw(RecipeHolder<?> holder, IRecipeSlotsView slots, GuiGraphics g, double mx, double my) {
        Font font = Minecraft.getInstance().font;
        // Coordinates are relative to the category area. The arrow sits between the input grid and
        // the output at x 130, drawn in opaque grey.
        g.drawString(font, "\u2192", 102, 41, 0xFF555555, false);
        g.renderItem(catalyst, 130, 7);
        // Each label is drawn only when its method exists and returns the expected type: an
        // Integer for the time, and a present Optional for the advancement.
        if (optional(holder.value(), "getCraftingTime") instanceof Integer time) {
            g.drawString(font, time + " \u0442\u0438\u043a\u043e\u0432", 3, 102, 0xFF555555, false);
        }
        if (optional(holder.value(), "getRequiredAdvancement") instanceof Optional<?> advancement
                && advancement.isPresent()) {
            g.drawString(font, "\u0415\u0441\u0442\u044c \u0443\u0441\u043b\u043e\u0432\u0438\u044f", 95, 102, 0xFF795F40, false);
        }
    }
}
