// Stand-in for Minecraft's net.minecraft.world.inventory.MerchantMenu: a villager's trading menu (offers and level).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffers;

public class MerchantMenu extends AbstractContainerMenu {
    private final MerchantOffers offers;
    private final int traderLevel;
    private final boolean showProgressBar;

    public MerchantMenu(int containerId, MerchantOffers offers, int traderLevel, boolean showProgressBar) {
        super(null, containerId);
        this.offers = offers; this.traderLevel = traderLevel; this.showProgressBar = showProgressBar;
    }

    public MerchantOffers getOffers() { return offers; }
    public int getTraderLevel() { return traderLevel; }
    public boolean showProgressBar() { return showProgressBar; }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player player) { return true; }
}
