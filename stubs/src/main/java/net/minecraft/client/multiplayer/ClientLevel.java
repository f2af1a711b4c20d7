// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's copy of the world (the host sends it
// the server's blocks and block-entity data) with its block entities' client tickers and the blocks' ambient effects.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.core.BlockPos;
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

    // The ambient effects of one client tick around (x, y, z) (host-internal): blocks at random spots, many picks within
    // 16 blocks and as many within 32, each nearer spot likelier, get their animateTick.
    public void animateTick(int x, int y, int z) {
        for (int i = 0; i < 667; i++) {
            animateAt(x, y, z, 16);
            animateAt(x, y, z, 32);
        }
    }

    private void animateAt(int x, int y, int z, int range) {
        BlockPos pos = new BlockPos(x + random.nextInt(range) - random.nextInt(range),
                y + random.nextInt(range) - random.nextInt(range), z + random.nextInt(range) - random.nextInt(range));
        BlockState state = getBlockState(pos);
        if (!state.isAir()) state.getBlock().animateTick(state, this, pos, random);
    }
}
