// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.CubeListBuilder: collects the boxes of one part.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;

public final class CubeListBuilder {
    private record Box(int u, int v, float x, float y, float z, float w, float h, float d, CubeDeformation grow) {}

    private final List<Box> boxes = new ArrayList<>();
    private int u, v;

    public static CubeListBuilder create() { return new CubeListBuilder(); }

    public CubeListBuilder texOffs(int u, int v) { this.u = u; this.v = v; return this; }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) {
        return addBox(x, y, z, w, h, d, new CubeDeformation(0));
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        boxes.add(new Box(u, v, x, y, z, w, h, d, grow));
        return this;
    }

    List<ModelPart.Cube> bake(int texW, int texH) {
        List<ModelPart.Cube> cubes = new ArrayList<>();
        for (Box b : boxes) {
            CubeDeformation g = b.grow();
            cubes.add(new ModelPart.Cube(b.x() - g.growX(), b.y() - g.growY(), b.z() - g.growZ(),
                    b.x() + b.w() + g.growX(), b.y() + b.h() + g.growY(), b.z() + b.d() + g.growZ(),
                    b.u(), b.v(), b.w(), b.h(), b.d(), texW, texH));
        }
        return cubes;
    }
}
