// Stand-in for JEI's mezz.jei.api.registration.IRecipeCatalystRegistration (not JEI itself): where plugins name the item that makes a category's recipes.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.RecipeType;

import net.minecraft.world.item.ItemStack;

public interface IRecipeCatalystRegistration {
    void addRecipeCatalyst(ItemStack ingredient, RecipeType<?>... recipeTypes);
}
