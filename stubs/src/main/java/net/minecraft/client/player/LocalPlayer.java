// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the player at this client. Closing its menu
// tells the server and closes the open screen.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    @Override
    public void closeContainer() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gameMode != null) minecraft.gameMode.handleContainerClose(containerMenu.containerId);
        clientSideCloseContainer();
    }

    /** The server closed the menu (or the client did): back to the inventory, screen closed. */
    public void clientSideCloseContainer() {
        super.closeContainer();
        Minecraft.getInstance().setScreenAndShow(null);
    }
}
