/*
 * Turns boxes, given in sixteenths of a block, by quarter turns about the vertical axis, and
 * byFacing merges them into four block shapes.
 */
package fr.ixravio.casinodeco;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class DecorShapes {
    private DecorShapes() {
    }

    static int index(Direction facing) {
        return facing.get2DDataValue();
    }

    /**
     * Each step maps x to 16 - z and z to x; min and max swap so x0 stays below x1, e.g. x 0..4, z
     * 2..6 becomes x 10..14, z 0..4. Heights are kept.
     */
    static double[] turn(double[] b, int steps) {
        double x0 = b[0], z0 = b[2], x1 = b[3], z1 = b[5];
        for (int i = 0; i < steps; i++) {
            double nx0 = 16 - z1, nx1 = 16 - z0;
            z0 = x0; z1 = x1; x0 = nx0; x1 = nx1;
        }
        return new double[]{x0, b[1], z0, x1, b[4], z1};
    }

    /**
     * Applies the same quarter turn as turn to a single {x, y, z} point.
     */
    static double[] turnPoint(double[] p, int steps) {
        double x = p[0], z = p[2];
        for (int i = 0; i < steps; i++) {
            double nx = 16 - z;
            z = x;
            x = nx;
        }
        return new double[]{x, p[1], z};
    }

    static VoxelShape[] byFacing(double[][] boxes) {
        VoxelShape[] shapes = new VoxelShape[4];
        // Slot steps holds every box turned steps times, unioned and then optimized.
        for (int steps = 0; steps < 4; steps++) {
            VoxelShape shape = Shapes.empty();
            for (double[] b : boxes) {
                double[] t = turn(b, steps);
                shape = Shapes.or(shape, Block.box(t[0], t[1], t[2], t[3], t[4], t[5]));
            }
            shapes[steps] = shape.optimize();
        }
        return shapes;
    }
}
