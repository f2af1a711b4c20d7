/*
 * Runs the slot machine screen: bet slots from SlotMachineBlockEntity.SLOTS above the standard
 * player inventory, plus one synced value per reel for the displayed stops. Clicks, shift-clicks
 * and lever pulls first need stillValid and CasinoWagerRouting.mayUse, and item moves then tell
 * CasinoWagerRouting.changed whether the bet container was empty beforehand. With a null machine
 * the menu skips the reach and spin checks, looks bet rules up by container id and cannot start a
 * spin; otherwise button 0 starts the spin on the block entity.
 */
package fr.ixravio.casino;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The machine's GUI: one bet slot over the plain player inventory.
 */
public final class SlotMachineMenu extends AbstractContainerMenu {

    /**
     * Screen pixel positions; BET_X is indexed by bet-slot number, so it needs an entry for each
     * of SLOTS.
     */
    public static final int[] BET_X = { 104 };
    public static final int BET_Y = 96;
    public static final int INVENTORY_X = 31;
    public static final int INVENTORY_Y = 176;

    private final SimpleContainer bets;
    private final SlotMachineBlockEntity machine;
    /**
     * One value per reel, kept in step with the client by addDataSlots; face() wraps raw values,
     * e.g. 13 gives 5 and -1 gives 7 with eight faces.
     */
    private final ContainerData faces;

    /**
     * Builds the menu with no block entity, an empty bet container and fresh reel data; with
     * machine null, stillValid always passes.
     */
    public SlotMachineMenu(int id, Inventory inventory) {
        this(id, inventory, null, new SimpleContainer(SlotMachineBlockEntity.SLOTS), new SimpleContainerData(SlotMachineGame.REELS));
    }

    public SlotMachineMenu(int id, Inventory inventory,
            SlotMachineBlockEntity machine, SimpleContainer bets, ContainerData faces) {
        super(RouletteMod.SLOT_MENU, id);
        this.machine = machine;
        this.bets = bets;
        this.faces = faces;

        // Bet slots come first, so quickMoveStack treats index 0 as the bet slot and every later
        // index as the player inventory.
        for (int i = 0; i < SlotMachineBlockEntity.SLOTS; i++) {
            addSlot(new Slot(bets, i, BET_X[i], BET_Y) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return acceptsBet(stack);
                }
            });
        }
        addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
        addDataSlots(faces);
    }

    public SlotMachineBlockEntity machine() {
        return machine;
    }

    /** Current stop of one reel (wrapped into range). */
    public int face(int reel) {
        return Math.floorMod(faces.get(reel), SlotMachineGame.FACES);
    }

    public boolean acceptsBet(ItemStack stack) {
        return CasinoSettings.accepts(machine == null
                ? CasinoSettings.forMenu(containerId)
                : CasinoSettings.settings(machine), stack);
    }

    public static boolean validBet(ItemStack stack) {
        return CasinoBets.accepts(stack);
    }

    @Override
    public void clicked(int slotId, int buttonNum, ContainerInput containerInput, Player player) {
        if (!stillValid(player) || !CasinoWagerRouting.mayUse(machine, bets, player)) {
            return;
        }
        // Taken before the click so changed() can compare the bet container before and after it.
        boolean wasEmpty = bets.isEmpty();
        super.clicked(slotId, buttonNum, containerInput, player);
        CasinoWagerRouting.changed(machine, bets, player, wasEmpty);
    }

    /** Button 0 pulls the lever. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Refused unless this is button 0 on a server player's open menu whose machine is idle and
        // still in reach.
        if (id != 0 || machine == null || machine.isSpinning() || !stillValid(player)
                || player.containerMenu != this || !(player instanceof ServerPlayer server)) {
            return false;
        }
        if (!CasinoWagerRouting.mayUse(machine, bets, player)) {
            return false;
        }
        machine.start(server);
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (!stillValid(player) || !CasinoWagerRouting.mayUse(machine, bets, player)) {
            return ItemStack.EMPTY;
        }
        boolean wasEmpty = bets.isEmpty();
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();
        if (index < 1) {
            // A bet goes back into the player inventory, searching from the last slot backwards;
            // an empty result tells the caller nothing moved.
            if (!moveItemStackTo(stack, 1, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (acceptsBet(stack)) {
            if (!moveItemStackTo(stack, 0, 1, false)) {
                return ItemStack.EMPTY;
            }
        } else {
            return ItemStack.EMPTY;
        }
        // An emptied source slot is cleared; otherwise the remainder is marked changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        CasinoWagerRouting.changed(machine, bets, player, wasEmpty);
        return result;
    }

    @Override
    public boolean stillValid(Player player) {
        if (machine == null) return true;
        BlockPos pos = machine.getBlockPos();
        // False while spinning, once the block entity at the position is no longer this one, or
        // beyond 4.5 blocks; while the reels spin, clicks and shift-clicks are therefore refused.
        return !machine.isSpinning()
                && player.level().getBlockEntity(pos) == machine
                && player.isWithinBlockInteractionRange(pos, 4.5);
    }
}
