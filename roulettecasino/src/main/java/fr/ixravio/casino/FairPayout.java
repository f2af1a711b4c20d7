/*
 * Splits amounts into whole shares. share gives one slot its base share plus possibly one leftover
 * unit, roll derives that slot's repeatable pick from a seed, and expected gives the exact
 * fractional average.
 */
package fr.ixravio.casino;

/** Splits an amount into near-equal shares; leftover units go to slots picked by a seeded roll. */
public final class FairPayout {
    private FairPayout() {
    }

    /**
     * A slot gets one extra unit when its roll, taken mod parts, is below the remainder. Example:
     * 10 over 3 gives base 3 and remainder 1, so roll 0 yields 4 and rolls 1 or 2 yield 3.
     */
    public static int share(long amount, int parts, int roll) {
        if (amount <= 0L || parts <= 0) {
            return 0;
        }
        long base = amount / parts;
        long remainder = amount % parts;
        return (int) (
                base + (Math.floorMod(roll, parts) < remainder ? 1L : 0L)
        );
    }

    /**
     * Mixes seed and slot through shift-xor-multiply rounds into a value from 0 to parts - 1.
     * parts must be positive, since floorMod by zero throws.
     */
    public static int roll(long seed, int slot, int parts) {
        long mixed = seed + 0x9E3779B97F4A7C15L * (slot + 1L);
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        mixed ^= mixed >>> 31;
        return (int) Math.floorMod(mixed, (long) parts);
    }

    public static double expected(long amount, int parts) {
        return parts <= 0 ? 0d : amount / (double) parts;
    }
}
