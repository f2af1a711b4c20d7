// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.CubeDeformation: how far a box grows on each axis.
package net.minecraft.client.model.geom.builders;

public record CubeDeformation(float growX, float growY, float growZ) {
    public CubeDeformation(float grow) { this(grow, grow, grow); }
}
