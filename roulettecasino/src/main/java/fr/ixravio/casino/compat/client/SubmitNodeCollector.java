/*
 * Draws immediately into the buffer source given at construction rather than queueing work. Each
 * submit method takes a buffer for its render type or the font and writes vertices at once.
 * layerDone then ends the batch for one render type, so that type's submissions must come before
 * its layerDone to be flushed in that call.
 */
package fr.ixravio.casino.compat.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.ixravio.casino.BlackjackDealerModel;

import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/** Immediate-mode submit collector that draws straight into a buffer source. */
public class SubmitNodeCollector {
    private final MultiBufferSource buffers;

    public SubmitNodeCollector(MultiBufferSource buffers) { this.buffers = buffers; }

    public MultiBufferSource buffers() { return buffers; }

    /**
     * Returns this so calls can chain; the argument has no effect.
     */
    public SubmitNodeCollector order(int ignored) { return this; }

    public void submitCustomGeometry(PoseStack pose, RenderType type,
            BiConsumer<PoseStack.Pose, VertexConsumer> draw) {
        // The callback gets the current pose entry and the type's buffer, and runs before this
        // returns.
        draw.accept(pose.last(), buffers.getBuffer(type));
    }

    /** Overload without a Z offset for the backdrop. */
    public void submitTextBackground(PoseStack pose, float minX, float minY, float maxX, float maxY,
            int argb, Font.DisplayMode mode, int light) {
        submitTextBackground(pose, minX, minY, maxX, maxY, 0f, argb, mode, light);
    }

    public void submitTextBackground(PoseStack pose, float minX, float minY, float maxX, float maxY,
            float zOffset, int argb, Font.DisplayMode mode, int light) {
        // Skips fully transparent colours (alpha byte 0) and empty or inverted rectangles.
        if (argb >>> 24 == 0 || maxX <= minX || maxY <= minY) return;
        float halfWidth = (maxX - minX) / 2f, height = (maxY - minY) / 10f;
        Matrix4f matrix = new Matrix4f(pose.last().pose())
                .translate((minX + maxX) / 2f, minY + height, zOffset).scale(halfWidth, height, 1f);
        // An empty text with argb as its background colour draws only the backdrop.
        Minecraft.getInstance().font.drawInBatch(FormattedCharSequence.EMPTY, 0f, 0f, -1, false,
                matrix, this.buffers, mode, argb, light);
    }

    public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean shadow,
            Font.DisplayMode mode, int light, int color, int background, int outlineColor) {
        // The background argument goes to the font as its background colour, drawn with the text.
        Minecraft.getInstance().font.drawInBatch(text, x, y, color, shadow,
                pose.last().pose(), this.buffers, mode, background, light);
    }

    public void layerDone(RenderType type) {
        // Other buffer source kinds have no batch to end, so nothing happens for them.
        if (this.buffers instanceof MultiBufferSource.BufferSource buffered) buffered.endBatch(type);
    }

    /** Animates and renders the dealer model immediately. */
    public void submitModel(BlackjackDealerModel model, BlackjackDealerModel.State state, PoseStack pose,
            RenderType type, int light, int overlay, int outlineColor) {
        // Animation must come first so the rendered pose matches state; the colour -1 has every
        // channel full.
        model.setupAnim(state);
        model.renderToBuffer(pose, this.buffers.getBuffer(type), light, overlay, -1);
    }
}
