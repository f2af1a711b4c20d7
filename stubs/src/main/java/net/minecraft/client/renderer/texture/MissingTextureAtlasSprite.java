// Stand-in for Minecraft's net.minecraft.client.renderer.texture.MissingTextureAtlasSprite: the name of the missing texture.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public final class MissingTextureAtlasSprite {
    private static final Identifier LOCATION = Identifier.fromNamespaceAndPath("minecraft", "missingno");

    private MissingTextureAtlasSprite() {}

    public static Identifier getLocation() { return LOCATION; }
}
