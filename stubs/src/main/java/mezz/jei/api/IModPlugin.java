// Stand-in for JEI's mezz.jei.api.IModPlugin: a plugin names itself and may register GUI handlers.
package mezz.jei.api;

import mezz.jei.api.registration.IGuiHandlerRegistration;
import net.minecraft.resources.Identifier;

public interface IModPlugin {
    Identifier getPluginUid();

    default void registerGuiHandlers(IGuiHandlerRegistration registration) {}
}
