package fr.ixravio.casinodeco;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Un sofa en bloc. Les formes de collision viennent de {@link SofaGeometry}.
 *
 * Le raccordement est fait par {@link #tick} via {@link SofaLayout} : il reecrit uniquement JOINS / BACK
 * des sofas existants et ne cree jamais de bloc.
 */
public final class CasinoSofaBlock extends Block {
    /**
     * Horizontal facing, set at placement to the side facing the placing player.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Masque des directions raccordees a un sofa voisin (voir {@link SofaLayout}). */
    public static final IntegerProperty JOINS = IntegerProperty.create("joins", 0, 15);
    /** Directions portant un dossier (voir {@link SofaLayout}). */
    public static final EnumProperty<SofaBack> BACK = EnumProperty.create("back", SofaBack.class);

    /**
     * Index i is the bit used for that side in the JOINS and BACK masks, and index + 2 (mod 4) is
     * the opposite side.
     */
    private static final Direction[] CARDINAL = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /**
     * Filled only in the constructor from SofaGeometry.BOXES, so geometry(state) must always give
     * a key that BOXES holds.
     */
    private final Map<Integer, VoxelShape> collisions = new HashMap<>();
    private final Map<Integer, VoxelShape> outlines = new HashMap<>();

    /** Delai des ticks de reconnexion programmes (pose, casse, voisin). */
    private static final int STABILIZE_DELAY = 1;

    /**
     * Positions deja recalculees pendant le tick de jeu courant, par monde : un groupe de sofas n'est
     * recalcule qu'une fois par tick, meme si plusieurs de ses blocs ont un tick programme.
     */
    private static final class Batch {
        /**
         * Long.MIN_VALUE never equals a game time, so the first tick always starts a fresh batch.
         */
        long tick = Long.MIN_VALUE;
        final Set<BlockPos> done = new HashSet<>();
    }
    /**
     * Weak keys, so this map does not keep an unloaded level alive.
     */
    private final Map<ServerLevel, Batch> batches = new WeakHashMap<>();

    /** Hauteur de l'assise, en blocs. */
    public static final double SEAT_HEIGHT = 0.625;
    /** Decalage de l'assise vers un dossier unique. */
    public static final double SEAT_BACK_SHIFT = 0.1375;
    /** Decalage de l'assise quand il y a plusieurs dossiers (ou aucun). */
    public static final double SEAT_CORNER_SHIFT = 0.1;

    public CasinoSofaBlock(Properties properties) {
        super(properties);
        this.registerDefaultState(
                this.stateDefinition.any()
                        .setValue(FACING, Direction.SOUTH)
                        .setValue(JOINS, 0)
                        .setValue(BACK, SofaBack.NORTH));

        // Collision is the union of the boxes for each key, in pixels (0-16 per block); optimize()
        // merges touching boxes.
        for (var entry : SofaGeometry.BOXES.entrySet()) {
            VoxelShape physical = Shapes.empty();
            for (double[] box : entry.getValue()) {
                physical = Shapes.or(physical, box(box[0], box[1], box[2], box[3], box[4], box[5]));
            }
            collisions.put(entry.getKey(), physical.optimize());
            // Key bits 0-3 are the backs (see geometry); 10 px is 10/16 = 0.625 blocks, the seat
            // height, and 19 px reaches above the block.
            int bits = entry.getKey();
            // Sans dossier, le contour s'arrete a l'assise ; avec dossier, il monte plus haut.
            outlines.put(entry.getKey(), box(0, 0, 0, 16, (bits & 0xF) == 0 ? 10 : 19, 16));
        }
    }

    /**
     * Index of a horizontal direction in CARDINAL (0-3); UP or DOWN throws.
     */
    public static int cardinal(Direction direction) {
        for (int i = 0; i < 4; i++) {
            if (CARDINAL[i] == direction) {
                return i;
            }
        }
        throw new IllegalArgumentException("Not horizontal: " + direction);
    }

    /** Cle de forme : dossiers bits 0-3, bras bits 4-7, raccords bits 8-11. */
    public int geometry(BlockState state) {
        return state.getValue(JOINS) << 8 | state.getValue(BACK).mask()
                | SofaLayout.arms(state.getValue(JOINS), cardinal(state.getValue(FACING))) << 4;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, JOINS, BACK);
    }

    /**
     * The seat needs a free space above and full support below; otherwise placement is refused.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos above = context.getClickedPos().above();
        if (context.getLevel().isOutsideBuildHeight(above) || !context.getLevel().getBlockState(above).getCollisionShape(context.getLevel(), above).isEmpty()) {
            return null;
        }
        if (!Block.canSupportCenter(context.getLevel(), context.getClickedPos().below(), Direction.UP)) {
            return null;
        }
        // The sofa faces the placing player.
        Direction facing = context.getHorizontalDirection().getOpposite();
        return this.defaultBlockState().setValue(FACING, facing)
                .setValue(BACK, SofaBack.fromMask(SofaLayout.bit(cardinal(facing) + 2))); // dossier du cote oppose a FACING
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return outlines.get(geometry(state));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return collisions.get(geometry(state));
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Clockwise quarter turns; FACING, JOINS and BACK must all turn by the same amount to stay
        // consistent with each other.
        int turns = switch (rotation) {
            case NONE -> 0;
            case CLOCKWISE_90 -> 1;
            case CLOCKWISE_180 -> 2;
            case COUNTERCLOCKWISE_90 -> 3;
        };
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)))
                .setValue(JOINS, SofaLayout.turnMask(state.getValue(JOINS), turns))
                .setValue(BACK, SofaBack.fromMask(SofaLayout.turnMask(state.getValue(BACK).mask(), turns)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Each set side is moved to its mirrored side one bit at a time; the mirror axis leaves
        // its own sides in place.
        int joins = 0;
        int back = 0;
        for (int d = 0; d < 4; d++) {
            int mirrored = cardinal(mirror.mirror(CARDINAL[d]));
            if ((state.getValue(JOINS) & SofaLayout.bit(d)) != 0) {
                joins |= SofaLayout.bit(mirrored);
            }
            if ((state.getValue(BACK).mask() & SofaLayout.bit(d)) != 0) {
                back |= SofaLayout.bit(mirrored);
            }
        }
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING))).setValue(JOINS, joins)
                .setValue(BACK, SofaBack.fromMask(back));
    }

    /**
     * A LevelReader cannot write blocks, so regrouping is deferred to tick, which rewrites the
     * whole group.
     */
    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        // Plus de support : le sofa disparait.
        if (direction == Direction.DOWN && !Block.canSupportCenter(level, pos.below(), Direction.UP)) {
            return Blocks.AIR.defaultBlockState();
        }
        // Un voisin horizontal a change : reconnexion au prochain tick.
        if (direction.getAxis().isHorizontal()) {
            ticks.scheduleTick(pos, this, STABILIZE_DELAY);
        }
        return state;
    }

    /**
     * Only when the block was not already a sofa: state rewrites from rebuild keep the block and
     * so schedule no new tick.
     */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (!level.isClientSide() && !oldState.is(this)) {
            level.scheduleTick(pos, this, STABILIZE_DELAY);
        }
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, Orientation orientation, boolean movedByPiston) {
        if (!level.isClientSide()) {
            level.scheduleTick(pos, this, STABILIZE_DELAY);
        }
    }

    /**
     * Several ticks scheduled for the same game tick cost only one rebuild per group.
     */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        Batch batch = batches.computeIfAbsent(level, ignored -> new Batch());
        if (batch.tick != level.getGameTime()) { // premier sofa servi ce tick : nouveau lot
            batch.tick = level.getGameTime();
            batch.done.clear();
        }
        if (batch.done.contains(pos)) {
            return; // deja couvert par un recalcul de ce tick
        }
        rebuild(level, pos);
    }

    /**
     * Reconnecte le groupe de sofas contenant {@code start}, y compris les voisins fantomes situes dans
     * des chunks non charges. Seul l'etat des blocs existants est reecrit.
     */
    public void rebuild(ServerLevel level, BlockPos start) {
        // The scheduled tick can run after the sofa was removed or replaced.
        if (!level.getBlockState(start).is(this)) {
            return;
        }
        Map<SofaLayout.Cell, Integer> faces = new HashMap<>();
        Map<SofaLayout.Cell, BlockState> blocks = new HashMap<>();
        Map<SofaLayout.Cell, Integer> joins = new HashMap<>();
        Map<SofaLayout.Cell, Integer> ghostBacks = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        // Stored in a set and a queue, so the position must not be mutable.
        queue.add(start.immutable());
        seen.add(start.immutable());

        while (!queue.isEmpty()) {
            BlockPos current = queue.remove();
            BlockState state = level.getBlockState(current);
            SofaLayout.Cell cell = new SofaLayout.Cell(current.getX(), current.getZ());
            faces.put(cell, cardinal(state.getValue(FACING)));
            blocks.put(cell, state);

            for (int d = 0; d < 4; d++) {
                BlockPos neighbor = current.relative(CARDINAL[d]);
                // hasChunkAt avoids loading a chunk; a join toward an unloaded chunk is kept as a
                // ghost cell and not dropped.
                if (!level.hasChunkAt(neighbor)) {
                    // Raccord deja present vers un chunk non charge : on garde un voisin fantome dont
                    // l'orientation est deduite du dossier de ce sofa.
                    if ((state.getValue(JOINS) & SofaLayout.bit(d)) != 0) {
                        SofaLayout.Cell ghost = new SofaLayout.Cell(neighbor.getX(), neighbor.getZ());
                        int back = state.getValue(BACK).mask();
                        // With one back at index b, the ghost faces (b + 2) & 3. Example: back
                        // mask 0b0100 (south, index 2) gives 0, north. Otherwise this sofa's own
                        // FACING is used.
                        int ghostFacing = Integer.bitCount(back) == 1
                                ? (Integer.numberOfTrailingZeros(back) + 2) & 3
                                : cardinal(state.getValue(FACING));
                        // A ghost reached from two sofas keeps the first facing it got.
                        faces.putIfAbsent(ghost, ghostFacing);
                        joins.merge(cell, SofaLayout.bit(d), (a, b) -> a | b);
                        joins.merge(ghost, SofaLayout.bit(d + 2), (a, b) -> a | b);
                        // Keyed by the real sofa, not the ghost: its current backs.
                        ghostBacks.put(cell, back);
                    }
                } else if (level.getBlockState(neighbor).is(this)) {
                    joins.merge(cell, SofaLayout.bit(d), (a, b) -> a | b);
                    if (seen.add(neighbor)) {
                        queue.add(neighbor);
                    }
                }
            }
        }

        // done belongs to the current game tick only; rebuild called outside tick, or with an
        // older batch, records nothing.
        Batch batch = batches.get(level);
        if (batch != null && batch.tick == level.getGameTime()) {
            batch.done.addAll(seen); // les fantomes ne sont pas dans `seen`
        }
        // An isolated sofa has no join, yet every cell in faces must have a joins entry (0).
        for (SofaLayout.Cell cell : faces.keySet()) {
            joins.putIfAbsent(cell, 0);
        }
        Map<SofaLayout.Cell, SofaLayout.Layout> layout = SofaLayout.calculate(faces, joins, ghostBacks);
        for (Map.Entry<SofaLayout.Cell, SofaLayout.Layout> entry : layout.entrySet()) {
            SofaLayout.Cell cell = entry.getKey();
            SofaLayout.Layout target = entry.getValue();
            BlockState old = blocks.get(cell);
            if (old == null) {
                continue; // cellule fantome : pas de bloc a reecrire
            }
            BlockState updated = old.setValue(JOINS, target.joins()).setValue(BACK, SofaBack.fromMask(target.backs()));
            // Block states are canonical instances, so an unchanged state is the same object and
            // no write happens; this lets repeated rebuilds settle.
            if (old != updated) {
                // UPDATE_CLIENTS only syncs clients, without neighborChanged calls on the
                // neighbors.
                level.setBlock(new BlockPos(cell.x(), start.getY(), cell.z()), updated, Block.UPDATE_CLIENTS);
            }
        }
    }

    /** Lacet de l'assise : dos tourne vers les dossiers, ou FACING sans dossier. */
    public static float seatYaw(BlockState state) {
        int mask = state.getValue(BACK).mask();
        int x = 0;
        int z = 0;
        for (int d = 0; d < 4; d++) {
            if ((mask & SofaLayout.bit(d)) != 0) {
                x -= CARDINAL[d].getStepX();
                z -= CARDINAL[d].getStepZ();
            }
        }
        return mask == 0 ? state.getValue(FACING).toYRot() : (float) Math.toDegrees(Math.atan2(-x, z));
    }

    /**
     * Decalage horizontal de l'assise vers les dossiers : {@link #SEAT_BACK_SHIFT} pour un dossier unique,
     * {@link #SEAT_CORNER_SHIFT} sinon.
     */
    public static Vec3 seatShift(BlockState state) {
        // Shift toward the backs. North + east gives (0.1, 0, -0.1); opposite backs cancel to
        // zero.
        int mask = state.getValue(BACK).mask();
        double amount = Integer.bitCount(mask) == 1 ? SEAT_BACK_SHIFT : SEAT_CORNER_SHIFT;
        double x = 0;
        double z = 0;
        for (int d = 0; d < 4; d++) {
            if ((mask & SofaLayout.bit(d)) != 0) {
                x += CARDINAL[d].getStepX() * amount;
                z += CARDINAL[d].getStepZ() * amount;
            }
        }
        return new Vec3(x, 0, z);
    }

    // Le joueur s'assoit sur une SofaSeatEntity creee au-dessus du bloc.
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Sneaking, spectating or already riding: let other interactions happen.
        if (player.isSecondaryUseActive() || player.isSpectator() || player.isPassenger()) {
            return InteractionResult.PASS;
        }
        // The client only confirms; the seat is created on the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // Nettoie les sieges restes sur ce bloc.
        for (SofaSeatEntity stale : level.getEntitiesOfClass(SofaSeatEntity.class, new AABB(pos).inflate(0.1))) {
            if (stale.blockPosition().equals(pos)) {
                if (stale.isVehicle()) {
                    return InteractionResult.CONSUME; // deja occupe
                }
                stale.discard();
            }
        }
        // Checked again at each use, since the block above can change after placement.
        if (!level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()) {
            return InteractionResult.CONSUME; // pas de place au-dessus
        }
        SofaSeatEntity seat = new SofaSeatEntity(CasinoDecoMod.SEAT, level);
        Vec3 shift = seatShift(state);
        seat.setPos(pos.getX() + 0.5 + shift.x, pos.getY() + SEAT_HEIGHT, pos.getZ() + 0.5 + shift.z);
        seat.setYRot(seatYaw(state));
        // Entity not added: there is nothing to ride.
        if (!level.addFreshEntity(seat)) {
            return InteractionResult.CONSUME;
        }
        if (!player.startRiding(seat)) {
            seat.discard(); // pas de siege orphelin
            return InteractionResult.CONSUME;
        }
        // aligne le joueur sur le siege
        player.setYRot(seat.getYRot());
        // A null player plays the sound for every nearby player, the seated one included.
        level.playSound(null, pos, SoundEvents.CUSHION_SIT, SoundSource.BLOCKS, 0.7f, 1f);
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // Riders are ejected before the seat is discarded, so nobody stays seated on a removed
        // sofa.
        for (SofaSeatEntity seat : level.getEntitiesOfClass(SofaSeatEntity.class, new AABB(pos).inflate(0.1))) {
            if (seat.blockPosition().equals(pos)) { // seulement le siege de ce bloc
                seat.ejectPassengers();
                seat.discard();
            }
        }
        // Neighboring sofas must drop their join toward this now-removed block.
        for (Direction direction : CARDINAL) {
            BlockPos neighbor = pos.relative(direction);
            // hasChunkAt : ne charge pas de chunk
            if (level.hasChunkAt(neighbor) && level.getBlockState(neighbor).is(this)) {
                level.scheduleTick(neighbor, this, STABILIZE_DELAY);
            }
        }
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }
}
