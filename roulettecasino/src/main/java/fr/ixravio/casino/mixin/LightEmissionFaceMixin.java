/*
 * Adds an int to every BlockElementFace, read and written through the CasinoLightEmission.Face
 * methods by code that casts a face to that interface.
 */
package fr.ixravio.casino.mixin;

import fr.ixravio.casino.compat.client.CasinoLightEmission;

import net.minecraft.client.renderer.block.model.BlockElementFace;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

// Stores a per-face light emission level on model faces.
@Mixin(BlockElementFace.class)
public abstract class LightEmissionFaceMixin implements CasinoLightEmission.Face {
    /**
     * Holds 0 until the setter is called; no range is enforced here.
     */
    @Unique private int ixravio$emission;

    @Override public int ixravio$lightEmission() {
        return this.ixravio$emission;
    }

    @Override public void ixravio$lightEmission(int lightEmission) {
        this.ixravio$emission = lightEmission;
    }
}
