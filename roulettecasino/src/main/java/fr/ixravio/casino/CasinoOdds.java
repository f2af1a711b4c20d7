/*
 * Picks outcomes for roulette, duck derby, slots, the fortune wheel and plinko so that a win
 * happens at a configured percentage, and computes the average return for that percentage. Each
 * game's outcome space is split once, at class load, into a winning and a losing ticket array by
 * `pool`. `draw` first rolls against the percentage to choose one of the two arrays, then picks a
 * ticket from it uniformly. Within each side, every outcome's odds therefore stay proportional to
 * its weight. Every random call goes through `roll`, which rejects values outside the requested
 * bound.
 */
package fr.ixravio.casino;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

/**
 * Adjusts each game's winning region while preserving the game's own payout and symbol rules.
 */
public final class CasinoOdds {
    /**
     * One pool per colour index from `colorOf`; every pocket has weight 1 and return 0, so only
     * the win/loss split matters.
     */
    private static final Pool[] ROULETTE = new Pool[3];
    static {
        for (int color = 0; color < ROULETTE.length; color++) {
            int selected = color;
            ROULETTE[color] = pool(RouletteSpin.POCKETS, number -> colorOf(number) == selected, number -> 1, number -> 0);
        }
    }

    /**
     * Slot outcomes are mixed-radix encodings decoded by `stops`. A win means a multiplier above
     * 1, and multiplying by 4 stores the return in quarter units.
     */
    private static final Pool SLOTS = pool(512,
            stop -> SlotMachineGame.evaluate(stops(stop)).multiplier() > 1,
            stop -> 1,
            stop -> SlotMachineGame.evaluate(stops(stop)).multiplier() * 4);

    /**
     * A segment counts as a win only when it returns more than 4 quarters, i.e. more than the
     * stake. Segment weights set how many tickets each segment gets.
     */
    private static final Pool WHEEL = pool(FortuneWheelGame.SEGMENTS,
            segment -> FortuneWheelGame.quarters(segment) > 4,
            FortuneWheelGame::weight,
            FortuneWheelGame::quarters);

    /**
     * Each path counts as one ticket, so pockets reached by more paths come up proportionally more
     * often within their side.
     */
    private static final Pool PLINKO = pool(PlinkoGame.PATHS,
            path -> PlinkoGame.quarters(PlinkoGame.pocketOf(path)) > 4,
            path -> 1,
            path -> PlinkoGame.quarters(PlinkoGame.pocketOf(path)));

    private CasinoOdds() {}

    public static int roulette(int color, int percent, IntUnaryOperator nextInt) {
        if (color < 0 || color > 2) throw new IllegalArgumentException("Invalid roulette color: " + color);
        // For colour 2 the percent is out of 1800 rather than 100, so percent 100 gives a 100/1800
        // win chance.
        return draw(ROULETTE[color], percent, color == 2 ? 1800 : 100, nextInt);
    }

    /** Returns the winning lane; the chosen lane wins with the given chance, otherwise another lane does. */
    public static int derby(int lane, int percent, IntUnaryOperator nextInt) {
        if (lane < 0 || lane >= DuckDerbyRace.LANES) throw new IllegalArgumentException("Invalid derby lane: " + lane);
        checkPercent(percent);
        Objects.requireNonNull(nextInt, "nextInt");
        // The first draw decides the win. Only on a loss is a second value drawn.
        if (roll(nextInt, 100) < percent) return lane;
        int loser = roll(nextInt, 3);
        // Picks among the other lanes by skipping the chosen one: with lane 2, draws 0, 1 and 2
        // map to lanes 0, 1 and 3.
        return loser < lane ? loser : loser + 1;
    }

    public static int[] slots(int percent, IntUnaryOperator nextInt) {
        return stops(draw(SLOTS, percent, 100, nextInt));
    }

    public static int wheel(int percent, IntUnaryOperator nextInt) {
        return draw(WHEEL, percent, 100, nextInt);
    }

    public static int plinko(int percent, IntUnaryOperator nextInt) {
        return draw(PLINKO, percent, 100, nextInt);
    }

