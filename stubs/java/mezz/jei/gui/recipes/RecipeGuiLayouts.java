// Stand-in for JEI's mezz.jei.gui.recipes.RecipeGuiLayouts (not JEI itself): the recipe layouts on the recipe screen's current page.
// The mod's accessor mixin reads the private field recipeLayoutsWithButtons by name, and the recipe screen
// mixin redirects the calls of draw and drawTooltips in RecipesGui.render: keep these names and descriptors.
package mezz.jei.gui.recipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.library.RecipeLayout;
import mezz.jei.library.StandInJei;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;

public class RecipeGuiLayouts {
    private final List<IRecipeLayoutWithButtons<?>> recipeLayoutsWithButtons = new ArrayList<>();

    void set(List<IRecipeLayoutDrawable<?>> layouts) {
        recipeLayoutsWithButtons.clear();
        layouts.forEach(layout -> recipeLayoutsWithButtons.add(with(layout)));
    }

    private static <R> IRecipeLayoutWithButtons<R> with(IRecipeLayoutDrawable<R> layout) { return () -> layout; }

    /** The ingredient under the point in one of the layouts, or null. */
    ITypedIngredient<?> ingredientAt(double mouseX, double mouseY) {
        for (IRecipeLayoutWithButtons<?> layout : recipeLayoutsWithButtons) {
            ITypedIngredient<?> found = ((RecipeLayout<?>) layout.getRecipeLayout()).ingredientAt(mouseX, mouseY);
            if (found != null) return found;
        }
        return null;
    }

    /** Draws the layouts and returns the one under the mouse, if any. */
    public Optional<IRecipeLayoutDrawable<?>> draw(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        IRecipeLayoutDrawable<?> hovered = null;
        for (IRecipeLayoutWithButtons<?> with : recipeLayoutsWithButtons) {
            IRecipeLayoutDrawable<?> layout = with.getRecipeLayout();
            Rect2i border = layout.getRectWithBorder();
            guiGraphics.fill(border.getX(), border.getY(), border.getX() + border.getWidth(), border.getY() + border.getHeight(), 0xFFD6D6D6);
            guiGraphics.renderOutline(border.getX(), border.getY(), border.getWidth(), border.getHeight(), 0xFF8B8B8B);
            layout.drawRecipe(guiGraphics, mouseX, mouseY);
            if (border.contains(mouseX, mouseY)) hovered = layout;
        }
        return Optional.ofNullable(hovered);
    }

    /** Draws the tooltip of what is under the mouse in the layouts. */
    public void drawTooltips(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        ITypedIngredient<?> ingredient = ingredientAt(mouseX, mouseY);
        if (ingredient != null) guiGraphics.renderTooltip(Minecraft.getInstance().font, StandInJei.describe(ingredient.getIngredient()), mouseX, mouseY);
    }
}
