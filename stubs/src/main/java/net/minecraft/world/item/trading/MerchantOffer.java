// Stand-in for Minecraft's net.minecraft.world.item.trading.MerchantOffer: one villager trade.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemCost cost;
    private final ItemStack result;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;

    public MerchantOffer(ItemCost cost, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this.cost = cost; this.result = result; this.maxUses = maxUses; this.xp = xp; this.priceMultiplier = priceMultiplier;
    }

    public ItemStack getResult() { return result; }
    public int getXp() { return xp; }

    @Override public String toString() { return cost + " -> " + result + " (uses " + maxUses + ", x" + priceMultiplier + ")"; }
}
