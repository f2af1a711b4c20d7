/*
 * Mixin accessor for the location Identifier of RenderSetup's nested TextureBinding class, which
 * is targeted by its binary-name string.
 */
package fr.ixravio.casino.mixin;

import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.client.renderer.rendertype.RenderSetup$TextureBinding")
public interface PanelTextureBindingAccess {
    @Accessor("location")
    Identifier ixravio$location();
}
