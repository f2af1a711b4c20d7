/*
 * Marks quads of this mod's models as light-emitting by writing a packed light value into each
 * vertex's light slot, and detects that mark. A model or sprite belongs here when its namespace is
 * one of three fixed ones. Nothing is stored: bake edits the quad's vertex array in place, and
 * glows reads it back.
 */
package fr.ixravio.casino.compat.client;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** Light emission written into packed quad vertices. */
public final class CasinoLightEmission {
    /**
     * Ints per vertex in the packed quad array; LIGHT is the light slot's index within one vertex.
     */
    private static final int VERTEX_SIZE = 8;
    private static final int LIGHT = 6;

    public static boolean ours(ResourceLocation model) {
        String namespace = model.getNamespace();
        return namespace.equals("roulettecasino") || namespace.equals("casinodeco")
                || namespace.equals("casinosound");
    }

    public static boolean ours(TextureAtlasSprite sprite) { return ours(sprite.contents().name()); }

    /** Write the packed light value for the given level into every quad vertex. */
    public static void bake(BakedQuad quad, int level) {
        int[] vertices = quad.getVertices();
        // The same level is used for block and sky light, so level 15 packs to 0x00F000F0.
        int light = LightTexture.pack(level, level);
        // Every quad is treated as four vertices, so the array needs at least 4 * 8 ints.
        for (int vertex = 0; vertex < 4; vertex++) vertices[vertex * VERTEX_SIZE + LIGHT] = light;
    }

    public static boolean glows(BakedModel model) {
        // Fixed seed, so models that pick quads at random give the same answer each call.
        RandomSource random = RandomSource.create(42L);
        for (Direction side : Direction.values()) if (glows(model.getQuads(null, side, random))) return true;
        return glows(model.getQuads(null, null, random));
    }

    private static boolean glows(Iterable<BakedQuad> quads) {
        // Only the first vertex's light slot is checked; any non-zero value counts as glowing.
        for (BakedQuad quad : quads) if (quad.getVertices()[LIGHT] != 0) return true;
        return false;
    }
    private CasinoLightEmission() {}

    /**
     * A get and set pair for an int light-emission value.
     */
    public interface Element {
        int ixravio$lightEmission();
        void ixravio$lightEmission(int value);
    }
}
