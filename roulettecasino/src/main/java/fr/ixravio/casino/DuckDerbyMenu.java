/*
 * Builds the duck derby betting screen: twelve bet slots over the player's inventory, where every
 * stake must sit in a single lane. The server-side menu works on a per-player draft container and
 * talks to the block entity to start, join or withdraw from a race. The client-side menu has no
 * machine and reads the legacy and confirmed states from DerbyLobby by container id.
 * broadcastChanges restores the draft once the machine drops a confirmation, and pushes lobby JSON
 * only when it changes. removed hands the draft back exactly once.
 */
package fr.ixravio.casino;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Menu of the duck derby. The twelve slots (four lanes by three rows) stage the bets of a single lane; the block entity keeps the player's draft across reopening. */
public final class DuckDerbyMenu extends AbstractContainerMenu {
    /**
     * Slot index modulo LANES picks the column and index divided by LANES picks the row; with four
     * lanes, slot 5 sits at x 78, y 94.
     */
    public static final int[] BET_X = {26, 78, 130, 182};
    public static final int[] BET_Y = {74, 94, 114};
    public static final int INVENTORY_X = 31;
    public static final int INVENTORY_Y = 176;
    /** Sentinel: the bets lie in more than one lane. */
    public static final int SEVERAL = -2;
    private final DuckDerbyBlockEntity machine;
    private final Player viewer;
    private final SimpleContainer bets;
    /**
     * Lane fixed by the first open bet slot of the current drag, or -1 before any.
     */
    private int dragLane = -1;
    /** Whether the viewer's bets are shown as confirmed. */
    private boolean escrowView;
    /** Last lobby JSON sent; it is sent again only when it changes. */
    private String lastLobby = "";

    /**
     * Client-side constructor: no machine, just an empty local container of SLOTS stacks.
     */
    public DuckDerbyMenu(int id, Inventory inventory) { this(id, inventory, null, new SimpleContainer(DuckDerbyBlockEntity.SLOTS)); }

    public DuckDerbyMenu(int id, Inventory inventory, DuckDerbyBlockEntity machine, SimpleContainer bets) {
        super(RouletteMod.DERBY_MENU, id);
        this.machine = machine;
        viewer = inventory.player;
        escrowView = machine != null && machine.confirmed(viewer.getUUID());
        this.bets = bets;
        for (int index = 0; index < DuckDerbyBlockEntity.SLOTS; index++) {
            addSlot(new Slot(bets, index, BET_X[index % DuckDerbyBlockEntity.LANES], BET_Y[index / DuckDerbyBlockEntity.LANES]) {
                // Placing is refused in legacy mode, after confirmation, for non-accepted items,
                // and in any lane other than the one already staked.
                @Override public boolean mayPlace(ItemStack stack) { return !legacy() && !confirmed() && acceptsBet(stack) && open(container, getContainerSlot()); }
                @Override public boolean mayPickup(Player player) { return !confirmed(); }
                // A filled slot stays highlightable even when its lane is closed, so the player
                // can still take the stake back.
                @Override public boolean isHighlightable() { return hasItem() || open(container, getContainerSlot()); }
            });
        }
        addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
    }

    public DuckDerbyBlockEntity machine() { return machine; }

    public SimpleContainer bets() { return bets; }

    /**
     * On the server, a menu is legacy when it edits the machine's own bet container rather than a
     * per-player draft.
     */
    public boolean legacy() { return machine == null ? DerbyLobby.view(containerId).legacy() : bets == machine.bets(); }

    public boolean confirmed() { return machine == null ? DerbyLobby.view(containerId).confirmed() : escrowView || machine.confirmed(viewer.getUUID()); }

    public void escrowView(boolean confirmed) { this.escrowView = confirmed; }

    @Override public void broadcastChanges() {
        // The view still shows confirmed bets, but the machine no longer confirms them and no race
        // runs, so the shown stacks are wiped and resumeDraft is handed the container.
        if (machine != null && escrowView && !machine.confirmed(viewer.getUUID()) && !machine.isRacing()) {
            bets.clearContent();
            escrowView = false;
            machine.resumeDraft(viewer.getUUID(), bets);
        }
        super.broadcastChanges();
        if (machine != null && viewer instanceof ServerPlayer player) {
            // JSON is rebuilt on every broadcast, but only a changed string is sent.
            String current = DerbyLobby.json(machine, player);
            if (!current.equals(lastLobby)) { lastLobby = current; DerbyLobby.send(player, containerId, current); }
        }
    }

    /** Set once the bets have been handed back on close. */
    private boolean returned;

    @Override public void removed(Player player) {
        super.removed(player);
        // Guard so that a second call to removed does not close the draft twice.
        if (returned) return;
        returned = true;
        // Legacy bets live in the machine itself, so there is no draft to close.
        if (machine == null || legacy() || !(player instanceof ServerPlayer server)) return;
        machine.closeDraft(server, bets);
    }

