/*
 * Reads the private `offer` field of `MerchantScreen.TradeOfferButton` so that other code can tell
 * trade buttons apart from other buttons.
 */
package fr.ixravio.casino.mixin;

import net.minecraft.world.item.trading.MerchantOffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Accès à l'offre d'un bouton de trade de l'écran marchand (pour styliser le croupier). */
@Mixin(targets = "net.minecraft.client.gui.screens.inventory.MerchantScreen$TradeOfferButton")
public interface TradeOfferButtonAccess {

	@Accessor("offer")
	MerchantOffer roulettecasino$offer();
}
