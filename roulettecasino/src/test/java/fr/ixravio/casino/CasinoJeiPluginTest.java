/*
 * Opens a plinko screen through the client's menu screen factory and asks the JEI host for its GUI
 * properties, which must cover the full screen from (0, 0). A plain anonymous screen gets null
 * instead.
 */
package fr.ixravio.casino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import host.launch.JeiHost;
import host.launch.Launch;
import host.launch.Launcher;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

/** The jei_mod_plugin entrypoint, called by the client start as JEI does, keeps casino bet screens whole. */
class CasinoJeiPluginTest {
    @Test
    void aCasinoScreenIsWholeAndOtherScreensHaveNoHandler() {
        Launch launch = Launcher.startClient("fabric");
        // Creating the screen this way also makes it the current screen, which the next line reads
        // back.
        MenuScreens.create(RouletteMod.PLINKO_MENU, launch.minecraft(), 7, Component.literal("plinko"));
        var screen = launch.screen();
        var area = JeiHost.INSTANCE.guiProperties(screen);
        assertEquals(0, area.guiLeft());
        assertEquals(0, area.guiTop());
        assertEquals(screen.width, area.guiXSize());
        assertEquals(screen.height, area.guiYSize());
        assertNull(JeiHost.INSTANCE.guiProperties(new Screen(Component.literal("other")) {}));
    }
}
