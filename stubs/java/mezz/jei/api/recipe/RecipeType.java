// Stand-in for JEI's mezz.jei.api.recipe.RecipeType (not JEI itself): a category's recipe type, an id and the class of its recipes.
package mezz.jei.api.recipe;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * Offers only the constructor and createRecipeHolderType; JEI's class also has a create(namespace,
 * path, recipeClass) factory.
 */
public final class RecipeType<T> {
    private final ResourceLocation uid;
    private final Class<? extends T> recipeClass;

    public RecipeType(ResourceLocation uid, Class<? extends T> recipeClass) {
        this.uid = uid;
        this.recipeClass = recipeClass;
    }

    /** A type whose recipes are RecipeHolders. */
    @SuppressWarnings("unchecked")
    public static RecipeType<RecipeHolder<?>> createRecipeHolderType(ResourceLocation uid) {
        Class<? extends RecipeHolder<?>> holderClass = (Class<? extends RecipeHolder<?>>) (Class<?>) RecipeHolder.class;
        return new RecipeType<>(uid, holderClass);
    }

    public ResourceLocation getUid() {
        return uid;
    }

    public Class<? extends T> getRecipeClass() {
        return recipeClass;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RecipeType<?> type && uid.equals(type.uid) && recipeClass == type.recipeClass;
    }

    @Override
    public int hashCode() {
        return 31 * uid.hashCode() + recipeClass.hashCode();
    }

    @Override
    public String toString() {
        return "RecipeType[" + uid + ", " + recipeClass.getName() + "]";
    }
}
