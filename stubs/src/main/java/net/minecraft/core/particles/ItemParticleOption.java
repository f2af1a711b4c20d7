// Stand-in for Minecraft's net.minecraft.core.particles.ItemParticleOption: an item-shard particle.
package net.minecraft.core.particles;

import net.minecraft.world.item.Item;

public record ItemParticleOption(ParticleType<ItemParticleOption> type, Item item) implements ParticleOptions {
}
