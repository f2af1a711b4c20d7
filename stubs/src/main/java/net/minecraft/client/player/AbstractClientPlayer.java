// Stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer: a player as the client sees it, with a skin.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    /**
     * Looks the player info up on every call, while the game's client player keeps it once found.
     */
    public PlayerSkin getSkin() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        PlayerInfo info = connection == null ? null : connection.getPlayerInfo(getUUID());
        return info == null ? DefaultPlayerSkin.get(getUUID()) : info.getSkin();
    }
}
