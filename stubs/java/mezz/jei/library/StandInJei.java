// Stand-in for JEI's runtime (not JEI itself): finds the @JeiPlugin classes and, whenever the client's recipes arrive,
// runs their registration phases and hands them the runtime: the categories of stubs/data standin/jei_categories.json
// beside the plugins' own, recipe and category lookups, layouts, catalysts, ghost-ingredient handlers, the recipe
// screen and the ingredient list.
package mezz.jei.library;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.simibubi.create.content.fluids.potion.PotionMixingRecipes;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeCategoriesLookup;
import mezz.jei.api.recipe.IRecipeLookup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.gui.overlay.IngredientListOverlay;
import mezz.jei.gui.recipes.RecipesGui;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RecipesUpdatedEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.fluids.FluidStack;

public final class StandInJei implements IJeiRuntime, IRecipeManager, IJeiHelpers, IGuiHelper, IFocusFactory, IIngredientManager,
        IRecipeCategoryRegistration, IRecipeRegistration, IRecipeCatalystRegistration, IGuiHandlerRegistration {
    private static final List<IModPlugin> PLUGINS = new ArrayList<>();
    private static final RecipesGui RECIPES_GUI = new RecipesGui();
    private static final IngredientListOverlay OVERLAY = new IngredientListOverlay();
    private static StandInJei runtime;

    private final Map<RecipeType<?>, IRecipeCategory<?>> categories = new LinkedHashMap<>();
    private final Map<RecipeType<?>, TableCategory> table = new HashMap<>();
    private final Map<RecipeType<?>, List<Object>> recipes = new HashMap<>();
    private final Map<RecipeType<?>, List<ItemStack>> catalysts = new HashMap<>();
    private final Map<Class<?>, IGhostIngredientHandler<?>> ghostHandlers = new LinkedHashMap<>();

    /** Constructs the plugins; JEI runs from the first recipes the client gets until it logs out. */
    public static void start(List<Class<?>> pluginClasses) throws ReflectiveOperationException {
        for (Class<?> type : pluginClasses) PLUGINS.add((IModPlugin) type.getConstructor().newInstance());
        NeoForge.EVENT_BUS.addListener((RecipesUpdatedEvent event) -> restart());
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> stop());
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ScreenEvent.Render.Post.class, OVERLAY::renderDrag);
    }

    /** A focus on an ingredient in a role. */
    public record Focus<V>(ITypedIngredient<V> getTypedIngredient, RecipeIngredientRole getRole) implements IFocus<V> {}

    /** The running runtime, or null before the client's recipes arrived. */
    public static StandInJei runtime() { return runtime; }

    private static void restart() {
        stop();
        if (Minecraft.getInstance().level == null) return;
        StandInJei jei = new StandInJei();
        jei.readTable();
        // Only these four registration phases run, in this order; JEI also calls other IModPlugin
        // hooks, such as registerItemSubtypes, registerIngredients and
        // registerRecipeTransferHandlers, which plugins never receive here.
        PLUGINS.forEach(plugin -> plugin.registerCategories(jei));
        PLUGINS.forEach(plugin -> plugin.registerRecipes(jei));
        PLUGINS.forEach(plugin -> plugin.registerRecipeCatalysts(jei));
        PLUGINS.forEach(plugin -> plugin.registerGuiHandlers(jei));
        runtime = jei;
        PLUGINS.forEach(plugin -> plugin.onRuntimeAvailable(jei));
    }

    private static void stop() {
        if (runtime == null) return;
        runtime = null;
        PLUGINS.forEach(IModPlugin::onRuntimeUnavailable);
    }

    /** The categories of the table: each with its serializers' recipes, or Create's generated brewing, and catalysts. */
    private void readTable() {
        try (var in = StandInJei.class.getResourceAsStream("/standin/jei_categories.json")) {
            JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : data.entrySet()) {
                JsonObject entry = e.getValue().getAsJsonObject();
                List<ResourceLocation> serializers = new ArrayList<>();
                entry.getAsJsonArray("serializers").forEach(id -> serializers.add(ResourceLocation.parse(id.getAsString())));
                List<ItemStack> stacks = new ArrayList<>();
                entry.getAsJsonArray("catalysts").forEach(id -> stacks.add(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id.getAsString())))));
                TableCategory category = new TableCategory(ResourceLocation.parse(e.getKey()), Component.literal(entry.get("title").getAsString()),
                        stacks.isEmpty() ? null : createDrawableItemStack(stacks.getFirst()), entry.get("height").getAsInt(), serializers,
                        entry.has("generated") && entry.get("generated").getAsBoolean(),
                        entry.has("converted") ? ResourceLocation.parse(entry.get("converted").getAsString()) : null);
                addRecipeCategories(category);
                table.put(category.getRecipeType(), category);
                stacks.forEach(stack -> addRecipeCatalyst(stack, category.getRecipeType()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A table category's recipes come from the client's level as it is now; plugins' recipes as they registered them. */
    public List<Object> recipes(RecipeType<?> type) {
        List<Object> found = new ArrayList<>();
        TableCategory category = table.get(type);
        var level = Minecraft.getInstance().level;
        if (category != null && level != null) {
            if (category.generated) found.addAll(PotionMixingRecipes.createRecipes(level));
            for (RecipeHolder<?> holder : level.getRecipeManager().getRecipes())
                if (category.serializers.contains(BuiltInRegistries.RECIPE_SERIALIZER.getKey(holder.value().getSerializer())))
                    found.add(category.converted == null ? holder : new RecipeHolder<>(holder.id(), convert(holder.value(), category.converted)));
        }
        found.addAll(recipes.getOrDefault(type, List.of()));
        return found;
    }

    /**
     * A crafting recipe as the recipe of another serializer that shows it (Create's automatic crafting): the same
     * JSON under the new type, a lone "result" of an unshaped recipe becoming "results".
     */
    private static Recipe<?> convert(Recipe<?> recipe, ResourceLocation type) {
        JsonObject json = Recipe.CODEC.encodeStart(JsonOps.INSTANCE, recipe).getOrThrow().getAsJsonObject();
        json.addProperty("type", type.toString());
        if (json.has("result") && !json.has("pattern")) {
            JsonArray results = new JsonArray();
            results.add(json.remove("result"));
            json.add("results", results);
        }
        return Recipe.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
    }

    public List<IRecipeCategory<?>> categories() { return List.copyOf(categories.values()); }
    public List<ItemStack> catalysts(RecipeType<?> type) { return catalysts.getOrDefault(type, List.of()); }

    /** The ghost-ingredient handler registered for the screen's class, if any. */
    @SuppressWarnings("unchecked")
    public <T extends Screen> IGhostIngredientHandler<T> ghostHandler(T screen) {
        for (var e : ghostHandlers.entrySet()) if (e.getKey().isInstance(screen)) return (IGhostIngredientHandler<T>) e.getValue();
        return null;
    }

    // Registration
    @Override public void addRecipeCategories(IRecipeCategory<?>... recipeCategories) {
        for (IRecipeCategory<?> category : recipeCategories) categories.put(category.getRecipeType(), category);
    }
    @Override public <T> void addRecipes(RecipeType<T> recipeType, List<T> added) { recipes.computeIfAbsent(recipeType, k -> new ArrayList<>()).addAll(added); }
    @Override public void addRecipeCatalyst(ItemStack ingredient, RecipeType<?>... recipeTypes) {
        for (RecipeType<?> type : recipeTypes) catalysts.computeIfAbsent(type, k -> new ArrayList<>()).add(ingredient);
    }
    @Override public <T extends Screen> void addGhostIngredientHandler(Class<T> guiClass, IGhostIngredientHandler<T> handler) { ghostHandlers.put(guiClass, handler); }

    // Runtime and helpers
    @Override public IRecipeManager getRecipeManager() { return this; }
    @Override public RecipesGui getRecipesGui() { return RECIPES_GUI; }
    @Override public IngredientListOverlay getIngredientFilter() { return OVERLAY; }
    @Override public IngredientListOverlay getIngredientListOverlay() { return OVERLAY; }
    @Override public IIngredientManager getIngredientManager() { return this; }
    @Override public IJeiHelpers getJeiHelpers() { return this; }
    @Override public IGuiHelper getGuiHelper() { return this; }
    @Override public IFocusFactory getFocusFactory() { return this; }
    @Override public IFocusGroup getEmptyFocusGroup() { return new IFocusGroup() {}; }
    @Override public IDrawable createDrawableItemStack(ItemStack stack) { return (graphics, x, y) -> graphics.renderItem(stack, x, y); }

    /** Item and fluid stacks are JEI's ingredients here; empty ones are none. */
    @Override public <V> Optional<ITypedIngredient<V>> createTypedIngredient(V ingredient, boolean normalize) { return typed(ingredient); }

    /**
     * The normalize flag of createTypedIngredient ends here unused, so stacks keep their count,
     * where JEI's normalizing sets an item stack's count to one; only item and fluid stacks count
     * as ingredients, so any other value gives empty.
     */
    static <V> Optional<ITypedIngredient<V>> typed(V ingredient) {
        boolean known = ingredient instanceof ItemStack stack ? !stack.isEmpty() : ingredient instanceof FluidStack fluid && !fluid.isEmpty();
        return known ? Optional.of(() -> ingredient) : Optional.empty();
    }

    /** An item as the gui draws items, with its count; a fluid as a blue square labelled with its name. */
    public static void drawIngredient(GuiGraphics graphics, ITypedIngredient<?> ingredient, int x, int y, int width, int height) {
        if (ingredient == null) return;
        if (ingredient.getIngredient() instanceof ItemStack stack) {
            graphics.renderItem(stack, x, y);
            graphics.renderItemDecorations(Minecraft.getInstance().font, stack, x, y, null);
        } else if (ingredient.getIngredient() instanceof FluidStack fluid) {
            String path = BuiltInRegistries.FLUID.getKey(fluid.getFluid()).getPath();
            graphics.fill(x, y, x + width, y + height, 0xFF3F76E4);
            graphics.pose().pushPose();
            graphics.pose().translate(x + 1, y + 4, 0);
            graphics.pose().scale(0.5f, 0.5f, 1);
            graphics.drawString(Minecraft.getInstance().font, "~" + path.substring(0, Math.min(4, path.length())), 0, 0, 0xFFFFFFFF, false);
            graphics.pose().popPose();
        }
    }

    /** The ingredient's name and ID, for tooltips. */
    public static Component describe(Object ingredient) {
        if (ingredient instanceof ItemStack stack)
            return Component.literal(stack.getHoverName().getString() + " (" + BuiltInRegistries.ITEM.getKey(stack.getItem()) + ")");
        FluidStack fluid = (FluidStack) ingredient;
        return Component.literal(BuiltInRegistries.FLUID.getKey(fluid.getFluid()) + " " + fluid.getAmount() + " mB");
    }

    // Lookups
    @Override public IRecipeCategoriesLookup createRecipeCategoryLookup() {
        return new IRecipeCategoriesLookup() {
            // Nothing in this stub can hide a category, so includeHidden changes nothing.
            @Override public IRecipeCategoriesLookup includeHidden() { return this; }
            @Override public Stream<IRecipeCategory<?>> get() { return categories().stream(); }
        };
    }

    @SuppressWarnings("unchecked")
    @Override public <R> IRecipeLookup<R> createRecipeLookup(RecipeType<R> recipeType) {
        return new IRecipeLookup<>() {
            // Likewise no recipe is ever hidden here, so this includeHidden returns the same
            // lookup unchanged.
            @Override public IRecipeLookup<R> includeHidden() { return this; }
            @Override public Stream<R> get() { return (Stream<R>) recipes(recipeType).stream(); }
        };
    }

    /** Lays the recipe out through its category; empty when the category cannot. */
    @Override public <T> Optional<IRecipeLayoutDrawable<T>> createRecipeLayoutDrawable(IRecipeCategory<T> recipeCategory, T recipe, IFocusGroup focusGroup) {
        // A RuntimeException thrown by the category gives an empty result here with nothing
        // logged; JEI also returns empty in that case but logs the error.
        try {
            RecipeLayout<T> layout = new RecipeLayout<>(recipeCategory, recipe);
            recipeCategory.setRecipe(layout, recipe, focusGroup);
            return Optional.of(layout);
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }
}
