/*
 * Adapts a vanilla vertex consumer to a chainable API where every setter returns this. addVertex
 * ends any still-open vertex through finish before starting a new one, so callers never end
 * vertices themselves, but must call finish after the last one. The pending flag is the only state
 * linking these calls.
 */
package fr.ixravio.casino.compat.client;

import com.mojang.blaze3d.vertex.PoseStack;

/**
 * Wraps a vanilla vertex consumer; the previous vertex is ended when the next one starts or on {@link #finish()}.
 */
public final class VertexConsumer {
    private final com.mojang.blaze3d.vertex.VertexConsumer delegate;
    /**
     * True from addVertex until m_5752_ has been forwarded for that vertex.
     */
    private boolean pending;

    public VertexConsumer(com.mojang.blaze3d.vertex.VertexConsumer delegate) {
        this.delegate = delegate;
    }

    public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        // Closing the previous vertex here is what lets a chain of addVertex calls produce
        // separate vertices.
        finish();
        delegate.m_252986_(pose.m_252922_(), x, y, z);
        pending = true;
        return this;
    }

    public VertexConsumer setColor(int color) {
        // Color is read as ARGB: 0x80FF4020 passes 255, 64, 32 and alpha 128, and the unsigned
        // shift keeps alpha in 0..255 instead of sign-extending to -128.
        delegate.m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, color >>> 24);
        return this;
    }

    public VertexConsumer setUv(float u, float v) {
        delegate.m_7421_(u, v);
        return this;
    }

    public VertexConsumer setOverlay(int overlay) {
        delegate.m_86008_(overlay);
        return this;
    }

    public VertexConsumer setLight(int light) {
        delegate.m_85969_(light);
        return this;
    }

    public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        delegate.m_252939_(pose.m_252943_(), x, y, z);
        return this;
    }

    public void finish() {
        // The guard makes finish a no-op when called twice or before any addVertex.
        if (pending) {
            delegate.m_5752_();
            pending = false;
        }
    }
}
