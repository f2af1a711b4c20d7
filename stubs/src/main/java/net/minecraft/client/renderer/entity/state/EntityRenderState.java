// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.EntityRenderState: per-frame values of one entity.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class EntityRenderState {
    public double x, y, z;
    public float ageInTicks;
    public int lightCoords = 0xF000F0;
    public Component nameTag;
    public Vec3 nameTagAttachment = Vec3.ZERO;
    public final List<ShadowPiece> shadowPieces = new ArrayList<>();

    /**
     * Empty here, while Minecraft's leash and shadow-piece types hold positions and values.
     */
    public static class LeashState {
    }

    public static class ShadowPiece {
    }
}
