/*
 * Lets Create's generated potion mixing recipes be disabled or replaced. The two static Create
 * methods are looked up reflectively once. The first list createRecipes returns is snapshotted,
 * and refresh later rebuilds that live list and Create's item index in place from the snapshot.
 * Disabled ids are dropped during the rebuild, and recipe manager entries with the same id take
 * priority. validateReplacement rejects an edit that would change a generated recipe's serializer.
 * available() is reached only through originals, which, like refresh, is synchronized on the
 * class.
 */
package dev.quarorix.compat;

import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

public final class CreateBrewingSource {
    /**
     * Keyed by the identity of the live list, so the immutable snapshot is taken the first time a
     * list object is seen. It is reused while createRecipes keeps returning that same object, even
     * after refresh has rewritten its contents. Without the snapshot, a recipe removed by one
     * refresh could never be restored by a later one.
     */
    private static final Map<List<RecipeHolder<?>>, List<RecipeHolder<?>>> originals = new IdentityHashMap<>();
    private static Method createRecipes, sortRecipesByItem;
    private static boolean checked;
    /**
     * The lookup runs only once. If either method is missing, createRecipes stays null and Create
     * support remains off for the rest of the session.
     */
    private static boolean available() {
        if (!checked) {
            checked = true;
            try {
                Class<?> type = Class.forName("com.simibubi.create.content.fluids.potion.PotionMixingRecipes");
                createRecipes = type.getMethod("createRecipes", Level.class);
                sortRecipesByItem = type.getMethod("sortRecipesByItem", Level.class);
            } catch (ReflectiveOperationException ignored) { createRecipes = null; }
        }
        return createRecipes != null;
    }
    @SuppressWarnings("unchecked") public static synchronized List<RecipeHolder<?>> originals(Level level) {
        if (!available()) return List.of();
        try {
            List<RecipeHolder<?>> live = (List<RecipeHolder<?>>) createRecipes.invoke(null, level);
            return originals.computeIfAbsent(live, List::copyOf);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException("Не удалось прочитать рецепты варки Create", e); }
    }
    public static Optional<RecipeHolder<?>> original(Level level, ResourceLocation id) {
        // A linear search that is empty when Create support is off or no generated recipe has this
        // id.
        return originals(level).stream().filter(h -> h.id().equals(id)).findFirst();
    }
    public static void validateReplacement(Level level, String id, JsonObject json) {
        // Ids that match no generated recipe pass unchecked. A matching one requires the JSON
        // "type" to equal the original serializer key.
        original(level, ResourceLocation.parse(id)).ifPresent(holder -> {
            String serializer = BuiltInRegistries.RECIPE_SERIALIZER
                    .getKey(holder.value().getSerializer()).toString();
            if (!serializer.equals(json.get("type").getAsString()))
                throw new IllegalArgumentException("Для сгенерированной варки сохраните тип " + serializer
                        + ". Для другого механизма создайте копию с новым ID.");
        });
    }

    /** Applies disabled IDs and datapack replacements to Create's live potion mixing recipe list and item index. */
    @SuppressWarnings("unchecked")
    public static synchronized void refresh(Level level, Set<String> disabled) {
        List<RecipeHolder<?>> base = originals(level);
        // An empty snapshot, whether Create support is off or nothing was generated, leaves
        // Create's collections untouched.
        if (base.isEmpty()) return;
        try {
            List<RecipeHolder<?>> live = (List<RecipeHolder<?>>) createRecipes.invoke(null, level);
            Map<Item, List<Recipe<?>>> index = (Map<Item, List<Recipe<?>>>) sortRecipesByItem.invoke(null, level);
            ArrayList<RecipeHolder<?>> next = new ArrayList<>();
            HashMap<Item, List<Recipe<?>>> nextIndex = new HashMap<>();
            for (RecipeHolder<?> original : base) {
                if (disabled.contains(original.id().toString())) continue;
                // A recipe manager entry with the same id replaces the generated one, for example
                // a datapack override of that id; otherwise the original is kept.
                RecipeHolder<?> chosen = level.getRecipeManager().byKey(original.id()).orElse(original);
                // A replacement must stay an instance of the original recipe's class.
                if (!original.value().getClass().isInstance(chosen.value()))
                    throw new IllegalArgumentException("Рецепт варки Create должен оставаться рецептом смешивания: " + original.id());
                next.add(chosen);
                // The set removes duplicates, so a recipe naming the same item in two ingredients
                // is indexed only once under that item.
                Set<Item> items = new HashSet<>();
                for (Ingredient ingredient : chosen.value().getIngredients())
                    for (ItemStack stack : ingredient.getItems()) items.add(stack.getItem());
                for (Item item : items) nextIndex.computeIfAbsent(item, k -> new ArrayList<>()).add(chosen.value());
            }
            // Update Create's own collections in place.
            live.clear(); live.addAll(next);
            index.clear(); index.putAll(nextIndex);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException("Не удалось обновить варку Create", e); }
    }
}
