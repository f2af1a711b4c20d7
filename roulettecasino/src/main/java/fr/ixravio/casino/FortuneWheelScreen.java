/*
 * Bet screen for the fortune wheel. It shows the background art, the segment the wheel currently
 * shows, the labels and one multiplier per payout row. The play button is enabled only while a bet
 * slot holds an item; this is checked at init and on every container tick. Pressing it sends
 * inventory button 0 for this menu through the game mode.
 */
package fr.ixravio.casino;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

/** Fortune wheel bet screen: three bet slots, a play button, the current segment and the payout table. */
public final class FortuneWheelScreen extends CasinoBetScreen<FortuneWheelMenu> {
    private static final Identifier TEXTURE = RouletteMod.id("textures/gui/fortune_wheel.png");
    /** Segment art tiles, four per row. */
    private static final Identifier DISCS = RouletteMod.id("textures/gui/fortune_wheel_discs.png");
    /** Multiplier rows track the art baked into the background texture. */
    public static final int ROW_Y = 42;
    /**
     * Vertical spacing of the payout rows: row r's text is drawn at ROW_Y + 21r + 4.
     */
    public static final int ROW_PITCH = 21;
    /**
     * Multiplier text is right-aligned so it ends at this x.
     */
    public static final int MULTIPLIER_RIGHT = 351;
    /** Position and size of the segment picture. */
    public static final int DISC_X = 84;
    public static final int DISC_Y = 28;
    /**
     * The disc sheet is four tiles wide (224 pixels) and 256 high, so tiles are located by column
     * and row.
     */
    public static final int TILE_W = 56;
    public static final int TILE_H = 64;
    /**
     * Widest the bet label may be before it is fitted down.
     */
    public static final int BET_LABEL_ROOM = 180;

    private Button playButton;

    public FortuneWheelScreen(FortuneWheelMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Player inventory label position inside the window.
        this.inventoryLabelX = 31;
        this.inventoryLabelY = 165;
    }

    /** Pixel-art button with its label fitted to the button's width. */
    private static final class PlayButton extends Button {
        PlayButton(int x, int y, OnPress action) {
            // Fixed 72 by 18 size; the label is fitted to the width minus 8 so long translations
            // stay inside.
            super(x, y, 72, 18, Component.translatable(
                    "gui.roulettecasino.wheel.play"), action, DEFAULT_NARRATION);
        }

        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
            DerbyUiArt.button(g, getX(), getY(), getWidth(), getHeight(), this.active, isHoveredOrFocused());
            // The label turns grey while the button is inactive.
            CasinoText.fitted(g, Minecraft.getInstance().font, getMessage(), getX() + getWidth() / 2, getY() + 5,
                    getWidth() - 8, this.active ? DerbyUiArt.CREAM : -8153987, true, CasinoText.Align.CENTER);
        }
    }

    @Override
    protected void init() {
        super.init();
        // leftPos is replaced after the base init, so the button below is placed relative to the
        // adjusted window.
        leftPos = windowLeft();
        playButton = addRenderableWidget(new PlayButton(leftPos + 76, topPos + 133,
                button -> {
                    // Both checks avoid a click reaching a missing client or game mode.
                    if (minecraft != null && minecraft.gameMode != null) {
                        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
                    }
                }));
        // Sets the initial state, so the button does not start enabled with empty slots.
        updatePlayButton();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Slots change while the screen is open, so the button state is recomputed every tick.
        updatePlayButton();
    }

    private void updatePlayButton() {
        boolean hasBet = false;
        for (int i = 0; i < FortuneWheelBlockEntity.SLOTS; i++) {
            // The bet slots are the menu's first SLOTS slots; any one holding an item enables the
            // button.
            hasBet |= menu.getSlot(i).hasItem();
        }
        // Null until init has created the button.
        if (playButton != null) {
            playButton.active = hasBet;
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractBackground(graphics, mouseX, mouseY, delta);
        // Draws the whole 366 by 266 background texture at the window corner.
        graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, leftPos, topPos, 0.0F, 0.0F,
                366, 266, 366, 266);
        // The segment the wheel currently shows.
        int segment = menu.segment();
        // Segment n uses column n % 4 and row n / 4. For example, segment 6 uses u = 112 and v =
        // 64.
        graphics.blit(RenderPipelines.GUI_TEXTURED, DISCS, leftPos + DISC_X, topPos + DISC_Y,
                (segment % 4) * TILE_W, (segment / 4) * TILE_H,
                TILE_W, TILE_H, TILE_W * 4, 256);
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Labels use window-relative coordinates, so the positions here match the background art.
        CasinoText.fitted(graphics, this.font, Component.translatable(
                        "block.roulettecasino.fortune_wheel"), 112, 12, 194,
                DerbyUiArt.CREAM, false, CasinoText.Align.CENTER);
        CasinoText.fitted(graphics, this.font, Component.translatable(
                        "gui.roulettecasino.slot.payouts"), 299, 14, 104,
                DerbyUiArt.CREAM, false, CasinoText.Align.CENTER);
        CasinoText.fitted(graphics, this.font, Component.translatable(
                        "gui.roulettecasino.wheel.bet"), 112, 94, BET_LABEL_ROOM,
                DerbyUiArt.CREAM, false, CasinoText.Align.CENTER);
        graphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY,
                DerbyUiArt.CREAM, false);
        // One line per payout row in ROW_QUARTERS. Row 0 gets its own colour, and the others use
        // cream.
        for (int row = 0; row < FortuneWheelGame.ROW_QUARTERS.length; row++) {
            Component odds = Component.translatable(FortuneWheelGame.multiplierKey(FortuneWheelGame.ROW_QUARTERS[row]));
            graphics.text(this.font, odds, MULTIPLIER_RIGHT - this.font.width(odds),
                    ROW_Y + row * ROW_PITCH + 4,
                    row == 0 ? -10384 : DerbyUiArt.CREAM, false);
        }
    }
}
