// Stand-in for Minecraft's net.minecraft.world.SimpleContainer: a plain list-backed Container.
package net.minecraft.world;

import java.util.Arrays;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(int size) { items = new ItemStack[size]; Arrays.fill(items, ItemStack.EMPTY); }

    @Override public int getContainerSize() { return items.length; }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY; }
    @Override public void setItem(int slot, ItemStack stack) {
        // Stores the stack as given, while the game's SimpleContainer also trims the stack to the
        // container's maximum stack size.
        items[slot] = stack == null ? ItemStack.EMPTY : stack;
        setChanged();
    }
    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(count);
        if (stack.isEmpty()) items[slot] = ItemStack.EMPTY;
        setChanged();
        return taken;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        if (slot >= 0 && slot < items.length) items[slot] = ItemStack.EMPTY;
        return stack;
    }
    @Override public boolean isEmpty() { for (ItemStack s : items) if (!s.isEmpty()) return false; return true; }
    @Override public void clearContent() { Arrays.fill(items, ItemStack.EMPTY); setChanged(); }
    /**
     * Does nothing in this stub, while the game's SimpleContainer notifies its registered
     * listeners here.
     */
    @Override public void setChanged() {} // subclasses forward this to their block entity
}
