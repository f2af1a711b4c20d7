// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlas: hands out one grid cell per sprite name.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public final class TextureAtlas {
    public static final Identifier LOCATION_BLOCKS = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");
    public static final Identifier LOCATION_ITEMS = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/items.png");
    private static final int CELLS = 64; // cells per side of the square atlas
    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new LinkedHashMap<>();

    public TextureAtlas(Identifier location) { this.location = location; }

    public Identifier location() { return location; }

    public synchronized TextureAtlasSprite getSprite(Identifier name) {
        // Unknown names get the next free 1/64 cell, wrapping after 4096, where Minecraft returns
        // its missing sprite.
        return sprites.computeIfAbsent(name, n -> {
            int i = sprites.size() % (CELLS * CELLS);
            float u = (i % CELLS) / (float) CELLS, v = (i / CELLS) / (float) CELLS, s = 1f / CELLS;
            return new TextureAtlasSprite(location, new SpriteContents(n, 16, 16), u, u + s, v, v + s);
        });
    }
}
