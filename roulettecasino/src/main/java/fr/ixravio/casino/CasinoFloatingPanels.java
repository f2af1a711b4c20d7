/*
 * Draws the floating panels that hover over casino machines. It works out which player head a
 * panel should show, then sends text, progress bars, framed backgrounds, tiled felt and skin faces
 * to a SubmitNodeCollector as custom quads. Each drawing helper pushes and pops the PoseStack it
 * is given, and steps z forward so that later layers sit in front of earlier ones. background()
 * turns marker colors from CasinoPanelStyle into the frame, felt or flat painters, and all of
 * these end in picture() or felt(). faded() uses the camera to decide whether a panel's output
 * passes through a DerbyPanelItems wrapper with reduced opacity.
 */
package fr.ixravio.casino;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.UUID;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CasinoFloatingPanels {
    private static final int LIGHT = 15728880;
    private static final Identifier FELT =
            Identifier.fromNamespaceAndPath("roulettecasino", "textures/gui/floating_felt.png");

    /**
     * Display name and skin texture used for the small head drawn next to a panel badge.
     */
    public record PlayerHead(String name, Identifier skin) {}

    private CasinoFloatingPanels() {}

    /**
     * Returns null when there is no player to show, meaning the resolved display id is empty.
     * Entities that are not a CasinoConfiguredMachine start from CasinoPlayerDisplay.EMPTY. The id
     * must be a UUID string, because UUID.fromString throws IllegalArgumentException on any other
     * non-empty text. The skin comes from CasinoLobbyPortrait.skin, which falls back to the
     * default skin for that UUID.
     */
    static PlayerHead player(BlockEntity entity) {
        CasinoPlayerDisplay panel = entity instanceof CasinoConfiguredMachine table ? table.panelPlayer()
                : CasinoPlayerDisplay.EMPTY;
        // A solo derby shows its first lobby member.
        if (entity instanceof DuckDerbyBlockEntity derby && !derby.groupSession()) {
            List<DerbyLobby.Member> members = derby.members();
            if (!members.isEmpty()) {
                DerbyLobby.Member bettor = members.get(0);
                panel = new CasinoPlayerDisplay(bettor.id().toString(), bettor.name());
            }
        }
        if (panel.id().isEmpty()) {
            return null;
        }
        UUID id = UUID.fromString(panel.id());
        return new PlayerHead(panel.name(),
                CasinoLobbyPortrait.skin(Minecraft.getInstance(), id));
    }

    /**
     * Draws the translated seconds label 34 units above top, then a bar from top-15 to top-10.
     * progress is the filled fraction of the track, and 0 or less draws no fill. The width
     * function measures the label, so the caller decides which font metrics apply.
     */
    static void countdown(PoseStack pose, SubmitNodeCollector out, int top, int seconds,
            float progress, ToIntFunction<FormattedCharSequence> width) {
        FormattedCharSequence line = Component.translatable("gui.roulettecasino.derby.countdown", seconds).getVisualOrderText();
        int textWidth = width.applyAsInt(line);
        // Scale the text to fit within 220 units, at most 1.5 times its size.
        float scale = Math.min(1.5F, 220.0F / Math.max(1, textWidth));
        // Example: a 200-wide label gives scale min(1.5, 1.1) = 1.1 and a bar of max(100, 228) =
        // 228. A 40-wide label gets scale 1.5 and only needs 68, so the bar stays at its 100
        // minimum.
        float barWidth = Math.max(100.0F, textWidth * scale + 8.0F);

        pose.pushPose();
        pose.translate(0.0F, top - 34, 4.0F);
        pose.scale(scale, scale, scale);
        // The text starts at -textWidth/2 in unscaled units, so scaling about the origin keeps it
        // centered.
        out.submitText(pose, -textWidth / 2.0F, 0.0F, line, true,
                Font.DisplayMode.NORMAL, LIGHT, 0xFFF9ECC1, 0, 0);
        pose.popPose();

        // Progress bar: frame, felt track, then the fill.
        pose.pushPose();
        // Each layer steps forward in z so the track covers the frame (which frame() itself
        // pushes up to 1.05 forward) and the fill covers the track.
        pose.translate(0.0F, 0.0F, 4.0F);
        background(out, pose, -barWidth / 2.0F, top - 15, barWidth / 2.0F, top - 10, CasinoPanelStyle.FRAME);
        pose.translate(0.0F, 0.0F, 2.0F);
        background(out, pose, -barWidth / 2.0F + 1.0F, top - 14, barWidth / 2.0F - 1.0F, top - 11, CasinoPanelStyle.INSIDE);
        pose.translate(0.0F, 0.0F, 1.0F);
        if (progress > 0.0F) {
            // Example: with a 100-wide bar and progress 0.5, the fill runs from -49 to -49 + 98 ×
            // 0.5 = 0, which is half of the track inside the 1-unit frame inset.
            float fillRight = -barWidth / 2.0F + 1.0F
                    + (barWidth - 2.0F) * progress;
            background(out, pose, -barWidth / 2.0F + 1.0F, top - 14, fillRight, top - 11, 0xFFF2C65C);
        }
        pose.popPose();
    }

    /**
     * Moves the panel center into camera space and passes its x, its y and its negated z, plus
     * half extents padded by 3, to DerbyPanelFocus.opacity. The vertical padding grows to 22 when
     * the panel has a player row, so the head badge counts as part of the panel.
     */
    static SubmitNodeCollector faded(SubmitNodeCollector out, CasinoNamedRenderState state,
            CameraRenderState camera, double imageX, double imageY, double imageZ,
            int width, int height, float scale) {
        Vector3f panelCenter = new Vector3f(
                (float) (state.panelPos.getX() + imageX - camera.pos.x),
                (float) (state.panelPos.getY() + imageY - camera.pos.y),
                (float) (state.panelPos.getZ() + imageZ - camera.pos.z));
        // The conjugate of the unit camera rotation is its inverse, so this turns the world-space
        // offset into the camera's own axes.
        panelCenter.rotate(new Quaternionf(camera.orientation).conjugate());
        float opacity = DerbyPanelFocus.opacity(panelCenter.x, panelCenter.y, -panelCenter.z,
                (width / 2.0 + 3.0) * scale,
                (height / 2.0 + (state.panelPlayer == null ? 3 : 22)) * scale);
        // Values at or above 0.9999 count as fully opaque and return the original collector
        // unwrapped.
        return opacity >= 0.9999F ? out : new DerbyPanelItems(out, opacity);
    }

    /**
     * Passes an empty fallback, so nothing is drawn unless the state carries a panel player.
     */
    static void badge(CasinoNamedRenderState state, PoseStack pose, SubmitNodeCollector out, int y, int maxWidth) {
        badge(state, pose, out, y, maxWidth, "");
    }

    /**
     * Centers the head and the name together on x = 0. Example: maxWidth 100 with a head clips the
     * name to 76 units. If the name is 60 wide, x is -(60+18)/2 = -39, the 12-unit face sits at
     * -39 and the text starts at -21. With no player, faceSize is 0 and head() returns at once.
     */
    static void badge(CasinoNamedRenderState state, PoseStack pose, SubmitNodeCollector out, int y, int maxWidth,
            String fallbackName) {
        String rawName = state.panelPlayer == null ? fallbackName : state.panelPlayer.name();
        if (rawName.isEmpty()) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        int faceSize = state.panelPlayer == null ? 0 : 18;
        String name = font.plainSubstrByWidth(rawName, Math.max(1, maxWidth - faceSize - 6));
        float x = -(font.width(name) + faceSize) / 2.0F;
        pose.pushPose();
        pose.translate(0.0F, 0.0F, 2.0F);
        head(state.panelPlayer, pose, out, x, y - 18, 12.0F);
        out.submitText(pose, x + faceSize, y - 16, Component.literal(name).getVisualOrderText(),
                true, Font.DisplayMode.NORMAL, LIGHT, 0xFFF3E7CB, 0, 0);
        pose.popPose();
    }

    /**
     * Draws a size-by-size square twice from a standard 64×64 skin. Pass 0 uses the face at texels
     * (8,8) to (16,16), which is UV 0.125 to 0.25. Pass 1 uses the hat overlay at (40,8), which is
     * UV 0.625 to 0.75.
     */
    static void head(PlayerHead player, PoseStack pose, SubmitNodeCollector out,
            float x, float y, float size) {
        if (player == null) {
            return;
        }
        pose.pushPose();
        pose.translate(0.0F, 0.0F, 1.0F);
        // Face first, then the hat layer slightly in front.
        for (int pass = 0; pass < 2; pass++) {
            float u0 = (pass == 0 ? 8.0F : 40.0F) / 64.0F;
            float v0 = 8.0F / 64.0F;
            float u1 = u0 + 8.0F / 64.0F;
            float v1 = v0 + 8.0F / 64.0F;
            picture(out, pose, player.skin(), x, y, x + size, y + size,
                    u0, v0, u1, v1, 0xFFFFFFFF);
            // This 0.05 step is what puts the hat layer in front of the face.
            pose.translate(0.0F, 0.0F, 0.05F);
        }
        pose.popPose();
    }

    static void background(SubmitNodeCollector out, PoseStack pose, float left, float top,
            float right, float bottom, int color) {
        background(out, pose, left, top, right, bottom, color, 1.0F);
    }

    /**
     * A color equal to a CasinoPanelStyle marker picks a textured painter, and any other color
     * becomes a flat tinted rect. INSIDE tiles felt from texel (0,0), ROW from (32,0) and HEADER
     * from (0,32). HEADER_EDGE fills only the bottom 1-unit strip. An opacity below 0.9999 wraps
     * the collector for every branch.
     */
    static void background(SubmitNodeCollector out, PoseStack pose, float left, float top,
            float right, float bottom, int color, float opacity) {
        SubmitNodeCollector target = opacity >= 0.9999F ? out
                : new DerbyPanelItems(out, opacity);
        // Some colors act as markers for textured styles.
        if (color == CasinoPanelStyle.FRAME) {
            frame(target, pose, left, top, right, bottom);
        } else if (color == CasinoPanelStyle.INSIDE) {
            felt(target, pose, left, top, right, bottom, 0, 0);
        } else if (color == CasinoPanelStyle.HEADER_EDGE) {
            rect(target, pose, left, bottom - 1.0F, right, bottom, 0xFFB38A45);
        } else if (color == CasinoPanelStyle.HEADER || color == CasinoPanelStyle.ROW) {
            felt(target, pose, left, top, right, bottom,
                    color == CasinoPanelStyle.ROW ? 32 : 0, color == CasinoPanelStyle.HEADER ? 32 : 0);
        } else {
            rect(target, pose, left, top, right, bottom, color);
        }
    }

    /**
     * Builds three nested 1-unit rings, each inset one unit, in dark, light and dark brown. Each
     * strip is 1.06 thick, so neighbouring strips overlap by 0.06. The side strips run from t+1 to
     * b-1 between the top and bottom strips.
     */
    private static void frame(SubmitNodeCollector out, PoseStack pose,
            float left, float top, float right, float bottom) {
        pose.pushPose();
        // The base sits 1.02 forward, and the corner studs add 0.03, so the frame reaches 1.05 in
        // total.
        pose.translate(0.0F, 0.0F, 1.02F);
        int[] colors = {0xFF6E4D26, 0xFFD5B475, 0xFF72592F};
        for (int step = 0; step < 3; step++) {
            float l = left + step;
            float t = top + step;
            float r = right - step;
            float b = bottom - step;
            rect(out, pose, l, t, r, t + 1.06F, colors[step]);
            rect(out, pose, l, b - 1.06F, r, b, colors[step]);
            rect(out, pose, l, t + 1.0F, l + 1.06F, b - 1.0F, colors[step]);
            rect(out, pose, r - 1.06F, t + 1.0F, r, b - 1.0F, colors[step]);
        }
        // A thin highlight along the top edge, inset 4 units from each side.
        rect(out, pose, left + 4.0F, top + 1.0F, right - 4.0F, top + 2.0F, 0xFFF6D98E);
        pose.translate(0.0F, 0.0F, 0.03F);
        // Four 2×2 studs, one per corner, at left+1 and right-3 on x and at top+1 and bottom-3 on
        // y.
        for (float x : new float[] {left + 1.0F, right - 3.0F}) {
            for (float y : new float[] {top + 1.0F, bottom - 3.0F}) {
                rect(out, pose, x, y, x + 2.0F, y + 2.0F, 0xFFEAD08A);
            }
        }
        pose.popPose();
    }

    // Tile instead of scaling, so the fabric keeps its true grain in any size.
    private static void felt(SubmitNodeCollector out, PoseStack pose,
            float left, float top, float right, float bottom, int textureX, int textureY) {
        // Cuts the area into 32-unit cells from the top-left. Each cell maps one texel per unit of
        // a 64-wide texture, starting at (textureX, textureY). Cells on the right or bottom edge
        // are cropped, and their UV shrinks with them. Example: a 70-wide area gives cells of 32,
        // 32 and 6, and the last cell's u runs from textureX/64 to (textureX+6)/64. An area with
        // left ≥ right or top ≥ bottom emits no quads.
        out.submitCustomGeometry(pose, RenderTypes.text(FELT),
                (last, consumer) -> {
                    for (float y = top; y < bottom; y += 32.0F) {
                        for (float x = left; x < right; x += 32.0F) {
                            float drawRight = Math.min(x + 32.0F, right);
                            float drawBottom = Math.min(y + 32.0F, bottom);
                            float u0 = textureX / 64.0F;
                            float v0 = textureY / 64.0F;
                            float u1 = (textureX + drawRight - x) / 64.0F;
                            float v1 = (textureY + drawBottom - y) / 64.0F;
                            consumer.addVertex(last, x, y, 0.0F)
                                    .setColor(0xFFFFFFFF).setUv(u0, v0).setLight(LIGHT);
                            consumer.addVertex(last, x, drawBottom, 0.0F)
                                    .setColor(0xFFFFFFFF).setUv(u0, v1).setLight(LIGHT);
                            consumer.addVertex(last, drawRight, drawBottom, 0.0F)
                                    .setColor(0xFFFFFFFF).setUv(u1, v1).setLight(LIGHT);
                            consumer.addVertex(last, drawRight, y, 0.0F)
                                    .setColor(0xFFFFFFFF).setUv(u1, v0).setLight(LIGHT);
                        }
                    }
                });
    }

    /**
     * Every corner uses UV 0.75, so the whole quad reads texel (48,48) of the 64-wide felt
     * texture. The color alone therefore decides the shade.
     */
    private static void rect(SubmitNodeCollector out, PoseStack pose,
            float left, float top, float right, float bottom, int color) {
        // Samples a single texel of the felt texture, tinted by the color.
        picture(out, pose, FELT, left, top, right, bottom, 0.75F, 0.75F, 0.75F, 0.75F, color);
    }

    /**
     * Submits one quad with vertices in the order top-left, bottom-left, bottom-right, top-right.
     * Each vertex gets the same color tint and the fixed LIGHT value, in the pose's coordinates at
     * submission time.
     */
    private static void picture(SubmitNodeCollector out, PoseStack pose, Identifier texture,
            float left, float top, float right, float bottom,
            float u0, float v0, float u1, float v1, int color) {
        out.submitCustomGeometry(pose, RenderTypes.text(texture),
                (last, consumer) -> {
                    consumer.addVertex(last, left, top, 0.0F).setColor(color).setUv(u0, v0).setLight(LIGHT);
                    consumer.addVertex(last, left, bottom, 0.0F).setColor(color).setUv(u0, v1).setLight(LIGHT);
                    consumer.addVertex(last, right, bottom, 0.0F).setColor(color).setUv(u1, v1).setLight(LIGHT);
                    consumer.addVertex(last, right, top, 0.0F).setColor(color).setUv(u1, v0).setLight(LIGHT);
                });
    }
}
