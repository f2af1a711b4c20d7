/*
 * Draws the client side of a hold'em casino table in one of two layouts, chosen by the menu's
 * phase: a large betting table with a group lobby column, and a compact panel on the right once a
 * hand is dealt. Every tick and frame, followPhase compares the menu's betting flag with the
 * cached play flag and reruns applyLayout to move, show and hide the matching widgets. Nothing is
 * drawn until the phase is known or ten ticks pass. Buttons send numbered inventory-button clicks
 * to the server, throttled by a short press lock. When a hand starts, the camera eases toward a
 * focus read from menu data, and the panel then draws cards, hand names, stakes or result deltas
 * and a decision countdown from the menu state.
 */
package fr.ixravio.casino;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Casino hold'em table: a betting screen with a group lobby, then a compact right-hand panel during play. */
public final class PokerScreen extends CasinoBetScreen<PokerMenu> {
    private static final Identifier BET_TEXTURE = RouletteMod.id("textures/gui/poker.png");
    private static final Identifier PANEL_TEXTURE = RouletteMod.id("textures/gui/poker_panel.png");
    /**
     * Card faces share the blackjack sheet, which card() addresses as a 14 by 4 grid of CARD_W by
     * CARD_H cells.
     */
    private static final Identifier CARDS = RouletteMod.id("textures/entity/blackjack_cards.png");
    private static final Identifier LOBBY_TEXTURE = RouletteMod.id("textures/gui/duck_derby_felt.png");
    /**
     * Prefix for every poker translation key built by tr and handName.
     */
    private static final String KEY = "gui.roulettecasino.poker.";

    /**
     * Panel size in pixels, equal to the full size of PANEL_TEXTURE as blitted in
     * extractBackground.
     */
    private static final int PANEL_W = 160;
    private static final int PANEL_H = 196;
    private static final int HAND_LABEL_Y = 28, HAND_CARDS_Y = 39;
    /**
     * Card x offsets inside the panel: row 0 holds the dealer's cards and row 1 the player's, with
     * two entries each for the two hole cards.
     */
    private static final int[][] HAND_CARDS_X = {{17, 45}, {89, 117}};
    /**
     * Index 0 is the dealer column and index 1 the player column; HAND_LEFT is where each label
     * starts and HAND_MIDDLE is the centre used for hand names.
     */
    private static final int[] HAND_LEFT = {11, 83}, HAND_MIDDLE = {43, 115};
    private static final int HAND_NAME_Y = 73, BOARD_CARDS_Y = 96;
    /**
     * Five board slots spaced 27 px apart, which is a 25 px card plus a 2 px gap.
     */
    private static final int[] BOARD_CARDS_X = {13, 40, 67, 94, 121};
    /**
     * The countdown bar runs from x 12 to x 148 inside the panel, 3 px tall.
     */
    private static final int STAKE_Y = 131, STATUS_Y = 152, BAR_X = 12, BAR_Y = 166, BAR_W = 136, BAR_H = 3;
    private static final int BUTTONS_Y = 173, CARD_W = 25, CARD_H = 32;
    // Room between the longer panel labels and their neighbouring controls.
    private static final int TITLE_ROOM = PANEL_W - 32;
    /**
     * Widths in pixels that the fitted label helpers may use before the text is squeezed.
     */
    private static final int HAND_ROOM = 64, NAME_ROOM = 66;
    private static final int STATUS_ROOM = PANEL_W - 22;
    /**
     * STAKE_SHIFT caps how far a wide stake or net label pushes the item row to the right.
     */
    private static final int STAKE_ROOM = 31, STAKE_SHIFT = 11, BUTTONS_ROOM = PANEL_W - 22;
    // Hand categories listed in the ante payout table.
    private static final int[] PAY_CATEGORIES = {PokerHands.ROYAL_FLUSH, PokerHands.STRAIGHT_FLUSH,
            PokerHands.FOUR_OF_A_KIND, PokerHands.FULL_HOUSE, PokerHands.FLUSH, PokerHands.STRAIGHT};
    /**
     * ARGB text and fill colours, all fully opaque.
     */
    private static final int GOLD = 0xFFFFAA00, YELLOW = 0xFFFFFF55, WHITE = 0xFFFFFFFF, GREEN = 0xFF55FF55,
            RED = 0xFFFF5555, PALE = 0xFFC8D7C8;

    /**
     * Length of the camera tween in stepAim, in seconds.
     */
    private static final float AIM_SECONDS = 0.6F;
    /**
     * Upper bound in degrees on the extra yaw that panelShift adds.
     */
    private static final float AIM_MAX_SHIFT = 12.0F;
    /** Margin kept from the panel edge, in normalised screen units. */
    private static final double AIM_MARGIN = 0.05;

    /** Ticks to wait for the phase before showing the screen anyway. */
    private static final int PHASE_WAIT = 10;

