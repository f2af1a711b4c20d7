/*
 * Draws the client screen for the roulette menu: three colour columns around the staked chip, solo
 * and group buttons that send button ids to the server, a lobby panel of participant portraits
 * shown eight per page, and a scrollable guide overlay. The menu's stakedColor() and lobby() state
 * drive both the drawing and updatePlayButton(). updatePlayButton() runs at init and on every
 * container tick to refresh button labels, activity and visibility. While helpOpen is set, the
 * guide is drawn on a higher stratum and the input overrides swallow clicks, releases, drags, keys
 * and scrolls.
 */
package fr.ixravio.casino;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class RouletteScreen extends CasinoBetScreen<RouletteMenu> {
    private static final Identifier TEXTURE = RouletteMod.id("textures/gui/roulette.png");
    private static final Identifier LOBBY_TEXTURE = RouletteMod.id("textures/gui/duck_derby_felt.png");
    private static final String[] COLORS = {
            "gui.roulettecasino.red", "gui.roulettecasino.black", "gui.roulettecasino.green"
    };
    /**
     * Lane tints, indexed in the same red, black, green order as COLORS; alpha is added with
     * 0xFF000000 where they are drawn.
     */
    private static final int[] HINT_COLORS = {0xFF7070, 0xAAB6CC, 0x6ED89C};
    /**
     * Translucent dark ARGB fill laid over unchosen columns; its RGB is also the target colour of
     * veiled().
     */
    private static final int VEIL = 0xB4313B36;
    private static final int CHIP_FADE = 0x66313B36;
    /**
     * Half-widths of a 26-row chip shape, read through min(row, 25 - row), so these 13 entries
     * cover rows 0 to 12 and mirror onto rows 13 to 25.
     */
    private static final int[] CHIP_HALF = {4, 6, 7, 9, 10, 10, 11, 12, 12, 12, 13, 13, 13};
    private static final int PAGE_SIZE = 8;
    private static final ItemStack BOOK = new ItemStack(RouletteMod.CASINO_GUIDE);
    private Button playButton;
    private Button groupButton;
    private Button claimButton;
    private Button previousButton;
    private Button nextButton;
    private Button bookButton;
    private boolean helpOpen;
    private boolean guideClick;
    private int helpScroll;
    private int page;

    /**
     * The label coordinates are relative to the window, and the menu is handed the screen's
     * drag-slot set.
     */
    public RouletteScreen(RouletteMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        inventoryLabelX = 31;
        inventoryLabelY = 165;
        menu.followDrag(quickCraftSlots);
    }

    /**
     * Felt-styled button that shows either a fitted text label or, when book is set, the guide
     * item scaled 1.5x with no text.
     */
    private static final class FeltButton extends Button {
        private final boolean book;

        FeltButton(int x, int y, int width, int height, Component label, boolean book, OnPress action) {
            super(x, y, width, height, label, action, DEFAULT_NARRATION);
            this.book = book;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
            DerbyUiArt.button(g, getX(), getY(), getWidth(), getHeight(), active, isHoveredOrFocused());
            if (book) {
                g.pose().pushMatrix();
                g.pose().translate(getX() + 3, getY() + 3);
                g.pose().scale(1.5F, 1.5F);
                g.item(BOOK, 0, 0);
                g.pose().popMatrix();
                return;
            }
            var font = Minecraft.getInstance().font;
            // The label is centred, squeezed into the width less 8 pixels, and dimmed when the
            // button is inactive.
            CasinoText.fitted(g, font, getMessage(), getX() + getWidth() / 2,
                    getY() + (getHeight() - 8) / 2, getWidth() - 8,
                    active ? 0xFFF3E7BF : 0xFF83947D, true, CasinoText.Align.CENTER);
        }
    }

    @Override
    protected void init() {
        super.init();
        // leftPos is recomputed after super.init() so that every button below is placed against
        // the window's real left edge.
        leftPos = windowLeft();
        playButton = addRenderableWidget(new FeltButton(leftPos + 14, topPos + 133, 94, 18,
                derby("solo"), false, button -> action(RouletteMenu.SOLO)));
        // The action is chosen when the button is pressed, not at init: a confirmed lobby
        // withdraws, otherwise the press asks to join the group.
        groupButton = addRenderableWidget(new FeltButton(leftPos + 116, topPos + 133, 94, 18,
                derby("group"), false,
                button -> action(menu.lobby().confirmed() ? RouletteMenu.WITHDRAW : RouletteMenu.GROUP)));
        claimButton = addRenderableWidget(new FeltButton(leftPos + 239, topPos + 244, 116, 16,
                derby("claim"), false, button -> action(RouletteMenu.CLAIM)));
        // Paging changes only the local page index and sends nothing to the server; both arrows
        // clamp to 0..pages()-1.
        previousButton = addRenderableWidget(new FeltButton(leftPos + 240, topPos + 226, 18, 16,
                Component.literal("<"), false, button -> page = Math.max(0, page - 1)));
        nextButton = addRenderableWidget(new FeltButton(leftPos + 337, topPos + 226, 18, 16,
                Component.literal(">"), false, button -> page = Math.min(pages() - 1, page + 1)));
        bookButton = addRenderableWidget(new FeltButton(leftPos + 326, topPos + 12, 30, 30,
                derby("help_title"), true, button -> {
            helpOpen = true;
            helpScroll = 0;
        }));
        bookButton.setTooltip(Tooltip.create(derby("help_title")));
        // Called last because it touches every button field assigned above.
        updatePlayButton();
    }

    private static Component derby(String key) {
        return Component.translatable("gui.roulettecasino.derby." + key);
    }

    /**
     * Sends the button id through the client game mode for the server-side menu to handle; does
     * nothing if the client or its game mode is null.
     */
    private void action(int action) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, action);
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Dropping focus while the guide is open keeps a widget underneath from staying drawn as
        // focused.
        if (helpOpen) {
            setFocused(null);
        }
        updatePlayButton();
    }

    /**
     * Ceiling division with a floor of one page: 9 members gives (9 + 7) / 8 = 2 pages, and 0
     * members still gives 1.
     */
    private int pages() {
        return Math.max(1,
                (menu.lobby().members().size() + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /**
     * Syncs the buttons with the lobby. Solo needs a stake and a lobby that is not legacy,
     * enrolling or confirmed. Group stays active while confirmed so the player can withdraw;
     * otherwise it needs a stake, a non-legacy lobby that allows groups, and, during enrolment,
     * fewer than MAX_PLAYERS members.
     */
    private void updatePlayButton() {
        var lobby = menu.lobby();
        var hasStake = menu.stakedColor() >= 0;
        playButton.active = hasStake && !lobby.legacy() && !lobby.enrolling() && !lobby.confirmed();
        groupButton.setMessage(derby(lobby.confirmed() ? "withdraw" :
                lobby.enrolling() ? "confirm" : "group"));
        groupButton.active = lobby.confirmed() || (hasStake && !lobby.legacy()
                && lobby.groupAllowed() && (!lobby.enrolling() || lobby.members().size() < RouletteGroup.MAX_PLAYERS));
        // The "unavailable" tooltip appears only when groups are not allowed and the player is not
        // already confirmed.
        groupButton.setTooltip(lobby.groupAllowed() || lobby.confirmed() ? null
                : Tooltip.create(Component.translatable("gui.roulettecasino.roulette.group_unavailable")));
        claimButton.visible = lobby.credits() > 0;
        // The member count can shrink between ticks, so the page is pulled back into range before
        // the arrows are set.
        page = Math.min(page, pages() - 1);
        previousButton.visible = nextButton.visible = pages() > 1;
        previousButton.active = page > 0;
        nextButton.active = page + 1 < pages();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractBackground(graphics, mouseX, mouseY, delta);
        // The whole table texture is drawn first, then its right 136-pixel strip is replaced by
        // the matching strip of the lobby felt at the same u offset.
        graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, leftPos, topPos, 0, 0, 366, 266, 366, 266);
        graphics.blit(RenderPipelines.GUI_TEXTURED, LOBBY_TEXTURE, leftPos + 230, topPos, 230, 0,
                136, 266, 366, 266);
        var chosen = menu.stakedColor();
        // Runs only once a colour is staked; each of the other two colours gets a faded chip and a
        // veiled column.
        for (var color = 0; chosen >= 0 && color < 3; color++) {
            if (color == chosen) {
                continue;
            }
            // For colour 1 the chip centre is leftPos + 41 + 56 + 15 = leftPos + 112.
            var centre = leftPos + 41 + 56 * color + 15;
            for (var row = 0; row < 26; row++) {
                var half = CHIP_HALF[Math.min(row, 25 - row)];
                graphics.fill(centre - half, topPos + 27 + row, centre + half, topPos + 28 + row,
                        CHIP_FADE);
            }
            var columnX = leftPos + 34 + 56 * color;
            graphics.fill(columnX, topPos + 65, columnX + 44, topPos + 131, VEIL);
        }
        // A confirmed stake outlines the chosen 44x66 column with a one-pixel border in its lane
        // colour.
        if (menu.lobby().confirmed() && chosen >= 0) {
            var x = leftPos + 34 + chosen * 56;
            var y = topPos + 65;
            var edge = 0xFF000000 | HINT_COLORS[chosen];
            graphics.fill(x, y, x + 44, y + 1, edge);
            graphics.fill(x, y + 65, x + 44, y + 66, edge);
            graphics.fill(x, y + 1, x + 1, y + 65, edge);
            graphics.fill(x + 43, y + 1, x + 44, y + 65, edge);
        }
        graphics.fill(leftPos + 240, topPos + 51, leftPos + 358, topPos + 52, 0xFF826A3B);
        participantCards(graphics, mouseX, mouseY);
    }

    // Blends each RGB channel 180/255 of the way toward the veil colour.
    private static int veiled(int argb) {
        var out = 0;
        for (var shift = 0; shift <= 16; shift += 8) {
            var under = (argb >> shift) & 255;
            var over = (VEIL >> shift) & 255;
            // Worked example for the blue channel of 0xFFF3E7BF: 191 + (54 - 191) * 180 / 255 =
            // 191 - 96 = 95, with Java's division truncating toward zero.
            out |= (under + ((over - under) * 180 / 255)) << shift;
        }
        // The input alpha is ignored and the result is always opaque.
        return 0xFF000000 | out;
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        var lobby = menu.lobby();
        var chosen = menu.stakedColor();
        // Once the lobby is confirmed with a staked colour, the generic header is replaced by the
        // confirmed text followed by that colour's name.
        var heading = lobby.confirmed() && chosen >= 0
                ? derby("confirmed").copy().append(" · ").append(Component.translatable(COLORS[chosen]))
                : Component.translatable("gui.roulettecasino.header_top");
        CasinoText.fitted(graphics, font, heading, 112, 12, 194, 0xFFEACD83,
                true, CasinoText.Align.CENTER);
        // A value of SEVERAL replaces the three colour labels with a single warning.
        if (chosen == RouletteMenu.SEVERAL) {
            CasinoText.fitted(graphics, font, Component.translatable("gui.roulettecasino.roulette.several"),
                    112, 55, 186, 0xFFFF6B5B, false, CasinoText.Align.CENTER);
        } else {
            for (var color = 0; color < 3; color++) {
                // Unchosen colours are drawn in the veiled cream. The confirmed colour is drawn in
                // its lane tint with a shadow. Every other label is plain cream.
                var muted = chosen >= 0 && chosen != color;
                var confirmed = lobby.confirmed() && color == chosen;
                CasinoText.fitted(graphics, font, Component.translatable(COLORS[color]),
                        56 + 56 * color, 55, 50,
                        muted ? veiled(0xFFF3E7BF) : confirmed
                                ? 0xFF000000 | HINT_COLORS[color] : 0xFFF3E7BF,
                        confirmed, CasinoText.Align.CENTER);
            }
        }
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFF3E7BF, false);
        var count = lobby.members().size();
        // The plural form of the people count is picked from the count and the client's selected
        // language.
        var title = Component.translatable(DerbyPanelPresentation.peopleKey(count,
                minecraft.getLanguageManager().getSelected()), count);
        CasinoText.fitted(graphics, font, title, 279, 22, 70, 0xFFF3E7BF, true, CasinoText.Align.CENTER);
        if (lobby.enrolling()) {
            CasinoText.fitted(graphics, font,
                    Component.translatable("gui.roulettecasino.derby.countdown", lobby.seconds()),
                    281, 37, 84, 0xFFF3E7BF, false, CasinoText.Align.CENTER);
        }
        // The page indicator is one-based, so the first of two pages reads "1 / 2".
        if (pages() > 1) {
            CasinoText.fitted(graphics, font,
                    Component.literal((page + 1) + " / " + pages()), 298, 230, 68, 0xFFF3E7BF,
                    false, CasinoText.Align.CENTER);
        }
    }

    private void participantCards(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Portraits come from DerbyLobby.visible(), which is given the local player's UUID and the
        // group cap, rather than from the raw member list.
        var members = DerbyLobby.visible(menu.lobby().members(),
                minecraft.player.getUUID(), RouletteGroup.MAX_PLAYERS);
        if (members.isEmpty()) {
            CasinoText.fitted(graphics, font, derby("waiting"), leftPos + 299, topPos + 127, 112,
                    0xFFB5C5A6, false, CasinoText.Align.CENTER);
        }
        // Only the current page's slice is drawn, from page * 8 up to the end of the page or the
        // list; i % PAGE_SIZE gives the slot on the page.
        for (var i = page * PAGE_SIZE; i < Math.min(members.size(), (page + 1) * PAGE_SIZE); i++) {
            var member = members.get(i);
            // A lane outside 0..2 would index past COLORS and HINT_COLORS, so that member is
            // skipped.
            if (member.lane() < 0 || member.lane() >= COLORS.length) {
                continue;
            }
            var x = CasinoLobbyPortrait.x(leftPos, i % PAGE_SIZE);
            var y = CasinoLobbyPortrait.y(topPos, i % PAGE_SIZE);
            var hovered = CasinoLobbyPortrait.hovered(x, y, mouseX, mouseY);
            CasinoLobbyPortrait.card(graphics, minecraft, member, x, y, HINT_COLORS[member.lane()], hovered);
            if (hovered) {
                graphics.setTooltipForNextFrame(font, List.of(Component.literal(member.name()).getVisualOrderText(),
                        Component.translatable(COLORS[member.lane()]).getVisualOrderText(),
                        derby("confirmed").getVisualOrderText()), mouseX, mouseY);
            }
        }
    }

    /**
     * The guide panel is at most 310x246 and shrinks to leave a 10-pixel margin on each side of
     * small windows; helpX() and helpY() centre it.
     */
    private int helpWidth() {
        return Math.min(310, width - 20);
    }

    private int helpHeight() {
        return Math.min(246, height - 20);
    }

    private int helpX() {
        return (width - helpWidth()) / 2;
    }

    private int helpY() {
        return (height - helpHeight()) / 2;
    }

    /**
     * Hit box of the 80x18 back button that extractRenderState() draws 26 pixels above the panel's
     * bottom, centred horizontally.
     */
    private boolean insideBack(double mx, double my) {
        return mx >= width / 2 - 40 && mx < width / 2 + 40
                && my >= helpY() + helpHeight() - 26 && my < helpY() + helpHeight() - 8;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // While the guide is open the screen underneath gets mouse coordinates of -1000, so none
        // of its widgets or slots count as hovered.
        super.extractRenderState(g, helpOpen ? -1000 : mx, helpOpen ? -1000 : my, delta);
        if (!helpOpen) {
            return;
        }
        // nextStratum() puts the dimming fill and the guide above everything the base screen has
        // drawn.
        g.nextStratum();
        g.fill(0, 0, width, height, 0xB0000000);
        var x = helpX();
        var y = helpY();
        var w = helpWidth();
        var h = helpHeight();
        var center = width / 2;
        DerbyUiArt.frame(g, x, y, w, h, 0xFFE4DFC6);
        g.fill(x + 7, y + 12, x + w - 7, y + 37, 0xFF204B3B);
        g.fill(x + 7, y + 37, x + w - 7, y + 38, 0xFFAA8647);
        g.item(BOOK, x + 14, y + 16);
        CasinoText.fitted(g, font, derby("help_title"), center + 8, y + 20, w - 66,
                0xFFF3E7BF, false, CasinoText.Align.CENTER);
        var top = y + 43;
        var bottom = y + h - 35;
        var inner = w - 36;
        var intro = font.split(Component.translatable("gui.roulettecasino.roulette.pick"), inner);
        var footer = font.split(Component.translatable("gui.roulettecasino.roulette.group_help")
                .append(" ").append(derby("help_safety")), inner);
        // The fixed 87 pixels are the 5-pixel gap, three colour rows of 26 pixels each, and the
        // 4-pixel gap before the footer.
        var contentHeight = intro.size() * 10 + 87 + footer.size() * 10;
        var maxScroll = Math.max(0, contentHeight - (bottom - top));
        // Input handlers only clamp the scroll at zero, so the upper bound is applied here on
        // every frame.
        helpScroll = Math.min(helpScroll, maxScroll);
        // The scissor clips the scrolled content to the band between the header and the back
        // button.
        g.enableScissor(x + 12, top, x + w - 12, bottom);
        var lineY = top - helpScroll;
        for (var line : intro) {
            g.text(font, line, x + 17, lineY, 0xFF263C31, false);
            lineY += 10;
        }
        lineY += 5;
        for (var color = 0; color < COLORS.length; color++) {
            g.fill(x + 13, lineY, x + w - 13, lineY + 24, 0xFFA6AE8B);
            g.fill(x + 14, lineY + 1, x + w - 14, lineY + 23, 0xFFD2D9BD);
            g.fill(x + 20, lineY + 8, x + 28, lineY + 16, 0xFF000000 | HINT_COLORS[color]);
            CasinoText.fitted(g, font, Component.translatable(COLORS[color]), x + 36, lineY + 8,
                    inner - 60, 0xFF263C31, false, CasinoText.Align.LEFT);
            // The payout label reads ×36 for green (index 2) and ×2 for red and black.
            CasinoText.fitted(g, font, Component.literal(color == 2 ? "×36" : "×2"),
                    x + w - 23, lineY + 8, 36, 0xFF70501D, false, CasinoText.Align.RIGHT);
            lineY += 26;
        }
        lineY += 4;
        for (var line : footer) {
            g.text(font, line, x + 17, lineY, 0xFF263C31, false);
            lineY += 10;
        }
        g.disableScissor();
        if (maxScroll > 0) {
            var track = bottom - top;
            // The knob length is proportional to the visible share of the content, but never under
            // 12 pixels. At full size the track is 211 - 43 = 168, so 240 pixels of content gives
            // a knob of 168 * 168 / 240 = 117.
            var knob = Math.max(12, track * track / contentHeight);
            var sy = top + (track - knob) * helpScroll / maxScroll;
            g.fill(x + w - 10, top, x + w - 8, bottom, 0xFFB8AB83);
            g.fill(x + w - 10, sy, x + w - 8, sy + knob, 0xFF655B3B);
        }
        DerbyUiArt.button(g, center - 40, y + h - 26, 80, 18, true, insideBack(mx, my));
        CasinoText.fitted(g, font, Component.translatable("gui.back"), center, y + h - 21,
                70, 0xFFF3E7BF, false, CasinoText.Align.CENTER);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        if (!helpOpen) {
            return super.mouseClicked(e, doubleClick);
        }
        // Marks this press as taken by the guide, so the matching release is also swallowed even
        // if this click closes the guide.
        guideClick = true;
        if (insideBack(e.x(), e.y())) {
            helpOpen = false;
        }
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        // A release is passed on only if the guide is closed and its press did not go to the
        // guide.
        if (!helpOpen && !guideClick) {
            return super.mouseReleased(e);
        }
        guideClick = false;
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double x, double y) {
        return helpOpen || super.mouseDragged(e, x, y);
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        if (!helpOpen) {
            return super.keyPressed(e);
        }
        // helpKey() always returns true, so while the guide is open no key reaches the base
        // screen's handling.
        return helpKey(e.key());
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        if (!helpOpen) {
            return super.mouseScrolled(x, y, dx, dy);
        }
        // Scrolling the wheel down (negative dy) moves the content 20 pixels further; the result
        // never drops below zero.
        helpScroll = Math.max(0, helpScroll + (dy < 0 ? 20 : -20));
        return true;
    }

    /**
     * Key 41 closes the guide, keys 81 and 78 add 20 to the scroll, and keys 82 and 75 take 20
     * off, floored at zero.
     */
    private boolean helpKey(int key) {
        if (key == 41) {
            helpOpen = false;
        }
        if (key == 81 || key == 78) {
            helpScroll += 20;
        }
        if (key == 82 || key == 75) {
            helpScroll = Math.max(0, helpScroll - 20);
        }
        return true;
    }
}
