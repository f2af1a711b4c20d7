/*
 * Nine-slot betting menu laid out as three rows by three color columns (column = slot % 3), backed
 * by the table's shared bet container, a player's group draft, or on the client a fresh container
 * with no table. Slot and drag rules keep stakes in a single column, and editable decides who may
 * change slots from which container is shown and whether a group round is enrolling. Menu buttons
 * start a solo spin, register or withdraw a group entry, or claim credits. broadcastChanges sends
 * the lobby view as JSON whenever it changes, and removed refunds a closed draft.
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

public final class RouletteMenu extends AbstractContainerMenu {
	/**
	 * Button ids for clickMenuButton; SEVERAL is also the stakedColor result for mixed columns.
	 */
	public static final int
		SEVERAL = -2,
		SOLO = 0,
		GROUP = 1,
		WITHDRAW = 2,
		CLAIM = 3;
	/**
	 * Last lobby JSON sent, so identical updates are skipped.
	 */
	private String lastLobby = "";
	/**
	 * Column locked by the first slot of a quick-craft drag; -1 when none.
	 */
	private int dragColor = -1;
	private Set<Slot> screenDrag;
	private final SimpleContainer bets;
	private final RouletteBlockEntity table;
	private final Inventory inventory;

	/**
	 * Client-side constructor: no table, an empty container, and lobby state for this id cleared.
	 */
	public RouletteMenu(int id, Inventory inventory) {
		this(id, inventory, null, new SimpleContainer(9));
	}

	public RouletteMenu(int id, Inventory inventory, RouletteBlockEntity table, SimpleContainer bets) {
		super(RouletteMod.MENU, id);
		this.table = table;
		this.inventory = inventory;
		this.bets = bets;
		if (table == null) DerbyLobby.clearRoulette(id);
		for (int i = 0; i < 9; i++) {
			int col = i % 3;
			int row = i / 3;
			// Column col sits at x 48 + 56·col and row at y 70 + 20·row.
			addSlot(new Slot(bets, i, 48 + col * 56, 70 + row * 20) {
				@Override
				public boolean mayPlace(ItemStack stack) {
					// Placement also needs the slot's column to match any column already staked.
					return editable(inventory.player) && acceptsBet(stack) && open(container, getContainerSlot());
				}

				@Override
				public boolean mayPickup(Player player) {
					return editable(player);
				}

				@Override
				public boolean isHighlightable() {
					return hasItem() || open(container, getContainerSlot());
				}
			});
		}
		addStandardInventorySlots(inventory, 31, 176);
	}

	public RouletteBlockEntity table() { return table; }

	/**
	 * Returns -1 when empty, the shared column, or SEVERAL: items in slots 1 and 4 give 1, in
	 * slots 1 and 2 give -2.
	 */
	public static int stakedColor(Container bets) {
		int color = -1;
		for (int i = 0; i < 9; i++) {
			if (bets.getItem(i).isEmpty()) continue;
			if (color == -1) color = i % 3;
			else if (color != i % 3) return SEVERAL;
		}
		return color;
	}

	public int stakedColor() { return stakedColor(bets); }

	private static boolean open(Container bets, int slot) {
		int color = stakedColor(bets);
		return color == -1 || color == slot % 3;
	}

	public void followDrag(Set<Slot> slots) {
		screenDrag = slots;
	}

	@Override
	public boolean canDragTo(Slot slot) {
		// Rejects any bet slot whose column differs from another bet slot in the screen's drag
		// set.
		if (screenDrag != null && slot.container == bets) for (Slot s : screenDrag) {
			if (s.container == bets && s.getContainerSlot() % 3 != slot.getContainerSlot() % 3) return false;
		}
		return super.canDragTo(slot);
	}

	@Override
	public void clicked(int slotIndex, int buttonNum, ContainerInput input, Player player) {
		if (!stillValid(player)) return;
		boolean quickCraft = input == ContainerInput.QUICK_CRAFT;
		// A confirmed player who cannot edit may still click their own inventory slots (index 9
		// and up), but not drag.
		if (!editable(player)) {
			boolean confirmed = table == null ? lobby().confirmed() : bets != table.bets() &&
				table.group().confirmed(player.getUUID());
			if (confirmed && !quickCraft && slotIndex >= 9 && slotIndex < slots.size()) super.clicked(slotIndex, buttonNum, input, player);
			return;
		}
		boolean wasEmpty = bets.isEmpty();
		if (quickCraft) {
			// Header 0 starts a drag and clears the column; header 1 adds a slot, the first open
			// slot sets the column, and a slot in another column drops the whole click.
			int header = getQuickcraftHeader(buttonNum);
			if (header == 0) dragColor = -1;
			else if (header == 1 && slotIndex >= 0 && slotIndex < 9 && open(bets, slotIndex)) {
				int color = slotIndex % 3;
				if (dragColor == -1) dragColor = color;
				else if (color != dragColor) return;
			}
		}
		super.clicked(slotIndex, buttonNum, input, player);
		// The routing hook learns whether the bets were empty before this click.
		if (table != null && bets == table.bets()) CasinoWagerRouting.changed(table, bets, player, wasEmpty);
	}

	public boolean acceptsBet(ItemStack stack) {
		return CasinoSettings.accepts(table == null ? CasinoSettings.forMenu(containerId) : CasinoSettings.settings(table), stack);
	}

	public static boolean validBet(ItemStack stack) { return CasinoBets.accepts(stack); }

	private boolean editable(Player player) {
		// No table: editable until confirmed. Shared bets: only while no group is enrolling. A
		// draft: only while enrolling and owned.
		if (table == null) return !lobby().confirmed();
		if (bets == table.bets()) return !table.group().enrolling() && CasinoWagerRouting.mayUse(table, bets, player);
		return table.group().enrolling() && player instanceof ServerPlayer server && table.group().owns(server, bets);
	}

	public DerbyLobby.View lobby() { return DerbyLobby.rouletteView(containerId); }

	@Override
	public void broadcastChanges() {
		super.broadcastChanges();
		// Builds the lobby view per player and sends it only when its JSON differs from the last
		// one sent.
		if (table != null && inventory.player instanceof ServerPlayer player) {
			RouletteGroup group = table.group();
			String update = DerbyLobby.json(new DerbyLobby.View(group.enrolling(), group.seconds(),
				group.confirmed(player.getUUID()), group.allowed(), !editable(player),
				DerbyCredits.get(player.level().getServer()).available(player), group.members()), true);
			if (!update.equals(lastLobby)) DerbyLobby.send(player, containerId, lastLobby = update);
			return;
		}
	}

	@Override
	public boolean clickMenuButton(Player player, int button) {
		// Buttons work only server-side, for the player whose open menu is this one.
		if (table == null || !stillValid(player) || player.containerMenu != this ||
			!(player instanceof ServerPlayer server)) return false;
		return switch (button) {
			case SOLO -> {
				if (bets != table.bets() || !editable(player)) yield false;
				table.start(server);
				yield true;
			}
			case GROUP -> editable(player) && table.group().register(server, bets);
			case WITHDRAW -> bets != table.bets() && table.group().withdraw(server, bets);
			case CLAIM -> {
				DerbyCredits.get(server.level().getServer()).pay(server, true);
				yield true;
			}
			default -> false;
		};
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		if (!stillValid(player) || !editable(player)) return ItemStack.EMPTY;
		boolean wasEmpty = bets.isEmpty();
		if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
		Slot slot = slots.get(index);
		if (!slot.hasItem()) return ItemStack.EMPTY;
		ItemStack stack = slot.getItem();
		ItemStack original = stack.copy();
		// Bet slots empty into the inventory from its end; inventory stacks enter the bets only if
		// accepted and columns are not already mixed.
		if (index < 9) {
			if (!moveItemStackTo(stack, 9, slots.size(), true)) return ItemStack.EMPTY;
		} else if (!acceptsBet(stack) || stakedColor() == SEVERAL ||
			!moveItemStackTo(stack, 0, 9, false)) return ItemStack.EMPTY;
		if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
		else slot.setChanged();
		if (table != null && bets == table.bets()) CasinoWagerRouting.changed(table, bets, player, wasEmpty);
		return original;
	}

	@Override
	public boolean stillValid(Player player) {
		if (table == null) return true;
		BlockPos pos = table.getBlockPos();
		// Closes while spinning, when the shared bets are shown during enrollment, when the block
		// entity changed, or when the player is out of range with 1.5 blocks' leeway.
		return !table.isSpinning() && (bets != table.bets() || !table.group().enrolling()) &&
			player.level().getBlockEntity(pos) == table && player.isWithinBlockInteractionRange(pos, 1.5);
	}

	@Override
	public void removed(Player player) {
		super.removed(player);
		// Closing a draft hands it to closeDraft for a refund; the shared bet container is left as
		// is.
		if (table == null) DerbyLobby.clearRoulette(containerId);
		else if (bets != table.bets() && player instanceof ServerPlayer server)
			table.group().closeDraft(server, bets);
	}
}
