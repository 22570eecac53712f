// Stand-in for JEI's mezz.jei.api.gui.builder.IRecipeLayoutBuilder (not JEI itself): what a category's setRecipe adds slots through.
package mezz.jei.api.gui.builder;

public interface IRecipeLayoutBuilder {
    IRecipeSlotBuilder addInputSlot(int x, int y);

    IRecipeSlotBuilder addOutputSlot(int x, int y);
}
