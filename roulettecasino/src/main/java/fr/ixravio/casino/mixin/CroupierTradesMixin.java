/*
 * Calls CroupierOffer.keep on a villager at three points: once after its trades are updated, and
 * once before each of the interaction and trade-start methods runs. None of these injections
 * cancel anything or change a return value, so the villager's own behaviour still runs in full
 * around each keep call.
 */
package fr.ixravio.casino.mixin;

import fr.ixravio.casino.CroupierOffer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Villager.class)
public abstract class CroupierTradesMixin {
    /**
     * Injected at RETURN, so keep runs only after updateTrades has finished its own work.
     */
    @Inject(method = "updateTrades", at = @At("RETURN"))
    private void roulettecasino$keepOfferAfterUpdate(ServerLevel level, CallbackInfo ci) {
        CroupierOffer.keep((Villager) (Object) this);
    }

    /**
     * Injected at HEAD, so keep runs before the click is handled, on every call and whatever the
     * hand or eventual result.
     */
    @Inject(method = "mobInteract", at = @At("HEAD"))
    private void roulettecasino$keepOfferOnClick(net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, CallbackInfoReturnable<net.minecraft.world.InteractionResult> info) {
        CroupierOffer.keep((Villager) (Object) this);
    }

    /**
     * Also at HEAD, so keep has already run when startTrading's own code begins.
     */
    @Inject(method = "startTrading", at = @At("HEAD"))
    private void roulettecasino$keepOfferOnTrade(net.minecraft.world.entity.player.Player player, CallbackInfo info) {
        CroupierOffer.keep((Villager) (Object) this);
    }
}
