/*
 * Registers a JEI plugin with one screen handler. The handler reports each CasinoBetScreen as a
 * GUI area starting at (0,0) and spanning the screen's full width and height.
 */
package fr.ixravio.casino;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.handlers.IGuiProperties;
import mezz.jei.api.gui.handlers.IScreenHandler;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;

/** Tells JEI that casino bet screens cover the whole screen. */
@JeiPlugin
public final class CasinoJeiPlugin implements IModPlugin {
    private static final Identifier UID =
            Identifier.fromNamespaceAndPath("roulettecasino", "jei");

    @Override
    public Identifier getPluginUid() {
        return UID;
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // Registered on the raw CasinoBetScreen class, so the handler receives screens of any type
        // argument.
        registration.addGenericGuiScreenHandler(CasinoBetScreen.class, new WholeScreen());
    }

    /**
     * A zero width or height is reported as 1.
     */
    private static final class WholeScreen implements IScreenHandler<CasinoBetScreen<?>> {
        @Override
        public IGuiProperties apply(CasinoBetScreen<?> screen) {
            // Report the whole screen as the GUI area.
            return new Properties(screen.getClass(), Math.max(1, screen.width),
                    Math.max(1, screen.height));
        }
    }

    /**
     * Fixed GUI properties: the origin is always (0,0), and the size is whatever the handler
     * passed in.
     */
    private record Properties(Class<? extends Screen> screenClass,
            int screenWidth, int screenHeight) implements IGuiProperties {
        @Override
        public int guiLeft() {
            return 0;
        }

        @Override
        public int guiTop() {
            return 0;
        }

        @Override
        public int guiXSize() {
            return screenWidth;
        }

        @Override
        public int guiYSize() {
            return screenHeight;
        }
    }
}
