package fr.ixravio.casino;

/** Mouse dragging and wheel zoom for the automatically orbiting guide preview. */
public final class GuideOrbit {
    private static final float SPEED = 0.6F;
    private static final int RESUME_DELAY = 10;
    private float automatic, horizontal, vertical, zoom = 1.0F;
    private int age, resumeAt;
    private boolean held;

    /** Advances the auto-orbit using integer ticks so every render partial is interpolated. */
    public void tick() { age++; if (advancing()) automatic = (automatic + SPEED) % 360.0F; }

    public void press() { held = true; }

    /**
     * Auto-orbit resumes 10 ticks after the mouse is released.
     */
    public void release() { held = false; resumeAt = age + RESUME_DELAY; }

    private boolean advancing() { return !held && age >= resumeAt; }

    public void drag(float dx, float dy) {
        horizontal = (horizontal + dx) % 360.0F;
        // Vertical offset is clamped to ±75 degrees; horizontal wraps instead.
        vertical = Math.max(-75.0F, Math.min(75.0F, vertical + dy));
    }

    /** Each wheel notch scales the zoom by a constant factor, clamped to a fixed range. */
    public void zoom(double wheel) {
        // Each notch multiplies by 1.12 (1.0 becomes 1.12 after one notch), clamped to 0.65–1.8.
        zoom = Math.max(0.65F, Math.min(1.8F, zoom * (float)Math.pow(1.12D, wheel)));
        // Zooming also pauses the auto-orbit for the same delay.
        resumeAt = age + RESUME_DELAY;
    }

    public float yaw(float base, boolean spin, float partial) {
        // The partial-tick increment is added only while the orbit advances, so a paused orbit
        // does not jitter.
        return base + horizontal + (spin ? automatic
            + (advancing() ? partial * SPEED : 0.0F) : 0.0F);
    }

    public float pitch(float base) {
        // Final pitch is clamped to 5–80 degrees.
        return Math.max(5.0F, Math.min(80.0F, base + vertical));
    }

    public float zoom() { return zoom; }
}
