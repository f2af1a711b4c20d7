/*
 * Draws the duck derby betting screen: four lane cards with their bet slots, the player inventory,
 * a paged panel of lobby members and a modal help overlay. Lobby state comes from DerbyLobby.view
 * on every call, and updatePlayButton runs at init and on every tick to set which buttons are
 * active, visible and labelled. Buttons send ids 0 to 3 to the server through
 * handleInventoryButtonClick. While helpOpen is true, the render, click, drag, release, scroll and
 * key handlers keep the container underneath from seeing the mouse or keys, and only the overlay's
 * back button, or one key, closes it.
 */
package fr.ixravio.casino;

import java.util.ArrayList;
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
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class DuckDerbyScreen extends CasinoBetScreen<DuckDerbyMenu> {
    private static final Identifier FELT_TEXTURE =
        RouletteMod.id("textures/gui/duck_derby_felt.png");
    /**
     * CARD_X, NAME_COLOR, BANNER, NAME_SHADOW and HINT_COLOR are indexed by lane, so they need one
     * entry for each of the four lanes.
     */
    private static final int[] CARD_X = {13, 65, 117, 169};
    private static final int CARD_W = 42;
    private static final int CARD_Y = 34;
    private static final int CARD_H = 37;
    private static final int NAME_Y = 60;
    private static final int[] NAME_COLOR = {0x2B1D08, 0xF9ECC1, 0x2B2518, 0xF3D88A};
    private static final int[] BANNER = {0xFFE2BB62, 0xFF863C3B, 0xFFD3CFB5, 0xFF34423F};
    private static final boolean[] NAME_SHADOW = {false, true, false, true};
    private static final int[] HINT_COLOR = {0xFFD048, 0xFF7070, 0xFFF2D6, 0xAAB6CC};
    /**
     * Translucent ARGB colour drawn over lanes that were not chosen; its alpha byte, 180, is also
     * the blend weight used by veiled.
     */
    private static final int VEIL = 0xB4313B36;
    private static final int PAGE_SIZE = 8;

    private final ItemStack guide = new ItemStack(RouletteMod.CASINO_GUIDE);
    private Button playButton;
    private Button groupButton;
    private Button claimButton;
    private Button helpButton;
    private Button previousButton;
    private Button nextButton;
    private int peoplePage;
    private int helpScroll;
    private boolean awaitingGroupConfirmation;
    private boolean helpOpen;
    private boolean swallowHelpRelease;
    private List<FormattedCharSequence> helpLines = List.of();
    private List<FormattedCharSequence> helpFooterLines = List.of();

    public DuckDerbyScreen(DuckDerbyMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.inventoryLabelX = 31;
        this.inventoryLabelY = 165;
        // Hands the screen's quick-craft slot set to the menu, so the menu works on the same set
        // that the screen fills while dragging.
        menu.followDrag(this.quickCraftSlots);
    }

    private static class CasinoButton extends Button {
        CasinoButton(int x, int y, int w, int h, Component text, OnPress action) {
            super(x, y, w, h, text, action, DEFAULT_NARRATION);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
            DerbyUiArt.button(g, this.getX(), this.getY(), this.getWidth(), this.getHeight(),
                this.active, this.isHoveredOrFocused());
            // The text is centred vertically on an assumed 8-pixel glyph height and fitted to the
            // width less 8, and it is drawn in a dull green when the button is inactive.
            CasinoText.fitted(g, Minecraft.getInstance().font, this.getMessage(),
                this.getX() + this.getWidth() / 2,
                this.getY() + (this.getHeight() - 8) / 2, this.getWidth() - 8,
                this.active ? DerbyUiArt.CREAM : 0xFF83947D, true, CasinoText.Align.CENTER);
        }
    }

    @Override
    protected void init() {
        super.init();
        // leftPos is replaced before any widget is created, because every button position below is
        // computed from it.
        this.leftPos = this.windowLeft();
        this.playButton = this.addRenderableWidget(new CasinoButton(
            this.leftPos + 14, this.topPos + 137, 94, 18,
            Component.translatable("gui.roulettecasino.derby.solo"), button -> this.action(0)));
        // The label starts empty and is set by updatePlayButton; the id is 2 when the menu is
        // already confirmed and 1 otherwise.
        this.groupButton = this.addRenderableWidget(new CasinoButton(
            this.leftPos + 116, this.topPos + 137, 94, 18,
            Component.empty(),
            button -> this.action(this.menu.confirmed() ? 2 : 1)));
        this.claimButton = this.addRenderableWidget(new CasinoButton(
            this.leftPos + 239, this.topPos + 244, 116, 16,
            Component.translatable("gui.roulettecasino.derby.claim"),
            button -> this.action(3)));
        this.previousButton = this.addRenderableWidget(new CasinoButton(
            this.leftPos + 240, this.topPos + 226, 18, 16, Component.literal("<"),
            button -> this.peoplePage = Math.max(0, this.peoplePage - 1)));
        this.nextButton = this.addRenderableWidget(new CasinoButton(
            this.leftPos + 337, this.topPos + 226, 18, 16, Component.literal(">"),
            button -> this.peoplePage = Math.min(this.pages() - 1, this.peoplePage + 1))
        );
        this.helpButton = this.addRenderableWidget(new CasinoButton(
            this.leftPos + 326, this.topPos + 12, 30, 30,
            Component.translatable("gui.roulettecasino.derby.help_title"),
            button -> {
                // Help cannot open while a group request is pending, and each opening starts at
                // the top of the text.
                if (!this.awaitingGroupConfirmation) {
                    this.helpOpen = true;
                    this.helpScroll = 0;
                }
            }) {
            @Override
            protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
                DerbyUiArt.button(g, this.getX(), this.getY(), this.getWidth(), this.getHeight(),
                    this.active, this.isHoveredOrFocused());
                g.pose().pushMatrix();
                g.pose().translate(this.getX() + 3, this.getY() + 3);
                // The 16-pixel item drawn at 1.5 scale is 24 pixels wide, which leaves a 3-pixel
                // margin on each side of the 30-pixel button.
                g.pose().scale(1.5F, 1.5F);
                g.item(guide, 0, 0);
                g.pose().popMatrix();
            }
        });
        this.helpButton.setTooltip(Tooltip.create(
            Component.translatable("gui.roulettecasino.derby.help_title")));
        List<FormattedCharSequence> lines = new ArrayList<>();
        // A blank line separates consecutive help keys, and a trailing blank line comes before the
        // reward table; text wraps at the overlay width minus 36.
        for (String key : List.of("help_bet")) {
            if (!lines.isEmpty()) lines.add(Component.empty().getVisualOrderText());
            lines.addAll(this.font.split(
                Component.translatable("gui.roulettecasino.derby." + key),
                this.helpWidth() - 36));
        }
        lines.add(Component.empty().getVisualOrderText());
        this.helpLines = List.copyOf(lines);
        // The footer is wrapped separately because it is drawn below the three reward rows, not
        // right after the help lines.
        this.helpFooterLines = this.font.split(
            Component.translatable("gui.roulettecasino.derby.help_start"),
            this.helpWidth() - 36);
        // init runs again on resize, so the scroll offset is clamped to the new content and
        // viewport size.
        this.helpScroll = Math.min(this.helpScroll, this.maxHelpScroll());
        this.updatePlayButton();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // After a group request (id 1), the screen closes by itself once the lobby reports that it
        // is confirmed.
        if (this.awaitingGroupConfirmation && this.lobby().confirmed()) {
            this.awaitingGroupConfirmation = false;
            this.onClose();
            return;
        }
        // Keeps focus off widgets hidden behind the help overlay.
        if (this.helpOpen) this.setFocused(null);
        this.updatePlayButton();
    }

    private void action(int id) {
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            // The pending flag is set before the request is sent, so containerTick can close the
            // screen as soon as the lobby confirms it.
            if (id == 1) this.awaitingGroupConfirmation = true;
            this.minecraft.gameMode.handleInventoryButtonClick(
                this.menu.containerId, id);
        }
    }

    private DerbyLobby.View lobby() {
        return DerbyLobby.view(this.menu.containerId);
    }

    private int pages() {
        // Ceiling division that never returns less than one page: 9 members give (9 + 7) / 8 = 2
        // pages, and 0 members give 1 page.
        return Math.max(1, (this.lobby().members().size() + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    private Component people() {
        int n = this.lobby().members().size();
        // The translation key depends on both the count and the selected language, so the wording
        // can change with the number of people.
        return Component.translatable(DerbyPanelPresentation.peopleKey(n,
            this.minecraft.getLanguageManager().getSelected()), n);
    }

    private Component brand() {
        return Component.translatable("gui.roulettecasino.derby.header_top")
            .append(" ").append(Component.translatable("gui.roulettecasino.derby.header_bottom"));
    }

    private void updatePlayButton() {
        DerbyLobby.View v = this.lobby();
        // A stakedLane of 0 or more means the stakes sit on exactly one lane; negative values
        // stand for no lane or several lanes.
        boolean singleLane = this.menu.stakedLane() >= 0;
        if (this.playButton != null) {
            // Solo play needs a single staked lane and is blocked while the group is confirmed or
            // enrolling, or when the menu is legacy.
            this.playButton.active = singleLane && !v.confirmed() && !v.enrolling()
                && !this.menu.legacy();
        }
        if (this.groupButton != null) {
            this.groupButton.setMessage(Component.translatable(v.confirmed()
                ? "gui.roulettecasino.derby.withdraw"
                : v.enrolling() ? "gui.roulettecasino.derby.confirm"
                : "gui.roulettecasino.derby.group"));
            this.groupButton.setTooltip(v.groupAllowed() ? null
                : Tooltip.create(Component.translatable(
                    "gui.roulettecasino.derby.group_unavailable")));
            // Because && binds tighter than ||, a confirmed player can always press withdraw,
            // while joining also needs a single lane, group play allowed and room below
            // MAX_PLAYERS.
            this.groupButton.active = !this.menu.legacy() && (v.confirmed()
                || singleLane && v.groupAllowed() && v.members().size() < DuckDerbyBlockEntity.MAX_PLAYERS);
        }
        if (this.claimButton != null) this.claimButton.visible = v.credits() > 0;
        // Pulls the page back into range when members leave, for example from page 2 back to page
        // 1 when only one page remains.
        this.peoplePage = Math.min(this.peoplePage, this.pages() - 1);
        // The previous and next buttons are created together, so checking one of them also covers
        // the other.
        if (this.previousButton != null) {
            this.previousButton.visible = this.nextButton.visible = this.pages() > 1;
            this.previousButton.active = this.peoplePage > 0;
            this.nextButton.active = this.peoplePage < this.pages() - 1;
        }
        if (this.helpButton != null) this.helpButton.active = !this.awaitingGroupConfirmation;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float delta) {
        super.extractBackground(g, mx, my, delta);
        // The felt texture is drawn at its full 366 x 266 size, with a 1:1 mapping between texture
        // and screen.
        g.blit(RenderPipelines.GUI_TEXTURED, FELT_TEXTURE, this.leftPos, this.topPos, 0, 0,
            366, 266, 366, 266);
        int chosen = this.menu.stakedLane();
        for (int lane = 0; lane < DuckDerbyBlockEntity.LANES; lane++) {
            int x = this.leftPos + CARD_X[lane];
            // Draws a 1-pixel dark border as the outer fill, with the inner fill inset by one
            // pixel on every side.
            g.fill(x, this.topPos + CARD_Y, x + CARD_W, this.topPos + CARD_Y + CARD_H, 0xFF102A20);
            g.fill(x + 1, this.topPos + CARD_Y + 1, x + CARD_W - 1, this.topPos + CARD_Y + CARD_H - 1, 0xFF305640);
            if (chosen == lane) {
                // The chosen lane is marked by a gold line along the top and bottom edges of its
                // card.
                g.fill(x, this.topPos + CARD_Y, x + CARD_W, this.topPos + CARD_Y + 1, 0xFFE6C26F);
                g.fill(x, this.topPos + CARD_Y + CARD_H - 1, x + CARD_W, this.topPos + CARD_Y + CARD_H, 0xFFE6C26F);
            }
            DerbyUiArt.duck(g, x + 9, this.topPos + 36, lane, 1.5F);
            g.fill(x + 1, this.topPos + NAME_Y - 1, x + CARD_W - 1, this.topPos + CARD_Y + CARD_H - 1, BANNER[lane]);
            for (int row = 0; row < 3; row++) {
                DerbyUiArt.slot(g, this.leftPos + DuckDerbyMenu.BET_X[lane],
                    this.topPos + DuckDerbyMenu.BET_Y[row]);
            }
            // Once a lane is chosen, every other lane is veiled from the card top down to y 134,
            // which also covers its bet slots.
            if (chosen >= 0 && lane != chosen) g.fill(x, this.topPos + CARD_Y, x + CARD_W, this.topPos + 134, VEIL);
        }
        // Three inventory rows start at y 176, and the hotbar at 234 sits 4 pixels below the last
        // row, which ends at 176 + 3 * 18 = 230.
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) {
            DerbyUiArt.slot(g, this.leftPos + 31 + col * 18, this.topPos + 176 + row * 18);
        }
        for (int col = 0; col < 9; col++) {
            DerbyUiArt.slot(g, this.leftPos + 31 + col * 18, this.topPos + 234);
        }
        g.fill(this.leftPos + 240, this.topPos + 51, this.leftPos + 358, this.topPos + 52, 0xFF826A3B);
        this.participants(g, mx, my);
    }

    // Mixes each RGB channel towards the veil colour, as if the text sat under the veil.
    private static int veiled(int rgb) {
        // Only the shifts 0, 8 and 16 are used, so the result has no alpha and callers must add
        // it. For example, a red channel of 249 under a veil red of 49 gives 249 + (49 - 249) *
        // 180 / 255 = 249 - 141 = 108.
        int out = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int under = rgb >> shift & 255;
            int over = VEIL >> shift & 255;
            out |= (under + (over - under) * 180 / 255) << shift;
        }
        return out;
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        CasinoText.fitted(g, this.font, this.brand(), 112, 9, 190, 0xFFEACD83, true, CasinoText.Align.CENTER);
        g.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, DerbyUiArt.CREAM, false);
        int chosen = this.menu.stakedLane();
        for (int lane = 0; lane < DuckDerbyBlockEntity.LANES; lane++) {
            // Names of lanes that were not chosen take the veiled colour and lose their shadow, so
            // they match the veil drawn over their card.
            boolean muted = chosen >= 0 && chosen != lane;
            CasinoText.fitted(g, this.font, Component.translatable("gui.roulettecasino.derby.duck_" + lane),
                CARD_X[lane] + 21, NAME_Y, 40,
                0xFF000000 | (muted ? veiled(NAME_COLOR[lane]) : NAME_COLOR[lane]),
                NAME_SHADOW[lane] && !muted, CasinoText.Align.CENTER);
        }
        // Hint priority: legacy first, then the enrollment countdown, then the confirmed text, and
        // only then the pick text; the several-lanes text is chosen only when stakedLane is
        // negative.
        Component hint = chosen >= 0 ? Component.translatable("gui.roulettecasino.derby.picked",
            Component.translatable("gui.roulettecasino.derby.duck_" + chosen)
                .withColor(HINT_COLOR[chosen])) : Component.translatable(
                    chosen == DuckDerbyMenu.SEVERAL ? "gui.roulettecasino.derby.several" : "gui.roulettecasino.derby.pick");
        if (this.lobby().enrolling()) hint = Component.translatable(
            "gui.roulettecasino.derby.countdown", this.lobby().seconds());
        else if (this.menu.confirmed())
            hint = Component.translatable("gui.roulettecasino.derby.confirmed");
        if (this.menu.legacy()) hint = Component.translatable("gui.roulettecasino.derby.legacy");
        CasinoText.fitted(g, this.font, hint, 112, 23, 194,
            chosen == DuckDerbyMenu.SEVERAL ? 0xFFFF8972 : DerbyUiArt.CREAM, false, CasinoText.Align.CENTER);
        CasinoText.fitted(g, this.font, this.people(), 279, 22, 70, DerbyUiArt.CREAM, true, CasinoText.Align.CENTER);
        // Page numbers are shown starting at one, for example "2 / 3", and only when there is more
        // than one page.
        if (this.pages() > 1) CasinoText.fitted(g, this.font,
            Component.literal((this.peoplePage + 1) + " / " + this.pages()), 298, 230, 68, DerbyUiArt.CREAM, false, CasinoText.Align.CENTER);
    }

    private void participants(GuiGraphicsExtractor g, int mx, int my) {
        DerbyLobby.View v = this.lobby();
        // DerbyLobby.visible receives the local player's UUID and decides the display order that
        // the paging below uses.
        List<DerbyLobby.Member> ordered = DerbyLobby.visible(v.members(),
            this.minecraft.player.getUUID(), v.members().size());
        // With nobody listed, the panel shows the four ducks in a row and a waiting message.
        if (ordered.isEmpty()) {
            for (int lane = 0; lane < DuckDerbyBlockEntity.LANES; lane++) {
                DerbyUiArt.duck(g, this.leftPos + 255 + lane * 24, this.topPos + 99, lane, 1);
            }
            CasinoText.fitted(g, this.font,
                Component.translatable("gui.roulettecasino.derby.waiting"), this.leftPos + 299,
                this.topPos + 127, 112, 0xFFB5C5A6, false, CasinoText.Align.CENTER);
        }
        // Draws only the slice from page * 8 up to, but not including, (page + 1) * 8; cell is the
        // position within that page, so member 9 on page 1 goes in cell 1.
        for (int i = this.peoplePage * PAGE_SIZE; i < ordered.size()
            && i < (this.peoplePage + 1) * PAGE_SIZE; i++) {
            DerbyLobby.Member member = ordered.get(i);
            int cell = i % PAGE_SIZE;
            int x = CasinoLobbyPortrait.x(this.leftPos, cell);
            int y = CasinoLobbyPortrait.y(this.topPos, cell);
            boolean hovered = CasinoLobbyPortrait.hovered(x, y, mx, my);
            CasinoLobbyPortrait.card(g, this.minecraft, member, x, y, HINT_COLOR[member.lane()], hovered);
            if (hovered) g.setTooltipForNextFrame(this.font, List.of(
                Component.literal(member.name()).getVisualOrderText(),
                Component.translatable("gui.roulettecasino.derby.duck_" + member.lane()).getVisualOrderText(),
                Component.translatable("gui.roulettecasino.derby.confirmed").getVisualOrderText()), mx, my);
        }
    }

    private boolean insideParticipants(double x, double y) {
        // This rectangle is the member panel area, in which clicks and scrolling are consumed so
        // they never reach the container.
        return x >= this.leftPos + 238 && x < this.leftPos + 358
            && y >= this.topPos + 55 && y < this.topPos + 225;
    }

    private int helpWidth() { return Math.min(310, this.width - 20); }
    private int helpHeight() { return Math.min(246, this.height - 20); }
    private int helpX() { return (this.width - this.helpWidth()) / 2; }
    private int helpY() { return (this.height - this.helpHeight()) / 2; }
    /**
     * Matches the clip area drawn in extractRenderState, which runs from y + 43 to y + h - 35, a
     * height of h - 78; with h = 246 this is 168.
     */
    private int helpViewportHeight() { return Math.max(10, this.helpHeight() - 78); }
    private int helpContentHeight() {
        // 86 is the space from the start of the reward table to the footer: three rows of 26
        // pixels plus 8.
        return this.helpLines.size() * 10 + 86 + this.helpFooterLines.size() * 10;
    }
    private int maxHelpScroll() { return Math.max(0, this.helpContentHeight() - this.helpViewportHeight()); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // While help is open, the screen underneath gets the mouse at -1000, -1000, so nothing
        // behind the overlay is shown as hovered.
        super.extractRenderState(g, this.helpOpen ? -1000 : mx, this.helpOpen ? -1000 : my, delta);
        if (!this.helpOpen) return;
        // Moves to a higher layer, so the dim backdrop and the overlay cover everything drawn so
        // far.
        g.nextStratum();
        g.fill(0, 0, this.width, this.height, 0xB0000000);
        int x = this.helpX(), y = this.helpY(), w = this.helpWidth(), h = this.helpHeight();
        DerbyUiArt.frame(g, x, y, w, h, 0xFFE4DFC6);
        g.fill(x + 7, y + 12, x + w - 7, y + 37, DerbyUiArt.FELT);
        g.fill(x + 7, y + 37, x + w - 7, y + 38, 0xFFAA8647);
        g.pose().pushMatrix();
        g.pose().translate(x + 12, y + 14);
        g.pose().scale(1.25F, 1.25F);
        g.item(this.guide, 0, 0);
        g.pose().popMatrix();
        g.pose().pushMatrix();
        g.pose().translate(x + w / 2.0F + 8, y + 19);
        g.pose().scale(1.25F, 1.25F);
        // The title is drawn at 1.25 scale, so its maximum width is divided by 1.25 to keep it
        // within w - 66 screen pixels.
        CasinoText.fitted(g, this.font, Component.translatable(
            "gui.roulettecasino.derby.help_title"), 0, 0, (int) ((w - 66) / 1.25F),
            DerbyUiArt.CREAM, false, CasinoText.Align.CENTER);
        g.pose().popMatrix();
        int top = y + 43, bottom = y + h - 35;
        // Clips the scrolling help lines, the reward rows and the footer to the viewport.
        g.enableScissor(x + 12, top, x + w - 12, bottom);
        for (int n = 0; n < this.helpLines.size(); n++) {
            g.text(this.font, this.helpLines.get(n), x + 17, top + n * 10 - this.helpScroll,
                DerbyUiArt.INK, false);
        }
        int summaryY = top + this.helpLines.size() * 10 - this.helpScroll;
        String[] ranks = {"help_first", "help_second", "help_others"};
        Component[] rewards = {
            Component.literal("\u00d73"),
            Component.translatable("gui.roulettecasino.derby.help_returned"),
            Component.translatable("gui.roulettecasino.derby.help_lost")};
        for (int row = 0; row < 3; row++) {
            int rx = x + 13, ry = summaryY + row * 26, rw = w - 26;
            g.fill(rx, ry, rx + rw, ry + 24, 0xFFA6AE8B);
            g.fill(rx + 1, ry + 1, rx + rw - 1, ry + 23, row == 2 ? 0xFFE0D0BF : 0xFFD2D9BD);
            DerbyUiArt.outcome(g, this.font, rx + 5, ry + 4, row);
            CasinoText.fitted(g, this.font, Component.translatable(
                "gui.roulettecasino.derby." + ranks[row]), rx + 30, ry + 8, 90,
                DerbyUiArt.INK, false, CasinoText.Align.LEFT);
            CasinoText.fitted(g, this.font, rewards[row], rx + rw - 8, ry + 8,
                rw - 140, row == 0 ? 0xFF70501D : row == 2 ? 0xFF833E32 : DerbyUiArt.INK,
                false, CasinoText.Align.RIGHT);
        }
        for (int n = 0; n < this.helpFooterLines.size(); n++) {
            g.text(this.font, this.helpFooterLines.get(n), x + 17,
                summaryY + 86 + n * 10, DerbyUiArt.INK, false);
        }
        g.disableScissor();
        if (this.maxHelpScroll() > 0) {
            int track = bottom - top;
            // The knob is proportional to the visible share but at least 12 pixels: with a track
            // of 168 and content of 250, it is 168 * 168 / 250 = 112, and it moves through the
            // remaining 56 pixels as the scroll goes from 0 to its maximum.
            int knob = Math.max(12, track * this.helpViewportHeight() / this.helpContentHeight());
            int sy = top + (track - knob) * this.helpScroll / this.maxHelpScroll();
            g.fill(x + w - 10, top, x + w - 8, bottom, 0xFFB8AB83);
            g.fill(x + w - 10, sy, x + w - 8, sy + knob, 0xFF655B3B);
        }
        // This back button rectangle must match the one tested in mouseClicked, which closes the
        // overlay.
        boolean hover = mx >= x + w / 2 - 40 && mx < x + w / 2 + 40
            && my >= y + h - 26 && my < y + h - 8;
        DerbyUiArt.button(g, x + w / 2 - 40, y + h - 26, 80, 18, true, hover);
        CasinoText.fitted(g, this.font, Component.translatable("gui.back"), x + w / 2,
            y + h - 21, 70, DerbyUiArt.CREAM, false, CasinoText.Align.CENTER);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        if (this.helpOpen) {
            // Every click while help is open is consumed, and the flag also swallows its drag and
            // release, including after the back button closes help, so the container never sees
            // half of a click.
            this.swallowHelpRelease = true;
            int x = this.helpX(), y = this.helpY(), w = this.helpWidth(), h = this.helpHeight();
            if (e.x() >= x + w / 2 - 40 && e.x() < x + w / 2 + 40
                && e.y() >= y + h - 26 && e.y() < y + h - 8) this.helpOpen = false;
            return true;
        }
        // Clicks on the member panel are consumed rather than passed on as container clicks.
        if (this.insideParticipants(e.x(), e.y())) return true;
        return super.mouseClicked(e, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double x, double y) {
        return this.helpOpen || this.swallowHelpRelease
            || super.mouseDragged(e, x, y);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        if (!this.helpOpen && !this.swallowHelpRelease) return super.mouseReleased(e);
        this.swallowHelpRelease = false;
        return true;
    }

    @Override
    protected boolean hasClickedOutside(
        double mx, double my, int left, int top) {
        // The container screen treats clicks outside its window in a special way, so clicks with
        // help open or inside the member panel are never reported as outside.
        return !this.helpOpen && !this.insideParticipants(mx, my)
            && super.hasClickedOutside(mx, my, left, top);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (this.helpOpen) {
            // Each wheel notch moves the text 20 pixels, and scrolling down (negative sy) moves it
            // further into the text.
            this.helpScroll = Math.clamp(
                this.helpScroll + (sy < 0 ? 20 : -20), 0, this.maxHelpScroll());
            return true;
        }
        if (this.insideParticipants(mx, my)) {
            // Scrolling down over the member panel goes to the next page, clamped to the existing
            // pages.
            this.peoplePage = Math.clamp(this.peoplePage + (sy < 0 ? 1 : -1),
                0, this.pages() - 1);
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (this.helpOpen) {
            // Key 41 closes help; keys 81 and 78 move down, and keys 82 and 75 move up, by 10
            // pixels or by the viewport height minus 10. Every key is consumed while help is open,
            // so none reaches the screen behind.
            if (event.key() == 41) this.helpOpen = false;
            else if (event.key() == 81 || event.key() == 78) this.helpScroll = Math.min(
                this.maxHelpScroll(), this.helpScroll + (event.key() == 78
                    ? this.helpViewportHeight() - 10 : 10));
            else if (event.key() == 82 || event.key() == 75)
                this.helpScroll = Math.max(0, this.helpScroll - (event.key() == 75
                    ? this.helpViewportHeight() - 10 : 10));
            return true;
        }
        return super.keyPressed(event);
    }
}
