// Stand-in for Minecraft's net.minecraft.world.item.trading.MerchantOffer: one villager trade, with the uses made of it.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemCost cost;
    private final ItemStack result;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;
    private int uses;

    public MerchantOffer(ItemCost cost, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this.cost = cost; this.result = result; this.maxUses = maxUses; this.xp = xp; this.priceMultiplier = priceMultiplier;
    }

    public ItemStack getResult() { return result; }
    public int getXp() { return xp; }
    public int getUses() { return uses; }
    public void increaseUses() { uses++; }
    public boolean isOutOfStock() { return uses >= maxUses; }

    // The payment covers the cost (the stand-in's trades have one cost, so the second payment must be empty).
    public boolean satisfiedBy(ItemStack a, ItemStack b) {
        return !isOutOfStock() && a.is(cost.item().asItem()) && a.getCount() >= cost.count() && b.isEmpty();
    }

    // Takes the cost out of the payment; false, taking nothing, when the payment does not cover it.
    public boolean take(ItemStack a, ItemStack b) {
        if (!satisfiedBy(a, b)) return false;
        a.shrink(cost.count());
        return true;
    }

    public MerchantOffer copy() {
        MerchantOffer copy = new MerchantOffer(cost, result.copy(), maxUses, xp, priceMultiplier);
        copy.uses = uses;
        return copy;
    }

    @Override public String toString() { return cost + " -> " + result + " (uses " + uses + "/" + maxUses + ", x" + priceMultiplier + ")"; }
}
