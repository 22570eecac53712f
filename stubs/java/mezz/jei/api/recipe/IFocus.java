// Stand-in for JEI's mezz.jei.api.recipe.IFocus (not JEI itself): a focus on one ingredient; here only the element type of the focus lists the recipe screen takes.
package mezz.jei.api.recipe;

public interface IFocus<V> {
}
