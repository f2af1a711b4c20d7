// Stand-in for Minecraft's net.minecraft.world.entity.player.PlayerSkin: the textures and body shape of a player.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra, PlayerModelType model, boolean secure) {
}
