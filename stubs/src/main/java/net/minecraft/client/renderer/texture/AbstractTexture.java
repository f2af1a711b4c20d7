// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture: base of registered textures.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
