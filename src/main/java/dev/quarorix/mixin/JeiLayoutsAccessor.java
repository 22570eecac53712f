package dev.quarorix.mixin;

import java.util.List;

import mezz.jei.gui.recipes.IRecipeLayoutWithButtons;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to the layouts currently held by JEI's recipe GUI.
 */
@Pseudo
@Mixin(targets = "mezz.jei.gui.recipes.RecipeGuiLayouts", remap = false)
public interface JeiLayoutsAccessor {
    /**
     * Name must match JEI's private field exactly; with remap off, renaming it breaks this
     * accessor.
     */
    @Accessor("recipeLayoutsWithButtons")
    List<IRecipeLayoutWithButtons<?>> quaroRix$layouts();
}
