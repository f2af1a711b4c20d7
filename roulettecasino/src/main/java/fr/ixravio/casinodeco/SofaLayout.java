/*
 * Works out which sides of each sofa cell on a horizontal grid join a neighbour, carry a back or
 * carry an arm, using masks with north 1, east 2, south 4 and west 8. The one-argument calculate
 * builds join masks from which neighbouring cells exist, then delegates to the three-argument
 * form. That form settles lone cells, corners and junctions first, then walks each straight run
 * breadth-first so the whole run shares one back side.
 */
package fr.ixravio.casinodeco;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class SofaLayout {
    private SofaLayout() {
    }

    /**
     * Direction 0 steps to z-1 (north), 1 to x+1, 2 to z+1 and 3 to x-1, and any int is reduced
     * with & 3, so -1 acts as 3. Ordering by x then z gives the tie-breaks used in calculate.
     */
    public record Cell(int x, int z) implements Comparable<Cell> {
        public Cell step(int direction) {
            return switch (direction & 3) {
                case 0 -> new Cell(x, z - 1);
                case 1 -> new Cell(x + 1, z);
                case 2 -> new Cell(x, z + 1);
                default -> new Cell(x - 1, z);
            };
        }

        @Override
        public int compareTo(Cell other) {
            int xOrder = Integer.compare(x, other.x);
            return xOrder != 0 ? xOrder : Integer.compare(z, other.z);
        }
    }

    public record Layout(int joins, int backs, int arms) {
        public int geometry() {
            // Backs go in bits 0-3, arms in bits 4-7 and joins in bits 8-11, so joins 0b0010,
            // backs 0b1000 and arms 0b1000 give 0x288.
            return joins << 8 | backs | arms << 4;
        }
    }

    public static int bit(int direction) {
        return 1 << (direction & 3);
    }

    /**
     * Rotates clockwise by quarter turns and wraps the top bit round, so 0b1001 (north and west)
     * turned once gives 0b0011 (north and east).
     */
    public static int turnMask(int mask, int turns) {
        turns &= 3;
        return ((mask << turns) | (mask >> (4 - turns))) & 0xf;
    }

    public static boolean isCorner(int joins) {
        return Integer.bitCount(joins) == 2 && joins != 0b0101 && joins != 0b1010;
    }

    /**
     * Only open ends get arms. A lone cell gets both sides beside its facing, and an end cell gets
     * the side opposite its single join, so join east 0b0010 gives arm west 0b1000.
     */
    public static int arms(int joins, int facing) {
        if (joins == 0) {
            return bit(facing + 1) | bit(facing + 3);
        }
        if (Integer.bitCount(joins) == 1) {
            return bit(Integer.numberOfTrailingZeros(joins) + 2);
        }
        return 0;
    }

    /**
     * Returns 0 for a north-south run, 1 for an east-west run, and -1 for cells outside any
     * straight run.
     */
    private static int axis(int joins) {
        if (joins == 0 || isCorner(joins) || Integer.bitCount(joins) > 2) {
            return -1;
        }
        return (joins & 0b0101) != 0 ? 0 : 1;
    }

    public static Map<Cell, Layout> calculate(Map<Cell, Integer> facing) {
        Map<Cell, Integer> joins = new HashMap<>();
        for (Cell cell : facing.keySet()) {
            int mask = 0;
            for (int d = 0; d < 4; d++) {
                if (facing.containsKey(cell.step(d))) {
                    mask |= bit(d);
                }
            }
            joins.put(cell, mask);
        }
        return calculate(facing, joins, Map.of());
    }

    /**
     * Every key of facing, and every cell a join bit points to, needs an entry in joins because
     * the values are unboxed. A saved back counts only when exactly one of its bits lies across
     * the run.
     */
    public static Map<Cell, Layout> calculate(
            Map<Cell, Integer> facing,
            Map<Cell, Integer> joins,
            Map<Cell, Integer> continuationBack
    ) {
        Map<Cell, Layout> result = new HashMap<>();
        for (Cell cell : facing.keySet()) {
            int mask = joins.get(cell);
            int faceDir = facing.get(cell);
            if (mask == 0) {
                result.put(cell, new Layout(0, bit(faceDir + 2), arms(0, faceDir)));
            } else if (isCorner(mask) || Integer.bitCount(mask) > 2) {
                // Corners and junctions put a back on every side that has no join.
                result.put(cell, new Layout(mask, 0b1111 ^ mask, 0));
            }
        }
        for (Cell start : facing.keySet()) {
            if (result.containsKey(start)) {
                continue;
            }
            int lineAxis = axis(joins.get(start));
            // A back must lie across the run, so a north-south run allows only east or west.
            int perpendicular = lineAxis == 0 ? 0b1010 : 0b0101;
            List<Cell> segment = new ArrayList<>();
            Set<Cell> visited = new HashSet<>();
            ArrayDeque<Cell> queue = new ArrayDeque<>();
            queue.add(start);
            visited.add(start);
            TreeMap<Cell, Integer> constraints = new TreeMap<>();
            TreeMap<Cell, Integer> continuation = new TreeMap<>();
            Cell anchor = start;
            while (!queue.isEmpty()) {
                Cell cell = queue.remove();
                segment.add(cell);
                // The anchor ends as the smallest cell by x then z, so the fallback is the same
                // whichever cell the search starts from.
                if (cell.compareTo(anchor) < 0) {
                    anchor = cell;
                }
                int savedBack = continuationBack.getOrDefault(cell, 0) & perpendicular;
                if (Integer.bitCount(savedBack) == 1) {
                    continuation.put(cell, savedBack);
                }
                for (int d : new int[]{lineAxis, lineAxis + 2}) {
                    if ((joins.get(cell) & bit(d)) == 0) {
                        continue;
                    }
                    Cell next = cell.step(d);
                    int nextMask = joins.get(next);
                    if (axis(nextMask) == lineAxis) {
                        if (visited.add(next)) {
                            queue.add(next);
                        }
                        continue;
                    }
                    // The open side of an adjacent corner or junction that lies across the run
                    // becomes the constraint. A north-south run ending at a corner joined north
                    // and east gets west (0b1000), and a four-way junction adds nothing.
                    int outside = (0b1111 ^ nextMask) & perpendicular;
                    if (Integer.bitCount(outside) == 1) {
                        constraints.put(next, outside);
                    }
                }
            }
            int back;
            // Corner constraints beat saved backs, and the lowest cell's entry decides among
            // several.
            if (!constraints.isEmpty()) {
                back = constraints.firstEntry().getValue();
            } else if (!continuation.isEmpty()) {
                back = continuation.firstEntry().getValue();
            } else {
                int preferred = (facing.get(anchor) + 2) & 3;
                back = bit(preferred);
                // If the side opposite the facing lies along the run, the next side clockwise is
                // used, so a north-south run whose anchor faces north gets west.
                if ((back & perpendicular) == 0) {
                    back = bit(preferred + 1);
                }
            }
            for (Cell cell : segment) {
                result.put(
                        cell,
                        new Layout(
                                joins.get(cell),
                                back,
                                arms(joins.get(cell), facing.get(cell))
                        )
                );
            }
        }
        return result;
    }
}
