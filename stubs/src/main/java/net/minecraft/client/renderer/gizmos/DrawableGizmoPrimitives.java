// Stand-in for Minecraft's net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives: debug shapes handed to the collector.
package net.minecraft.client.renderer.gizmos;

public final class DrawableGizmoPrimitives {
    private DrawableGizmoPrimitives() {}

    public static class Group {
    }
}
