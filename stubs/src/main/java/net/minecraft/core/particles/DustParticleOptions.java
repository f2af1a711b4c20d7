// Stand-in for Minecraft's net.minecraft.core.particles.DustParticleOptions: a coloured dust particle (RGB colour, scale).
package net.minecraft.core.particles;

public record DustParticleOptions(int color, float scale) implements ParticleOptions {
}
