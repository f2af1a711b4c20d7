/*
 * Runs one poker hand on a table block, either for a single owner who stakes from a three-slot
 * draft or for a lobby group managed by CardTableLobby, and pays winnings out of the block as item
 * entities. Player input arrives through use and menuButton, which start rounds or pass call and
 * fold to PokerRound. PokerRound reports back through the Events listener, which updates the
 * PokerTableState view, queues sounds timed on the round clock and, once the hand is decided,
 * builds the payout queue. serverTick advances the round, plays due sounds, ejects one queued
 * payout every few ticks and ends the round once it is over and fully paid. Menu data is served
 * from a 51-slot snapshot that is rebuilt only when marked stale. Saved stakes and owed payouts
 * are not resumed on load; they are ejected on the first tick.
 */
package fr.ixravio.casino;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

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
 * The poker table, server side: runs one {@link PokerRound} either for a solo
 * owner or for a lobby group, pays winnings out of the block, and mirrors the
 * round state to clients through {@link PokerTableState}.
 */
public final class PokerTableBlockEntity extends BlockEntity implements MenuProvider, CasinoConfiguredMachine, CasinoPayoutMachine, CasinoDealerTable {
    /**
     * Sprayed by celebrate. All three colours burst from the same seat point with the same count
     * and spread.
     */
    private static final DustParticleOptions RED_CONFETTI = new DustParticleOptions(0xDF3B4B, 1.15F);
    private static final DustParticleOptions GOLD_CONFETTI = new DustParticleOptions(0xFFD168, 1.25F);
    private static final DustParticleOptions GREEN_CONFETTI = new DustParticleOptions(0x36D886, 1.15F);

    private static final int BET_TIMEOUT = 2400;
    /**
     * Ticks from the decision to the first payout. PAYOUT_STEP then spaces the remaining stacks,
     * so three queued stacks come out about 22, 25 and 28 ticks after the decision.
     */
    private static final int PAYOUT_DELAY = 22;
    private static final int PAYOUT_STEP = 3;

    /** Block-local point the watcher's aim is computed toward. */
    private static final double AIM_X = 32.0;
    /**
     * AIM_Y also sets the height of the win confetti, and ejectAtCenter spawns returned items 2.5
     * units below it.
     */
    private static final double AIM_Y = 18.0;
    private static final double AIM_Z = 12.0;

    /**
     * Created lazily by the first round and kept across rounds, so later hands draw from the same
     * shoe. It is not saved, so a reload starts a fresh one.
     */
    private BlackjackShoe shoe;
    /**
     * Non-null exactly while a hand is running, solo or group. isRoundOn and most guards test
     * this.
     */
    private PokerRound round;
    /**
     * Set only for solo rounds. Group rounds clear it, so ownerPlayer returns null and eject gives
     * items no target.
     */
    private UUID owner;

    /**
     * A sound that is due once the round clock reaches at. Events queue these ahead of time so the
     * sound lands after the matching client animation.
     */
    private record ScheduledSound(int at, SoundEvent sound, float volume, float pitch) {
    }

    private String ownerName = "";
    /**
     * Solo stakes as a prototype plus a count. takeCallStake triples every count on a call, and
     * anteStakes divides by three to get the ante back.
     */
    private final List<BlackjackTableBlockEntity.Stake> wager = new ArrayList<>();
    /**
     * Matched to wager by index. Events.decided tolerates a shorter list by passing a null rule.
     */
    private final List<CasinoExchange.Rule> wagerExchanges = new ArrayList<>();
    /**
     * Stacks owed to the solo player. serverTick drains them one at a time, and they are saved so
     * that a reload can eject whatever is left.
     */
    private final ArrayDeque<ItemStack> payouts = new ArrayDeque<>();
    /**
     * Net per-item result for the solo snapshot: each stake counted negative, each payout counted
     * positive.
     */
    private final List<PokerMenu.ResultDelta> resultDeltas = new ArrayList<>();
    private final List<ScheduledSound> sounds = new ArrayList<>();
    /**
     * Stays NONE until Events.decided runs. While it is NONE the stakes are still at risk and are
     * returned whole on break or recovery; once it is set, only the queued payouts are ejected.
     */
    private PokerRound.Result decided = PokerRound.Result.NONE;
    /**
     * Countdown to the next payout ejection. It is decremented only while a decided round still
     * owes payouts.
     */
    private int payoutWait;
    /**
     * Counts ticks after the round is over and every payout is out; finishRound runs on the
     * fifteenth such tick.
     */
    private int endHold;
    /**
     * Set by events and actions and consumed at the end of serverTick, so many changes in one tick
     * produce a single sync.
     */
    private boolean dirty;
    /**
     * Set by loadAdditional when items were saved mid-round. It is handled before anything else on
     * the next server tick, or by onTableBroken if that runs first.
     */
    private boolean recoveryPending;
    /**
     * Once set it is never cleared here. use and menuButton then refuse every input.
     */
    private boolean broken;
    /** The aim computed at buy-in: yaw and pitch in tenths of a degree and the
     * angular spread of the essential points, also in tenths. */
    private boolean aimSet;
    private int aimYaw;
    private int aimPitch;
    private int aimSpread;
    /**
     * Set whenever round state may have changed; menuData rebuilds the snapshot on the next read.
     */
    private boolean snapshotStale = true;
    /**
     * 51 slots, matching the ContainerData count in createMenu.
     */
    private final int[] snapshot = new int[PokerMenu.DATA_COUNT];
    /**
     * Replaced by a new instance when a round starts or finishes and on load. The group
     * ContainerData relies on that replacement to notice a new round.
     */
    private PokerTableState view = new PokerTableState();
    /**
     * Sent to clients in the update tag and read back from Shown, so the client can draw stakes it
     * never holds.
     */
    private final List<BlackjackTableBlockEntity.Stake> shownWager = new ArrayList<>();
    /**
     * One listener instance, handed to every PokerRound this table creates.
     */
    private final Events events = new Events();
    public PokerTableBlockEntity(BlockPos pos, BlockState state) {
        super(RouletteMod.POKER_ENTITY, pos, state);
    }

    public PokerTableState view() {
        return view;
    }

    /** The stakes shown in front of the player on the client. */
    public java.util.List<BlackjackTableBlockEntity.Stake> shownWager() {
        return shownWager;
    }

    public String ownerName() {
        return ownerName;
    }

    /**
     * groupChanged is passed to the lobby as its change callback.
     */
    private final CardTableLobby group = new CardTableLobby(this, "PokerGroup", 105, this::groupChanged);
    /**
     * One 51-slot balance array per player, built by settleGroup. groupMenuData serves slots 20
     * and up from here.
     */
    private final Map<UUID, int[]> groupBalances = new HashMap<>();

    /** Lobby state mirrored to clients, rewritten on every lobby change. */
    private int shownGroupCount;
    private long shownGroupDeadline = -1L;

