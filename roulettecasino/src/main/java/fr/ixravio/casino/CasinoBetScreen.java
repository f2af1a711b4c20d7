/*
 * Base for casino container screens, giving them a 366x266 frame, centred together with an
 * optional CasinoBetList to its left. The final render, background and label overrides unpack
 * mouse position and partial tick and call overloads taking them explicitly, which subclasses
 * override. The bet list is laid out and drawn on each background pass and gets first claim on
 * clicks and scrolls; showsBetList switches it off, along with its slot groups in hit testing and
 * its area in outside-click checks.
 */
package fr.ixravio.casino;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.inventory.SlotGroup;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * A casino window with a shared frame, a two-line header and an optional bet list beside it.
 */
public abstract class CasinoBetScreen<T extends AbstractContainerMenu>
        extends AbstractContainerScreen<T> {

    /** The window frame every casino bet window shares (366x266 logical pixels). */
    public static final int WINDOW_W = 366;
    public static final int WINDOW_H = 266;

    /** The header lines' centre column and first row; {@link #HEADER_STEP} separates the rows. */
    public static final int HEADER_X = 297;
    public static final int HEADER_Y = 17;
    public static final int HEADER_STEP = 12;

    /** The width the header's two lines may occupy. */
    public static final int HEADER_ROOM = 113;

    /**
     * The window's left edge when a bet list of {@code listColumns} columns sits to its left, centring both together on the
     * screen.
     */
    public static int windowLeft(int screenWidth, int listColumns) {
        // Each list column is 18 pixels wide plus an 8-pixel margin. On a 640-wide screen with 2
        // columns the list takes 44, so the left edge is (640 - 44 - 366) / 2 + 44 = 159.
        int list = listColumns == 0 ? 0 : listColumns * 18 + 8;
        return (screenWidth - list - WINDOW_W) / 2 + list;
    }

    /** The window's left edge on this screen. */
    protected int windowLeft() {
        // The column count comes from the bet list for the current screen width.
        return windowLeft(width, betList.columnsFor(width));
    }

    protected final CasinoBetList betList;

    protected CasinoBetScreen(T menu, Inventory inv, Component title) {
        super(menu, inv, title, WINDOW_W, WINDOW_H);
        // Built from the menu, so it exists before any layout or event reaches it.
        this.betList = new CasinoBetList(menu);
    }

    /** Whether the bet list is drawn and accepts clicks. */
    protected boolean showsBetList() {
        return true;
    }

    protected int betListHeight() {
        // By default the list is as tall as the window.
        return imageHeight;
    }

    @Override
    public final void extractRenderState(GuiGraphicsExtractor g) {
        // Unpacks mouse position and partial tick so subclasses override the overload with
        // explicit arguments instead.
        extractRenderState(g, g.mouseX(), g.mouseY(), g.deltaTracker().getGameTimeDeltaPartialTick(false));
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float pt) {
        // Coordinates at or below -1000 stand for "no mouse".
        if (mouseX <= -1000 && mouseY <= -1000) {
            g.extractWithoutMouse(() -> super.extractRenderState(g));
        } else {
            super.extractRenderState(g);
        }
    }

    @Override
    public final void extractBackground(GuiGraphicsExtractor g) {
        extractBackground(g, g.mouseX(), g.mouseY(), g.deltaTracker().getGameTimeDeltaPartialTick(false));
    }

    @Override
    protected final void extractLabels(GuiGraphicsExtractor g) {
        extractLabels(g, g.mouseX(), g.mouseY());
    }

    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g);
    }

    /** Without a bet list, its slot groups are never the child under the mouse. */
    @Override
    public Optional<GuiEventListener> getChildAt(double x, double y) {
        // With the list hidden, SlotGroup children are skipped so hovering and clicks reach the
        // other widgets.
        if (showsBetList()) {
            return super.getChildAt(x, y);
        }
        for (GuiEventListener child : children()) {
            if (!(child instanceof SlotGroup) && child.isMouseOver(x, y)) {
                return Optional.of(child);
            }
        }
        return Optional.empty();
    }

    @Override
    protected final boolean hasClickedOutside(double mouseX, double mouseY) {
        // Routes to the overload with the window's left and top, which subclasses may override.
        return hasClickedOutside(mouseX, mouseY, leftPos, topPos);
    }

    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTicks) {
        super.extractBackground(g);
        if (!showsBetList()) return;
        // Layout runs each pass before drawing, so the list follows screen resizes and window
        // moves.
        betList.layout(font, width, height, leftPos, topPos, betListHeight());
        betList.extract(g, font, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The bet list gets the click first; only an unconsumed click reaches the normal container
        // handling.
        if (showsBetList() && betList.mouseClicked(event.x(), event.y())) return true;
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (showsBetList() && betList.mouseScrolled(mouseX, mouseY, scrollY)) return true;
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** A click on the bet list is not treated as outside the window. */
    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top) {
        return (!showsBetList() || !betList.contains(mouseX, mouseY)) && super.hasClickedOutside(mouseX, mouseY);
    }

    /** The window's two header lines, centred on the header column, each sized to fit its room. */
    protected void header(GuiGraphicsExtractor g, String titleKey, String subtitleKey) {
        var title = Component.translatable(titleKey).withStyle(ChatFormatting.GOLD,
                ChatFormatting.BOLD);
        var sub = Component.translatable(subtitleKey).withStyle(ChatFormatting.YELLOW,
                ChatFormatting.BOLD);
        CasinoText.fitted(g, font, title, HEADER_X, HEADER_Y, HEADER_ROOM, 0xFFFFFFFF, true, CasinoText.Align.CENTER);
        // The subtitle sits one HEADER_STEP lower, at y 29, in the same column and room.
        CasinoText.fitted(g, font, sub, HEADER_X, HEADER_Y + HEADER_STEP, HEADER_ROOM, 0xFFFFFFFF, true, CasinoText.Align.CENTER);
    }

    /** Text at a given column, sized to fit {@code maxWidth}. */
    protected void fitted(GuiGraphicsExtractor g, Component text,
            int centerX, int y, int maxWidth, CasinoText.Align align) {
        CasinoText.fitted(g, font, text, centerX, y, maxWidth, 0xFFFFFFFF, true, align);
    }
}
