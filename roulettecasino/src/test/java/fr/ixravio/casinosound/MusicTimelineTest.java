/*
 * Checks the MusicTimeline functions alone, without a launch. order(seed) must give the same
 * permutation of every track for the same seed, and at(ms, seed) must walk that order track by
 * track, wrap with a cycle count after each full cycle and clamp negative times to the start.
 */
package fr.ixravio.casinosound;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.ixravio.casinosound.MusicTimeline.Phase;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

/** The timeline both sides compute from the station's epoch and seed. */
class MusicTimelineTest {
    @Test
    void theSeedShufflesEveryTrackInExactlyOnceAndTheSameSeedGivesTheSameOrder() {
        Set<Integer> firsts = new HashSet<>();
        // Forty seeds, -20 to 19, so this holds only while there are no more than 40 tracks.
        for (long seed = -20; seed < 20; seed++) {
            int[] order = MusicTimeline.order(seed);
            // The sorted order must equal 0 to n-1, so each track appears exactly once.
            assertArrayEquals(IntStream.range(0, MusicTimeline.IDS.length).toArray(), IntStream.of(order).sorted().toArray());
            assertArrayEquals(order, MusicTimeline.order(seed));
            firsts.add(order[0]);
        }
        assertEquals(MusicTimeline.IDS.length, firsts.size());
    }

    @Test
    void theClockPlaysTheOrderTrackAfterTrackAndStartsItOverEachCycle() {
        long seed = 42L;
        int[] order = MusicTimeline.order(seed);
        assertEquals(LongStream.of(MusicTimeline.LENGTH_MS).sum(), MusicTimeline.CYCLE_MS);
        long start = 0;
        for (int track : order) {
            assertEquals(new Phase(track, 0, 0), MusicTimeline.at(start, seed));
            // Each track owns its first and last millisecond; start + LENGTH_MS is the next
            // track's offset 0.
            assertEquals(new Phase(track, MusicTimeline.LENGTH_MS[track] - 1, 0),
                    MusicTimeline.at(start + MusicTimeline.LENGTH_MS[track] - 1, seed));
            start += MusicTimeline.LENGTH_MS[track];
        }
        // Three cycles plus 1234 ms give the first track at 1234 ms, cycle 3, while that track is
        // longer than 1234 ms.
        assertEquals(new Phase(order[0], 1234, 3), MusicTimeline.at(3 * MusicTimeline.CYCLE_MS + 1234, seed));
        // Before the epoch (a client clock behind the server's) counts as the start.
        assertEquals(new Phase(order[0], 0, 0), MusicTimeline.at(-5000, seed));
    }
}
