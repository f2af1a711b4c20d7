/*
 * Runs the container menu for a poker table: three bet slots, 36 player inventory slots, and a
 * block of synced integers that describe the round. On the server, a table block entity runs the
 * round. This menu forwards button clicks to it, tells it when the menu closes, and pushes the
 * lobby text whenever it changes. On the client, where there is no table, the menu reads the
 * phase, cards, flags and per-item balance changes from the synced data, and uses the lobby view
 * to decide whether bets are editable. Inventory and bet slots are hidden and locked outside
 * betting. Balance changes are packed five integers per item, with 32-bit values split into two
 * 16-bit halves.
 */
package fr.ixravio.casino;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Three chip slots plus a 2+3 card deal round. */
public final class PokerMenu extends AbstractContainerMenu implements CardTableLobby.Menu {
    public static final int BET_SLOTS = 3;

    // Button ids.
    public static final int DEAL = 0, CALL = 1, FOLD = 2, GROUP = 3, WITHDRAW = 4, CLAIM = 5;
    // Data slots.
    public static final int D_PHASE = 0, D_PLAYER_COUNT = 1, D_PLAYER = 2,
            D_DEALER_COUNT = 4, D_DEALER = 5, D_BOARD_COUNT = 7, D_BOARD = 8,
            D_TURN_LEFT = 13, D_RESULT = 14, D_FLAGS = 15, D_PAYOUT = 16;
    public static final int D_AIM_YAW = 17, D_AIM_PITCH = 18, D_AIM_SPREAD = 19;
    /**
     * These are bit positions, not masks: can(FLAG_AIM) tests 1 << 4 = 16 in D_FLAGS.
     */
    public static final int FLAG_CALLED = 2, FLAG_AIM = 4;
    public static final int NET_SLOTS = 6;
    public static final int D_NET_COUNT = 20;
    public static final int D_NET_FIRST = 21;
    public static final int NET_FIELDS = 5;
    /**
     * 21 + 6 * 5 = 51 values; the balance table runs from its count at index 20 through index 50.
     */
    public static final int DATA_COUNT = D_NET_FIRST + NET_SLOTS * NET_FIELDS;
    public static final int PHASE_BETTING = 0, PHASE_DEALING = 1, PHASE_DECISION = 2,
            PHASE_BOARD = 3, PHASE_SHOWDOWN = 4, PHASE_RESULT = 5;

    /**
     * One item kind and the signed net change in its count for the round.
     */
    public record ResultDelta(ItemStack prototype, int count) {
    }

    public static final int[] BET_X = {72, 103, 134}, BET_Y = {89, 89, 89};
    public static final int INVENTORY_X = 31, INVENTORY_Y = 176;
    private final SimpleContainer bets;
    private final PokerTableBlockEntity table;
    private final ContainerData data;
    private final Player viewer;
    /**
     * Last lobby text sent to this viewer; it starts null, so the first broadcast with a non-null
     * text always sends.
     */
    private String sentLobby;
    /** Client-side: has the server ever sent the phase? */
    private boolean phaseKnown;

    public PokerMenu(int id, Inventory inventory) {
        // Client-side constructor: there is no table, and an empty container and data block are
        // filled in by sync.
        this(id, inventory, null, new SimpleContainer(BET_SLOTS), new SimpleContainerData(DATA_COUNT));
    }

