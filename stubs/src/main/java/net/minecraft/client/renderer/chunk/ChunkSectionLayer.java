// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.ChunkSectionLayer: the world render layers.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer { SOLID, CUTOUT, TRANSLUCENT }
