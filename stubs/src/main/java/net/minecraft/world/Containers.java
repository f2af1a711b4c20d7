// Stand-in for Minecraft's net.minecraft.world.Containers: dropping stacks into the world.
package net.minecraft.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {}

    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        if (stack.isEmpty() || level.isClientSide()) return;
        // Here one entity carries the whole stack, while the game splits it into several randomly
        // scattered pieces.
        level.addFreshEntity(new ItemEntity(level, x, y, z, stack.copy()));
        stack.shrink(stack.getCount());
    }
}
