// Stand-in for Minecraft's net.minecraft.client.resources.DefaultPlayerSkin: the skin a player without one wears,
// picked by their id (Steve's wide or Alex's slim body).
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private static final PlayerSkin STEVE = skin("wide/steve", PlayerModelType.WIDE);
    private static final PlayerSkin ALEX = skin("slim/alex", PlayerModelType.SLIM);

    private DefaultPlayerSkin() {}

    private static PlayerSkin skin(String name, PlayerModelType model) {
        return new PlayerSkin(new ClientAsset.ResourceTexture(Identifier.fromNamespaceAndPath("minecraft", "entity/player/" + name),
                Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/" + name + ".png")), null, null, model, true);
    }

    public static PlayerSkin get(UUID id) { return (id.hashCode() & 1) == 0 ? STEVE : ALEX; }
}
