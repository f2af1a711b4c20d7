/*
 * Client screen for a card table that plays either blackjack or baccarat. It switches between a
 * wide betting lobby and a narrow play panel according to the menu's phase. Each client tick,
 * containerTick advances a tick counter and calls followPhase to re-lay the controls when the
 * phase flips. It then feeds the synced card arrays into two Hand trackers, which delay each
 * card's appearance and reveal, and enables buttons from the menu's flags. Every player action
 * goes out through press, which sends a numbered button click and then locks further presses for
 * six ticks. When play starts the camera is eased toward a menu-reported target, and an open rules
 * guide takes mouse and keyboard input before the screen does.
 */
package fr.ixravio.casino;

import java.util.ArrayList;
import java.util.List;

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
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Blackjack and baccarat table: the betting lobby and the play panel. */
public final class BlackjackScreen extends CasinoBetScreen<BlackjackMenu> {
    private static final Identifier BET_TEXTURE = RouletteMod.id("textures/gui/blackjack.png");
    private static final Identifier BACCARAT_TEXTURE = RouletteMod.id("textures/gui/baccarat.png");
    private static final Identifier PANEL_TEXTURE =
            RouletteMod.id("textures/gui/blackjack_panel.png");
    private static final Identifier CARDS =
            RouletteMod.id("textures/entity/blackjack_cards.png");
    private static final Identifier LOBBY_TEXTURE =
            RouletteMod.id("textures/gui/duck_derby_felt.png");
    /**
     * Size of the play panel; applyLayout pins it 8 pixels in from the right edge, and panelShift
     * uses the same width to find where the free screen area ends.
     */
    private static final int PANEL_W = 160;
    private static final int PANEL_H = 196;
    /**
     * Top rows of the dealer hand (index 0) and the player hand (index 1) in panel coordinates;
     * hands are drawn 2 pixels lower.
     */
    private static final int[] CARDS_Y = {40, 90};
    private static final int STAKE_Y = 130;
    private static final int STATUS_Y = 152;
    private static final int BAR_X = 12;
    private static final int BAR_Y = 166;
    private static final int BAR_W = 136;
    private static final int BAR_H = 3;
    private static final int BUTTONS_Y = 173;
    private static final int CARD_W = 25;
    private static final int CARD_H = 32;
    /**
     * Preset widths for hit, stand and double, in that order; they add up to BUTTONS_ROOM (42 + 46
     * + 50 = 138), so the preset row and the computed row span the same width.
     */
    private static final int[] BUTTON_WIDTHS = {42, 46, 50};
    /**
     * The *_ROOM values are the widest a label may be drawn before CasinoText.fitted has to fit
     * it.
     */
    private static final int TITLE_ROOM = 128;
    private static final int LABEL_ROOM = 112;
    private static final int STATUS_ROOM = 138;
    private static final int PLACE_BET_ROOM = 190;
    private static final int PAY_ROOM = 64;
    private static final int STAKE_ROOM = 31;
    /**
     * Upper limit on how far the stake items slide right when the stake word is wider than
     * STAKE_ROOM.
     */
    private static final int STAKE_SHIFT = 11;
    private static final int BUTTONS_ROOM = 138;
    private static final int BUTTON_PAD = 8;
    /**
     * Colours are ARGB with full alpha.
     */
    private static final int GOLD = 0xFFFFAA00;
    private static final int YELLOW = 0xFFFFFF55;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GREEN = 0xFF55FF55;
    private static final int RED = 0xFFFF5555;
    private static final int PALE = 0xFFC8D7C8;
    /** Ticks before a newly dealt card appears on the table. */
    private static final int APPEAR_DELAY = 22;
    /**
     * Ticks after a hidden card's value arrives before it is drawn face up.
     */
    private static final int FACE_DELAY = 8;
    /**
     * The camera turn lasts AIM_SECONDS; AIM_MAX_SHIFT caps the extra yaw from panelShift;
     * AIM_MARGIN is the part of the normalised screen width kept clear beside the panel's edge.
     */
    private static final float AIM_SECONDS = 0.6F;
    private static final float AIM_MAX_SHIFT = 12.0F;
    private static final double AIM_MARGIN = 0.05;
    /** Ticks to wait for the phase before drawing anyway. */
    private static final int PHASE_WAIT = 10;

    /**
     * Solo entry button in the lobby; it is hidden during play, like the group, claim and book
     * buttons.
     */
    private Button dealButton;

    private Button groupButton;

    private Button bookButton;

    private Button claimButton;

    /**
     * Built once in the constructor for the game this menu plays, so the rules never change while
     * the screen is open.
     */
    private final CardTableGuide guide;

    /**
     * Builds the guide as three rows (hit, stand, then double with a gold-ingot ×2 stake) and a
     * text that joins rule_1 and rule_2 with a space and puts rule_3 on its own line. The lobby
     * note is empty.
     */
    private static CardTableGuide blackjackGuide() {
        List<CardTableGuide.Row> rows = List.of(
                CardTableGuide.Row.cards(blackjack("hit"), blackjack("hit_tip"), -1),
                CardTableGuide.Row.cards(blackjack("stand"), blackjack("stand_tip"), 9, 21),
                CardTableGuide.Row.stake(blackjack("double"), blackjack("double_tip"),
                        new ItemStack(Items.GOLD_INGOT), Component.literal("×2")));
        return new CardTableGuide(blackjack("rules"),
                blackjack("rule_1").copy().append(" ").append(blackjack("rule_2")).append("\n")
                        .append(blackjack("rule_3")), rows, Component.empty());
    }

    /**
     * Builds the baccarat guide: punto and banco card rows, then a tie row with a gold-ingot 8:1
     * stake. It has its own lobby note.
     */
    private static CardTableGuide baccaratGuide() {
        List<CardTableGuide.Row> rows = List.of(
                CardTableGuide.Row.cards(baccarat("punto"), baccarat("rule_punto"), 2, 5),
                CardTableGuide.Row.cards(baccarat("banco"), baccarat("rule_banco"), 1, 16),
                CardTableGuide.Row.stake(baccarat("tie"), baccarat("rule_tie"),
                        new ItemStack(Items.GOLD_INGOT), Component.literal("8:1")));
        return new CardTableGuide(baccarat("rules"), baccarat("rule_intro"), rows,
                baccarat("rule_lobby"));
    }

