/*
 * Mixin accessor that reads RenderSetup's textures field as a map whose values are typed with a
 * wildcard.
 */
package fr.ixravio.casino.mixin;

import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderSetup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderSetup.class)
public interface PanelRenderSetupAccess {
    @Accessor("textures")
    Map<String, ?> ixravio$textures();
}
