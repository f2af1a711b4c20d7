// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderSetup: the textures a render type samples.
package net.minecraft.client.renderer.rendertype;

import java.util.Map;
import net.minecraft.resources.Identifier;

public final class RenderSetup {
    // Read by the mod's accessor mixin (field name "textures"), keyed by sampler name.
    private final Map<String, TextureBinding> textures;

    RenderSetup(Map<String, TextureBinding> textures) { this.textures = textures; }

    public static final class TextureBinding {
        // Read by the mod's accessor mixin (field name "location").
        private final Identifier location;

        TextureBinding(Identifier location) { this.location = location; }

        @Override public String toString() { return String.valueOf(location); }
    }

    @Override public String toString() { return textures.toString(); }
}
