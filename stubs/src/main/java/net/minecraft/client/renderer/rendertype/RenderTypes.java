// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderTypes: texture-keyed render types, one instance per key.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();

    private RenderTypes() {}

    /**
     * Each type here holds only its name, vertex format and one Sampler0 texture, while
     * Minecraft's also carry shader, blending, depth and other pipeline state.
     */
    private static RenderType of(String name, VertexFormat format, Identifier texture) {
        return CACHE.computeIfAbsent(name + ":" + texture, k -> new RenderType(name, format,
                new RenderSetup(Map.of("Sampler0", new RenderSetup.TextureBinding(texture)))));
    }

    public static RenderType entityCutout(Identifier texture) { return of("entity_cutout", VertexFormat.ENTITY, texture); }

    public static RenderType entityTranslucent(Identifier texture) { return of("entity_translucent", VertexFormat.ENTITY, texture); }

    public static RenderType text(Identifier texture) { return of("text", VertexFormat.TEXT, texture); }

    public static RenderType itemTranslucent(Identifier texture) { return of("item_translucent", VertexFormat.ENTITY, texture); }

    public static RenderType itemTranslucentGlint(Identifier texture) { return of("item_translucent_glint", VertexFormat.ENTITY, texture); }

    public static RenderType itemTranslucentGlintSpecial(Identifier texture) { return of("item_translucent_glint_special", VertexFormat.ENTITY, texture); }
}
