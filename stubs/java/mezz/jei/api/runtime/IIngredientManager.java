// Stand-in for JEI's mezz.jei.api.runtime.IIngredientManager (not JEI itself): knows the ingredient kinds and wraps values as typed ingredients.
package mezz.jei.api.runtime;

import java.util.Optional;

import mezz.jei.api.ingredients.ITypedIngredient;

public interface IIngredientManager {
    /** Empty when the value is of no known ingredient kind. */
    <V> Optional<ITypedIngredient<V>> createTypedIngredient(V ingredient, boolean normalize);
}
