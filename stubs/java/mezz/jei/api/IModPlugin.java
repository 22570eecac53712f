// Stand-in for JEI's mezz.jei.api.IModPlugin (not JEI itself): the plugin interface the mod implements.
package mezz.jei.api;

import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds only some of JEI's plugin hooks; JEI's interface has more, such as registerItemSubtypes.
 */
public interface IModPlugin {
    ResourceLocation getPluginUid();

    default void registerCategories(IRecipeCategoryRegistration registration) {
    }

    default void registerRecipes(IRecipeRegistration registration) {
    }

    default void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
    }

    default void registerGuiHandlers(IGuiHandlerRegistration registration) {
    }

    default void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
    }

    default void onRuntimeUnavailable() {
    }
}
