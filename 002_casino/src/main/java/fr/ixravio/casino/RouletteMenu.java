/*
 * Runs the Roulette bet grid as a container menu: nine bet slots in three pay-line columns, then
 * the player's standard inventory slots. The column rule lives in stakedColor and open, which each
 * bet slot's mayPlace and highlight consult. clicked and canDragTo keep quick-craft drags in one
 * column, and quickMoveStack refuses to stake onto a spread grid. Clicks, shift-clicks and the
 * play button first pass stillValid and CasinoWagerRouting.mayUse. Click handlers then report to
 * CasinoWagerRouting.changed whether the grid was empty beforehand.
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

/**
 * The Roulette table's menu: a 3×3 grid of bet slots whose columns are the red, black and green
 * pay-lines. Once a chip is staked, only its column accepts more.
 */
public final class RouletteMenu extends AbstractContainerMenu {
    /** {@link #stakedColor} value for chips spread across several columns. */
    public static final int SEVERAL = -2;

    /** The pay-line column of the current quick-craft drag; {@code -1} until it reaches an open bet slot. */
    private int dragColor = -1;

    /** The screen's quick-craft slots, followed so a drag cannot spread over several columns. */
    private Set<Slot> screenDrag;

    /** The player's bet slots. */
    private final SimpleContainer bets;

    /** {@code null} on the client. */
    private final RouletteBlockEntity table;

    /** The player's own inventory. */
    private final Inventory inventory;

    /** The client side, without a table behind the menu. */
    public RouletteMenu(final int containerId, final Inventory inventory) {
        // The client builds its own nine-slot container and passes no table, so stillValid always
        // passes and acceptsBet reads the settings tied to this container id.
        this(containerId, inventory, null, new SimpleContainer(9));
    }

    public RouletteMenu(final int containerId, final Inventory inventory, final RouletteBlockEntity table,
            final SimpleContainer bets) {
        super(RouletteMod.MENU, containerId);
        this.table = table;
        this.inventory = inventory;
        this.bets = bets;
        // Bet slots take menu indices 0 to 8, so menu index equals container index and slot % 3 is
        // its column; e.g. slot 5 is column 2, row 1, drawn at x 160, y 90.
        for (int slot = 0; slot < 9; slot++) {
            final int column = slot % 3;
            final int row = slot / 3;
            addSlot(new Slot(bets, slot, 48 + column * 56, 70 + row * 20) {
                @Override
                public boolean mayPlace(final ItemStack stack) {
                    // The whole grid is rescanned on each placement: a chip is refused if the
                    // settings reject it or another column already holds chips.
                    return acceptsBet(stack) && open(container, getContainerSlot());
                }

                @Override
                public boolean isHighlightable() {
                    // Empty slots in closed columns get no hover highlight; filled slots always
                    // do.
                    return hasItem() || open(container, getContainerSlot());
                }
            });
        }
        addStandardInventorySlots(inventory, 31, 176);
    }

    /** {@code null} on the client. */
    public RouletteBlockEntity table() {
        return table;
    }

    /**
     * The pay-line column chips are staked on, {@link #SEVERAL} when they span several, or
     * {@code -1} when empty.
     */
    public static int stakedColor(final Container bets) {
        // Remembers the column of the first filled slot and stops at any filled slot in another
        // column; e.g. chips in slots 1 and 7 give 1, chips in 1 and 2 give SEVERAL, an empty grid
        // gives -1.
        int color = -1;
        for (int slot = 0; slot < 9; slot++) {
            if (bets.getItem(slot).isEmpty()) {
                continue;
            }
            if (color == -1) {
                color = slot % 3;
            } else if (color != slot % 3) {
                return SEVERAL;
            }
        }
        return color;
    }

    public int stakedColor() {
        return stakedColor(bets);
    }

    /** A bet slot is open while nothing is staked or while its column is the staked one. */
    private static boolean open(final Container bets, final int slot) {
        // Recomputed from the grid on every call, so all three columns reopen once the grid is
        // emptied.
        final int color = stakedColor(bets);
        return color == -1 || color == slot % 3;
    }

    /** Follows the screen's quick-craft slots. */
    public void followDrag(final Set<Slot> slots) {
        // The set is kept by reference, so slots the screen adds later are seen by canDragTo.
        screenDrag = slots;
    }

