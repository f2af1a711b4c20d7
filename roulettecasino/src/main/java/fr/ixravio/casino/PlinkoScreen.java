/*
 * Draws the Plinko machine window: a 366 by 266 texture, the title, payout header, bet labels, a
 * one-ball label beside each bet slot, and a multiplier for each row in PlinkoGame.ROW_QUARTERS.
 * The Play button sends menu button 0 through the client game mode, and PlinkoMenu.clickMenuButton
 * handles it on the server. The button's active state is recomputed at init and on every container
 * tick, so it is enabled only while at least one bet slot holds an item.
 */
package fr.ixravio.casino;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

public final class PlinkoScreen extends CasinoBetScreen<PlinkoMenu> {
    private static final Identifier TEXTURE = RouletteMod.id("textures/gui/plinko.png");
    /**
     * Row r's multiplier is drawn at y = ROW_Y + r * ROW_PITCH + 10, for example 42 + 68 + 10 =
     * 120 for row 2, with its right edge at x 351.
     */
    public static final int ROW_Y = 42, ROW_PITCH = 34, MULTIPLIER_RIGHT = 351;
    /**
     * Widths passed to CasinoText.fitted as the room each label may take.
     */
    public static final int BET_LABEL_X = 52, BET_LABEL_ROOM = 72, ONE_BALL_ROOM = 31;
    private Button playButton;

    /**
     * Fixed 72 by 18 button drawn with DerbyUiArt in place of the default button look.
     */
    private static final class PlayButton extends Button {
        PlayButton(int x, int y, OnPress action) {
            super(x, y, 72, 18, Component.translatable("gui.roulettecasino.plinko.play"),
                    action, DEFAULT_NARRATION);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics) {
            DerbyUiArt.button(graphics, getX(), getY(), getWidth(), getHeight(), active, isHovered() || isFocused());
            // Text is centred 5 px below the button's top, fitted to its width minus 8 px, and
            // drawn in a dimmer colour while the button is inactive.
            CasinoText.fitted(graphics, Minecraft.getInstance().font, getMessage(), getX() + getWidth() / 2,
                    getY() + 5, getWidth() - 8, active ? 0xFFF3E7BF : 0xFF83947D, true, CasinoText.Align.CENTER);
        }
    }

    public PlinkoScreen(PlinkoMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The inventory label lines up with PlinkoMenu's inventory slots at x 31 and sits above
        // them, since the slots start at y 176.
        this.inventoryLabelX = PlinkoMenu.INVENTORY_X;
        this.inventoryLabelY = 165;
    }

    @Override
    protected void init() {
        super.init();
        // leftPos is replaced after super.init and positions are then updated, so the button below
        // is placed from the final leftPos.
        leftPos = windowLeft();
        updateScreenPositions();
        playButton = addRenderableWidget(new PlayButton(leftPos + 76, topPos + 133, button -> {
            // The null checks skip the click when the client has no game mode; otherwise button 0
            // goes to the server.
            if (minecraft != null && minecraft.gameMode != null)
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
        }));
        // Sets the state at once so the button does not show as active before the first tick.
        updatePlayButton();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Bet slots change through clicks and server syncs, so the state is checked every tick.
        updatePlayButton();
    }

    private void updatePlayButton() {
        boolean hasBet = false;
        // Menu slots 0 to 2 are the bet slots, because PlinkoMenu adds them first.
        for (int i = 0; i < PlinkoBlockEntity.SLOTS; i++) hasBet |= menu.getSlot(i).hasItem();
        if (playButton != null) playButton.active = hasBet;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        super.extractBackground(graphics, mouseX, mouseY, partial);
        // Blits the whole texture at 1:1 scale, since the region and texture size are both 366 by
        // 266.
        graphics.blit(CasinoGui.TEXTURED, TEXTURE, leftPos, topPos, 0, 0, WINDOW_W, WINDOW_H, WINDOW_W, WINDOW_H);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        CasinoText.fitted(graphics, font, Component.translatable("block.roulettecasino.plinko"),
                112, 12, 194, 0xFFF3E7BF, false, CasinoText.Align.CENTER);
        CasinoText.fitted(graphics, font, Component.translatable("gui.roulettecasino.slot.payouts"),
                299, 14, 104, 0xFFF3E7BF, false, CasinoText.Align.CENTER);
        CasinoText.fitted(graphics, font, Component.translatable("gui.roulettecasino.plinko.bet"),
                BET_LABEL_X, 32, BET_LABEL_ROOM, 0xFFF3E7BF, false, CasinoText.Align.CENTER);
        Component ball = Component.translatable("gui.roulettecasino.plinko.one_ball");
        // One label per bet slot, 4 px below that slot's top.
        for (int betY : PlinkoMenu.BET_Y) {
            CasinoText.fitted(graphics, font, ball, 31, betY + 4, ONE_BALL_ROOM,
                    0xFFF3E7BF, false, CasinoText.Align.LEFT);
        }
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFF3E7BF, false);
        for (int row = 0; row < PlinkoGame.ROW_QUARTERS.length; row++) {
            Component odds = Component.translatable(PlinkoGame.multiplierKey(PlinkoGame.ROW_QUARTERS[row]));
            // Row 0 is drawn in gold; the other rows use the cream label colour.
            graphics.text(font, odds, MULTIPLIER_RIGHT - font.width(odds), ROW_Y + row * ROW_PITCH + 10,
                    row == 0 ? 0xFFFFD770 : 0xFFF3E7BF, false);
        }
    }
}
