/*
 * Replaces the frame of croupier trade buttons with layered coloured fills. The hook runs at the
 * start of every `Button.Plain` draw and leaves the button to vanilla unless all four checks pass:
 * it is a trade offer button with an offer, it is exactly 88×20, the open screen is a merchant
 * screen, and that merchant is recognised as the croupier. It uses the same croupier test as
 * `MerchantScreenMixin`.
 */
package fr.ixravio.casino.mixin;

import fr.ixravio.casino.RouletteMod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Boutons de trade du croupier : chrome vanilla remplacé par un bouton
 * aux teintes de l'écran croupier.
 */
@Mixin(Button.Plain.class)
public abstract class TradeOfferButtonMixin {

	@Inject(method = "extractContents", at = @At("HEAD"), cancellable = true)
	private void roulettecasino$croupierOffer(final GuiGraphicsExtractor graphics, final CallbackInfo callback) {
		AbstractWidget widget = (AbstractWidget) (Object) this;
		// `Button.Plain` is used for many buttons; only those that also implement the accessor,
		// and currently carry an offer, continue.
		if (!(this instanceof TradeOfferButtonAccess access) || access.roulettecasino$offer() == null) {
			return;
		}
		// Buttons of any other size keep their vanilla look, because the fills below are
		// hard-coded to 88×20.
		if (widget.getWidth() != 88 || widget.getHeight() != 20) {
			return;
		}
		if (!(Minecraft.getInstance().gui.screen() instanceof MerchantScreen screen)) {
			return;
		}

		boolean croupier =
			screen.getTitle().getContents() instanceof TranslatableContents translatable
				&& translatable.getKey().equals("entity.roulettecasino.villager.croupier")
			|| screen.getMenu().getOffers().stream().anyMatch(offer -> offer.getResult().is(RouletteMod.HIRING_CARD));
		if (!croupier) {
			return;
		}

		int x = widget.getX();
		int y = widget.getY();
		boolean hovered = widget.isHovered() || widget.isFocused();
		// The five fills nest inward 1 pixel at a time: outline, bevel, body, then a top highlight
		// and a bottom shadow line. Hover or focus brightens the bevel, body and highlight.
		graphics.fill(x, y, x + 88, y + 20, 0xFF16271F);                              // contour
		graphics.fill(x + 1, y + 1, x + 87, y + 19, hovered ? 0xFFFFDE7C : 0xFF9D6D31); // biseau
		graphics.fill(x + 2, y + 2, x + 86, y + 18, hovered ? 0xFF1D6849 : 0xFF184A37); // corps
		graphics.fill(x + 3, y + 3, x + 85, y + 4, hovered ? 0xFF5EA66D : 0xFF3F7E58);  // lustre
		graphics.fill(x + 3, y + 17, x + 85, y + 18, 0xFF193B2C);                       // ombre bas

		callback.cancel(); // sinon vanilla peindrait son propre rendu par-dessus.
	}
}
