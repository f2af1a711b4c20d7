// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: sends the client's menu actions to
// the server. Server and client share the process, so an action reaches the server player's open menu directly
// (when its container id matches), which then broadcasts its changes. A slot click is also applied to the client's
// own menu first when that is a separate copy, as the game predicts it.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;

public class MultiPlayerGameMode {
    private final ServerPlayer serverPlayer;

    public MultiPlayerGameMode(ServerPlayer serverPlayer) { this.serverPlayer = serverPlayer; }

    private AbstractContainerMenu serverMenu(int containerId) {
        AbstractContainerMenu menu = serverPlayer.containerMenu;
        return menu != null && menu.containerId == containerId && menu.stillValid(serverPlayer) ? menu : null;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        AbstractContainerMenu menu = serverMenu(containerId);
        if (menu != null && menu.clickMenuButton(serverPlayer, buttonId)) menu.broadcastChanges();
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int button, ContainerInput input, Player player) {
        AbstractContainerMenu server = serverMenu(containerId);
        AbstractContainerMenu client = player == null ? null : player.containerMenu;
        if (client != null && client != server && client.containerId == containerId) client.clicked(slotId, button, input, player);
        if (server != null) {
            server.clicked(slotId, button, input, serverPlayer);
            server.broadcastChanges();
        }
    }

    /** The client closed the menu: the server player's menu closes too. */
    public void handleContainerClose(int containerId) {
        if (serverPlayer.containerMenu != null && serverPlayer.containerMenu.containerId == containerId) serverPlayer.closeContainer();
    }
}
