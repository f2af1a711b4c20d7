// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.QuadParticleRenderState: a group of particle quads handed to the collector.
package net.minecraft.client.renderer.state.level;

public class QuadParticleRenderState {
}