    /**
     * Copies the lobby's count and deadline into the mirrored fields, marks the block for saving
     * and pushes a block update, so clients read the new values through the update tag.
     */
    private void groupChanged() {
        shownGroupCount = group.count();
        shownGroupDeadline = group.deadline();
        setChanged();
        sync();
    }

    public boolean isRoundOn() {
        return round != null;
    }

    /**
     * Reads the mirrored value rather than the lobby, so it also works on a client that only has
     * the update tag.
     */
    int groupCount() {
        return shownGroupCount;
    }

    long groupDeadline() {
        return shownGroupDeadline;
    }

    /** Whether the lobby owns this menu's bets as its viewer's draft. */
    boolean acceptsDraft(PokerMenu menu) {
        return group.owns(menu.viewerId(), menu.bets());
    }

    /** The lobby JSON for the viewer, with each seat's current poker choice. */
    String lobby(net.minecraft.server.level.ServerPlayer viewer) {
        // Seat choices are real only during a running group round; at any other time every seat
        // reports WAITING. Choices are sent as PokerRound.Choice ordinals, so reordering that enum
        // changes what clients receive.
        JsonObject json = DerbyLobby.jsonObject(group.lobby(viewer,
                player -> group.running() && round != null
                        ? round.choice(group.seatOf(player)).ordinal()
                        : PokerRound.Choice.WAITING.ordinal()), false);
        json.addProperty("poker", true);
        return json.toString();
    }

    // ---- Placement --------------------------------------------------------

    private int turns() {
        // Quarter turns taken from the 2D data value of FACING; world and worldVector rotate by
        // this many steps.
        return getBlockState().getValue(PokerTableBlock.FACING).get2DDataValue();
    }

    /**
     * Rotates a block-local point by the table's turns through BlackjackLayout.toBlock, then
     * offsets it by the block position.
     */
    private double[] world(double x, double y, double z) {
        double[] b = BlackjackLayout.toBlock(x, y, z, turns());
        return new double[]{worldPosition.getX() + b[0], worldPosition.getY() + b[1], worldPosition.getZ() + b[2]};
    }

    private double[] worldVector(double dx, double dz) {
        // Each step maps (dx, dz) to (-dz, dx). For example, (0, 1) becomes (-1, 0) after one turn
        // and (0, -1) after two.
        for (int i = 0; i < turns(); i++) {
            double nx = -dz;
            dz = dx;
            dx = nx;
        }
        return new double[]{dx, dz};
    }

    public boolean isInRange(Player player) {
        // Within eight blocks of the rotated table point, compared as squared distance against 64.
        double[] c = world(32.0, 14.0, 16.0);
        return player.distanceToSqr(c[0], c[1], c[2]) <= 64.0;
    }

    private CasinoMachineIdentity machineIdentity = CasinoMachineIdentity.EMPTY;

    private CasinoPayoutTarget payoutTarget = CasinoPayoutTarget.EMPTY;

    public CasinoPayoutTarget payoutTarget() {
        return payoutTarget;
    }

    public void payoutTarget(CasinoPayoutTarget target) {
        payoutTarget = target;
        setChanged();
    }

    private CasinoPlayerDisplay panelPlayer = CasinoPlayerDisplay.EMPTY;

    public CasinoPlayerDisplay panelPlayer() {
        // finishRound clears ownerName but keeps panelPlayer, so this check hides the previous
        // round's player until beginRound sets a new one.
        return ownerName.isEmpty() ? CasinoPlayerDisplay.EMPTY : panelPlayer;
    }
    @Override
    public CasinoMachineIdentity machineIdentity() {
        return machineIdentity;
    }

    @Override
    public void machineIdentity(CasinoMachineIdentity value) {
        machineIdentity = value;
    }
    private CroupierSettings croupierSettings = CroupierSettings.EMPTY;

    private DealerAppearance dealerAppearance = DealerAppearance.EMPTY;

    public DealerAppearance dealerAppearance() {
        return dealerAppearance;
    }

