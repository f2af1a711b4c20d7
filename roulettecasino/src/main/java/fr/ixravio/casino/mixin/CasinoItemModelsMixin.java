/*
 * Replaces the model that ItemRenderer.render receives with a casino model looked up for the
 * stack, before render uses it. GUI rendering and clients that report external item definitions
 * keep the model they were given. Otherwise CasinoItemModels.baked is asked for a replacement from
 * the client's model manager.
 */
package fr.ixravio.casino.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.ixravio.casino.compat.client.CasinoItemModels;
import fr.ixravio.casino.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Swaps in the casino display model for items rendered outside the GUI, unless
 * external item definitions are available on the client.
 */
@Mixin(ItemRenderer.class)
public abstract class CasinoItemModelsMixin {

    /**
     * Runs at the head of render with argsOnly, so the returned value replaces the BakedModel
     * argument for the rest of the call; the trailing parameters mirror render's signature.
     */
    @ModifyVariable(method = "render", at = @At("HEAD"), argsOnly = true)
    private BakedModel ixravio$displayModel(BakedModel original, ItemStack stack,
            ItemDisplayContext context, boolean leftHand, PoseStack poses,
            MultiBufferSource buffers, int light, int overlay, BakedModel model) {
        if (context == ItemDisplayContext.GUI
                || Services.client().hasExternalItemDefinitions()) {
            return original;
        }
        BakedModel held = CasinoItemModels.baked(Minecraft.getInstance().getModelManager(), stack);
        // A null lookup falls back to the model render was called with, so stacks without a casino
        // model render as usual.
        return held == null ? original : held;
    }
}
