// Stand-in for JEI's recipe layout (not JEI itself): the slots a category's setRecipe adds, placed on the screen and
// drawn as squares with their ingredient (the ingredients of a slot with several take turns each second).
package mezz.jei.library;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

public final class RecipeLayout<R> implements IRecipeLayoutDrawable<R>, IRecipeLayoutBuilder {
    private final IRecipeCategory<R> category;
    private final R recipe;
    private final List<Slot> slots = new ArrayList<>();
    private int x, y;

    RecipeLayout(IRecipeCategory<R> category, R recipe) {
        this.category = category;
        this.recipe = recipe;
    }

    @Override public R getRecipe() { return recipe; }
    @Override public IRecipeCategory<R> getRecipeCategory() { return category; }
    @Override public Rect2i getRect() { return new Rect2i(x, y, category.getWidth(), category.getHeight()); }
    @Override public Rect2i getRectWithBorder() { return new Rect2i(x - 4, y - 4, category.getWidth() + 8, category.getHeight() + 8); }
    @Override public void setPosition(int x, int y) { this.x = x; this.y = y; }
    @Override public IRecipeSlotsView getRecipeSlotsView() { return () -> List.copyOf(slots); }
    @Override public IRecipeSlotBuilder addInputSlot(int x, int y) { return add(RecipeIngredientRole.INPUT, x, y); }
    @Override public IRecipeSlotBuilder addOutputSlot(int x, int y) { return add(RecipeIngredientRole.OUTPUT, x, y); }

    private Slot add(RecipeIngredientRole role, int x, int y) {
        Slot slot = new Slot(role, x, y);
        slots.add(slot);
        return slot;
    }

    @Override
    public void drawRecipe(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        for (Slot slot : slots) slot.draw(graphics);
        category.draw(recipe, getRecipeSlotsView(), graphics, mouseX - x, mouseY - y);
        graphics.pose().popPose();
    }

    /** The ingredient shown at the point (screen coordinates), or null. */
    public ITypedIngredient<?> ingredientAt(double mouseX, double mouseY) {
        for (Slot slot : slots)
            if (slot.getRect().contains((int) mouseX - x, (int) mouseY - y)) return slot.shown();
        return null;
    }

    /** The role of the slot showing an ingredient equal to the given stack's item or fluid, or null. */
    public RecipeIngredientRole roleOf(Object ingredient) {
        for (Slot slot : slots)
            if (slot.ingredients.stream().anyMatch(i -> same(i.getIngredient(), ingredient))) return slot.role;
        return null;
    }

    public static boolean same(Object a, Object b) {
        if (a instanceof ItemStack x && b instanceof ItemStack y) return x.getItem() == y.getItem();
        return a instanceof FluidStack x && b instanceof FluidStack y && x.getFluid() == y.getFluid();
    }

    private static final class Slot implements IRecipeSlotDrawable, IRecipeSlotBuilder {
        private final RecipeIngredientRole role;
        private final List<ITypedIngredient<?>> ingredients = new ArrayList<>();
        private final int x, y;
        private int width = 16, height = 16;
        private boolean output;

        Slot(RecipeIngredientRole role, int x, int y) {
            this.role = role;
            this.x = x;
            this.y = y;
        }

        @Override public RecipeIngredientRole getRole() { return role; }
        @Override public Stream<ITypedIngredient<?>> getAllIngredients() { return ingredients.stream(); }
        @Override public Rect2i getRect() { return new Rect2i(x, y, width, height); }
        @Override public IRecipeSlotBuilder setStandardSlotBackground() { output = false; return this; }
        @Override public IRecipeSlotBuilder setOutputSlotBackground() { output = true; return this; }
        @Override public IRecipeSlotBuilder addItemStack(ItemStack itemStack) { return add(itemStack); }
        @Override public IRecipeSlotBuilder addItemStacks(List<ItemStack> itemStacks) { itemStacks.forEach(this::add); return this; }
        @Override public IRecipeSlotBuilder addFluidStack(Fluid fluid, long amount) { return add(new FluidStack(fluid, (int) amount)); }

        /**
         * Only the width and height are kept and capacity and showCapacity are ignored, so a fluid
         * always fills its whole slot; JEI fills the slot in proportion to amount over capacity
         * and draws capacity marks when showCapacity is set.
         */
        @Override public IRecipeSlotBuilder setFluidRenderer(long capacity, boolean showCapacity, int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        private Slot add(Object ingredient) {
            StandInJei.typed(ingredient).ifPresent(ingredients::add);
            return this;
        }

        ITypedIngredient<?> shown() {
            return ingredients.isEmpty() ? null : ingredients.get((int) (System.currentTimeMillis() / 1000 % ingredients.size()));
        }

        void draw(GuiGraphics graphics) {
            graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, output ? 0xFFAE9859 : 0xFF8B8B8B);
            StandInJei.drawIngredient(graphics, shown(), x, y, width, height);
        }
    }
}
