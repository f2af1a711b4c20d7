/*
 * Draws the slot machine window: the background, three reel tiles picked from a sprite sheet by
 * `menu.face(r)`, a highlight over the hovered payout row, and labels that include each multiplier
 * from `SlotMachineGame.PAYTABLE`. The play button sends inventory button id 0 to the server. Its
 * enabled state is recomputed at `init` and on every container tick from whether menu slot 0 holds
 * an item. The public layout constants are shared by the background and label passes. Background
 * drawing adds `leftPos`/`topPos` to them, while label drawing uses them as they stand.
 */
package fr.ixravio.casino;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

/**
 * Écran de la machine à sous : rouleaux et mise à gauche, table des paiements à droite.
 */
public final class SlotMachineScreen extends CasinoBetScreen<SlotMachineMenu> {

	private static final Identifier TEXTURE = RouletteMod.id("textures/gui/slot_machine.png");
	private static final Identifier REELS = RouletteMod.id("textures/gui/slot_machine_reels.png");

	/** Ordonnée de la première ligne du tableau de paiements, puis écart entre deux lignes. */
	public static final int ROW_Y = 42;
	/**
	 * Row i of the payout table starts at `ROW_Y + i * ROW_PITCH`, so row 2 starts at 42 + 42 =
	 * 84. The same pitch also splits the hover band into rows.
	 */
	public static final int ROW_PITCH = 21;
	/** Bord droit des multiplicateurs du tableau de paiements. */
	public static final int MULTIPLIER_RIGHT = 351;
	/** Position et écart des rouleaux. */
	public static final int REEL_X = 48;
	public static final int REEL_Y = 30;
	/**
	 * A pitch of 44 with 40-pixel tiles leaves a 4-pixel gap, so the three reels start at x 48, 92
	 * and 136.
	 */
	public static final int REEL_PITCH = 44;
	public static final int TILE_W = 40;
	/**
	 * The reel sheet holds one row per reel and eight faces per row, which makes it 320×123
	 * pixels.
	 */
	public static final int TILE_H = 41;

	/** Largeur disponible pour le libellé de mise. */
	public static final int BET_LABEL_ROOM = 180;

	private Button playButton;

	public SlotMachineScreen(SlotMachineMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
		// Moves the player inventory title to match this texture's layout.
		this.inventoryLabelX = 31;
		this.inventoryLabelY = 165;
	}

	/** Bouton de lancement, actif seulement quand une mise est posée. */
	private static final class PlayButton extends Button {

		PlayButton(int x, int y, OnPress action) {
			super(x, y, 72, 18, Component.translatable("gui.roulettecasino.slot.play"), action, DEFAULT_NARRATION);
		}

		@Override
		protected void extractContents(GuiGraphicsExtractor graphics) {
			DerbyUiArt.button(graphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(),
				this.active, this.isHovered() || this.isFocused());
			// The label is centred on the button, fitted into 64 pixels (width minus 8), and
			// dimmed while the button is inactive.
			CasinoText.fitted(graphics, Minecraft.getInstance().font, this.getMessage(),
				this.getX() + this.getWidth() / 2, this.getY() + 5, this.getWidth() - 8,
				this.active ? 0xFFF3E7BF : 0xFF83947D, true, CasinoText.Align.CENTER);
		}
	}