    private String titleKey() {
        return menu.baccarat ? "gui.roulettecasino.baccarat.title"
                : "gui.roulettecasino.blackjack.title";
    }

    /**
     * Seat whose hand playerHand currently shows, or -1. containerTick compares it with the lobby
     * seat to notice when the watched seat changes.
     */
    private int shownSeat = -1;

    /**
     * Index into BACCARAT_SIDES of the side last clicked, or -1 until one is clicked. Baccarat
     * entry ids are offset by it, so entry stays disabled while it is -1.
     */
    private int baccaratChoice = -1;
    private final BlackjackButton[] baccaratButtons = new BlackjackButton[3];
    private static final String[] BACCARAT_SIDES = {
            "punto", "banco", "tie"};

    private BlackjackButton hitButton;
    private BlackjackButton standButton;
    private BlackjackButton doubleButton;

    /**
     * Which layout is applied: true for the play panel. followPhase compares it with
     * menu.betting() to detect a phase change.
     */
    private boolean play;

    /**
     * Client ticks since the screen opened; it is the clock for Hand delays and for PHASE_WAIT.
     * pressLock counts down the ticks before press accepts another click.
     */
    private int ticks;
    private int pressLock;
    /**
     * Set when play starts. It keeps checking for the aim target for up to PHASE_WAIT ticks, with
     * aimWait counting them.
     */
    private boolean aimPending;
    private int aimWait;

    private boolean aiming;
    /**
     * Wall-clock start of the turn plus the start angles and total turn. stepAim eases from these
     * every frame.
     */
    private long aimStart;
    private float aimYaw0;
    private float aimPitch0;
    private float aimYawTurn;
    private float aimPitchTurn;

    private final Hand dealerHand = new Hand();
    private final Hand playerHand = new Hand();

    public BlackjackScreen(BlackjackMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.guide = menu.baccarat ? baccaratGuide() : blackjackGuide();
        // Position of the inventory title drawn by extractBetLabels in the lobby.
        inventoryLabelX = 31;
        inventoryLabelY = 165;
    }

    @Override
    protected void init() {
        super.init();
        // Blackjack sends DEAL. Baccarat sends BACCARAT_FIRST plus the chosen side (4 to 6) and
        // does nothing until a side has been clicked.
        dealButton = addRenderableWidget(new BlackjackButton(18, 94, derby("solo"), button -> {
            if (!menu.baccarat) {
                press(BlackjackMenu.DEAL);
            } else if (baccaratChoice >= 0) {
                press(BlackjackMenu.BACCARAT_FIRST + baccaratChoice);
            }
        }));
        groupButton = addRenderableWidget(new BlackjackButton(18, 94,
                derby("group"), button -> toggleGroup()));
        // Sends BACCARAT_CLAIM in baccarat and CLAIM in blackjack. The button is shown only while
        // the lobby holds credits.
        claimButton = addRenderableWidget(new BlackjackButton(16, 116, derby("claim"),
                button -> press(menu.baccarat ? BlackjackMenu.BACCARAT_CLAIM : BlackjackMenu.CLAIM)));
        Component helpLabel = menu.baccarat ? baccarat("rules") : blackjack("rules");
        bookButton = addRenderableWidget(new CardTableGuide.BookButton(helpLabel, b -> guide.open()));
        bookButton.setTooltip(Tooltip.create(helpLabel));

        hitButton = addRenderableWidget(new BlackjackButton(17, BUTTON_WIDTHS[0],
                Component.translatable("gui.roulettecasino.blackjack.hit"), b -> press(BlackjackMenu.HIT)));
        standButton = addRenderableWidget(new BlackjackButton(17, BUTTON_WIDTHS[1],
                Component.translatable("gui.roulettecasino.blackjack.stand"), b -> press(BlackjackMenu.STAND)));
        doubleButton = addRenderableWidget(new BlackjackButton(17, BUTTON_WIDTHS[2],
                Component.translatable("gui.roulettecasino.blackjack.double"), b -> press(BlackjackMenu.DOUBLE)));
        hitButton.setTooltip(Tooltip.create(Component.translatable("gui.roulettecasino.blackjack.hit_tip")));
        standButton.setTooltip(Tooltip.create(Component.translatable("gui.roulettecasino.blackjack.stand_tip")));
        doubleButton.setTooltip(Tooltip.create(Component.translatable("gui.roulettecasino.blackjack.double_tip")));
        // Side buttons exist only in baccarat. Clicking one only records the choice locally;
        // nothing is sent until entry or group confirmation. The copy in chosen is needed because
        // the lambda can capture only an effectively final variable.
        if (menu.baccarat) {
            for (int side = 0; side < BACCARAT_SIDES.length; side++) {
                int chosen = side;
                baccaratButtons[side] = addRenderableWidget(new BlackjackButton(
                        17, 60, baccarat(BACCARAT_SIDES[side]),
                        button -> baccaratChoice = chosen));
            }
        }
        // Runs last because it positions and shows every widget created above.
        applyLayout();
    }

