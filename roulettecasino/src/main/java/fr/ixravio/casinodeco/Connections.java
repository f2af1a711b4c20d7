/*
 * Shared helpers for blocks that keep four boolean north, east, south and west properties, each
 * true when the neighbour on that side is the same block. around fills all four from the world,
 * mask packs them into a four-bit number, and rotate and mirror move the flags to the sides they
 * land on.
 */
package fr.ixravio.casinodeco;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Quatre proprietes booleennes de raccordement horizontal, vrai quand le voisin de ce cote est le
 * meme bloc.
 */
final class Connections {
    static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    static final BooleanProperty EAST = BlockStateProperties.EAST;
    static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    static final BooleanProperty WEST = BlockStateProperties.WEST;
    /** Ordre nord, est, sud, ouest, aligne sur PROPERTIES. */
    static final Direction[] SIDES = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
    private static final BooleanProperty[] PROPERTIES = {NORTH, EAST, SOUTH, WEST};

    private Connections() {}

    /**
     * Maps a horizontal side to its property; UP or DOWN throws, so callers must pass only
     * horizontal directions.
     */
    static BooleanProperty of(Direction side) {
        return switch (side) {
            case NORTH -> NORTH;
            case EAST -> EAST;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            default -> throw new IllegalArgumentException("Not horizontal: " + side);
        };
    }

    /** Masque des raccords : bit i pour SIDES[i]. */
    static int mask(BlockState state) {
        // Example: NORTH and SOUTH true give 1 | 4 = 5, and no connections give 0.
        int mask = 0;
        for (int i = 0; i < 4; i++) {
            if (state.getValue(PROPERTIES[i])) {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    /** Raccorde un etat a ses voisins du monde (meme bloc = raccorde). */
    static BlockState around(Block self, BlockState state, BlockGetter level, BlockPos pos) {
        for (int i = 0; i < 4; i++) {
            state = state.setValue(PROPERTIES[i], level.getBlockState(pos.relative(SIDES[i])).is(self));
        }
        return state;
    }

    static BlockState rotate(BlockState state, Rotation rotation) {
        BlockState rotated = state;
        for (Direction side : SIDES) {
            // Values are read from the untouched original state, so a flag that has already been
            // moved is never read back. With only NORTH set, a clockwise quarter turn sets EAST
            // and clears the rest.
            rotated = rotated.setValue(of(rotation.rotate(side)), state.getValue(of(side)));
        }
        return rotated;
    }

    static BlockState mirror(BlockState state, Mirror mirror) {
        BlockState mirrored = state;
        for (Direction side : SIDES) {
            // This also reads from the original state; a side the mirror keeps in place is
            // rewritten with its own value.
            mirrored = mirrored.setValue(of(mirror.mirror(side)), state.getValue(of(side)));
        }
        return mirrored;
    }
}
