/*
 * Finds the candle flame positions in a guide scene and draws a textured, full-bright card at each
 * one. positions runs the chandelier and wall sconce animate code through a sink that keeps only
 * flame calls. draw takes that list each frame, rotates every card by the scene's negated yaw and
 * its pitch, and scales it with a small sine flicker.
 */
package fr.ixravio.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fr.ixravio.casinodeco.CasinoChandelierBlock;
import fr.ixravio.casinodeco.CasinoWallSconceBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Flame cards drawn for the candles of guide scenes. */
public final class GuideFlames {
    private GuideFlames() {
    }

    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("minecraft", "textures/particle/flame.png");

    public record Flame(double x, double y, double z) {
    }

    /**
     * Collects flame positions from the same animation code the world blocks use; smoke and
     * crackle are ignored.
     */
    public static List<Flame> positions(List<GuideScene.Placed> blocks) {
        var result = new ArrayList<Flame>();
        var sink = new CasinoChandelierBlock.FlameSink() {
            @Override public void smoke(double x, double y, double z) {
            }

            @Override public void crackle(double x, double y, double z, float gain, float pitch) {
            }

            @Override public void flame(double x, double y, double z) {
                result.add(new Flame(x, y, z));
            }
        };
        // Fixed seed keeps the positions deterministic.
        var random = RandomSource.create(0L);
        for (var placed : blocks) {
            BlockState state = placed.state();
            var position = new BlockPos(placed.x(), placed.y(), placed.z());
            // Blocks that are neither chandeliers nor wall sconces add no flames.
            if (state.getBlock() instanceof CasinoChandelierBlock) {
                CasinoChandelierBlock.animate(state.getValue(CasinoChandelierBlock.PART), position, random, sink);
            } else if (state.getBlock() instanceof CasinoWallSconceBlock) {
                CasinoWallSconceBlock.animate(state, position, random, sink);
            }
        }
        // List.copyOf returns an unmodifiable list.
        return List.copyOf(result);
    }

    /** Submits the full-bright cards in the guide coordinate system, with deterministic flicker. */
    public static void draw(List<Flame> flames, float age, float yaw, float pitch, PoseStack pose, SubmitNodeCollector output) {
        int index = 0;
        for (var flame : flames) {
            pose.pushPose();
            pose.translate(flame.x(), flame.y(), flame.z());
            pose.rotate(Axis.YP.rotationDegrees(-yaw));
            pose.rotate(Axis.XP.rotationDegrees(pitch));
            // The scale stays between 0.90 and 1.00. Adding index offsets each flame's phase so
            // neighbours don't pulse together; the first flame at age 0 gets sin(0) = 0, so a
            // scale of 0.95.
            float scale = 0.95f + 0.05f * (float) Math.sin(age * 0.7f + index++);
            pose.scale(scale, scale, scale);
            // The quad is written twice, the second time with reversed winding, so the card shows
            // from both sides. It spans 0.11 wide and from -0.04 to 0.12 high, and v = 1 at the
            // bottom keeps the texture upright.
            output.submitCustomGeometry(pose, RenderTypes.text(TEXTURE), (last, vertices) -> {
                vertex(vertices, last, -0.055f, -0.04f, 0f, 1f);
                vertex(vertices, last, 0.055f, -0.04f, 1f, 1f);
                vertex(vertices, last, 0.055f, 0.12f, 1f, 0f);
                vertex(vertices, last, -0.055f, 0.12f, 0f, 0f);
                vertex(vertices, last, -0.055f, 0.12f, 0f, 0f);
                vertex(vertices, last, 0.055f, 0.12f, 1f, 0f);
                vertex(vertices, last, 0.055f, -0.04f, 1f, 1f);
                vertex(vertices, last, -0.055f, -0.04f, 0f, 1f);
            });
            pose.popPose();
        }
    }

    private static void vertex(VertexConsumer vertices, PoseStack.Pose last, float x, float y, float u, float v) {
        // White vertex color with light 0xF000F0, the full-bright value also used by
        // GuideBlockModels.
        vertices.addVertex(last, x, y, 0.0F).setColor(0xFFFFFFFF).setUv(u, v).setLight(0xF000F0);
    }
}