    /**
     * Built once per screen; its payout text is fixed at construction.
     */
    private final CardTableGuide guide = rulesGuide();
    private Button dealButton, groupButton, claimButton, bookButton;
    private BlackjackScreen.ActionButton callButton, foldButton;
    /**
     * The layout applyLayout last chose; followPhase re-lays out only when the menu's betting flag
     * no longer matches it.
     */
    private boolean play;
    /**
     * ticks counts container ticks since opening; pressLock counts down from 6 after each press
     * and blocks both presses and button activation until it reaches 0.
     */
    private int ticks, pressLock;
    /**
     * aimPending is set when play begins and cleared once the turn starts or the wait gives up;
     * aimWait counts the ticks spent waiting.
     */
    private boolean aimPending;
    private int aimWait;
    /** Camera tween toward the server's focus, never snapped. */
    private boolean aiming;
    /**
     * Start time in nanoseconds plus the starting angles and the signed turns that stepAim
     * interpolates from them.
     */
    private long aimStart;
    private float aimYaw0, aimPitch0, aimYawTurn, aimPitchTurn;

    /** Animated card rows for the dealer, the player and the board. */
    private final BlackjackScreen.Hand dealerHand = new BlackjackScreen.Hand();
    private final BlackjackScreen.Hand playerHand = new BlackjackScreen.Hand();
    private final BlackjackScreen.Hand boardHand = new BlackjackScreen.Hand();

    public PokerScreen(PokerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Places the player inventory title where extractBetLabels draws it on the betting table.
        inventoryLabelX = PokerMenu.INVENTORY_X;
        inventoryLabelY = 165;
    }

    private static Component tr(String key) { return Component.translatable(KEY + key); }

    /** Lobby strings shared with the derby. */
    private static Component derby(String key) { return Component.translatable("gui.roulettecasino.derby." + key); }

    /**
     * Builds the rules book. For each payout category, the payout text gets a name and the ratio
     * from PokerHands.antePays, called with the category shifted left 20 bits. For example,
     * category 9 passes 9437184. Category 4 uses its own label instead of a hand name.
     */
    private static CardTableGuide rulesGuide() {
        MutableComponent payouts = Component.translatable("gui.roulettecasino.poker.rules_dealer")
                .append("\n\n").append(tr("ante_pays"));
        for (int category : PAY_CATEGORIES) {
            payouts.append("\n")
                    .append(category == PokerHands.STRAIGHT ? tr("pay_straight_less") : handName(category))
                    .append("  " + PokerHands.antePays(category << 20) + ":1");
        }
        return new CardTableGuide(tr("rules"), tr("rules_intro"),
                List.of(
                        CardTableGuide.Row.stake(tr("rules_ante"), tr("rules_ante_detail"),
                                new ItemStack(Items.EMERALD), Component.empty()),
                        CardTableGuide.Row.cards(Component.literal("Flop"), tr("rules_flop_detail"),
                                2, 19, 32),
                        CardTableGuide.Row.stake(tr("call"), tr("call_tip"), new ItemStack(Items.GOLD_INGOT),
                                Component.literal("×2")),
                        CardTableGuide.Row.cards(tr("fold"), tr("fold_tip"), -1)),
                payouts);
    }

    private static Component bold(String key) {
        return tr(key).copy().withStyle(ChatFormatting.BOLD);
    }

    /** Lobby button drawn in the derby style. */
    private static final class DealButton extends Button {
        DealButton(int width, int height, Component label, OnPress action) {
            // Created at 0,0; applyLayout sets the real position.
            super(0, 0, width, height, label, action, DEFAULT_NARRATION);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g) {
            // Brightens the derby-style frame when the button is hovered or focused, not only when
            // the mouse is over it.
            DerbyUiArt.button(g, getX(), getY(), getWidth(), getHeight(),
                    active, isHovered() || isFocused());
            Minecraft mc = Minecraft.getInstance();
            // Centres the label vertically on an 8 px text line, with 4 px of padding on each
            // side, and dims it while the button is inactive.
            CasinoText.fitted(g, mc.font, getMessage(), getX() + getWidth() / 2,
                    getY() + (getHeight() - 8) / 2, getWidth() - 8,
                    active ? 0xFFF3E7BF : 0xFF83947D, true, CasinoText.Align.CENTER);
        }
    }

