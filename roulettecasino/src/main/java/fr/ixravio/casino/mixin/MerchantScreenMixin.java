/*
 * Restyles the vanilla merchant screen when the trader is recognised as the croupier. The croupier
 * is recognised either by the translated title key or by any offer that results in
 * `RouletteMod.HIRING_CARD`. When recognised, the background texture is swapped, a coloured scroll
 * handle is drawn when there are more than seven offers, and the labels are redrawn in custom
 * colours. For any other merchant, each hook returns without changing the vanilla output. The
 * croupier test runs again in every hook on every frame.
 */
package fr.ixravio.casino.mixin;

import fr.ixravio.casino.RouletteMod;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ScrollableLayout;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Re-style l'écran de trade du villageois croupier. */
@Mixin(MerchantScreen.class)
public abstract class MerchantScreenMixin extends AbstractContainerScreen<MerchantMenu> {

	private static final Identifier CROUPIER_GUI = RouletteMod.id("textures/gui/croupier_trade.png");

	@Shadow
	private ScrollableLayout tradeArea;

	protected MerchantScreenMixin(final MerchantMenu menu, final Inventory inventory, final Component title) {
		super(menu, inventory, title);
	}

	/** Croupier détecté au titre, OU à l'un de ses trades proposant une carte d'embauche. */
	private boolean roulettecasino$isCroupier() {
		// Because `&&` binds tighter than `||`, either the exact title key or a hiring-card offer
		// is enough on its own.
		return this.getTitle().getContents() instanceof TranslatableContents translatable
			&& translatable.getKey().equals("entity.roulettecasino.villager.croupier")
			|| this.menu.getOffers().stream().anyMatch(offer -> offer.getResult().is(RouletteMod.HIRING_CARD));
	}

	@ModifyArg(
		method = "extractBackground",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;blit(Lnet/minecraft/client/gui/GuiPipeline;Lnet/minecraft/resources/Identifier;IIFFIIII)V"),
		index = 1
	)
	private Identifier roulettecasino$customBackground(final Identifier background) {
		// `index = 1` picks the texture argument of that `blit` call; index 0 is the pipeline.
		return this.roulettecasino$isCroupier() ? CROUPIER_GUI : background;
	}

	/**
	 * Poignée de défilement aux couleurs du croupier, dessinée quand il y a plus de sept offres.
	 */
	@Inject(method = "extractContents", at = @At("TAIL"))
	private void roulettecasino$customScroller(final GuiGraphicsExtractor graphics, final CallbackInfo callback) {
		// Nothing is drawn before the trade area exists, for other merchants, or when seven or
		// fewer offers fit without scrolling.
		if (this.tradeArea == null || !this.roulettecasino$isCroupier() ||
			this.menu.getOffers().size() <= 7) {
			return;
		}
		// The handle is 6 pixels wide and 27 tall, pinned to the top right of the trade area. Each
		// later fill is inset by 1 pixel on every side.
		int x = this.tradeArea.getX() + this.tradeArea.getWidth() - 6;
		int y = this.tradeArea.getY();
		graphics.fill(x, y, x + 6, y + 27, 0xFF16271F);          // contour
		graphics.fill(x + 1, y + 1, x + 5, y + 26, 0xFF9D6D31);  // biseau
		graphics.fill(x + 2, y + 2, x + 4, y + 25, 0xFF1B6045);  // cœur
	}

	@Inject(method = "extractLabels", at = @At("HEAD"), cancellable = true)
	private void roulettecasino$customLabels(final GuiGraphicsExtractor graphics, final CallbackInfo callback) {
		if (!this.roulettecasino$isCroupier()) {
			return; // merchant vanilla → rendu vanilla.
		}
		int lightBrown = 0xFFFFD675;
		int cream = 0xFFF8EFD2;

		int level = this.menu.getTraderLevel();
		// The level suffix is added only for levels 1 to 5 and only when the menu shows a progress
		// bar; otherwise the plain title is used.
		Component title = level > 0 && level <= 5 && this.menu.showProgressBar()
			? Component.translatable("merchant.title", this.getTitle(), Component.translatable("merchant.level." + level))
			: this.getTitle();
		// The title is centred on x 187 and the trades header on x 48, both in window-relative
		// coordinates.
		graphics.text(this.font, title, 187 - this.font.width(title) / 2, 6, lightBrown, true);

		Component trades = Component.translatable("merchant.trades");
		graphics.text(this.font, trades, 48 - this.font.width(trades) / 2, 6, lightBrown, true);
		graphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, 69, cream, true);

		// Cancelling at HEAD skips the vanilla label drawing, so the labels are not drawn twice in
		// vanilla colours.
		callback.cancel();
	}
}
