// Stand-in for JEI's mezz.jei.api.gui.handlers.IGhostIngredientHandler (not JEI itself): the drop targets a screen offers for an ingredient dragged from JEI.
package mezz.jei.api.gui.handlers;

import java.util.List;

import mezz.jei.api.ingredients.ITypedIngredient;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;

public interface IGhostIngredientHandler<T extends Screen> {
    <I> List<Target<I>> getTargetsTyped(T gui, ITypedIngredient<I> ingredient, boolean doStart);

    /** Called when a drag ends, dropped or not. */
    void onComplete();

    /** An area of the screen that takes a dropped ingredient. */
    interface Target<I> {
        Rect2i getArea();

        void accept(I ingredient);
    }
}
