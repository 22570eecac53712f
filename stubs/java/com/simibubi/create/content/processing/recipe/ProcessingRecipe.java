// Stand-in for Create's com.simibubi.create.content.processing.recipe.ProcessingRecipe (not the mod): the class of the
// stand-in's "processing" recipes, so code that looks it up by name finds Create's processing recipes.
package com.simibubi.create.content.processing.recipe;

import com.google.gson.JsonObject;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.StandInRecipe;

public class ProcessingRecipe extends StandInRecipe {
    public ProcessingRecipe(RecipeSerializer<?> serializer, JsonObject json, List<Ingredient> ingredients, ItemStack result) {
        super(serializer, json, "processing", 0, 0, ingredients, List.of(), result);
    }
}
