// Stand-in for Minecraft's net.minecraft.client.multiplayer.PlayerInfo: a player of the tab list and their skin.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) { this.profile = profile; }

    public GameProfile getProfile() { return profile; }

    /** No skin server here: everyone wears the default skin their id picks. */
    public PlayerSkin getSkin() { return DefaultPlayerSkin.get(profile.id()); }
}