    @Override
    public boolean canDragTo(final Slot slot) {
        // Refuses a bet slot when a bet slot already in the drag lies in another column; e.g. with
        // slot 0 in the drag, slot 4 (column 1) is refused but slot 3 is allowed. Inventory slots
        // are never restricted here.
        if (screenDrag != null && slot.container == bets) {
            for (final Slot filled : screenDrag) {
                if (filled.container == bets && filled.getContainerSlot() % 3 != slot.getContainerSlot() % 3) {
                    return false;
                }
            }
        }
        return super.canDragTo(slot);
    }

    @Override
    public void clicked(final int slotId, final int button, final ContainerInput clickType, final Player player) {
        if (!stillValid(player) || !CasinoWagerRouting.mayUse(table, bets, player)) {
            return;
        }
        // Taken before the click so CasinoWagerRouting.changed can tell whether the grid was empty
        // beforehand.
        final boolean wasEmpty = bets.isEmpty();
        // A quick-craft drag stays in the column of the first open bet slot it reaches.
        if (clickType == ContainerInput.QUICK_CRAFT) {
            // Header 0 starts a drag and clears the column; header 1 adds a slot. Only open bet
            // slots fix the column, so a drag that first crosses closed slots takes the column of
            // the first open one.
            final int mode = AbstractContainerMenu.getQuickcraftHeader(button);
            if (mode == 0) {
                dragColor = -1;
            } else if (mode == 1 && slotId >= 0 && slotId < 9 && open(bets, slotId)) {
                final int color = slotId % 3;
                if (dragColor == -1) {
                    dragColor = color;
                } else if (color != dragColor) {
                    // Returning before super keeps a slot of another column out of the drag and
                    // skips the change report.
                    return;
                }
            }
        }
        super.clicked(slotId, button, clickType, player);
        CasinoWagerRouting.changed(table, bets, player, wasEmpty);
    }

    /** Whether this table's settings accept the stack as a bet. */
    public boolean acceptsBet(final ItemStack stack) {
        // Without a table, the settings come from this menu's container id instead.
        return CasinoSettings.accepts(table == null ? CasinoSettings.forMenu(containerId)
                : CasinoSettings.settings(table), stack);
    }

    /** Whether the stack is a casino bet at all. */
    public static boolean validBet(final ItemStack stack) {
        return CasinoBets.accepts(stack);
    }

    /** Button 0 starts the spin on the server, if the player may still use the table. */
    @Override
    public boolean clickMenuButton(final Player player, final int buttonId) {
        // A spin starts only for button 0, on the server, with the table idle, the player still
        // valid and this menu still open; the ServerPlayer pattern also leaves out the client.
        if (buttonId == 0 && table != null && !table.isSpinning() && stillValid(player)
                && player.containerMenu == this && player instanceof final ServerPlayer server) {
            if (!CasinoWagerRouting.mayUse(table, bets, player)) {
                return false;
            }
            table.start(server);
            return true;
        }
        return false;
    }

    /**
     * Shift-click moves chips between the bet grid and the player's inventory; chips only enter
     * the grid while they are not spread over several columns.
     */
    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        if (!stillValid(player) || !CasinoWagerRouting.mayUse(table, bets, player)) {
            return ItemStack.EMPTY;
        }
        final boolean wasEmpty = bets.isEmpty();
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        final Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        final ItemStack stack = slot.getItem();
        // A copy is returned because moveItemStackTo shrinks stack in place; returning EMPTY tells
        // the caller nothing moved.
        final ItemStack original = stack.copy();
        // Indices below 9 are bet slots and go back to player slots 9 onward, filled from the end.
        // Player chips enter only when the settings accept them and the grid is not spread;
        // moveItemStackTo tries bet slots 0 to 8 in order.
        if (index < 9) {
            if (!moveItemStackTo(stack, 9, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!acceptsBet(stack) || stakedColor() == SEVERAL
                || !moveItemStackTo(stack, 0, 9, false)) {
            return ItemStack.EMPTY;
        }
        // A fully moved stack clears its slot through setByPlayer; a partial move only marks the
        // slot changed.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        CasinoWagerRouting.changed(table, bets, player, wasEmpty);
        return original;
    }

    @Override
    public boolean stillValid(final Player player) {
        if (table == null) {
            return true;
        }
        final BlockPos pos = table.getBlockPos();
        // A running spin makes the menu invalid, as do a replaced or removed block entity and a
        // player farther than 1.5 blocks beyond interaction reach; clicks are then ignored.
        return !table.isSpinning() && player.level().getBlockEntity(pos) == table
                && player.isWithinBlockInteractionRange(pos, 1.5);
    }

    @Override
    public void removed(final Player player) {
        super.removed(player);
    }
}
