// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: one overworld and its players.
// Host-internal entry points for the launcher: the no-arg constructor, joinPlayer, tickServer, saveAll and reload.
package net.minecraft.server;

import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD);
    private final PlayerList playerList = new PlayerList();
    private int tickCount;

    public MinecraftServer() {}

    public ServerLevel overworld() { return overworld; }
    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return overworld.dimension().equals(key) ? overworld : null; }
    public PlayerList getPlayerList() { return playerList; }
    public int getTickCount() { return tickCount; }

    // Host-internal: a new player standing at the overworld's origin, on the ground. Its play connection is ready, so
    // the loaders' join events fire, as on every join in the game.
    public ServerPlayer joinPlayer(String name) {
        ServerPlayer player = new ServerPlayer(this, overworld,
                new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name));
        player.setPos(0.5, 0, 0.5);
        overworld.addFreshEntity(player);
        playerList.add(player);
        host.launch.GameHooks.playerJoined(player);
        return player;
    }

    // Host-internal: one server tick (each level's tick, which also ticks the players in it).
    public void tickServer() {
        tickCount++;
        for (ServerLevel level : getAllLevels()) level.tick();
    }

    // Host-internal: writes every saved data through its codec, as a stop would.
    public void saveAll() { for (ServerLevel level : getAllLevels()) level.saveData(); }
    // Host-internal: forgets the loaded saved data so the next use decodes what saveAll wrote, as a restart would.
    public void reload() { for (ServerLevel level : getAllLevels()) level.reloadData(); }
}
