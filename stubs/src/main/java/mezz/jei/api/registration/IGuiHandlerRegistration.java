// Stand-in for JEI's mezz.jei.api.registration.IGuiHandlerRegistration.
package mezz.jei.api.registration;

import mezz.jei.api.gui.handlers.IScreenHandler;
import net.minecraft.client.gui.screens.Screen;

public interface IGuiHandlerRegistration {
    /** A handler for the screens of guiClass and its subclasses. */
    <T extends Screen> void addGenericGuiScreenHandler(Class<? extends Screen> guiClass, IScreenHandler<T> handler);
}
