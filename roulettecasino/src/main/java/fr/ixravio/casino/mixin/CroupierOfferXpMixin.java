/*
 * Raises the experience a merchant offer reports to at least 2 whenever the offer's result is a
 * hiring card, by rewriting getXp's return value after the original method has computed it.
 */
package fr.ixravio.casino.mixin;

import fr.ixravio.casino.RouletteMod;

import net.minecraft.world.item.trading.MerchantOffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MerchantOffer.class)
public abstract class CroupierOfferXpMixin {
    @Inject(method = "getXp", at = @At("RETURN"), cancellable = true)
    private void roulettecasino$upgradeSavedOffer(CallbackInfoReturnable<Integer> info) {
        MerchantOffer offer = (MerchantOffer) (Object) this;
        // Values of 2 or more pass through unchanged; a hiring-card offer returning 0 or 1 is
        // reported as 2.
        if (info.getReturnValue() < 2 && offer.getResult().is(RouletteMod.HIRING_CARD)) {
            info.setReturnValue(2);
        }
    }
}
