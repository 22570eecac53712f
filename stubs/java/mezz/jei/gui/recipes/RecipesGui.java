// Stand-in for JEI's mezz.jei.gui.recipes.RecipesGui (not JEI itself): JEI's recipe screen.
// The mod's mixin shadows the field layouts, injects at the head of show, showTypes and showRecipes and at the
// tail of render, and redirects the three calls in render; JeiCompatibility reads this class's bytecode for the
// same names. Keep them, their descriptors, and the calls in render.
package mezz.jei.gui.recipes;

import java.util.List;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IRecipesGui;
import mezz.jei.common.util.ImmutableRect2i;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class RecipesGui extends Screen implements IRecipesGui {
    private final RecipeGuiLayouts layouts = new RecipeGuiLayouts();
    private final RecipeOptionButtons optionButtons = new RecipeOptionButtons();

    public RecipesGui() {
        super(Component.literal("Recipes"));
    }

    /** The area the recipe screen takes. */
    public ImmutableRect2i getArea() {
        throw new UnsupportedOperationException("stand-in: see issue JEI");
    }

    /** Shows the recipes of the given foci. */
    public void show(List<IFocus<?>> focuses) {
        throw new UnsupportedOperationException("stand-in: see issue JEI");
    }

    @Override
    public void showTypes(List<RecipeType<?>> recipeTypes) {
        throw new UnsupportedOperationException("stand-in: see issue JEI");
    }

    @Override
    public void showRecipes(IRecipeCategory<?> recipeCategory, List<?> recipes, List<IFocus<?>> focuses) {
        throw new UnsupportedOperationException("stand-in: see issue JEI");
    }

    /** Draws the recipe layouts, then their tooltips, then the option buttons' tooltips. */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        layouts.draw(guiGraphics, mouseX, mouseY);
        layouts.drawTooltips(guiGraphics, mouseX, mouseY);
        optionButtons.drawTooltips(guiGraphics, mouseX, mouseY);
    }
}
