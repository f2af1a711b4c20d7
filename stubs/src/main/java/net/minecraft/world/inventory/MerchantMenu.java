// Stand-in for Minecraft's net.minecraft.world.inventory.MerchantMenu: a villager's trading menu. Two payment slots, the
// result slot (the first offer the payment covers) and the player's inventory; taking the result pays the offer's cost
// and counts a use. The server's menu trades with the villager's own offers; the client's copy gets them from the server.
package net.minecraft.world.inventory;

import net.minecraft.util.Prediction;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public class MerchantMenu extends AbstractContainerMenu {
    private final Villager trader; // null for the client's copy
    private MerchantOffers offers;
    private int traderLevel;
    private boolean showProgressBar;
    private MerchantOffer active; // the offer the payment covers, shown in the result slot
    private final SimpleContainer result = new SimpleContainer(1);
    private final SimpleContainer payment = new SimpleContainer(2) {
        @Override public void setChanged() { updateResult(); }
    };

    public MerchantMenu(int containerId, Inventory inventory) { this(containerId, inventory, null); }

    public MerchantMenu(int containerId, Inventory inventory, Villager trader) {
        super(MenuType.MERCHANT, containerId);
        this.trader = trader;
        offers = trader == null ? new MerchantOffers() : trader.getOffers();
        traderLevel = trader == null ? 0 : trader.getVillagerData().level();
        showProgressBar = trader != null;
        addSlot(new Slot(payment, 0, 136, 37));
        addSlot(new Slot(payment, 1, 162, 37));
        addSlot(new Slot(result, 0, 220, 37) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            @Override public void onTake(Player player, ItemStack stack) {
                if (active != null && active.take(payment.getItem(0), payment.getItem(1))) active.increaseUses();
                updateResult();
            }
        });
        addStandardInventorySlots(inventory, 108, 84);
    }

    private void updateResult() {
        active = null;
        for (MerchantOffer offer : offers)
            if (offer.satisfiedBy(payment.getItem(0), payment.getItem(1))) { active = offer; break; }
        result.setItem(0, active == null ? ItemStack.EMPTY : active.getResult().copy());
    }

    public MerchantOffers getOffers() { return offers; }
    public int getTraderLevel() { return traderLevel; }
    public boolean showProgressBar() { return showProgressBar; }
    // The client's copy: what the server sent of the trader.
    public void setOffers(MerchantOffers offers) { this.offers = offers; updateResult(); }
    public void setMerchantLevel(int level) { traderLevel = level; }
    public void setShowProgressBar(boolean show) { showProgressBar = show; }

    // Closing hands the payment back to the player.
    @Override public void removed(Player player) {
        super.removed(player);
        if (player.level().isClientSide()) return;
        for (int i = 0; i < 2; i++) {
            ItemStack left = payment.removeItemNoUpdate(i);
            if (!left.isEmpty() && !player.getInventory().add(left)) player.drop(left, false, Prediction.SERVER_ONLY);
        }
    }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player player) { return trader == null || trader.isAlive() && trader.getTradingPlayer() == player; }
}
