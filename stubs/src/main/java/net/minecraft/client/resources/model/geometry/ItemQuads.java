// Stand-in for Minecraft's net.minecraft.client.resources.model.geometry.ItemQuads: an item model's quads, all and by blend kind.
package net.minecraft.client.resources.model.geometry;

import java.util.List;

public record ItemQuads(List<BakedQuad> all, List<BakedQuad> opaque, List<BakedQuad> translucent) {}
