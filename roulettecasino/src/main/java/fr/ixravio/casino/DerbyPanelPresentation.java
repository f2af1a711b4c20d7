/*
 * Pure static helpers for the derby panel client: grid layout, countdown fraction, opacity choice
 * and the plural form of the people label key. Nothing is shared between calls. Layout offsets are
 * centred on the origin, so callers translate to the panel centre before drawing.
 */
package fr.ixravio.casino;

/** Client layout and text decisions for the derby panels. */
public final class DerbyPanelPresentation {
    private DerbyPanelPresentation() {
    }

    /**
     * Cells are cellWidth wide with an 8 px gap and rows are 28 px tall; gridLeft and top are
     * negative because the frame is centred on the origin.
     */
    public record Layout(int width, int height, int columns, int cellWidth, int header, int gridLeft, int top) {
        public int x(int player) {
            // Example: 3 columns, cellWidth 40, gridLeft -68: player 4 sits in column 1 at -68 +
            // 48 = -20.
            return this.gridLeft + player % this.columns * (this.cellWidth + 8);
        }

        public int y(int player) {
            return this.top + this.header + player / this.columns * 28;
        }

        /**
         * The frame width includes an 8 px margin on each side, which is removed here.
         */
        public int textWidth() {
            return this.width - 16;
        }
    }

    /** Up to three player columns; the frame follows the larger of grid and title. */
    public static Layout layout(int cellWidth, int players, int headerLines, int titleWidth, boolean overflow) {
        // Zero or negative player counts still give one column, so later divisions by columns
        // never divide by zero.
        int columns = Math.max(1, Math.min(3, players));
        int gridWidth = columns * cellWidth + (columns - 1) * 8;
        int width = Math.max(gridWidth, titleWidth) + 16;
        int gridTop = 12;
        // Rows are the ceiling of players / columns. Example: 5 players, 3 columns, 2 header
        // lines, no overflow: 12 + 24 + 4 + 2 * 28 = 96, or 108 with the overflow line.
        int height = gridTop + headerLines * 12 + 4 + (players + columns - 1) / columns * 28 + (overflow ? 12 : 0);
        // Example: 3 columns of 40 give gridWidth 136 and gridLeft -68. With height 96, top is
        // -42, six pixels below the frame's top edge.
        return new Layout(width, height, columns, cellWidth, headerLines * 12 + 4, -gridWidth / 2, -height / 2 + 6);
    }

    /** Fraction of the interval left before the deadline, or 0 without a deadline. */
    public static float progress(long endsAt, long gameTime, float partialTick, int intervalTicks) {
        if (endsAt < 0 || intervalTicks <= 0)
            return 0f;
        // The partial tick is subtracted so the bar shrinks smoothly between ticks. Example:
        // endsAt 100, gameTime 80, partialTick 0.5, interval 40 gives 19.5 / 40 = 0.4875; a passed
        // deadline clamps to 0.
        return (float) Math.clamp((double) (endsAt - gameTime - Math.clamp(partialTick, 0f, 1f)) / intervalTicks, 0.0, 1.0);
    }

    /** Actionable panels stay fully opaque; others use the given opacity. */
    public static float opacity(boolean actionable, float spectatorOpacity) {
        return actionable ? 1f : spectatorOpacity;
    }

    /**
     * Russian uses person for counts ending in 1 except 11, and people_few for endings 2 to 4
     * except 12 to 14. Other languages use person only for exactly 1. Polish adds the same
     * people_few rule, so 22 gives people_few but 21 gives people. Examples in Russian: 21 gives
     * person, 11 gives people.
     */
    public static String peopleKey(int count, String language) {
        String prefix = "gui.roulettecasino.derby.";
        int lastDigit = count % 10, lastTwoDigits = count % 100;
        if ("ru_ru".equals(language)) {
            if (lastDigit == 1 && lastTwoDigits != 11) return prefix + "person";
            if (lastDigit >= 2 && lastDigit <= 4 && (lastTwoDigits < 12 || lastTwoDigits > 14)) return prefix + "people_few";
        } else if (count == 1) return prefix + "person";
        if ("pl_pl".equals(language) && lastDigit >= 2 && lastDigit <= 4 && (lastTwoDigits < 12 || lastTwoDigits > 14)) return prefix + "people_few";
        return prefix + "people";
    }
}
