// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingInput: the stacks of a crafting grid, row by row.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public final class CraftingInput {
    private final int width, height;
    private final List<ItemStack> items;

    public CraftingInput(List<ItemStack> items) { this(items.size(), 1, items); }
    private CraftingInput(int width, int height, List<ItemStack> items) {
        if (items.size() != width * height) throw new IllegalArgumentException("A " + width + "x" + height + " grid holds " + width * height + " stacks");
        this.width = width; this.height = height; this.items = List.copyOf(items);
    }

    /** A width x height grid given row by row (host-internal: as a crafting screen fills it). */
    public static CraftingInput of(int width, int height, List<ItemStack> items) { return new CraftingInput(width, height, items); }

    public int width() { return width; }
    public int height() { return height; }
    public int size() { return items.size(); }
    public ItemStack getItem(int index) { return items.get(index); }
    public ItemStack getItem(int column, int row) { return items.get(column + row * width); }
}
