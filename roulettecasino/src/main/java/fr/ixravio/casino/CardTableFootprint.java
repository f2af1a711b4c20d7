package fr.ixravio.casino;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The layout of a multi-block card table: {@code columns x rows} parts, the anchor part, and the shape boxes in
 * pixel coordinates across the whole table, cut into per-part shapes for each facing.
 */
final class CardTableFootprint {
    final int columns, parts, anchor;
    final IntegerProperty property;
    final VoxelShape[][] shapes;
    private final int[][] boxes;

    /** @param anchor the part the other parts are positioned from. */
    CardTableFootprint(int columns, int rows, int anchor, int[][] boxes) {
        this.columns = columns;
        this.parts = columns * rows;
        this.anchor = anchor;
        this.boxes = boxes;
        // Part numbers run 0..parts-1, row by row.
        this.property = IntegerProperty.create("part", 0, parts - 1);
        this.shapes = buildShapes();
    }

    BlockPos partPos(BlockPos origin, Direction facing, int part) {
        // Column and row offsets from the anchor before rotation. With 3 columns and anchor 1,
        // part 5 gives x = 1, z = 1.
        int x = part % columns - anchor % columns;
        int z = part / columns - anchor / columns;
        return origin.offset(BlackjackTableBlock.rotatedOffset(facing, x, z));
    }

    BlockPos anchorOf(BlockPos pos, BlockState state) {
        // Inverse of partPos: subtracts this part's rotated offset from its position.
        return pos.subtract(partPos(BlockPos.ZERO, state.getValue(CardTableBlock.FACING), state.getValue(property)));
    }

    /** Boxes clipped to one part's cell, in local coordinates, rotated {@code turns} quarter-turns. */
    List<int[]> cellBoxes(int part, int turns) {
        int column = part % columns, row = part / columns;
        var out = new ArrayList<int[]>();
        for (int[] b : boxes) {
            // Cell (column, row) covers pixels [16*column, 16*column + 16) in x and [16*row,
            // 16*row + 16) in z. Y is never clipped.
            int x0 = Math.max(b[0], column * 16), x1 = Math.min(b[3], column * 16 + 16);
            int z0 = Math.max(b[2], row * 16), z1 = Math.min(b[5], row * 16 + 16);
            // Boxes that do not overlap this cell are dropped.
            if (x0 >= x1 || z0 >= z1) continue;
            x0 -= column * 16; x1 -= column * 16; z0 -= row * 16; z1 -= row * 16;
            for (int i = 0; i < turns; i++) { // one quarter-turn maps (x,z) to (16 - z, x)
                int nx0 = 16 - z1, nx1 = 16 - z0, nz0 = x0, nz1 = x1;
                x0 = nx0;
                x1 = nx1;
                z0 = nz0;
                z1 = nz1;
            }
            out.add(new int[] {x0, b[1], z0, x1, b[4], z1});
        }
        return out;
    }

    private VoxelShape[][] buildShapes() {
        // Indexed [quarter-turns][part]; a cell that no box touches gets an empty shape.
        var shapes = new VoxelShape[4][parts];
        for (int turns = 0; turns < 4; turns++)
            for (int part = 0; part < parts; part++) {
                VoxelShape shape = Shapes.empty();
                for (var b : cellBoxes(part, turns)) shape = Shapes.or(shape, Block.box(b[0], b[1], b[2], b[3], b[4], b[5]));
                shapes[turns][part] = shape;
            }
        return shapes;
    }
}
