/*
 * Checks DuckDerbyRace.plan as a pure function of winner lane and seed, without a launch. For
 * every lane as winner and three seeds, the ranks must give each place to exactly one lane, with
 * the winner at rank 0 and every other lane finishing later. Each lane's progress reaches 1.0
 * exactly at its finish tick, and the phase ticks must come in order. A winner index equal to
 * LANES must be rejected.
 */
package fr.ixravio.casino;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The race plan the derby's result and payouts rest on. */
class DuckDerbyRacePlanTest {
    @Test
    void theWinnerFinishesFirstAndEveryLaneHasItsOwnPlace() {
        for (int winner = 0; winner < DuckDerbyRace.LANES; winner++) {
            for (long seed : new long[] {0L, 42L, -7L}) {
                DuckDerbyRace.Plan plan = DuckDerbyRace.plan(winner, seed);
                assertEquals(winner, plan.winner());
                assertEquals(0, plan.rank(winner));
                int[] byRank = new int[DuckDerbyRace.LANES];
                for (int lane = 0; lane < DuckDerbyRace.LANES; lane++) byRank[plan.rank(lane)]++;
                // byRank counts the lanes at each place. All ones means no place is shared or
                // empty; the literal assumes four lanes.
                assertArrayEquals(new int[] {1, 1, 1, 1}, byRank);
                for (int lane = 0; lane < DuckDerbyRace.LANES; lane++) {
                    if (lane != winner) assertTrue(plan.finishTick(lane) > plan.winnerFinishTick());
                    // raceProgress takes ticks counted from GO, so the finish tick is shifted by
                    // GO. Ten ticks before finishing, the duck has not yet arrived.
                    assertEquals(1.0, plan.raceProgress(lane, plan.finishTick(lane) - DuckDerbyRace.GO), 1e-9);
                    assertTrue(plan.raceProgress(lane, plan.finishTick(lane) - DuckDerbyRace.GO - 10) < 1.0);
                }
                // runnerUp must pick the lane at rank 1, the one the derby pays the stake back to.
                int second = DuckDerbyBlockEntity.runnerUp(plan);
                assertEquals(1, plan.rank(second));
                assertTrue(plan.resultTick() > plan.winnerFinishTick() && plan.endTick() > plan.returnEndTick());
                // A fresh plan from the same winner and seed gives the same finish tick, so the
                // plan can be rebuilt from those two values.
                assertEquals(plan.finishTick(second), DuckDerbyRace.plan(winner, seed).finishTick(second));
            }
        }
        // Lane 4 is one past the last lane.
        assertThrows(IllegalArgumentException.class, () -> DuckDerbyRace.plan(4, 1L));
    }
}
