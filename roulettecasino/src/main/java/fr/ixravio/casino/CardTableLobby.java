/*
 * Keeps a card table's players moving from bet drafting through enrollment into a running hand.
 * Each player fills a three-slot draft container. join turns the draft into a Seat whose items are
 * held as a DerbyCredits credit, and the first join opens a 200-tick enrollment window. tick must
 * be called every game tick: it drops entries whose player left or whose credit lapsed, calls
 * launch at the deadline to move the surviving entries into seats, and during the hand renews
 * their leases until end clears everything. save and load carry credit ids and non-empty drafts
 * across a reload, and the first tick after load releases and refunds them.
 */
package fr.ixravio.casino;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToIntFunction;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Tracks a card table's players: their unconfirmed bet drafts, the confirmed entries for the next hand, and the seats of the
 * running hand, with each confirmed stake held as a credit in {@link DerbyCredits}.
 */
final class CardTableLobby {

    /** The most players one hand can seat. */
    static final int CAPACITY = 7;

    /** How many ticks a running hand's stake credits stay held past each renewal. */
    private static final int LEASE = 400;

    /** The most item stacks the worst-case payout of one seat's stakes may fill. */
    private static final int MAX_PAYOUT_STACKS = 32;

    /**
     * The block entity whose level and position the lobby uses; every draft container also marks
     * it changed.
     */
    private final BlockEntity table;
    /**
     * Prefix of the "Credits" and "Drafts" keys that save writes and load reads.
     */
    private final String saveKey;
    /**
     * Maps a seat's choice to a return numerator, which fits divides by returnDenominator.
     */
    private final java.util.function.IntUnaryOperator maximumReturn;
    private final int returnDenominator;

    /** Called whenever the lobby's state changes. */
    private final Runnable changed;

    /** The contract between this lobby and a table menu. */
    interface Menu {
        BlockEntity table();
        SimpleContainer bets();
        void showWager(List<ItemStack> stakes);
        void clearBets();
    }

