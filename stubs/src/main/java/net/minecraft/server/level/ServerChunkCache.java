// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: marks blocks whose data must go to clients.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;

public class ServerChunkCache {
    private final ServerLevel level;
    ServerChunkCache(ServerLevel level) { this.level = level; }
    public void blockChanged(BlockPos pos) { level.blockUpdates.add(pos); }
}
