/*
 * Places, shapes and removes a twelve-cell machine as a single unit, with every position derived
 * from the anchor cell through partPos and its inverse anchorOf. Placement checks all twelve
 * target positions before the first cell exists, then setPlacedBy fills in the other eleven.
 * Player breaking, plain removal, piston moves and neighbour changes all lead either directly or
 * through a one-tick scheduled check to removeParts, which the shared thread-local REMOVING keeps
 * from recursing. Interaction and ticking are routed to the block entity on the anchor, and
 * collision shapes are precomputed per facing and part from the footprint boxes.
 */
package fr.ixravio.casino;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Machine multi-bloc 3×4. La cellule ancre (colonne 1, rangee 3) porte la
 * BlockEntity ; les 11 autres cellules sont passives. Les 12 cellules tombent
 * ensemble : si l'une manque, tout le gabarit est retire.
 *
 * La maquette est dessinee pour facing=south ; rotatedOffset la tourne selon
 * le facing, et la collision derive de DuckDerbyFootprint.
 */
public final class DuckDerbyBlock extends BaseEntityBlock {
	public static final MapCodec<DuckDerbyBlock> CODEC = simpleCodec(DuckDerbyBlock::new);
	public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
	public static final int COLUMNS = 3;
	public static final int ROWS = 4;
	public static final int PARTS = COLUMNS * ROWS;
	public static final int ANCHOR_COLUMN = 1;
	public static final int ANCHOR_ROW = 3;
	/**
	 * Cell indices run row-major, so the anchor at column 1, row 3 is 3 * 3 + 1 = 10.
	 */
	public static final int ANCHOR_PART = ANCHOR_ROW * COLUMNS + ANCHOR_COLUMN;
	public static final IntegerProperty PART = IntegerProperty.create("part", 0, PARTS - 1);
	/**
	 * Indexed by the facing's 2D data value, which is also the number of quarter turns that
	 * rotatedOffset applies, and then by part index.
	 */
	private static final VoxelShape[][] SHAPES = buildShapes();
	/**
	 * Garde de reentrance : removeParts retire les cellules via level.removeBlock,
	 * qui redeclenche affectNeighborsAfterRemoval sur chaque cellule.
	 */
	private static final ThreadLocal<Boolean> REMOVING = ThreadLocal.withInitial(() -> false);

