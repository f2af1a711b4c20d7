// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelPart: a posed tree of boxes with named children.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ModelPart {
    public float x, y, z, xRot, yRot, zRot;
    public float xScale = 1, yScale = 1, zScale = 1;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) { this.cubes = cubes; this.children = children; }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public void setPos(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

    public void setRotation(float xRot, float yRot, float zRot) { this.xRot = xRot; this.yRot = yRot; this.zRot = zRot; }

    public void setInitialPose(PartPose pose) { this.initialPose = pose; }

    public void resetPose() {
        PartPose p = initialPose;
        setPos(p.x(), p.y(), p.z());
        setRotation(p.xRot(), p.yRot(), p.zRot());
        xScale = yScale = zScale = 1;
    }

    // This part followed by all its descendants, depth first.
    public List<ModelPart> getAllParts() {
        List<ModelPart> all = new ArrayList<>();
        all.add(this);
        for (ModelPart child : children.values()) all.addAll(child.getAllParts());
        return all;
    }

    // Moves the pose to this part: pixel offset, then Z-Y-X rotation, then scale.
    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16f, y / 16f, z / 16f);
        if (xRot != 0 || yRot != 0 || zRot != 0) pose.rotate(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1 || yScale != 1 || zScale != 1) pose.scale(xScale, yScale, zScale);
    }

    public void render(PoseStack pose, VertexConsumer vertices, int light, int overlay, int color) {
        if (!visible) return;
        pose.pushPose();
        translateAndRotate(pose);
        for (Cube cube : cubes) cube.emit(pose.last(), vertices, light, overlay, color);
        for (ModelPart child : children.values()) child.render(pose, vertices, light, overlay, color);
        pose.popPose();
    }

    // One box in pixels, already grown by its deformation; UVs follow the usual box unwrap from texOffs.
    public record Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
            float u, float v, float w, float h, float d, float texW, float texH) {
        private static final int[][] FACES = { // corner indices (bit 0 x, bit 1 y, bit 2 z) and normal
            {1, 0, 4, 5, 0, -1, 0}, {2, 3, 7, 6, 0, 1, 0}, {0, 1, 3, 2, 0, 0, -1},
            {5, 4, 6, 7, 0, 0, 1}, {4, 0, 2, 6, -1, 0, 0}, {1, 5, 7, 3, 1, 0, 0}};

        void emit(PoseStack.Pose pose, VertexConsumer out, int light, int overlay, int color) {
            float[][] uv = { // u0, v0, u1, v1 per face, in texels
                {u + d, v, u + d + w, v + d}, {u + d + w, v, u + d + w + w, v + d}, {u + d, v + d, u + d + w, v + d + h},
                {u + d + w + d, v + d, u + d + w + d + w, v + d + h}, {u, v + d, u + d, v + d + h}, {u + d + w, v + d, u + d + w + d, v + d + h}};
            for (int f = 0; f < 6; f++) {
                int[] face = FACES[f];
                for (int k = 0; k < 4; k++) {
                    int c = face[k];
                    Vector3f p = new Vector3f((c & 1) == 0 ? minX : maxX, (c & 2) == 0 ? minY : maxY, (c & 4) == 0 ? minZ : maxZ).div(16f);
                    float cu = (k == 0 || k == 3) ? uv[f][0] : uv[f][2], cv = k < 2 ? uv[f][1] : uv[f][3];
                    out.addVertex(pose, p.x, p.y, p.z).setColor(color).setUv(cu / texW, cv / texH)
                            .setOverlay(overlay).setLight(light).setNormal(pose, face[4], face[5], face[6]);
                }
            }
        }
    }
}
