// Stand-in for JEI's mezz.jei.gui.input.IRecipeFocusSource (not JEI itself): a part of JEI's gui that has ingredients under the mouse.
package mezz.jei.gui.input;

import java.util.stream.Stream;

public interface IRecipeFocusSource {
    /** The ingredients at the point that a mouse drag can pick up. */
    Stream<IDraggableIngredientInternal<?>> getDraggableIngredientUnderMouse(double mouseX, double mouseY);
}
