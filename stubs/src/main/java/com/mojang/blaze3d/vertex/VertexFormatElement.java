// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexFormatElement: one named vertex attribute and its byte size.
package com.mojang.blaze3d.vertex;

public record VertexFormatElement(String name, int byteSize) {
    public static final VertexFormatElement POSITION = new VertexFormatElement("Position", 12);
    public static final VertexFormatElement COLOR = new VertexFormatElement("Color", 4);
    public static final VertexFormatElement UV0 = new VertexFormatElement("UV0", 8);
    public static final VertexFormatElement UV1 = new VertexFormatElement("UV1", 4);
    public static final VertexFormatElement UV2 = new VertexFormatElement("UV2", 4);
    public static final VertexFormatElement NORMAL = new VertexFormatElement("Normal", 4);
}
