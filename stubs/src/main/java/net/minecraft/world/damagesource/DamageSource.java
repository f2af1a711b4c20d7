// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: the cause of damage (the mod only passes it on).
package net.minecraft.world.damagesource;

public class DamageSource {
}
