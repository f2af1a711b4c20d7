// Stand-in for Minecraft's net.minecraft.world.level.block.Block: a block type with its states, placement hooks and a few shared helpers.
package net.minecraft.world.level.block;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3; // neighbours (1) and clients (2)
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    /** Every state of every block, in creation order; the index is the state's network id. */
    private static final Map<BlockState, Integer> STATE_IDS = new IdentityHashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(BlockState::new);
        synchronized (STATE_IDS) { for (BlockState state : stateDefinition.getPossibleStates()) STATE_IDS.put(state, STATE_IDS.size()); }
        registerDefaultState(stateDefinition.any());
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void registerDefaultState(BlockState state) { defaultState = state; }
    public final BlockState defaultBlockState() { return defaultState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {}
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) { return state; }
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {}

    /** The block item registered under the block's id, or air. */
    @Override public Item asItem() {
        var key = BuiltInRegistries.BLOCK.getKey(this);
        Item item = key == null ? null : BuiltInRegistries.ITEM.getValue(key);
        return item instanceof BlockItem blockItem && blockItem.getBlock() == this ? item : Items.AIR;
    }

    public Component getName() { return Component.translatable(getDescriptionId()); }

    @Override public String toString() {
        var key = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (key != null ? key : getDescriptionId()) + "}";
    }

    /** A shape from pixel coordinates (0..16). */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16);
    }

    /** Whether the block at pos has a face on the given side that covers the side's centre (the middle 2x2 pixels). */
    public static boolean canSupportCenter(LevelReader level, BlockPos pos, Direction side) {
        return faceCovered(level.getBlockState(pos).getCollisionShape(level, pos), side, 7 / 16.0, 9 / 16.0);
    }

    public static boolean isShapeFullBlock(VoxelShape shape) {
        for (Direction side : Direction.values()) if (!faceCovered(shape, side, 0, 1)) return false;
        return true;
    }

    public static int getId(BlockState state) {
        synchronized (STATE_IDS) { return STATE_IDS.getOrDefault(state, 0); }
    }

    /** Spawns the stack as an item entity at the centre of pos (server only). */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (level.isClientSide() || stack.isEmpty()) return;
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
    }

    /** The loot of a state broken at pos, with its block entity (may be null) in the loot context. */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        return getDrops(state, level, pos, blockEntity, null, ItemStack.EMPTY);
    }

    /** The same, broken by an entity (a player) with a tool: the breaker is the loot context's this-entity. */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity,
                                           net.minecraft.world.entity.Entity breaker, ItemStack tool) {
        LootParams.Builder params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withOptionalParameter(LootContextParams.BLOCK_ENTITY, blockEntity)
                .withOptionalParameter(LootContextParams.THIS_ENTITY, breaker);
        return state.getDrops(params);
    }
}
