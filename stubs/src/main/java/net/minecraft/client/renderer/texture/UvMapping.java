// Stand-in for Minecraft's net.minecraft.client.renderer.texture.UvMapping: an optional texture-coordinate remap handed along with model submissions.
package net.minecraft.client.renderer.texture;

public final class UvMapping {
}
