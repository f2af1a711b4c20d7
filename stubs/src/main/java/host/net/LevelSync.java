// Host part (no published counterpart): what the stand-in server sends the attached client about its level, as the
// game's chunk and block packets do. On joining: every block and every block entity's update tag (the chunk data).
// Then, for each position the server marked for clients (setBlock with flag 2, sendBlockUpdated, blockChanged): the
// block state, and the block entity's data when its getUpdatePacket gives a ClientboundBlockEntityDataPacket.
// The client sets the states in its own level (which makes its own block entities) and loads the tags into them.
package host.net;

import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.TagValueInput;

public final class LevelSync {
    /** Per server level: how many of its blockUpdates were already sent. */
    private static final Map<ServerLevel, Integer> SENT = new IdentityHashMap<>();

    private LevelSync() {}

    /** The level as the joining player's client first gets it: every block, then every block entity's update tag. */
    public static synchronized void sendLevel(ServerPlayer player, ServerLevel level) {
        SENT.put(level, level.blockUpdates.size());
        for (LevelChunk chunk : level.loadedChunks()) {
            chunk.findBlocks(state -> true, (pos, state) -> sendState(player, pos, state));
            for (BlockEntity be : chunk.blockEntities()) sendData(player, be, be.getUpdateTag(null));
        }
    }

    /** What changed in the level since the last call: each marked position's state, and its block entity's update packet. */
    public static synchronized void sendChanges(ServerPlayer player, ServerLevel level) {
        int from = SENT.getOrDefault(level, 0), to = level.blockUpdates.size();
        if (from >= to) return;
        SENT.put(level, to);
        Set<BlockPos> changed = new LinkedHashSet<>();
        for (int i = from; i < to; i++) changed.add(level.blockUpdates.get(i).immutable());
        for (BlockPos pos : changed) {
            sendState(player, pos, level.getBlockState(pos));
            BlockEntity be = level.getBlockEntity(pos);
            if (be == null) continue;
            Packet<?> packet = be.getUpdatePacket();
            if (packet instanceof ClientboundBlockEntityDataPacket data) sendData(player, be, data.getTag());
        }
    }

    private static void sendState(ServerPlayer player, BlockPos pos, BlockState state) {
        Network.queueToClient(new Network.GamePacket(player, "block_update", mc -> {
            if (mc.level != null) mc.level.setBlock(pos, state, 2 | 16);
        }));
    }

    private static void sendData(ServerPlayer player, BlockEntity serverBe, CompoundTag tag) {
        BlockPos pos = serverBe.getBlockPos();
        BlockEntityType<?> type = serverBe.getType();
        CompoundTag copy = tag.copy();
        Network.queueToClient(new Network.GamePacket(player, "block_entity_data", mc -> load(mc, pos, type, copy)));
    }

    private static void load(Minecraft mc, BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
        if (mc.level == null) return;
        BlockEntity be = mc.level.getBlockEntity(pos);
        if (be != null && be.getType() == type) be.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, null, tag));
    }
}
