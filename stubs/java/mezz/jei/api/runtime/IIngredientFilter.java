// Stand-in for JEI's mezz.jei.api.runtime.IIngredientFilter (not JEI itself): the search text of JEI's ingredient list.
package mezz.jei.api.runtime;

public interface IIngredientFilter {
    void setFilterText(String filterText);
}
