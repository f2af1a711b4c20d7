/*
 * Runs one card table that plays blackjack or baccarat, picked by the block it sits on, and keeps
 * both solo rounds and lobby group rounds. In a solo round a player puts up to three stakes into
 * the menu and a start button moves them into the wager and creates a BlackjackRound. Each server
 * tick advances that round, whose Events listener updates the renderer's BlackjackTableState,
 * schedules sounds and, on the decision, queues payout stacks that are ejected one at a time.
 * Group rounds are started and settled through CardTableLobby, with per-player results kept in
 * groupSettlements. The menu reads a lazily rebuilt 66-int snapshot. Only the wager, payouts and
 * decision are saved, so on the next tick after a load whatever is outstanding is ejected at the
 * table centre.
 */
package fr.ixravio.casino;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Server state for a blackjack or baccarat table: who holds it, the wager, the shoe, the round, the payout queue.
 *
 * <p>In a solo round one player holds the table while the wager is at risk, and this entity ticks to
 * resolve it. The wager takes up to {@value #MAX_STAKES} bet slots.
 */
public final class BlackjackTableBlockEntity extends BlockEntity
		implements MenuProvider, CasinoConfiguredMachine, CasinoPayoutMachine, CasinoDealerTable {
	/** Number of bet slots in the menu. */
	private static final int MAX_STAKES = 3;

	/**
	 * Confetti colours and sizes for celebrate, which spawns all three together over the player's
	 * spot.
	 */
	private static final DustParticleOptions RED_CONFETTI =
			new DustParticleOptions(0xDF3B4B, 1.15F);
	private static final DustParticleOptions GOLD_CONFETTI =
			new DustParticleOptions(0xFFD168, 1.25F);
	private static final DustParticleOptions GREEN_CONFETTI =
			new DustParticleOptions(0x36D886, 1.15F);

	/** Ticks an idle holder may keep the table before the seat is freed. */
	private static final int BET_TIMEOUT = 2400;
	/**
	 * Ticks from the decision to the first payout stack; PAYOUT_STEP is the gap between later
	 * stacks, and MAX_PAYOUT_STACKS caps the worst-case stack count of a baccarat bet in
	 * withinBaccaratPayoutLimit.
	 */
	private static final int PAYOUT_DELAY = 22;
	private static final int PAYOUT_STEP = 3;
	private static final int MAX_PAYOUT_STACKS = 32;

	/**
	 * Table-local point the player's view is aimed at. Yaw and pitch are derived from this aim point
	 * per player.
	 */
	private static final double AIM_X = 32.0;
	private static final double AIM_Y = 20.0;
	private static final double AIM_Z = 6.0;

	/** One wager stake: a single item and how many. */
	public record Stake(ItemStack proto, int count) {
		/**
		 * The item is stored as a one-item prototype with the count kept apart, so a stake can
		 * hold more than one stack's worth; display() rebuilds a stack with the full count.
		 */
		static final Codec<Stake> CODEC = RecordCodecBuilder.create(i -> i.group(
						ItemStack.CODEC.fieldOf("item").forGetter(Stake::proto),
						Codec.INT.fieldOf("count").forGetter(Stake::count)).apply(i,
								Stake::new));

		/** The stack to render. */
		public ItemStack display() { return proto.copyWithCount(count); }
	}

	/**
	 * at is measured on the round's own clock (round.now()), and playScheduledSounds plays the
	 * sound once that clock reaches it.
	 */
	private record ScheduledSound(int at, SoundEvent sound, float volume, float pitch) {
	}

	// ------------------------------ durable state -------------------------

	@org.jspecify.annotations.Nullable private UUID owner;
	/**
	 * An empty name means nobody holds the table; panelPlayer() and the update tag both depend on
	 * this.
	 */
	private String ownerName = "";
	/**
	 * wager and wagerExchanges are parallel: the rule at index i was picked for stake i when the
	 * bet was placed. After a load only the wager is read back, so decided treats a missing rule
	 * as null.
	 */
	private final List<Stake> wager = new ArrayList<>();
	private final List<CasinoExchange.Rule> wagerExchanges = new ArrayList<>();
	/** Item stacks owed after a decision. */
	private final ArrayDeque<ItemStack> payouts = new ArrayDeque<>();
	/**
	 * Net gain or loss per item for the last solo decision; refreshSnapshot writes these lines
	 * into the snapshot from index 35.
	 */
	private final List<PokerMenu.ResultDelta> resultDeltas = new ArrayList<>();
	private final List<ScheduledSound> sounds = new ArrayList<>();

	/**
	 * Stays NONE until the round fires decided. Payouts go out only while it is set, and break or
	 * recovery refunds the wager in full only while it is still NONE.
	 */
	private BlackjackRound.Result decided = BlackjackRound.Result.NONE;
	/**
	 * payoutWait counts down to the next ejected stack, betIdle counts ticks with a holder but no
	 * round, and endHold counts ticks after the round is over and fully paid.
	 */
	private int payoutWait;
	private int betIdle;
	private int endHold;
	/**
	 * Set by changed() and by every listener event; serverTick sends one sync at the end of the
	 * tick and clears it.
	 */
	private boolean dirty;
	/**
	 * Set on load when a wager or payouts survived. It is handled at the start of the next server
	 * tick, where a ServerLevel is available for ejecting items.
	 */
	private boolean recoveryPending;

	/**
	 * Once set, use and menuButton refuse everything; onTableBroken also uses it so that it runs
	 * only once.
	 */
	private boolean broken;
	/** Solo player's aim, reported through the menu data. */
	private boolean aimSet;
	/**
	 * Angles are in tenths of a degree; aimSpread is capped at 600, which is 60 degrees.
	 */
	private int aimYaw;
	private int aimPitch;
	private int aimSpread;

	/** Menu data snapshot, refreshed lazily when stale. */
	private boolean snapshotStale = true;
	/**
	 * Layout: 0 phase, 1 player card count, 2 to 13 player cards, 14 dealer count, 15 to 26 dealer
	 * cards, 27 turn time, 28 result code, 29 flags, 30 result halves, 31 to 33 aim, 34 baccarat
	 * bet, 35 onward result deltas.
	 */
	private final int[] snapshot = new int[BlackjackMenu.DATA_COUNT];
	/**
	 * Renderer state, replaced at the start and end of each round and encoded into the update tag
	 * as "State".
	 */
	private BlackjackTableState view = new BlackjackTableState();

	/** Wager shown by the renderer; synced to the client. */
	private final List<Stake> shownWager = new ArrayList<>();

	private final Events events = new Events();
	/**
	 * Created from the world random on the first round and reused by later rounds; rigShoe
	 * replaces it.
	 */
	private BlackjackShoe shoe;
	@org.jspecify.annotations.Nullable private BlackjackRound round;
	private final CardTableLobby group;

	/**
	 * balance is a 66-int array laid out like the menu snapshot, with only the result deltas from
	 * index 35 filled in, so groupMenuData can read it by index.
	 */
	private record GroupSettlement(BlackjackRound.Result result, int[] balance) {
	}

	private final Map<UUID, GroupSettlement> groupSettlements = new HashMap<>();
	/**
	 * Copies of the lobby count and deadline sent to clients; the update tag leaves the deadline
	 * out while it is negative.
	 */
	private int shownGroupCount;
	private long shownGroupDeadline = -1L;

	/**
	 * Decided by the block type each time it is called, not stored.
	 */
	public boolean baccarat() { return getBlockState().getBlock() instanceof BaccaratTableBlock; }
	public BlackjackTableState view() { return view; }
	public List<Stake> shownWager() { return shownWager; }
	public String ownerName() { return ownerName; }
	public boolean isRoundOn() { return round != null; }
	int groupCount() { return shownGroupCount; }
	long groupDeadline() { return shownGroupDeadline; }
	/**
	 * Lobby callback: copies the lobby count and deadline into the synced fields, then marks the
	 * entity for saving and pushes it to clients.
	 */
	void groupChanged() {
		this.shownGroupCount = this.group.count();
		this.shownGroupDeadline = this.group.deadline();
		setChanged(); sync();
	}
	/**
	 * The round is passed only while a group round runs, so a solo round never shows up in the
	 * lobby JSON.
	 */
	String lobby(ServerPlayer viewer) {
		return BlackjackLobby.json(this.group.lobby(viewer, id -> 0),
				this.group.running() ? this.round : null, baccarat());
	}
	boolean acceptsDraft(BlackjackMenu menu) {
		return this.group.owns(menu.viewerId(), menu.bets());
	}
	/**
	 * Number of clockwise quarter turns from the block's facing, shared by world, worldVector and
	 * tablePosition so every local-to-world conversion agrees.
	 */
	private int turns() { return getBlockState().getValue(BlackjackTableBlock.FACING).get2DDataValue(); }

	/** Table-local points converted to world coordinates. */
	private double[] world(double lx, double ly, double lz) {
		// The layout returns an offset inside the block, and the block position is added to get
		// world coordinates.
		double[] p = baccarat() ? BaccaratLayout.toBlock(lx, ly, lz, turns()) : BlackjackLayout.toBlock(lx, ly, lz, turns());
		return new double[] { worldPosition.getX() + p[0], worldPosition.getY() + p[1],
				worldPosition.getZ() + p[2] };
	}

	/** Local horizontal directions use the same clockwise turns as {@link #world}. */
	private double[] worldVector(double dx, double dz) {
		// Each pass maps (dx, dz) to (-dz, dx); for example (1, 0) becomes (0, 1) after one turn
		// and (-1, 0) after two.
		for (int i = 0; i < turns(); i++) {
			double next = -dz;
			dz = dx;
			dx = next;
		}
		return new double[] { dx, dz };
	}

	public boolean isInRange(Player p) {
		// A player counts as in range within 8 blocks (squared distance 64) of the table-local
		// point (32, 14, 12).
		double[] c = world(32.0, 14.0, 12.0);
		return p.distanceToSqr(c[0], c[1], c[2]) <= 64.0;
	}

	private CasinoMachineIdentity machineIdentity = CasinoMachineIdentity.EMPTY;
	private CasinoPayoutTarget payoutTarget = CasinoPayoutTarget.EMPTY;
	@Override public CasinoPayoutTarget payoutTarget() { return payoutTarget; }
	@Override public void payoutTarget(CasinoPayoutTarget target) { payoutTarget = target; setChanged(); }
	/** Face shown on the table panel. */
	private CasinoPlayerDisplay panelPlayer = CasinoPlayerDisplay.EMPTY;
	/** Empty while nobody holds the table. */
	@Override public CasinoPlayerDisplay panelPlayer() {
		return ownerName.isEmpty() ? CasinoPlayerDisplay.EMPTY : panelPlayer;
	}

	@Override public CasinoMachineIdentity machineIdentity() { return machineIdentity; }
	@Override public void machineIdentity(CasinoMachineIdentity identity) { machineIdentity = identity; }

	private CroupierSettings croupierSettings = CroupierSettings.EMPTY;
	private DealerAppearance dealerAppearance = DealerAppearance.EMPTY;
	@Override public DealerAppearance dealerAppearance() { return dealerAppearance; }
	@Override public void dealerAppearance(DealerAppearance appearance) {
		dealerAppearance = appearance;
		setChanged();
		// On the server a block update is sent at once so watching clients redraw the dealer.
		if (level != null && !level.isClientSide())
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
	}
	@Override public CroupierSettings croupierSettings() { return croupierSettings; }
	@Override public void croupierSettings(CroupierSettings settings) { croupierSettings = settings; }

	public BlackjackTableBlockEntity(BlockPos pos, BlockState state) {
		// The block type picks both the entity type and the lobby: baccarat passes a per-choice
		// payout maximum, blackjack a fixed value.
		super(state.getBlock() instanceof BaccaratTableBlock ? RouletteMod.BACCARAT_ENTITY : RouletteMod.BLACKJACK_ENTITY, pos, state);
		group = state.getBlock() instanceof BaccaratTableBlock
				? new CardTableLobby(this, "BaccaratGroup", choice -> baccaratMaximum(BaccaratRules.Bet.values()[choice]), 2, this::groupChanged)
				: new CardTableLobby(this, "BlackjackGroup", 5, this::groupChanged);
	}

	// ------------------------------ menus and seating ---------------------

	@Override
	public Component getDisplayName() { return getBlockState().getBlock().getName(); }

	@Override
	public @org.jspecify.annotations.Nullable AbstractContainerMenu createMenu(int id, Inventory inv,
			Player player) {
		if (player instanceof ServerPlayer serverPlayer)
			CasinoSettings.menuOpened(serverPlayer, id, this);
		// A solo round is a round that exists while no group round runs; only its holder gets a
		// menu, and everyone else gets null, so no menu opens.
		boolean solo = round != null && !group.running();
		if (solo && (owner == null || !owner.equals(player.getUUID()))) return null;
		// The solo menu gets a fresh three-slot container showing the wager, while in lobby play
		// the container comes from the lobby, doubled for a seat that doubled down.
		SimpleContainer bets = solo
				? new SimpleContainer(MAX_STAKES)
				: group.container(player.getUUID(), groupFactor(player.getUUID()));
		if (solo) {
			// Show the stakes already on the table.
			for (int i = 0; i < wager.size() && i < MAX_STAKES; i++) bets.setItem(i, wager.get(i).display());
		}
		// Values are computed live on every read. With baccarat and no round, index 34 shows the
		// player's lobby choice; outside a group round the shared solo snapshot is used; in a
		// group round the data is per viewer, and the aim is recomputed only when view is
		// replaced.
		ContainerData data = new ContainerData() {
			private BlackjackTableState aimedView; private Aim aim;
			@Override public int get(int index) {
				if (baccarat() && round == null && index == BlackjackMenu.D_BACCARAT_BET) return group.choiceOf(player.getUUID());
				if (!group.running()) return menuData(index);
				if (aimedView != view) { aimedView = view; aim = aimAt(player, view.spot); }
				return groupMenuData(player.getUUID(), aim, index);
			}
			// Writes from the client are ignored; the server alone drives this data.
			@Override public void set(int index, int value) {}
			@Override public int getCount() { return BlackjackMenu.DATA_COUNT; }
		};
		return new BlackjackMenu(id, inv, this, bets, data);
	}

	/** Opens the table menu, taking the seat of a running solo round when it is free. */
	public void use(ServerPlayer player) {
		if (broken || recoveryPending) return;
		if (round != null && !group.running()) {
			// The holder returning after a finished and fully paid round closes it first; the seat
			// is then empty and this player takes it below.
			if (round != null && round.isOver() && payouts.isEmpty() && player.getUUID().equals(owner)
					&& level instanceof ServerLevel old) finishRound(old);
			// Another player while the seat is held: if the round is running, payouts are still
			// owed or the holder has this table open, the player is told the table is busy.
			if (owner != null && !owner.equals(player.getUUID())) {
				// A stale owner (unloaded holder, half-dead session) must not lock out every other player.
				ServerPlayer holder = ownerPlayer();
				boolean holds = holder != null
						&& holder.containerMenu instanceof BlackjackMenu held && held.table() == this;
				if (round != null || !payouts.isEmpty() || holds) {
					player.sendOverlayMessage(Component.translatable("message.roulettecasino.blackjack.busy", ownerName));
					return;
				}
				owner = null; ownerName = "";
			}
			owner = player.getUUID();
			ownerName = player.getName().getString();
			panelPlayer = CasinoPlayerDisplay.of(player);
			payoutTarget = CasinoPayoutTarget.of(player);
			betIdle = 0;
			// Aims the new holder's view at the current round's spot from where the player stands
			// now.
			if (round != null) { computeAim(player, view.spot); snapshotStale = true; }
			player.openMenu(this);
			// openMenu opens nothing when createMenu returns null; without a round the seat is
			// then let go again.
			if (!(player.containerMenu instanceof BlackjackMenu menu) || menu.table() != this) {
				if (round == null) { owner = null; ownerName = ""; }
			}
			sync();
			return;
		}
		// Without a solo round the menu opens for lobby betting with no seat taken.
		player.openMenu(this);
	}

	private ServerPlayer ownerPlayer() {
		return owner == null || level == null ? null
				: level.getPlayerByUUID(owner) instanceof ServerPlayer p ? p : null;
	}

	/** Replace the shoe with one that deals the given cards first. */
	public void rigShoe(int... cards) {
		// The fixed seed makes the cards after the rigged ones come out the same on every call.
		shoe = BlackjackShoe.rigged(new Random(7L), cards);
	}

	/** Handles a menu button press; returns whether it was accepted. */
	boolean menuButton(ServerPlayer player, BlackjackMenu menu, int button) {
		// Blackjack buttons: 0 starts a solo round, 1 hit, 2 stand, 3 double, 4 join the group, 5
		// withdraw, 6 pays credits; baccarat uses its own codes.
		if (broken || recoveryPending) return false;
		if (baccarat()) return baccaratButton(player, menu, button);
		if (button == BlackjackMenu.CLAIM) {
			DerbyCredits.get(player.level().getServer()).pay(player, true);
			return true;
		}
		if (group.running()) return groupAction(player, menu, button);
		if (button == BlackjackMenu.GROUP)
			return round == null && group.join(player, menu,
					() -> overlay(player, "message.roulettecasino.baccarat.payout_limit"));
		if (button == BlackjackMenu.WITHDRAW) return group.withdraw(player, menu);
		if (round == null) {
			// A solo round starts only from DEAL, while the lobby is not enrolling, and when
			// the draft in the menu belongs to this player.
			if (button != BlackjackMenu.DEAL || group.enrolling() || !group.owns(player.getUUID(), menu.bets())) return false;
			return beginRound(player, menu, null);
		}
		// During a solo round only the holder can act.
		if (owner == null || !owner.equals(player.getUUID())) return false;

		return switch (button) {
		// The round decides whether the move is allowed; changed() always returns true, so the
		// result is the round's answer, with a sync marked on success.
		case BlackjackMenu.HIT -> round != null && round.hit() && changed();
		case BlackjackMenu.STAND -> round != null && round.stand() && changed();
		case BlackjackMenu.DOUBLE -> {
			if (round == null || !round.canDouble()) yield false;
			// The matching extra stake is taken from the player before the round is asked to
			// double.
			if (!takeExtraStake(player)) {
				player.sendOverlayMessage(Component.translatable("message.roulettecasino.blackjack.cannot_double"));
				yield false;
			}
			if (!round.doubleDown()) yield false;
			// The renderer shows the double at once, before the decision sets it again from the
			// round.
			view.doubled = true;
			menu.showWager(displayStakes());
			yield changed();
		}
		default -> false;
		};
	}
	private boolean baccaratButton(ServerPlayer player, BlackjackMenu menu, int b) {
		if (b == BlackjackMenu.BACCARAT_CLAIM) {
			DerbyCredits.get(player.level().getServer()).pay(player, true);
			return true;
		}
		// No baccarat betting or joining while a round runs or payouts are still owed.
		if (round != null || !payouts.isEmpty()) return false;
		if (b == BlackjackMenu.BACCARAT_WITHDRAW) return group.withdraw(player, menu);
		BaccaratRules.Bet[] bets = BaccaratRules.Bet.values();
		// Buttons from BACCARAT_GROUP_FIRST join the lobby with bet b - BACCARAT_GROUP_FIRST and
		// buttons from BACCARAT_FIRST start a round with bet b - BACCARAT_FIRST; for example b = 8
		// joins with Bet.values()[1], and b = 5 starts with bets[1].
		int choice = b - BlackjackMenu.BACCARAT_GROUP_FIRST;
		if (choice >= 0 && choice < bets.length)
			return group.join(player, menu, choice, () -> overlay(player, "message.roulettecasino.baccarat.payout_limit"));
		choice = b - BlackjackMenu.BACCARAT_FIRST;
		return choice >= 0 && choice < bets.length && !group.enrolling()
				&& group.owns(player.getUUID(), menu.bets()) && beginRound(player, menu, bets[choice]);
	}

	private boolean groupAction(ServerPlayer player, BlackjackMenu menu, int button) {
		// Only the owner of the active seat may act, and only while that seat can still stand.
		if (round == null || !round.canStand()
				|| !group.seat(round.activeSeat()).owner().equals(player.getUUID())) return false;
		return switch (button) {
		case BlackjackMenu.HIT -> round.hit() && changed();
		case BlackjackMenu.STAND -> round.stand() && changed();
		case BlackjackMenu.DOUBLE -> {
			if (!round.canDouble()) yield false;
			if (!group.takeExtraStake(player, round.activeSeat(), 1)) {
				overlay(player, "message.roulettecasino.blackjack.cannot_double"); yield false;
			}
			List<Stake> stakes = group.seat(round.activeSeat()).stakes();
			// The menu shows the seat's stakes at twice their count, matching the extra stake just
			// taken.
			menu.showWager(stakes.stream().map(stake -> new Stake(stake.proto(), stake.count() * 2).display()).toList());
			yield round.doubleDown() && changed();
		}
		default -> false;
		};
	}
	void overlay(ServerPlayer player, String key) { player.sendOverlayMessage(Component.translatable(key)); }

	/** Marks the table for sync and the snapshot for refresh. */
	private boolean changed() {
		dirty = true;
		snapshotStale = true;
		return true;
	}

	private List<ItemStack> displayStakes() {
		List<ItemStack> out = new ArrayList<>();
		for (Stake s : wager) out.add(s.display());
		return out;
	}

	/**
	 * Accept the bet and start a round. Returns false, leaving the stakes, if the bet is empty or over
	 * the baccarat payout limit.
	 */
	private boolean beginRound(ServerPlayer player, BlackjackMenu menu, BaccaratRules.Bet baccaratBet) {
		if (!(level instanceof ServerLevel world)) return false;
		// Return anything the table no longer accepts before measuring the bet.
		CasinoSettings.returnRejected(this, menu.bets(), player);

		List<Stake> stakes = new ArrayList<>();
		for (int i = 0; i < MAX_STAKES; i++) {
			ItemStack held = menu.bets().getItem(i);
			// Each accepted slot becomes one stake: a single-item prototype plus the slot's full
			// count.
			if (!held.isEmpty() && CasinoSettings.accepts(this, held)) stakes.add(new Stake(held.copyWithCount(1), held.getCount()));
		}
		if (stakes.isEmpty()) {
			player.sendOverlayMessage(Component.translatable("message.roulettecasino.blackjack.no_bet"));
			return false;
		}
		// The exchange rule is chosen per stake now and kept with the wager until payout.
		List<CasinoExchange.Rule> exchanges = new ArrayList<>(stakes.size());
		for (Stake stake : stakes) exchanges.add(CasinoSettings.exchange(this, stake.proto()));
		if (baccaratBet != null && !withinBaccaratPayoutLimit(stakes, exchanges, baccaratBet)) {
			player.sendOverlayMessage(Component.translatable("message.roulettecasino.baccarat.payout_limit"));
			return false;
		}
		// Empty the bet slots; anything not accepted goes back to the player.
		for (int i = 0; i < MAX_STAKES; i++) {
			ItemStack left = menu.bets().removeItemNoUpdate(i);
			if (!left.isEmpty() && !CasinoSettings.accepts(this, left)) giveBack(player, left);
		}
		ItemStack carried = menu.getCarried();
		// A stack held on the cursor is handed back so it is not lost when the menu closes.
		if (!carried.isEmpty()) { menu.setCarried(ItemStack.EMPTY); giveBack(player, carried); }
		group.takeSoloDraft(player.getUUID(), menu.bets());
		group.flushDrafts(world);
		// This draft now belongs to the round; close every other view of the table.
		for (ServerPlayer other : world.players())
			if (other != player && other.containerMenu instanceof BlackjackMenu seated && seated.table() == this)
				other.closeContainer();
		owner = player.getUUID();
		ownerName = player.getName().getString();
		panelPlayer = CasinoPlayerDisplay.of(player);
		payoutTarget = CasinoPayoutTarget.of(player);
		wager.clear();
		wager.addAll(stakes);
		wagerExchanges.clear();
		wagerExchanges.addAll(exchanges);
		resultDeltas.clear();
		shownWager.clear();
		shownWager.addAll(stakes);
		decided = BlackjackRound.Result.NONE;
		payouts.clear();
		sounds.clear();
		endHold = 0;
		snapshotStale = true;

		// The shoe is seeded once from the world random and reused by later rounds.
		if (shoe == null) shoe = new BlackjackShoe(new Random(world.getRandom().nextLong()));

		double[] hit = tablePosition(player);
		// The spot is the layout spot nearest the player's position in table-local units.
		int spot = baccarat() ? BaccaratLayout.nearestSpot(hit[0], hit[1]) : BlackjackLayout.nearestSpot(hit[0], hit[1]);
		computeAim(player, spot);
		view = new BlackjackTableState(world.getGameTime(), spot);
		view.phaseChanged(BlackjackRound.Phase.DEALING, 0);
		// baccaratBet is null for blackjack.
		round = new BlackjackRound(shoe, events, CasinoSettings.bias(this), baccaratBet);

		menu.showWager(displayStakes());
		setChanged();
		sync();
		return true;
	}

	/**
	 * A group round has no single holder. Baccarat clears the panel and shown wager, blackjack
	 * shows seat 0, and the view starts at a fixed spot (3 for baccarat, 2 for blackjack).
	 */
	void startGroupRound(ServerLevel world) {
		owner = null; payouts.clear(); sounds.clear(); endHold = 0; decided = BlackjackRound.Result.NONE;
		groupSettlements.clear();
		if (baccarat()) { ownerName=""; panelPlayer=CasinoPlayerDisplay.EMPTY; shownWager.clear(); }
		else showGroupSeat(0);
		int spot = baccarat() ? 3 : 2;
		view = new BlackjackTableState(world.getGameTime(), spot); view.phaseChanged(BlackjackRound.Phase.DEALING, 0);
		if (shoe == null) shoe = new BlackjackShoe(new Random(world.getRandom().nextLong()));
		round = baccarat() ? BlackjackRound.sharedBaccarat(shoe, events)
				: BlackjackRound.group(shoe, events, group.count(), CasinoSettings.bias(this)); snapshotStale = true;
	}

	private int groupFactor(UUID viewerId) {
		int seat = group.seatOf(viewerId);
		return !baccarat() && seat >= 0 && round.doubled(seat) ? 2 : 1;
	}

	/**
	 * Pays every lobby seat. Each seat gets its own result, or one from its baccarat choice,
	 * stakes doubled for a blackjack seat that doubled, and payout stacks from CasinoExchange with
	 * a random roll of 0 or 1. The per-seat deltas are stored for the menus and the stacks go to
	 * the lobby. Blackjack returns the round's result; baccarat returns WIN if any seat won, PUSH
	 * if totals tie and nobody won, else LOSE.
	 */
	private BlackjackRound.Result settleGroup(ServerLevel world) {
		boolean shared = baccarat(); boolean any = false;
		for (int index = 0; index < group.count(); index++) {
			CardTableLobby.Seat seat = group.seat(index);
			BlackjackRound.Result result = shared ? round.resultForBaccarat(BaccaratRules.Bet.values()[seat.choice()]) : round.result(index);
			any |= result.isWin(); int factor = !shared && round.doubled(index) ? 2 : 1;
			List<Stake> owed = new ArrayList<>(seat.stakes().size());
			List<ItemStack> stacks = new ArrayList<>();
			for (int item = 0; item < seat.stakes().size(); item++) {
				Stake original = seat.stakes().get(item);
				Stake scaled = new Stake(original.proto(), original.count() * factor); owed.add(scaled);
				stacks.addAll(CasinoExchange.payout(scaled.display(), result.halves, 2, world.getRandom().nextInt(2),
						seat.exchanges().get(item), result.isPush()));
			}
			// The array has the menu's DATA_COUNT entries so groupMenuData can index it directly
			// from D_NET_COUNT.
			int[] delta = new int[BlackjackMenu.DATA_COUNT]; PokerMenu.writeResultDeltas(delta, BlackjackMenu.D_NET_COUNT, netDeltas(owed, stacks), owed);
			groupSettlements.put(seat.owner(), new GroupSettlement(result, delta));
			group.settle(world, seat, stacks);
		}
		if (!shared) return round.result();
		if (round.playerTotal() == round.dealerVisibleTotal() && !any) return BlackjackRound.Result.PUSH;
		return any ? BlackjackRound.Result.WIN : BlackjackRound.Result.LOSE;
	}
	/**
	 * Stakes count as losses and returned stacks as gains per item; for example 4 X staked and 8 X
	 * paid nets +4 X, while 2 Y staked and 2 Y returned nets 0, and that Y line is dropped.
	 */
	private static List<PokerMenu.ResultDelta> netDeltas(List<Stake> owed, Iterable<ItemStack> returned) {
		List<PokerMenu.ResultDelta> deltas = new ArrayList<>();
		for (Stake stake : owed) PokerMenu.addResultDelta(deltas, stake.proto(), -stake.count());
		for (ItemStack stack : returned) PokerMenu.addResultDelta(deltas, stack, stack.getCount());
		// Drop lines that net to zero, unless every line does.
		if (deltas.stream().anyMatch(delta -> delta.count() != 0)) deltas.removeIf(delta -> delta.count() == 0);
		return deltas;
	}
	private void showGroupSeat(int index) { CardTableLobby.Seat seat=group.seat(index); ownerName=seat.name(); panelPlayer=seat.portrait(); shownWager.clear(); shownWager.addAll(seat.stakes()); }
	/**
	 * The maximum is given as the result's halves: the baccarat tie result for a TIE bet,
	 * otherwise the normal win.
	 */
	private static int baccaratMaximum(BaccaratRules.Bet bet) {
		return bet == BaccaratRules.Bet.TIE ? BlackjackRound.Result.BACCARAT_TIE.halves : BlackjackRound.Result.WIN.halves;
	}
	private static boolean withinBaccaratPayoutLimit(List<Stake> stakes, List<CasinoExchange.Rule> exchanges,
			BaccaratRules.Bet bet) {
		// The sum is kept in a long, and the bet is refused when the worst-case stack count of all
		// stakes together exceeds MAX_PAYOUT_STACKS.
		int maximum = baccaratMaximum(bet); long output = 0L;
		for (int index = 0; index < stakes.size(); index++)
			output += CasinoExchange.maxPayoutStacks(stakes.get(index).display(), maximum, 2, exchanges.get(index));
		return output <= MAX_PAYOUT_STACKS;
	}

	// ------------------------------ aiming --------------------------------

	private record Aim(boolean set, int yaw, int pitch, int spread) {
	}

	private void computeAim(Player player, int spot) {
		Aim a = aimAt(player, spot);
		aimSet = a.set; aimYaw = a.yaw; aimPitch = a.pitch; aimSpread = a.spread;
	}

	/** Yaw and pitch that centre the aim point, and the widest spread of any hand about it. */
	private Aim aimAt(Player player, int spot) {
		double[] aim = world(AIM_X, AIM_Y, AIM_Z);
		Vec3 eye = player.getEyePosition();
		double dx = aim[0] - eye.x;
		double dy = aim[1] - eye.y;
		double dz = aim[2] - eye.z;
		double horizontal = Math.sqrt(dx * dx + dz * dz);
		if (horizontal <= 0.25) return new Aim(false, 0, 0, 0);

		double yaw = Math.toDegrees(Math.atan2(-dx, dz));
		int yawTenths = (int) Math.round(Mth.wrapDegrees(yaw) * 10.0);
		int pitchTenths = (int) Math.round(Math.toDegrees(-Math.atan2(dy, horizontal)) * 10.0);

		double spread = 0;
		// The spread is the largest positive yaw offset of the shoe and card slots from the centre
		// yaw; points to the other side leave it at 0.
		for (double[] point : essentialPoints(spot)) {
			double[] world = world(point[0], point[1], point[2]);
			double toYaw = Math.toDegrees(Math.atan2(-(world[0] - eye.x), world[2] - eye.z));
			spread = Math.max(spread, Mth.wrapDegrees(toYaw - yaw));
		}
		return new Aim(true, yawTenths, pitchTenths, (int) Math.round(Math.min(spread, 60.0) * 10.0));
	}

	/**
	 * The shoe, then pairs of dealer and player slots: three pairs for baccarat, five for
	 * blackjack.
	 */
	private List<double[]> essentialPoints(int spot) {
		List<double[]> p = new ArrayList<>();
		// The shoe, then every dealer and player card slot.
		p.add(baccarat() ? new double[]{ BaccaratLayout.SHOE.x(), BaccaratLayout.SHOE.y(), BaccaratLayout.SHOE.z() }
				: new double[]{BlackjackLayout.SHOE_X, BlackjackLayout.SHOE_Y, BlackjackLayout.SHOE_Z});
		for (int n = 0; n < (baccarat() ? 3 : 5); n++) {
			BlackjackLayout.Slot d = baccarat() ? BaccaratLayout.slot(true, n) : BlackjackLayout.dealerCard(n);
			p.add(new double[]{ d.x(), d.y(), d.z() });
			BlackjackLayout.Slot c = baccarat() ? BaccaratLayout.slot(false, n) : BlackjackLayout.playerCard(spot, n);
			p.add(new double[]{ c.x(), c.y(), c.z() });
		}
		return p;
	}

	/**
	 * The player's offset from the block centre is rotated with (dx, dz) mapped to (dz, -dx) per
	 * turn, which undoes world's turns, then scaled by 16 about 24. For example, with no turns, a
	 * blackjack player 1 block east of the centre maps to (40, 24).
	 */
	private double[] tablePosition(Player player) {
		double dx = player.getX() - (worldPosition.getX() + 0.5);
		double dz = player.getZ() - (worldPosition.getZ() + 0.5);
		for (int i = 0; i < turns(); i++) {
			double next = dz; dz = -dx; dx = next;
		}
		return new double[] { 24.0 + dx * 16.0 + (baccarat() ? 8.0 : 0.0),
				24.0 + dz * 16.0 - (baccarat() ? BaccaratLayout.ACTOR_DZ : 0.0) };
	}

	/** Takes a matching extra stake from the player and doubles the wager. */
	private boolean takeExtraStake(ServerPlayer player) {
		// One matching extra set is taken, then every stake's count is doubled: a stake of 3
		// becomes 6.
		if (!CardTableLobby.takeMatchingStake(player, wager, 1)) return false;
		List<Stake> raised = wager.stream().map(stake -> new Stake(stake.proto(), stake.count() * 2)).toList();
		wager.clear(); wager.addAll(raised); shownWager.clear(); shownWager.addAll(raised);
		setChanged(); return true;
	}

	// ------------------------------ stepping out --------------------------

	/** The menu closed: return unplaced bets and free the seat, or leave it to the group lobby. */
	void menuClosed(ServerPlayer player, BlackjackMenu menu) {
		// Solo path: during a round the stakes are already on the table, so nothing happens.
		// Otherwise unplaced slot items go back, and the seat is freed only when no payouts are
		// owed. Any other close goes to the lobby.
		if (!group.running() && (round != null || player.getUUID().equals(owner))) {
			if (round != null) return;
			for (int i = 0; i < MAX_STAKES; i++) {
				ItemStack stack = menu.bets().removeItemNoUpdate(i);
				if (!stack.isEmpty()) giveBack(player, stack);
			}
			if (owner != null && owner.equals(player.getUUID()) && payouts.isEmpty()) { owner = null; ownerName = ""; sync(); }
			return;
		}
		group.close(player, menu);
	}

	/** Put a returned stack into the player's inventory, or drop it if the player is gone. */
	private void giveBack(ServerPlayer player, ItemStack stack) {
		// A player removed for any reason other than a dimension change, disconnected or dying
		// gets the stack dropped at their position instead.
		boolean terminal = player.isRemoved()
				&& player.getRemovalReason() != Entity.RemovalReason.CHANGED_DIMENSION;
		if (terminal || player.hasDisconnected() || player.isDeadOrDying()) {
			player.drop(stack, false, Prediction.SERVER_ONLY);
			return;
		}
		player.getInventory().add(stack);
		// Inventory.add shrinks the stack by what it takes, so whatever is left is spawned at the
		// player.
		if (!stack.isEmpty()) player.spawnAtLocation(player.level(), stack);
	}

	// ------------------------------ server tick ---------------------------

	public static void tick(Level level, BlockPos pos, BlackjackTableBlockEntity table) {
		if (level instanceof ServerLevel world) table.serverTick(world);
	}

	/**
	 * Runs, in order: recovery, lobby state changes, group stake checks, auto-stand, idle timeout,
	 * then the round itself, payouts, end of round and sync.
	 */
	private void serverTick(ServerLevel world) {
		CasinoSettings.identify(this);
		if (recoveryPending) {
			recoveryPending = false;
			recoverInterrupted(world);
		}
		if (group.tick(world)) {
			if (group.running()) { startGroupRound(world); group.prepareMenus(world); }
			else closeBlackjackMenus(world);
			groupChanged();
		}
		// If a seat's stake is missing before the decision, the group round ends without paying
		// anyone.
		if (group.running() && round != null && decided == BlackjackRound.Result.NONE
				&& !group.hasAllStakes(world)) {
			closeBlackjackMenus(world); group.end(world); groupChanged(); finishRound(world); return;
		}
		// In a blackjack group round the active seat stands automatically when its player is
		// offline or no longer viewing this table.
		if (!baccarat() && group.running() && round != null && round.canStand()) {
			ServerPlayer waiting = CardTableLobby.online(world, group.seat(round.activeSeat()).owner());
			if (waiting == null || !(waiting.containerMenu instanceof BlackjackMenu menu) || menu.table() != this)
				round.stand();
		}
		if (round == null) {
			// After BET_TIMEOUT idle ticks the holder's menu is closed, which lets menuClosed free
			// the seat; if that menu is not open, the seat is freed here.
			if (owner != null && ++betIdle > BET_TIMEOUT) {
				ServerPlayer holder = ownerPlayer();
				betIdle = 0;
				if (holder != null && holder.containerMenu instanceof BlackjackMenu menu && menu.table() == this)
					holder.closeContainer();
				else { owner = null; ownerName = ""; sync(); }
			}
			return;
		}

		round.tick();
		snapshotStale = true;
		playScheduledSounds(world);

		// Stacks go out PAYOUT_DELAY ticks after the decision and then every PAYOUT_STEP ticks;
		// for three stacks that is 22, 25 and 28 ticks after it.
		if (decided != BlackjackRound.Result.NONE && !payouts.isEmpty() && --payoutWait <= 0) {
			eject(world, payouts.removeFirst());
			world.playSound(null, worldPosition, RouletteMod.CARD_TABLE_PAYOUT, SoundSource.BLOCKS,
					0.43f, 0.95f + world.getRandom().nextFloat() * 0.2f);
			payoutWait = PAYOUT_STEP;
			setChanged();
		}

		// The round is over and everything owed has gone out: hold the result for the player to read,
		// then return the table.
		if (round.isOver() && payouts.isEmpty() && ++endHold > 14) {
			if (group.running()) { closeBlackjackMenus(world); group.end(world); groupChanged(); }
			finishRound(world);
		}

		if (dirty) { dirty = false; sync(); }
	}

	void closeBlackjackMenus(ServerLevel world) {
		for (ServerPlayer spectator : world.players())
			if (spectator.containerMenu instanceof BlackjackMenu menu && menu.table() == this) spectator.closeContainer();
	}

	/**
	 * Finds the holder's open menu before the owner is cleared. Its bets are cleared before
	 * closing, so closing the menu holds no stakes.
	 */
	private void finishRound(ServerLevel world) {
		ServerPlayer holder = ownerPlayer();
		BlackjackMenu open = holder != null && holder.containerMenu instanceof BlackjackMenu menu && menu.table() == this
				? menu : null;

		round = null;
		groupSettlements.clear();
		wager.clear(); wagerExchanges.clear(); shownWager.clear();
		decided = BlackjackRound.Result.NONE;
		sounds.clear();
		endHold = 0;
		aimSet = false;
		snapshotStale = true;
		view = new BlackjackTableState();

		owner = null;
		ownerName = "";
		if (open != null) { open.clearBets(); holder.closeContainer(); }

		setChanged();
		sync();
	}

	private void schedule(int at, SoundEvent sound, float volume, float pitch) {
		sounds.add(new ScheduledSound(at, sound, volume, pitch));
	}

	private void playScheduledSounds(ServerLevel world) {
		int now = round.now();
		// The list is walked backwards so removing an entry does not skip the next one.
		for (int i = sounds.size() - 1; i >= 0; i--) {
			ScheduledSound s = sounds.get(i);
			if (s.at <= now) {
				sounds.remove(i);
				world.playSound(null, worldPosition, s.sound, SoundSource.BLOCKS, s.volume, s.pitch);
			}
		}
	}

	private void sync() {
		// Marks this position changed in the chunk source, which sends getUpdatePacket to watching
		// clients.
		if (level instanceof ServerLevel world) world.getChunkSource().blockChanged(worldPosition);
	}

	// ------------------------------ round events --------------------------

	/**
	 * The {@link BlackjackRound.Listener} behind the renderer. The round fires these as it plays;
	 * this keeps the {@link BlackjackTableState} that the renderer reads, and the sounds, in step
	 * with it.
	 */
	private final class Events implements BlackjackRound.Listener {
		@Override
		public void shuffled(int now) {
			view.shuffled(now);
			schedule(now, RouletteMod.CARD_SHUFFLE, 0.9f, 1.0f);
			dirty = true;
		}

		@Override
		public void cardDealt(boolean dealer, int slot, int card, boolean faceUp, int now) {
			view.cardDealt(dealer, slot, card, faceUp, now);
			float pitch = 0.94f + slot * 0.04f + (dealer ? 0.05f : 0);
			schedule(now + 7, RouletteMod.CARD_FLIP, 0.30f, 0.75f);
			schedule(now + 14, RouletteMod.CARD_DEAL, 0.80f, pitch);
			dirty = true;
		}

		@Override
		public void holeCardRevealed(int card, int now) {
			view.holeCardRevealed(card, now);
			schedule(now + 4 + 2, RouletteMod.CARD_FLIP, 0.90f, 1.0f);
			dirty = true;
		}

		@Override
		public void dealerPeek(boolean blackjack, int now) {
			view.dealerPeek(blackjack, now);
			schedule(now + 5, RouletteMod.CARD_FLIP, 0.40f, 0.7f);
			dirty = true;
		}

		@Override
		public void turnOpened(int deadline, int now) {
			view.turnOpened(deadline, now);
			// A quiet tick marks the start of the turn timer.
			schedule(now, RouletteMod.TICK, 0.50f, 1.50f);
			dirty = true;
		}

		@Override
		public void turnTimedOut(int now) {
			view.turnTimedOut(now);
			// In a group round the message goes to the active seat's owner, otherwise to the solo
			// holder.
			ServerPlayer player = group.running() && level instanceof ServerLevel world
					? CardTableLobby.online(world, group.seat(round.activeSeat()).owner()) : ownerPlayer();
			if (player != null)
				player.sendOverlayMessage(Component.translatable("message.roulettecasino.blackjack.timeout"));
			dirty = true;
		}

		@Override
		public void seatChanged(int seat, List<Integer> hand, int now) {
			view.displayHand(hand, now);
			showGroupSeat(seat);
			dirty = true;
		}

		@Override
		public void phaseChanged(BlackjackRound.Phase phase, int now) {
			view.phaseChanged(phase, now);
			dirty = true;
		}

		@Override
		public void decided(BlackjackRound.Result result, int now) {
			view.decided(result, now);
			view.doubled = round != null && round.doubled();
			decided = result;
			payouts.clear();
			if (group.running() && level instanceof ServerLevel world) {
				BlackjackRound.Result sound = settleGroup(world);
				schedule(now + 6, sound.isWin()
						? RouletteMod.WIN : sound.isPush() ? RouletteMod.BLACKJACK_PUSH : RouletteMod.LOSE, 0.95f, 1.0f);
				setChanged(); dirty = true;
				return;
			}

			for (int index = 0; index < wager.size(); index++) {
				Stake stake = wager.get(index);
				// Without a level the roll is always 0.
				int roll = level == null ? 0 : level.getRandom().nextInt(2);
				CasinoExchange.Rule exchange = index < wagerExchanges.size() ? wagerExchanges.get(index) : null;
				payouts.addAll(CasinoExchange.payout(stake.display(), result.halves,
						2, roll, exchange, result.isPush()));
			}
			resultDeltas.clear();
			resultDeltas.addAll(netDeltas(wager, payouts));
			payoutWait = PAYOUT_DELAY;

			if (level instanceof ServerLevel world) {
				if (result.isWin()) {
					schedule(now + 6, RouletteMod.WIN, 1.1f, 1.0f);
					celebrate(world, result == BlackjackRound.Result.BLACKJACK);
				} else if (result.isPush()) {
					schedule(now + 6, RouletteMod.BLACKJACK_PUSH, 0.95f, 1.0f);
				} else {
					schedule(now + 6, RouletteMod.LOSE, 0.95f, 1.0f);
				}
			}
			setChanged();
			dirty = true;
		}

		@Override
		public void reaction(BlackjackRound.Reaction reaction, int now) {
			view.reaction(reaction, now);
			dirty = true;
		}

		@Override
		public void cleared(int now) {
			view.cleared(now);
			schedule(now + 7, RouletteMod.CARD_DEAL, 0.55f, 0.8f);
			dirty = true;
		}
	}

	// ------------------------------ effects -------------------------------

	/** Confetti over the player's spot, with fireworks for a blackjack. */
	private void celebrate(ServerLevel world, boolean blackjack) {
		double[] spot = baccarat() ? BaccaratLayout.spotCenter(view.spot) : BlackjackLayout.spotCenter(view.spot);
		double[] c = world(spot[0], 18.0, spot[1]);
		// Each colour gets 26 particles for a blackjack and 14 otherwise.
		int count = blackjack ? 26 : 14;
		world.sendParticles(RED_CONFETTI, c[0], c[1], c[2], count, 0.42, 0.18, 0.42, 0.18);
		world.sendParticles(GOLD_CONFETTI, c[0], c[1], c[2], count, 0.42, 0.18, 0.42, 0.18);
		world.sendParticles(GREEN_CONFETTI, c[0], c[1], c[2], count, 0.42, 0.18, 0.42, 0.18);
		if (blackjack) world.sendParticles(ParticleTypes.FIREWORK, c[0], c[1], c[2], 26, 0.36, 0.22, 0.36, 0.2);
	}

	/** Spit a winning stack out over the table, toward the player's spot. */
	private void eject(ServerLevel world, ItemStack stack) {
		double[] spot = baccarat() ? BaccaratLayout.spotCenter(view.spot) : BlackjackLayout.spotCenter(view.spot);
		double[] c = world(spot[0], 15.5, spot[1]);
		ItemEntity drop = new ItemEntity(world, c[0], c[1], c[2], stack);
		// The drop gets the holder as its target; it starts at the spot centre and moves outward
		// along the spot's angle, turned by worldVector, at 0.13 with up to 0.03 of random drift
		// and 0.26 upward.
		if (owner != null) drop.setTarget(owner);
		double angle = baccarat() ? Math.atan2(spot[1] + 4.6, spot[0] - 32.0)
				: Math.toRadians(BlackjackLayout.SPOT_ANGLE[view.spot]);
		double[] local = worldVector(Math.cos(angle), Math.sin(angle));
		double sideways = world.getRandom().nextDouble() * 0.06 - 0.03;
		drop.setDeltaMovement(local[0] * 0.13 + sideways, 0.26, local[1] * 0.13 + sideways);
		payoutTarget.aim(world, drop);
		world.addFreshEntity(drop);
	}

	private void ejectAtCenter(ServerLevel world, ItemStack stack) {
		double[] center = world(32.0, 15.5, 14.0);
		ItemEntity item = new ItemEntity(world, center[0], center[1], center[2], stack);
		// A random horizontal direction, so refunds scatter around the table centre.
		double angle = world.getRandom().nextDouble() * Math.PI * 2.0;
		item.setDeltaMovement(Math.cos(angle) * 0.15, 0.28, Math.sin(angle) * 0.15);
		payoutTarget.aim(world, item);
		world.addFreshEntity(item);
	}
	private void ejectStack(ServerLevel world, ItemStack prototype, int count) {
		// Splits the count into pieces no larger than the item's stack size, with at least 1 per
		// piece; 150 of an item that stacks to 64 comes out as 64, 64 and 22.
		int limit = Math.max(1, prototype.getMaxStackSize());
		while (count > 0) { int transfer = Math.min(limit, count); ejectAtCenter(world, prototype.copyWithCount(transfer)); count -= transfer; }
	}

	// ------------------------------ lifecycle -----------------------------

	/** Table broken: an undecided bet and any unpaid winnings come out at the table centre. */
	public void onTableBroken() {
		// Runs only once. Any pending recovery is handled first so saved items are not lost, then
		// menus close, the lobby ends and the round is aborted.
		if (broken) return;
		broken = true;
		if (!(level instanceof ServerLevel world)) return;
		if (recoveryPending) { recoveryPending = false; recoverInterrupted(world); }
		closeBlackjackMenus(world);
		group.end(world);
		if (round != null) round.abort();
		// Only an undecided wager is refunded; once decided, what is owed is already in payouts.
		if (round != null && decided == BlackjackRound.Result.NONE) for (Stake stake : wager) ejectStack(world, stake.proto(), stake.count());
		for (ItemStack payout : payouts) ejectAtCenter(world, payout);
		payouts.clear(); wager.clear(); wagerExchanges.clear(); round = null; owner = null; setChanged();
	}

	private void recoverInterrupted(ServerLevel world) {
		// Items left over from before the load: the wager is refunded only if undecided, and owed
		// payouts are ejected at the table centre.
		if (wager.isEmpty() && payouts.isEmpty()) return;
		if (decided == BlackjackRound.Result.NONE)
			for (Stake s : wager) ejectStack(world, s.proto(), s.count());
		for (ItemStack payout : payouts) ejectAtCenter(world, payout);
		payouts.clear();
		wager.clear();
		wagerExchanges.clear();
		shownWager.clear();
		decided = BlackjackRound.Result.NONE;
		setChanged();
	}

	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
		onTableBroken();
		CasinoSettings.forget(this);
		super.preRemoveSideEffects(pos, state);
	}

	// ------------------------------ view snapshot -------------------------

	/** One value of the menu data snapshot; 0 outside its range. */
	int menuData(int index) {
		if (index < 0 || index >= snapshot.length) return 0;
		if (snapshotStale) { snapshotStale = false; refreshSnapshot(); }
		return snapshot[index];
	}

	private int groupMenuData(UUID viewer, Aim aim, int index) {
		int seat = group.seatOf(viewer); GroupSettlement settled = groupSettlements.get(viewer);
		// Indexes from D_NET_COUNT up come from this viewer's own settlement, or 0 before
		// settlement.
		if (index >= BlackjackMenu.D_NET_COUNT) return settled == null ? 0 : settled.balance()[index];
		// A viewer without a seat reads -1 as the baccarat choice.
		if (baccarat() && index == BlackjackMenu.D_BACCARAT_BET) return seat < 0 ? -1 : group.seat(seat).choice();
		boolean active = seat == round.activeSeat() && round.canStand();
		return switch (index) {
			case BlackjackMenu.D_RESULT -> settled == null ? 0 : settled.result().code;
			// 3 means hit and stand are allowed for the active seat, 4 adds double, 8 marks a
			// doubled seat, 16 a valid aim.
			case BlackjackMenu.D_FLAGS -> (active ? 3 | (round.canDouble() ? 4 : 0) : 0)
					| (!baccarat() && seat >= 0 && round.doubled(seat) ? 8 : 0) | (aim.set ? 16 : 0);
			case BlackjackMenu.D_PAYOUT -> settled == null ? 0 : settled.result().halves;
			case BlackjackMenu.D_AIM_YAW -> aim.yaw; case BlackjackMenu.D_AIM_PITCH -> aim.pitch;
			case BlackjackMenu.D_AIM_SPREAD -> aim.spread; default -> menuData(index);
		};
	}

	/**
	 * Phase codes: 0 no round, 1 dealing, 2 player turn, 3 player draw, 4 dealer turn, 5 any later
	 * phase.
	 */
	private void refreshSnapshot() {
		Arrays.fill(snapshot, 0);

		int phase = 0;
		if (round == null) phase = 0;
		else switch (round.phase()) {
			case DEALING -> phase = BlackjackMenu.PHASE_DEALING;
			case PLAYER_TURN -> phase = BlackjackMenu.PHASE_TURN;
			case PLAYER_DRAW -> phase = BlackjackMenu.PHASE_DRAWING;
			case DEALER_TURN -> phase = BlackjackMenu.PHASE_DEALER;
			default -> phase = BlackjackMenu.PHASE_RESULT;
		}
		if (round != null) {
			List<Integer> player = round.player();
			List<Integer> dealer = round.dealerVisible();
			// At most MAX_CARDS cards of each hand fit in the snapshot.
			snapshot[BlackjackMenu.D_PLAYER_COUNT] = Math.min(BlackjackMenu.MAX_CARDS, player.size());
			for (int i = 0; i < Math.min(BlackjackMenu.MAX_CARDS, player.size()); i++)
				snapshot[BlackjackMenu.D_PLAYER + i] = player.get(i);
			snapshot[BlackjackMenu.D_DEALER_COUNT] = Math.min(BlackjackMenu.MAX_CARDS, dealer.size());
			for (int i = 0; i < Math.min(BlackjackMenu.MAX_CARDS, dealer.size()); i++)
				snapshot[BlackjackMenu.D_DEALER + i] = dealer.get(i);
			snapshot[BlackjackMenu.D_TURN_LEFT] = round.phase() == BlackjackRound.Phase.PLAYER_TURN
					? (Math.max(0, round.deadline() - round.now()) + 3) / 4 : 0;
			snapshot[BlackjackMenu.D_RESULT] = round.result().code;
			int flags = 0;
			if (round.canHit()) flags |= 1;
			if (round.canStand()) flags |= 2;
			if (round.canDouble()) flags |= 4;
			if (round.doubled()) flags |= 8;
			if (aimSet) {
				flags |= 0x10;
				snapshot[BlackjackMenu.D_AIM_YAW] = aimYaw;
				snapshot[BlackjackMenu.D_AIM_PITCH] = aimPitch;
				snapshot[BlackjackMenu.D_AIM_SPREAD] = aimSpread;
			}
			snapshot[BlackjackMenu.D_FLAGS] = flags;
			snapshot[BlackjackMenu.D_PAYOUT] = round.result().halves;
			if (baccarat()) snapshot[BlackjackMenu.D_BACCARAT_BET] = round.baccaratBet().ordinal();
			PokerMenu.writeResultDeltas(snapshot, BlackjackMenu.D_NET_COUNT, resultDeltas, wager);
		}
		snapshot[0] = phase;
	}

	// ------------------------------ storage and sync ----------------------

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		dealerAppearance = input.read("IxraVioDealer", DealerAppearance.CODEC).orElse(DealerAppearance.EMPTY);
		machineIdentity = input.read("MachineIdentity", CasinoMachineIdentity.CODEC).orElse(CasinoMachineIdentity.EMPTY);
		panelPlayer = input.read("PanelPlayer", CasinoPlayerDisplay.CODEC).orElse(CasinoPlayerDisplay.EMPTY);
		payoutTarget = input.read("PayoutTarget", CasinoPayoutTarget.CODEC).orElse(CasinoPayoutTarget.EMPTY);
		croupierSettings = input.read("Croupier", CroupierSettings.CODEC).orElse(CroupierSettings.EMPTY);
		wagerExchanges.clear(); wager.clear(); for (Stake stake : input.listOrEmpty("Wager", Stake.CODEC)) wager.add(stake);
		payouts.clear();
		for (ItemStack stack : input.listOrEmpty("Payouts", ItemStack.CODEC)) payouts.add(stack);
		decided = BlackjackRound.Result.byCode(input.getIntOr("Decided", 0));
		recoveryPending = !wager.isEmpty() || !payouts.isEmpty();
		// This also reads the keys written by getUpdateTag, which is how a client picks up State,
		// OwnerName, Shown and the group fields.
		group.load(input); shownGroupCount=input.getIntOr("BlackjackGroupCount", 0); shownGroupDeadline=input.getLongOr("BlackjackGroupDeadline", -1L);
		BlackjackTableState saved = input.read("State", Codec.LONG.listOf())
				.map(data -> BlackjackTableState.decode(data, baccarat() ? BaccaratLayout.SPOTS : BlackjackLayout.SPOTS)).orElse(null);
		view = saved != null ? saved : new BlackjackTableState();
		ownerName = input.getStringOr("OwnerName", "");
		shownWager.clear(); for (Stake stake : input.listOrEmpty("Shown", Stake.CODEC)) shownWager.add(stake);
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		if (!dealerAppearance.isEmpty()) output.store("IxraVioDealer", DealerAppearance.CODEC, dealerAppearance);
		if (machineIdentity.number() > 0) output.store("MachineIdentity", CasinoMachineIdentity.CODEC, machineIdentity);
		if (!panelPlayer.id().isEmpty()) output.store("PanelPlayer", CasinoPlayerDisplay.CODEC, panelPlayer);
		if (!payoutTarget.owner().isEmpty()) output.store("PayoutTarget", CasinoPayoutTarget.CODEC, payoutTarget);
		if (!croupierSettings.equals(CroupierSettings.EMPTY))
			output.store("Croupier", CroupierSettings.CODEC, croupierSettings);
		ValueOutput.TypedOutputList<Stake> stakes = output.list("Wager", Stake.CODEC);
		for (Stake stake : wager) stakes.add(stake);
		ValueOutput.TypedOutputList<ItemStack> owed = output.list("Payouts", ItemStack.CODEC);
		for (ItemStack stack : payouts) owed.add(stack);
		output.putInt("Decided", decided.code);
		group.save(output);
	}

	/**
	 * Client-facing subset: view, holder name, shown wager and group display, with the croupier
	 * settings passed through publicView.
	 */
	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
		if (!dealerAppearance.isEmpty())
			output.store("IxraVioDealer", DealerAppearance.CODEC, dealerAppearance);
		output.store("State", Codec.LONG.listOf(), view.encode());
		output.putString("OwnerName", ownerName);
		if (shownGroupCount>0) output.putInt("BlackjackGroupCount", shownGroupCount);
		if (shownGroupDeadline>=0L) output.putLong("BlackjackGroupDeadline", shownGroupDeadline);
		ValueOutput.TypedOutputList<Stake> stakes = output.list("Shown", Stake.CODEC);
		for (Stake stake : shownWager) stakes.add(stake);
		if (!croupierSettings.equals(CroupierSettings.EMPTY))
			output.store("Croupier", CroupierSettings.CODEC, croupierSettings.publicView());
		if (machineIdentity.number() > 0)
			output.store("MachineIdentity", CasinoMachineIdentity.CODEC, machineIdentity);
		if (!panelPlayer.id().isEmpty())
			output.store("PanelPlayer", CasinoPlayerDisplay.CODEC, panelPlayer);
		return output.buildResult();
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
