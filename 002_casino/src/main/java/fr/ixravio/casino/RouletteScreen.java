/*
 * Draws the Roulette menu and sends its play request. The constructor hands the screen's
 * quick-craft set to the menu so drags stay in one column. init places the play button, and every
 * tick re-reads menu.stakedColor so the button is enabled only for a single staked column.
 * Background and labels read the same value each frame. A single staked column leaves the other
 * two veiled and their names dimmed through veiled. A spread grid shows a warning in place of the
 * colour names. The payout table on the right is fixed text.
 */
package fr.ixravio.casino;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

/**
 * The Roulette table's screen: the bet grid with its red, black and green pay-lines, the payout
 * table and the play button. Columns other than the staked one are veiled.
 */
public final class RouletteScreen extends CasinoBetScreen<RouletteMenu> {
    private static final Identifier TEXTURE = RouletteMod.id("textures/gui/roulette.png");

    private static final String[] COLORS =
            {"gui.roulettecasino.red", "gui.roulettecasino.black", "gui.roulettecasino.green"};
    /** Hint colours of the red, black and green pay-lines. */
    private static final int[] HINT_COLORS = {0xFF7070, 0xAAB6CC, 0x6ED89C};
    /** Translucent tint laid over the bet columns that are not staked. */
    private static final int VEIL = 0xB4313B36;
    /** Translucent tint laid over the chip icons of the columns that are not staked. */
    private static final int CHIP_FADE = 0x66313B36;
    /** Half-widths of the round chip icon, row by row from its edge towards its middle. */
    private static final int[] CHIP_HALF = {4, 6, 7, 9, 10, 10, 11, 12, 12, 12, 13, 13, 13};

    /** Starts the spin once a single column is staked. */
    private Button playButton;

    public RouletteScreen(final RouletteMenu menu, final Inventory inventory, final Component title) {
        super(menu, inventory, title);
        inventoryLabelX = 31;
        inventoryLabelY = 165;
        // Passed by reference, so the menu's canDragTo sees slots as this screen adds them to the
        // drag.
        menu.followDrag(quickCraftSlots);
    }

    private static final class PlayButton extends Button {
        PlayButton(final int x, final int y, final Button.OnPress press) {
            super(x, y, 72, 18, Component.translatable("gui.roulettecasino.play"), press, Button.DEFAULT_NARRATION);
        }

        @Override
        protected void extractContents(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                final float partialTick) {
            DerbyUiArt.button(graphics, getX(), getY(), getWidth(), getHeight(), active, isHoveredOrFocused());
            // The label is centred, fitted to the button width less 8 pixels, and drawn in a
            // dimmer colour while the button is inactive.
            CasinoText.fitted(graphics, Minecraft.getInstance().font, getMessage(), getX() + getWidth() / 2,
                    getY() + 5, getWidth() - 8, active ? 0xFFF3E7BF : 0xFF83947D, true, CasinoText.Align.CENTER);
        }
    }

    @Override
    protected void init() {
        super.init();
        // leftPos is replaced after super.init, so the button below and all later drawing use
        // windowLeft's offset.
        leftPos = windowLeft();
        playButton = addRenderableWidget(new PlayButton(leftPos + 76, topPos + 133, button -> {
            if (minecraft != null && minecraft.gameMode != null) {
                // Id 0 is the only id RouletteMenu.clickMenuButton accepts; the server still
                // decides whether the spin starts.
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
            }
        }));
        // Set at once so the first frame is right before any tick runs.
        updatePlayButton();
    }

    @Override
    protected void containerTick() {
        // Keep the play button in step with the staked bets.
        super.containerTick();
        updatePlayButton();
    }

    private void updatePlayButton() {
        // playButton stays null until init has run.
        if (playButton != null) {
            // Both -1 (empty) and SEVERAL (-2) fail this test, so play needs chips in exactly one
            // column.
            playButton.active = menu.stakedColor() >= 0;
        }
    }

