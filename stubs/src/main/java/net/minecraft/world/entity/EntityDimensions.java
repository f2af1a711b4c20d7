// Stand-in for Minecraft's net.minecraft.world.entity.EntityDimensions: an entity's width and height.
package net.minecraft.world.entity;

public record EntityDimensions(float width, float height) {
}
