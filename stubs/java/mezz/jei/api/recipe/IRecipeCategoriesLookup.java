// Stand-in for JEI's mezz.jei.api.recipe.IRecipeCategoriesLookup (not JEI itself): a query for recipe categories.
package mezz.jei.api.recipe;

import java.util.stream.Stream;

import mezz.jei.api.recipe.category.IRecipeCategory;

public interface IRecipeCategoriesLookup {
    /** Lets the query return hidden categories too. */
    IRecipeCategoriesLookup includeHidden();

    Stream<IRecipeCategory<?>> get();
}
