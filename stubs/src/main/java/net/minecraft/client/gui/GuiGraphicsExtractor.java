// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor: collects one frame of GUI drawing.
// Nothing is rasterised: each call is recorded in `drawn`, at its position after the pose transform.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    /** One recorded drawing call: what it was, where (after the pose), and what it showed. */
    public record Draw(String kind, float x, float y, Object value) {}
    public final List<Draw> drawn = new ArrayList<>();
    private final GuiRenderState renderState = new GuiRenderState(); // picture-in-picture states land here
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final float partialTick;
    private int mouseX, mouseY;

    public GuiGraphicsExtractor(int mouseX, int mouseY, float partialTick) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.partialTick = partialTick;
    }

    public GuiRenderState renderState() { return renderState; } // host-internal: the frame's picture-in-picture states
    public int mouseX() { return mouseX; }
    public int mouseY() { return mouseY; }
    public DeltaTracker deltaTracker() { return runsNormally -> partialTick; }
    public Matrix3x2fStack pose() { return pose; }

    /** Runs the drawing with the mouse far away, so nothing shows hovered. */
    public void extractWithoutMouse(Runnable drawing) {
        int x = mouseX, y = mouseY;
        mouseX = mouseY = -100_000;
        try { drawing.run(); } finally { mouseX = x; mouseY = y; }
    }

    private void record(String kind, float x, float y, Object value) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        drawn.add(new Draw(kind, at.x, at.y, value));
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        record("fill", Math.min(x0, x1), Math.min(y0, y1), new int[] {Math.abs(x1 - x0), Math.abs(y1 - y0), argb});
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) { record("text", x, y, text); }
    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) { record("text", x, y, text.getString()); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) { record("text", x, y, Font.string(text)); }

    public void blit(GuiPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        // Records only the texture and position; the pipeline, UV, size and texture size are
        // ignored, where the game draws that region.
        record("blit", x, y, texture);
    }

    public void blit(GuiPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        record("blit", x, y, texture);
    }

    public void item(ItemStack stack, int x, int y) { if (!stack.isEmpty()) record("item", x, y, stack); }
    public void fakeItem(ItemStack stack, int x, int y) { if (!stack.isEmpty()) record("item", x, y, stack); }
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        itemDecorations(font, stack, x, y, stack.getCount() == 1 ? null : String.valueOf(stack.getCount()));
    }
    public void itemDecorations(Font font, ItemStack stack, int x, int y, String count) {
        // Only the count text is recorded; the game also draws the durability bar and cooldown
        // overlay.
        if (!stack.isEmpty() && count != null) record("text", x + 17 - font.width(count), y + 9, count);
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) { tooltip(List.of(text.getString()), x, y); }
    /**
     * Records only the hover name, not the full item tooltip the game shows.
     */
    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) { tooltip(List.of(stack.getHoverName().getString()), x, y); }
    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) { setTooltipForNextFrame(lines, x, y); }
    public void setTooltipForNextFrame(List<FormattedCharSequence> lines, int x, int y) {
        tooltip(lines.stream().map(Font::string).toList(), x, y);
    }

    /**
     * Each call adds a tooltip, whereas the game keeps one deferred tooltip per frame, a later
     * call replacing an earlier one.
     */
    private void tooltip(List<String> lines, int x, int y) { drawn.add(new Draw("tooltip", x, y, lines)); }

    /** Later drawing goes on a layer above everything drawn so far. */
    public void nextStratum() { drawn.add(new Draw("stratum", 0, 0, null)); }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        record("scissor", x0, y0, new int[] {x1 - x0, y1 - y0});
    }

    public void disableScissor() { drawn.add(new Draw("scissor_end", 0, 0, null)); }
}
