/*
 * Draws a modal help panel for a card table. The panel shows a title bar with a book icon, wrapped
 * introduction text, a row for each rule, and an optional footer, all inside a scrollable window
 * with a Back button. Each row shows either a small hand of cards or a stake icon with a mark. The
 * same wrapped line lists are measured to size the scrolling and then drawn. The scroll position
 * is clamped on every draw. Click and release handling swallows the mouse release that follows a
 * click on the open panel.
 */
package fr.ixravio.casino;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

final class CardTableGuide {
    private static final ItemStack BOOK = new ItemStack(RouletteMod.CASINO_GUIDE);

    private final Component title;
    private final Component introduction;
    private final Component footer;
    private final List<Row> rows;
    /**
     * swallowHelpRelease makes sure the release that follows a click on the panel is consumed,
     * even when that click closed the panel.
     */
    private boolean helpOpen, swallowHelpRelease;
    private int helpScroll, maxHelpScroll;

    /**
     * A row with cards draws a hand of cards; a row without cards draws icon and mark instead.
     */
    record Row(Component title, Component detail, List<Integer> cards, ItemStack icon, Component mark) {
        static Row cards(Component title, Component detail, Integer... cards) {
            return new Row(title, detail, List.of(cards), ItemStack.EMPTY, Component.empty());
        }

        static Row stake(Component title, Component detail, ItemStack icon, Component mark) {
            return new Row(title, detail, List.of(), icon, mark);
        }
    }

    CardTableGuide(Component title, Component introduction, List<Row> rows, Component footer) {
        this.title = title; this.introduction = introduction; this.rows = rows; this.footer = footer;
    }

    void open() { helpOpen = true; helpScroll = 0; }
    void close() { helpOpen = false; }
    boolean isOpen() { return helpOpen; }
    boolean capturesMouse() { return helpOpen || swallowHelpRelease; }

    /**
     * The panel is at most 310 by 246 and leaves 10 pixels on each side when the screen is
     * smaller; a width of 250 gives 230.
     */
    private static int helpWidth(int width) { return Math.min(310, width - 20); }
    private static int helpHeight(int height) { return Math.min(246, height - 20); }
    private static int helpY(int height) { return (height - helpHeight(height)) / 2; }

    /**
     * Hit test for the 80-by-18 Back button, centred at 26 to 8 pixels above the panel's bottom
     * edge; it must match the button drawn in draw.
     */
    private boolean insideHelpBack(int width, int height, double x, double y) {
        int bottom = helpY(height) + helpHeight(height);
        return x >= width / 2 - 40 && x < width / 2 + 40 && y >= bottom - 26 && y < bottom - 8;
    }

    void draw(GuiGraphicsExtractor graphics, Font font, int width, int height, int mouseX, int mouseY) {
        graphics.nextStratum();
        graphics.fill(0, 0, width, height, 0xB0000000);
        int w = helpWidth(width), h = helpHeight(height), x = (width - w) / 2, y = helpY(height), center = width / 2;
        DerbyUiArt.frame(graphics, x, y, w, h, 0xFFE4DFC6);
        graphics.fill(x+7, y+12, x+w-7, y+37, 0xFF204B3B);
        graphics.fill(x+7, y+37, x+w-7, y+38, 0xFFAA8647);
        graphics.item(BOOK, x+14, y+16);
        CasinoText.fitted(graphics, font, title, center+8, y+20, w-66, 0xFFF3E7BF, false, CasinoText.Align.CENTER);
        List<FormattedCharSequence> intro = font.split(introduction, w-36);
        List<List<FormattedCharSequence>> details = rows.stream().map(row -> font.split(row.detail(), w-82)).toList();
        List<FormattedCharSequence> footnotes = font.split(footer, w-36);
        // This height has to follow the same spacing as the drawing loop below, or the scroll
        // limit and the scrollbar will not line up with the content.
        int contentHeight = intro.size()*10 + 7;
        for (List<FormattedCharSequence> lines : details) contentHeight += rulesRowHeight(lines)+4;
        if (!footer.getString().isEmpty()) contentHeight += 4+footnotes.size()*10;
        int top = y+45, bottom = y+h-35, viewport = bottom-top;
        maxHelpScroll = Math.max(0, contentHeight-viewport);
        // Clamping here keeps the scroll valid after a resize or content change shortens the
        // content.
        helpScroll = CasinoMath.clamp(helpScroll, 0, maxHelpScroll);
        if (viewport > 0) {
            // Clips the scrolled content to the viewport, so rows scrolled above or below it are
            // cut off instead of drawn over the title bar or the button.
            graphics.enableScissor(x+12, top, x+w-12, bottom);
            int lineY = top-helpScroll;
            for (FormattedCharSequence line : intro) { rulesLine(graphics, font, line, x+17, lineY); lineY += 10; }
            lineY += 7;
            for (int row = 0; row < rows.size(); row++) {
                List<FormattedCharSequence> lines = details.get(row);
                int rowHeight = rulesRowHeight(lines);
                drawRulesRow(graphics, font, rows.get(row), lines, x+13, lineY, w-26, rowHeight);
                lineY += rowHeight+4;
            }
            if (!footer.getString().isEmpty()) {
                lineY += 4;
                for (FormattedCharSequence line : footnotes) { rulesLine(graphics, font, line, x+17, lineY); lineY += 10; }
            }
            graphics.disableScissor();
            if (maxHelpScroll > 0) {
                // The knob length is proportional to the visible fraction, at least 12 pixels and
                // at most the viewport. A viewport of 166 with content of 332 gives an 83-pixel
                // knob, which travels (166 - 83) * scroll / max.
                int knob = Math.min(viewport, Math.max(12, viewport*viewport/contentHeight));
                int position = top + (viewport-knob)*helpScroll/maxHelpScroll;
                graphics.fill(x+w-10, top, x+w-8, bottom, 0xFFB8AB83);
                graphics.fill(x+w-10, position, x+w-8, position+knob, 0xFF655B3B);
            }
        }
        DerbyUiArt.button(graphics, center-40, y+h-26, 80, 18, true, insideHelpBack(width, height, mouseX, mouseY));
        CasinoText.fitted(graphics, font, Component.translatable("gui.back"), center, y+h-21, 70, 0xFFF3E7BF, false, CasinoText.Align.CENTER);
    }

