/*
 * Pixel-art drawing helpers built only from filled rectangles, where later fills paint over
 * earlier ones to form borders, highlights and shadows. All colours are opaque ARGB values. Only
 * duck changes the pose, and it restores it before returning.
 */
package fr.ixravio.casino;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Small arcade-like drawing helpers. */
final class DerbyUiArt {
    /**
     * Opaque ARGB palette shared with other derby drawing code; INK labels the medal here.
     */
    static final int FELT = 0xFF204B3B, DARK = 0xFF142D25, INK = 0xFF263C31, CREAM = 0xFFF3E7BF;

    private DerbyUiArt() {
    }

    /** Layered frame with studs in each corner. */
    static void frame(GuiGraphicsExtractor g, int x, int y, int w, int h, int field) {
        // Each fill is inset one more pixel, leaving 1 px bands of dark, brown, gold and dark
        // green around the field. The field starts four pixels in, then gets a light top line and
        // a shadowed bottom line.
        g.fill(x, y, x + w, y + h, 0xFF0D1C16); g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF765629);
        g.fill(x + 2, y + 2, x + w - 2, y + h - 2, 0xFFC4A25D); g.fill(x + 3, y + 3, x + w - 3, y + h - 3, 0xFF102E23);
        g.fill(x + 4, y + 4, x + w - 4, y + h - 4, field); g.fill(x + 4, y + 4, x + w - 4, y + 5, 0xFF3C6650);
        g.fill(x + 4, y + h - 5, x + w - 4, y + h - 4, 0xFF17382B);
        // Two studs per corner, eight in all, set 5 px apart and stepping inward along x. Example:
        // x 0, w 100 puts the left studs at 6 and 11 and the right ones at 91 and 86.
        for (int c = 0; c < 2; ++c) for (int e = 0; e < 2; ++e) { int px = c == 0 ? x + 6 : x + w - 9, py = e == 0 ? y + 6 : y + h - 9;
            for (int i = 0; i < 2; ++i) stud(g, px + (c == 0 ? 5 * i : -5 * i), py); }
    }

    /**
     * Two overlapping dark rectangles make a 3x4 rounded stud; the lighter fills then stack toward
     * the top-left as a highlight.
     */
    private static void stud(GuiGraphicsExtractor g, int x, int y) {
        g.fill(x, y + 1, x + 3, y + 3, 0xFF775421); g.fill(x + 1, y, x + 3, y + 4, 0xFF775421);
        g.fill(x, y + 1, x + 3, y + 2, 0xFFD4AA4E); g.fill(x + 1, y, x + 2, y + 3, 0xFFEFD282); g.fill(x + 1, y + 1, x + 2, y + 2, 0xFFFFE8A0);
    }

    /** Placing marker: a numbered medal for the first two ranks, a cross otherwise. */
    static void outcome(GuiGraphicsExtractor g, Font font, int x, int y, int rank) {
        // Rank 0 takes the gold palette; any other rank below 2 takes the grey one.
        if (rank < 2) {
            int rim = rank == 0 ? 0xFF8F692B : 0xFF536764, face = rank == 0 ? 0xFFE1BA61 : 0xFFBCC9BD, shine = rank == 0 ? 0xFFFFE6A0 : 0xFFE4EADA;
            // Ribbon tails are drawn first so the medal body covers their tops; only y + 12 to y +
            // 16 stays visible.
            g.fill(x + 4, y + 9, x + 7, y + 16, 0xFF89423A); g.fill(x + 9, y + 9, x + 12, y + 16, 0xFF89423A);
            g.fill(x + 4, y, x + 12, y + 12, rim); g.fill(x + 2, y + 2, x + 14, y + 10, rim);
            g.fill(x + 4, y + 1, x + 12, y + 11, face); g.fill(x + 3, y + 3, x + 13, y + 9, face);
            g.fill(x + 4, y + 1, x + 10, y + 2, shine); g.fill(x + 3, y + 3, x + 4, y + 8, shine);
            // Ranks start at 0, so rank 0 prints "1".
            g.text(font, Integer.toString(rank + 1), x + 6, y + 2, INK, false);
        } else { // Crossed diagonals drawn over a shadow offset by one pixel.
            // Nine overlapping 2x2 steps form each diagonal; this darker pass sits one pixel lower
            // than the bright pass drawn over it.
            for (int i = 0; i < 9; ++i) { g.fill(x + 3 + i, y + 4 + i, x + 5 + i, y + 6 + i, 0xFF783F33); g.fill(x + 11 - i, y + 4 + i, x + 13 - i, y + 6 + i, 0xFF783F33); }
            for (int i = 0; i < 9; ++i) { g.fill(x + 3 + i, y + 3 + i, x + 5 + i, y + 5 + i, 0xFFAC5C48); g.fill(x + 11 - i, y + 3 + i, x + 13 - i, y + 5 + i, 0xFFAC5C48); }
        }
    }

    /** Inventory-style slot background. */
    static void slot(GuiGraphicsExtractor g, int x, int y) {
        // The item area is 16x16 inside a 1 px dark border. The light bottom and right edges and
        // the dark top and left edges give an inset look.
        g.fill(x - 1, y - 1, x + 17, y + 17, 0xFF15261E); g.fill(x, y, x + 16, y + 16, 0xFF49594D);
        g.fill(x, y + 16, x + 17, y + 17, 0xFF81917C); g.fill(x + 16, y, x + 17, y + 17, 0xFF81917C);
        g.fill(x, y, x + 16, y + 1, 0xFF354337); g.fill(x, y, x + 1, y + 16, 0xFF354337);
    }

    /**
     * Enabled buttons get a gold border; hover only changes the fill and top highlight of enabled
     * buttons.
     */
    static void button(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean enabled, boolean hovered) {
        g.fill(x, y, x + w, y + h, 0xFF10251C); g.fill(x + 1, y + 1, x + w - 1, y + h - 1, enabled ? 0xFFB5914B : 0xFF4C5B46);
        g.fill(x + 2, y + 2, x + w - 2, y + h - 2, enabled ? (hovered ? 0xFF3F7153 : 0xFF2B513D) : 0xFF283E30);
        g.fill(x + 2, y + 2, x + w - 2, y + 3, enabled ? (hovered ? 0xFF769367 : 0xFF527357) : 0xFF3A4E3C);
        g.fill(x + 2, y + h - 3, x + w - 2, y + h - 2, 0xFF172F23);
    }

    /** Pixel-art duck profile: pale head, saturated body, orange bill and separate legs. */
    static void duck(GuiGraphicsExtractor g, int x, int y, int color, float scale) {
        int[] light = {0xFFFFDE68, 0xFFDD6660, 0xFFF3EDDA, 0xFF667073};
        int[] mid = {0xFFE9B83F, 0xFFAC3E3D, 0xFFD3CEBA, 0xFF39464A};
        int[] dark = {0xFFB77F2A, 0xFF7B2B2F, 0xFFAAA58F, 0xFF233236};
        // Pushed before translating and scaling and popped at the end, so later drawing is not
        // affected.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.fill(2, 8, 12, 13, dark[color]);
        g.fill(1, 7, 4, 10, mid[color]);
        g.fill(4, 7, 13, 11, mid[color]);
        g.fill(8, 2, 13, 9, mid[color]);
        g.fill(9, 1, 12, 2, mid[color]);
        g.fill(9, 2, 12, 4, light[color]);
        g.fill(4, 7, 8, 8, light[color]);
        g.fill(5, 9, 9, 10, dark[color]);
        // Bill on the right edge, with a darker lower part below it.
        g.fill(13, 5, 16, 7, 0xFFE1A54A);
        g.fill(13, 7, 15, 8, 0xFFA56B2A);
        // One dark pixel on the head as the eye.
        g.fill(11, 4, 12, 5, 0xFF14251E);
        // Two leg stubs under the body, with a gap between them.
        g.fill(5, 13, 7, 14, 0xFFB78639);
        g.fill(9, 13, 11, 14, 0xFFB78639);
        g.pose().popMatrix();
    }

}