    /** Places and shows the controls for the phase on display. */
    private void applyLayout() {
        // The container's leftPos and topPos are overwritten here, so both backgrounds and all
        // labels move with the layout.
        play = !menu.betting();
        if (play) {
            guide.close();
            // Play panel: pinned to the right edge and centred vertically, but never higher than 4
            // pixels from the top.
            leftPos = width - PANEL_W - 8;
            topPos = Math.max(4, (height - PANEL_H) / 2);
            Button[] buttons = {hitButton, standButton, doubleButton};
            int[] widths = buttonWidths(font, hitButton.getMessage(),
                    standButton.getMessage(), doubleButton.getMessage());
            // Two extra pixels per button. With the presets the row becomes 44, 48 and 52 wide at
            // x offsets 6, 52 and 102, ending at 154 inside the 160-wide panel.
            for (int i = 0; i < widths.length; i++) {
                widths[i] += 2;
            }
            int x = leftPos + 6;
            for (int i = 0; i < buttons.length; i++) {
                buttons[i].setWidth(widths[i]);
                buttons[i].setPosition(x, topPos + BUTTONS_Y);
                x += widths[i] + 2;
            }
        } else {
            // Lobby: the 366×266 window, centred vertically. The entry row sits 7 pixels lower in
            // baccarat to leave room for the side buttons at y 116.
            leftPos = windowLeft();
            topPos = (height - WINDOW_H) / 2;
            int actionsY = topPos + (menu.baccarat ? 140 : 133);
            dealButton.setPosition(leftPos + 14, actionsY);
            groupButton.setPosition(leftPos + 116, actionsY);
            claimButton.setPosition(leftPos + 239, topPos + 244);
            bookButton.setPosition(leftPos + 326, topPos + 12);
        }
        // Called after leftPos and topPos change so the base screen works from the new corner.
        updateScreenPositions();
        CasinoGui.show(dealButton, !play);
        CasinoGui.show(groupButton, !play);
        CasinoGui.show(bookButton, !play);
        // Claim appears only in the lobby and only with credits waiting; containerTick repeats
        // this check every tick as credits change.
        CasinoGui.show(claimButton, !play && menu.lobby().lobby().credits() > 0);
        if (menu.baccarat) {
            for (int i = 0; i < baccaratButtons.length; i++) {
                CasinoGui.show(baccaratButtons[i], !play);
                // Side buttons are 60 wide on a 64-pixel pitch, leaving 4-pixel gaps.
                baccaratButtons[i].setPosition(leftPos + 18 + i * 64, topPos + 116);
            }
        }
        // The action row is blackjack only; baccarat play has no player actions on this panel.
        CasinoGui.show(hitButton, play && !menu.baccarat);
        CasinoGui.show(standButton, play && !menu.baccarat);
        CasinoGui.show(doubleButton, play && !menu.baccarat);
    }

    /**
     * Re-lays the controls when the menu's phase no longer matches the layout
     * on display, and queues the camera turn when play starts.
     */
    private void followPhase() {
        // Since play is set to !betting, the layout matches whenever betting differs from play. It
        // proceeds only when they are equal, which means the phase has flipped. It is called from
        // the tick and both render passes, so the switch lands before a frame is drawn with the
        // old layout.
        if (!ready() || menu.betting() != play) {
            return;
        }
        // Only the lobby-to-play direction queues a camera turn; going back to betting just
        // re-lays the controls.
        boolean started = !menu.betting();
        applyLayout();
        if (started) {
            aimPending = true;
            aimWait = 0;
        }
    }

    /** Whether the phase is known, or enough ticks have passed to stop waiting for it. */
    private boolean ready() {
        // After PHASE_WAIT (10) ticks the screen draws with whatever phase it has, rather than
        // staying blank.
        return menu.phaseKnown() || ticks >= PHASE_WAIT;
    }

    /**
     * Widths for the action row: the preset widths when every label fits,
     * otherwise widths sized from the labels and spread over the row.
     */
    static int[] buttonWidths(Font font, Component... labels) {
        // Each label needs its text width plus BUTTON_PAD (8). The label count must not exceed
        // BUTTON_WIDTHS.length (3), or the preset lookup goes out of range.
        int[] need = new int[labels.length];
        int total = 0;
        boolean fits = true;
        for (int i = 0; i < labels.length; i++) {
            need[i] = font.width(labels[i]) + BUTTON_PAD;
            total += need[i];
            fits &= need[i] <= BUTTON_WIDTHS[i];
        }
        // With no labels the loop never runs, so the presets are returned.
        if (fits) {
            return BUTTON_WIDTHS.clone();
        }
        // Scale from the needed width rather than the preset, so the row is
        // spread over its whole span either way.
        int[] widths = new int[labels.length];
        int given = 0;
        for (int i = 0; i < labels.length; i++) {
            // Example with needs 30, 50 and 40 (total 120 of 138): each gets (138 − 120) / 3 = 6
            // more, giving 36, 56 and 46. With needs 40, 60 and 50 (total 150): widths scale to
            // 36, 55 and 46, summing to 137.
            widths[i] = total <= BUTTONS_ROOM
                    ? need[i] + (BUTTONS_ROOM - total) / labels.length
                    : need[i] * BUTTONS_ROOM / total;
            given += widths[i];
        }
        // Integer division drops a pixel here and there: give it to the
        // last button.
        widths[labels.length - 1] += BUTTONS_ROOM - given;
        return widths;
    }

    @Override
    protected boolean showsBetList() {
        // The bet list belongs to the lobby layout only.
        return !play;
    }

    @Override
    protected boolean hasClickedOutside(double x, double y, int left, int top) {
        // During play, clicks outside the panel do not close the table.
        return !play && super.hasClickedOutside(x, y, left, top);
    }

