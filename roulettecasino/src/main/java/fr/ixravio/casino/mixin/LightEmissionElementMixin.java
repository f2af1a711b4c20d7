/*
 * Adds a per-element light emission level to BlockElement, exposed through the
 * CasinoLightEmission.Element getter and setter and read when faces are baked.
 */
package fr.ixravio.casino.mixin;

import fr.ixravio.casino.compat.client.CasinoLightEmission;

import net.minecraft.client.renderer.block.model.BlockElement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(BlockElement.class)
public abstract class LightEmissionElementMixin implements CasinoLightEmission.Element {

    /**
     * Starts at 0, meaning no emission, until the setter stores a level.
     */
    @Unique
    private int ixravio$emission;

    @Override
    public int ixravio$lightEmission() {
        return ixravio$emission;
    }

    @Override
    public void ixravio$lightEmission(int emission) {
        this.ixravio$emission = emission;
    }
}
