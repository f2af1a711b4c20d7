// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: slots, synced ints, the carried
// stack and the click rules (PICKUP, QUICK_MOVE, QUICK_CRAFT drags), plus change tracking for the host's sync.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private final MenuType<?> menuType;
    private final List<ContainerData> dataSources = new ArrayList<>(); // data slot i reads dataSources.get(i)
    private final List<Integer> dataIndices = new ArrayList<>();       // ... at index dataIndices.get(i)
    private ItemStack carried = ItemStack.EMPTY;
    private int quickcraftStatus, quickcraftType = -1;
    private final Set<Slot> quickcraftSlots = new LinkedHashSet<>();
    private Synchronizer synchronizer;
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private final List<Integer> remoteData = new ArrayList<>();
    private ItemStack remoteCarried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) { this.menuType = menuType; this.containerId = containerId; }

    public MenuType<?> getType() { return menuType; }

    protected Slot addSlot(Slot slot) { slot.index = slots.size(); slots.add(slot); remoteSlots.add(ItemStack.EMPTY); return slot; }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) { dataSources.add(data); dataIndices.add(i); remoteData.add(0); }
    }

    // The 27 main inventory slots (container indices 9..35), then the hotbar (0..8) 58 px below the grid's top.
    protected void addStandardInventorySlots(Container inventory, int x, int y) {
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + row * 9 + 9, x + col * 18, y + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, x + col * 18, y + 58));
    }

    public Slot getSlot(int index) { return slots.get(index); }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack == null ? ItemStack.EMPTY : stack; }

    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);
    public boolean clickMenuButton(Player player, int id) { return false; }
    public boolean canDragTo(Slot slot) { return true; }

    // Client side: a synced data value arrives.
    public void setData(int id, int value) { dataSources.get(id).set(dataIndices.get(id), value); }

    public void removed(Player player) {
        if (!carried.isEmpty() && !player.level().isClientSide() && !player.getInventory().add(carried))
            player.drop(carried, false, Prediction.SERVER_ONLY);
        carried = ItemStack.EMPTY;
    }

    // Quick-craft (drag) buttons: bits 0-1 the header (0 start, 1 add slot, 2 end), bits 2-3 the type
    // (0 split evenly, 1 one each, 2 full stacks, creative only).
    public static int getQuickcraftHeader(int button) { return button & 3; }
    private static int quickcraftType(int button) { return button >> 2 & 3; }

    /**
     * Only pick-up, shift-click and drag clicks are handled here, whereas Minecraft's menus also
     * handle number-key swaps, creative cloning, the throw key and double-click collecting.
     */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (input == ContainerInput.QUICK_CRAFT) { quickCraft(slotId, button, player); return; }
        if (quickcraftStatus != 0) { resetQuickCraft(); return; }
        if (button != 0 && button != 1) return;
        if (input == ContainerInput.PICKUP) {
            if (slotId == -999) { // outside the window: throw the carried stack (or one item of it)
                if (!carried.isEmpty() && !player.level().isClientSide())
                    player.drop(button == 0 ? carried : carried.split(1), false, Prediction.SERVER_ONLY);
                if (button == 0 || carried.isEmpty()) carried = ItemStack.EMPTY;
                return;
            }
            if (slotId >= 0 && slotId < slots.size()) pickupOrPlace(slots.get(slotId), button, player);
        } else if (input == ContainerInput.QUICK_MOVE) {
            if (slotId < 0 || slotId >= slots.size()) return;
            Slot slot = slots.get(slotId);
            if (!slot.mayPickup(player)) return;
            // Repeats while something moved and the slot still holds the same item.
            for (ItemStack moved = quickMoveStack(player, slotId); !moved.isEmpty() && moved.getItem() == slot.getItem().getItem();
                 moved = quickMoveStack(player, slotId)) { }
        }
    }

    private void pickupOrPlace(Slot slot, int button, Player player) {
        ItemStack inSlot = slot.getItem(), held = carried;
        if (inSlot.isEmpty()) {
            if (!held.isEmpty() && slot.mayPlace(held))
                slot.setByPlayer(held.split(Math.min(button == 0 ? held.getCount() : 1, slot.getMaxStackSize(held))));
        } else if (slot.mayPickup(player)) {
            if (held.isEmpty()) {
                carried = slot.remove(button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2);
                slot.onTake(player, carried);
            } else if (slot.mayPlace(held)) {
                if (ItemStack.isSameItemSameComponents(inSlot, held)) {
                    int n = Math.min(button == 0 ? held.getCount() : 1, slot.getMaxStackSize(held) - inSlot.getCount());
                    if (n > 0) { held.shrink(n); inSlot.grow(n); slot.setChanged(); }
                } else if (held.getCount() <= slot.getMaxStackSize(held)) {
                    carried = inSlot;
                    slot.setByPlayer(held);
                }
            } else if (ItemStack.isSameItemSameComponents(inSlot, held)) {
                int n = Math.min(inSlot.getCount(), held.getMaxStackSize() - held.getCount());
                if (n > 0) {
                    ItemStack taken = slot.remove(n);
                    held.grow(taken.getCount());
                    slot.onTake(player, taken);
                }
            }
        }
        if (carried.isEmpty()) carried = ItemStack.EMPTY;
    }

    private void quickCraft(int slotId, int button, Player player) {
        int previous = quickcraftStatus;
        quickcraftStatus = getQuickcraftHeader(button);
        // Allowed steps: start (0), add slots (1 -> 1), end (1 -> 2).
        if ((previous != 1 || quickcraftStatus != 2) && previous != quickcraftStatus || carried.isEmpty()) { resetQuickCraft(); return; }
        if (quickcraftStatus == 0) {
            quickcraftType = quickcraftType(button);
            if (quickcraftType == 0 || quickcraftType == 1 || quickcraftType == 2 && player.isCreative()) { quickcraftStatus = 1; quickcraftSlots.clear(); }
            else resetQuickCraft();
        } else if (quickcraftStatus == 1) {
            if (slotId < 0 || slotId >= slots.size()) return;
            Slot slot = slots.get(slotId);
            if (dragTarget(slot) && (quickcraftType == 2 || carried.getCount() > quickcraftSlots.size())) quickcraftSlots.add(slot);
        } else if (quickcraftStatus == 2) {
            int type = quickcraftType;
            List<Slot> targets = new ArrayList<>(quickcraftSlots);
            resetQuickCraft();
            if (targets.size() == 1) { clicked(slots.indexOf(targets.get(0)), type, ContainerInput.PICKUP, player); return; }
            ItemStack source = carried;
            int left = source.getCount(), share = type == 0 ? left / Math.max(1, targets.size()) : type == 1 ? 1 : source.getMaxStackSize();
            for (Slot slot : targets) {
                if (left <= 0 && type != 2 || !dragTarget(slot)) continue;
                int existing = slot.hasItem() ? slot.getItem().getCount() : 0;
                int target = Math.min(existing + Math.min(share, type == 2 ? share : left), slot.getMaxStackSize(source));
                if (target <= existing) continue;
                if (type != 2) left -= target - existing;
                slot.setByPlayer(source.copyWithCount(target));
            }
            carried = left > 0 ? source.copyWithCount(left) : ItemStack.EMPTY;
        }
    }

    private boolean dragTarget(Slot slot) {
        ItemStack in = slot.getItem();
        boolean fits = in.isEmpty() || ItemStack.isSameItemSameComponents(in, carried) && in.getCount() < slot.getMaxStackSize(carried);
        return fits && slot.mayPlace(carried) && canDragTo(slot);
    }

    private void resetQuickCraft() { quickcraftStatus = 0; quickcraftSlots.clear(); }

    // Moves as much of the stack as fits into slots [start, end): first onto equal stacks, then into one empty slot.
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.getMaxStackSize() > 1) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack in = slot.getItem();
                if (in.isEmpty() || !ItemStack.isSameItemSameComponents(stack, in) || !slot.mayPlace(stack)) continue;
                int n = Math.min(stack.getCount(), slot.getMaxStackSize(in) - in.getCount());
                if (n > 0) { stack.shrink(n); in.grow(n); slot.setChanged(); moved = true; }
            }
        }
        for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
            Slot slot = slots.get(reverse ? end - 1 - k : start + k);
            if (slot.hasItem() || !slot.mayPlace(stack)) continue;
            slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
            moved = true;
            break;
        }
        return moved;
    }

    // Host sync: receives every slot, data value and carried stack that changed since the last broadcast.
    public interface Synchronizer {
        void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);
        void sendDataChange(AbstractContainerMenu menu, int id, int value);
        void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack);
    }

    // Installs the host's synchronizer and sends the whole current state through it.
    public void setSynchronizer(Synchronizer synchronizer) {
        this.synchronizer = synchronizer;
        // Empty slots match these reset EMPTY entries, so broadcastChanges does not send them.
        // Minecraft's setSynchronizer instead sends every slot, data value and the carried stack
        // at once as initial data.
        for (int i = 0; i < slots.size(); i++) remoteSlots.set(i, ItemStack.EMPTY);
        for (int i = 0; i < remoteData.size(); i++) remoteData.set(i, Integer.MIN_VALUE);
        remoteCarried = null;
        broadcastChanges();
    }

    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            ItemStack was = remoteSlots.get(i);
            if (now.getCount() == was.getCount() && ItemStack.isSameItemSameComponents(now, was)) continue;
            remoteSlots.set(i, now.copy());
            if (synchronizer != null) synchronizer.sendSlotChange(this, i, now.copy());
        }
        for (int i = 0; i < remoteData.size(); i++) {
            int now = dataSources.get(i).get(dataIndices.get(i));
            if (now == remoteData.get(i)) continue;
            remoteData.set(i, now);
            if (synchronizer != null) synchronizer.sendDataChange(this, i, now);
        }
        if (remoteCarried == null || carried.getCount() != remoteCarried.getCount() || !ItemStack.isSameItemSameComponents(carried, remoteCarried)) {
            remoteCarried = carried.copy();
            if (synchronizer != null) synchronizer.sendCarriedChange(this, carried.copy());
        }
    }
}
