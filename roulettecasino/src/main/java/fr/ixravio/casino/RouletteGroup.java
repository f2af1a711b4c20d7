/*
 * Runs a shared roulette round at one table. A player opens enrollment by registering the table's
 * own bet container, and others join before the deadline from private nine-slot drafts. Each
 * confirmed stake list is handed to DerbyCredits.hold, and the returned escrow id is kept in an
 * Entry. tick drops entrants who left or whose escrow is gone, cancels when nobody remains or
 * group play is disallowed, and calls launch at the deadline. launch picks a pocket, settles every
 * escrow with a payout for matching colors, and refunds leftover drafts. load and save persist
 * entries and drafts, and a loaded group is cancelled or flushed on its first tick.
 */
package fr.ixravio.casino;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

final class RouletteGroup {
	/**
	 * TICKS is the enrollment window in game ticks; at 20 ticks per second that is the 10 seconds
	 * seconds() caps at.
	 */
	static final int TICKS = 200, MAX_PLAYERS = 64;
	/**
	 * Upper bound on the payout stacks fits adds up for one stake list.
	 */
	private static final int MAX_PAYOUT_STACKS = 128;
	private final RouletteBlockEntity table;
	/**
	 * Pairs the escrow id returned by DerbyCredits.hold with the member shown in the lobby; the
	 * codec is used by save and load.
	 */
	private record Entry(String escrow, DerbyLobby.Member member) {
		static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.fieldOf("escrow").forGetter(Entry::escrow),
				DerbyLobby.MEMBER_CODEC.fieldOf("member").forGetter(Entry::member)
		).apply(i, Entry::new));
	}
	/**
	 * Saved form of an unconfirmed draft, with the owner UUID kept as a string.
	 */
	private record Draft(String owner, List<ItemStack> stacks) {
		static final Codec<Draft> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.fieldOf("owner").forGetter(Draft::owner),
				ItemStack.CODEC.listOf().fieldOf("stacks").forGetter(Draft::stacks)
		).apply(i, Draft::new));
	}
	/**
	 * Keyed by player UUID; insertion order keeps members() in registration order.
	 */
	private final Map<UUID, Entry> entries = new LinkedHashMap<>();
	private final Map<UUID, SimpleContainer> drafts = new LinkedHashMap<>();
	/**
	 * Client-side member list filled by load from sync data; members() returns it off the server.
	 */
	private List<DerbyLobby.Member> publicMembers = List.of();
	/**
	 * Game time at which enrollment ends; -1 means no round is enrolling.
	 */
	private long deadline = -1;
	/**
	 * restored marks loaded state that tick must clean up; won is set when any settled payout is
	 * non-empty.
	 */
	private boolean restored, active, won;
	private int outcome = -1;
	RouletteGroup(RouletteBlockEntity table) { this.table = table; }
	boolean enrolling() { return deadline >= 0; }
	boolean active() { return active; }
	/**
	 * Group play is allowed only when the chance setting is negative.
	 */
	boolean allowed() { return CasinoSettings.chance(table) < 0; }
	boolean confirmed(UUID owner) { return enrolling() && entries.containsKey(owner); }
	/**
	 * Rounds remaining ticks up to whole seconds: 35 ticks left gives (35 + 19) / 20 = 2, clamped
	 * to 0..10.
	 */
	int seconds() { return enrolling() && table.getLevel() != null ? (int) Math.min(10, Math.max(0,
		(deadline - table.getLevel().getGameTime() + 19) / 20)) : 0; }
	float progress(float partial) { return table.getLevel() == null ? 0 : DerbyPanelPresentation.progress(
		deadline, table.getLevel().getGameTime(), partial, TICKS); }
	int outcome() { return outcome; }
	boolean won() { return won; }
	List<DerbyLobby.Member> members() { return table.getLevel() instanceof ServerLevel ?
		entries.values().stream().map(Entry::member).toList() : publicMembers; }
	/**
	 * Forwarding setChanged marks the table dirty, so draft edits get saved.
	 */
	private SimpleContainer newDraft() { return new SimpleContainer(9) {
		@Override public void setChanged() { super.setChanged(); table.setChanged(); }
	}; }
	/**
	 * A confirmed entrant gets a throwaway view filled from the escrow's stakes, so edits to it
	 * never reach the held items; everyone else gets their draft, created on first use.
	 */
	SimpleContainer container(UUID owner) {
		Entry entry = entries.get(owner);
		if (enrolling() && entry != null && table.getLevel() instanceof ServerLevel server) {
			SimpleContainer view = new SimpleContainer(9);
			showConfirmed(view, entry.member().lane(), DerbyCredits.get(server.getServer()).stakes(entry.escrow()));
			return view;
		}
		return drafts.computeIfAbsent(owner, id -> newDraft());
	}
	/**
	 * Compares by reference, so only the exact container stored for this player counts.
	 */
	boolean owns(ServerPlayer player, SimpleContainer draft) {
		return !confirmed(player.getUUID()) && drafts.get(player.getUUID()) == draft;
	}
	/**
	 * The first registration must come from the table's own bet container and opens the round;
	 * later ones must come from the player's own draft before the deadline.
	 */
	boolean register(ServerPlayer player, SimpleContainer source) {
		if (!(table.getLevel() instanceof ServerLevel server) || restored || table.isSpinning() || !allowed())
			return false;
		UUID owner = player.getUUID();
		if (enrolling() && (confirmed(owner) || entries.size() >= MAX_PLAYERS)) return false;
		boolean opening = !enrolling();
		if (opening ? source != table.bets() || !CasinoWagerRouting.mayUse(table, source, player) :
			server.getGameTime() >= deadline || !owns(player, source)) return false;
		// Unaccepted stacks are refunded before color and stakes are read, so they never enter
		// escrow.
		returnRejected(server, player, source);
		int color = RouletteMenu.stakedColor(source);
		List<ItemStack> stakes = items(source);
		// -1 means nothing staked and RouletteMenu.SEVERAL means more than one column; both are
		// rejected.
		if (color < 0) return false;
		if (!fits(stakes, color)) {
			player.sendOverlayMessage(Component.translatable("message.roulettecasino.baccarat.payout_limit"));
			return false;
		}
		// A joiner's escrow time covers only what is left of the window, plus one tick.
		long remaining = opening ? TICKS : deadline - server.getGameTime();
		String escrow = DerbyCredits.get(server.getServer()).hold(player, stakes,
			server.getServer().overworld().getGameTime() + remaining + 1, table.getBlockPos());
		// The two-argument remove leaves drafts alone when source is the table's own container.
		clear(source); drafts.remove(owner, source);
		// Opening a round wipes the previous result and the solo display.
		if (opening) { deadline = server.getGameTime() + TICKS; entries.clear(); active = true;
			won = false; outcome = -1; table.clearSoloDisplay(); }
		entries.put(owner, new Entry(escrow, new DerbyLobby.Member(owner, player.getName().getString(), color, stakePreview(stakes))));
		table.rouletteChanged(server); player.closeContainer();
		// Players already viewing this table are reopened through it so they see the enrolling
		// state.
		if (opening) for (ServerPlayer viewer : server.players().stream().filter(p -> p.containerMenu instanceof
			RouletteMenu m && m.table() == table).toList()) viewer.openMenu(table);
		return true;
	}
	/**
	 * Stake n goes to row n in the color's column: two stakes on color 2 fill slots 2 and 5.
	 */
	private static void showConfirmed(SimpleContainer view, int color, List<ItemStack> stakes) {
		for (int row = 0; row < stakes.size(); row++) view.setItem(row * 3 + color, stakes.get(row).copy());
	}
	private void returnRejected(ServerLevel server, ServerPlayer player, SimpleContainer source) {
		List<ItemStack> rejected = new ArrayList<>();
		for (int i = 0; i < source.getContainerSize(); i++) {
			ItemStack stack = source.getItem(i);
			if (!stack.isEmpty() && !CasinoSettings.accepts(table, stack)) rejected.add(source.removeItemNoUpdate(i));
		}
		if (rejected.isEmpty()) return;
		source.setChanged();
		DerbyCredits.get(server.getServer()).refund(player, rejected, table.getBlockPos());
	}
	/**
	 * Releases the escrow, pays out the player's available credits and empties the view, which
	 * then becomes the player's draft. If that was the last entrant the round is cancelled and the
	 * table menu reopened.
	 */
	boolean withdraw(ServerPlayer player, SimpleContainer view) {
		if (!(table.getLevel() instanceof ServerLevel server) || !enrolling() || server.getGameTime() >= deadline) return false;
		Entry entry = entries.remove(player.getUUID());
		if (entry == null) return false;
		DerbyCredits credits = DerbyCredits.get(server.getServer()); credits.release(entry.escrow());
		credits.pay(player, true); clear(view);
		if (entries.isEmpty()) {
			cancel(server);
			player.openMenu(table);
		} else { drafts.put(player.getUUID(), view); table.rouletteChanged(server); }
		return true;
	}
	void closeDraft(ServerPlayer player, SimpleContainer container) {
		// The removal check ensures only the current draft is refunded, and only once.
		if (!(table.getLevel() instanceof ServerLevel server) || !drafts.remove(player.getUUID(), container)) return;
		List<ItemStack> stakes = items(container); clear(container);
		DerbyCredits.get(server.getServer()).refund(player, stakes, table.getBlockPos());
		table.setChanged();
	}
	void tick(ServerLevel server) {
		// After loading, an enrolling round is cancelled outright; otherwise leftover drafts are
		// refunded.
		if (restored) { restored = false; if (enrolling()) cancel(server); else flushDrafts(server); }
		if (!enrolling()) return;
		DerbyCredits credits = DerbyCredits.get(server.getServer());
		// An entry stays only while its player is online, alive, connected and its escrow still
		// held; any other entry has its escrow released.
		boolean removed = entries.entrySet().removeIf(pair -> {
			Player player = server.getPlayerByUUID(pair.getKey());
			if (player instanceof ServerPlayer online && online.isAlive() && !online.hasDisconnected() &&
				credits.held(pair.getValue().escrow())) return false;
			credits.release(pair.getValue().escrow()); return true;
		});
		if (entries.isEmpty() || !allowed()) { cancel(server); return; }
		// Before the deadline, clients are notified only when an entry was dropped.
		if (server.getGameTime() >= deadline) launch(server, credits);
		else if (removed) table.rouletteChanged(server);
	}
	private void launch(ServerLevel server, DerbyCredits credits) {
		// Each escrow is revalidated against the table; entries whose escrow is no longer held or
		// whose payout no longer fits are released.
		entries.entrySet().removeIf(pair -> {
			Entry entry = pair.getValue(); credits.revalidate(entry.escrow(), table);
			List<ItemStack> stakes = credits.stakes(entry.escrow());
			if (credits.held(entry.escrow()) && fits(stakes, entry.member().lane())) return false;
			credits.release(entry.escrow()); return true;
		});
		if (entries.isEmpty()) { cancel(server); return; }
		// Previews are rebuilt from the escrow's current stakes so the display matches what is
		// actually held after revalidation.
		entries.replaceAll((id, entry) -> new Entry(entry.escrow(),
			new DerbyLobby.Member(id, entry.member().name(), entry.member().lane(),
				stakePreview(credits.stakes(entry.escrow())))));
		int pocket = server.getRandom().nextInt(RouletteSpin.POCKETS);
		int result = RouletteBlockEntity.colorOf(pocket);
		// Clearing the deadline ends enrollment before the spin starts.
		deadline = -1; table.beginSpin(server, pocket);
		// Settlement is due 12 ticks after the plan's result tick, on the overworld clock.
		long due = server.getServer().overworld().getGameTime() + table.plan().resultTick() + 12;
		for (Entry entry : entries.values()) {
			List<ItemStack> payout = new ArrayList<>();
			// Only entries on the winning color get a payout; losers settle with an empty list.
			if (entry.member().lane() == result) for (ItemStack stake : credits.stakes(entry.escrow()))
				payout.addAll(CasinoExchange.payout(stake, multiplier(result), 1, 0, CasinoSettings.exchange(table, stake), false));
			if (credits.settle(entry.escrow(), payout, due) && !payout.isEmpty()) won = true;
		}
		// Remaining drafts are refunded because no one can join a spun round.
		table.closeRouletteMenus(server); flushDrafts(server); table.rouletteChanged(server);
	}
	/**
	 * Sums the worst-case payout stacks of each stake at the color's multiplier and compares with
	 * the 128-stack limit.
	 */
	private boolean fits(List<ItemStack> stakes, int color) {
		long stacks = 0;
		for (ItemStack stake : stakes) stacks += CasinoExchange.maxPayoutStacks(
			stake, multiplier(color), 1, CasinoSettings.exchange(table, stake));
		return stacks <= MAX_PAYOUT_STACKS;
	}
	/**
	 * Color 2 pays 36 times the stake; the other colors pay 2 times.
	 */
	private static int multiplier(int color) { return color == 2 ? 36 : 2; }
	/**
	 * Records the outcome and sends each online entrant a win or lose overlay; offline entrants
	 * are skipped.
	 */
	void reveal(ServerLevel server, int color) {
		if (!active) return;
		outcome = color;
		for (Entry entry : entries.values()) {
			ServerPlayer player = server.getServer().getPlayerList().getPlayer(entry.member().id());
			if (player == null) continue;
			player.sendOverlayMessage(Component.translatable(entry.member().lane() == color ?
				"subtitles.roulettecasino.win" : "subtitles.roulettecasino.lose"));
		}
	}
	void clearDisplay() { entries.clear(); active = false; won = false; outcome = -1; }
	private void cancel(ServerLevel server) {
		release(server); table.closeRouletteMenus(server); flushDrafts(server); table.rouletteChanged(server);
	}
	/**
	 * While enrolling, escrows are released back; after a spin they are made due instead. Either
	 * way the round is reset to idle.
	 */
	void release(ServerLevel server) {
		DerbyCredits credits = DerbyCredits.get(server.getServer());
		for (Entry entry : entries.values()) { if (enrolling()) credits.release(entry.escrow()); else credits.makeDue(entry.escrow()); }
		deadline = -1; clearDisplay();
	}
	void flushDrafts(ServerLevel server) {
		drafts.forEach((owner, container) -> refund(server, owner, container));
		drafts.clear(); table.setChanged();
	}
	/**
	 * Refunds by UUID with dimension and position, so the owner need not be online.
	 */
	private void refund(ServerLevel server, UUID owner, SimpleContainer container) {
		List<ItemStack> stakes = items(container); clear(container);
		String dimension = server.dimension().identifier().toString();
		DerbyCredits.get(server.getServer()).refund(owner, stakes, server.getServer(), dimension, table.getBlockPos());
	}
	/**
	 * Returns copies, so clearing the container afterwards does not empty the list.
	 */
	private static List<ItemStack> items(SimpleContainer container) {
		List<ItemStack> items = new ArrayList<>();
		for (int i = 0; i < container.getContainerSize(); i++) {
			ItemStack stack = container.getItem(i);
			if (!stack.isEmpty()) items.add(stack.copy());
		}
		return items;
	}
	private static void clear(SimpleContainer container) {
		for (int i = 0; i < container.getContainerSize(); i++) container.removeItemNoUpdate(i);
		container.setChanged();
	}
	/**
	 * One icon per stake with the item only, its count capped at the max stack size: 100 of a
	 * 64-stack item shows 64.
	 */
	private static List<ItemStack> stakePreview(List<ItemStack> stakes) { return stakes.stream().map(stack -> {
		ItemStack icon = new ItemStack(stack.getItem());
		return icon.copyWithCount(Math.min(stack.getCount(), icon.getMaxStackSize()));
	}).toList(); }
	/**
	 * Missing keys fall back to the idle values. Drafts keep at most nine stacks, and one whose
	 * owner string is not a UUID is skipped through the caught IllegalArgumentException.
	 */
	void load(ValueInput input) {
		deadline = input.getLongOr("GroupDeadline", -1L);
		active = input.getBooleanOr("GroupActive", false);
		won = input.getBooleanOr("GroupWon", false);
		outcome = input.getIntOr("GroupOutcome", -1);
		publicMembers = input.read("GroupMembers", DerbyLobby.MEMBER_CODEC.listOf()).orElse(List.of());
		entries.clear();
		for (Entry entry : input.read("GroupEntries", Entry.CODEC.listOf()).orElse(List.of()))
			entries.put(entry.member().id(), entry);
		drafts.clear();
		for (Draft saved : input.read("GroupDrafts", Draft.CODEC.listOf()).orElse(List.of())) try {
			SimpleContainer draft = newDraft();
			for (int i = 0; i < Math.min(9, saved.stacks().size()); i++) draft.setItem(i, saved.stacks().get(i));
			drafts.put(UUID.fromString(saved.owner()), draft);
		} catch (IllegalArgumentException ignored) {}
		restored = enrolling() || !drafts.isEmpty();
	}
	void save(ValueOutput output) {
		writeState(output);
		if (!entries.isEmpty()) output.store("GroupEntries", Entry.CODEC.listOf(), List.copyOf(entries.values()));
		// Empty drafts are not written.
		if (!drafts.isEmpty()) output.store("GroupDrafts", Draft.CODEC.listOf(),
			drafts.entrySet().stream().filter(e -> !e.getValue().isEmpty())
				.map(e -> new Draft(e.getKey().toString(), items(e.getValue()))).toList());
	}
	/**
	 * Client data carries the member list only while a round is active.
	 */
	void sync(ValueOutput output) { writeState(output); if (active) output.store("GroupMembers", DerbyLobby.MEMBER_CODEC.listOf(), members()); }
	private void writeState(ValueOutput output) {
		// An inactive group writes nothing, so load falls back to its defaults; the deadline is
		// written only while enrolling.
		if (!active) return;
		if (enrolling()) output.putLong("GroupDeadline", deadline);
		output.putBoolean("GroupActive", true);
		output.putBoolean("GroupWon", won);
		output.putInt("GroupOutcome", outcome);
	}
}
