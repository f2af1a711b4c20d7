package fr.ixravio.casino;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The odds sheet as it is laid out and drawn. The screen decides where the
 * window is; everything within it lives here.
 */
public final class CasinoBetList {
    /** One square per bet, a slot's own span. */
    public static final int CELL = 18;

    /** Column counts tried, widest first. */
    private static final int[] COLUMN_CHOICES = {6, 4, 2};
    /** The most columns the sheet can have. */
    public static final int MAX_COLUMNS = COLUMN_CHOICES[0];
    /** Breathing room between the sheet's edges and its contents. */
    public static final int MARGIN = 4;
    /** Gap between the sheet and the window's edge. */
    public static final int GAP = 8;
    /** Where the title stands. */
    public static final int TITLE_Y = MARGIN;
    /** Distance between the title's lines. */
    public static final int TITLE_STEP = 10;
    /** The title breaks to at most this many lines before it overflows. */
    public static final int TITLE_LINES = 3;
    public static final int TITLE_COLOR = 0xFFFFD675;
    /** The page turn's height; the grid stops short of it when there are pages. */
    public static final int NAV_H = 13;
    /** A page turn's arrow width. */
    public static final int ARROW_W = 5;
    public static final int NAV_GAP = 3;
    public static final int ARROW_COLOR = 0xFFD2A642;
    public static final int ARROW_HOT = 0xFFFFDE7C;
    public static final int PAGE_COLOR = 0xFFC8D7C8;
    /** What a slot wears while it is pointed at. */
    public static final int HIGHLIGHT = 0x80FFFFFF;

    private final List<ItemStack> items = new ArrayList<>();
    private final Component title = Component.translatable("gui.roulettecasino.bets.title");
    private boolean shown;
    private int left;
    private int right;
    private int top;
    private int bottom;
    private int gridTop;
    private int columns;
    private int rows;
    private int page;
    private int pages;
    /** Where the title runs, its lines beyond the sheet's left when they must. */
    private int titleLeft;
    private final List<String> titleLines = new ArrayList<>();
    private Font font;
    /**
     * The menu whose machine's odds are shown; without one, the sheet falls
     * back to empty settings.
     */
    private final AbstractContainerMenu menu;
    /** What the sheet was built from, so an unchanged one is not made again. */
    private int rulesVersion = -1;
    /**
     * Both start at -1, which no rules version equals, so the first refresh always builds the
     * list.
     */
    private int settingsVersion = -1;

    public CasinoBetList() {
        this(null);
    }

    /**
     * The odds of {@code menu}: its machine's settings when there is one,
     * otherwise the settings kept for the menu.
     */
    public CasinoBetList(AbstractContainerMenu menu) {
        this.menu = menu;
        refresh();
    }

    /**
     * Rebuilds when the world's betting rules or the tables themselves have
     * changed since last time.
     */
    private void refresh() {
        if (rulesVersion == CasinoBetRules.current().version()
                && settingsVersion == CasinoSettings.revision()) {
            return;
        }
        rulesVersion = CasinoBetRules.current().version();
        settingsVersion = CasinoSettings.revision();
        items.clear();
        // The menu's own machine wins over the settings kept under its container id; no menu means
        // empty settings.
        BlockEntity machine = menu == null ? null : CasinoSettings.menuMachine(menu);
        CroupierSettings settings = machine != null ? CasinoSettings.settings(machine)
                : menu != null ? CasinoSettings.forMenu(menu.containerId)
                : CroupierSettings.EMPTY;
        for (Item item : CasinoSettings.bettableItems(settings)) {
            items.add(new ItemStack(item));
        }
    }

    /** The number of bettable items. */
    public int size() {
        return items.size();
    }

    /** The widest sheet that fits beside a window and its gutter, or 0. */
    public static int columnsFitting(int screenWidth) {
        for (int columns : COLUMN_CHOICES) {
            // With these constants, six columns need a screen 490 wide, four need 454 and two need
            // 418.
            if (MARGIN + columns * CELL + GAP + CasinoBetScreen.WINDOW_W + MARGIN <= screenWidth) {
                return columns;
            }
        }
        return 0;
    }

    /** What this sheet would turn to on this screen: nothing when it is empty. */
    public int columnsFor(int screenWidth) {
        refresh();
        // An empty sheet is never shown, whatever the screen.
        if (items.isEmpty()) {
            return 0;
        }
        return columnsFitting(screenWidth);
    }