    /** A player's unconfirmed bet items, as saved. */
    private record Draft(String owner, List<ItemStack> items) {
        private static final Codec<Draft> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("owner").forGetter(Draft::owner),
                ItemStack.CODEC.listOf().fieldOf("items").forGetter(Draft::items))
                .apply(i, Draft::new));
    }

    /** A confirmed player, the credit holding their stakes, and their chosen settlement shape. */
    record Seat(UUID owner, String name, CasinoPlayerDisplay portrait, String credit,
            List<BlackjackTableBlockEntity.Stake> stakes, List<CasinoExchange.Rule> exchanges, int choice) {}

    /** The confirmed players, keyed by owner. */
    private final Map<UUID, Seat> entries = new LinkedHashMap<>();

    /** Each player's unconfirmed bet container, keyed by owner. */
    private final Map<UUID, SimpleContainer> drafts = new LinkedHashMap<>();

    /** The seats of the running hand; empty when no hand runs. */
    private List<Seat> seats = List.of();

    /** Credits of a hand interrupted by a save, released on the first tick after loading. */
    private List<String> interruptedCredits = List.of();

    /**
     * Game tick of the table's own level at which enrollment closes; -1 means no enrollment, which
     * enrolling() tests as deadline >= 0.
     */
    private long deadline = -1;
    /**
     * Set by load when credits or drafts were restored, so the next tick releases and refunds them
     * once.
     */
    private boolean restored;

    /**
     * A fixed maximum return for every choice, over a denominator of 1.
     */
    CardTableLobby(BlockEntity table, String saveKey, int maximumReturn, Runnable changed) {
        this(table, saveKey, choice -> maximumReturn, 1, changed);
    }

    CardTableLobby(BlockEntity table, String saveKey, java.util.function.IntUnaryOperator maximumReturn,
            int returnDenominator, Runnable changed) {
        this.table = table;
        this.saveKey = saveKey;
        this.maximumReturn = maximumReturn;
        this.returnDenominator = returnDenominator;
        this.changed = changed;
    }

    boolean enrolling() {
        return deadline >= 0;
    }

    boolean running() {
        return !seats.isEmpty();
    }

    int count() {
        // Counts the seats while a hand runs, otherwise the confirmed entries.
        return running() ? seats.size() : entries.size();
    }

    /** The enrollment deadline, in game ticks (negative when no hand is being formed). */
    long deadline() {
        return deadline;
    }

    /** Whether every seat's stake credit is still held. */
    boolean hasAllStakes(ServerLevel server) {
        DerbyCredits credits = DerbyCredits.get(server.getServer());
        // True when no hand runs, since allMatch holds for an empty list.
        return seats.stream().allMatch(seat -> credits.held(seat.credit));
    }

    boolean confirmed(UUID owner) {
        return entries.containsKey(owner);
    }

    /** The player's chosen settlement shape, or {@code -1} if they are not confirmed. */
    int choiceOf(UUID owner) {
        Seat entry = entries.get(owner);
        return entry == null ? -1 : entry.choice;
    }

    /** The seat at this index of the running hand. */
    Seat seat(int index) {
        return seats.get(index);
    }

    /** The seat index a player holds in the running hand, or {@code -1}. */
    int seatOf(UUID id) {
        for (int i = 0; i < seats.size(); i++) {
            if (seats.get(i).owner.equals(id)) return i;
        }
        return -1;
    }

    /** Whether this container is the player's own draft. */
    boolean owns(UUID owner, SimpleContainer items) {
        // Compares by identity, so another container with the same items is not the draft.
        return drafts.get(owner) == items;
    }

    /** A three-slot bet container that marks the table changed whenever it changes. */
    private SimpleContainer newDraft() {
        // Three slots, matching load's cap of three restored items and the stake indices that
        // container writes into.
        return new SimpleContainer(3) {
            @Override
            public void setChanged() {
                super.setChanged();
                table.setChanged();
            }
        };
    }

    /**
     * The player's bet container: their draft while they are unconfirmed and no hand runs, otherwise a fresh container showing
     * their confirmed stakes multiplied by {@code stakeFactor}.
     */
    SimpleContainer container(UUID owner, int stakeFactor) {
        Seat seat = entries.get(owner);
        if (seat == null && !running()) {
            return drafts.computeIfAbsent(owner, id -> newDraft());
        }
        // A fresh container that is never stored in drafts, so edits to it are not kept; a player
        // without an entry during a hand gets it empty. A stake of 4 shown with stakeFactor 2
        // fills its slot with 8.
        SimpleContainer view = newDraft();
        if (seat != null) {
            for (int i = 0; i < seat.stakes.size(); i++) {
                BlackjackTableBlockEntity.Stake stake = seat.stakes.get(i);
                view.setItem(i, stake.proto().copyWithCount(stake.count() * stakeFactor));
            }
        }
        return view;
    }

    /** Confirming next hand. */
    boolean join(ServerPlayer player, Menu menu, Runnable tooLarge) {
        return join(player, menu, 0, tooLarge);
    }

    /**
     * Confirms the player's drafted bets for the next hand, holding them as a credit and starting enrollment if none runs.
     *
     * @param choice the settlement shape, passed to the maximum return
     */
    boolean join(ServerPlayer player, Menu menu, int choice, Runnable tooLarge) {
        // Joining needs a server level and no running hand.
        if (!(table.getLevel() instanceof ServerLevel server) || running()) {
            return false;
        }
        UUID owner = player.getUUID();
        // Refuses a second join, a full table of CAPACITY entries, a join after an open
        // enrollment's deadline, or a container that is not the player's draft. Because && binds
        // tighter than ||, the deadline is only checked while enrolling.
        if (confirmed(owner) || entries.size() >= CAPACITY || enrolling() && server.getGameTime() >= deadline
                || !owns(owner, menu.bets())) {
            return false;
        }
        // Runs before the items are copied, so the stake reflects the container as that call
        // leaves it.
        CasinoSettings.returnRejected(table, menu.bets(), player);
        List<ItemStack> items = items(menu.bets());
        if (items.isEmpty()) {
            return false;
        }
        // Each non-empty slot becomes one stake of a single-item prototype and a count; exchanges
        // stays index-aligned with stakes, which fits relies on.
        List<BlackjackTableBlockEntity.Stake> stakes = stakes(items);
        List<CasinoExchange.Rule> exchanges = exchanges(stakes);
        if (!fits(stakes, exchanges, choice)) {
            tooLarge.run();
            return false;
        }
        // Only the first join opens the window; later joins keep the existing deadline.
        if (!enrolling()) deadline = server.getGameTime() + 200;
        // Moves the deadline onto the overworld clock plus one tick: level time 1000, overworld
        // time 5000 and deadline 1200 give due 5201.
        long due = server.getServer().overworld().getGameTime() + deadline - server.getGameTime() + 1;
        String credit = DerbyCredits.get(server.getServer()).hold(player, items, due, table.getBlockPos());
        // The container is emptied before its draft mapping is dropped; remove(key, value) drops
        // it only if it maps to this same container.
        clear(menu.bets());
        drafts.remove(owner, menu.bets());
        entries.put(owner, new Seat(owner, player.getName().getString(), CasinoPlayerDisplay.of(player), credit, stakes,
                exchanges, choice));
        menu.showWager(items);
        changed.run();
        return true;
    }

    /**
     * Withdrawing is allowed only during enrollment and before the deadline.
     */
    boolean withdraw(ServerPlayer player, Menu menu) {
        if (!(table.getLevel() instanceof ServerLevel server) || !enrolling() || server.getGameTime() >= deadline) {
            return false;
        }
        Seat entry = entries.remove(player.getUUID());
        if (entry == null) return false;
        DerbyCredits credits = DerbyCredits.get(server.getServer());
        credits.release(entry.credit);
        credits.pay(player, true);
        clear(menu.bets());
        // The emptied menu container becomes the player's draft again, so they can bet anew.
        drafts.put(player.getUUID(), menu.bets());
        // The last withdrawal ends enrollment.
        if (entries.isEmpty()) deadline = -1;
        changed.run();
        return true;
    }

    /** Releases the player's confirmed stake while enrolling and refunds their draft when their menu closes. */
    void close(ServerPlayer player, Menu menu) {
        if (!(table.getLevel() instanceof ServerLevel server)) return;
        UUID owner = player.getUUID();
        // During enrollment a closing player's entry is released just like withdraw, even past the
        // deadline; during a hand the seat stays.
        if (enrolling()) {
            Seat entry = entries.remove(owner);
            if (entry != null) {
                DerbyCredits credits = DerbyCredits.get(server.getServer());
                credits.release(entry.credit);
                credits.pay(player, true);
                clear(menu.bets());
                if (entries.isEmpty()) deadline = -1;
                changed.run();
            }
        }
        // The draft is refunded only if this menu's container is still the mapped draft, so a
        // container already confirmed or taken is not refunded.
        if (drafts.remove(owner, menu.bets())) refundDraft(server, owner, menu.bets());
    }

    /** The owner is taking custody of this draft themselves, so it must not be refunded out from under them. */
    void takeSoloDraft(UUID owner, SimpleContainer items) {
        // remove(key, value) leaves a different mapped draft untouched, and once removed, close,
        // prepareMenus and flushDrafts no longer refund this one.
        drafts.remove(owner, items);
    }

    /** Advances the phase one tick; returns {@code true} when a hand was just launched and needs a resolver. */
    boolean tick(ServerLevel server) {
        // Order matters: restore cleanup first, then a running hand returns early, and only
        // enrollment reaches the pruning and deadline check.
        DerbyCredits credits = DerbyCredits.get(server.getServer());
        if (restored) {
            restored = false;
            for (String id : interruptedCredits) credits.release(id);
            interruptedCredits = List.of();
            // Drafts restored from a save go back to their owners.
            flushDrafts(server);
            changed.run();
        }
        if (running()) {
            // Renew every seat's lease while the hand runs.
            long now = server.getServer().overworld().getGameTime();
            // Every 100 overworld ticks the lease moves to now + 400, so it stays at least 300
            // ticks ahead: at tick 500 it runs to 900, renewed again at 600.
            if (now % 100 == 0) {
                for (Seat seat : seats) credits.extend(seat.credit, now + LEASE);
            }
            return false;
        }
        if (!enrolling()) return false;
        // removeIf on the values view removes from entries; an entry whose player is not online
        // here or whose credit is no longer held is released.
        boolean removed = entries.values().removeIf(seat -> {
            ServerPlayer player = online(server, seat.owner);
            if (player != null && credits.held(seat.credit)) return false;
            credits.release(seat.credit);
            return true;
        });
        if (entries.isEmpty()) {
            deadline = -1;
            changed.run();
            return false;
        }
        // At the deadline the hand is launched and tick returns true without running changed.
        if (server.getGameTime() >= deadline) {
            launch(server, credits);
            return true;
        }
        if (removed) changed.run();
        return false;
    }

    /** Revalidates every confirmed entry and starts the hand with those whose stakes are still held and fit. */
    private void launch(ServerLevel server, DerbyCredits credits) {
        // Each entry's credit is revalidated and its stakes are rebuilt from the credit's current
        // items, so they may differ from what was joined. Entries now empty, no longer held or too
        // large are released. If none are accepted, seats stays empty and the lobby is idle
        // although tick still returns true.
        List<Seat> accepted = new ArrayList<>();
        long lease = server.getServer().overworld().getGameTime() + LEASE;
        for (Seat seat : entries.values()) {
            credits.revalidate(seat.credit, table);
            List<BlackjackTableBlockEntity.Stake> valid = stakes(credits.stakes(seat.credit));
            List<CasinoExchange.Rule> exchanges = exchanges(valid);
            if (valid.isEmpty() || !credits.held(seat.credit) || !fits(valid, exchanges, seat.choice)) {
                credits.release(seat.credit);
                continue;
            }
            // Accepted credits are held until LEASE ticks from now on the overworld clock; tick
            // renews them from then on.
            credits.extend(seat.credit, lease);
            accepted.add(new Seat(seat.owner, seat.name, seat.portrait, seat.credit, valid, exchanges, seat.choice));
        }
        deadline = -1;
        seats = List.copyOf(accepted);
        entries.clear();
        // entries is rebuilt from the accepted seats, so confirmed and choiceOf only report seated
        // players during the hand.
        for (Seat seat : seats) entries.put(seat.owner, seat);
    }

    /** Shows each seated viewer of this table their wager and clears and refunds the bets of every other viewer. */
    void prepareMenus(ServerLevel server) {
        // Only players whose open menu is a Menu for this very table are touched.
        for (ServerPlayer viewer : server.players()) {
            if (!(viewer.containerMenu instanceof Menu menu) || menu.table() != table) continue;
            Seat seat = entries.get(viewer.getUUID());
            if (seat != null) {
                menu.showWager(display(seat.stakes));
                continue;
            }
            // Unseated viewers have their mapped draft refunded and their bets cleared;
            // flushDrafts then refunds drafts of players not viewing.
            if (drafts.remove(viewer.getUUID(), menu.bets())) refundDraft(server, viewer.getUUID(), menu.bets());
            menu.clearBets();
        }
        flushDrafts(server);
    }

    /** Takes the seat's stakes {@code factor} more times from the player's inventory and adds them to the seat's credit. */
    boolean takeExtraStake(ServerPlayer player, int index, int factor) {
        // Needs the seat's credit still held and the whole extra amount in the inventory. Stakes
        // of 3 gold with factor 2 take 6 gold and add two copies of the displayed stakes to the
        // credit.
        Seat seat = seats.get(index);
        DerbyCredits credits = DerbyCredits.get(player.level().getServer());
        if (!credits.held(seat.credit) || !takeMatchingStake(player, seat.stakes, factor)) return false;
        List<ItemStack> extra = new ArrayList<>();
        for (int i = 0; i < factor; i++) extra.addAll(display(seat.stakes));
        credits.addStake(seat.credit, extra);
        return true;
    }

    /** Whether the stakes' combined worst-case payout fits in {@link #MAX_PAYOUT_STACKS} item stacks. */
    private boolean fits(List<BlackjackTableBlockEntity.Stake> stakes,
            List<CasinoExchange.Rule> exchanges, int choice) {
        // Sums the stack counts as a long across every stake, using the return
        // maximumReturn(choice) / returnDenominator and each stake's exchange rule.
        long stacks = 0;
        for (int i = 0; i < stakes.size(); i++) {
            BlackjackTableBlockEntity.Stake stake = stakes.get(i);
            stacks += CasinoExchange.maxPayoutStacks(stake.display(), maximumReturn.applyAsInt(choice),
                    returnDenominator, exchanges.get(i));
        }
        return stacks <= MAX_PAYOUT_STACKS;
    }

    static ServerPlayer online(ServerLevel server, UUID owner) {
        // getPlayerByUUID searches this level's players, so a player in another dimension counts
        // as not online.
        return server.getPlayerByUUID(owner) instanceof ServerPlayer player
                && player.isAlive() && !player.hasDisconnected() ? player : null;
    }

    /** The lobby view shown to this viewer. */
    DerbyLobby.View lobby(ServerPlayer viewer, ToIntFunction<UUID> status) {
        long now = viewer.level().getGameTime();
        // Rounds the remaining ticks up to whole seconds and never below 0: 21 ticks left gives
        // (21 + 19) / 20 = 2.
        int seconds = enrolling() ? (int) Math.max(0, (deadline - now + 19) / 20) : 0;
        List<DerbyLobby.Member> members = entries.values().stream()
                .map(seat -> new DerbyLobby.Member(seat.owner, seat.name, status.applyAsInt(seat.owner)))
                .toList();
        return new DerbyLobby.View(enrolling(), seconds, confirmed(viewer.getUUID()),
                true, false,
                DerbyCredits.get(viewer.level().getServer()).available(viewer), members);
    }

    private static List<BlackjackTableBlockEntity.Stake> stakes(List<ItemStack> items) {
        // The prototype has count 1 and the count keeps the stack size, so the stack can be
        // rebuilt at any multiple.
        return items.stream()
                .map(stack -> new BlackjackTableBlockEntity.Stake(stack.copyWithCount(1), stack.getCount()))
                .toList();
    }

    private List<CasinoExchange.Rule> exchanges(List<BlackjackTableBlockEntity.Stake> stakes) {
        // Each stake's exchange rule is looked up for this table by its prototype.
        return stakes.stream().map(stake -> CasinoSettings.exchange(table, stake.proto())).toList();
    }

    private static List<ItemStack> display(List<BlackjackTableBlockEntity.Stake> stakes) {
        return stakes.stream().map(BlackjackTableBlockEntity.Stake::display).toList();
    }

    /** Copies of the container's non-empty stacks. */
    private static List<ItemStack> items(SimpleContainer container) {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty()) items.add(stack.copy());
        }
        return items;
    }

    /** Empties the container and marks it changed. */
    static void clear(SimpleContainer container) {
        // One setChanged after emptying every slot; for a draft it also marks the table changed.
        for (int i = 0; i < container.getContainerSize(); i++) container.removeItemNoUpdate(i);
        container.setChanged();
    }

    /** Returns every draft to its player. */
    void flushDrafts(ServerLevel server) {
        // refundDraft never edits the map, so iterating and then clearing is safe from concurrent
        // modification.
        drafts.forEach((owner, container) -> refundDraft(server, owner, container));
        drafts.clear();
    }

    /** Empties the draft and refunds its items to the player. */
    private void refundDraft(ServerLevel server, UUID id, SimpleContainer draft) {
        // Copies are taken before clearing, so the refund receives the items the draft held.
        List<ItemStack> saved = items(draft);
        clear(draft);
        String dimension = server.dimension().identifier().toString();
        DerbyCredits.get(server.getServer()).refund(id, saved, server.getServer(), dimension, table.getBlockPos());
    }

    void load(ValueInput input) {
        // Restored credit ids are kept apart from entries; no hand or enrollment is rebuilt from
        // them.
        interruptedCredits = input.read(saveKey + "Credits", Codec.STRING.listOf()).orElse(List.of());
        for (Draft saved : input.read(saveKey + "Drafts", Draft.CODEC.listOf()).orElse(List.of())) {
            try {
                SimpleContainer draft = newDraft();
                // Items past the third are dropped to fit the three-slot container.
                for (int i = 0; i < Math.min(saved.items.size(), 3); i++) draft.setItem(i, saved.items.get(i));
                drafts.put(UUID.fromString(saved.owner), draft);
            } catch (IllegalArgumentException ignored) {
            }
        }
        restored = !interruptedCredits.isEmpty() || !drafts.isEmpty();
    }

    void save(ValueOutput output) {
        // With no entries, credits still awaiting release are saved again, so a save before the
        // first tick after loading keeps them.
        List<String> savedCredits = entries.isEmpty() ? interruptedCredits
                : entries.values().stream().map(Seat::credit).toList();
        if (!savedCredits.isEmpty()) output.store(saveKey + "Credits", Codec.STRING.listOf(), savedCredits);
        if (!drafts.isEmpty()) {
            output.store(saveKey + "Drafts", Draft.CODEC.listOf(), drafts.entrySet().stream()
                    .filter(entry -> !entry.getValue().isEmpty())
                    .map(entry -> new Draft(entry.getKey().toString(), items(entry.getValue())))
                    .toList());
        }
    }

    /**
     * Takes each stake's count times {@code factor} from the player's inventory, but only if the player holds enough of every
     * kind; otherwise takes nothing.
     */
    static boolean takeMatchingStake(ServerPlayer player, List<BlackjackTableBlockEntity.Stake> stakes, int factor) {
        // Stakes of the same item and components are merged into one need, so [2 gold, 3 gold]
        // with factor 2 needs 10 gold. Every need is checked before anything is taken, so the take
        // is all or nothing.
        List<ItemStack> inventory = player.getInventory().getNonEquipmentItems();
        List<ItemStack> kinds = new ArrayList<>();
        List<Integer> needs = new ArrayList<>();
        for (BlackjackTableBlockEntity.Stake s : stakes) {
            int at = -1;
            for (int i = 0; i < kinds.size(); i++) {
                if (ItemStack.isSameItemSameComponents(kinds.get(i), s.proto())) at = i;
            }
            if (at < 0) { kinds.add(s.proto()); needs.add(s.count() * factor); }
            else needs.set(at, needs.get(at) + s.count() * factor);
        }
        for (int k = 0; k < kinds.size(); k++) {
            int have = 0;
            for (ItemStack stack : inventory) {
                if (ItemStack.isSameItemSameComponents(kinds.get(k), stack)) have += stack.getCount();
            }
            if (have < needs.get(k)) return false;
        }
        for (int k = 0; k < kinds.size(); k++) {
            int left = needs.get(k);
            // Drains matching stacks in inventory order until the need is met.
            for (ItemStack stack : inventory) {
                if (left > 0 && ItemStack.isSameItemSameComponents(kinds.get(k), stack)) {
                    int take = Math.min(left, stack.getCount());
                    stack.shrink(take);
                    left -= take;
                }
            }
        }
        player.getInventory().setChanged();
        // Marks the inventory changed and broadcasts the open menu, so the client sees the
        // removal.
        player.containerMenu.broadcastChanges();
        return true;
    }

    /** Settles a seat's credit with the payout. */
    void settle(ServerLevel server, Seat seat, List<ItemStack> payout) {
        // The settlement is due 22 ticks later on the overworld clock.
        long due = server.getServer().overworld().getGameTime() + 22;
        DerbyCredits.get(server.getServer()).settle(seat.credit, payout, due);
    }

    /** Ends a running or forming hand, releasing every credit and refunding the drafts. */
    void end(ServerLevel server) {
        // Releases the restored credits too, then releases and makes due every entry's credit,
        // resets the phase and refunds drafts; it does not run changed.
        DerbyCredits credits = DerbyCredits.get(server.getServer());
        for (String id : interruptedCredits) credits.release(id);
        interruptedCredits = List.of();
        for (Seat seat : entries.values()) {
            credits.release(seat.credit);
            credits.makeDue(seat.credit);
        }
        entries.clear();
        seats = List.of();
        deadline = -1;
        flushDrafts(server);
    }
}
