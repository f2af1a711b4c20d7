// Stand-in for Minecraft's net.minecraft.world.item.trading.TradeSet: a set of villager trades, named by key only here.
package net.minecraft.world.item.trading;

public final class TradeSet {
    private TradeSet() {}
}
