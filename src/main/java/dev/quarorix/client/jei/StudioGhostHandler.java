/*
 * Supplies JEI with drop zones when an ingredient is dragged onto RecipesGui while an edit session
 * is active there. Only item and fluid stacks qualify, and each is offered only the session
 * targets of the same kind. A drop hands the ingredient and its target back to the session.
 */
package dev.quarorix.client.jei;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.gui.recipes.RecipesGui;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/** Routes a JEI drag/click to the exact edited ingredient the user hovered. */
public final class StudioGhostHandler implements IGhostIngredientHandler<RecipesGui> {
    @Override
    public <I> List<Target<I>> getTargetsTyped(RecipesGui screen, ITypedIngredient<I> ingredient, boolean doStart) {
        JeiEditSession session = JeiEditor.active(screen);
        // With no session, or while it is busy, the empty list means JEI shows no drop zones at
        // all.
        if (session == null || session.busy) return List.of();
        Object value = ingredient.getIngredient();
        if (!(value instanceof ItemStack) && !(value instanceof FluidStack)) return List.of();
        List<Target<I>> targets = new ArrayList<>();
        for (JeiEditSession.Target target : session.targets()) {
            // Fluid targets take only FluidStack and all other targets take only ItemStack.
            if (target.fluid() != (value instanceof FluidStack)) continue;
            targets.add(new Target<>() {
                @Override
                public Rect2i getArea() {
                    return target.area();
                }

                @Override
                public void accept(I ingredientValue) {
                    session.drop(target, ingredientValue);
                }
            });
        }
        return targets;
    }
    /**
     * Nothing to clean up here, since each drop is already applied in accept.
     */
    @Override public void onComplete() {}
}
