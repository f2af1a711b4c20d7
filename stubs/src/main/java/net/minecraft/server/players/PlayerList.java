// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: the players on the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    /**
     * Prunes disconnected players on each read; the game removes them as they leave.
     */
    public List<ServerPlayer> getPlayers() { players.removeIf(ServerPlayer::hasDisconnected); return players; }
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : getPlayers()) if (p.getUUID().equals(id)) return p;
        return null;
    }
    public void add(ServerPlayer player) { players.add(player); } // host-internal
}
