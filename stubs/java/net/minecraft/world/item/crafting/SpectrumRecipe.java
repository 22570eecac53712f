// Stand-in for Spectrum's fusion shrine and pedestal recipes (not the mod): a stand-in recipe that also gives the input
// counts, the fluid and the crafting time of its JSON, the members Recipe Studio's Spectrum categories read by name.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.FluidIngredient;

public class SpectrumRecipe extends StandInRecipe {
    /** An input's count, "count" of its JSON (1 when absent). */
    public record IngredientStack(int count) {
        public int getCount() { return count; }
    }

    public SpectrumRecipe(RecipeSerializer<?> serializer, JsonObject json, String kind, int width, int height,
            List<Ingredient> ingredients, ItemStack result) {
        super(serializer, json, kind, width, height, ingredients, List.of(), result);
    }

    /** In the order of getIngredients: the pattern's cells through the key, else the "ingredients" list. */
    public List<IngredientStack> getIngredientStacks() {
        List<JsonElement> inputs = new ArrayList<>();
        if (json().get("pattern") instanceof JsonArray pattern)
            for (JsonElement row : pattern)
                for (char c : row.getAsString().toCharArray()) inputs.add(json().getAsJsonObject("key").get(String.valueOf(c)));
        else if (json().get("ingredients") instanceof JsonArray ingredients) ingredients.forEach(inputs::add);
        return inputs.stream().map(input -> new IngredientStack(input instanceof JsonObject o && o.has("count")
                ? o.get("count").getAsInt() : 1)).toList();
    }

    /** "fluid": {"fluid", "amount"}; empty when the recipe has none. */
    public FluidIngredient getFluid() {
        if (!(json().get("fluid") instanceof JsonObject fluid)) return new FluidIngredient(List.of());
        return new FluidIngredient(List.of(new FluidStack(BuiltInRegistries.FLUID.get(ResourceLocation.parse(fluid.get("fluid").getAsString())),
                fluid.has("amount") ? fluid.get("amount").getAsInt() : 1000)));
    }

    /** "time" in ticks, null when the recipe has none. */
    public Integer getCraftingTime() {
        return json().has("time") ? json().get("time").getAsInt() : null;
    }
}
