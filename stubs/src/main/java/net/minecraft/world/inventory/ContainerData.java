// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerData: a row of ints a menu syncs to its client.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);
    void set(int index, int value);
    int getCount();
}
