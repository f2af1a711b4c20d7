// Stand-in for Minecraft's net.minecraft.client.renderer.texture.SpriteContents: a sprite's name and size.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public record SpriteContents(Identifier name, int width, int height) {}
