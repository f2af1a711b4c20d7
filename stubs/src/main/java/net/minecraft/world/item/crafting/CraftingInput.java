// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingInput: the stacks of a crafting grid.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public final class CraftingInput {
    private final List<ItemStack> items;

    public CraftingInput(List<ItemStack> items) { this.items = List.copyOf(items); }

    public int size() { return items.size(); }
    public ItemStack getItem(int index) { return items.get(index); }
}
