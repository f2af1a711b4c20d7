// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: a union of boxes in block units.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }

    public void forAllBoxes(Shapes.DoubleLineConsumer consumer) {
        for (AABB b : boxes) consumer.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }

    /** The same volume with repeated and fully enclosed boxes dropped. */
    public VoxelShape optimize() {
        // Only repeated and enclosed boxes are dropped, so touching boxes stay separate, while
        // Minecraft's optimize joins all boxes into one shape.
        List<AABB> unique = new ArrayList<>(new LinkedHashSet<>(boxes)), kept = new ArrayList<>();
        for (int i = 0; i < unique.size(); i++) {
            AABB b = unique.get(i);
            boolean inside = false;
            for (int j = 0; j < unique.size() && !inside; j++) if (j != i && encloses(unique.get(j), b)) inside = true;
            if (!inside) kept.add(b);
        }
        return new VoxelShape(kept);
    }

    private static boolean encloses(AABB o, AABB i) {
        return o.minX <= i.minX && o.minY <= i.minY && o.minZ <= i.minZ && o.maxX >= i.maxX && o.maxY >= i.maxY && o.maxZ >= i.maxZ;
    }

    @Override public boolean equals(Object o) { return o instanceof VoxelShape s && s.boxes.equals(boxes); }
    @Override public int hashCode() { return boxes.hashCode(); }
    @Override public String toString() { return "VoxelShape" + boxes; }
}