    @Override
    protected void init() {
        // Each widget is added first and only placed and shown by applyLayout at the end, because
        // its position depends on leftPos and topPos, which applyLayout overrides.
        super.init();
        dealButton = addRenderableWidget(new DealButton(94, 18, derby("solo"),
                button -> press(PokerMenu.DEAL)));
        groupButton = addRenderableWidget(new DealButton(94, 18, derby("group"),
                button -> press(menu.lobby().confirmed() ? PokerMenu.WITHDRAW : PokerMenu.GROUP)));
        claimButton = addRenderableWidget(new DealButton(116, 16, derby("claim"),
                button -> press(PokerMenu.CLAIM)));
        bookButton = addRenderableWidget(new CardTableGuide.BookButton(tr("rules"),
                button -> guide.open()));
        bookButton.setTooltip(Tooltip.create(tr("rules")));
        callButton = addRenderableWidget(new BlackjackScreen.ActionButton(68, tr("call"),
                button -> press(PokerMenu.CALL)));
        foldButton = addRenderableWidget(new BlackjackScreen.ActionButton(68, tr("fold"),
                button -> press(PokerMenu.FOLD)));
        callButton.setTooltip(Tooltip.create(tr("call_tip")));
        foldButton.setTooltip(Tooltip.create(tr("fold_tip")));
        applyLayout();
    }

    /** Large table while betting, compact panel once the hand is dealt. */
    private void applyLayout() {
        play = !menu.betting();
        if (play) {
            guide.close();
            // Docks the panel 8 px from the right edge and centres it vertically, but never closer
            // than 4 px to the top.
            leftPos = width - PANEL_W - 8;
            topPos = Math.max(4, (height - PANEL_H) / 2);
            // The two buttons share the 136-px row inside the panel padding.
            int[] widths = buttonWidths(font, callButton.getMessage(), foldButton.getMessage());
            callButton.setWidth(widths[0]);
            callButton.setPosition(leftPos + 9, topPos + BUTTONS_Y);
            foldButton.setWidth(widths[1]);
            // A 2 px gap separates the two buttons, which both start at the panel's 9 px padding.
            foldButton.setPosition(leftPos + 9 + widths[0] + 2, topPos + BUTTONS_Y);
        } else {
            leftPos = windowLeft();
            // Centres the 366 by 266 betting table vertically; windowLeft picks the horizontal
            // origin.
            topPos = (height - WINDOW_H) / 2;
            dealButton.setPosition(leftPos + 14, topPos + 133);
            groupButton.setPosition(leftPos + 116, topPos + 133);
            claimButton.setPosition(leftPos + 239, topPos + 244);
            bookButton.setPosition(leftPos + 326, topPos + 12);
        }
        // Runs after leftPos and topPos change, so anything derived from the origin follows the
        // new layout.
        updateScreenPositions();
        CasinoGui.show(dealButton, !play);
        CasinoGui.show(groupButton, !play);
        CasinoGui.show(bookButton, !play);
        // The claim button appears only on the betting table, and only while the lobby holds
        // credits for the player.
        CasinoGui.show(claimButton, !play && menu.lobby().credits() > 0);
        CasinoGui.show(callButton, play);
        CasinoGui.show(foldButton, play);
    }

    /** Called every tick and every frame so the layout follows the menu's phase at once. */
    private void followPhase() {
        // Nothing happens until ready(), and nothing happens when the layout already matches, so
        // applyLayout runs once per phase change however often this is called.
        if (!ready() || menu.betting() != play) {
            return;
        }
        boolean started = !menu.betting();
        applyLayout();
        // Only the move into play queues a camera turn; returning to betting never moves the
        // camera.
        if (started) {
            aimPending = true;
            aimWait = 0;
        }
    }

    /** The phase is known, or the wait for it has run out. */
    private boolean ready() {
        // The screen may start drawing after PHASE_WAIT ticks even if the server has not yet
        // reported a phase.
        return menu.phaseKnown() || ticks >= PHASE_WAIT;
    }

    /** Together the two buttons exactly fill the in-game panel row. */
    static int[] buttonWidths(Font font, Component call, Component fold) {
        // Each label gets 4 px of padding on both sides.
        int callWidth = font.width(call) + 8;
        int foldWidth = font.width(fold) + 8;
        int room = 136;
        // When both labels fit in half the row, the halves are equal: for example, 40 and 50 px
        // give 68 and 68.
        if (callWidth <= room / 2 && foldWidth <= room / 2) {
            return new int[]{room / 2, room - room / 2};
        }
        // When the labels fit together, each keeps its width and the spare space goes to the call
        // button. For example, 80 and 40 px leave 16, so the widths are 88 and 48.
        if (callWidth + foldWidth <= room) {
            int first = callWidth + (room - callWidth - foldWidth) / 2;
            return new int[]{first, room - first};
        }
        // When the labels are too wide together, the row is split in proportion. For example, 100
        // and 80 px give 13600 / 180 = 75, so the widths are 75 and 61.
        int first = callWidth * room / (callWidth + foldWidth);
        return new int[]{first, room - first};
    }

    @Override
    protected boolean showsBetList() {
        // The bet slots take part only on the betting table; the play panel has none.
        return !play;
    }

    @Override
    protected boolean hasClickedOutside(double x, double y, int left, int top) {
        // During play, no click is treated as outside the container, even though the panel leaves
        // most of the screen empty.
        return !play && super.hasClickedOutside(x, y, left, top);
    }

