/*
 * Re-exports the textured GUI pipeline and wraps widget visibility for the casino screens.
 */
package fr.ixravio.casino;

import net.minecraft.client.gui.GuiPipeline;
import net.minecraft.client.gui.components.AbstractWidget;

/**
 * Shared GUI pipeline constants and helpers for the casino screens.
 */
final class CasinoGui {

    private CasinoGui() {}

    static final GuiPipeline TEXTURED = GuiPipeline.TEXTURED;

    /** Shows or hides a widget. */
    static void show(AbstractWidget widget, boolean visible) {
        widget.setVisible(visible);
    }
}
