package fr.ixravio.casino;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The blackjack table's collision boxes, built from pixel masks of the
 * north-facing footprint: a pedestal up to {@link #PEDESTAL_TOP} and the table
 * body from there up to {@link #TABLE_TOP}.
 */
public final class BlackjackFootprint {

    /** Footprint size in pixels. */
    static final int PX_X = 64;
    static final int PX_Z = 32;
    /** Centre column of the footprint. */
    static final int CENTER_X = 32;
    /** Erosion steps for the pedestal mask. */
    static final int PEDESTAL_INSET = 6;
    /** Erosion steps for the plinth mask. */
    static final int PLINTH_INSET = 5;
    /** Top of the pedestal, in pixels. */
    static final int PEDESTAL_TOP = 10;
    /** Top of the table body, in pixels. */
    static final int TABLE_TOP = 15;

    private BlackjackFootprint() {}

    /** Half disc centred on the north edge at X = 32; {@code twoR} is twice the radius. */
    static boolean[][] disc(int twoR) {
        boolean[][] m = new boolean[PX_Z][PX_X];
        for (int z = 0; z < PX_Z; z++)
            for (int x = 0; x < PX_X; x++) {
                // Coordinates are doubled so pixel centres are tested exactly. dx is twice the
                // centre's offset from X = 32, and dz is twice its distance from the north edge.
                // disc(64) keeps pixel (0, 0), since 63² + 1² = 3970 ≤ 4096, but drops corner (0,
                // 31).
                int dx = 2 * x + 1 - PX_X;
                int dz = 2 * z + 1;
                m[z][x] = dx * dx + dz * dz <= twoR * twoR;
            }
        return m;
    }

    static boolean[][] rowsFrom(int z0) {
        boolean[][] m = new boolean[PX_Z][PX_X];
        for (int z = z0; z < PX_Z; z++)
            for (int x = 0; x < PX_X; x++) m[z][x] = true;
        return m;
    }

    /** Shrinks the mask by one pixel on every side except the north edge. */
    static boolean[][] erode(boolean[][] m) {
        boolean[][] out = new boolean[PX_Z][PX_X];
        for (int z = 0; z < PX_Z; z++)
            for (int x = 0; x < PX_X; x++) {
                // Outside the north edge counts as filled, so that edge stays flush. The other
                // borders count as empty and get eaten.
                boolean n = z == 0 || m[z - 1][x];
                boolean s = z + 1 < PX_Z && m[z + 1][x];
                boolean w = x > 0 && m[z][x - 1];
                boolean e = x + 1 < PX_X && m[z][x + 1];
                out[z][x] = m[z][x] && n && s && w && e;
            }
        return out;
    }

    static boolean[][] onion(int steps) {
        // onion(0) is the full half disc of radius 32; each step shrinks it by one pixel.
        boolean[][] m = disc(PX_X);
        for (int i = 0; i < steps; i++) m = erode(m);
        return m;
    }

    static boolean[][] or(boolean[][] a, boolean[][] b) {
        boolean[][] out = new boolean[PX_Z][PX_X];
        for (int z = 0; z < PX_Z; z++)
            for (int x = 0; x < PX_X; x++) out[z][x] = a[z][x] || b[z][x];
        return out;
    }

    static boolean[][] and(boolean[][] a, boolean[][] b) {
        boolean[][] out = new boolean[PX_Z][PX_X];
        for (int z = 0; z < PX_Z; z++)
            for (int x = 0; x < PX_X; x++) out[z][x] = a[z][x] && b[z][x];
        return out;
    }

    /** A mask as merged boxes {x0, x1, z0, z1} in pixels. */
    static List<int[]> maskBoxes(boolean[][] mask) {
        List<int[]> boxes = new ArrayList<>();
        Map<Long, Integer> open = new LinkedHashMap<>(); // key: x0<<32|x1 → start z
        // The loop runs one row past the end, where there are no runs, so every open box closes.
        for (int z = 0; z <= PX_Z; z++) {
            List<long[]> rows = new ArrayList<>();
            if (z < PX_Z) for (int x = 0; x < PX_X; ) {
                if (!mask[z][x]) { x++; continue; }
                int x0 = x;
                while (x < PX_X && mask[z][x]) x++;
                rows.add(new long[] {x0, x});
            }
            List<Long> rowKeys = new ArrayList<>();
            // x0 and x1 are below 64, so both fit in one long key. The low half decodes back to
            // x1.
            for (long[] r : rows) rowKeys.add(r[0] << 32 | r[1]);
            List<Long> closing = new ArrayList<>();
            // A box continues only while the next row has a run with exactly the same x0 and x1.
            // Any change closes it with an exclusive z1. LinkedHashMap keeps the output order
            // deterministic.
            for (Long k : open.keySet()) if (!rowKeys.contains(k)) closing.add(k);
            for (Long k : closing) {
                int zStart = open.remove(k);
                boxes.add(new int[] {(int) (k >> 32), (int) (long) k, zStart, z});
            }
            for (Long k : rowKeys) open.putIfAbsent(k, z);
        }
        return boxes;
    }

    /** The table's collision boxes {x0, y0, z0, x1, y1, z1}, in pixels. */
    public static List<int[]> collisionBoxes() {
        List<int[]> boxes = new ArrayList<>();
        // The pedestal is the union of the mask eroded 6 times, from row 2, and the mask eroded 5
        // times, from row 1.
        boolean[][] base = or(and(onion(PEDESTAL_INSET), rowsFrom(2)),
                and(onion(PLINTH_INSET), rowsFrom(1)));
        for (int[] b : maskBoxes(base))
            boxes.add(new int[] {b[0], 0, b[2], b[1], PEDESTAL_TOP, b[3]});
        // The table body uses the full footprint from PEDESTAL_TOP to TABLE_TOP.
        for (int[] b : maskBoxes(onion(0)))
            boxes.add(new int[] {b[0], PEDESTAL_TOP, b[2], b[1], TABLE_TOP, b[3]});
        return boxes;
    }
}