    /**
     * Places the sheet, if the screen can hold one. Otherwise it stays hidden
     * and the window keeps its place.
     */
    public void layout(Font font, int screenWidth, int screenHeight, int windowLeft, int windowTop, int windowHeight) {
        this.font = font;
        columns = columnsFor(screenWidth);
        shown = columns > 0;
        if (!shown) {
            return;
        }
        right = windowLeft - GAP;
        left = right - columns * CELL;
        // The sheet follows the window vertically but stays inside the screen's margins.
        top = Math.max(MARGIN, windowTop);
        bottom = Math.min(screenHeight - MARGIN, windowTop + windowHeight);
        wrapTitle(font, columns * CELL);
        // The title may run left of the grid, but never off the screen.
        int titleWidth = 0;
        for (String line : titleLines) {
            titleWidth = Math.max(titleWidth, font.width(line));
        }
        // A wide title ends at the grid's right edge and runs left, but never past MARGIN: right
        // 200, title 150 wide, grid left 92 gives 50.
        titleLeft = Math.max(MARGIN, Math.min(left, right - titleWidth));
        // Two pixels separate the last title line from the grid.
        gridTop = top + TITLE_Y + titleLines.size() * TITLE_STEP + 2;

        // At least one row, even when the window is too short for a cell.
        int fit = Math.max(1, (bottom - gridTop) / CELL);
        if (items.size() <= columns * fit) {
            // Rounded up: 13 items in 6 columns take 3 rows.
            rows = (items.size() + columns - 1) / columns;
            pages = 1;
        } else {
            // The page turn's height comes off the grid: 40 items in 6 columns with 4 rows give 24
            // per page and 2 pages.
            rows = Math.max(1, (bottom - gridTop - NAV_H) / CELL);
            int perPage = columns * rows;
            pages = (items.size() + perPage - 1) / perPage;
        }
        // Keeps the reader on a page that still exists when the sheet shrinks.
        page = Math.min(page, pages - 1);
    }

    /**
     * Breaks the title into lines of the column's width, at most
     * {@link #TITLE_LINES} of them; the last line takes whatever is left.
     */
    private void wrapTitle(Font font, int room) {
        titleLines.clear();
        String line = "";
        for (String word : title.getString().split(" ")) {
            String trial = line.isEmpty() ? word : line + " " + word;
            // The first word always goes on, even when wider than the room; once TITLE_LINES - 1
            // lines are full, everything else joins the last.
            if (line.isEmpty() || font.width(trial) <= room || titleLines.size() >= TITLE_LINES - 1) {
                line = trial;
            } else {
                titleLines.add(line);
                line = word;
            }
        }
        // The pending line is always added, so there is at least one line.
        titleLines.add(line);
    }

    public boolean shown() {
        return shown;
    }

    public void extract(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY) {
        if (!shown) {
            return;
        }
        // Each line is fitted to the width from titleLeft to the grid's right edge.
        int titleColumn = right - titleLeft;
        for (int lineIndex = 0; lineIndex < titleLines.size(); lineIndex++) {
            CasinoText.fitted(graphics, font, Component.literal(titleLines.get(lineIndex)),
                    titleLeft, top + TITLE_Y + lineIndex * TITLE_STEP, titleColumn,
                    TITLE_COLOR, true, CasinoText.Align.LEFT);
        }

        int hovered = itemAt(mouseX, mouseY);
        // Only this page's items are drawn, cut short by the end of the list.
        int first = page * columns * rows;
        for (int index = first; index < Math.min(items.size(), first + columns * rows); index++) {
            // The 16-pixel item sits one pixel inside its 18-pixel cell.
            int x = left + (index - first) % columns * CELL + 1;
            int y = gridTop + (index - first) / columns * CELL + 1;
            graphics.item(items.get(index), x, y);
            if (index == hovered) {
                graphics.fill(x, y, x + 16, y + 16, HIGHLIGHT);
            }
        }

        if (pages > 1) {
            int y = navY();
            arrow(graphics, navLeft(), y, -1, overArrow(mouseX, mouseY) < 0);
            arrow(graphics, navRight(), y, 1, overArrow(mouseX, mouseY) > 0);
            graphics.text(font, pageNumber(), navLeft() + ARROW_W + NAV_GAP, y, PAGE_COLOR, true);
        }

        if (hovered >= 0) {
            ItemStack stack = items.get(hovered);
            CasinoExchange.Rule swap = menu == null ? null : CasinoSettings.menuExchange(menu, stack);
            // A conversion with nothing to say changes nothing: an item swapped
            // for itself one to one is not worth a line in the tooltip.
            if (swap == null || swap.stake().equals(swap.item())
                    && swap.count() == 1 && !swap.profit()) {
                graphics.setTooltipForNextFrame(font, stack, mouseX, mouseY);
            } else {
                // An item id not in the registry is named as air.
                Item dealt = BuiltInRegistries.ITEM.getOptional(Identifier.parse(swap.item()))
                        .orElse(Items.AIR);
                Component note = Component.translatable(swap.profit()
                        ? "gui.roulettecasino.settings.conversion_profit"
                        : "gui.roulettecasino.settings.conversion_total",
                        swap.count(), new ItemStack(dealt).getHoverName());
                graphics.setTooltipForNextFrame(font,
                        List.of(stack.getHoverName().getVisualOrderText(), note.getVisualOrderText()),
                        mouseX, mouseY);
            }
        }
    }