    /**
     * Button ids sent here: 0 solo deal, 1 call, 2 fold, 3 join group, 4 withdraw, 5 claim.
     * Presses are dropped while pressLock is running or while there is no game mode to send them
     * through.
     */
    private void press(int button) {
        if (pressLock > 0 || minecraft == null || minecraft.gameMode == null) {
            return;
        }
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button);
        // Locks every button for six ticks, so repeated clicks or key presses send only one
        // request.
        pressLock = 6;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Ticks advance before followPhase, so ready() can turn true on the tick PHASE_WAIT is
        // reached.
        ticks++;
        if (pressLock > 0) {
            pressLock--;
        }
        followPhase();
        if (aimPending) {
            // Checks every tick after play begins. If can(FLAG_AIM) never turns true, the wait ends
            // on the eleventh tick without moving the camera.
            if (menu.can(PokerMenu.FLAG_AIM)) {
                startAim();
                aimPending = false;
            } else if (++aimWait > PHASE_WAIT) {
                // Give up on the camera turn if the focus never arrives.
                aimPending = false;
            }
        }
        // A screen opened mid-hand starts settled, like the cards already on the felt.
        boolean instant = ticks < 4;
        // Each row is given the menu's current cards; during the first four ticks they appear
        // without animation.
        dealerHand.update(menu.dealerCards(), ticks, instant);
        playerHand.update(menu.playerCards(), ticks, instant);
        boardHand.update(menu.boardCards(), ticks, instant);
        DerbyLobby.View lobby = menu.lobby();
        // Solo dealing needs a placed bet and no lobby involvement at all, whether enrolling or
        // confirmed.
        dealButton.active = menu.hasBet() && pressLock == 0
                && !lobby.enrolling() && !lobby.confirmed();
        // The label walks through three states: join a group, confirm while enrolling, and
        // withdraw once confirmed.
        groupButton.setMessage(derby(lobby.confirmed() ? "withdraw"
                : lobby.enrolling() ? "confirm" : "group"));
        // A confirmed seat stays withdrawable even without a bet.
        groupButton.active = pressLock == 0
                && (lobby.confirmed() || menu.hasBet() && lobby.members().size() < 7);
        boolean showClaim = !play && lobby.credits() > 0;
        CasinoGui.show(claimButton, showClaim);
        claimButton.active = showClaim && pressLock == 0;
        // Call and fold are enabled only in phase 2, which is also the phase in which keyPressed
        // mirrors them and the countdown bar is drawn.
        boolean decision = menu.phase() == PokerMenu.PHASE_DECISION && pressLock == 0;
        // The client can only check the inventory it sees; the server remains the authority.
        callButton.active = decision && menu.can(0)
                && (minecraft == null || minecraft.player == null
                        || menu.canAffordCall(minecraft.player.getInventory().getNonEquipmentItems()));
        foldButton.active = decision && menu.can(1);
    }

    /** Keyboard mirror of the two decision buttons. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.input();
        // While the rules book is open it receives every key, and the table shortcuts are ignored.
        if (guide.isOpen()) {
            return guide.key(key);
        }
        if (play && menu.phase() == PokerMenu.PHASE_DECISION) {
            // Shortcuts act only while the matching button is active, so the press lock, the phase
            // check and the affordability check also apply to keys.
            if ((key == 22 || key == 30) && callButton.active) {
                press(PokerMenu.CALL);
                return true;
            }
            if ((key == 9 || key == 31) && foldButton.active) {
                press(PokerMenu.FOLD);
                return true;
            }
        }
        return super.keyPressed(event);
    }

    /** Turns the camera toward the focus sent by the server, shifted so the table clears the panel. */
    private void startAim() {
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        if (player == null) {
            return;
        }
        // Menu data 17 and 18 are divided by ten to give the target yaw and pitch in degrees, with
        // pitch held to ±60. Data 19, divided by ten, is the spread that panelShift turns into
        // extra yaw.
        float yaw = menu.data(PokerMenu.D_AIM_YAW) / 10F + panelShift(menu.data(PokerMenu.D_AIM_SPREAD) / 10F);
        float pitch = CasinoMath.clamp(menu.data(PokerMenu.D_AIM_PITCH) / 10F, -60F, 60F);
        aimYaw0 = player.getYRot();
        aimPitch0 = player.getXRot();
        // Wrapping takes the short way round: from a yaw of 170 to a target of -170, the turn is
        // +20 rather than -340.
        aimYawTurn = Mth.wrapDegrees(yaw - aimYaw0);
        aimPitchTurn = pitch - aimPitch0;
        aimStart = System.nanoTime();
        aiming = true;
    }

    /** Extra yaw that keeps the focus the margin short of the panel's left edge. */
    private float panelShift(float spread) {
        // Without a client or a screen size, no shift is added.
        if (minecraft == null || width <= 0 || height <= 0) {
            return 0;
        }
        double halfWidth = Math.tan(Math.toRadians(minecraft.options.fov().get()) / 2)
                * width / height;
        double edge = 2.0 * (width - PANEL_W - 8) / width - 1.0;
        double limit = Math.toDegrees(Math.atan(Math.max(0, edge - AIM_MARGIN) * halfWidth));
        return (float) CasinoMath.clamp(spread - limit, 0.0, AIM_MAX_SHIFT);
    }

    /**
     * Runs once per frame from extractRenderState, so the turn follows real time rather than
     * ticks.
     */
    private void stepAim() {
        if (!aiming) {
            return;
        }
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        if (player == null) {
            aiming = false;
            return;
        }
        float progress = CasinoMath.clamp((System.nanoTime() - aimStart) / (AIM_SECONDS * 1e9F), 0F, 1F);
        // Smoothstep easing: progress 0.25 gives about 0.156 and progress 0.5 gives 0.5, so the
        // turn starts and ends gently.
        float eased = progress * progress * (3 - 2 * progress);
        // The step is measured against the current rotation, so each frame sets the eased angle
        // exactly and overrides mouse movement until the tween ends.
        float yaw = aimYaw0 + aimYawTurn * eased - player.getYRot();
        float pitch = aimPitch0 + aimPitchTurn * eased - player.getXRot();
        player.setYRot(player.getYRot() + yaw);
        // The previous-rotation fields move by the same amount, so frame interpolation does not
        // swing back toward the old angle.
        player.yRotO += yaw;
        player.setXRot(player.getXRot() + pitch);
        player.xRotO += pitch;
        if (progress >= 1) {
            aiming = false;
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // The phase is checked every frame as well as every tick, so the layout changes on the
        // first frame after the menu changes.
        followPhase();
        if (!ready()) {
            return;
        }
        stepAim();
        // While the book is open, the mouse is moved far off-screen for the widgets beneath, so
        // none of them show hover states through it.
        super.extractRenderState(graphics, guide.isOpen() ? -1000 : mouseX,
                guide.isOpen() ? -1000 : mouseY, delta);
        if (guide.isOpen()) {
            guide.draw(graphics, font, width, height, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The rules book handles a click first; only clicks it does not take reach the screen.
        return guide.click(width, height, event.x(), event.y()) || super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return guide.release() || super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double x, double y) {
        // While the book holds the mouse, drags never reach the slots or widgets.
        return guide.capturesMouse() || super.mouseDragged(event, x, y);
    }

    /** Scroll cannot pass through the rules guide, even when the cursor is outside it. */
    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        if (!guide.isOpen()) {
            return super.mouseScrolled(x, y, dx, dy);
        }
        if (dy != 0) {
            // Each notch moves the book by 20, with wheel-down scrolling forward; scrolling is
            // always consumed while the book is open.
            guide.scroll(dy < 0 ? 20 : -20);
        }
        return true;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        followPhase();
        // Until ready, no background is drawn, so the screen never shows a frame in the wrong
        // layout.
        if (!ready()) {
            return;
        }
        if (play) {
            // Group members on the left of the screen, the panel on the right.
            drawParticipants(graphics, mouseX, mouseY);
            // In play, the container background from super is not drawn; only the participant
            // column and the panel texture appear.
            graphics.blit(CasinoGui.TEXTURED, PANEL_TEXTURE,
                    leftPos, topPos, 0.0F, 0.0F, PANEL_W, PANEL_H, PANEL_W, PANEL_H);
        } else {
            super.extractBackground(graphics, mouseX, mouseY, delta);
            graphics.blit(CasinoGui.TEXTURED, BET_TEXTURE, leftPos, topPos,
                    0.0F, 0.0F, WINDOW_W, WINDOW_H, WINDOW_W, WINDOW_H);
            drawLobby(graphics, mouseX, mouseY);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The same label pass draws either the panel contents or the betting titles, matching the
        // layout applyLayout chose.
        if (play) {
            extractPanel(graphics);
        } else {
            extractBetLabels(graphics);
        }
    }

    private void centered(GuiGraphicsExtractor graphics, Component text, int centreX, int y, int color, int room) {
        // Text is drawn with a shadow and squeezed to fit room, centred on centreX.
        CasinoText.fitted(graphics, font, text, centreX, y, room, color, true, CasinoText.Align.CENTER);
    }

    private void left(GuiGraphicsExtractor graphics, Component text, int x, int y, int color, int room) {
        CasinoText.fitted(graphics, font, text, x, y, room, color, true, CasinoText.Align.LEFT);
    }

    /**
     * Category numbers map straight to translation keys ending in hand_ plus the number.
     */
    static Component handName(int category) {
        return Component.translatable(KEY + "hand_" + category);
    }

    private void extractBetLabels(GuiGraphicsExtractor graphics) {
        // Once the player's seat is confirmed, the table title gives way to the confirmed message.
        CasinoText.fitted(graphics, font,
                menu.lobby().confirmed() ? derby("confirmed") : tr("title"),
                112, 12, 194, 0xFFF3E7BF, false, CasinoText.Align.CENTER);
        CasinoText.fitted(graphics, font, Component.translatable("gui.roulettecasino.blackjack.stake"),
                112, 75, 180, 0xFFF3E7BF, false, CasinoText.Align.CENTER);
        graphics.text(font, playerInventoryTitle.copy().withStyle(ChatFormatting.WHITE),
                inventoryLabelX, inventoryLabelY, 0xFFFFFFFF, true);
    }

    /** Lobby column with up to seven seats. */
    private void drawLobby(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Covers the right 136 px of the table with the matching columns of the lobby felt,
        // starting at texture x 230 of its 366 px width.
        graphics.blit(CasinoGui.TEXTURED, LOBBY_TEXTURE, leftPos + 230, topPos,
                230.0F, 0.0F, 136, 266, 366, 266);
        graphics.fill(leftPos + 240, topPos + 51, leftPos + 358, topPos + 52, 0xFF826A3B);
        DerbyLobby.View lobby = menu.lobby();
        List<DerbyLobby.Member> members = lobby.members();
        // The seat count is always shown out of seven, the same cap the group button enforces.
        centered(graphics, Component.literal(members.size() + " / 7"), leftPos + 279, topPos + 22, 0xFFF3E7BF, 70);
        if (lobby.enrolling()) {
            centered(graphics, Component.translatable("gui.roulettecasino.derby.countdown", lobby.seconds()),
                    leftPos + 281, topPos + 37, 0xFFF3E7BF, 84);
        }
        if (members.isEmpty()) {
            centered(graphics, derby("waiting"), leftPos + 299, topPos + 127, 0xFFB5C5A6, 112);
        }
        // Portrait positions come from CasinoLobbyPortrait by seat index, so seat order follows
        // the order of the member list.
        for (int i = 0; i < members.size(); i++) {
            int x = CasinoLobbyPortrait.x(leftPos, i), y = CasinoLobbyPortrait.y(topPos, i);
            DerbyLobby.Member member = members.get(i);
            boolean hovered = CasinoLobbyPortrait.hovered(x, y, mouseX, mouseY);
            CasinoLobbyPortrait.card(graphics, minecraft, member, x, y, GOLD, hovered);
        }
    }

    /** Group members at the screen's left edge, with their heads and declared decisions. */
    private void drawParticipants(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        List<DerbyLobby.Member> members = menu.lobby().members();
        for (int i = 0; i < members.size(); i++) {
            DerbyLobby.Member member = members.get(i);
            // These coordinates are absolute screen positions, outside the panel: rows are 23 px
            // apart from topPos + 14, each 30 by 21 px at x 8.
            int y = topPos + 14 + i * 23;
            boolean hovered = mouseX >= 8 && mouseX < 38
                    && mouseY >= y && mouseY < y + 21;
            DerbyUiArt.button(graphics, 8, y, 30, 21, true, hovered);
            portrait(graphics, member, 12, y + 4, 13);
            // Lane 1 is shown in green and lane 2 in red; any other lane, including undecided, is
            // shown in gold. The same mapping colours the status line in extractPanel.
            int color = member.lane() == 1 ? GREEN : member.lane() == 2 ? RED : GOLD;
            graphics.fill(28, y + 8, 34, y + 14, color);
            // Hovering opens a 110 by 30 box beside the row with the member's name and decision.
            if (hovered) {
                graphics.fill(40, y, 150, y + 30, 0xFFB29454);
                graphics.fill(41, y + 1, 149, y + 29, 0xF017382B);
                left(graphics, Component.literal(member.name()), 45, y + 5, 0xFFF3E7BF, 100);
                left(graphics, tr("group_decision_" + member.lane()), 45, y + 17, color, 100);
            }
        }
    }

    /** The local player's decision lane in the group, or -1 when not seated. */
    private int ownDecision() {
        if (minecraft == null || minecraft.player == null) {
            return -1;
        }
        UUID id = minecraft.player.getUUID();
        for (DerbyLobby.Member member : menu.lobby().members()) {
            if (member.id().equals(id)) {
                return member.lane();
            }
        }
        return -1;
    }

    /** Two-layer face from the member's skin. */
    private void portrait(GuiGraphicsExtractor g, DerbyLobby.Member member, int x, int y, int size) {
        Identifier texture = CasinoLobbyPortrait.skin(minecraft, member.id());
        // Draws the 8 by 8 face at UV 8,8 and then the overlay layer at UV 40,8 from a 64 by 64
        // skin, both scaled to size.
        g.blit(CasinoGui.TEXTURED, texture, x, y, 8.0F, 8.0F, size, size, 8, 8, 64, 64);
        g.blit(CasinoGui.TEXTURED, texture, x, y, 40.0F, 8.0F, size, size, 8, 8, 64, 64);
    }

    private void extractPanel(GuiGraphicsExtractor graphics) {
        centered(graphics, bold("title"), 80, 14, GOLD, TITLE_ROOM);
        int phase = menu.phase();
        // A non-empty lobby means a group hand. In that case choice is the player's lane, or -1
        // when they only watch; solo hands always use -1.
        boolean group = !menu.lobby().members().isEmpty();
        int choice = group ? ownDecision() : -1;

        // Only the cards revealed so far by each row's animation are listed, so names and scores
        // follow what is on screen.
        List<Integer> dealer = dealerHand.values(dealerHand.visible(ticks), ticks);
        List<Integer> player = playerHand.values(playerHand.visible(ticks), ticks);
        List<Integer> board = boardHand.values(boardHand.visible(ticks), ticks);
        left(graphics, Component.translatable("gui.roulettecasino.blackjack.dealer"), HAND_LEFT[0], HAND_LABEL_Y, PALE, HAND_ROOM);
        // A spectator sees a label in place of the player heading, drawn higher in the player
        // column.
        if (group && choice < 0) {
            centered(graphics, tr("spectating"), HAND_MIDDLE[1], HAND_NAME_Y - 21, PALE, NAME_ROOM);
        } else {
            left(graphics, Component.translatable("gui.roulettecasino.blackjack.you"), HAND_LEFT[1], HAND_LABEL_Y, PALE, HAND_ROOM);
        }
        for (int i = 0; i < dealer.size(); i++) {
            card(graphics, HAND_CARDS_X[0][i], HAND_CARDS_Y, dealer.get(i));
        }
        for (int i = 0; i < player.size(); i++) {
            card(graphics, HAND_CARDS_X[1][i], HAND_CARDS_Y, player.get(i));
        }
        for (int i = 0; i < board.size(); i++) {
            card(graphics, BOARD_CARDS_X[i], BOARD_CARDS_Y, board.get(i));
        }
        // The player's hand name is scored from the hole cards plus whatever board cards are
        // visible, for example 2 + 3 on the flop.
        if (!player.isEmpty()) {
            List<Integer> mine = new ArrayList<>(player);
            mine.addAll(board);
            handLines(graphics, handName(PokerHands.category(PokerHands.score(mine))), HAND_MIDDLE[1], YELLOW);
        }
        // A value of -1 is a face-down card, which card() draws from the back cell; while one is
        // present, the dealer shows a hidden note instead of a hand name.
        if (dealer.contains(BlackjackCards.HIDDEN)) {
            handLines(graphics, tr("cards_hidden"), HAND_MIDDLE[0], PALE);
        } else if (dealer.size() == 2) {
            List<Integer> dealerAll = new ArrayList<>(dealer);
            dealerAll.addAll(board);
            int score = PokerHands.score(dealerAll);
            // The dealer's hand name is white when PokerHands.qualifies accepts the score and red
            // otherwise.
            handLines(graphics, handName(PokerHands.category(score)), HAND_MIDDLE[0],
                    PokerHands.qualifies(score) ? WHITE : RED);
        }

        boolean called = menu.can(PokerMenu.FLAG_CALLED);
        int result = menu.data(PokerMenu.D_RESULT);
        // Net results replace the stake only in phase 5 with a non-zero result code from menu data
        // 14.
        boolean decided = phase == PokerMenu.PHASE_RESULT && result != 0;
        if (decided) {
            // More than three deltas switch to a compact row without the label.
            List<PokerMenu.ResultDelta> deltas = menu.resultDeltas();
            boolean compact = deltas.size() > 3;
            Component sign = tr("net");
            // A label wider than STAKE_ROOM pushes the row right by the overflow, capped at 11 px;
            // a 38 px label shifts it by 7.
            int shift = CasinoMath.clamp(font.width(sign) - STAKE_ROOM, 0, STAKE_SHIFT);
            if (!compact) {
                left(graphics, sign, 13, STAKE_Y + 5, PALE, 42);
            }
            // Four or more deltas share the bar width, so 4 are 34 px apart; otherwise 1 or 2 are
            // 44 px apart and 3 are 28 px apart.
            int step = compact ? BAR_W / deltas.size()
                    : deltas.size() <= 2 ? 44 : 28;
            for (int i = 0; i < deltas.size(); i++) {
                PokerMenu.ResultDelta delta = deltas.get(i);
                int x = (compact ? 12 : 48 + shift) + step * i;
                graphics.item(delta.prototype(), x, 132);
                int change = delta.count();
                // Positive counts get a plus sign; negative ones already carry their minus, and
                // zero prints as 0.
                Component label = Component.literal(change > 0 ? "+" + change : Integer.toString(change));
                int color = change > 0 ? GREEN : change < 0 ? RED : WHITE;
                if (!compact && deltas.size() <= 2) {
                    CasinoText.fitted(graphics, font, label, x + 19, STAKE_Y + 5,
                            Math.max(16, Math.min(40, 154 - x - 19)), color, true, CasinoText.Align.LEFT);
                } else {
                    // With three or more deltas, the count is right-aligned under its item and
                    // limited to the step width.
                    CasinoText.fitted(graphics, font, label, x + 18, STAKE_Y + 10,
                            step - 2, color, true, CasinoText.Align.RIGHT);
                }
            }
        } else if (menu.hasBet()) {
            Component sign = Component.translatable("gui.roulettecasino.blackjack.stake");
            int shift = CasinoMath.clamp(font.width(sign) - STAKE_ROOM, 0, STAKE_SHIFT);
            left(graphics, sign, 13, STAKE_Y + 5, PALE, 42);
            int slot = 0;
            // The three bet slots are packed left, 22 px apart, so empty slots leave no gaps.
            for (int i = 0; i < PokerMenu.BET_SLOTS; i++) {
                ItemStack stack = menu.bets().getItem(i);
                if (!stack.isEmpty()) {
                    int x = 48 + shift + 22 * slot++;
                    graphics.item(stack, x, 132);
                    graphics.itemDecorations(font, stack, x, 132);
                }
            }
            if (called) {
                // Once the player has called, a bold x3 is right-aligned to x 148 beside the
                // stake.
                Component tripled = Component.literal("x3")
                        .withStyle(ChatFormatting.BOLD);
                graphics.text(font, tripled,
                        148 - font.width(tripled),
                        136, YELLOW, true);
            }
        }
        int color = WHITE;
        Component status;
        if (decided) {
            status = bold("result_" + result);
            color = resultColor(result);
        } else if (phase == PokerMenu.PHASE_DECISION) {
            // In phase 2 of a group hand, an undecided seated player sees the normal prompt, a
            // spectator sees a waiting message, and a decided player sees their own decision.
            status = group && choice != 0
                    ? bold(choice < 0 ? "group_waiting" : "group_decision_" + choice)
                    : bold("status_" + phase);
            color = choice == 1 ? GREEN
                    : choice == 2 ? RED : GOLD;
        } else {
            // Phases below 1 fall back to the status_1 text.
            status = tr("status_" + Math.max(1, phase));
        }
        centered(graphics, status, 80, 154, color, STATUS_ROOM);

        // Decision countdown bar; the full length is shorter in a group.
        int remaining = menu.data(PokerMenu.D_TURN_LEFT);
        if (phase == PokerMenu.PHASE_DECISION && remaining > 0) {
            // Full length is 100 in a group and 150 solo. For example, 75 remaining solo fills 136
            // × 75 / 150 = 68 px, and the bar turns red at 38 or less.
            int duration = (group ? PokerRound.GROUP_TIMEOUT : PokerRound.TURN_TIMEOUT) / 4;
            int fill = Math.min(BAR_W, BAR_W * remaining / duration);
            graphics.fill(BAR_X, BAR_Y,
                    BAR_X + fill, BAR_Y + BAR_H,
                    remaining > 38 ? 0xFFE0A030 : 0xFFD04040);
        }
    }

    /** The hand name centred under its column, on one or two lines. */
    private void handLines(GuiGraphicsExtractor graphics, Component name, int middle, int color) {
        // Breaks the name at NAME_ROOM. One line is centred 5 px down, two lines are stacked 9 px
        // apart, and anything longer falls back to a single squeezed line.
        List<FormattedCharSequence> lines = font.split(name, NAME_ROOM);
        if (lines.size() == 1) {
            graphics.text(font, lines.get(0), middle - font.width(lines.get(0)) / 2,
                    HAND_NAME_Y + 5, color, true);
        } else if (lines.size() == 2) {
            for (int i = 0; i < lines.size(); i++) {
                graphics.text(font, lines.get(i), middle - font.width(lines.get(i)) / 2,
                        HAND_NAME_Y + 1 + 9 * i, color, true);
            }
        } else {
            centered(graphics, name, middle, HAND_NAME_Y + 5, color, NAME_ROOM);
        }
    }

    static int resultColor(int result) {
        // Result codes 1 and 2 are shown in green and 4 and 5 in red; any other code, including 3,
        // stays white.
        return switch (result) {
            case 1, 2 -> GREEN;
            case 4, 5 -> RED;
            default -> WHITE;
        };
    }

    private void card(GuiGraphicsExtractor graphics, int x, int y, int value) {
        // A face-down card uses column 13 of row 0; other values take their cell from
        // BlackjackCards rank and suit, on a sheet of 350 by 128 px.
        int column = value == BlackjackCards.HIDDEN ? 13 : BlackjackCards.rank(value);
        int row = value == BlackjackCards.HIDDEN ? 0 : BlackjackCards.suit(value);
        graphics.blit(CasinoGui.TEXTURED, CARDS, x, y,
                column * CARD_W, row * CARD_H, CARD_W, CARD_H, 14 * CARD_W, 4 * CARD_H);
    }
}
