// Host part (no published counterpart): the stand-in JEI runtime's GUI handlers, filled from the plugins' registration.
package host.launch;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.handlers.IGuiProperties;
import mezz.jei.api.gui.handlers.IScreenHandler;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import net.minecraft.client.gui.screens.Screen;

public final class JeiHost implements IGuiHandlerRegistration {
    public static final JeiHost INSTANCE = new JeiHost();

    private record Generic(Class<? extends Screen> type, IScreenHandler<?> handler) {}

    private final List<Generic> handlers = new ArrayList<>();

    private JeiHost() {}

    @Override
    public <T extends Screen> void addGenericGuiScreenHandler(Class<? extends Screen> guiClass, IScreenHandler<T> handler) {
        handlers.add(new Generic(guiClass, handler));
    }

    /** The GUI area JEI keeps clear on a screen: the first generic handler for its class, or null when none applies. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public IGuiProperties guiProperties(Screen screen) {
        for (Generic generic : handlers)
            if (generic.type().isInstance(screen)) return ((IScreenHandler) generic.handler()).apply(screen);
        return null;
    }
}
