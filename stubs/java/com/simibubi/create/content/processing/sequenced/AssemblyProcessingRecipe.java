// Part of the stand-in for Create (not the mod): a processing recipe whose type supports sequenced assembly steps.
package com.simibubi.create.content.processing.sequenced;

import com.google.gson.JsonObject;
import com.simibubi.create.content.processing.recipe.ProcessingRecipe;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;

public class AssemblyProcessingRecipe extends ProcessingRecipe implements IAssemblyRecipe {
    public AssemblyProcessingRecipe(RecipeSerializer<?> serializer, JsonObject json, List<Ingredient> ingredients, ItemStack result) {
        super(serializer, json, ingredients, result);
    }
}
