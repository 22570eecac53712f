// Part of the stand-in for Create (not the mod): a processing recipe whose type supports sequenced assembly steps.
package com.simibubi.create.content.processing.sequenced;

import com.google.gson.JsonObject;
import com.simibubi.create.content.processing.recipe.ProcessingRecipe;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;

public class AssemblyProcessingRecipe extends ProcessingRecipe implements IAssemblyRecipe {
    public AssemblyProcessingRecipe(RecipeSerializer<?> serializer, JsonObject json, List<Ingredient> ingredients, ItemStack result) {
        super(serializer, json, ingredients, result);
    }

    /** The registries' data says which serializer kinds may be steps. */
    @Override public boolean supportsAssembly() { return getSerializer().kind().endsWith("+assembly"); }

    /** "<type>: <item inputs after the first>", e.g. "deploying: Cogwheel"; the first input is the item being assembled. */
    @Override public Component getDescriptionForAssembly() {
        String added = getIngredients().stream().skip(1).map(i -> Arrays.stream(i.getItems()).findFirst()
                .map(s -> s.getHoverName().getString()).orElse("?")).collect(Collectors.joining(", "));
        String type = json().get("type").getAsString();
        type = type.substring(type.indexOf(':') + 1);
        return Component.literal(added.isEmpty() ? type : type + ": " + added);
    }
}