    /**
     * Rows are at least 32 pixels high, or 16 plus 10 per detail line; three lines give 46.
     */
    private static int rulesRowHeight(List<FormattedCharSequence> lines) { return Math.max(32, 16+lines.size()*10); }

    private void drawRulesRow(GuiGraphicsExtractor graphics, Font font, Row row, List<FormattedCharSequence> lines,
                              int x, int y, int w, int h) {
        graphics.fill(x, y, x+w, y+h, 0xFFA6AE8B);
        graphics.fill(x+1, y+1, x+w-1, y+h-1, 0xFFD2D9BD);
        int middle = y+h/2;
        if (row.cards().isEmpty()) {
            graphics.item(row.icon(), x+4, middle-8);
            CasinoText.fitted(graphics, font, row.mark(), x+22, middle-4, 17, 0xFF70501D, false, CasinoText.Align.LEFT);
        } else {
            // Each extra card adds 28 units to a 25-unit card, and the scaled width is centred in
            // a 41-pixel column. Two cards at 0.55 round to 29 pixels, starting at x + 6. Three
            // cards at 0.46 round to 37 pixels, starting at x + 2.
            float scale = row.cards().size() > 2 ? 0.46f : 0.55f;
            int cardX = x + (41 - Math.round((25+(row.cards().size()-1)*28)*scale))/2;
            graphics.pose().pushMatrix();
            graphics.pose().translate(cardX, middle-9);
            graphics.pose().scale(scale, scale);
            BlackjackScreen.hand(graphics, 0, 0, row.cards());
            graphics.pose().popMatrix();
        }
        CasinoText.fitted(graphics, font, row.title().copy().withStyle(ChatFormatting.BOLD), x+48, y+4, w-54, 0xFF263C31, false, CasinoText.Align.LEFT);
        int lineY = y+14;
        for (FormattedCharSequence line : lines) { rulesLine(graphics, font, line, x+48, lineY); lineY += 10; }
    }

    private void rulesLine(GuiGraphicsExtractor graphics, Font font, FormattedCharSequence line, int x, int y) {
        graphics.text(font, line, x, y, 0xFF263C31, false);
    }

    /**
     * Returns true for every key, so the caller treats all keys as consumed. Key 41 closes the
     * panel; 81 or 78 scrolls down by 20 and 82 or 75 scrolls up by 20.
     */
    boolean key(int key) {
        if (key == 41) helpOpen = false;
        if (key == 81 || key == 78) scroll(20);
        if (key == 82 || key == 75) scroll(-20);
        return true;
    }

    void scroll(int step) { helpScroll = CasinoMath.clamp(helpScroll+step, 0, maxHelpScroll); }

    /**
     * Any click on the open panel is consumed. A click inside the Back button closes the panel.
     */
    boolean click(int width, int height, double x, double y) {
        if (!helpOpen) return false;
        swallowHelpRelease = true;
        if (insideHelpBack(width, height, x, y)) helpOpen = false;
        return true;
    }

    /**
     * Consumes the release when the panel is open or a click was just swallowed, then clears the
     * flag so only one release is eaten.
     */
    boolean release() { boolean consume = helpOpen || swallowHelpRelease; swallowHelpRelease = false; return consume; }

    /**
     * A 30-by-30 button that draws the guide book item at 1.5 times scale, inset by 3 pixels.
     */
    static final class BookButton extends Button {
        BookButton(Component title, OnPress action) { super(0, 0, 30, 30, title, action, DEFAULT_NARRATION); }
        protected void extractContents(GuiGraphicsExtractor g) {
            DerbyUiArt.button(g, getX(), getY(), getWidth(), getHeight(), active, isHovered() || isFocused());
            g.pose().pushMatrix();
            g.pose().translate(getX()+3, getY()+3);
            g.pose().scale(1.5f, 1.5f);
            g.item(CardTableGuide.BOOK, 0, 0);
            g.pose().popMatrix();
        }
    }
}
