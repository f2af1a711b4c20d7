// Stand-in for Minecraft's net.minecraft.client.gui.screens.MenuScreens: which screen shows which menu type (the game's
// own: the merchant screen for the villagers' trading menu).
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U create(T menu, Inventory inventory, Component title);
    }

    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    static { register(MenuType.MERCHANT, MerchantScreen::new); }

    private MenuScreens() {}

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        if (SCREENS.putIfAbsent(type, factory) != null) throw new IllegalStateException("Duplicate screen for " + type);
    }

    /** The menu types with a registered screen (host-internal). */
    public static java.util.Set<MenuType<?>> registeredTypes() { return java.util.Set.copyOf(SCREENS.keySet()); }

    /** Opens the screen of a menu the server opened: the client's copy of the menu becomes the player's open menu. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft minecraft, int containerId, Component title) {
        ScreenConstructor factory = SCREENS.get(type);
        if (factory == null) return; // no screen for this type: nothing opens, as in the game
        T menu = type.create(containerId, minecraft.player.getInventory());
        Screen screen = (Screen) factory.create(menu, minecraft.player.getInventory(), title);
        minecraft.player.containerMenu = menu;
        minecraft.setScreenAndShow(screen);
    }
}
