// Stand-in for Minecraft's net.minecraft.client.renderer.block.dispatch.BlockStateModelPart: one model part chosen for a block state.
package net.minecraft.client.renderer.block.dispatch;

import net.minecraft.world.level.block.state.BlockState;

public record BlockStateModelPart(BlockState state, long seed) {}
