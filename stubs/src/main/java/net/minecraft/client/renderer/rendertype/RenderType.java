// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderType: a named draw setup with a vertex format.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.vertex.VertexFormat;

public class RenderType {
    private final String name;
    private final VertexFormat format;
    // Read by the mod's accessor mixin (field name "state").
    private final RenderSetup state;

    RenderType(String name, VertexFormat format, RenderSetup state) { this.name = name; this.format = format; this.state = state; }

    public VertexFormat format() { return format; }

    @Override public String toString() { return name + state; }
}
