// Stand-in for Minecraft's net.minecraft.client.renderer.block.MovingBlockRenderState: a block moved by a piston, handed to the collector.
package net.minecraft.client.renderer.block;

public class MovingBlockRenderState {
}
