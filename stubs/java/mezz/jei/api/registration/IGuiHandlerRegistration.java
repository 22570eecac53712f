// Stand-in for JEI's mezz.jei.api.registration.IGuiHandlerRegistration (not JEI itself): where plugins register screen handlers such as ghost-ingredient handlers.
package mezz.jei.api.registration;

import mezz.jei.api.gui.handlers.IGhostIngredientHandler;

import net.minecraft.client.gui.screens.Screen;

public interface IGuiHandlerRegistration {
    <T extends Screen> void addGhostIngredientHandler(Class<T> guiClass, IGhostIngredientHandler<T> handler);
}
