// Stand-in for Minecraft's net.minecraft.world.level.Explosion: the mod only passes it through (ServerLevel.explode makes one).
package net.minecraft.world.level;

public interface Explosion {
}
