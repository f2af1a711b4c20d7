// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiType: the block states forming a point of interest.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;

public record PoiType(Set<BlockState> matchingStates, int maxTickets, int validRange) {
}
