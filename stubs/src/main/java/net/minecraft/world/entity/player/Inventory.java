// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: 36 slots (0-8 the hotbar), then armour and off hand.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    private static final EquipmentSlot[] EXTRA = { EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.OFFHAND };
    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    private int selected;

    public Inventory(Player player) { this.player = player; }

    public NonNullList<ItemStack> getNonEquipmentItems() { return items; }
    public int getSelectedSlot() { return selected; }
    public void setSelectedSlot(int slot) { selected = slot; }
    public ItemStack getSelectedItem() { return items.get(selected); }

    // Merges into matching stacks, then fills empty slots; true when anything went in (creative players take all).
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
                ItemStack in = items.get(i);
                if (pass == 0 && !in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack)) {
                    int moved = Math.min(stack.getCount(), in.getMaxStackSize() - in.getCount());
                    if (moved > 0) { in.grow(moved); stack.shrink(moved); }
                } else if (pass == 1 && in.isEmpty()) {
                    int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                    items.set(i, stack.copyWithCount(moved));
                    stack.shrink(moved);
                }
            }
        }
        if (stack.getCount() == before && player.isCreative()) { stack.shrink(stack.getCount()); return true; }
        return stack.getCount() < before;
    }

    @Override public int getContainerSize() { return items.size() + EXTRA.length; }
    @Override public ItemStack getItem(int slot) {
        if (slot < 0 || slot >= getContainerSize()) return ItemStack.EMPTY;
        return slot < items.size() ? items.get(slot) : player.getItemBySlot(EXTRA[slot - items.size()]);
    }
    @Override public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= getContainerSize()) return;
        if (slot < items.size()) items.set(slot, stack);
        else player.setItemSlot(EXTRA[slot - items.size()], stack);
    }
    /**
     * This body is empty here, while Minecraft's Inventory counts each change.
     */
    @Override public void setChanged() {}
}
