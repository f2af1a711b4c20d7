/*
 * Pairs bet slots at BET_X/BET_Y with the player inventory and one synced data value holding the
 * wheel's segment. Every click or shift-click needs stillValid and CasinoWagerRouting.mayUse
 * first. Afterwards it reports the bet container to CasinoWagerRouting.changed, along with whether
 * the container was empty beforehand. Menu button 0 starts a spin. The client form has no wheel
 * and checks bets through the settings for its container id.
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

public final class FortuneWheelMenu extends AbstractContainerMenu {
    public static final int[] BET_X = {72, 103, 134};
    public static final int[] BET_Y = {110, 110, 110};
    public static final int INVENTORY_X = 31;
    public static final int INVENTORY_Y = 176;

    private final SimpleContainer bets;
    private final FortuneWheelBlockEntity wheel;
    private final ContainerData faces;

    public FortuneWheelMenu(int id, Inventory inventory) {
        // Client-side form, with no wheel, a local bet container and one data value filled by
        // sync.
        this(id, inventory, null, new SimpleContainer(FortuneWheelBlockEntity.SLOTS), new SimpleContainerData(1));
    }

    public FortuneWheelMenu(int id, Inventory inventory, FortuneWheelBlockEntity wheel, SimpleContainer bets, ContainerData faces) {
        super(RouletteMod.WHEEL_MENU, id);
        this.wheel = wheel;
        this.bets = bets;
        this.faces = faces;
        // Bet slots are added first, so slot indices below BET_X.length are bets and the player
        // inventory follows. quickMoveStack relies on that boundary.
        for (int i = 0; i < FortuneWheelBlockEntity.SLOTS; i++) {
            addSlot(new Slot(bets, i, BET_X[i], BET_Y[i]) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return acceptsBet(stack);
                }
            });
        }
        addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
        addDataSlots(faces);
    }

    public FortuneWheelBlockEntity wheel() {
        return wheel;
    }

    public int segment() {
        // floorMod keeps the value between 0 and 15 even if it is negative; for example, -1
        // becomes 15.
        return Math.floorMod(faces.get(0), FortuneWheelGame.SEGMENTS);
    }

    public boolean acceptsBet(ItemStack stack) {
        return CasinoSettings.accepts(
            wheel == null ? CasinoSettings.forMenu(containerId) : CasinoSettings.settings(wheel),
            stack);
    }

    public static boolean validBet(ItemStack stack) {
        return CasinoBets.accepts(stack);
    }

    @Override
    public void clicked(int slotIndex, int buttonNum, ContainerInput input, Player player) {
        if (!stillValid(player) || !CasinoWagerRouting.mayUse(wheel, bets, player)) {
            return;
        }
        // Emptiness is captured before the click so the routing can tell whether this change
        // placed the first bet.
        boolean wasEmpty = bets.isEmpty();
        super.clicked(slotIndex, buttonNum, input, player);
        CasinoWagerRouting.changed(wheel, bets, player, wasEmpty);
    }

    @Override
    public boolean clickMenuButton(Player player, int button) {
        // Button 0 starts a spin on the server.
        if (button == 0 && wheel != null && !wheel.isSpinning() && stillValid(player) && player.containerMenu == this
            && player instanceof ServerPlayer server) {
            // The wager routing must still allow this player, even after the other checks pass.
            if (!CasinoWagerRouting.mayUse(wheel, bets, player)) {
                return false;
            }
            wheel.start(server);
            return true;
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (!stillValid(player) || !CasinoWagerRouting.mayUse(wheel, bets, player)) {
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
        ItemStack original = stack.copy();
        // A bet slot empties into the inventory, filling from the end. An inventory stack moves
        // only into bet slots, and only if acceptsBet allows it.
        if (index < BET_X.length) {
            if (!moveItemStackTo(stack, BET_X.length, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!acceptsBet(stack) || !moveItemStackTo(stack, 0, BET_X.length, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        CasinoWagerRouting.changed(wheel, bets, player, wasEmpty);
        // Returns the copy taken before moving, and an empty stack when nothing moved.
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client menu has no wheel to check against.
        if (wheel == null) {
            return true;
        }
        BlockPos pos = wheel.getBlockPos();
        // The menu is not valid while the wheel spins, if the block entity at the position was
        // replaced, or if the player is beyond 4.5 blocks.
        return !wheel.isSpinning() && player.level().getBlockEntity(pos) == wheel
            && player.isWithinBlockInteractionRange(pos, 4.5);
    }
}
