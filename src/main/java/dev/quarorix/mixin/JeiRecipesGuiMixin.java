/*
 * Changes how JEI's recipe screen behaves whenever JeiEditor.active reports an editor for this
 * screen instance. Navigation calls are cancelled before they run. Three calls inside render are
 * redirected so that layout drawing and both tooltip passes are skipped. After JEI's render
 * finishes, JeiEditor.render is called on every frame with the screen and the layout list read
 * through JeiLayoutsAccessor, so the editor draws on top.
 */
package dev.quarorix.mixin;

import dev.quarorix.client.jei.JeiEditor;

import java.util.Optional;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.gui.recipes.RecipeGuiLayouts;
import mezz.jei.gui.recipes.RecipeOptionButtons;
import mezz.jei.gui.recipes.RecipesGui;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks into JEI's recipe GUI: while an editor is active for the screen, blocks
 * switching to other recipes, skips JEI's own layout drawing and tooltips, and
 * lets the editor render on top at the end of each frame.
 */
@Pseudo
@Mixin(targets = "mezz.jei.gui.recipes.RecipesGui", remap = false)
public abstract class JeiRecipesGuiMixin {

    /**
     * The screen's layout holder; its layout list is passed to the editor each frame.
     */
    @Shadow
    @Final
    private RecipeGuiLayouts layouts;

    /**
     * Cancelling at the start of show, showTypes and showRecipes keeps the current recipes on
     * screen while an editor is active.
     */
    @Inject(method = {"show", "showTypes", "showRecipes"}, at = @At("HEAD"), cancellable = true)
    private void quaroRix$keepDraftCategory(CallbackInfo ci) {
        if (JeiEditor.active(this) != null) {
            ci.cancel();
        }
    }

    @Redirect(method = "render", at = @At(value = "INVOKE",
            target = "Lmezz/jei/gui/recipes/RecipeGuiLayouts;draw(Lnet/minecraft/client/gui/GuiGraphics;II)Ljava/util/Optional;"))
    private Optional<IRecipeLayoutDrawable<?>> quaroRix$drawLayouts(RecipeGuiLayouts layouts,
                                                                        GuiGraphics graphics, int mouseX, int mouseY) {
        // With an editor active, nothing is drawn and render receives an empty result.
        return JeiEditor.active(this) == null ? layouts.draw(graphics, mouseX, mouseY) : Optional.empty();
    }

    @Redirect(method = "render", at = @At(value = "INVOKE",
            target = "Lmezz/jei/gui/recipes/RecipeGuiLayouts;drawTooltips(Lnet/minecraft/client/gui/GuiGraphics;II)V"))
    private void quaroRix$layoutTooltips(RecipeGuiLayouts layouts, GuiGraphics graphics, int mouseX, int mouseY) {
        if (JeiEditor.active(this) == null) {
            layouts.drawTooltips(graphics, mouseX, mouseY);
        }
    }

    /**
     * Option-button tooltips are suppressed the same way, so none appear over the editor.
     */
    @Redirect(method = "render", at = @At(value = "INVOKE",
            target = "Lmezz/jei/gui/recipes/RecipeOptionButtons;drawTooltips(Lnet/minecraft/client/gui/GuiGraphics;II)V"))
    private void quaroRix$optionTooltips(RecipeOptionButtons buttons, GuiGraphics graphics, int mouseX, int mouseY) {
        if (JeiEditor.active(this) == null) {
            buttons.drawTooltips(graphics, mouseX, mouseY);
        }
    }

    @Inject(method = "render", at = @At("TAIL"))
    private void quaroRix$render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a RecipesGui at compile
        // time. The field can be cast to JeiLayoutsAccessor because that mixin adds the interface
        // to RecipeGuiLayouts at runtime.
        JeiEditor.render((RecipesGui) (Object) this, ((JeiLayoutsAccessor) this.layouts).quaroRix$layouts(),
                graphics, mouseX, mouseY, partialTick);
    }
}