	public DuckDerbyBlock(BlockBehaviour.Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH).setValue(PART, ANCHOR_PART));
	}

	@Override
	protected MapCodec<DuckDerbyBlock> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, PART);
	}

	/** Offsets de la maquette (south) tournes dans le facing, axes Minecraft. */
	public static BlockPos rotatedOffset(Direction facing, int du, int dv) {
		int x = du, z = dv;
		// Each pass maps (x, z) to (-z, x); for example facing west (value 1) turns (1, 0) into
		// (0, 1), and south (value 0) leaves the offset unchanged.
		for (int i = 0; i < facing.get2DDataValue(); i++) {
			int next = -z;
			z = x;
			x = next;
		}
		return new BlockPos(x, 0, z);
	}

	public static BlockPos partPos(BlockPos anchor, Direction facing, int part) {
		// Column offsets range from -1 to 1 and row offsets from -3 to 0 around the anchor; for
		// example part 0 facing south sits at anchor + (-1, 0, -3).
		return anchor.offset(rotatedOffset(facing, part % COLUMNS - ANCHOR_COLUMN, part / COLUMNS - ANCHOR_ROW));
	}

	public static BlockPos anchorOf(BlockPos pos, BlockState state) {
		Direction facing = state.getValue(FACING);
		// Subtracting the offset of this cell's own part recovers the anchor, so
		// partPos(anchorOf(pos, state), facing, part) gives back pos.
		return pos.subtract(partPos(BlockPos.ZERO, facing, state.getValue(PART)));
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// The machine faces the player who places it.
		Direction facing = context.getHorizontalDirection().getOpposite();
		BlockPos anchor = context.getClickedPos();
		Level level = context.getLevel();
		for (int part = 0; part < PARTS; part++) {
			BlockPos p = partPos(anchor, facing, part);
			// One blocked, out-of-border or out-of-height cell makes the method return null, which
			// cancels the placement before any cell is written.
			if (!level.getBlockState(p).canBeReplaced(context)
					|| !level.getWorldBorder().isWithinBounds(p) || level.isOutsideBuildHeight(p))
				return null;
		}
		// Only the clicked position is placed as the anchor; setPlacedBy adds the other eleven
		// cells afterwards.
		return defaultBlockState().setValue(FACING, facing).setValue(PART, ANCHOR_PART);
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
		if (level.isClientSide())
			return;
		Direction facing = state.getValue(FACING);
		for (int part = 0; part < PARTS; part++)
			if (part != ANCHOR_PART)
				level.setBlock(partPos(pos, facing, part), state.setValue(PART, part), Block.UPDATE_ALL);
	}

	/** Retire toutes les autres cellules du gabarit (sauf except). L'ancre n'est
	 *  cassee avec drop que si dropAnchor. */
	private void removeParts(Level level, BlockState state, BlockPos pos, BlockPos except, boolean dropAnchor) {
		// Nested calls caused by the removeBlock and destroyBlock calls below return here, so one
		// removal pass handles the whole machine.
		if (REMOVING.get())
			return;
		REMOVING.set(true);
		try {
			BlockPos anchor = anchorOf(pos, state);
			Direction facing = state.getValue(FACING);
			for (int part = 0; part < PARTS; part++) {
				BlockPos p = partPos(anchor, facing, part);
				BlockState s = level.getBlockState(p);
				// Cells that have a different block, facing or part index are left alone, which
				// keeps removal from taking out blocks that belong to another machine or to
				// nothing.
				if (p.equals(except) || !s.is(this) || s.getValue(FACING) != facing || s.getValue(PART) != part)
					continue;
				// Only the anchor is destroyed with drops, so breaking the machine drops one item
				// at most instead of twelve.
				if (part == ANCHOR_PART && dropAnchor)
					level.destroyBlock(p, true);
				else
					level.removeBlock(p, false);
			}
		} finally {
			// Cleared in finally so that an exception cannot leave later removals on this thread
			// suppressed.
			REMOVING.set(false);
		}
	}

	/**
	 * Joueur : casser une cellule fait tomber tout le gabarit, sans drop
	 * supplementaire pour les autres cellules.
	 */
	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		// Checked before removeParts runs, while the anchor is still in place.
		boolean whole = intact(level, anchorOf(pos, state), state.getValue(FACING), ANCHOR_PART);
		if (!level.isClientSide()) {
			if (level.getBlockEntity(anchorOf(pos, state)) instanceof DuckDerbyBlockEntity machine)
				machine.onBroken();
			// The broken cell itself is skipped and no anchor drop is requested, leaving the drop
			// to the player's own harvest of this cell.
			removeParts(level, state, pos, pos, false);
		}
		BlockState harvested = super.playerWillDestroy(level, pos, state, player);
		// Gabarit entier (ancre encore en place) : l'etat rendu est celui de l'ancre.
		return whole ? harvested.setValue(PART, ANCHOR_PART) : harvested;
	}

	private boolean intact(BlockGetter level, BlockPos anchor, Direction facing, int part) {
		BlockState s = level.getBlockState(partPos(anchor, facing, part));
		return s.is(this) && s.getValue(FACING) == facing && s.getValue(PART) == part;
	}

	@Override
	protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
		// Pistons move every cell during the same pass, so an immediate check would see half-moved
		// gaps.
		if (movedByPiston) {
			// Piston : toutes les cellules changent de place dans la meme passe,
			// la verification est donc differee d'un tick.
			checkLater(level, state, pos);
		} else {
			// Retrait : la machine est prevenue (hors reentrance de removeParts),
			// puis les autres cellules sont retirees.
			if (!REMOVING.get() && level.getBlockEntity(anchorOf(pos, state)) instanceof DuckDerbyBlockEntity machine)
				machine.onBroken();
			// The anchor drops only when it is not the cell being removed, since that cell is
			// passed as the exception.
			removeParts(level, state, pos, pos, true);
		}
		super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
	}

	private void checkLater(Level level, BlockState state, BlockPos pos) {
		BlockPos anchor = anchorOf(pos, state);
		Direction facing = state.getValue(FACING);
		for (int part = 0; part < PARTS; part++) {
			BlockPos p = partPos(anchor, facing, part);
			// Cells in unloaded chunks or cells that are already broken get no tick.
			if (level.hasChunkAt(p) && intact(level, anchor, facing, part))
				level.scheduleTick(p, this, 1);
		}
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
		// Deplacement par piston : verification du gabarit au tick suivant.
		if (moving && !level.isClientSide() && !old.is(this))
			level.scheduleTick(pos, this, 1);
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
			BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
		// Toute cellule, ancre comprise, reverifie le gabarit au tick suivant.
		ticks.scheduleTick(pos, this, 1);
		return state;
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return SHAPES[state.getValue(FACING).get2DDataValue()][state.getValue(PART)];
	}

	@Override
	protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
		// Survival is handled entirely by the scheduled tick check, not by canSurvive.
		return true;
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		if (mirror == Mirror.NONE)
			return state;
		// Mirroring swaps column 0 with column 2 within the same row; for example part 9 becomes 9
		// + 2 - 0 = 11, while the anchor, part 10, stays 10.
		int part = state.getValue(PART);
		return rotate(state, mirror.getRotation(state.getValue(FACING)))
				.setValue(PART, part / COLUMNS * COLUMNS + (COLUMNS - 1) - part % COLUMNS);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// Pendant une course, le menu ne s'ouvre pas.
		if (!level.isClientSide() && level.getBlockEntity(anchorOf(pos, state)) instanceof DuckDerbyBlockEntity machine) {
			if (machine.isRacing()) {
				if (player instanceof ServerPlayer server)
					server.sendOverlayMessage(Component.translatable("message.roulettecasino.derby.busy"));
			} else {
				// Opened only on the server and only when no race is running; both sides still
				// report SUCCESS.
				player.openMenu(machine);
			}
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		// Seule l'ancre porte la machine.
		return state.getValue(PART) == ANCHOR_PART ? new DuckDerbyBlockEntity(pos, state) : null;
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// Ticking happens only on the server and only on the anchor, so the race logic runs once
		// per machine.
		if (state.getValue(PART) != ANCHOR_PART || level.isClientSide())
			return null;
		return type == RouletteMod.DERBY_ENTITY
				? (world, pos, current, entity) -> DuckDerbyBlockEntity.tick(world, pos, (DuckDerbyBlockEntity) entity)
				: null;
	}

	@Override
	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		// Si une cellule chargee du gabarit manque, la machine tombe tout entiere.
		BlockPos anchor = anchorOf(pos, state);
		Direction facing = state.getValue(FACING);
		// The loop header ends the scan at the first cell whose chunk is unloaded, so cells after
		// it are not verified on this tick.
		for (int part = 0; part < PARTS && level.hasChunkAt(partPos(anchor, facing, part)); part++) {
			if (!intact(level, anchor, facing, part)) {
				// Passing null as the exception lets this cell be removed together with the
				// others, and the anchor drops.
				removeParts(level, state, pos, null, true);
				return;
			}
		}
		// A complete machine re-syncs its anchor entity after each scheduled check.
		if (state.getValue(PART) == ANCHOR_PART && level.getBlockEntity(pos) instanceof DuckDerbyBlockEntity machine)
			machine.sync(level);
	}

	/** Boites de collision de la cellule (px), decoupees dans la cellule puis
	 *  tournees de turns quarts de tour ; derivees de DuckDerbyFootprint. */
	static List<int[]> cellBoxes(int part, int turns) {
		int column = part % COLUMNS;
		int row = part / COLUMNS;
		List<int[]> out = new ArrayList<>();
		for (int[] b : DuckDerbyFootprint.collisionBoxes()) {
			// Each footprint box is clipped to this cell's 16-pixel square, in which columns run
			// along x and rows along z.
			int x0 = Math.max(b[0], column * 16), x1 = Math.min(b[3], column * 16 + 16);
			int z0 = Math.max(b[2], row * 16), z1 = Math.min(b[5], row * 16 + 16);
			if (x0 >= x1 || z0 >= z1)
				continue;
			// Translating to cell-local pixels puts every box inside 0 to 16 on both axes.
			x0 -= column * 16;
			x1 -= column * 16;
			z0 -= row * 16;
			z1 -= row * 16;
			for (int i = 0; i < turns; i++) {
				// Each quarter turn maps (x, z) to (16 - z, x) inside the cell, which is the same
				// rotation as rotatedOffset; for example x 0 to 4, z 0 to 4 becomes x 12 to 16, z
				// 0 to 4.
				int nx0 = 16 - z1, nx1 = 16 - z0, nz0 = x0, nz1 = x1;
				x0 = nx0;
				x1 = nx1;
				z0 = nz0;
				z1 = nz1;
			}
			// Heights are copied through unchanged, since rotation only affects the horizontal
			// axes.
			out.add(new int[] { x0, b[1], z0, x1, b[4], z1 });
		}
		return out;
	}

	private static VoxelShape[][] buildShapes() {
		// All 4 × 12 shapes are built once when the class loads, so getShape is just an array
		// lookup.
		VoxelShape[][] shapes = new VoxelShape[4][PARTS];
		for (int turns = 0; turns < 4; turns++)
			for (int part = 0; part < PARTS; part++) {
				// A cell that no clipped box overlaps keeps an empty shape.
				VoxelShape shape = Shapes.empty();
				for (int[] b : cellBoxes(part, turns))
					shape = Shapes.or(shape, Block.box(b[0], b[1], b[2], b[3], b[4], b[5]));
				shapes[turns][part] = shape;
			}
		return shapes;
	}

	// --- Main de croupier : reglages de la machine ---

	@Override
	protected InteractionResult useItemOn(ItemStack stack, BlockState state,
			Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		if (stack.is(CroupierHandItem.ITEM))
			return CasinoSettings.interact(player, level, pos);
		return super.useItemOn(stack, state, level, pos, player, hand, hit);
	}

	@Override
	protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
		// Returning zero progress makes the block unbreakable for non-creative players while the
		// settings disallow breaking.
		return !player.isCreative() && !CasinoSettings.breakable(player.level()) ? 0.0F
				: super.getDestroyProgress(state, player, level, pos);
	}

	@Override
	protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos, Explosion explosion,
			BiConsumer<ItemStack, BlockPos> drops) {
		// When breaking is disallowed the explosion leaves the cell untouched, which also keeps
		// the rest of the machine in place.
		if (CasinoSettings.breakable(level))
			super.onExplosionHit(state, level, pos, explosion, drops);
	}
}
