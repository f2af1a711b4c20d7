// Stand-in for Minecraft's com.mojang.blaze3d.vertex.PoseStack: a stack of position and normal matrices (JOML).
package com.mojang.blaze3d.vertex;

import com.mojang.math.Axis;
import java.util.ArrayDeque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

public class PoseStack {
    private final ArrayDeque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new Pose(new Matrix4f(), new Matrix3f())); }

    public void pushPose() { stack.push(new Pose(new Matrix4f(last().pose), new Matrix3f(last().normal))); }

    public void popPose() {
        if (stack.size() <= 1) throw new IllegalStateException("PoseStack underflow");
        stack.pop();
    }

    public Pose last() { return stack.peek(); }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }

    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }

    public void scale(float x, float y, float z) {
        Pose p = last();
        p.pose.scale(x, y, z);
        // Uniform scales keep normals (up to sign); otherwise the normal matrix takes the inverse scale.
        if (x == y && y == z) {
            if (x < 0) p.normal.scale(-1f);
        } else if (x != 0 && y != 0 && z != 0) {
            // When any axis is zero, this branch is skipped and the normal matrix stays unchanged,
            // whereas Minecraft's PoseStack divides the normal matrix by that zero.
            p.normal.scale(1f / x, 1f / y, 1f / z);
        }
    }

    public void rotate(Quaternionfc rotation) {
        last().pose.rotate(rotation);
        last().normal.rotate(rotation);
    }

    public void rotateDegrees(Axis axis, float degrees) { rotate(axis.rotationDegrees(degrees)); }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }

        public Matrix4f pose() { return pose; }

        public Matrix3f normal() { return normal; }

        public void set(Pose other) { pose.set(other.pose); normal.set(other.normal); }
    }
}
