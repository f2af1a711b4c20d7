// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapedRecipe: a recipe whose assembly yields a copy of its result.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class ShapedRecipe {
    private final ItemStack result;

    public ShapedRecipe(ItemStack result) { this.result = result; }

    public ItemStack assemble(CraftingInput input) { return result.copy(); }
}
