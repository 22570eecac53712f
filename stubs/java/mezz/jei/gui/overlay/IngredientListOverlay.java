// Stand-in for JEI's ingredient list overlay (not JEI itself): the items and fluids of the registries at the right of
// the inventory and recipe screens, filtered by the search box at its bottom (name or ID), paged by its arrows. A click
// on an ingredient shows its recipes (left) or uses (right); a mouse drag from it gives it to the ghost target of the
// screen's ghost-ingredient handler that it is dropped on (targets asked for when the drag starts).
package mezz.jei.gui.overlay;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.IIngredientFilter;
import mezz.jei.api.runtime.IIngredientListOverlay;
import mezz.jei.gui.input.IDraggableIngredientInternal;
import mezz.jei.gui.input.IRecipeFocusSource;
import mezz.jei.library.RecipeLayout;
import mezz.jei.library.StandInJei;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.fluids.FluidStack;

public final class IngredientListOverlay implements IIngredientListOverlay, IIngredientFilter, IRecipeFocusSource {
    private String filter = "";
    private int page, left, top, columns, rows;
    private Screen screen;
    private EditBox search;
    private ITypedIngredient<?> pressed;
    private int pressedButton;
    private List<IGhostIngredientHandler.Target<Object>> targets;
    private IGhostIngredientHandler<Screen> handler;

    /** Places the list right of the screen's gui (at most 9 columns) and gives the screen its search box and arrows. */
    public List<AbstractWidget> widgets(Screen screen, int guiRight) {
        this.screen = screen;
        left = Math.max(guiRight + 4, screen.width - 9 * 18 - 4);
        columns = Math.max(1, (screen.width - left - 4) / 18);
        top = 20;
        rows = Math.max(1, (screen.height - top - 28) / 18);
        search = new EditBox(Minecraft.getInstance().font, left, screen.height - 24, columns * 18, 18, Component.literal("Search"));
        search.setMaxLength(64);
        search.setValue(filter);
        search.setResponder(text -> {
            filter = text;
            page = 0;
        });
        return List.of(search, Button.builder(Component.literal("<"), b -> turn(-1)).bounds(left, 2, 16, 16).build(),
                Button.builder(Component.literal(">"), b -> turn(1)).bounds(left + columns * 18 - 16, 2, 16, 16).build());
    }

    private void turn(int by) {
        int pages = Math.max(1, (ingredients().size() + columns * rows - 1) / (columns * rows));
        page = Math.floorMod(page + by, pages);
    }

