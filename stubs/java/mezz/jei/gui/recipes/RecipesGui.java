// Stand-in for JEI's mezz.jei.gui.recipes.RecipesGui (not JEI itself): JEI's recipe screen: one category at a time
// with its catalysts at the left and a page of its recipes, arrows to the other categories and pages, the ingredient
// list at the right; clicking an ingredient shows its recipes (left button) or uses (right button); Escape goes back.
// The mod's mixin shadows the field layouts, injects at the head of show, showTypes and showRecipes and at the
// tail of render, and redirects the three calls in render; JeiCompatibility reads this class's bytecode for the
// same names. Keep them, their descriptors, and the calls in render.
package mezz.jei.gui.recipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IRecipesGui;
import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.library.RecipeLayout;
import mezz.jei.library.StandInJei;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class RecipesGui extends Screen implements IRecipesGui {
    private final RecipeGuiLayouts layouts = new RecipeGuiLayouts();
    private final RecipeOptionButtons optionButtons = new RecipeOptionButtons();
    /** The categories shown, each with its recipes, the current one and its page. */
    private List<Map.Entry<IRecipeCategory<?>, List<?>>> shown = List.of();
    private int current, page;
    private Screen parent;

    public RecipesGui() {
        super(Component.literal("Recipes"));
    }

    /** The area the recipe screen takes. */
    public ImmutableRect2i getArea() {
        return new ImmutableRect2i((width - 236) / 2, 8, 236, height - 16);
    }

    /** Shows the recipes of the given foci. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void show(List<IFocus<?>> focuses) {
        StandInJei jei = StandInJei.runtime();
        if (jei == null) return;
        List<Map.Entry<IRecipeCategory<?>, List<?>>> found = new ArrayList<>();
        for (IRecipeCategory category : jei.categories()) {
            List<Object> matching = new ArrayList<>();
            for (Object recipe : jei.recipes(category.getRecipeType())) {
                var layout = jei.createRecipeLayoutDrawable(category, recipe, jei.getEmptyFocusGroup());
                if (layout.isEmpty()) continue;
                for (IFocus<?> focus : focuses) {
                    Object ingredient = focus.getTypedIngredient().getIngredient();
                    RecipeIngredientRole role = ((RecipeLayout<?>) layout.get()).roleOf(ingredient);
                    boolean catalyst = focus.getRole() == RecipeIngredientRole.INPUT && ingredient instanceof ItemStack stack
                            && jei.catalysts(category.getRecipeType()).stream().anyMatch(c -> c.is(stack.getItem()));
                    if (role == focus.getRole() || catalyst) {
                        matching.add(recipe);
                        break;
                    }
                }
            }
            if (!matching.isEmpty()) found.add(Map.entry(category, matching));
        }
        open(found);
    }

    @Override
    public void showTypes(List<RecipeType<?>> recipeTypes) {
        StandInJei jei = StandInJei.runtime();
        if (jei == null) return;
        List<Map.Entry<IRecipeCategory<?>, List<?>>> found = new ArrayList<>();
        for (RecipeType<?> type : recipeTypes)
            for (IRecipeCategory<?> category : jei.categories())
                if (category.getRecipeType().equals(type)) found.add(Map.entry(category, jei.recipes(type)));
        open(found);
    }

    /**
     * The focuses argument is ignored in this stub: the recipes are laid out with the empty focus
     * group, while JEI lays them out with the focuses it is given.
     */
    @Override
    public void showRecipes(IRecipeCategory<?> recipeCategory, List<?> recipes, List<IFocus<?>> focuses) {
        open(List.of(Map.entry(recipeCategory, List.copyOf(recipes))));
    }

    private void open(List<Map.Entry<IRecipeCategory<?>, List<?>>> found) {
        if (found.isEmpty()) return;
        shown = found;
        current = page = 0;
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != this) {
            parent = mc.screen;
            mc.setScreen(this);
        } else relayout();
    }

    @Override
    protected void init() {
        StandInJei jei = StandInJei.runtime();
        if (jei != null) jei.getIngredientListOverlay().widgets(this, getArea().getX() + getArea().getWidth()).forEach(this::addRenderableWidget);
        optionButtons.place(getArea());
        relayout();
    }

    private int perPage() {
        return shown.isEmpty() ? 1 : Math.max(1, (getArea().getHeight() - 64) / (shown.get(current).getKey().getHeight() + 12));
    }

    /** Lays out the current page of the current category's recipes, one under the other. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void relayout() {
        StandInJei jei = StandInJei.runtime();
        List<IRecipeLayoutDrawable<?>> list = new ArrayList<>();
        if (jei != null && !shown.isEmpty()) {
            IRecipeCategory category = shown.get(current).getKey();
            List<?> recipes = shown.get(current).getValue();
            ImmutableRect2i area = getArea();
            int y = area.getY() + 38;
            for (int i = page * perPage(); i < Math.min(recipes.size(), (page + 1) * perPage()); i++) {
                // Each layout gets the empty focus group even when show was given foci, so a slot
                // with several ingredients keeps cycling through all of them; JEI lays recipes out
                // with the opening focus, so such a slot shows the focused ingredient.
                var layout = jei.createRecipeLayoutDrawable(category, recipes.get(i), jei.getEmptyFocusGroup());
                if (layout.isEmpty()) continue;
                ((IRecipeLayoutDrawable<?>) layout.get()).setPosition(area.getX() + (area.getWidth() - category.getWidth()) / 2, y);
                list.add((IRecipeLayoutDrawable<?>) layout.get());
                y += category.getHeight() + 12;
            }
        }
        layouts.set(list);
    }

    /** Draws the recipe layouts, then their tooltips, then the option buttons' tooltips. */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        ImmutableRect2i area = getArea();
        int x = area.getX(), y = area.getY(), right = x + area.getWidth();
        guiGraphics.fill(x, y, right, y + area.getHeight(), 0xFFC6C6C6);
        guiGraphics.renderOutline(x, y, area.getWidth(), area.getHeight(), 0xFF555555);
        optionButtons.draw(guiGraphics, mouseX, mouseY);
        if (!shown.isEmpty()) {
            IRecipeCategory<?> category = shown.get(current).getKey();
            int pages = Math.max(1, (shown.get(current).getValue().size() + perPage() - 1) / perPage());
            String title = font.plainSubstrByWidth(category.getTitle().getString(), area.getWidth() - 44);
            guiGraphics.drawString(font, title, x + (area.getWidth() - font.width(title)) / 2, y + 5, 0xFF202020, false);
            String where = (current + 1) + "/" + shown.size() + " · " + (page + 1) + "/" + pages;
            guiGraphics.drawString(font, where, x + (area.getWidth() - font.width(where)) / 2, y + 18, 0xFF404040, false);
            List<ItemStack> catalysts = StandInJei.runtime() == null ? List.of() : StandInJei.runtime().catalysts(category.getRecipeType());
            if (!catalysts.isEmpty()) guiGraphics.fill(x - 24, y + 34, x - 2, y + 38 + catalysts.size() * 18, 0xFFC6C6C6);
            for (int i = 0; i < catalysts.size(); i++) guiGraphics.renderItem(catalysts.get(i), x - 21, y + 37 + i * 18);
            if (category.getIcon() != null) category.getIcon().draw(guiGraphics, x + 20, y + 1);
        }
        layouts.draw(guiGraphics, mouseX, mouseY);
        layouts.drawTooltips(guiGraphics, mouseX, mouseY);
        optionButtons.drawTooltips(guiGraphics, mouseX, mouseY);
        if (StandInJei.runtime() != null) StandInJei.runtime().getIngredientListOverlay().render(this, guiGraphics, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        StandInJei jei = StandInJei.runtime();
        if (jei != null && jei.getIngredientListOverlay().mouseClicked(this, mouseX, mouseY, button)) return true;
        int option = optionButtons.at(mouseX, mouseY);
        if (option >= 0 && !shown.isEmpty()) {
            int pages = Math.max(1, (shown.get(current).getValue().size() + perPage() - 1) / perPage());
            if (option < 2) {
                current = Math.floorMod(current + (option == 0 ? -1 : 1), shown.size());
                page = 0;
            } else page = Math.floorMod(page + (option == 2 ? -1 : 1), pages);
            relayout();
            return true;
        }
        ITypedIngredient<?> ingredient = layouts.ingredientAt(mouseX, mouseY);
        if (ingredient != null) {
            show(List.of(new StandInJei.Focus<>(ingredient, button == 0 ? RecipeIngredientRole.OUTPUT : RecipeIngredientRole.INPUT)));
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return StandInJei.runtime() != null && StandInJei.runtime().getIngredientListOverlay().mouseDragged(this, mouseX, mouseY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return StandInJei.runtime() != null && StandInJei.runtime().getIngredientListOverlay().mouseReleased(this, mouseX, mouseY, button);
    }

    /** The wheel over the recipes turns their pages. */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (shown.isEmpty() || !getArea().contains(mouseX, mouseY)) return false;
        int pages = Math.max(1, (shown.get(current).getValue().size() + perPage() - 1) / perPage());
        page = Math.clamp(page + (scrollY > 0 ? -1 : 1), 0, pages - 1);
        relayout();
        return true;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