    /** Theoretical return per unit bet for the given game type and win chance. */
    public static double expectedReturn(String type, int percent) {
        checkPercent(percent);
        double chance = percent / 100D;
        return switch (Objects.requireNonNull(type, "type")) {
            case "roulette" -> 2.0D * chance;
            // Worked value: at percent 25, 3×0.25 + 0.75/3 = 1.0.
            case "derby", "duck_derby" -> 3.0D * chance + (1.0D - chance) / 3.0D;
            case "slots", "slot_machine" -> SLOTS.expected(chance);
            case "wheel", "fortune_wheel" -> WHEEL.expected(chance);
            case "plinko" -> PLINKO.expected(chance);
            default -> throw new IllegalArgumentException("No explicit win chance for: " + type);
        };
    }

    private static int draw(Pool pool, int percent, int chanceParts, IntUnaryOperator nextInt) {
        checkPercent(percent);
        Objects.requireNonNull(nextInt, "nextInt");
        // Rolls out of `chanceParts`, so the win chance is percent/chanceParts, and 0 always lands
        // on the losing side.
        int[] outcomes = roll(nextInt, chanceParts) < percent ? pool.wins : pool.losses;
        // Because each outcome fills as many slots as its weight, a uniform index yields a
        // weighted outcome.
        return outcomes[roll(nextInt, outcomes.length)];
    }

    private static int roll(IntUnaryOperator nextInt, int bound) {
        int result = nextInt.applyAsInt(bound);
        // Guards against a supplier that ignores its bound, which would otherwise index past the
        // ticket array.
        if (result < 0 || result >= bound) throw new IllegalArgumentException("Random result outside 0.." + (bound - 1));
        return result;
    }

    private static void checkPercent(int percent) {
        if (percent < 0 || percent > 100) throw new IllegalArgumentException("Win chance outside 0..100: " + percent);
    }

    private static int colorOf(int pocket) {
        // Pocket 0 is colour 2, even pockets are colour 1, odd pockets are colour 0.
        return pocket == 0 ? 2 : (pocket & 1) == 0 ? 1 : 0;
    }

    private static int[] stops(int encoded) {
        int faces = SlotMachineGame.FACES;
        // Splits the code into three base-FACES digits, highest first: for FACES f, code
        // a·f²+b·f+c becomes {a, b, c}.
        return new int[]{encoded / (faces * faces), (encoded / faces) % faces, encoded % faces};
    }

    private static Pool pool(int outcomes, IntPredicate wins, IntUnaryOperator weight, IntUnaryOperator quarters) {
        int capacity = 0;
        // The first pass sums the weights to size both arrays; `addExact` throws rather than
        // wrapping on overflow.
        for (int outcome = 0; outcome < outcomes; outcome++) capacity = Math.addExact(capacity, weight.applyAsInt(outcome));
        int[] winning = new int[capacity];
        int[] losing = new int[capacity];
        int won = 0;
        int lost = 0;
        long winningQuarters = 0L;
        long losingQuarters = 0L;

        for (int outcome = 0; outcome < outcomes; outcome++) {
            int tickets = weight.applyAsInt(outcome);
            if (wins.test(outcome)) {
                Arrays.fill(winning, won, won + tickets, outcome);
                won += tickets;
                winningQuarters += (long) tickets * quarters.applyAsInt(outcome);
            } else {
                Arrays.fill(losing, lost, lost + tickets, outcome);
                lost += tickets;
                losingQuarters += (long) tickets * quarters.applyAsInt(outcome);
            }
        }
        // A side with no tickets would leave `draw` rolling a zero bound, so this fails at class
        // load instead.
        if (won == 0 || lost == 0) throw new IllegalStateException("A game must contain winning and losing outcomes");
        return new Pool(
                Arrays.copyOf(winning, won), Arrays.copyOf(losing, lost),
                winningQuarters / (4.0D * won), losingQuarters / (4.0D * lost));
    }

    private record Pool(int[] wins, int[] losses, double winningReturn, double losingReturn) {
        double expected(double chance) {
            return chance * winningReturn + (1.0D - chance) * losingReturn;
        }
    }
}