    @Override
    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
            final float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, leftPos, topPos, 0.0F, 0.0F, 366, 266, 366, 266);
        final int staked = menu.stakedColor();
        // The loop condition skips all veiling when the grid is empty or spread, so only one
        // staked column leaves the other two covered.
        for (int column = 0; staked >= 0 && column < 3; column++) {
            if (column != staked) {
                // Fade the column's round chip icon row by row, then veil its bet slots.
                final int centre = leftPos + 41 + 56 * column + 15;
                for (int row = 0; row < 26; row++) {
                    // The row index is mirrored, so rows 0 and 25 share the first entry and rows
                    // 12 and 13 the last, giving a symmetric 26-row shape from the 13-entry table.
                    final int half = CHIP_HALF[Math.min(row, 25 - row)];
                    graphics.fill(centre - half, topPos + 27 + row, centre + half, topPos + 28 + row, CHIP_FADE);
                }
                final int columnX = leftPos + 34 + 56 * column;
                // The veil is 44 pixels wide and 66 tall and covers the column's three bet slots,
                // which sit 14 pixels in from columnX.
                graphics.fill(columnX, topPos + 65, columnX + 44, topPos + 131, VEIL);
            }
        }
    }

    /** Blends an opaque colour 180/255 of the way towards the veil tint. */
    private static int veiled(final int color) {
        int out = 0;
        // Blends the blue, green and red bytes separately; both alpha bytes are ignored and the
        // result is forced opaque. E.g. a channel of 255 against a wash of 0 becomes 255 - 180 =
        // 75.
        for (int shift = 0; shift <= 16; shift += 8) {
            final int source = (color >> shift) & 0xFF;
            final int wash = (VEIL >> shift) & 0xFF;
            out |= (source + (wash - source) * 180 / 255) << shift;
        }
        return 0xFF000000 | out;
    }

    @Override
    protected void extractLabels(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        CasinoText.fitted(graphics, font, Component.translatable("gui.roulettecasino.header_top"),
                112, 12, 194, 0xFFF3E7BF, false, CasinoText.Align.CENTER);
        CasinoText.fitted(graphics, font, Component.translatable("gui.roulettecasino.slot.payouts"),
                299, 14, 104, 0xFFF3E7BF, false, CasinoText.Align.CENTER);
        final int staked = menu.stakedColor();
        // A spread grid gets a warning instead of the three colour names.
        if (staked == RouletteMenu.SEVERAL) {
            CasinoText.fitted(graphics, font, Component.translatable("gui.roulettecasino.roulette.several"),
                    112, 55, 186, 0xFFFF6B5B, false, CasinoText.Align.CENTER);
        } else {
            // Only the staked colour stays lit; the others are shown dimmed.
            for (int column = 0; column < 3; column++) {
                // Nothing is dimmed while the grid is empty.
                final boolean dimmed = staked >= 0 && staked != column;
                CasinoText.fitted(graphics, font, Component.translatable(COLORS[column]),
                        56 + 56 * column, 55, 50,
                        dimmed ? veiled(0xFFF3E7BF) : 0xFFF3E7BF, false, CasinoText.Align.CENTER);
            }
        }
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFF3E7BF, false);
        // Payout table, top to bottom: green, red, black.
        final String[] names =
                {"gui.roulettecasino.red", "gui.roulettecasino.black", "gui.roulettecasino.green"};
        // Indexing names through tiers gives rows green, red, black, spaced 53 pixels from y 44;
        // index 2 (green) shows ×36 and the others ×2.
        final int[] tiers = {2, 0, 1};
        for (int row = 0; row < 3; row++) {
            final int tier = tiers[row];
            final Component name = Component.translatable(names[tier]);
            final Component payout = Component.literal(tier == 2 ? "×36" : "×2");
            final int top = 44 + 53 * row;
            CasinoText.fitted(graphics, font, name, 315, top + 8, 72, 0xFFF3E7BF, false,
                    CasinoText.Align.CENTER);
            CasinoText.fitted(graphics, font, payout, 315, top + 27, 72, 0xFFFFD770, false,
                    CasinoText.Align.CENTER);
        }
    }
}