    public PokerMenu(int id, Inventory inventory, PokerTableBlockEntity table, SimpleContainer bets, ContainerData data) {
        super(RouletteMod.POKER_MENU, id);
        this.table = table;
        this.viewer = inventory.player;
        this.bets = bets;
        this.data = data;
        for (int i = 0; i < BET_SLOTS; i++) {
            addSlot(new CasinoSlot(bets, i, BET_X[i], BET_Y[i]) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Bet slots accept only accepted currencies, and only while betting and while
                    // the draft can still be edited; isActive hides them outside betting.
                    return editableBets() && acceptsBet(stack);
                }

                @Override
                public boolean mayPickup(Player player) {
                    return editableBets();
                }

                @Override
                public boolean isActive() {
                    return betting();
                }
            });
        }
        // Main rows use inventory indices 9 to 35 and the hotbar uses 0 to 8, 58 px below the
        // grid's top; being added after the bets, they start at menu index 3.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++)
                addSlot(new HideableSlot(inventory, col + row * 9 + 9, INVENTORY_X + col * 18, INVENTORY_Y + row * 18));
        }
        for (int col = 0; col < 9; col++)
            addSlot(new HideableSlot(inventory, col, INVENTORY_X + col * 18, INVENTORY_Y + 58));
        // Registering the data makes the server sync these values to the client.
        addDataSlots(data);
    }

    /** Player inventory slot, hidden and locked outside the betting phase. */
    private final class HideableSlot extends CasinoSlot {
        HideableSlot(Inventory inventory, int index, int x, int y) {
            super(inventory, index, x, y);
        }

        @Override
        public boolean isActive() {
            return betting();
        }

        @Override
        public boolean mayPickup(Player player) {
            return betting();
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return betting();
        }
    }

    public PokerTableBlockEntity table() {
        return table;
    }

    public SimpleContainer bets() {
        return bets;
    }

    public int phase() {
        return data.get(D_PHASE);
    }

    UUID viewerId() {
        return viewer.getUUID();
    }

    DerbyLobby.View lobby() {
        return DerbyLobby.pokerView(containerId);
    }

    private boolean editableBets() {
        // The client decides from whether its lobby view is confirmed; the server asks the table
        // whether this menu's draft is accepted.
        return betting() && (table == null ? !lobby().confirmed() : table.acceptsDraft(this));
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // The lobby text only goes to a server player who still has this exact menu open.
        if (table != null && viewer instanceof ServerPlayer player
                && player.containerMenu == this) {
            String current = table.lobby(player);
            // Sent only when the text changes, not on every broadcast.
            if (!current.equals(sentLobby)) {
                sentLobby = current;
                DerbyLobby.send(player, containerId, current);
            }
        }
    }

    public boolean betting() {
        // Before the phase first syncs, client data reads 0, which is PHASE_BETTING; phaseKnown
        // lets callers tell that default from a real value.
        return table != null ? !table.isRoundOn() : data.get(D_PHASE) == PHASE_BETTING;
    }

    /** Menus bound to a table always know the phase. */
    public boolean phaseKnown() {
        return table != null || phaseKnown;
    }

    @Override
    public void setData(int id, int value) {
        super.setData(id, value);
        if (id == D_PHASE) phaseKnown = true;
    }

    public int data(int index) {
        return data.get(index);
    }

    private int[] cards(int countIndex, int firstIndex, int max) {
        // The count is clamped to between 0 and max, so a bad count cannot read past the card
        // fields; a board count of 7 yields 5 cards from indices 8 to 12.
        int n = Math.max(0, Math.min(max, data.get(countIndex)));
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = data.get(firstIndex + i);
        return out;
    }

    public int[] playerCards() {
        return cards(D_PLAYER_COUNT, D_PLAYER, 2);
    }

    public int[] dealerCards() {
        return cards(D_DEALER_COUNT, D_DEALER, 2);
    }

    public int[] boardCards() {
        return cards(D_BOARD_COUNT, D_BOARD, 5);
    }

    public boolean can(int flagBit) {
        return (data.get(D_FLAGS) & (1 << flagBit)) != 0;
    }

    public List<ResultDelta> resultDeltas() {
        return readResultDeltas(data, bets, D_NET_COUNT);
    }

    static List<ResultDelta> readResultDeltas(ContainerData data, SimpleContainer bets, int countIndex) {
        List<ResultDelta> out = new ArrayList<>();
        int n = Math.max(0, Math.min(NET_SLOTS, data.get(countIndex)));
        for (int i = 0; i < n; i++) {
            // Entry i sits at countIndex + 1 + 5i and holds: the source bet slot (1 to 3), the
            // item id's low and high halves, and the delta's low and high halves.
            int at = countIndex + 1 + i * NET_FIELDS;
            int source = data.get(at);
            int item = words(data.get(at + 1), data.get(at + 2));
            int delta = words(data.get(at + 3), data.get(at + 4));
            // A source that names a bet slot gives a one-count copy of that slot's stack, keeping
            // its components; otherwise the registry item id gives a plain stack. Empty results
            // are skipped.
            ItemStack prototype = source >= 1 && source <= BET_SLOTS
                    ? bets.getItem(source - 1).copyWithCount(1)
                    : new ItemStack(BuiltInRegistries.ITEM.byId(item));
            if (!prototype.isEmpty()) out.add(new ResultDelta(prototype, delta));
        }
        return out;
    }

    static void addResultDelta(List<ResultDelta> resultDeltas, ItemStack prototype, int count) {
        for (int i = 0; i < resultDeltas.size(); i++) {
            ResultDelta existing = resultDeltas.get(i);
            // Deltas merge by item and components, so two stakes of the same chip add into one
            // entry.
            if (ItemStack.isSameItemSameComponents(existing.prototype(), prototype)) {
                resultDeltas.set(i, new ResultDelta(existing.prototype(), existing.count() + count));
                return;
            }
        }
        // A seventh distinct item would not fit the six synced entries, so it throws.
        if (resultDeltas.size() >= NET_SLOTS)
            throw new IllegalStateException("Too many card table balance items");
        // Stored with count 1 so the prototype carries no stack size.
        resultDeltas.add(new ResultDelta(prototype.copyWithCount(1), count));
    }

    static void writeResultDeltas(int[] snapshot, int countIndex, List<ResultDelta> resultDeltas,
                                  List<BlackjackTableBlockEntity.Stake> wager) {
        snapshot[countIndex] = resultDeltas.size();
        for (int i = 0; i < resultDeltas.size(); i++) {
            ResultDelta delta = resultDeltas.get(i);
            int at = countIndex + 1 + i * NET_FIELDS;
            for (int slot = 0; slot < wager.size(); slot++) {
                if (ItemStack.isSameItemSameComponents(wager.get(slot).proto(), delta.prototype())) {
                    // 1-based so that 0 stays free; the first stake with the same item and
                    // components wins.
                    snapshot[at] = slot + 1;
                    break;
                }
            }
            int item = BuiltInRegistries.ITEM.getId(delta.prototype().getItem());
            snapshot[at + 1] = item & 0xFFFF; // data slots transport unsigned shorts, not a VarInt
            snapshot[at + 2] = item >>> 16;
            // Negative deltas round-trip: -3 is 0xFFFFFFFD, written as low 0xFFFD and high 0xFFFF,
            // and words rejoins them to -3.
            snapshot[at + 3] = delta.count() & 0xFFFF;
            snapshot[at + 4] = delta.count() >>> 16;
        }
    }

    private static int words(int low, int high) {
        // Masking each half first drops any sign extension a half may carry before the halves are
        // joined.
        return (low & 0xFFFF) | ((high & 0xFFFF) << 16);
    }

    /** Accepted currencies come from the block, not from what happens to be bet at the moment. */
    public boolean acceptsBet(ItemStack stack) {
        return CasinoSettings.accepts(table == null
                ? CasinoSettings.forMenu(containerId) : CasinoSettings.settings(table), stack);
    }

    /** Does the given inventory hold twice the bet of every item (piles summed per item)? */
    public boolean canAffordCall(List<ItemStack> inventory) {
        for (int i = 0; i < BET_SLOTS; i++) {
            ItemStack kind = bets.getItem(i);
            if (kind.isEmpty()) continue;
            int needed = 0;
            // Piles of the same kind are summed: bets of 10 and 5 of one chip need 30 in the
            // inventory. Each matching pile repeats the same check.
            for (int j = 0; j < BET_SLOTS; j++) if (ItemStack.isSameItemSameComponents(kind, bets.getItem(j)))
                needed += bets.getItem(j).getCount();
            int have = 0;
            for (ItemStack stack : inventory) if (ItemStack.isSameItemSameComponents(kind, stack))
                have += stack.getCount();
            if (have < needed * 2) return false;
        }
        return true;
    }

    public boolean hasBet() {
        for (int i = 0; i < BET_SLOTS; i++) if (!bets.getItem(i).isEmpty()) return true;
        return false;
    }

    /** Shows the shared wager in the bet slots. */
    @Override
    public void showWager(List<ItemStack> stakes) {
        // Stakes past the third are not shown; each is copied so a slot never shares a stack with
        // the caller's list.
        for (int i = 0; i < BET_SLOTS; i++)
            bets.setItem(i, i < stakes.size() ? stakes.get(i).copy() : ItemStack.EMPTY);
        // Broadcast right away so viewers see the wager without waiting for the next tick.
        broadcastChanges();
    }

    @Override
    public void clearBets() {
        for (int i = 0; i < BET_SLOTS; i++) bets.setItem(i, ItemStack.EMPTY);
        broadcastChanges();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (table == null || !(player instanceof ServerPlayer serverPlayer)
                || player.containerMenu != this || !stillValid(player)) return false;
        // The table decides what each button id does and whether the click succeeded.
        return table.menuButton(serverPlayer, this, id);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicks are refused in both directions unless bets are editable, which keeps them
        // from getting round the slot locks.
        if (!editableBets()) return ItemStack.EMPTY;
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index < BET_SLOTS) {
            // Bet items return to the inventory, searching from the hotbar end first.
            if (!moveItemStackTo(stack, BET_SLOTS, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!acceptsBet(stack) || !moveItemStackTo(stack, 0, BET_SLOTS, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        if (table == null) return true;
        BlockPos pos = table.getBlockPos();
        // Stays open through a round; only the block entity at the position and the table's range
        // check close it.
        return player.level().getBlockEntity(pos) == table
                && table.isInRange(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // A client menu drops its lobby view; a server menu tells the table this viewer left.
        if (table == null) DerbyLobby.clearPoker(containerId);
        if (table != null && player instanceof ServerPlayer serverPlayer) table.menuClosed(serverPlayer, this);
    }
}
