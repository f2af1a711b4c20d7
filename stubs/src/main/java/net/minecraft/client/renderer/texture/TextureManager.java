// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: textures registered by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) { textures.put(id, texture); }

    /**
     * An unregistered id gives null here, whereas Minecraft loads and registers it.
     */
    public AbstractTexture getTexture(Identifier id) { return textures.get(id); }
}
