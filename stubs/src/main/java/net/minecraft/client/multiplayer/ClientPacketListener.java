// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the connection's view of the
// players online; here the players of the client level.
package net.minecraft.client.multiplayer;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public class ClientPacketListener {
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) { this.minecraft = minecraft; }

    public PlayerInfo getPlayerInfo(UUID id) {
        Player player = minecraft.level == null ? null : minecraft.level.getPlayerByUUID(id);
        return player == null ? null : new PlayerInfo(player.getGameProfile());
    }
}
