// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's copy of the world (the host sends it
// the server's blocks and block-entity data) with its block entities' client tickers.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientLevel extends Level {
    public ClientLevel() { super(true); }

    public void setGameTime(long time) { gameTime = time; } // host-internal: the server's time, as the server sends it

    // One client tick (host-internal): the client-side tickers of the block entities the server's blocks made here.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tick() {
        for (LevelChunk chunk : List.copyOf(chunks.values()))
            for (BlockEntity be : chunk.blockEntities()) {
                if (be.isRemoved() || getBlockEntity(be.getBlockPos()) != be) continue;
                BlockState state = getBlockState(be.getBlockPos());
                if (!(state.getBlock() instanceof EntityBlock block)) continue;
                BlockEntityTicker ticker = block.getTicker(this, state, be.getType());
                if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
            }
    }
}
