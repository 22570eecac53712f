// Stand-in for JEI's mezz.jei.gui.input.IDraggableIngredientInternal (not JEI itself): an ingredient on screen that a mouse drag can pick up.
package mezz.jei.gui.input;

import mezz.jei.api.ingredients.ITypedIngredient;

public interface IDraggableIngredientInternal<T> {
    ITypedIngredient<T> getTypedIngredient();
}
