/*
 * Maps the time since the station epoch, together with the station seed, to the track that plays
 * and how far into it. order shuffles the six track indices deterministically from the seed, and
 * at walks that order through one cycle.
 */
package fr.ixravio.casinosound;

import java.util.Random;

/** Server/client agreed timeline for the single clock shared by all lit speakers. */
public final class MusicTimeline {
    public static final String[] IDS = {
            "airport_lounge",
            "backbay_lounge",
            "jazz_brunch",
            "george_street_shuffle",
            "cool_vibes",
            "bossa_antigua",
    };

    public static final long[] LENGTH_MS = {
            307_700L,
            266_600L,
            323_200L,
            268_400L,
            218_400L,
            283_400L,
    };

    /**
     * Equals the sum of LENGTH_MS (1,667,700 ms); at relies on this, since a larger value could
     * reach the AssertionError.
     */
    public static final long CYCLE_MS = 1_667_700L;

    private MusicTimeline() {}

    /**
     * track indexes IDS and LENGTH_MS, offsetMs is the position within that track, and cycle
     * counts completed passes through the playlist.
     */
    public record Phase(int track, long offsetMs, long cycle) {}

    /** Fisher-Yates order driven by the station seed; both sides have the same Java PRNG. */
    public static int[] order(long seed) {
        int[] order = {0, 1, 2, 3, 4, 5};
        Random random = new Random(seed);
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int tmp = order[i];
            order[i] = order[j];
            order[j] = tmp;
        }
        return order;
    }

    public static Phase at(long elapsedMillis, long seed) {
        // Negative elapsed time is treated as the start of the first cycle.
        long clamped = Math.max(0L, elapsedMillis);
        long cycle = clamped / CYCLE_MS;
        long remaining = clamped % CYCLE_MS;
        // Example: at 2,000,000 ms, cycle is 1 and remaining is 332,300. If the order began with 4
        // and then 0, 332,300 − 218,400 = 113,900 falls inside track 0, so track 0 plays from
        // 113,900 ms.
        for (int track : order(seed)) {
            if (remaining < LENGTH_MS[track]) {
                return new Phase(track, remaining, cycle);
            }
            remaining -= LENGTH_MS[track];
        }
        throw new AssertionError("Playlist duration mismatch");
    }
}
