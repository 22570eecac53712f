// Stand-in for JEI's mezz.jei.api.recipe.IFocusGroup (not JEI itself): the foci a recipe layout is built for.
package mezz.jei.api.recipe;

public interface IFocusGroup {
}
