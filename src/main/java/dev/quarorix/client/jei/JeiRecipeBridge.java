/*
 * Translates between JEI recipe objects and vanilla recipes and their server ids. recipe unwraps a
 * RecipeHolder or passes a bare Recipe through. id tries the holder id, then the category's
 * registry name, then an identity search among the client level's recipes. nativeLayout keeps the
 * selected layout when its recipe matches the decoded one, otherwise it searches all of JEI for a
 * recipe with the same id and serializer.
 */
package dev.quarorix.client.jei;

import java.util.Optional;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

final class JeiRecipeBridge {
    private JeiRecipeBridge() {}

    static Recipe<?> recipe(Object jeiRecipe) {
        if (jeiRecipe instanceof RecipeHolder<?> holder) return holder.value();
        // Returns null for JEI recipes that are neither a holder nor a Recipe.
        return jeiRecipe instanceof Recipe<?> recipe ? recipe : null;
    }

    @SuppressWarnings("unchecked")
    static ResourceLocation id(IRecipeCategory category, Object jeiRecipe) {
        if (jeiRecipe instanceof RecipeHolder<?> holder) return holder.id();
        var id = category.getRegistryName(jeiRecipe);
        if (id != null) return id;
        // Категория не знает ID: ищем тот же экземпляр среди клиентских рецептов.
        var level = Minecraft.getInstance().level;
        if (level == null) return null;
        // Matches by identity, so an equal but separate instance is not found; null when nothing
        // matches.
        return level.getRecipeManager().getRecipes().stream()
            .filter(holder -> holder.value() == jeiRecipe)
            .map(RecipeHolder::id)
            .findFirst()
            .orElse(null);
    }

    /**
     * Возвращает раскладку JEI для рецепта с тем же server id и сериализатором, что у декодированного.
     * Выбранная раскладка остаётся, если её рецепт уже того же типа.
     */
    @SuppressWarnings("unchecked")
    static IRecipeLayoutDrawable<?> nativeLayout(IRecipeLayoutDrawable<?> selected,
                                                 ResourceLocation serverId, Recipe<?> nativeRecipe) {
        Recipe<?> selectedRecipe = recipe(selected.getRecipe());
        // Requires the same serializer and a decoded recipe that is an instance of the selected
        // recipe's class.
        if (selectedRecipe != null && selectedRecipe.getSerializer() == nativeRecipe.getSerializer()
            && selectedRecipe.getClass().isInstance(nativeRecipe)) return selected;

        var runtime = StudioJeiPlugin.runtime;
        // Hidden categories and recipes are included; the first candidate with a buildable layout
        // wins, after scanning every recipe of every category.
        for (var category : runtime.getRecipeManager().createRecipeCategoryLookup().includeHidden().get().toList()) {
            for (Object candidate : runtime.getRecipeManager()
                .createRecipeLookup(category.getRecipeType()).includeHidden().get().toList()) {
                Recipe<?> existing = recipe(candidate);
                if (existing != null && existing.getSerializer() == nativeRecipe.getSerializer()
                    && serverId.equals(id(category, candidate))) {
                    Optional<?> layout = runtime.getRecipeManager().createRecipeLayoutDrawable((IRecipeCategory) category, candidate,
                        runtime.getJeiHelpers().getFocusFactory().getEmptyFocusGroup());
                    if (layout.isPresent()) return (IRecipeLayoutDrawable<?>) layout.get();
                }
            }
        }
        // Reached when no JEI recipe shares the server id and serializer, e.g. when JEI shows a
        // derived recipe.
        throw new IllegalArgumentException("JEI показывает производный рецепт. Исходный тип: "
            + BuiltInRegistries.RECIPE_SERIALIZER.getKey(nativeRecipe.getSerializer())
            + ". Откройте исходный рецепт через F8.");
    }
}
