/*
 * Gives the position of each of the 12 sign bulbs: two at x 4.5, eight evenly spaced in a row at y
 * 30.5, and two at x 43.5.
 */
package fr.ixravio.casino;

public final class DuckDerbySignLights {
    public static final int BULBS = 12;
    public static final double SIZE = 0.75;
    private DuckDerbySignLights() {
    }

    public static double x(int bulb) {
        return bulb < 2 ? 4.5 : bulb < 10 ? 5.5 + (bulb - 2) * (37.0 / 7.0) : 43.5;
    }

    public static double y(int bulb) {
        return bulb < 2 ? 21 + 5 * bulb : bulb < 10 ? 30.5 : bulb == 10 ? 26 : 21;
    }
}