    private void press(int button) {
        // Presses are dropped while locked or before the game mode exists, so they are never
        // queued.
        if (pressLock > 0 || minecraft == null || minecraft.gameMode == null) {
            return;
        }
        // The number is sent as the container button id with this menu's container id. The
        // server-side menu decides what each id does.
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button);
        // A six-tick lock stops repeated clicks or key repeats from sending the same action twice.
        // containerTick also greys the buttons while it lasts.
        pressLock = 6;
    }

    private static Component baccarat(String key) {
        return Component.translatable("gui.roulettecasino.baccarat." + key);
    }

    /** Joins the group round, or withdraws from it once confirmed. */
    private void toggleGroup() {
        // Blackjack joins with GROUP and withdraws with WITHDRAW. Baccarat joins with
        // BACCARAT_GROUP_FIRST plus the side (7 to 9), withdraws with BACCARAT_WITHDRAW, and does
        // nothing to join until a side is chosen.
        boolean confirmed = menu.lobby().lobby().confirmed();
        if (!menu.baccarat) {
            press(confirmed ? BlackjackMenu.WITHDRAW : BlackjackMenu.GROUP);
        } else if (confirmed) {
            press(BlackjackMenu.BACCARAT_WITHDRAW);
        } else if (baccaratChoice >= 0) {
            press(BlackjackMenu.BACCARAT_GROUP_FIRST + baccaratChoice);
        }
    }

    private static Component derby(String key) {
        return Component.translatable("gui.roulettecasino.derby." + key);
    }

    private static Component blackjack(String key, Object... args) {
        return Component.translatable("gui.roulettecasino.blackjack." + key, args);
    }

    // --- animation, fed by the values the menu synchronises ---------------

    @Override
    protected void containerTick() {
        super.containerTick();
        // The order matters: the lock is counted down and the phase followed before buttons are
        // enabled below, so enable states reflect this tick's layout and lock.
        ticks++;
        if (pressLock > 0) {
            pressLock--;
        }
        followPhase();
        if (guide.isOpen()) {
            // Keeps keyboard focus off the widgets under the guide while it is open.
            setFocused(null);
        }
        if (aimPending) {
            // Wait briefly for the aim target, and give up if it never comes.
            if (menu.can(BlackjackMenu.FLAG_AIM)) {
                startAim();
                aimPending = false;
            } else if (++aimWait > PHASE_WAIT) {
                aimPending = false;
            }
        }

        // During the first four ticks, cards already on the table appear at once instead of being
        // dealt again with delays.
        boolean instant = ticks < 4;
        dealerHand.update(menu.cards(true), ticks, instant);
        BlackjackLobby.View lobby = menu.lobby();
        int seat = lobby.running() ? lobby.seat() : -1;
        // The synced player cards are used when the seat is unchanged, when no lobby round is
        // running, or in PHASE_DEALING.
        if (shownSeat == seat || seat < 0 || menu.phase() == BlackjackMenu.PHASE_DEALING) {
            playerHand.update(menu.cards(false), ticks, instant);
            shownSeat = seat;
        } else {
            // The seat changed: show that seat's hand from the lobby at once.
            playerHand.reset();
            // At most MAX_CARDS cards are taken because Hand holds that many. If the seat is not
            // yet in the hands list, shownSeat stays as it was so the switch is retried next tick.
            if (seat < lobby.hands().size()) {
                int[] cards = lobby.hands().get(seat).cards().stream().limit(BlackjackMenu.MAX_CARDS)
                        .mapToInt(Integer::intValue).toArray();
                playerHand.update(cards, ticks, true);
                shownSeat = seat;
            }
        }

        DerbyLobby.View group = lobby.lobby();
        if (menu.baccarat) {
            // After confirming, the side comes from the table rather than
            // from what was clicked.
            int chosen = group.confirmed() ? menu.data(BlackjackMenu.D_BACCARAT_BET) : baccaratChoice;
            for (int i = 0; i < baccaratButtons.length; i++) {
                baccaratButtons[i].selected = i == chosen;
                baccaratButtons[i].active = !group.confirmed() && pressLock == 0;
            }
        }
        // Entry needs a bet and, in baccarat, a chosen side. Solo entry is also blocked while a
        // group is enrolling or this player is confirmed.
        boolean canEnter = menu.hasBet() && (!menu.baccarat || baccaratChoice >= 0);
        dealButton.active = pressLock == 0 && canEnter && !group.enrolling() && !group.confirmed();
        groupButton.setMessage(derby(
                group.confirmed() ? "withdraw" : group.enrolling() ? "confirm" : "group"));
        // Withdrawing is always allowed once confirmed; joining needs a valid entry and fewer than
        // CAPACITY members, the same limit the lobby shows as "n / 7".
        groupButton.active = pressLock == 0
                && (group.confirmed() || canEnter && group.members().size() < CardTableLobby.CAPACITY);
        CasinoGui.show(claimButton, !play && group.credits() > 0);
        // Actions are enabled only in PHASE_TURN and outside the press lock, each gated by its own
        // menu flag.
        boolean turn = menu.phase() == BlackjackMenu.PHASE_TURN && pressLock == 0;
        hitButton.active = turn && menu.can(0);
        standButton.active = turn && menu.can(1);
        // Double also needs the player's inventory to cover it. With no player available, only the
        // menu flag decides.
        doubleButton.active = turn && menu.can(2) && (minecraft == null
                || minecraft.player == null
                || menu.canAffordDouble(minecraft.player.getInventory().getNonEquipmentItems()));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (guide.isOpen()) {
            // The open guide takes the keyboard.
            return guide.key(event.input());
        }
        // Shortcuts work only during PHASE_TURN of play. Each group of key codes acts only while
        // its button is active, so the lock and the menu flags apply to keys as well as clicks.
        if (play && menu.phase() == BlackjackMenu.PHASE_TURN) {
            int key = event.input();
            if ((key == 11 || key == 23 || key == 30) && hitButton.active) {
                press(BlackjackMenu.HIT);
                return true;
            }
            if ((key == 22 || key == 21 || key == 31) && standButton.active) {
                press(BlackjackMenu.STAND);
                return true;
            }
            if ((key == 7 || key == 32) && doubleButton.active) {
                press(BlackjackMenu.DOUBLE);
                return true;
            }
        }
        return super.keyPressed(event);
    }

    /** Starts turning the camera toward the aim target the menu reports. */
    private void startAim() {
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        if (player == null) {
            return;
        }
        // The synced angles come in tenths of a degree. The yaw gets extra shift from panelShift
        // so the target is not left behind the panel.
        float yaw = menu.data(BlackjackMenu.D_AIM_YAW) / 10.0F
                + panelShift(menu.data(BlackjackMenu.D_AIM_SPREAD) / 10.0F);
        // Pitch is kept within ±60 degrees.
        float pitch = CasinoMath.clamp(menu.data(BlackjackMenu.D_AIM_PITCH) / 10.0F, -60.0F, 60.0F);
        aimYaw0 = player.getYRot();
        aimPitch0 = player.getXRot();
        // Take the short way round: the target may well be behind.
        aimYawTurn = Mth.wrapDegrees(yaw - aimYaw0);
        aimPitchTurn = pitch - aimPitch0;
        aimStart = System.nanoTime();
        aiming = true;
    }

    /**
     * Extra yaw for the turn: the part of the spread that lies beyond the
     * screen edge left free by the panel, capped at {@link #AIM_MAX_SHIFT}.
     */
    private float panelShift(float spread) {
        // Returns no shift before the screen has a size, avoiding a division by zero below.
        if (minecraft == null || width <= 0 || height <= 0) {
            return 0.0F;
        }
        // Horizontal half-extent of the view at unit distance: tan of half the field of view times
        // the aspect ratio.
        double halfWidth = Math.tan(Math.toRadians(minecraft.options.fov().get()) / 2.0)
                * width / height;
        // Panel's left edge in normalised screen x, from −1 to 1. For example, width 480 gives
        // 2·312/480 − 1 = 0.3.
        double edge = 2.0 * (width - PANEL_W - 8) / width - 1.0;
        // Yaw from the centre to that edge less the margin. With fov 70 on a 480×270 screen,
        // halfWidth ≈ 1.245 and (0.3 − 0.05)·1.245 ≈ 0.31, giving about 17.3°. A spread of 25 then
        // shifts by about 7.7, and a spread of 40 by the 12 cap.
        double limit = Math.toDegrees(Math.atan(
                Math.max(0.0, edge - AIM_MARGIN) * halfWidth));
        return (float) CasinoMath.clamp(spread - limit, 0.0, AIM_MAX_SHIFT);
    }

    private void stepAim() {
        if (!aiming) {
            return;
        }
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        if (player == null) {
            aiming = false;
            return;
        }
        // Smoothstep easing over the turn.
        float progress = CasinoMath.clamp((System.nanoTime() - aimStart) / (AIM_SECONDS * 1e9F), 0.0F, 1.0F);
        // Smoothstep 3p² − 2p³ starts and ends slowly; p = 0.25 gives 0.156 and p = 0.5 gives 0.5.
        float eased = progress * progress * (3.0F - 2.0F * progress);
        // The change is measured from the current rotation to the absolute eased angle. Mouse
        // movement during the turn is therefore overridden until it ends.
        float yaw = aimYaw0 + aimYawTurn * eased - player.getYRot();
        float pitch = aimPitch0 + aimPitchTurn * eased - player.getXRot();
        player.setYRot(player.getYRot() + yaw);
        // The previous-frame rotation moves by the same amount, so interpolation does not blend
        // back toward the old angle.
        player.yRotO += yaw;
        player.setXRot(player.getXRot() + pitch);
        player.xRotO += pitch;
        if (progress >= 1.0F) {
            aiming = false;
        }
    }

    // --- rendering --------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Follows the phase first so this frame uses the right layout, and draws nothing until
        // ready.
        followPhase();
        if (!ready()) {
            return;
        }
        stepAim();
        // While the guide is open, the mouse is passed far off-screen so nothing underneath shows
        // a hover or tooltip. The guide is then drawn on top.
        super.extractRenderState(graphics, guide.isOpen() ? -1000 : mouseX,
                guide.isOpen() ? -1000 : mouseY, delta);
        if (guide.isOpen()) {
            guide.draw(graphics, font, width, height, mouseX, mouseY);
        }
    }

    // --- the guide owns the cursor while it is open -----------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The guide gets clicks first; the screen sees only those it leaves.
        return guide.click(width, height, event.x(), event.y()) || super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return guide.release() || super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        // Drags are swallowed while the guide holds the mouse.
        return guide.capturesMouse() || super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double deltaX, double deltaY) {
        if (!guide.isOpen()) {
            return super.mouseScrolled(x, y, deltaX, deltaY);
        }
        // The open guide consumes the wheel.
        if (deltaY != 0) {
            // Scrolls 20 per wheel step: wheel down gives a positive scroll and wheel up a
            // negative one.
            guide.scroll(deltaY < 0 ? 20 : -20);
        }
        return true;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        followPhase();
        if (!ready()) {
            return;
        }
        if (play) {
            // Draws the whole 160×196 panel texture at the panel corner, with the seated players'
            // list beside it only while a lobby round runs.
            graphics.blit(CasinoGui.TEXTURED, PANEL_TEXTURE, leftPos, topPos, 0, 0,
                    PANEL_W, PANEL_H, PANEL_W, PANEL_H);
            if (menu.lobby().running()) {
                drawWatching(graphics, mouseX, mouseY);
            }
        } else {
            super.extractBackground(graphics, mouseX, mouseY, delta);
            // Draws the full 366×266 felt for the current game after the base background.
            graphics.blit(CasinoGui.TEXTURED, menu.baccarat ? BACCARAT_TEXTURE : BET_TEXTURE,
                    leftPos, topPos, 0, 0,
                    WINDOW_W, WINDOW_H, WINDOW_W, WINDOW_H);
            drawLobby(graphics, mouseX, mouseY);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Labels are drawn relative to leftPos and topPos, so the coordinates in both label
        // methods are panel or window offsets.
        if (play) {
            extractPanel(graphics);
        } else {
            extractBetLabels(graphics);
        }
    }

    private static Component bold(String key) {
        return Component.translatable(key).withStyle(ChatFormatting.BOLD);
    }

    private void centered(GuiGraphicsExtractor graphics, Component text, int centreX, int y,
            int color, int room) {
        CasinoText.fitted(graphics, font, text, centreX, y, room, color, false, CasinoText.Align.CENTER);
    }

    private void left(GuiGraphicsExtractor graphics, Component text, int x, int y,
            int color, int room) {
        CasinoText.fitted(graphics, font, text, x, y, room, color, false, CasinoText.Align.LEFT);
    }

    private void extractBetLabels(GuiGraphicsExtractor graphics) {
        // The title becomes the confirmed notice once this player has confirmed for the group.
        CasinoText.fitted(graphics, font, menu.lobby().lobby().confirmed()
                        ? derby("confirmed") : Component.translatable(titleKey()), 112, 12, 194,
                0xFFF3E7BF, false, CasinoText.Align.CENTER);
        CasinoText.fitted(graphics, font, Component.translatable("gui.roulettecasino.blackjack.stake"),
                112, 82, 180, 0xFFF3E7BF, false, CasinoText.Align.CENTER);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFF3E7BF, false);
    }

    private void drawLobby(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The lobby column on the right comes from the derby felt.
        graphics.blit(CasinoGui.TEXTURED, LOBBY_TEXTURE, leftPos + 230, topPos, 230, 0, 136, 266, 366, 266);
        graphics.fill(leftPos + 240, topPos + 51, leftPos + 358, topPos + 52, 0xFF826A3B);
        DerbyLobby.View lobby = menu.lobby().lobby();
        List<DerbyLobby.Member> members = lobby.members();
        centered(graphics, Component.literal(members.size() + " / 7"), leftPos + 279,
                topPos + 22, 0xFFF3E7BF, 70);
        if (lobby.enrolling()) {
            centered(graphics, Component.translatable("gui.roulettecasino.derby.countdown",
                    lobby.seconds()), leftPos + 281, topPos + 37, 0xFFF3E7BF, 84);
        }
        if (members.isEmpty()) {
            centered(graphics, derby("waiting"), leftPos + 299, topPos + 127, 0xFFB5C5A6, 112);
        }
        // Each member's portrait card is placed by seat index through CasinoLobbyPortrait.
        for (int seat = 0; seat < members.size(); seat++) {
            int x = CasinoLobbyPortrait.x(leftPos, seat);
            int y = CasinoLobbyPortrait.y(topPos, seat);
            DerbyLobby.Member member = members.get(seat);
            boolean hovered = CasinoLobbyPortrait.hovered(x, y, mouseX, mouseY);
            CasinoLobbyPortrait.card(graphics, minecraft, member, x, y, GOLD, hovered);
        }
    }

    /** The seated players down the left edge; hovering one shows its name and hand. */
    private void drawWatching(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        BlackjackLobby.View lobby = menu.lobby();
        // Uses the absolute x 8 but y from topPos, so the list sits at the screen's left edge
        // level with the panel.
        int x = 8;
        int y = topPos + 14;
        int rowHeight = 23;
        for (int index = 0; index < lobby.lobby().members().size(); index++) {
            DerbyLobby.Member member = lobby.lobby().members().get(index);
            int row = y + rowHeight * index;
            // Rows are 23 apart with 21-pixel-high, 36-wide buttons. A row is lit when it is the
            // seat being shown or is hovered.
            boolean hovered = mouseX >= x && mouseX < x + 36 && mouseY >= row && mouseY < row + 21;
            DerbyUiArt.button(g, x, row, 36, 21, index == lobby.seat() || hovered, hovered);
            // In baccarat the head is centred in the button. Blackjack shifts it left to make room
            // for the card icon.
            portrait(g, member, x + (menu.baccarat ? 11 : 3), row + 4, 13);
            if (!menu.baccarat) {
                // A small card icon beside the head.
                g.fill(x + 21, row + 5, x + 30, row + 16, 0xFFF2DFAD);
                g.fill(x + 23, row + 9, x + 28, row + 12, 0xFFA42D37);
                g.fill(x + 24, row + 8, x + 27, row + 13, 0xFFA42D37);
            }
            if (hovered) {
                List<Integer> cards = index < lobby.hands().size() ? lobby.hands().get(index).cards() : List.of();
                Component name = Component.literal(member.name());
                // Tooltip width fits the longer of name plus 12 and the card row (26 + 27 per
                // card, or 70 with none), capped at 154. Three cards give 26 + 81 = 107.
                int width = Math.min(154, Math.max(font.width(name) + 12, cards.isEmpty() ? 70 : 26 + cards.size() * 27));
                int tooltipHeight = cards.isEmpty() ? 19 : 53;
                int tooltipX = x + 41;
                // The tooltip starts 8 pixels above the row but is clamped to stay on screen,
                // never above y 4.
                int tooltipY = CasinoMath.clamp(row - 8, 4, Math.max(4, height - tooltipHeight - 5));
                g.fill(tooltipX, tooltipY, tooltipX + width, tooltipY + tooltipHeight, 0xFFB29454);
                g.fill(tooltipX + 1, tooltipY + 1, tooltipX + width - 1, tooltipY + tooltipHeight - 1,
                        0xF017382B);
                left(g, name, tooltipX + 6, tooltipY + 5, 0xFFF3E7BF, width - 12);
                if (!cards.isEmpty()) {
                    hand(g, tooltipX + 6, tooltipY + 16, cards);
                }
            }
        }
    }

    private void portrait(GuiGraphicsExtractor g, DerbyLobby.Member member, int x, int y, int size) {
        Identifier texture = CasinoLobbyPortrait.skin(minecraft, member.id());
        // Draws the face layer of the 64×64 skin at (8, 8), then the overlay layer at (40, 8) over
        // it, both scaled from 8×8 to size.
        g.blit(CasinoGui.TEXTURED, texture, x, y, 8, 8, size, size, 8, 8, 64, 64);
        g.blit(CasinoGui.TEXTURED, texture, x, y, 40, 8, size, size, 8, 8, 64, 64);
    }

    private void extractPanel(GuiGraphicsExtractor graphics) {
        CasinoText.fitted(graphics, font, bold(titleKey()), PANEL_W / 2, 14, TITLE_ROOM,
                GOLD, true, CasinoText.Align.CENTER);

        int phase = menu.phase();
        // Counts and faces come from the Hand timers, so totals include only cards already on the
        // table and face up.
        int dealerShown = dealerHand.visible(ticks);
        int playerShown = playerHand.visible(ticks);
        List<Integer> dealerValues = dealerHand.values(dealerShown, ticks);
        List<Integer> playerValues = playerHand.values(playerShown, ticks);

        left(graphics, Component.translatable(menu.baccarat
                ? "gui.roulettecasino.baccarat.banco" : "gui.roulettecasino.blackjack.dealer"),
                11, 30, PALE, LABEL_ROOM);
        DerbyLobby.Member current = menu.lobby().activeMember();
        // Compares UUIDs so the active seat is labelled "you" for this player and by name for
        // others.
        boolean myTurn = current != null && minecraft.player != null
                && current.id().equals(minecraft.player.getUUID());
        if (current != null) {
            portrait(graphics, current, 12, 77, 11);
            left(graphics, myTurn ? blackjack("you") : Component.literal(current.name()), 27, 80,
                    PALE, 96);
        } else {
            left(graphics, Component.translatable(menu.baccarat
                            ? "gui.roulettecasino.baccarat.punto" : "gui.roulettecasino.blackjack.you"),
                    11, 80, PALE, LABEL_ROOM);
        }
        if (dealerShown > 0) {
            // Each total badge is right-aligned to x 149, using baccarat or blackjack counting to
            // match the game.
            badge(graphics, 149, 28, menu.baccarat
                    ? BaccaratRules.total(dealerValues) : BlackjackCards.total(dealerValues));
        }
        if (playerShown > 0) {
            badge(graphics, 149, 78, menu.baccarat
                    ? BaccaratRules.total(playerValues) : BlackjackCards.total(playerValues));

        }
        hand(graphics, 13, CARDS_Y[0] + 2, dealerValues);
        hand(graphics, 13, CARDS_Y[1] + 2, playerValues);

        int result = menu.data(BlackjackMenu.D_RESULT);
        // A result counts only in PHASE_RESULT with a nonzero result code. Until then the stake
        // items show rather than the net changes.
        boolean decided = phase == BlackjackMenu.PHASE_RESULT && result != 0;
        Component stakeWord = Component.translatable(decided
                ? "gui.roulettecasino.poker.net" : "gui.roulettecasino.blackjack.stake");
        // Example: a stake word 36 wide gives shift 5, so the stake items start at x 53 instead of
        // 48. The shift never exceeds 11.
        int shift = CasinoMath.clamp(font.width(stakeWord) - STAKE_ROOM, 0, STAKE_SHIFT);
        List<PokerMenu.ResultDelta> deltas = decided ? menu.resultDeltas() : List.of();
        // With more than three deltas, the compact row starts at x 12 and takes the word's place,
        // so the word is left out.
        if (deltas.size() <= 3) {
            left(graphics, stakeWord, 13, STAKE_Y + 5, PALE, STAKE_ROOM + STAKE_SHIFT);
        }
        if (decided) {
            extractBalance(graphics, shift, deltas);
        } else {
            int x = 48 + shift;
            for (int slot = 0; slot < 3; slot++) {
                ItemStack stack = menu.bets().getItem(slot);
                if (!stack.isEmpty()) {
                    graphics.item(stack, x, STAKE_Y + 1);
                    graphics.itemDecorations(font, stack, x, STAKE_Y + 1);
                    x += 22;
                }
            }
            // Bit 8 of D_FLAGS adds a bold x2 right-aligned at x 148.
            if ((menu.data(BlackjackMenu.D_FLAGS) & 8) != 0) {
                Component doubled = Component.literal("x2").withStyle(ChatFormatting.BOLD);
                graphics.text(font, doubled, 148 - font.width(doubled), STAKE_Y + 5, YELLOW, true);
            }
        }

        int color = WHITE;
        Component status;
        if (decided) {
            // Result codes of 9 and above take baccarat result keys; lower codes take blackjack
            // ones.
            status = bold((result >= 9 ? "gui.roulettecasino.baccarat.result_"
                    : "gui.roulettecasino.blackjack.result_") + result);
            color = resultColor(result);
        } else if (menu.baccarat && phase == BlackjackMenu.PHASE_RESULT) {
            int punto = BaccaratRules.total(playerValues);
            int banco = BaccaratRules.total(dealerValues);
            status = baccarat(punto == banco ? "tie" : punto > banco ? "punto" : "banco");
            color = GOLD;
        } else if (phase == BlackjackMenu.PHASE_TURN) {
            status = current != null && !myTurn
                    ? blackjack("group_turn", menu.lobby().seat() + 1, current.name())
                    : bold("gui.roulettecasino.blackjack.status_" + phase);
            color = GOLD;
        } else {
            status = Component.translatable("gui.roulettecasino.blackjack.status_" + phase);
        }
        centered(graphics, status, PANEL_W / 2, STATUS_Y + 2, color, STATUS_ROOM);
        int side = menu.baccarat ? menu.data(BlackjackMenu.D_BACCARAT_BET) : -1;
        if (menu.baccarat && side >= 0 && side < BACCARAT_SIDES.length) {
            Component chosen = baccarat(BACCARAT_SIDES[side]);
            centered(graphics, Component.translatable("gui.roulettecasino.baccarat.wager_on", chosen),
                    PANEL_W / 2, 177, GOLD, STATUS_ROOM);
        }

        // Time left on the turn.
        int left = menu.data(BlackjackMenu.D_TURN_LEFT);
        if (phase == BlackjackMenu.PHASE_TURN && left > 0) {
            // The bar is full at 75 when several hands share the round and at 150 otherwise. For
            // example, 75 left of 150 fills 68 of 136 pixels, and the bar turns red at 38 or
            // below.
            int maximum = menu.lobby().hands().size() > 1 ? 75 : 150;
            int fill = Math.min(BAR_W, BAR_W * left / maximum);
            graphics.fill(BAR_X, BAR_Y, BAR_X + fill, BAR_Y + BAR_H,
                    left > 38 ? 0xFFE0A030 : 0xFFD04040);
        }
    }

    /** Draws each item's net change once the round is decided. */
    private void extractBalance(GuiGraphicsExtractor graphics, int shift,
            List<PokerMenu.ResultDelta> deltas) {
        boolean compact = deltas.size() > 3;
        // Compact rows split the bar width evenly (five items give 27 each); otherwise items are
        // 44 apart for up to two and 28 apart for three.
        int step = compact ? BAR_W / deltas.size() : deltas.size() <= 2 ? 44 : 28;
        for (int index = 0; index < deltas.size(); index++) {
            PokerMenu.ResultDelta delta = deltas.get(index);
            int x = (compact ? 12 : 48 + shift) + step * index;
            graphics.item(delta.prototype(), x, STAKE_Y + 1);
            int amount = delta.count();
            Component label = Component.literal(amount > 0 ? "+" + amount : Integer.toString(amount));
            int color = amount > 0 ? GREEN : amount < 0 ? RED : WHITE;
            // With one or two items the amount sits beside the item, in 16 to 40 pixels. With more
            // it is right-aligned below the item within its step.
            if (deltas.size() <= 2) {
                CasinoText.fitted(graphics, font, label, x + 19, STAKE_Y + 5,
                        Math.max(16, Math.min(40, 154 - x - 19)),
                        color, true, CasinoText.Align.LEFT);
            } else {
                CasinoText.fitted(graphics, font, label, x + 18, STAKE_Y + 10, step - 2,
                        color, true, CasinoText.Align.RIGHT);
            }
        }
    }

    private static int resultColor(int result) {
        // Result codes not listed are drawn white.
        return switch (result) {
            case 1, 2, 9 -> GREEN;
            case 3, 10 -> YELLOW;
            case 4, 5, 6 -> RED;
            default -> WHITE;
        };
    }

    private void badge(GuiGraphicsExtractor graphics, int right, int y, int total) {
        Component text = Component.literal(Integer.toString(total)).withStyle(ChatFormatting.BOLD);
        // The badge is at least 22 wide, with the number centred. Totals over 21 turn red.
        int width = Math.max(font.width(text) + 8, 22);
        int x0 = right - width;
        graphics.fill(x0, y, right + 1, y + 11, 0xFF8E733C);
        graphics.fill(x0 + 1, y + 1, right, y + 10, 0xFF17382B);
        graphics.text(font, text, x0 + (width + 1 - font.width(text)) / 2, y + 2,
                total > 21 ? RED : YELLOW, true);
    }

    /** Draws a hand of cards, a hidden card (-1) face down. */
    static void hand(GuiGraphicsExtractor graphics, int x, int y, List<Integer> cards) {
        int n = cards.size();
        if (n == 0) {
            return;
        }
        // The cards overlap more as the hand grows.
        int step = n < 2 ? CARD_W + 3 : Math.min(CARD_W + 3, 111 / (n - 1));
        for (int slot = 0; slot < n; slot++) {
            int value = cards.get(slot);
            // Column BACK_COLUMN of the 14×4 card atlas holds the back; otherwise rank picks the
            // column and suit the row.
            int column = value == BlackjackCards.HIDDEN ? BlackjackCardGeometry.BACK_COLUMN : BlackjackCards.rank(value);
            int row = value == BlackjackCards.HIDDEN ? 0 : BlackjackCards.suit(value);
            graphics.blit(CasinoGui.TEXTURED, CARDS, x + slot * step, y,
                    column * CARD_W, row * CARD_H, CARD_W, CARD_H, 14 * CARD_W, 4 * CARD_H);
        }
    }

    /** Tracks when each card of a hand appears on the table and turns face up. */
    static final class Hand {
        /**
         * Fixed capacity of MAX_CARDS cards, so update must never be given more than that.
         */
        private final int[] value = new int[BlackjackMenu.MAX_CARDS];
        private final int[] shownAt = new int[BlackjackMenu.MAX_CARDS];
        private final int[] faceAt = new int[BlackjackMenu.MAX_CARDS];
        private int count;

        void reset() {
            count = 0;
        }

        void update(int[] cards, int now, boolean instant) {
            // Cards keep their timers between updates. Only a shrinking array resets them all.
            if (cards.length < count) {
                // A shorter hand means a new round.
                count = 0;
            }
            for (int i = 0; i < cards.length; i++) {
                if (i >= count) {
                    // New cards get an appear time APPEAR_DELAY ticks ahead, or 0 when instant.
                    // Cards added in the same update appear together: two cards arriving at tick
                    // 100 both appear at 122.
                    value[i] = cards[i];
                    shownAt[i] = instant ? 0 : now + APPEAR_DELAY;
                    faceAt[i] = 0;
                } else if (value[i] == BlackjackCards.HIDDEN && cards[i] != BlackjackCards.HIDDEN) {
                    value[i] = cards[i];
                    faceAt[i] = instant ? 0 : now + FACE_DELAY;
                }
            }
            count = cards.length;
        }

        /** Number of cards already on the table. */
        int visible(int now) {
            int n = count;
            // Counts back from the end while the last card is not yet due. This relies on appear
            // times never decreasing along the hand.
            while (n > 0 && shownAt[n - 1] > now) {
                n--;
            }
            return n;
        }

        /** The faces to draw, with a card face down until its turn. */
        List<Integer> values(int shown, int now) {
            List<Integer> out = new ArrayList<>();
            for (int i = 0; i < shown; i++) {
                // A card shows as HIDDEN, face down, while its value is unknown or its face time
                // has not been reached.
                out.add(value[i] == BlackjackCards.HIDDEN || now < faceAt[i]
                        ? BlackjackCards.HIDDEN : value[i]);
            }
            return out;
        }
    }

    /** A button whose selected state keeps it lit. */
    private static final class BlackjackButton extends Button {
        private boolean selected;

        BlackjackButton(int height, int width, Component label, Button.OnPress action) {
            super(0, 0, width, height, label, action, Button.DEFAULT_NARRATION);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics) {
            graphics.mouseX();
            graphics.mouseY();
            graphics.deltaTracker().getGameTimeDeltaPartialTick(false);
            // The frame is lit while active or selected and highlighted when selected, hovered or
            // focused. The label greys only when the button is neither active nor selected.
            DerbyUiArt.button(graphics, getX(), getY(), getWidth(), getHeight(),
                    active || selected, selected || isHovered() || isFocused());
            CasinoText.fitted(graphics, Minecraft.getInstance().font, getMessage(),
                    getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2, getWidth() - BUTTON_PAD,
                    !active && !selected ? 0xFF83947D : 0xFFF3E7BF, true, CasinoText.Align.CENTER);
        }
    }
    /** A plain button drawn with its own bevelled frame. */
    static final class ActionButton extends Button.Plain {
        ActionButton(int width, Component label, Button.OnPress onPress) {
            super(0, 0, width, 17, label, onPress, Button.DEFAULT_NARRATION);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics) {
            graphics.mouseX();
            graphics.mouseY();
            graphics.deltaTracker().getGameTimeDeltaPartialTick(false);
            int x = getX();
            int y = getY();
            int w = getWidth();
            int h = getHeight();
            // Hover and focus highlight only an active button. An inactive one takes its own
            // border, face and light colours.
            boolean hot = active && (isHovered() || isFocused());
            int border = !active ? 0xFF4A4A3E : hot ? 0xFFFFDE7C : 0xFF9D6D31;
            int face = !active ? 0xFF22332B : hot ? 0xFF1D6849 : 0xFF184A37;
            int light = !active ? 0xFF2D4137 : hot ? 0xFF5EA66D : 0xFF3F7E58;
            // The bottom shade line has one colour for both active states.
            int shade = !active ? 0xFF1A2721 : 0xFF193B2C;
            graphics.fill(x, y, x + w, y + h, 0xFF16271F);
            graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, border);
            graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, face);
            graphics.fill(x + 3, y + 3, x + w - 3, y + 4, light);
            graphics.fill(x + 3, y + h - 4, x + w - 3, y + h - 3, shade);
            Font font = Minecraft.getInstance().font;
            Component label = getMessage();
            int color = active ? 0xFFFFFFFF : 0xFF828C82;
            // Labels that fit are drawn as they are; longer ones are fitted.
            if (font.width(label) <= w - 8) {
                graphics.text(font, label, x + (w - font.width(label)) / 2,
                        y + (h - 8) / 2, color, active);
            } else {
                CasinoText.fitted(graphics, font, label, x + w / 2, y + (h - 8) / 2, w - 8,
                        color, active, CasinoText.Align.CENTER);
            }
        }
    }
}
