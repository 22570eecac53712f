// Stand-in for JEI's mezz.jei.api.runtime.IIngredientListOverlay (not JEI itself): the ingredient list beside a screen.
package mezz.jei.api.runtime;

public interface IIngredientListOverlay {
    boolean isListDisplayed();

    /** True while the list's search field takes the keys. */
    boolean hasKeyboardFocus();
}