    /**
     * The client resolves settings by container id, the server from the machine.
     */
    public boolean acceptsBet(ItemStack stack) { return CasinoSettings.accepts(machine == null ? CasinoSettings.forMenu(containerId) : CasinoSettings.settings(machine), stack); }

    /** Whether the stack is an accepted bet currency. */
    public static boolean validBet(ItemStack stack) { return CasinoBets.accepts(stack); }

    /** Lane holding the bets: -1 when empty, SEVERAL when bets lie in more than one lane. */
    public static int stakedLane(Container bets) {
        int lane = -1;
        for (int index = 0; index < DuckDerbyBlockEntity.SLOTS; index++) {
            if (bets.getItem(index).isEmpty()) continue;
            // Example: stacks in slots 1 and 5 are both lane 1, which is returned; stacks in slots
            // 1 and 2 return SEVERAL.
            if (lane == -1) lane = index % DuckDerbyBlockEntity.LANES;
            else if (lane != index % DuckDerbyBlockEntity.LANES) return SEVERAL;
        }
        return lane;
    }

    public int stakedLane() { return stakedLane(bets); }

    private static boolean open(Container bets, int index) {
        int lane = stakedLane(bets);
        // SEVERAL never equals a lane, so a mixed container closes every slot.
        return lane == -1 || lane == index % DuckDerbyBlockEntity.LANES;
    }

    /** Slots covered by the screen's current drag, so that canDragTo keeps a drag within one lane. */
    private Set<Slot> screenDrag;

    public void followDrag(Set<Slot> covered) { this.screenDrag = covered; }

    @Override public boolean canDragTo(Slot slot) {
        // Rejects a bet slot when any bet slot already in the screen's drag lies in another lane.
        if (screenDrag != null && slot.container == bets) {
            for (Slot other : screenDrag)
                if (other.container == bets && other.getContainerSlot() % DuckDerbyBlockEntity.LANES != slot.getContainerSlot() % DuckDerbyBlockEntity.LANES) return false;
        }
        return super.canDragTo(slot);
    }

    @Override public void clicked(int slot, int button, ContainerInput input, Player player) {
        // Once confirmed, clicks on bet slots and every drag step are swallowed, while inventory
        // slots still work.
        if (confirmed() && (slot >= 0 && slot < DuckDerbyBlockEntity.SLOTS || input == ContainerInput.QUICK_CRAFT)) return;
        if (input == ContainerInput.QUICK_CRAFT) {
            // State 0 starts a drag and state 1 adds a slot; only open bet slots can fix the
            // drag's lane.
            int state = getQuickcraftHeader(button);
            if (state == 0) dragLane = -1; // a fresh drag gesture: forget the previous one
            else if (state == 1 && slot >= 0 && slot < DuckDerbyBlockEntity.SLOTS && open(bets, slot)) {
                int lane = slot % DuckDerbyBlockEntity.LANES;
                if (dragLane == -1) dragLane = lane;
                else if (lane != dragLane) return; // a drag must not bridge two lanes
            }
        }
        super.clicked(slot, button, input, player);
    }

    @Override public boolean clickMenuButton(Player player, int id) {
        // Only a server player whose open menu is this one, and still in range, may press buttons.
        if (machine == null || !stillValid(player) || player.containerMenu != this || !(player instanceof ServerPlayer server)) return false;
        // Button 3 pays out credits and works even in legacy mode.
        if (id == 3) {
            DerbyCredits.get(server.level().getServer()).pay(server, true);
            return true;
        }
        if (legacy()) return false;
        boolean changed = switch (id) {
            case 0 -> machine.startSolo(server, this, -1);
            case 1 -> machine.joinGroup(server, this);
            case 2 -> machine.withdraw(server, this);
            default -> false;
        };
        // Broadcast right away so that escrow and lobby state reach the client after the action.
        broadcastChanges();
        return changed;
    }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        // Nothing moves while the bets are confirmed.
        if (confirmed()) return ItemStack.EMPTY;
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot source = slots.get(index);
        if (!source.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = source.getItem();
        ItemStack original = stack.copy();
        if (index < DuckDerbyBlockEntity.SLOTS) {
            // Bets go back into the inventory, filling from the last slot.
            if (!moveItemStackTo(stack, DuckDerbyBlockEntity.SLOTS, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!acceptsBet(stack) || stakedLane(bets) == SEVERAL || !moveItemStackTo(stack, 0, DuckDerbyBlockEntity.SLOTS, false))
            return ItemStack.EMPTY;
        // An emptied source goes through setByPlayer, and a partly moved stack just marks the slot
        // changed.
        if (stack.isEmpty()) source.setByPlayer(ItemStack.EMPTY);
        else source.setChanged();
        return original;
    }

    @Override public boolean stillValid(Player player) {
        // The client-side menu has no block to check against.
        if (machine == null) return true;
        BlockPos pos = machine.getBlockPos();
        // The menu closes once a race starts, the block entity is replaced, or the player is more
        // than 4.5 blocks away.
        return !machine.isRacing() && player.level().getBlockEntity(pos) == machine && player.isWithinBlockInteractionRange(pos, 4.5);
    }
}
