// Stand-in for Minecraft's net.minecraft.world.phys.EntityHitResult: only named by Fabric's UseEntityCallback (the mod reads nothing from it).
package net.minecraft.world.phys;

public class EntityHitResult {
}
