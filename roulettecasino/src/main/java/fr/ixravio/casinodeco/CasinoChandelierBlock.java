package fr.ixravio.casinodeco;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Chandelier: nine body parts in a 3x3 footprint hanging from one or two chain parts above the
 * centre part. The chain is long only when there is enough free room below the clicked top
 * ({@link #ROOM_FOR_LONG_CHAIN}). The flames are spawned client-side through {@link #animateTick}.
 */
public final class CasinoChandelierBlock extends Block {
    /**
     * Parts 0 to 8 are the body, numbered row * 3 + column; 9 and 10 are the lower and upper chain
     * segments.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 10);

    /** Centre body part, which the chain hangs from. */
    public static final int ANCHOR = 4;
    /** Number of body parts; higher parts are the chain. */
    public static final int BODY_PARTS = 9;
    /**
     * A chain of length one has only CHAIN_UPPER. CHAIN_LOWER sits between it and the anchor only
     * when the chain is two long.
     */
    public static final int CHAIN_LOWER = 9;
    public static final int CHAIN_UPPER = 10;
    /** Longest chain, in segments above the anchor. */
    public static final int MAX_CHAIN = 2;
    /** Free blocks below the top needed for the long chain. */
    public static final int ROOM_FOR_LONG_CHAIN = 6;
    /**
     * Indexed by part, so CHANDELIER_BOXES needs an entry for each of the eleven parts.
     */
    private static final VoxelShape[] SELECTION = new VoxelShape[CHAIN_UPPER + 1];

    static {
        for (int part = 0; part < SELECTION.length; part++) {
            VoxelShape shape = Shapes.empty();
            for (double[] b : DecorGeometry.CHANDELIER_BOXES[part]) {
                // Box values are in pixels, sixteen to the block, as Block.box takes them.
                shape = Shapes.or(shape, box(b[0], b[1], b[2], b[3], b[4], b[5]));
            }
            SELECTION[part] = shape;
        }
    }

    /** Chance per flame and tick of a smoke wisp. */
    public static final float SMOKE_CHANCE = 0.3f;
    /** Chance per flame and tick of a crackle sound. */
    public static final float CRACKLE_CHANCE = 0.06f;

    /** Receives the particles and sounds of the candle flames. */
    public interface FlameSink {
        void smoke(double x, double y, double z);
        void flame(double x, double y, double z);
        /** A crackle of a candle wick. */
        void crackle(double x, double y, double z, float volume, float pitch);
    }

    public CasinoChandelierBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(PART, ANCHOR));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(PART);
    }

    /** World position of body {@code part} around {@code anchor}. */
    public static BlockPos bodyPos(BlockPos anchor, int part) {
        // Example: part 0 lies at (-1, 0, -1) from the anchor, part 5 at (+1, 0, 0) and part 8 at
        // (+1, 0, +1).
        return anchor.offset(part % 3 - 1, 0, part / 3 - 1);
    }

    public static BlockPos chainPos(BlockPos anchor, int k) {
        return anchor.above(k);
    }

    /** Part number of chain segment {@code k} for a chain of {@code length} segments. */
    public static int chainPart(int k, int length) {
        // With length 2, segment 1 is CHAIN_LOWER and segment 2 is CHAIN_UPPER. With length 1,
        // segment 1 is CHAIN_UPPER.
        return k == length ? CHAIN_UPPER : CHAIN_LOWER;
    }

    /** The chain length for a chandelier hung from {@code top}, by the free room below it. */
    public static int chainFor(LevelReader level, BlockPos top) {
        int free = 0;
        BlockPos p = top;
        // Counts the top itself and the blocks below it, stopping at six. Unloaded positions count
        // as free, and so does any block without collision, chandelier parts included.
        while (free < ROOM_FOR_LONG_CHAIN && !level.isOutsideBuildHeight(p)
                && (!level.hasChunkAt(p)
                    || level.getBlockState(p).getCollisionShape(level, p).isEmpty())) {
            free++;
            p = p.below();
        }
        // Example: five free blocks give a chain of 1; six or more give a chain of 2.
        return free >= ROOM_FOR_LONG_CHAIN ? MAX_CHAIN : MAX_CHAIN - 1;
    }

    /**
     * The anchor a part belongs to; null if a chain part does not lead down to an anchor
     * through loaded chain parts.
     */
    public static BlockPos anchorOf(LevelReader level, BlockPos pos, BlockState state) {
        int part = state.getValue(PART);
        if (part < BODY_PARTS) {
            // Inverse of bodyPos: part 0 lies at (-1, 0, -1), so its anchor is at (+1, 0, +1) from
            // it.
            return pos.offset(1 - part % 3, 0, 1 - part / 3);
        }
        BlockPos p = pos;
        // Walks down at most MAX_CHAIN blocks, since an upper segment is never more than two above
        // the anchor.
        for (int i = 0; i < MAX_CHAIN; i++) {
            p = p.below();
            // An unloaded block below counts as a broken link, and tick then removes this part.
            if (!level.hasChunkAt(p)) return null;
            BlockState s = level.getBlockState(p);
            if (!s.is(state.getBlock())) return null;
            if (s.getValue(PART) == ANCHOR) return p;
            if (s.getValue(PART) != CHAIN_LOWER) return null; // only a lower chain segment may lie between
        }
        return null;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos top = context.getClickedPos();
        Level level = context.getLevel();
        // The top segment hangs from the block above, which must hold a centred load on its lower
        // face. intactLength checks the same condition later.
        if (!Block.canSupportCenter(level, top.above(), Direction.DOWN)) return null;
        int length = chainFor(level, top);
        // The clicked position becomes the top chain segment, so the body lies length blocks
        // lower.
        BlockPos anchor = top.below(length);
        for (int i = 0; i < BODY_PARTS; i++) if (!free(level, bodyPos(anchor, i), context)) return null;
        // k == length is the clicked position itself, which also has to be replaceable.
        for (int k = 1; k <= length; k++) if (!free(level, chainPos(anchor, k), context)) return null;
        // Only the top segment is placed here; setPlacedBy adds the body and any lower segment.
        return defaultBlockState().setValue(PART, CHAIN_UPPER);
    }

    /**
     * A position is usable only if it is inside the build height and the world border, loaded, and
     * replaceable by this placement.
     */
    private boolean free(LevelReader level, BlockPos p, BlockPlaceContext context) {
        return !level.isOutsideBuildHeight(p) && level.hasChunkAt(p)
            && level.getWorldBorder().isWithinBounds(p)
            && level.getBlockState(p).canBeReplaced(context);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Runs on the server only; clients get the parts through the block updates.
        if (level.isClientSide()) return;
        // Recomputed the same way as in getStateForPlacement. The placed top has no collision, so
        // it still counts as free.
        int length = chainFor(level, pos);
        BlockPos anchor = pos.below(length);
        for (int i = 0; i < BODY_PARTS; i++) {
            level.setBlock(bodyPos(anchor, i), state.setValue(PART, i), Block.UPDATE_ALL);
        }
        // Stops below length because the segment at pos is already CHAIN_UPPER.
        for (int k = 1; k < length; k++) {
            level.setBlock(chainPos(anchor, k), state.setValue(PART, CHAIN_LOWER),
                Block.UPDATE_ALL);
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        // Runs only when this block appears fresh, not on a change between its own states. A part
        // set without its structure is checked next tick and removed.
        if (!level.isClientSide() && !old.is(this)) level.scheduleTick(pos, this, 1);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        // Tick on every shape change of a live part; the tick decides whether the structure broke.
        ticks.scheduleTick(pos, this, 1);
        return state;
    }

    /**
     * The chain length of an intact structure anchored at {@code anchor}, or zero if anything is
     * missing or wrong. Body parts in unloaded chunks are trusted; chain parts must be loaded.
     */
    private int intactLength(LevelReader level, BlockPos anchor) {
        for (int i = 0; i < BODY_PARTS; i++) {
            BlockPos p = bodyPos(anchor, i);
            if (!level.hasChunkAt(p)) continue;
            BlockState s = level.getBlockState(p);
            if (!s.is(this) || s.getValue(PART) != i) return 0;
        }
        int length = 0;
        // The first CHAIN_UPPER found ends the chain; anything other than CHAIN_LOWER below it
        // means the chain is broken.
        for (int k = 1; k <= MAX_CHAIN; k++) {
            BlockPos p = chainPos(anchor, k);
            // An unloaded chain part counts as broken, so tick then removes the structure.
            if (!level.hasChunkAt(p)) return 0;
            BlockState s = level.getBlockState(p);
            if (!s.is(this)) return 0;
            if (s.getValue(PART) == CHAIN_UPPER) {
                length = k;
                break;
            }
            if (s.getValue(PART) != CHAIN_LOWER) return 0;
        }
        if (length == 0) return 0;
        // The top chain segment must hang from a sturdy block, if that block is loaded.
        BlockPos above = chainPos(anchor, length + 1);
        // An unloaded block above is not checked and counts as support.
        return level.hasChunkAt(above) && !Block.canSupportCenter(level, above, Direction.DOWN)
            ? 0 : length;
    }

    private void removeParts(Level level, BlockPos anchor, BlockPos except, boolean drop) {
        for (int i = 0; i < BODY_PARTS; i++) {
            BlockPos p = bodyPos(anchor, i);
            // except is the part the player is breaking; it is left to the player's own break.
            if (p.equals(except) || !level.hasChunkAt(p)) continue;
            BlockState s = level.getBlockState(p);
            if (s.is(this) && s.getValue(PART) == i) {
                if (i == ANCHOR && drop) {
                    // Only the anchor is destroyed with drops, so the structure drops once,
                    // through its anchor.
                    level.destroyBlock(p, true);
                } else {
                    level.removeBlock(p, false);
                }
            }
        }
        for (int k = 1; k <= MAX_CHAIN; k++) {
            BlockPos p = chainPos(anchor, k);
            // The walk stops at the first unloaded, foreign or body block, or after the upper
            // segment.
            if (!level.hasChunkAt(p)) break;
            BlockState s = level.getBlockState(p);
            if (!s.is(this) || s.getValue(PART) < CHAIN_LOWER) break;
            boolean last = s.getValue(PART) == CHAIN_UPPER;
            // The excepted segment is passed over, but the walk goes on above it.
            if (!p.equals(except)) level.removeBlock(p, false);
            if (last) break;
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BlockPos anchor = anchorOf(level, pos, state);
        // A chain part with no anchor below is removed alone and drops nothing.
        if (anchor == null) {
            level.removeBlock(pos, false);
            return;
        }
        if (intactLength(level, anchor) == 0) {
            // Only the anchor drops; the other parts are removed.
            removeParts(level, anchor, null, true);
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        BlockPos originalAnchor = anchorOf(level, pos, state);
        // Checked before removeParts, which clears the anchor.
        boolean whole = originalAnchor != null && level.getBlockState(originalAnchor).is(this)
            && level.getBlockState(originalAnchor).getValue(PART) == ANCHOR;
        if (!level.isClientSide()) {
            BlockPos anchor = anchorOf(level, pos, state);
            // pos is excepted because the player's break removes it.
            if (anchor != null) removeParts(level, anchor, pos, false);
        }
        BlockState harvested = super.playerWillDestroy(level, pos, state, player);
        // When the structure was whole, the broken part is reported as the anchor.
        return whole ? harvested.setValue(PART, ANCHOR) : harvested;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // PART ranges from 0 to 10, which always falls within SELECTION.
        return SELECTION[state.getValue(PART)];
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty(); // selectable, but no collision
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        int part = state.getValue(PART);
        // Chain parts lie on the vertical axis, so rotation leaves them unchanged.
        if (part >= BODY_PARTS) return state;
        // c is the column (x) and r is the row (z) of the 3x3 footprint.
        int c = part % 3, r = part / 3;
        return state.setValue(PART, switch (rotation) {
            case NONE -> part;
            // Example: part 0 goes to 2 and part 2 goes to 8, turning the footprint clockwise
            // round the anchor; part 4 stays.
            case CLOCKWISE_90 -> (2 - r) + c * 3;
            case CLOCKWISE_180 -> (2 - r) * 3 + (2 - c);
            case COUNTERCLOCKWISE_90 -> (2 - c) * 3 + r;
        });
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        int part = state.getValue(PART);
        if (part >= BODY_PARTS) return state;
        int c = part % 3, r = part / 3;
        return switch (mirror) {
            case NONE -> state;
            // LEFT_RIGHT swaps rows (z), e.g. part 1 to 7. FRONT_BACK swaps columns (x), e.g. part
            // 3 to 5.
            case LEFT_RIGHT -> state.setValue(PART, (2 - r) * 3 + c);
            case FRONT_BACK -> state.setValue(PART, r * 3 + (2 - c));
        };
    }

    /**
     * The flames of one part, at the candle positions of that part. Coordinates only; the sink
     * decides what to spawn or play.
     */
    public static void animate(int part, BlockPos pos, RandomSource random, FlameSink sink) {
        for (double[] f : DecorGeometry.CHANDELIER_FLAMES[part]) {
            // Flame offsets are in pixels; e.g. {8, 4, 8} puts a flame at the block's centre, a
            // quarter block up.
            candle(pos.getX() + f[0] / 16.0, pos.getY() + f[1] / 16.0, pos.getZ() + f[2] / 16.0,
                CRACKLE_CHANCE, random, sink);
        }
    }

    /**
     * One candle flame: always a flame, a smoke wisp with {@link #SMOKE_CHANCE}, and a crackle
     * with {@code crackleChance} on the same roll.
     */
    public static void candle(double x, double y, double z, float crackleChance,
                              RandomSource random, FlameSink sink) {
        // One roll serves both, so a crackle only ever comes with smoke. With 0.06, about 6% of
        // flames crackle and 30% smoke; a crackleChance above SMOKE_CHANCE is capped by it.
        float roll = random.nextFloat();
        if (roll < SMOKE_CHANCE) {
            sink.smoke(x, y, z);
            if (roll < crackleChance) {
                // Volume lies between 1 and 2, and pitch between 0.3 and 1.0.
                sink.crackle(x, y, z, 1f + random.nextFloat(), random.nextFloat() * 0.7f + 0.3f);
            }
        }
        sink.flame(x, y, z);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Runs only on the client, so these particles and sounds are local to it.
        animate(state.getValue(PART), pos, random, new FlameSink() {
            @Override
            public void smoke(double x, double y, double z) {
                level.addParticle(ParticleTypes.SMOKE, x, y, z, 0, 0, 0);
            }

            @Override
            public void flame(double x, double y, double z) {
                level.addParticle(ParticleTypes.SMALL_FLAME, x, y, z, 0, 0, 0);
            }

            @Override
            public void crackle(double x, double y, double z, float volume, float pitch) {
                // false plays the sound at once, without a delay by distance.
                level.playLocalSound(x, y, z, SoundEvents.CANDLE_AMBIENT, SoundSource.BLOCKS,
                    volume, pitch, false);
            }
        });
    }
}
