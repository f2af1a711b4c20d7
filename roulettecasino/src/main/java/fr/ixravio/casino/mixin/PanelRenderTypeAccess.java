/*
 * Mixin accessor that reads a RenderType's state field, yielding the RenderSetup that
 * PanelRenderSetupAccess can then open.
 */
package fr.ixravio.casino.mixin;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.class)
public interface PanelRenderTypeAccess {
    @Accessor("state")
    RenderSetup ixravio$state();
}