    /** Every item and fluid (a bucket's worth) whose name or ID holds the filter text. */
    private List<ITypedIngredient<?>> ingredients() {
        String wanted = filter.toLowerCase(Locale.ROOT);
        List<ITypedIngredient<?>> found = new ArrayList<>();
        for (var id : BuiltInRegistries.ITEM.keySet()) {
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id));
            if (!stack.isEmpty() && (id.toString().contains(wanted) || stack.getHoverName().getString().toLowerCase(Locale.ROOT).contains(wanted)))
                found.add(() -> stack);
        }
        for (var id : BuiltInRegistries.FLUID.keySet()) {
            Fluid fluid = BuiltInRegistries.FLUID.get(id);
            if (fluid != Fluids.EMPTY && id.toString().contains(wanted)) found.add(() -> new FluidStack(fluid, 1000));
        }
        return found;
    }

    private ITypedIngredient<?> at(double mouseX, double mouseY) {
        int col = (int) Math.floor((mouseX - left) / 18), row = (int) Math.floor((mouseY - top) / 18);
        if (col < 0 || col >= columns || row < 0 || row >= rows) return null;
        List<ITypedIngredient<?>> all = ingredients();
        int index = page * columns * rows + row * columns + col;
        return index < all.size() ? all.get(index) : null;
    }

    @Override public boolean isListDisplayed() { return screen != null && Minecraft.getInstance().screen == screen; }
    @Override public boolean hasKeyboardFocus() { return isListDisplayed() && search.isFocused(); }

    @Override
    public void setFilterText(String filterText) {
        if (search != null) search.setValue(filterText);
        filter = filterText;
        page = 0;
    }

    @Override
    public Stream<IDraggableIngredientInternal<?>> getDraggableIngredientUnderMouse(double mouseX, double mouseY) {
        ITypedIngredient<?> found = isListDisplayed() ? at(mouseX, mouseY) : null;
        return found == null ? Stream.empty() : Stream.of(draggable(found));
    }

    private static <T> IDraggableIngredientInternal<T> draggable(ITypedIngredient<T> ingredient) { return () -> ingredient; }

    public void render(Screen screen, GuiGraphics graphics, int mouseX, int mouseY) {
        if (screen != this.screen) return;
        var font = Minecraft.getInstance().font;
        List<ITypedIngredient<?>> all = ingredients();
        int pages = Math.max(1, (all.size() + columns * rows - 1) / (columns * rows));
        String where = (page + 1) + "/" + pages;
        graphics.drawString(font, where, left + (columns * 18 - font.width(where)) / 2, 6, 0xFFFFFFFF, true);
        for (int i = 0; i < columns * rows && page * columns * rows + i < all.size(); i++)
            StandInJei.drawIngredient(graphics, all.get(page * columns * rows + i), left + i % columns * 18 + 1, top + i / columns * 18 + 1, 16, 16);
        ITypedIngredient<?> hovered = at(mouseX, mouseY);
        if (targets == null && hovered != null) graphics.renderTooltip(font, StandInJei.describe(hovered.getIngredient()), mouseX, mouseY);
    }

    /** Over the whole screen, after it drew: the targets of a drag and the dragged ingredient at the pointer. */
    public void renderDrag(ScreenEvent.Render.Post event) {
        if (targets == null || event.getScreen() != screen) return;
        for (var target : targets) {
            Rect2i r = target.getArea();
            event.getGuiGraphics().renderOutline(r.getX(), r.getY(), r.getWidth(), r.getHeight(), 0xFF7FFF7F);
        }
        StandInJei.drawIngredient(event.getGuiGraphics(), pressed, event.getMouseX() - 8, event.getMouseY() - 8, 16, 16);
    }

    public boolean mouseClicked(Screen screen, double mouseX, double mouseY, int button) {
        if (screen != this.screen) return false;
        pressed = at(mouseX, mouseY);
        pressedButton = button;
        targets = null;
        return pressed != null;
    }

    /** The first move with the button down starts a drag and asks the screen's handler for its targets. */
    @SuppressWarnings("unchecked")
    public boolean mouseDragged(Screen screen, double mouseX, double mouseY) {
        if (pressed == null || screen != this.screen) return false;
        if (targets == null) {
            handler = StandInJei.runtime() == null ? null : StandInJei.runtime().ghostHandler(screen);
            targets = handler == null ? List.of() : handler.getTargetsTyped(screen, (ITypedIngredient<Object>) pressed, true);
        }
        return true;
    }

    /** Ends a drag on the target under the pointer, or a click: the recipes or uses of the ingredient. */
    public boolean mouseReleased(Screen screen, double mouseX, double mouseY, int button) {
        if (pressed == null || screen != this.screen) return false;
        ITypedIngredient<?> ingredient = pressed;
        pressed = null;
        if (targets != null) {
            for (var target : targets)
                if (target.getArea().contains((int) mouseX, (int) mouseY)) {
                    target.accept(ingredient.getIngredient());
                    break;
                }
            targets = null;
            if (handler != null) handler.onComplete();
        } else if (at(mouseX, mouseY) instanceof ITypedIngredient<?> here && RecipeLayout.same(here.getIngredient(), ingredient.getIngredient())
                && StandInJei.runtime() != null)
            StandInJei.runtime().getRecipesGui().show(List.of(new StandInJei.Focus<>(ingredient,
                    pressedButton == 0 ? RecipeIngredientRole.OUTPUT : RecipeIngredientRole.INPUT)));
        return true;
    }
}
