// Stand-in for JEI's mezz.jei.api.helpers.IJeiHelpers (not JEI itself): access to JEI's helpers.
package mezz.jei.api.helpers;

import mezz.jei.api.recipe.IFocusFactory;

public interface IJeiHelpers {
    IGuiHelper getGuiHelper();

    IFocusFactory getFocusFactory();
}
