/*
 * Runs the container menu for a Plinko machine: three bet slots backed by a three-item container,
 * followed by the standard player inventory. Each click and shift-click is first gated by
 * stillValid and CasinoWagerRouting.mayUse. It then records whether the bet container was empty,
 * lets the item move happen, and reports the change to CasinoWagerRouting along with that earlier
 * emptiness. Button 0 starts a drop on the machine, server side only. Without a machine, as on the
 * client, accepted currencies come from the menu id and every validity check passes.
 */
package fr.ixravio.casino;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class PlinkoMenu extends AbstractContainerMenu {
    /**
     * Index i of BET_X and BET_Y positions bet slot i; the screen also reuses BET_Y to place one
     * label beside each slot.
     */
    public static final int[] BET_X = {65, 65, 65};
    public static final int[] BET_Y = {49, 71, 93};
    public static final int INVENTORY_X = 31;
    public static final int INVENTORY_Y = 176;
    private final SimpleContainer bets;
    private final PlinkoBlockEntity machine;

    public PlinkoMenu(int id, Inventory inventory) {
        // Client-side constructor: there is no machine and a fresh three-slot container, and the
        // real contents arrive by slot sync.
        this(id, inventory, null, new SimpleContainer(PlinkoBlockEntity.SLOTS));
    }

    public PlinkoMenu(int id, Inventory inventory, PlinkoBlockEntity machine, SimpleContainer bets) {
        super(RouletteMod.PLINKO_MENU, id);
        this.machine = machine;
        this.bets = bets;
        for (int i = 0; i < PlinkoBlockEntity.SLOTS; i++) {
            // Only bet slots filter what may be placed, using the machine's accepted currencies;
            // inventory slots take anything.
            addSlot(new CasinoSlot(bets, i, BET_X[i], BET_Y[i]) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return acceptsBet(stack);
                }
            });
        }
        // Inventory slots are added after the bets, so they start at menu index 3, which
        // quickMoveStack relies on to tell the two groups apart.
        addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
    }

    public PlinkoBlockEntity machine() {
        return machine;
    }

    public boolean acceptsBet(ItemStack stack) {
        return CasinoSettings.accepts(machine == null ? CasinoSettings.forMenu(containerId) :
                CasinoSettings.settings(machine), stack);
    }

    public static boolean validBet(ItemStack stack) {
        return CasinoBets.accepts(stack);
    }

    @Override
    public void clicked(int slot, int button, ContainerInput type, Player player) {
        // A refused click never reaches the vanilla logic, so nothing moves while the machine
        // plays, after the block is gone, or out of range.
        if (!stillValid(player) || !CasinoWagerRouting.mayUse(machine, bets, player)) return;
        // Emptiness is captured before the move so the router can compare the bet area before and
        // after this click.
        boolean empty = bets.isEmpty();
        super.clicked(slot, button, type, player);
        CasinoWagerRouting.changed(machine, bets, player, empty);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only id 0 means play; these checks refuse a start while a round runs, on the client
        // side, or from a menu the player no longer has open.
        if (id != 0 || machine == null || machine.isPlaying() || !stillValid(player) ||
                player.containerMenu != this || !(player instanceof ServerPlayer serverPlayer))
            return false;
        if (!CasinoWagerRouting.mayUse(machine, bets, player)) return false;
        machine.start(serverPlayer);
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (!stillValid(player) || !CasinoWagerRouting.mayUse(machine, bets, player)) return ItemStack.EMPTY;
        boolean empty = bets.isEmpty();
        // The index is bounds-checked because it comes from the client's click.
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index < PlinkoBlockEntity.SLOTS) {
            // Bet items go back to the inventory; with reverse set to true the search starts from
            // the last slots, the hotbar.
            if (!moveItemStackTo(stack, PlinkoBlockEntity.SLOTS, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!acceptsBet(stack) || !moveItemStackTo(stack, 0, PlinkoBlockEntity.SLOTS, false)) {
            return ItemStack.EMPTY;
        }
        // A drained source slot is cleared through setByPlayer; a partly moved one is only marked
        // changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        CasinoWagerRouting.changed(machine, bets, player, empty);
        // Returning the pre-move copy tells the caller that something moved.
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // Without a machine the menu is the client view, and the server decides when it closes.
        if (machine == null) return true;
        BlockPos pos = machine.getBlockPos();
        // The menu closes once a round starts, the block entity is replaced or removed, or the
        // player is beyond 4.5 blocks.
        return !machine.isPlaying() && player.level().getBlockEntity(pos) == machine &&
                player.isWithinBlockInteractionRange(pos, 4.5);
    }
}
