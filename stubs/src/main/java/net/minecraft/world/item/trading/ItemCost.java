// Stand-in for Minecraft's net.minecraft.world.item.trading.ItemCost: the price of a trade (an item and a count).
package net.minecraft.world.item.trading;

import net.minecraft.world.level.ItemLike;

public record ItemCost(ItemLike item, int count) {}
