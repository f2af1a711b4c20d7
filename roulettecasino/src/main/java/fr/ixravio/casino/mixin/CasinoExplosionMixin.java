/*
 * Hooks the end of Explosion.explode so that, when f_46012_.m_5776_() is false and
 * CasinoSettings.breakable denies it, every position where CasinoMachine.at finds a machine is
 * taken out of the shadowed f_46020_ list.
 */
package fr.ixravio.casino.mixin;

import fr.ixravio.casino.CasinoMachine;
import fr.ixravio.casino.CasinoSettings;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Removes casino machine blocks from the explosion's block list unless the settings allow breaking them.
@Mixin(Explosion.class)
public abstract class CasinoExplosionMixin {
    @Shadow @Final private Level f_46012_;
    @Shadow @Final private ObjectArrayList<BlockPos> f_46020_;

    /**
     * Running at TAIL filters the list as explode has finished building it.
     */
    @Inject(method = "explode", at = @At("TAIL"))
    private void roulettecasino$keepProtectedMachines(CallbackInfo info) {
        if (!this.f_46012_.m_5776_() && !CasinoSettings.breakable(this.f_46012_)) {
            // removeIf edits the list in place; positions for which CasinoMachine.at returns null
            // stay.
            this.f_46020_.removeIf(pos -> CasinoMachine.at(this.f_46012_, pos) != null);
        }
    }
}