    /** A page turn's arrow, pointing either way. */
    private static void arrow(GuiGraphicsExtractor graphics, int x, int y, int direction, boolean hot) {
        int color = hot ? ARROW_HOT : ARROW_COLOR;
        // Nine rows, 1 to 5 to 1 long, aligned so the tip points toward direction.
        for (int row = 0; row < 9; row++) {
            int length = ARROW_W - Math.abs(row - 4);
            int x0 = direction > 0 ? x : x + ARROW_W - length;
            graphics.fill(x0, y - 1 + row, x0 + length, y + row, color);
        }
    }

    private String pageNumber() {
        return (page + 1) + "/" + pages;
    }

    private int navY() {
        return gridTop + rows * CELL + NAV_GAP;
    }

    /** The turn is centered on the sheet's own column. */
    private int navLeft() {
        // Arrow, gap, page number, gap, arrow, halved about the sheet's centre.
        int group = ARROW_W + NAV_GAP + font.width(pageNumber()) + NAV_GAP + ARROW_W;
        return (left + right) / 2 - group / 2;
    }

    private int navRight() {
        // The right arrow follows the left arrow, its gap, the number and another gap.
        return navLeft() + ARROW_W + NAV_GAP + font.width(pageNumber()) + NAV_GAP;
    }

    /** The slot's index under this point, or -1. */
    public int itemAt(double mouseX, double mouseY) {
        if (!shown || mouseX < left || mouseX >= right
                || mouseY < gridTop || mouseY >= gridTop + rows * CELL) {
            return -1;
        }
        // Page offset plus the row and column under the point; a cell past the last item gives -1.
        int index = page * columns * rows
                + (int) ((mouseY - gridTop) / CELL) * columns
                + (int) ((mouseX - left) / CELL);
        return index < items.size() ? index : -1;
    }

    /** {@code -1}/{@code 1} for the turn's two arrows, 0 anywhere else. */
    private int overArrow(double mouseX, double mouseY) {
        // The hit band is the NAV_H strip directly below the grid.
        if (!shown || pages <= 1 || mouseY < navY() - NAV_GAP || mouseY >= navY() + NAV_H - NAV_GAP) {
            return 0;
        }
        // Each arrow's hit area widens by NAV_GAP on both sides, one pixel less toward the number.
        if (mouseX >= navLeft() - NAV_GAP && mouseX < navLeft() + ARROW_W + NAV_GAP - 1) {
            return -1;
        }
        if (mouseX >= navRight() - NAV_GAP + 1 && mouseX < navRight() + ARROW_W + NAV_GAP) {
            return 1;
        }
        return 0;
    }

    /** Whether the point is on the sheet, title included: events stop here, not at the grid. */
    public boolean contains(double mouseX, double mouseY) {
        // The -2 in areaLeft and the +2 here give the sheet a two-pixel border on each side.
        return shown && mouseX >= areaLeft() && mouseX < right + 2
                && mouseY >= top && mouseY < areaBottom();
    }

    /** The sheet's outer edges — the title may run past the grid's own column. */
    private int areaLeft() {
        return Math.min(left, titleLeft) - 2;
    }

    private int areaBottom() {
        // Without pages the sheet ends at the grid; with them, at the bottom of the page turn.
        return Math.max(gridTop + rows * CELL, pages > 1 ? navY() + NAV_H - NAV_GAP : 0);
    }

    public boolean mouseClicked(double mouseX, double mouseY) {
        if (!contains(mouseX, mouseY)) {
            return false;
        }
        // A click anywhere on the sheet is consumed, even when it turns nothing.
        turn(overArrow(mouseX, mouseY));
        return true;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scroll) {
        if (!contains(mouseX, mouseY) || pages <= 1) {
            return false;
        }
        // Down turns to what follows, like a list.
        turn(scroll > 0 ? -1 : scroll < 0 ? 1 : 0);
        return true;
    }

    private void turn(int by) {
        if (by != 0 && pages > 1) {
            // Wraps round: back from the first page goes to the last.
            page = Math.floorMod(page + by, pages);
        }
    }

    // Coordinates for anything that wants to line up with this sheet rather
    // than re-derive it.

    public int columns() {
        return columns;
    }

    public int rows() {
        return rows;
    }

    /** How many pages the odds take: 1 means no page turn to draw. */
    public int pages() {
        return pages;
    }

    public int page() {
        return page;
    }

    public int left() {
        return left;
    }

    public int gridTop() {
        return gridTop;
    }

    public List<String> titleLines() {
        return List.copyOf(titleLines);
    }
}
