// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: data kept with a block, with save/load and sync hooks.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    protected Level level;
    private BlockState blockState;
    private boolean removed;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        if (!type.isValid(state)) throw new IllegalStateException("Invalid block entity " + type + " state at " + pos + ", got " + state);
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() { return type; }
    public BlockPos getBlockPos() { return worldPosition; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public BlockState getBlockState() { return blockState; }
    /** Set by the level when the block's state changes but the block entity stays. */
    public void setBlockState(BlockState state) { blockState = state; }

    /** Marks the data as changed (the stand-in level saves every block entity anyway). */
    public void setChanged() {}

    public boolean isRemoved() { return removed; }
    public void setRemoved() { removed = true; }
    public void clearRemoved() { removed = false; }

    /** Called by the server level just before the block entity goes with its block. */
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {}

    protected void loadAdditional(ValueInput input) {}
    protected void saveAdditional(ValueOutput output) {}

    /** The saved data, as the level stores it. */
    public CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        saveAdditional(output);
        return output.buildResult();
    }

    /** Reads saved data (or a client update) back. */
    public void loadWithComponents(ValueInput input) { loadAdditional(input); }

    /** What a client gets when the chunk or block is sent: nothing unless overridden. */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }
    public Packet<ClientGamePacketListener> getUpdatePacket() { return null; }
}
