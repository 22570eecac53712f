// Stand-in for JEI's mezz.jei.api.recipe.IRecipeLookup (not JEI itself): a query for the recipes of one recipe type.
package mezz.jei.api.recipe;

import java.util.stream.Stream;

public interface IRecipeLookup<R> {
    /** Lets the query return hidden recipes too. */
    IRecipeLookup<R> includeHidden();

    Stream<R> get();
}
