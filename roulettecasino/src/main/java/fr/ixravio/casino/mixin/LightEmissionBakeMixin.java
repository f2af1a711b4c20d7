/*
 * After BlockModel.bakeFace builds a quad, applies the light emission level stored on its source
 * element to that quad. The level is read through the CasinoLightEmission.Element interface that
 * LightEmissionElementMixin adds to BlockElement. Baking only happens when the level is positive
 * and CasinoLightEmission.ours accepts the sprite, so other faces are returned untouched.
 */
package fr.ixravio.casino.mixin;

import fr.ixravio.casino.compat.client.CasinoLightEmission;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockElement;
import net.minecraft.client.renderer.block.model.BlockElementFace;
import net.minecraft.client.renderer.block.model.BlockModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Bakery: face emissivity when it comes from a texture of the addon. */
@Mixin(BlockModel.class)
public abstract class LightEmissionBakeMixin {

    /**
     * Injecting at RETURN gives access to the finished quad through getReturnValue; the quad is
     * changed in place by CasinoLightEmission.bake rather than replaced.
     */
    @Inject(method = "bakeFace", at = @At("RETURN"))
    private static void ixravio$lightEmission(
            BlockElement element, BlockElementFace face, TextureAtlasSprite sprite,
            Direction direction, ModelState state, CallbackInfoReturnable<BakedQuad> result) {
        // The cast holds because the element mixin makes every BlockElement implement the
        // interface; an element never given a level reads 0 and is skipped.
        int level = ((CasinoLightEmission.Element) element).ixravio$lightEmission();
        if (level > 0 && CasinoLightEmission.ours(sprite)) {
            CasinoLightEmission.bake(result.getReturnValue(), level);
        }
    }
}
