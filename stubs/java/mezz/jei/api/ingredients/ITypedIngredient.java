// Stand-in for JEI's mezz.jei.api.ingredients.ITypedIngredient (not JEI itself): an ingredient (item stack, fluid stack, ...) as JEI hands it over.
package mezz.jei.api.ingredients;

public interface ITypedIngredient<T> {
    T getIngredient();
}
