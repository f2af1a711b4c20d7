// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexFormat: an ordered list of vertex elements.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class VertexFormat {
    public static final VertexFormat ENTITY = new VertexFormat(VertexFormatElement.POSITION, VertexFormatElement.COLOR,
            VertexFormatElement.UV0, VertexFormatElement.UV1, VertexFormatElement.UV2, VertexFormatElement.NORMAL);
    public static final VertexFormat TEXT = new VertexFormat(VertexFormatElement.POSITION, VertexFormatElement.COLOR,
            VertexFormatElement.UV0, VertexFormatElement.UV2);
    private final List<VertexFormatElement> elements;

    public VertexFormat(VertexFormatElement... elements) { this.elements = List.of(elements); }

    public boolean contains(VertexFormatElement element) { return elements.contains(element); }

    public int getOffset(VertexFormatElement element) {
        int offset = 0;
        for (VertexFormatElement e : elements) {
            if (e.equals(element)) return offset;
            offset += e.byteSize();
        }
        return -1;
    }

    public int getVertexSize() {
        int size = 0;
        for (VertexFormatElement e : elements) size += e.byteSize();
        return size;
    }

    @Override public boolean equals(Object o) { return o instanceof VertexFormat f && f.elements.equals(elements); }

    @Override public int hashCode() { return elements.hashCode(); }
}
