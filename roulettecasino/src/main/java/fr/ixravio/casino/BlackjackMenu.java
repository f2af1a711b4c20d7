/*
 * Server-side and client-side container for a blackjack or baccarat table, holding three bet
 * slots, the player inventory and a block of synced data slots. On the server it reads its state
 * from the table block entity, sends the table's lobby JSON whenever it changes, and passes button
 * clicks and closing to the table. On the client, where table is null, it relies on the synced
 * data slots and on the lobby view cached under the container id. Whether slots can be edited
 * depends on the betting phase and, for the bet slots, on whether the player's draft is still
 * open.
 */
package fr.ixravio.casino;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class BlackjackMenu extends AbstractContainerMenu implements CardTableLobby.Menu {
    public static final int BET_SLOTS = 3;
    /**
     * Button ids are passed unchanged to table.menuButton. The blackjack and baccarat numbers
     * overlap, so GROUP and BACCARAT_FIRST are both 4.
     */
    public static final int DEAL = 0, HIT = 1, STAND = 2, DOUBLE = 3, GROUP = 4, WITHDRAW = 5, CLAIM = 6;
    public static final int BACCARAT_FIRST = 4, BACCARAT_GROUP_FIRST = 7,
            BACCARAT_WITHDRAW = 10, BACCARAT_CLAIM = 11;
    final boolean baccarat;

    /**
     * Data slot layout: the player card count is at 1 and cards at 2 to 13, and the dealer count
     * is at 14 with cards at 15 to 26. Both card blocks hold up to MAX_CARDS (12) cards.
     * Settlement deltas are read from D_NET_COUNT (35) onward, within the 66 slots.
     */
    public static final int D_PHASE = 0, D_PLAYER_COUNT = 1, D_PLAYER = 2, D_DEALER_COUNT = 14, D_DEALER = 15,
            D_TURN_LEFT = 27, D_RESULT = 28, D_FLAGS = 29, D_PAYOUT = 30, D_AIM_YAW = 31, D_AIM_PITCH = 32,
            D_AIM_SPREAD = 33, D_BACCARAT_BET = 34, DATA_COUNT = 66;
    static final int D_NET_COUNT = 35;
    public static final int MAX_CARDS = 12;
    public static final int FLAG_AIM = 4;
    public static final int PHASE_BETTING = 0, PHASE_DEALING = 1, PHASE_TURN = 2, PHASE_DRAWING = 3,
            PHASE_DEALER = 4, PHASE_RESULT = 5;

    public static final int[] BET_X = {72, 103, 134}, BET_Y = {96, 96, 96};
    public static final int INVENTORY_X = 31, INVENTORY_Y = 176;

    private final SimpleContainer bets;
    private final BlackjackTableBlockEntity table;
    private final ContainerData data;
    private final Player viewer;
    /**
     * Set on the client once the phase slot arrives, because before that the default 0 would read
     * as PHASE_BETTING.
     */
    private boolean phaseKnown;
    /**
     * Last lobby JSON sent to this player, so broadcastChanges only resends it when the text
     * differs.
     */
    private String sentLobby;

    /**
     * Client constructors: there is no table, and the empty container and data are filled in by
     * server sync.
     */
    public BlackjackMenu(int id, Inventory inventory) { this(id, inventory, null, new SimpleContainer(BET_SLOTS), new SimpleContainerData(DATA_COUNT), false); }
    static BlackjackMenu baccarat(int id, Inventory inventory) { return new BlackjackMenu(id, inventory, null, new SimpleContainer(BET_SLOTS), new SimpleContainerData(DATA_COUNT), true); }

    public BlackjackMenu(int id, Inventory inventory, BlackjackTableBlockEntity table, SimpleContainer bets, ContainerData data) {
        this(id, inventory, table, bets, data, table != null && table.baccarat());
    }

    private BlackjackMenu(int id, Inventory inventory, BlackjackTableBlockEntity table, SimpleContainer bets, ContainerData data, boolean baccarat) {
        super(baccarat ? RouletteMod.BACCARAT_MENU : RouletteMod.BLACKJACK_MENU, id);
        this.baccarat = baccarat;
        this.table = table; this.bets = bets; this.data = data; this.viewer = inventory.player;
        // Slot indices: the bets are 0 to 2, the main inventory rows (inventory indices 9 to 35)
        // are 3 to 29, and the hotbar (indices 0 to 8) is 30 to 38. quickMoveStack depends on this
        // order.
        for (int i = 0; i < BET_SLOTS; i++) addSlot(new CasinoSlot(bets, i, BET_X[i], BET_Y[i]) {
            @Override public boolean mayPlace(ItemStack stack) { return editableBets() && acceptsBet(stack); }
            @Override public boolean mayPickup(Player player) { return editableBets(); }
            @Override public boolean isActive() { return betting(); }
        });
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++)
            addSlot(new HideableSlot(inventory, c + r * 9 + 9, INVENTORY_X + c * 18, INVENTORY_Y + r * 18));
        for (int c = 0; c < 9; c++) addSlot(new HideableSlot(inventory, c, INVENTORY_X + c * 18, INVENTORY_Y + 58));
        addDataSlots(data);
    }

    /** Player inventory slot that is only shown and usable while betting. */
    private final class HideableSlot extends CasinoSlot {
        HideableSlot(Inventory inventory, int index, int x, int y) { super(inventory, index, x, y); }
        @Override public boolean isActive() { return betting(); }
        @Override public boolean mayPickup(Player player) { return betting(); }
        @Override public boolean mayPlace(ItemStack stack) { return betting(); }
    }

    @Override
    public BlackjackTableBlockEntity table() { return table; }

    @Override
    public SimpleContainer bets() { return bets; }

    public int phase() { return data.get(D_PHASE); }

    /**
     * The server asks the table whether a round is on. The client uses the synced phase, which
     * reads as betting until the first update arrives.
     */
    public boolean betting() { return table != null ? !table.isRoundOn() : data.get(D_PHASE) == PHASE_BETTING; }

    /** Bets are editable while betting, until the client's seat is confirmed or the table no longer accepts the draft. */
    private boolean editableBets() {
        return betting() && (table == null ? !lobby().lobby().confirmed() : table.acceptsDraft(this));
    }

    BlackjackLobby.View lobby() { return BlackjackLobby.view(containerId); }
    UUID viewerId() { return viewer.getUUID(); }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Runs only on the server, and only while this menu is still the player's open container.
        if (table == null || !(viewer instanceof ServerPlayer player) || player.containerMenu != this) return;
        var json = table.lobby(player);
        if (!json.equals(sentLobby)) { sentLobby = json; DerbyLobby.send(player, containerId, json); }
    }

    /** Always known on the server; on the client only once the phase data slot has been received. */
    public boolean phaseKnown() { return table != null || phaseKnown; }

    @Override
    public void setData(int id, int value) {
        super.setData(id, value);
        if (id == D_PHASE) phaseKnown = true;
    }

    public int data(int i) { return data.get(i); }

    public int[] cards(boolean dealer) {
        // The count is clamped to 0 to 12 so a bad value never reads outside the card block. For
        // example, a count of 15 reads 12 cards and -1 reads none.
        int count = Math.max(0, Math.min(MAX_CARDS, data.get(dealer ? D_DEALER_COUNT : D_PLAYER_COUNT))), base = dealer ? D_DEALER : D_PLAYER;
        int[] out = new int[count];
        for (int i = 0; i < count; i++) out[i] = data.get(base + i);
        return out;
    }

    /**
     * Takes a bit index, not a mask: can(FLAG_AIM) tests 1 << 4 = 16 in D_FLAGS.
     */
    public boolean can(int bit) { return (data.get(D_FLAGS) & (1 << bit)) != 0; }
    /** Settlement deltas read from the data slots. */
    public java.util.List<PokerMenu.ResultDelta> resultDeltas() { return PokerMenu.readResultDeltas(data, bets, D_NET_COUNT); }

    public boolean acceptsBet(ItemStack stack) {
        var settings = table == null ? CasinoSettings.forMenu(containerId) : CasinoSettings.settings(table);
        return CasinoSettings.accepts(settings, stack);
    }

    public static boolean validBet(ItemStack stack) { return CasinoBets.accepts(stack); }

    /** For each staked item kind, checks that the inventory holds at least as much as is staked. */
    public boolean canAffordDouble(java.util.List<ItemStack> inventory) {
        // For each staked kind the need is the total across all bet slots. Slots of 5 and 3 of the
        // same item need at least 8 in the inventory, while an empty bet always passes.
        for (int i = 0; i < BET_SLOTS; i++) {
            var stack = bets.getItem(i);
            if (stack.isEmpty()) continue;
            int need = 0;
            for (int j = 0; j < BET_SLOTS; j++) if (ItemStack.isSameItemSameComponents(stack, bets.getItem(j)))
                need += bets.getItem(j).getCount();
            int have = 0;
            for (var held : inventory) if (ItemStack.isSameItemSameComponents(stack, held)) have += held.getCount();
            if (have < need) return false;
        }
        return true;
    }

    public boolean hasBet() { for (int i = 0; i < BET_SLOTS; i++) if (!bets.getItem(i).isEmpty()) return true; return false; }

    @Override
    public void showWager(List<ItemStack> stakes) {
        // Stakes are copied so the display slots never share stacks with the caller. Extra stakes
        // beyond three are ignored and unused slots are cleared.
        for (int i = 0; i < BET_SLOTS; i++) bets.setItem(i, i < stakes.size() ? stakes.get(i).copy() : ItemStack.EMPTY);
        broadcastChanges();
    }

    @Override
    public void clearBets() {
        for (int i = 0; i < BET_SLOTS; i++) bets.setItem(i, ItemStack.EMPTY);
        broadcastChanges();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Clicks are refused on the client, from a player whose open menu is another one, or when
        // the player is out of range.
        if (table == null || !(player instanceof ServerPlayer server) || player.containerMenu != this || !stillValid(player)) return false;
        return table.menuButton(server, this, id);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (!betting() || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), copy = stack.copy();
        // Taking from a bet slot needs editable bets. Moving into the bets also needs the stack to
        // be accepted by the table settings.
        if (index < BET_SLOTS ? !editableBets() : (!editableBets() || !acceptsBet(stack))) return ItemStack.EMPTY;
        // Bets go to the inventory range 3 to the end, filled from the end, and inventory stacks
        // go to the bet slots 0 to 2. It returns EMPTY when nothing could move.
        if (!moveItemStackTo(stack, index < BET_SLOTS ? BET_SLOTS : 0, index < BET_SLOTS ? slots.size() : BET_SLOTS, index < BET_SLOTS)) return ItemStack.EMPTY;
        // An emptied source slot is cleared through setByPlayer. A partly moved stack only marks
        // the slot as changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client always stays open. The server closes the menu once the block entity at the
        // position is no longer this table or the player leaves its range.
        if (table == null) return true;
        BlockPos pos = table.getBlockPos();
        return player.level().getBlockEntity(pos) == table && table.isInRange(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // The client drops its cached lobby view for this id, while the server lets the table
        // release this player's menu.
        if (table == null) BlackjackLobby.forget(containerId);
        if (table != null && player instanceof ServerPlayer server) table.menuClosed(server, this);
    }
}
