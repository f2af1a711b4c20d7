package fr.ixravio.casino;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Helpers d'affichage 2D communs pour le dessin de texte ajusté.
 */
public final class CasinoText {
    public enum Align { LEFT, CENTER, RIGHT }

    private CasinoText() {}

    /**
     * Dessine du texte ancré en (x, y), réduit uniformément pour tenir dans une
     * largeur donnée. L'alignement s'applique après la mise à l'échelle pour que
     * la chaîne reste calée sur son ancre quelle que soit sa longueur.
     */
    public static void fitted(GuiGraphicsExtractor graphics, Font font, Component text,
                              int x, int y, int room, int color, boolean shadow, Align align) {
        int width = font.width(text);
        // Text that fits is drawn at natural size on integer coordinates. CENTER rounds the
        // half-width down.
        if (width <= room) {
            int left = switch (align) {
                case LEFT -> x;
                case CENTER -> x - width / 2;
                case RIGHT -> x - width;
            };
            graphics.text(font, text, left, y, color, shadow);
            return;
        }
        // The scaled string is exactly room wide, so alignment uses room. Example: width 120 and
        // room 80 give scale 0.667 and a vertical offset of about 1.33 px.
        float scale = room / (float) width;
        float left = switch (align) {
            case LEFT -> x;
            case CENTER -> x - room / 2.0F;
            case RIGHT -> x - room;
        };
        graphics.pose().pushMatrix();
        // recentre verticalement le texte réduit sur la hauteur d'une ligne de 8 px
        graphics.pose().translate(left, y + (1.0F - scale) * 4.0F);
        graphics.pose().scale(scale, scale);
        graphics.text(font, text, 0, 0, color, shadow);
        graphics.pose().popMatrix();
    }

    /** Facteur d'échelle appliqué par {@link #fitted} pour une largeur donnée. */
    public static float scale(int width, int room) {
        // Same factor as fitted, and 1 whenever the text fits.
        return width <= room ? 1.0F : room / (float) width;
    }
}