    /**
     * Besides marking the block changed, this sends a block update with Block.UPDATE_ALL so clients
     * redraw the dealer immediately. Client-side calls only store the value.
     */
    @Override
    public void dealerAppearance(DealerAppearance appearance) {
        dealerAppearance = appearance;
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public CroupierSettings croupierSettings() {
        return croupierSettings;
    }

    public void croupierSettings(CroupierSettings value) {
        croupierSettings = value;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.roulettecasino.poker_table");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // Called for every opener, including a viewer who is then refused a solo round.
        if (player instanceof net.minecraft.server.level.ServerPlayer server) {
            CasinoSettings.menuOpened(server, id, this);
        }
        // A round with no running lobby is a solo round.
        boolean solo = round != null && !group.running();
        // Only the owner may open a solo round in progress.
        if (solo && (owner == null || !owner.equals(player.getUUID()))) {
            return null;
        }
        // A solo round shows its ante in a fresh three-slot container. Otherwise the lobby
        // supplies the player's own draft container.
        SimpleContainer bets = solo ? new SimpleContainer(PokerMenu.BET_SLOTS)
                : group.container(player.getUUID(), 1);
        if (solo)
            for (int i = 0, n = PokerMenu.BET_SLOTS; i < anteStakes().size() && i < n; i++)
                bets.setItem(i, anteStakes().get(i));
        // Group rounds give each viewer their own hand, result and aim; otherwise every viewer
        // reads the shared snapshot.
        ContainerData data = new ContainerData() {
            /** The group aim is recomputed only when the table view changes. */
            private PokerTableState aimedView;
            private Aim aim;

            @Override
            public int get(int index) {
                if (!group.running())
                    return menuData(index);
                // The comparison is by reference, and view is replaced only when a round starts,
                // finishes or loads. The aim therefore follows the eye position at the first read
                // after each new view, not during the hand.
                if (aimedView != view) {
                    aimedView = view;
                    aim = aimAt(player, view.seat);
                }
                return groupMenuData(player.getUUID(), aim, index);
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return PokerMenu.DATA_COUNT;
            }
        };
        return new PokerMenu(id, inventory, this, bets, data);
    }

    /** Called when a player uses the table. */
    public void use(net.minecraft.server.level.ServerPlayer player) {
        if (broken || recoveryPending)
            return;
        // During a solo round only the owner gets through; anyone else is told who is playing.
        if (round != null && !group.running()) {
            if (!player.getUUID().equals(owner)) {
                overlay(player, "message.roulettecasino.poker.busy", ownerName);
                return;
            }
            // A finished and fully paid hand is cleared at once instead of waiting for endHold,
            // and the menu then opens on an empty table.
            if (round.isOver() && payouts.isEmpty() && level instanceof ServerLevel server) {
                finishRound(server);
            } else {
                // Reopened mid-hand: recompute the aim for the current eye position.
                computeAim(player, view.seat);
                snapshotStale = true;
            }
            // The menu still opens after finishRound, so the owner can start the next hand from
            // it.
            player.openMenu(this);
            return;
        }
        // With no round, or with a group round, anyone may open the menu; createMenu decides what
        // they see.
        player.openMenu(this);
    }

    private ServerPlayer ownerPlayer() {
        // Returns null when there is no owner or the owner is not a ServerPlayer in this level.
        if (owner == null || level == null)
            return null;
        return level.getPlayerByUUID(owner) instanceof ServerPlayer player ? player : null;
    }

    public void rigShoe(int... cards) {
        // Replaces the shoe with BlackjackShoe.riggedDecks built from the given cards and a
        // fixed-seed Random. The next round draws from it.
        shoe = BlackjackShoe.riggedDecks(new Random(7), 1, cards);
    }

    // ---- Menu callbacks ---------------------------------------------------

    boolean menuButton(net.minecraft.server.level.ServerPlayer player, PokerMenu menu, int button) {
        if (broken || recoveryPending)
            return false;
        // The credits button is handled before any round check, so it works in every state.
        if (button == PokerMenu.CLAIM) {
            DerbyCredits.get(player.level().getServer()).pay(player, true);
            return true;
        }
        if (group.running())
            return groupAction(player, button);
        // With no round: 0 starts a solo hand, 3 joins the lobby and 4 withdraws from it. A solo
        // start needs the last payouts fully out, no lobby enrolling and a draft that the lobby
        // owns.
        if (round == null) {
            return switch (button) {
                case PokerMenu.DEAL -> payouts.isEmpty() && !group.enrolling()
                        && acceptsDraft(menu) && beginRound(player, menu);
                case PokerMenu.GROUP -> group.join(player, menu,
                        () -> overlay(player, "message.roulettecasino.baccarat.payout_limit"));
                case PokerMenu.WITHDRAW -> group.withdraw(player, menu);
                default -> false;
            };
        }
        // Call and fold during a solo round are limited to its owner.
        if (!player.getUUID().equals(owner))
            return false;
        return switch (button) {
            case PokerMenu.CALL -> {
                if (!round.canCall())
                    yield false;
                // The extra stake is taken before the round records the call, so a player who
                // cannot pay never reaches round.call.
                if (!takeCallStake(player)) {
                    overlay(player, "message.roulettecasino.poker.cannot_call");
                    yield false;
                }
                yield round.call() && changed();
            }
            case PokerMenu.FOLD -> round.fold() && changed();
            default -> false;
        };
    }

    /** Call or fold for a seat in a group round; a call takes two more stakes. */
    private boolean groupAction(net.minecraft.server.level.ServerPlayer player, int button) {
        // seatOf gives the player's seat index; groupMenuData treats a negative index as not
        // seated.
        int seat = group.seatOf(player.getUUID());
        if (!round.canDecide(seat))
            return false;
        if (button == PokerMenu.FOLD)
            return round.choose(seat, PokerRound.Choice.FOLD) && changed();
        if (button != PokerMenu.CALL)
            return false;
        // Takes two more of each of the seat's staked items, so a caller has three times the ante
        // in play, as settleGroup assumes.
        if (!group.takeExtraStake(player, seat, 2)) {
            overlay(player, "message.roulettecasino.poker.cannot_call");
            return false;
        }
        return round.choose(seat, PokerRound.Choice.CALL) && changed();
    }

    private void overlay(net.minecraft.server.level.ServerPlayer player, String key, Object... args) {
        player.sendOverlayMessage(Component.translatable(key, args));
    }

    /**
     * Always returns true so it can be chained after round.call or round.fold with &&; it then
     * runs only when the action succeeded.
     */
    private boolean changed() {
        dirty = true;
        snapshotStale = true;
        return true;
    }

    /** The ante part of the wager as item stacks: a third of it once called. */
    private List<ItemStack> anteStakes() {
        // For example, a stake of 4 becomes 12 after a call, and anteStakes shows 12 / 3 = 4
        // again.
        List<ItemStack> out = new ArrayList<>();
        boolean called = round != null && round.called();
        for (BlackjackTableBlockEntity.Stake s : wager)
            out.add(s.proto().copyWithCount(called ? s.count() / 3 : s.count()));
        return out;
    }

    private boolean beginRound(net.minecraft.server.level.ServerPlayer player, PokerMenu menu) {
        if (!(level instanceof ServerLevel server))
            return false;
        // Rejected items go back to the player first, so the scan below sees only items the table
        // may take.
        CasinoSettings.returnRejected(this, menu.bets(), player);
        List<BlackjackTableBlockEntity.Stake> stakes = new ArrayList<>();
        // Only the three bet slots are read, and each accepted slot becomes its own stake, so the
        // same item in two slots gives two stakes.
        for (int i = 0; i < PokerMenu.BET_SLOTS; i++) {
            ItemStack stack = menu.bets().getItem(i);
            if (!stack.isEmpty() && CasinoSettings.accepts(this, stack))
                stakes.add(new BlackjackTableBlockEntity.Stake(stack.copyWithCount(1), stack.getCount()));
        }
        if (stakes.isEmpty()) {
            player.sendOverlayMessage(Component.translatable("message.roulettecasino.poker.no_bet"));
            return false;
        }
        // Emptying the slots consumes the accepted stacks into the wager; anything the table does
        // not accept goes back to the player.
        for (int i = 0; i < PokerMenu.BET_SLOTS; i++) {
            ItemStack left = menu.bets().removeItemNoUpdate(i);
            if (!left.isEmpty() && !CasinoSettings.accepts(this, left))
                giveBack(player, left);
        }
        // An item held on the cursor would otherwise be lost when the menu is rebuilt or closed.
        returnCarried(player, menu);
        group.takeSoloDraft(player.getUUID(), menu.bets());
        group.flushDrafts(server);
        // A solo round may be opened only by its owner, as createMenu enforces, so every other
        // viewer of this table is closed out.
        for (net.minecraft.server.level.ServerPlayer viewer : server.players())
            if (viewer != player && viewer.containerMenu instanceof PokerMenu other && other.table() == this)
                viewer.closeContainer();
        owner = player.getUUID();
        ownerName = player.getName().getString();
        panelPlayer = CasinoPlayerDisplay.of(player);
        payoutTarget = CasinoPayoutTarget.of(player);
        wager.clear();
        wager.addAll(stakes);
        wagerExchanges.clear();
        // One exchange rule per stake, in the same order as wager.
        for (BlackjackTableBlockEntity.Stake stake : stakes)
            wagerExchanges.add(CasinoSettings.exchange(this, stake.proto()));
        shownWager.clear();
        shownWager.addAll(stakes);
        decided = PokerRound.Result.NONE;
        payouts.clear();
        resultDeltas.clear();
        sounds.clear();
        endHold = 0;
        snapshotStale = true;
        if (shoe == null) {
            shoe = new BlackjackShoe(new Random(server.getRandom().nextLong()), 1);
        }
        // The seat is the layout seat nearest the player's position in table-local units; it fixes
        // the aim, the celebration point and where payouts land.
        double[] p = tablePosition(player);
        int seat = PokerLayout.nearestSeat(p[0], p[1]);
        computeAim(player, seat);
        // The view starts at the current game time in the DEALING phase at round time 0.
        view = new PokerTableState(server.getGameTime(), seat);
        view.phaseChanged(PokerRound.Phase.DEALING, 0);
        round = new PokerRound(shoe, events, CasinoSettings.bias(this));
        menu.showWager(anteStakes());
        setChanged();
        sync();
        return true;
    }

    private void startGroupRound(ServerLevel server) {
        // Clears the solo owner state. Group stakes stay with the lobby seats, not with wager.
        owner = null;
        ownerName = "";
        panelPlayer = CasinoPlayerDisplay.EMPTY;
        shownWager.clear();
        decided = PokerRound.Result.NONE;
        groupBalances.clear();
        sounds.clear();
        endHold = 0;
        if (shoe == null)
            shoe = new BlackjackShoe(new Random(server.getRandom().nextLong()), 1);
        // The group view is anchored at seat 1.
        view = new PokerTableState(server.getGameTime(), 1);
        view.phaseChanged(PokerRound.Phase.DEALING, 0);
        // The round is sized to the number of seats the lobby filled.
        round = PokerRound.group(shoe, events, group.count());
        snapshotStale = true;
        // Cursor items go back before the lobby prepares the menus for play.
        for (net.minecraft.server.level.ServerPlayer viewer : server.players())
            if (viewer.containerMenu instanceof PokerMenu menu && menu.table() == this)
                returnCarried(viewer, menu);
        group.prepareMenus(server);
    }

    /**
     * When set is false, every value is zero and the aim flag (16) is left off the menu data.
     */
    private record Aim(boolean set, int yaw, int pitch, int spread) {
    }

    /**
     * Stores the aim in fields, so the solo snapshot can serve it without recomputing on every
     * read.
     */
    private void computeAim(Player player, int seat) {
        Aim aim = aimAt(player, seat);
        aimSet = aim.set;
        aimYaw = aim.yaw;
        aimPitch = aim.pitch;
        aimSpread = aim.spread;
    }

    /** Yaw and pitch from the player's eye toward the aim point, in tenths of a
     * degree, and the largest yaw offset of the essential points, capped at 60°.
     * No aim is set when the eye is right above the aim point. */
    private Aim aimAt(Player player, int seat) {
        double[] target = world(AIM_X, AIM_Y, AIM_Z);
        Vec3 eye = player.getEyePosition();
        double dx = target[0] - eye.x;
        double dy = target[1] - eye.y;
        double dz = target[2] - eye.z;
        double flat = Math.sqrt(dx * dx + dz * dz);
        // Within a quarter block horizontally, the yaw from atan2 would swing wildly, so no aim is
        // given.
        if (flat <= 0.25)
            return new Aim(false , 0, 0, 0);
        // Uses the game's yaw convention: a target straight along +z gives 0°, and one along -x
        // gives 90°.
        double yaw = Math.toDegrees(Math.atan2(-dx, dz));
        int yawUnits = (int) Math.round(Mth.wrapDegrees(yaw) * 10);
        // Pitch is negative when the target is above the eye. For example, one block up and one
        // block away gives -45°, stored as -450.
        int pitchUnits = (int) Math.round(Math.toDegrees(-Math.atan2(dy, flat)) * 10);
        double spread = 0;
        for (double[] sp : essentialPoints(seat)) {
            double[] w = world(sp[0], sp[1], sp[2]);
            double to = Math.toDegrees(Math.atan2(-(w[0] - eye.x), w[2] - eye.z));
            // Spread starts at zero and keeps the largest signed offset from the aim yaw, so it is
            // never negative.
            spread = Math.max(spread, Mth.wrapDegrees(to - yaw));
        }
        // The spread is capped at 60°, so it never exceeds 600 in tenths.
        return new Aim(true, yawUnits, pitchUnits, (int) Math.round(Math.min(spread, 60.0) * 10));
    }

    /** Block-local points that must stay in view: a fixed table point, the
     * seven dealer card slots and the seat's two cards. */
    private static java.util.List<double[]> essentialPoints(int seat) {
        java.util.List<double[]> points = new java.util.ArrayList<>();
        points.add(new double[]{BlackjackLayout.SHOE_X, BlackjackLayout.SHOE_Y, BlackjackLayout.SHOE_Z});
        for (int i = 0; i < 7; i++) { BlackjackLayout.Slot c = PokerLayout.dealerCard(i); points.add(new double[]{c.x(), c.y(), c.z()}); }
        for (int i = 0; i < 2; i++) { BlackjackLayout.Slot c = PokerLayout.playerCard(seat, i); points.add(new double[]{c.x(), c.y(), c.z()}); }
        return points;
    }

    private double[] tablePosition(Player player) {
        // Reverses worldVector's rotation, mapping (dx, dz) to (dz, -dx) per turn, then scales by
        // 16 and offsets by 24. A player one block toward +x with no turn lands at (40, 24).
        double dx = player.getX() - (worldPosition.getX() + 0.5);
        double dz = player.getZ() - (worldPosition.getZ() + 0.5);
        for (int i = 0; i < turns(); i++) {
            double nx = dz;
            dz = -dx;
            dx = nx;
        }
        return new double[]{24 + dx * 16, 24 + dz * 16};
    }

    /** Takes two more of each staked item from the player and triples the wager. */
    private boolean takeCallStake(net.minecraft.server.level.ServerPlayer player) {
        // If any item is short, nothing changes here and the caller reports the failure.
        if (!CardTableLobby.takeMatchingStake(player, wager, 2))
            return false;
        List<BlackjackTableBlockEntity.Stake> tripled = new ArrayList<>();
        for (BlackjackTableBlockEntity.Stake s : wager)
            tripled.add(new BlackjackTableBlockEntity.Stake(s.proto(), s.count() * 3));
        wager.clear();
        wager.addAll(tripled);
        shownWager.clear();
        shownWager.addAll(tripled);
        setChanged();
        return true;
    }

    void menuClosed(net.minecraft.server.level.ServerPlayer player, PokerMenu menu) {
        // During a solo round the bets container only holds display copies of the ante, so the
        // lobby is not told of the close.
        if (round == null || group.running())
            group.close(player, menu);
    }

    private void returnCarried(net.minecraft.server.level.ServerPlayer player, PokerMenu menu) {
        ItemStack carried = menu.getCarried();
        if (carried.isEmpty())
            return;
        // The cursor is cleared before the item is handed over, so the stack is never held in two
        // places.
        menu.setCarried(ItemStack.EMPTY);
        giveBack(player, carried);
    }

    // Returns the stack to the player's inventory, or drops it when the player is gone.
    private void giveBack(net.minecraft.server.level.ServerPlayer player, ItemStack stack) {
        // A player who only changed dimension still exists, so their items go to the inventory. A
        // removed, disconnected or dying player gets the stack dropped where they are.
        boolean gone = (player.isRemoved() && player.getRemovalReason() != Entity.RemovalReason.CHANGED_DIMENSION)
                || player.hasDisconnected() || player.isDeadOrDying();
        if (gone) {
            player.drop(stack, false, Prediction.SERVER_ONLY);
            return;
        }
        // Inventory.add shrinks the stack by what fit, and whatever is left is spawned at the
        // player.
        player.getInventory().add(stack);
        if (!stack.isEmpty())
            player.spawnAtLocation(player.level(), stack);
    }

    // ---- Ticking: drives the round and dribbles payouts out of the block --

    public static void tick(Level world, BlockPos pos, PokerTableBlockEntity table) {
        if (world instanceof ServerLevel server)
            table.serverTick(server);
    }

    private void serverTick(ServerLevel server) {
        CasinoSettings.identify(this);
        // Saved stakes are returned before the lobby or the round can act this tick.
        if (recoveryPending) {
            recoveryPending = false;
            recoverInterrupted(server);
        }
        // A true result means the lobby changed state: it either starts a group round or closes
        // the menus. The rest of the tick is skipped.
        if (group.tick(server)) {
            if (group.running())
                startGroupRound(server);
            else
                closePokerMenus(server);
            groupChanged();
            return;
        }
        if (round == null)
            return;
        // A seat that lost its stakes before the decision ends the whole group hand at once.
        if (group.running() && decided == PokerRound.Result.NONE && !group.hasAllStakes(server)) {
            finishRound(server);
            return;
        }
        round.tick();
        snapshotStale = true;
        playScheduledSounds(server);
        // Payouts wait for the decision, then one stack leaves per PAYOUT_STEP with a slightly
        // randomised pitch.
        if (decided != PokerRound.Result.NONE && !payouts.isEmpty() && --payoutWait <= 0) {
            eject(server, payouts.removeFirst());
            server.playSound(null, worldPosition, RouletteMod.POKER_PAYOUT, SoundSource.BLOCKS,
                    0.43F, 0.95F + server.getRandom().nextFloat() * 0.2F);
            payoutWait = PAYOUT_STEP;
            setChanged();
        }
        // The round stays on the table for 15 ticks after the last payout, then it is cleared.
        if (round.isOver() && payouts.isEmpty() && ++endHold > 14)
            finishRound(server);
        // One block update per tick at most, however many events fired.
        if (dirty) {
            dirty = false;
            sync();
        }
    }

    private void finishRound(ServerLevel server) {
        // A group round first closes every menu and ends the lobby, then the shared state below is
        // reset.
        if (group.running()) {
            closePokerMenus(server);
            group.end(server);
            groupChanged();
        }
        groupBalances.clear();
        net.minecraft.server.level.ServerPlayer holder = ownerPlayer();
        // The owner's open menu is found before owner is cleared, since ownerPlayer needs it.
        PokerMenu open = holder != null && holder.containerMenu instanceof PokerMenu menu && menu.table() == this ? menu : null;
        round = null;
        wager.clear();
        wagerExchanges.clear();
        shownWager.clear();
        resultDeltas.clear();
        decided = PokerRound.Result.NONE;
        sounds.clear();
        endHold = 0;
        aimSet = false;
        snapshotStale = true;
        view = new PokerTableState();
        owner = null;
        ownerName = "";
        // Bets are cleared before the menu closes, because the solo container holds only display
        // copies of stakes already taken.
        if (open != null) {
            open.clearBets();
            holder.closeContainer();
        }
        setChanged();
        sync();
    }

    private void closePokerMenus(ServerLevel server) {
        for (net.minecraft.server.level.ServerPlayer viewer : server.players())
            if (viewer.containerMenu instanceof PokerMenu menu && menu.table() == this)
                viewer.closeContainer();
    }

    private void settleGroup(ServerLevel server) {
        for (int i = 0; i < group.count(); i++) {
            CardTableLobby.Seat seat = group.seat(i);
            PokerRound.Result outcome = round.result(i);
            int thirds = round.payoutThirds(i);
            // A caller has paid the ante plus two more, so three times each stake is at risk.
            int paidFactor = round.choice(i) == PokerRound.Choice.CALL ? 3 : 1;
            var deltas = new java.util.ArrayList<PokerMenu.ResultDelta>();
            var payout = new java.util.ArrayList<ItemStack>();
            for (int n = 0; n < seat.stakes().size(); n++) {
                BlackjackTableBlockEntity.Stake stake = seat.stakes().get(n);
                // For example, a called stake of 4 puts 12 at risk and records -12 for that item.
                ItemStack paid = stake.proto().copyWithCount(stake.count() * paidFactor);
                PokerMenu.addResultDelta(deltas, stake.proto(), -paid.getCount());
                // A roll from 0 to 2 is drawn per stake and passed to the exchange.
                int roll = server.getRandom().nextInt(3);
                // A push hands back the paid amount at 1/1. A win passes the seat's payoutThirds
                // over 3, and a loss adds nothing.
                if (outcome.isPush())
                    payout.addAll(CasinoExchange.payout(paid, 1, 1, roll, seat.exchanges().get(n), true));
                else if (outcome.isWin())
                    payout.addAll(CasinoExchange.payout(paid, thirds, 3, roll,
                            seat.exchanges().get(n), false));
            }
            for (ItemStack item : payout)
                PokerMenu.addResultDelta(deltas, item, item.getCount());
            // Zero entries are dropped unless every entry is zero, so an even result still leaves
            // something to show.
            if (deltas.stream().anyMatch(delta -> delta.count() != 0))
                deltas.removeIf(delta -> delta.count() == 0);
            int[] balance = new int[PokerMenu.DATA_COUNT];
            // The balance is a 51-slot array with deltas from slot 20, matching the snapshot
            // layout that groupMenuData falls back to.
            PokerMenu.writeResultDeltas(balance, PokerMenu.D_NET_COUNT, deltas, seat.stakes());
            groupBalances.put(seat.owner(), balance);
            group.settle(server, seat, payout);
        }
    }

    private void schedule(int at, SoundEvent sound, float volume, float pitch) {
        sounds.add(new ScheduledSound(at, sound, volume, pitch));
    }

    private void playScheduledSounds(ServerLevel server) {
        // Walking backwards lets due entries be removed without skipping the entry after each one.
        int now = round.now();
        for (int i = sounds.size() - 1; i >= 0; i--) {
            ScheduledSound s = sounds.get(i);
            if (s.at() <= now) {
                sounds.remove(i);
                server.playSound(null, worldPosition, s.sound(), SoundSource.BLOCKS, s.volume(), s.pitch());
            }
        }
    }

    private void sync() {
        // Marks the block changed in the chunk source, which sends getUpdatePacket to the clients
        // watching it.
        if (level instanceof ServerLevel server)
            server.getChunkSource().blockChanged(worldPosition);
    }

    private final class Events implements PokerRound.Listener {
        @Override
        public void shuffled(int at) {
            view.shuffled(at);
            schedule(at, RouletteMod.POKER_SHUFFLE, 0.9F, 1.0F);
            dirty = true;
        }

        @Override
        public void cardDealt(boolean toDealer, int index, int card, boolean faceUp, int at) {
            view.cardDealt(toDealer, index, card, faceUp, at);
            // Pitch rises with the card index up to index 4, plus 0.05 for the dealer. Dealer card
            // 2 gives 0.94 + 0.08 + 0.05 = 1.07.
            float pitch = 0.94F + Math.min(index, 4) * 0.04F + (toDealer ? 0.05F : 0.0F);
            // The flip is heard 7 ticks after the deal event and the landing 14 ticks after, which
            // spreads each card into two sounds.
            schedule(at + 7, RouletteMod.POKER_FLIP, 0.3F, 0.75F);
            schedule(at + 14, RouletteMod.POKER_DEAL, 0.8F, pitch);
            dirty = true;
        }

        @Override
        public void holeCardRevealed(int index, int card, int at) {
            view.holeCardRevealed(index, card, at);
            schedule(at + 4 + 2,
                    RouletteMod.POKER_FLIP, 0.9F, 1.0F);
            dirty = true;
        }

        @Override
        public void turnOpened(int deadline, int at) {
            view.turnOpened(deadline, at);
            schedule(at, RouletteMod.POKER_TURN, 0.5F, 1.5F);
            dirty = true;
        }

        @Override
        public void turnTimedOut(int at) {
            // Only a solo owner is told of the timeout; in a group round ownerPlayer is null.
            net.minecraft.server.level.ServerPlayer holder = ownerPlayer();
            if (holder != null)
                holder.sendOverlayMessage(Component.translatable("message.roulettecasino.poker.timeout"));
            dirty = true;
        }

        @Override
        public void phaseChanged(PokerRound.Phase phase, int at) {
            view.phaseChanged(phase, at);
            dirty = true;
        }

        @Override
        public void decided(PokerRound.Result result, int at) {
            decided = result;
            // A group result goes to per-seat balances and lobby settlement instead of the payout
            // queue and view.
            if (group.running() && level instanceof ServerLevel server) {
                settleGroup(server);
                schedule(at + 6, result.isWin() ? RouletteMod.POKER_WIN
                        : result.isPush() ? RouletteMod.POKER_PUSH : RouletteMod.POKER_LOSE, 0.95F, 1.0F);
                setChanged();
                dirty = true;
                return;
            }
            view.decided(result, at);
            payouts.clear();
            // With no round, thirds stays 0.
            int thirds = round != null ? round.payoutThirds() : 0;
            for (int i = 0; i < wager.size(); i++) {
                BlackjackTableBlockEntity.Stake stake = wager.get(i);
                // The roll is drawn per stake, falling back to 0 when there is no level.
                int roll = level == null ? 0 : level.getRandom().nextInt(3);
                CasinoExchange.Rule exchange =
                        i < wagerExchanges.size() ? wagerExchanges.get(i) : null;
                if (result.isPush())
                    payouts.addAll(CasinoExchange.payout(
                            stake.display(), 1, 1, roll, exchange, true));
                else if (result.isWin())
                    payouts.addAll(CasinoExchange.payout(stake.display(), thirds,
                            3, roll, exchange, false));
            }
            resultDeltas.clear();
            // Every stake counts as lost in full; payouts are then added back per item, so a push
            // nets to zero.
            for (BlackjackTableBlockEntity.Stake stake : wager)
                PokerMenu.addResultDelta(resultDeltas, stake.proto(), -stake.count());
            for (ItemStack stack : payouts)
                PokerMenu.addResultDelta(resultDeltas, stack, stack.getCount());
            if (resultDeltas.stream().anyMatch(d -> d.count() != 0))
                resultDeltas.removeIf(d -> d.count() == 0);
            // Restarts the countdown that serverTick uses to eject the first payout.
            payoutWait = PAYOUT_DELAY;
            if (level instanceof ServerLevel server) {
                if (result.isWin()) {
                    schedule(at + 6, RouletteMod.POKER_WIN, 1.1F, 1.0F);
                    // A win gets a bigger burst with fireworks when PokerHands.antePays for the
                    // player's score is 3 or more.
                    celebrate(server, round != null
                            && PokerHands.antePays(round.playerScore()) >= 3);
                } else if (result.isPush())
                    schedule(at + 6, RouletteMod.POKER_PUSH, 0.95F, 1.0F);
                else
                    schedule(at + 6, RouletteMod.POKER_LOSE, 0.95F, 1.0F);
            }
            setChanged();
            dirty = true;
        }

        @Override
        public void reaction(BlackjackRound.Reaction reaction, int at) {
            view.reaction(reaction, at);
            dirty = true;
        }

        @Override
        public void cleared(int at) {
            view.cleared(at);
            schedule(at + 7, RouletteMod.POKER_DEAL, 0.55F, 0.8F);
            dirty = true;
        }
    }

    // ---- Win celebration and payout ejection ------------------------------

    private void celebrate(ServerLevel server, boolean big) {
        // Bursts at the seat's centre at AIM_Y height, with 14 particles per colour or 26 for a
        // big win.
        double[] seat = PokerLayout.seatCenter(view.seat);
        double[] p = world(seat[0], AIM_Y, seat[1]);
        int n = big ? 26 : 14;
        server.sendParticles(RED_CONFETTI, p[0], p[1], p[2], n, 0.42, 0.18, 0.42, 0.18);
        server.sendParticles(GOLD_CONFETTI, p[0], p[1], p[2], n, 0.42, 0.18, 0.42, 0.18);
        server.sendParticles(GREEN_CONFETTI, p[0], p[1], p[2], n, 0.42, 0.18, 0.42, 0.18);
        if (big)
            server.sendParticles(ParticleTypes.FIREWORK, p[0], p[1], p[2], 26, 0.36, 0.22, 0.36, 0.2);
    }

    private void eject(ServerLevel server, ItemStack stack) {
        double[] seat = PokerLayout.seatCenter(view.seat);
        // The payout spawns over the player's seat at local height 15.5, targeted at the owner
        // when there is one.
        double[] p = world(seat[0], 15.5, seat[1]);
        ItemEntity item = new ItemEntity(server, p[0], p[1], p[2], stack);
        if (owner != null)
            item.setTarget(owner);
        // Block-local +z turned into world coordinates.
        double[] v = worldVector(0, 1);
        // One jitter value within ±0.03 is added to both x and z.
        double jitter = server.getRandom().nextDouble() * 0.06 - 0.03;
        item.setDeltaMovement(v[0] * 0.13 + jitter, 0.26, v[1] * 0.13 + jitter);
        // The payout target gets the item after its velocity is set and before it enters the
        // world.
        payoutTarget.aim(server, item);
        server.addFreshEntity(item);
    }

    private void ejectAtCenter(ServerLevel server, ItemStack stack) {
        // Returned items spawn near the table centre and fly out in a random horizontal direction.
        double[] p = world(AIM_X, AIM_Y - 2.5, 18);
        ItemEntity item = new ItemEntity(server, p[0], p[1], p[2], stack);
        double angle = server.getRandom().nextDouble() * Math.PI * 2;
        item.setDeltaMovement(Math.cos(angle) * 0.15, 0.28, Math.sin(angle) * 0.15);
        payoutTarget.aim(server, item);
        server.addFreshEntity(item);
    }

    private void ejectStack(ServerLevel server, ItemStack proto, int count) {
        // Splits a count into stacks of at most the item's max size: 100 of a 64-stack item
        // becomes 64 and 36. The max(1) keeps the loop finite if a size of 0 is reported.
        int size = Math.max(1, proto.getMaxStackSize());
        while (count > 0) {
            int n = Math.min(size, count);
            ejectAtCenter(server, proto.copyWithCount(n));
            count -= n;
        }
    }

    // ---- Breaking the block: a running round is void, every coin comes back

    /** Voids a running round and ejects every staked and owed item; runs once. */
    public void onTableBroken() {
        // The broken flag makes repeated calls do nothing.
        if (broken)
            return;
        broken = true;
        if (level instanceof ServerLevel server) {
            // Items pending from a load are ejected before the state below is cleared.
            if (recoveryPending) {
                recoveryPending = false;
                recoverInterrupted(server);
            }
            closePokerMenus(server);
            group.end(server);
            groupBalances.clear();
            resultDeltas.clear();
            if (round != null)
                round.abort();
            // Stakes come back only when the hand was never decided; a decided hand is settled
            // through payouts instead.
            if (round != null && decided == PokerRound.Result.NONE) {
                for (BlackjackTableBlockEntity.Stake s : wager)
                    ejectStack(server, s.proto(), s.count());
            }
            for (ItemStack stack : payouts)
                ejectAtCenter(server, stack);
            payouts.clear();
            wager.clear();
            wagerExchanges.clear();
            round = null;
            owner = null;
            setChanged();
        }
    }

    /**
     * Undecided stakes come back whole, and owed payouts come back as they are; either way, the
     * state is cleared afterwards.
     */
    private void recoverInterrupted(ServerLevel server) {
        if (wager.isEmpty() && payouts.isEmpty())
            return;
        if (decided == PokerRound.Result.NONE)
            for (BlackjackTableBlockEntity.Stake s : wager)
                ejectStack(server, s.proto(), s.count());
        for (ItemStack stack : payouts)
            ejectAtCenter(server, stack);
        payouts.clear();
        wager.clear();
        wagerExchanges.clear();
        shownWager.clear();
        resultDeltas.clear();
        decided = PokerRound.Result.NONE;
        setChanged();
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // The table is emptied and forgotten by CasinoSettings before the superclass removal runs.
        onTableBroken();
        CasinoSettings.forget(this);
        super.preRemoveSideEffects(pos, state);
    }

    /** One menu data slot, refreshing the cached snapshot when it is stale. */
    int menuData(int index) {
        // Out-of-range indexes read as 0 rather than throwing.
        if (index < 0 || index >= snapshot.length)
            return 0;
        // The flag is cleared before the rebuild, so one rebuild serves every read until the next
        // change.
        if (snapshotStale) {
            snapshotStale = false;
            refreshSnapshot();
        }
        return snapshot[index];
    }

    private int groupMenuData(java.util.UUID viewer, Aim aim, int index) {
        // Slots 1 to 3 hold the viewer's own hand, 14 to 19 their seat's result, flags and aim,
        // and 20 and up their balance. Every other slot comes from the shared snapshot.
        int seat = group.seatOf(viewer);
        if (index >= PokerMenu.D_PLAYER_COUNT && index < PokerMenu.D_DEALER_COUNT) {
            // A viewer without a seat sees an empty hand.
            java.util.List<Integer> hand = seat < 0 ? java.util.List.of() : round.hand(seat);
            if (index == PokerMenu.D_PLAYER_COUNT)
                return hand.size();
            int card = index - PokerMenu.D_PLAYER;
            return card < hand.size() ? hand.get(card) : 0;
        }
        if (index >= PokerMenu.D_NET_COUNT) {
            int[] balance = groupBalances.get(viewer);
            return balance != null && index < balance.length ? balance[index] : 0;
        }
        return switch (index) {
            case PokerMenu.D_RESULT -> seat < 0 ? 0 : round.result(seat).code;
            // The bits match the solo flags: 1 and 2 for call and fold together, 4 for a call
            // made, and 16 for a set aim.
            case PokerMenu.D_FLAGS -> (round.canDecide(seat) ? 3 : 0)
                    | (seat >= 0 && round.choice(seat) == PokerRound.Choice.CALL ? 4 : 0)
                    | (aim.set ? 16 : 0);
            case PokerMenu.D_PAYOUT -> seat < 0 ? 0 : round.payoutThirds(seat);
            case PokerMenu.D_AIM_YAW -> aim.yaw;
            case PokerMenu.D_AIM_PITCH -> aim.pitch;
            case PokerMenu.D_AIM_SPREAD -> aim.spread;
            default -> menuData(index);
        };
    }

    private void refreshSnapshot() {
        // Slot 0 is the phase, 1 to 3 the player's cards, 4 to 6 the dealer's, 7 to 12 the board,
        // 13 the countdown, 14 the result, 15 the flags, 16 the payout thirds, 17 to 19 the aim,
        // and 20 onward the result deltas.
        Arrays.fill(snapshot, 0);
        int phase = 0;
        if (round != null) {
            phase = switch (round.phase()) {
                case DEALING -> PokerMenu.PHASE_DEALING;
                case DECISION -> PokerMenu.PHASE_DECISION;
                case BOARD -> PokerMenu.PHASE_BOARD;
                case SHOWDOWN -> PokerMenu.PHASE_SHOWDOWN;
                default -> PokerMenu.PHASE_RESULT;
            };
            // In group rounds, hands are served per viewer by groupMenuData, so the shared
            // snapshot leaves them out.
            List<Integer> player = group.running() ? List.of() : round.player();
            List<Integer> dealer = round.dealerVisible();
            List<Integer> board = round.board();
            snapshot[PokerMenu.D_PLAYER_COUNT] = Math.min(2, player.size());
            for (int i = 0; i < Math.min(2, player.size()); i++) snapshot[PokerMenu.D_PLAYER + i] = player.get(i);
            snapshot[PokerMenu.D_DEALER_COUNT] = Math.min(2, dealer.size());
            for (int i = 0; i < Math.min(2, dealer.size()); i++) snapshot[PokerMenu.D_DEALER + i] = dealer.get(i);
            snapshot[PokerMenu.D_BOARD_COUNT] = Math.min(5, board.size());
            for (int i = 0; i < Math.min(5, board.size()); i++) snapshot[PokerMenu.D_BOARD + i] = board.get(i);
            snapshot[PokerMenu.D_TURN_LEFT] = round.phase() == PokerRound.Phase.DECISION
                    ? (Math.max(0, round.deadline() - round.now()) + 3) / 4 : 0;
            snapshot[PokerMenu.D_RESULT] = round.result().code;
            int flags = 0;
            if (round.canCall()) flags |= 1;
            if (round.canFold()) flags |= 2;
            if (round.called()) flags |= 4;
            if (aimSet) {
                flags |= 0x10;
                snapshot[PokerMenu.D_AIM_YAW] = aimYaw;
                snapshot[PokerMenu.D_AIM_PITCH] = aimPitch;
                snapshot[PokerMenu.D_AIM_SPREAD] = aimSpread;
            }
            snapshot[PokerMenu.D_FLAGS] = flags;
            snapshot[PokerMenu.D_PAYOUT] = round.payoutThirds();
        }
        // Deltas are written even with no round, while the phase slot stays 0.
        PokerMenu.writeResultDeltas(snapshot, PokerMenu.D_NET_COUNT, resultDeltas, wager);
        snapshot[PokerMenu.D_PHASE] = phase;
    }

    // ---- Persistence ------------------------------------------------------

    @Override
    protected void loadAdditional(ValueInput input) {
        // The client's update tag also passes through this method, which is why it reads keys that
        // only getUpdateTag writes, such as State, OwnerName and Shown.
        super.loadAdditional(input);
        dealerAppearance = input.read("IxraVioDealer", DealerAppearance.CODEC)
                .orElse(DealerAppearance.EMPTY);
        machineIdentity = input.read("MachineIdentity", CasinoMachineIdentity.CODEC).orElse(CasinoMachineIdentity.EMPTY);
        panelPlayer = input.read("PanelPlayer", CasinoPlayerDisplay.CODEC).orElse(CasinoPlayerDisplay.EMPTY);
        payoutTarget = input.read("PayoutTarget", CasinoPayoutTarget.CODEC).orElse(CasinoPayoutTarget.EMPTY);
        croupierSettings = input.read("Croupier", CroupierSettings.CODEC).orElse(CroupierSettings.EMPTY);
        resultDeltas.clear();
        // Exchange rules are not saved, so the list stays empty after a load.
        wagerExchanges.clear();
        wager.clear();
        for (BlackjackTableBlockEntity.Stake stake : input.listOrEmpty("Wager", BlackjackTableBlockEntity.Stake.CODEC))
            wager.add(stake);
        payouts.clear();
        for (ItemStack stack : input.listOrEmpty("Payouts", ItemStack.CODEC))
            payouts.add(stack);
        decided = PokerRound.Result.byCode(input.getIntOr("Decided", 0));
        // Saved stakes or payouts are returned as items on the next server tick.
        recoveryPending = !wager.isEmpty() || !payouts.isEmpty();
        group.load(input);
        shownGroupCount = input.getIntOr("PokerGroupCount", 0);
        shownGroupDeadline = input.getLongOr("PokerGroupDeadline", -1L);
        // A missing or undecodable state falls back to an empty view.
        PokerTableState received = input.read("State", Codec.LONG.listOf())
                .map(PokerTableState::decode).orElse(null);
        view = received != null ? received : new PokerTableState();
        ownerName = input.getStringOr("OwnerName", "");
        shownWager.clear();
        for (BlackjackTableBlockEntity.Stake stake : input.listOrEmpty("Shown", BlackjackTableBlockEntity.Stake.CODEC))
            shownWager.add(stake);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (!dealerAppearance.isEmpty())
            output.store("IxraVioDealer", DealerAppearance.CODEC, dealerAppearance);
        if (machineIdentity.number() > 0)
            output.store("MachineIdentity", CasinoMachineIdentity.CODEC, machineIdentity);
        if (!panelPlayer.id().isEmpty())
            output.store("PanelPlayer", CasinoPlayerDisplay.CODEC, panelPlayer);
        if (!payoutTarget.owner().isEmpty())
            output.store("PayoutTarget", CasinoPayoutTarget.CODEC, payoutTarget);
        if (!croupierSettings.equals(CroupierSettings.EMPTY))
            output.store("Croupier", CroupierSettings.CODEC, croupierSettings);
        // The wager and payouts are always written, even when empty, so a load never keeps old
        // entries.
        ValueOutput.TypedOutputList<BlackjackTableBlockEntity.Stake> stakes = output.list("Wager", BlackjackTableBlockEntity.Stake.CODEC);
        for (BlackjackTableBlockEntity.Stake stake : wager)
            stakes.add(stake);
        ValueOutput.TypedOutputList<ItemStack> owed = output.list("Payouts", ItemStack.CODEC);
        for (ItemStack stack : payouts)
            owed.add(stack);
        // Tells recovery whether the saved stakes were still at risk or already settled into
        // payouts.
        output.putInt("Decided", decided.code);
        group.save(output);
    }

    // ---- Sync -------------------------------------------------------------

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag is built separately from the save data and carries only what clients
        // draw. Encoding problems are discarded.
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        if (!dealerAppearance.isEmpty())
            output.store("IxraVioDealer", DealerAppearance.CODEC, dealerAppearance);
        output.store("State", Codec.LONG.listOf(), view.encode());
        output.putString("OwnerName", ownerName);
        // The defaults are omitted, and loadAdditional restores them as 0 and -1.
        if (shownGroupCount > 0)
            output.putInt("PokerGroupCount", shownGroupCount);
        if (shownGroupDeadline >= 0)
            output.putLong("PokerGroupDeadline", shownGroupDeadline);
        ValueOutput.TypedOutputList<BlackjackTableBlockEntity.Stake> stakes = output.list("Shown", BlackjackTableBlockEntity.Stake.CODEC);
        for (BlackjackTableBlockEntity.Stake stake : shownWager)
            stakes.add(stake);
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
        // The packet is filled from getUpdateTag and sent whenever sync marks the block changed.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
