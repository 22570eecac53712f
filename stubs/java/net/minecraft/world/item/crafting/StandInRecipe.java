// Part of the stand-in for Minecraft's recipe system (not the game): one recipe class for every kind of the stand-in's
// serializers, matching stacks against its ingredients and keeping the JSON it came from.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class StandInRecipe implements CraftingRecipe {
    private final RecipeSerializer<?> serializer;
    private final JsonObject json;
    private final String kind;
    private final int width, height;
    private final List<Ingredient> ingredients, returned;
    private final ItemStack result;

    public StandInRecipe(RecipeSerializer<?> serializer, JsonObject json, String kind, int width, int height,
            List<Ingredient> ingredients, List<Ingredient> returned, ItemStack result) {
        this.serializer = serializer; this.json = json; this.kind = kind; this.width = width; this.height = height;
        this.ingredients = List.copyOf(ingredients); this.returned = List.copyOf(returned); this.result = result;
    }

    public JsonObject json() { return json; }

    @Override public RecipeSerializer<?> getSerializer() { return serializer; }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result.copy(); }
    @Override public NonNullList<Ingredient> getIngredients() {
        NonNullList<Ingredient> list = NonNullList.create(); list.addAll(ingredients); return list;
    }

    @Override public boolean canCraftInDimensions(int w, int h) {
        return kind.equals("shaped") ? w >= width && h >= height : w * h >= ingredients.size() + returned.size();
    }

    @Override public boolean matches(CraftingInput input, Level level) {
        // Tries the pattern only as written, unlike Minecraft, which also accepts its mirror image
        // when the pattern is not symmetric.
        if (kind.equals("shaped")) {
            for (int x = 0; x + width <= input.width(); x++)
                for (int y = 0; y + height <= input.height(); y++)
                    if (matchesAt(input, x, y)) return true;
            return false;
        }
        List<Ingredient> wanted = new ArrayList<>(ingredients); wanted.addAll(returned);
        List<ItemStack> offered = input.items().stream().filter(s -> !s.isEmpty()).toList();
        return offered.size() == wanted.size() && assign(offered, 0, wanted, new boolean[wanted.size()]) != null;
    }

    /** Catalysts come back; every other slot is used up. */
    @Override public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        NonNullList<ItemStack> remains = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        // Gives EMPTY for every non-catalyst slot, unlike Minecraft, which leaves crafting
        // remainders such as the empty bucket of a milk bucket.
        if (returned.isEmpty()) return remains;
        List<Ingredient> wanted = new ArrayList<>(ingredients); wanted.addAll(returned);
        List<Integer> slots = new ArrayList<>();
        List<ItemStack> offered = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) if (!input.getItem(i).isEmpty()) { slots.add(i); offered.add(input.getItem(i)); }
        int[] chosen = assign(offered, 0, wanted, new boolean[wanted.size()]);
        if (chosen != null)
            for (int i = 0; i < chosen.length; i++)
                if (chosen[i] >= ingredients.size()) remains.set(slots.get(i), offered.get(i).copy());
        return remains;
    }

    private boolean matchesAt(CraftingInput input, int left, int top) {
        for (int x = 0; x < input.width(); x++)
            for (int y = 0; y < input.height(); y++) {
                int px = x - left, py = y - top;
                Ingredient wanted = px >= 0 && py >= 0 && px < width && py < height ? ingredients.get(px + py * width) : Ingredient.EMPTY;
                ItemStack stack = input.getItem(x, y);
                if (wanted.isEmpty() ? !stack.isEmpty() : !wanted.test(stack)) return false;
            }
        return true;
    }

    /** Gives each offered stack a distinct ingredient (index per stack), or null when none fits. */
    private static int[] assign(List<ItemStack> offered, int index, List<Ingredient> wanted, boolean[] used) {
        if (index == offered.size()) return new int[offered.size()];
        for (int i = 0; i < wanted.size(); i++) {
            if (used[i] || !wanted.get(i).test(offered.get(index))) continue;
            used[i] = true;
            int[] rest = assign(offered, index + 1, wanted, used);
            used[i] = false;
            if (rest != null) { rest[index] = i; return rest; }
        }
        return null;
    }
}