	@Override
	protected void init() {
		super.init();
		// `leftPos` is replaced after `super.init()` and before the button is created, so the
		// button is placed from the final horizontal position.
		this.leftPos = this.windowLeft();
		this.updateScreenPositions();
		this.playButton = this.addRenderableWidget(new PlayButton(this.leftPos + 76, this.topPos + 133, button -> {
			if (this.minecraft != null && this.minecraft.gameMode != null) {
				// Only sends the click to the server; the spin itself is not run here.
				this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 0);
			}
		}));
		// Sets the state right away, so the button does not show as active until the first tick.
		this.updatePlayButton();
	}

	@Override
	protected void containerTick() {
		super.containerTick();
		this.updatePlayButton();
	}

	/** Pas de mise posée : le bouton se grise. */
	private void updatePlayButton() {
		boolean hasBet = false;
		// Only slot 0 is checked, so the button is active exactly when slot 0 holds a stack.
		for (int i = 0; i < SlotMachineBlockEntity.SLOTS; i++) {
			hasBet |= this.menu.getSlot(i).hasItem();
		}
		// Guarded because the button field is only assigned inside `init`.
		if (this.playButton != null) {
			this.playButton.active = hasBet;
		}
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		super.extractBackground(graphics, mouseX, mouseY, delta);
		graphics.blit(CasinoGui.TEXTURED, TEXTURE, this.leftPos, this.topPos, 0, 0, 366, 266, 366, 266);

		for (int r = 0; r < SlotMachineGame.REELS; r++) {
			// Source u is face × 40 and v is reel × 41, so reel 1 showing face 3 samples at (120,
			// 41). Faces are expected to be 0 to 7 to stay within the eight-column sheet.
			graphics.blit(CasinoGui.TEXTURED, REELS,
					this.leftPos + REEL_X + r * REEL_PITCH, this.topPos + REEL_Y,
					this.menu.face(r) * TILE_W, r * TILE_H, TILE_W, TILE_H,
					TILE_W * SlotMachineGame.FACES, TILE_H * SlotMachineGame.REELS);
		}

		// Surlignement de la ligne survolée du tableau de paiements.
		int gx = mouseX - this.leftPos;
		int gy = mouseY - this.topPos;
		// The band covers x 241 to 356 and y 41 to 208, which is 8 rows of 21 pixels. The last
		// pixel of each pitch is skipped as a gap. For example, gy 104 gives 63 % 21 = 0, so row 3
		// is highlighted; gy 61 gives 20, which is not below 20, so nothing is highlighted.
		if (gx >= 241 && gx < 357 && gy >= 41 && gy < 209 && (gy - 41) % ROW_PITCH < ROW_PITCH - 1) {
			int row = (gy - 41) / ROW_PITCH;
			int y = this.topPos + 41 + row * ROW_PITCH;
			// Draws two 1-pixel gold lines, at the top of the row and 19 pixels below it, to frame
			// the hovered row.
			graphics.fill(this.leftPos + 241, y, this.leftPos + 357, y + 1, 0xFFEFD282);
			graphics.fill(this.leftPos + 241, y + 19, this.leftPos + 357, y + 20, 0xFFEFD282);
		}
	}

	@Override
	protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		CasinoText.fitted(graphics, this.font, Component.translatable("block.roulettecasino.slot_machine"),
			112, 12, 194, 0xFFF3E7BF, false, CasinoText.Align.CENTER);

		// Les petits multiplicateurs flottent au milieu des chiffres tamponnés du parchemin et de
		// son encre : ensemble, ils se lisent comme la ligne "... ×(ligne)" d'une vraie machine.
		CasinoText.fitted(graphics, this.font, Component.translatable("gui.roulettecasino.slot.payouts"),
			299, 14, 104, 0xFFF3E7BF, false, CasinoText.Align.CENTER);

		CasinoText.fitted(graphics, this.font, Component.translatable("gui.roulettecasino.slot.bet"),
			112, 82, BET_LABEL_ROOM, 0xFFF3E7BF, false, CasinoText.Align.CENTER);

		graphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0xFFF3E7BF, false);

		for (int i = 0; i < SlotMachineGame.PAYTABLE.length; i++) {
			// Each multiplier is right-aligned on `MULTIPLIER_RIGHT` and lowered 4 pixels inside
			// its row; only the first row uses the brighter gold.
			Component text = Component.literal("×" + SlotMachineGame.PAYTABLE[i].multiplier());
			graphics.text(this.font, text,
					MULTIPLIER_RIGHT - this.font.width(text), ROW_Y + i * ROW_PITCH + 4,
					i == 0 ? 0xFFFFD770 : 0xFFF3E7BF, false);
		}
	}
}
