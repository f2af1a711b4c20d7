/*
 * Runs a four-lane duck race betting machine as a block entity, in two modes. In the legacy mode,
 * stakes sit in the shared bets container and are consumed when the race starts. In the personal
 * mode, each player's draft container is drained into a DerbyCredits escrow and recorded as a
 * Participant. Group races open an enrollment window through joinGroup, while startSolo commits
 * and launches at once; both paths end in launchPersonal, which picks a winner, derives the race
 * plan from winner and seed, and settles every escrow. The static tick drives the server side:
 * personalTick tends drafts and enrollment, then a locked race moves through its stages, ejects
 * queued payouts and unlocks at the plan's end tick.
 */
package fr.ixravio.casino;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * While locked, createMenu returns null, so no betting screen opens during a race.
 */
public final class DuckDerbyBlockEntity extends BlockEntity implements MenuProvider, CasinoConfiguredMachine {
    /**
     * Slots form a grid of ROWS by LANES, with slot index row * LANES + lane, so slot 7 is row 1,
     * lane 3, and lane is recovered as index % LANES.
     */
    public static final int LANES = 4;
    public static final int ROWS = 3;
    public static final int SLOTS = 12;
    /**
     * Stakes on the winning lane pay at PAYOUT_MULTIPLIER and stakes on the runner-up lane at
     * SECOND_MULTIPLIER, both passed to CasinoExchange.payout; stakes on every other lane are
     * lost.
     */
    public static final int PAYOUT_MULTIPLIER = 3;
    public static final int SECOND_MULTIPLIER = 1;
    /**
     * Ticks that the result panel and the exposed bets stay visible after the result stage; at 20
     * ticks per second this is 3.5 seconds.
     */
    private static final int PANEL_AFTER_RESULT = 70;
    private static final DustParticleOptions GOLD_CONFETTI = new DustParticleOptions(16765288, 1.25F);
    private static final DustParticleOptions RED_CONFETTI = new DustParticleOptions(14629707, 1.15F);
    private static final DustParticleOptions GREEN_CONFETTI = new DustParticleOptions(3594374, 1.15F);
    /**
     * Indexed by the winner lane in confetti, so it must hold exactly LANES entries.
     */
    private static final DustParticleOptions[] DUCK_CONFETTI = {
            new DustParticleOptions(16765000, 1.3F),
            new DustParticleOptions(14170696, 1.3F),
            new DustParticleOptions(15920342, 1.3F),
            new DustParticleOptions(8161440, 1.3F)
    };
    /**
     * Legacy shared stake container; forwarding setChanged marks the block entity dirty so edits
     * are saved.
     */
    private final SimpleContainer bets = new SimpleContainer(SLOTS) {
        @Override
        public void setChanged() {
            super.setChanged();
            DuckDerbyBlockEntity.this.setChanged();
        }
    };
    /**
     * Stakes shown on the panel during and after a race; the constructor fills it with EMPTY, so
     * entries are never null.
     */
    private final ItemStack[] displayedBets = new ItemStack[SLOTS];
    /**
     * Payout stacks queued for one-by-one ejection; only startLegacy fills it, because personal
     * rounds pay through DerbyCredits.settle.
     */
    private final List<ItemStack> payouts = new ArrayList<>();
    /**
     * True while a race runs, from launch until payouts are done and the plan's end tick is
     * reached.
     */
    private boolean locked;
    private boolean won;
    private boolean refunded;
    /**
     * Set once by onBroken; it blocks joins, solo starts and resumed drafts afterwards.
     */
    private boolean broken;
    /**
     * Game time at launch; every race event is timed by elapsed ticks since this value.
     */
    private long raceStart = -1L;
    /**
     * A value of -1 means no race has been drawn, and plan() returns null.
     */
    private int winner = -1;
    private long seed;
    /**
     * 0 while running, 1 once the winner has crossed the finish line, 2 once the result is
     * announced; each stage fires its effects only once.
     */
    private int stage;
    /**
     * Countdown of result-panel ticks; reaching zero clears displayedBets.
     */
    private int displayTicks;
    /**
     * Next quack to play from the plan; -1 tells quacks to skip past quacks that are already
     * stale.
     */
    private int quackIndex = -1;
    /**
     * Cached plan, rebuilt by plan() whenever winner or seed change.
     */
    private DuckDerbyRace.Plan plan;
    /**
     * Length of the group enrollment window: 200 ticks, or 10 seconds.
     */
    public static final int ENROLL_TICKS = 200;
    public static final int MAX_PLAYERS = 64;

    /**
     * Persisted entry for a committed player: owner is the UUID as a string, escrow is the id
     * returned by DerbyCredits.hold, and stakes are display copies that default to an empty list
     * when absent from saved data.
     */
    private record Participant(String owner, String name, int lane, String escrow, List<ItemStack> stakes) {
        static final Codec<Participant> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("owner").forGetter(Participant::owner),
                Codec.STRING.fieldOf("name").forGetter(Participant::name),
                Codec.INT.fieldOf("lane").forGetter(Participant::lane),
                Codec.STRING.fieldOf("escrow").forGetter(Participant::escrow),
                ItemStack.CODEC.listOf().optionalFieldOf("stakes", List.of()).forGetter(Participant::stakes)
        ).apply(i, Participant::new));
    }

    /**
     * Save form of a draft container, with slot indices written as decimal strings and parsed back
     * in loadAdditional.
     */
    private record Draft(String owner, Map<String, ItemStack> slots) {
        static final Codec<Draft> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("owner").forGetter(Draft::owner),
                Codec.unboundedMap(Codec.STRING, ItemStack.CODEC).fieldOf("slots").forGetter(Draft::slots)
        ).apply(i, Draft::new));
    }

    /**
     * Per-player containers for bets still being composed; their contents are refunded if the
     * player leaves or the machine breaks.
     */
    private final Map<UUID, SimpleContainer> drafts = new LinkedHashMap<>();
    /**
     * Insertion order matters, because launchPersonal takes the first entry's lane for the solo
     * odds.
     */
    private final Map<UUID, Participant> participants = new LinkedHashMap<>();
    /**
     * A value of -1 means no enrollment window is open; otherwise it holds the game time at which
     * the group race launches.
     */
    private long enrollmentUntil = -1L;
    /**
     * When set, each participant gets a personal win, push or loss message at the result stage.
     */
    private boolean personalRound;
    private boolean groupRace;
    /**
     * Set on every load; the next server tick cancels an enrollment in progress and releases its
     * escrows.
     */
    private boolean recoverPersonal;
    /**
     * Participant count kept after participants are cleared, so the panel can still show how many
     * took part.
     */
    private int lastCount;
    /**
     * Member list received through the update tag and returned by members() on the client side.
     */
    private List<DerbyLobby.Member> clientMembers = List.of();

    public boolean enrolling() {
        return enrollmentUntil >= 0L;
    }

    /**
     * Rounds up to whole seconds: 21 ticks left gives (21 + 19) / 20 = 2, and 0 ticks left gives
     * 0.
     */
    public int enrollmentSeconds() {
        return enrolling() && level != null
                ? (int) Math.max(0L, (enrollmentUntil - level.getGameTime() + 19L) / 20L) : 0;
    }

    public float enrollmentProgress(float partialTick) {
        return level == null ? 0F : DerbyPanelPresentation.progress(enrollmentUntil, level.getGameTime(), partialTick, ENROLL_TICKS);
    }

    /**
     * Group races are allowed only when the configured chance is negative or equals 25.
     */
    public boolean groupAllowed() {
        int chance = CasinoSettings.chance(this);
        return chance < 0 || chance == 25;
    }

    /**
     * A group session covers the whole enrollment window, the race and the result display.
     */
    public boolean groupSession() {
        return groupRace && (locked || enrolling() || displayTicks > 0);
    }

    /**
     * Falls back to lastCount once participants has been cleared at the end of a race.
     */
    public int participantCount() {
        return participants.isEmpty() ? lastCount : participants.size();
    }

    public boolean confirmed(UUID player) {
        return participants.containsKey(player);
    }

    /**
     * The server builds fresh members with copied stakes; the client returns the list decoded from
     * the last update tag.
     */
    public List<DerbyLobby.Member> members() {
        if (level != null && level.isClientSide()) return clientMembers;
        return participants.values().stream().map(p -> new DerbyLobby.Member(
                UUID.fromString(p.owner), p.name, p.lane,
                p.stakes.stream().map(ItemStack::copy).toList())).toList();
    }

    /**
     * Forwards setChanged in the same way as bets, so draft edits also mark the block entity
     * dirty.
     */
    private SimpleContainer newDraft() {
        return new SimpleContainer(SLOTS) {
            @Override
            public void setChanged() {
                super.setChanged();
                DuckDerbyBlockEntity.this.setChanged();
            }
        };
    }

    /**
     * Ignored once the machine is broken or racing, so no draft gets tied to a machine that won't
     * take bets.
     */
    public void resumeDraft(UUID owner, SimpleContainer container) {
        if (!broken && !locked) drafts.put(owner, container);
    }

    /**
     * Removes every slot with removeItemNoUpdate and calls setChanged once at the end; the
     * returned list holds only non-empty stacks.
     */
    private static List<ItemStack> drain(SimpleContainer container) {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack item = container.removeItemNoUpdate(i);
            if (!item.isEmpty()) out.add(item);
        }
        container.setChanged();
        return out;
    }

    /**
     * Empties the container and hands the items to DerbyCredits along with the dimension id and
     * the machine position.
     */
    private void refund(UUID owner, SimpleContainer container, ServerLevel server) {
        DerbyCredits.get(server.getServer()).refund(owner, drain(container),
                server.getServer(), server.dimension().identifier().toString(), worldPosition);
    }

    /**
     * A confirmed player's container only mirrors the escrow, so it is cleared without a refund;
     * otherwise the draft is refunded only if it is still mapped to this exact container instance.
     */
    public void closeDraft(ServerPlayer player, SimpleContainer container) {
        if (!(level instanceof ServerLevel server)) return;
        if (confirmed(player.getUUID())) container.clearContent();
        else if (drafts.remove(player.getUUID(), container)) refund(player.getUUID(), container, server);
        setChanged();
    }

    /**
     * Keeps a draft only while its owner is online, alive and has this machine's menu open; every
     * other draft is removed through the iterator and refunded.
     */
    private void cleanupDrafts(ServerLevel server) {
        Iterator<Map.Entry<UUID, SimpleContainer>> it = drafts.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, SimpleContainer> e = it.next();
            ServerPlayer player = server.getServer().getPlayerList().getPlayer(e.getKey());
            if (player != null && player.isAlive()
                    && player.containerMenu instanceof DuckDerbyMenu menu && menu.machine() == this) continue;
            it.remove();
            refund(e.getKey(), e.getValue(), server);
        }
    }

    /**
     * Moves stacks that CasinoSettings doesn't accept out of the menu and refunds them to the
     * player before anything is staked.
     */
    private void returnRejected(ServerPlayer player, DuckDerbyMenu menu) {
        List<ItemStack> rejected = new ArrayList<>();
        for (int i = 0; i < SLOTS; i++) {
            ItemStack stack = menu.bets().getItem(i);
            if (!stack.isEmpty() && !CasinoSettings.accepts(this, stack))
                rejected.add(menu.bets().removeItemNoUpdate(i));
        }
        if (!rejected.isEmpty()) {
            menu.bets().setChanged();
            DerbyCredits.get(player.level().getServer()).refund(player, rejected, worldPosition);
        }
    }

    /**
     * Refused while racing or broken, while legacy bets exist, when groups aren't allowed, at
     * MAX_PLAYERS, or for a player already confirmed.
     */
    public boolean joinGroup(ServerPlayer player, DuckDerbyMenu menu) {
        if (locked || broken || !bets.isEmpty() || !groupAllowed()
                || participants.size() >= MAX_PLAYERS || confirmed(player.getUUID())) return false;
        // The window has closed but personalTick hasn't launched the race yet, so late joins are
        // refused.
        if (enrolling() && level.getGameTime() >= enrollmentUntil) return false;
        returnRejected(player, menu);
        int lane = menu.stakedLane();
        // A negative staked lane rejects the join after rejected items have already been returned.
        if (lane < 0) return false;
        // The first joiner opens the window and wipes the previous race's winner, seed, plan and
        // display.
        if (!enrolling()) {
            enrollmentUntil = level.getGameTime() + ENROLL_TICKS;
            groupRace = true; personalRound = true; lastCount = 0;
            winner = -1; seed = 0L; raceStart = -1; plan = null;
            displayTicks = 0; Arrays.fill(displayedBets, ItemStack.EMPTY);
        }
        return commit(player, menu, lane);
    }

    /**
     * Moves the menu's stakes into an escrow, records the participant and switches the menu to an
     * escrow view; returns false without any change if nothing was staked.
     */
    private boolean commit(ServerPlayer player, DuckDerbyMenu menu, int lane) {
        List<ItemStack> stakes = drain(menu.bets());
        if (stakes.isEmpty()) return false;
        // The hold lasts the remaining enrollment ticks, at least 1, added to overworld time: with
        // 150 ticks left it ends 150 ticks from now, and a solo start with no window uses 1.
        String escrow = DerbyCredits.get(player.level().getServer()).hold(player, stakes,
                player.level().getServer().overworld().getGameTime()
                        + (enrollmentUntil < 0L ? 1L : Math.max(1L, enrollmentUntil - level.getGameTime())), worldPosition);
        participants.put(player.getUUID(), new Participant(player.getUUID().toString(),
                player.getName().getString(), lane, escrow,
                stakes.stream().map(ItemStack::copy).toList()));
        // The two-argument remove drops the draft only if it is still this menu's container.
        drafts.remove(player.getUUID(), menu.bets());
        menu.escrowView(true);
        // Copies the stakes back down the lane's column, so for lane 2 stake 0 goes to slot 2 and
        // stake 1 to slot 6; this expects the stakes to come from a single column of at most ROWS
        // items.
        for (int row = 0; row < stakes.size(); row++) menu.bets().setItem(row * LANES + lane, stakes.get(row).copy());
        setChanged(); sync((ServerLevel) level);
        return true;
    }

    /**
     * Only possible while the window is still open; the menu becomes an empty draft again, the
     * escrow is released and pay is called for the player.
     */
    public boolean withdraw(ServerPlayer player, DuckDerbyMenu menu) {
        if (!enrolling() || level.getGameTime() >= enrollmentUntil) return false;
        Participant p = participants.remove(player.getUUID());
        if (p == null) return false;
        menu.bets().clearContent(); menu.escrowView(false);
        drafts.put(player.getUUID(), menu.bets());
        DerbyCredits credits = DerbyCredits.get(player.level().getServer());
        credits.release(p.escrow); credits.pay(player, true);
        // When the last participant leaves, the window closes and the machine drops out of group
        // mode.
        if (participants.isEmpty()) { enrollmentUntil = -1L; groupRace = false; }
        setChanged(); sync((ServerLevel) level);
        return true;
    }

    /**
     * Refused while racing, enrolling, broken or holding legacy bets; participants is cleared so
     * the race has a single entrant.
     */
    public boolean startSolo(ServerPlayer player, DuckDerbyMenu menu, int forced) {
        if (locked || enrolling() || broken || !bets.isEmpty()) return false;
        returnRejected(player, menu);
        int lane = menu.stakedLane();
        if (lane < 0) return false;
        participants.clear(); groupRace = false; personalRound = true; lastCount = 0;
        if (!commit(player, menu, lane)) return false;
        launchPersonal((ServerLevel) level, forced);
        return true;
    }

    /**
     * Winner and payouts are resolved here at launch, before any animation runs; the race ticks
     * afterwards only replay the plan.
     */
    private void launchPersonal(ServerLevel server, int forced) {
        DerbyCredits credits = DerbyCredits.get(server.getServer());
        // Drops participants whose escrow is no longer held; if none remain, the launch is
        // abandoned.
        participants.entrySet().removeIf(e -> !credits.held(e.getValue().escrow));
        if (participants.isEmpty()) { enrollmentUntil = -1L; setChanged(); sync(server); return; }
        // Settings may have changed during enrollment; if group races are no longer allowed, every
        // escrow is released and the launch is cancelled.
        if (groupRace && !groupAllowed()) {
            for (Participant p : participants.values()) credits.release(p.escrow);
            participants.clear(); enrollmentUntil = -1L; groupRace = false;
            setChanged(); sync(server); return;
        }
        // Revalidates each escrow against this machine and drops those no longer held, then
        // refreshes each participant's stakes from the credits.
        for (Participant p : participants.values()) credits.revalidate(p.escrow, this);
        participants.entrySet().removeIf(e -> !credits.held(e.getValue().escrow));
        if (participants.isEmpty()) { enrollmentUntil = -1L; setChanged(); sync(server); return; }
        participants.replaceAll((id, entry) -> new Participant(entry.owner, entry.name, entry.lane,
                entry.escrow, credits.stakes(entry.escrow)));
        Participant first = participants.values().iterator().next();
        // Winner order of choice: a forced lane wrapped with floorMod (forced 6 gives lane 2), a
        // uniform lane for group races or when no chance is set, otherwise CasinoOdds.derby
        // weighted from the first participant's lane.
        winner = forced >= 0 ? Math.floorMod(forced, LANES)
                : groupRace ? server.getRandom().nextInt(LANES)
                : CasinoSettings.chance(this) < 0 ? server.getRandom().nextInt(LANES)
                : CasinoOdds.derby(first.lane, CasinoSettings.chance(this), server.getRandom()::nextInt);
        // Setting plan to null makes the next plan() call rebuild it from the new winner and seed.
        seed = server.getRandom().nextLong(); plan = null; raceStart = server.getGameTime();
        stage = 0; quackIndex = 0; displayTicks = 0; locked = true; enrollmentUntil = -1L;
        payouts.clear(); Arrays.fill(displayedBets, ItemStack.EMPTY);
        int second = runnerUp(plan());
        won = false; refunded = false;
        for (Participant p : participants.values()) {
            List<ItemStack> stakes = credits.stakes(p.escrow);
            List<ItemStack> reward = new ArrayList<>();
            for (int i = 0; i < stakes.size(); i++) {
                ItemStack stake = stakes.get(i);
                // Only solo races expose the stake on the panel, at the same row and lane layout
                // as the menu.
                if (!groupRace) displayedBets[i * LANES + p.lane] = stake.copy();
                if (p.lane == winner || p.lane == second) reward.addAll(CasinoExchange.payout(stake,
                        p.lane == winner ? PAYOUT_MULTIPLIER : SECOND_MULTIPLIER, 1, 0,
                        CasinoSettings.exchange(this, stake), false));
            }
            // Rewards are settled for overworld time plus resultTick + 12, the same offset at
            // which legacy payouts start ejecting.
            credits.settle(p.escrow, reward, server.getServer().overworld().getGameTime()
                    + plan().resultTick() + 12L);
            // won and refunded are ORed over all participants, so announce celebrates if any
            // entrant's lane won or took second place.
            won |= p.lane == winner; refunded |= p.lane == second;
        }
        // Menus are closed so no player can edit stakes during the race; lastCount keeps the count
        // for the panel.
        lastCount = participants.size(); closeMenus(server);
        double[] at = world(24.0, 14.0, 32.0);
        server.playSound(null, at[0], at[1], at[2], RouletteMod.DUCK_START, SoundSource.BLOCKS, 1F, 1F);
        setChanged(); sync(server);
    }

    /**
     * Runs every server tick before the race logic: it prunes drafts, recovers after a load and
     * drives the enrollment window.
     */
    private void personalTick(ServerLevel server) {
        cleanupDrafts(server);
        if (recoverPersonal) {
            recoverPersonal = false;
            // Only an open enrollment is cancelled after a load; a race that is already locked
            // keeps running on its saved state.
            if (enrolling()) {
                for (Participant p : participants.values()) DerbyCredits.get(server.getServer()).release(p.escrow);
                participants.clear(); enrollmentUntil = -1L; groupRace = false;
                setChanged(); sync(server);
            }
        }
        if (!enrolling()) return;
        DerbyCredits credits = DerbyCredits.get(server.getServer());
        // Participants who went offline, died or disconnected lose their place, and their escrow
        // is released.
        participants.entrySet().removeIf(e -> {
            ServerPlayer online = server.getServer().getPlayerList().getPlayer(e.getKey());
            if (online != null && online.isAlive() && !online.hasDisconnected()) return false;
            credits.release(e.getValue().escrow); setChanged(); return true;
        });
        if (participants.isEmpty()) { enrollmentUntil = -1L; groupRace = false; setChanged(); sync(server); return; }
        // launchPersonal clears enrollmentUntil on every path, so this launch fires once.
        if (server.getGameTime() >= enrollmentUntil) { launchPersonal(server, -1); return; }
        // Resyncs once per second so clients see the countdown and member list.
        if (server.getGameTime() % 20L == 0L) sync(server);
    }

    /**
     * Filling displayedBets with EMPTY upholds the rule that its entries are never null.
     */
    public DuckDerbyBlockEntity(BlockPos pos, BlockState state) {
        super(RouletteMod.DERBY_ENTITY, pos, state);
        Arrays.fill(displayedBets, ItemStack.EMPTY);
    }

    public boolean isRacing() { return locked; }
    public SimpleContainer bets() { return bets; }
    public ItemStack displayedBet(int slot) { return displayedBets[slot]; }
    public long raceStart() { return raceStart; }
    public int winner() { return winner; }
    /**
     * Returns the lane whose plan rank is 1, used as the runner-up lane for payouts and messages,
     * or -1 when there is no plan or no such lane.
     */
    public static int runnerUp(DuckDerbyRace.Plan plan) {
        if (plan == null) return -1;
        for (int lane = 0; lane < LANES; lane++) if (plan.rank(lane) == 1) return lane;
        return -1;
    }

    /**
     * The plan depends only on winner and seed, both of which the update tag sends to clients; a
     * mismatch with the cache triggers a rebuild.
     */
    public DuckDerbyRace.Plan plan() {
        if (winner < 0) return null;
        if (plan == null || plan.winner() != winner || plan.seed() != seed) plan = DuckDerbyRace.plan(winner, seed);
        return plan;
    }

    /**
     * Both settings are saved and synced only when they differ from their empty values.
     */
    private CasinoMachineIdentity machineIdentity = CasinoMachineIdentity.EMPTY;
    @Override public CasinoMachineIdentity machineIdentity() { return machineIdentity; }
    @Override public void machineIdentity(CasinoMachineIdentity value) { machineIdentity = value; }
    private CroupierSettings croupierSettings = CroupierSettings.EMPTY;
    @Override public CroupierSettings croupierSettings() { return croupierSettings; }
    @Override public void croupierSettings(CroupierSettings value) { croupierSettings = value; }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.roulettecasino.duck_derby");
    }

    /**
     * Notifies CasinoSettings before anything else. Legacy bets route everyone to the shared
     * container. A confirmed participant gets a new container filled from the escrow, which is not
     * registered as a draft; any other player reuses or creates a draft.
     */
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        if (player instanceof ServerPlayer server) CasinoSettings.menuOpened(server, id, this);
        if (locked) return null;
        if (!bets.isEmpty()) return new DuckDerbyMenu(id, inventory, this, bets);
        Participant p = participants.get(player.getUUID());
        SimpleContainer own;
        if (p != null) {
            own = newDraft();
            List<ItemStack> stakes = DerbyCredits.get(player.level().getServer()).stakes(p.escrow);
            for (int row = 0; row < stakes.size(); row++) own.setItem(row * LANES + p.lane, stakes.get(row));
        } else own = drafts.computeIfAbsent(player.getUUID(), key -> newDraft());
        return new DuckDerbyMenu(id, inventory, this, own);
    }

    public void start(ServerPlayer initiator) {
        start(initiator, -1);
    }

    /**
     * With no legacy bets, a solo start happens only if the initiator has this machine's menu
     * open; otherwise the legacy path runs.
     */
    public void start(ServerPlayer initiator, int forced) {
        if (bets.isEmpty()) {
            if (initiator != null && initiator.containerMenu instanceof DuckDerbyMenu menu
                    && menu.machine() == this) startSolo(initiator, menu, forced);
            return;
        }
        startLegacy(initiator, forced);
    }

    /**
     * Legacy race: stakes are consumed from the shared bets container and payouts are queued
     * locally instead of going through escrow.
     */
    private void startLegacy(ServerPlayer initiator, int forced) {
        if (locked || !(level instanceof ServerLevel server)) return;
        personalRound = false; groupRace = false;
        // Rejected items are returned first, so the emptiness check below only sees accepted
        // stakes.
        CasinoSettings.returnRejected(this, bets, initiator);
        if (bets.isEmpty()) {
            if (initiator != null) initiator.sendOverlayMessage(Component.translatable("message.roulettecasino.derby.no_bet"));
            return;
        }
        // Mises réparties sur plusieurs canards : pas de course.
        if (DuckDerbyMenu.stakedLane(bets) == DuckDerbyMenu.SEVERAL) {
            if (initiator != null) initiator.sendOverlayMessage(Component.translatable("message.roulettecasino.derby.one_duck"));
            return;
        }
        int chance = CasinoSettings.chance(this);
        // A forced lane wins outright; with a configured chance, CasinoOdds.derby weighs the
        // single staked lane; otherwise the lane is uniform.
        winner = forced >= 0 ? Math.floorMod(forced, LANES)
                : chance >= 0
                ? CasinoOdds.derby(DuckDerbyMenu.stakedLane(bets), chance, server.getRandom()::nextInt)
                : server.getRandom().nextInt(LANES);
        seed = server.getRandom().nextLong(); plan = null; raceStart = server.getGameTime(); stage = 0;
        quackIndex = 0;
        displayTicks = 0; locked = true; payouts.clear();
        int second = runnerUp(plan());
        won = false;
        refunded = false;
        // Every slot is emptied into displayedBets; slot 9 is lane 9 % 4 = 1, and only stakes on
        // the winner or runner-up lane produce payouts.
        for (int i = 0; i < SLOTS; i++) {
            ItemStack stake = bets.removeItemNoUpdate(i);
            displayedBets[i] = stake.copy();
            if (stake.isEmpty() || i % LANES != winner && i % LANES != second) continue;
            if (i % LANES == winner) won = true; else refunded = true;
            payouts.addAll(CasinoExchange.payout(stake, i % LANES == winner ? PAYOUT_MULTIPLIER : SECOND_MULTIPLIER, 1, 0, CasinoSettings.exchange(this, stake), false));
        }
        closeMenus(server);
        double[] centre = world(24.0, 14.0, 32.0);
        server.playSound(null, centre[0], centre[1], centre[2], RouletteMod.DUCK_START, SoundSource.BLOCKS, 1F, 1F);
        setChanged();
        sync(server);
    }

    private void closeMenus(ServerLevel server) {
        for (ServerPlayer player : server.players()) {
            if (player.containerMenu instanceof DuckDerbyMenu menu && menu.machine() == this)
                player.closeContainer();
        }
    }

    /**
     * Server-only driver; race events are keyed to elapsed ticks, so a race resumed after a load
     * continues from its saved start time.
     */
    public static void tick(Level world, BlockPos pos, DuckDerbyBlockEntity machine) {
        if (!(world instanceof ServerLevel server)) return;
        CasinoSettings.identify(machine);
        machine.personalTick(server);
        // Decrements only while positive; the tick that reaches zero clears the exposed bets and
        // resyncs.
        if (machine.displayTicks > 0 && --machine.displayTicks == 0) {
            // Fin de l'affichage : les mises exposées disparaissent.
            Arrays.fill(machine.displayedBets, ItemStack.EMPTY);
            machine.setChanged();
            machine.sync(server);
        }
        if (!machine.locked) return;
        DuckDerbyRace.Plan plan = machine.plan();
        // A locked machine without a plan, with a winner of -1, simply unlocks.
        if (plan == null) { machine.locked = false; machine.setChanged(); return; }
        long elapsed = server.getGameTime() - machine.raceStart;
        // If game time is earlier than the saved start, timing restarts from now instead of
        // running with a negative elapsed value.
        if (elapsed < 0) { machine.raceStart = server.getGameTime(); elapsed = 0; machine.setChanged(); machine.sync(server); }
        machine.quacks(server, plan, elapsed);
        machine.splashes(server, plan, elapsed);
        // The stage advances even when late, but the finish effects play only within 10 ticks of
        // the finish, so a catch-up after a load stays silent.
        if (machine.stage < 1 && elapsed >= plan.winnerFinishTick()) {
            machine.stage = 1; if (elapsed - plan.winnerFinishTick() <= 10) machine.finishLine(server, plan); machine.setChanged();
        }
        if (machine.stage < 2 && elapsed >= plan.resultTick()) {
            machine.stage = 2;
            // Each participant's message depends on their own lane: winner, runner-up or neither;
            // offline players get none.
            if (machine.personalRound) for (Participant p : machine.participants.values()) {
                ServerPlayer player = server.getServer().getPlayerList().getPlayer(UUID.fromString(p.owner));
                if (player != null) player.sendOverlayMessage(Component.translatable(p.lane == machine.winner
                        ? "message.roulettecasino.derby.personal_win"
                        : p.lane == runnerUp(plan) ? "message.roulettecasino.derby.personal_push"
                        : "message.roulettecasino.derby.personal_loss"));
            }
            machine.displayTicks = PANEL_AFTER_RESULT;
            if (elapsed - plan.resultTick() <= 10) machine.announce(server, plan);
            machine.setChanged();
        }
        // While won is set, two reduced confetti bursts fire, at 7 and 14 ticks after the result.
        if (machine.stage >= 2 && machine.won && elapsed - plan.resultTick() >= 7
                && elapsed - plan.resultTick() <= 14 && (elapsed - plan.resultTick()) % 7 == 0) machine.confetti(server, plan, elapsed, 0.7);
        // From 12 ticks after the result, one stack is ejected every 3 game ticks; the early
        // return skips the unlock check for that tick.
        if (machine.stage >= 2 && elapsed >= plan.resultTick() + 12 && !machine.payouts.isEmpty()) {
            int every = 3;
            if (server.getGameTime() % every != 0) return;
            machine.eject(server, machine.payouts.removeFirst());
            double[] front = machine.world(24.0, 14.0, 64.0);
            server.playSound(null, front[0], front[1], front[2], RouletteMod.DUCK_PAYOUT, SoundSource.BLOCKS, 0.43F,
                    0.95F + server.getRandom().nextFloat() * 0.2F);
            machine.setChanged();
        } else if (machine.stage >= 2 && machine.payouts.isEmpty() && elapsed >= plan.endTick()) {
            machine.locked = false;
            machine.participants.clear();
            machine.setChanged();
            machine.sync(server);
        }
    }

    /**
     * Converts machine layout coordinates into world coordinates, rotated by the block's
     * horizontal facing.
     */
    private double[] world(double x, double y, double z) {
        int turns = getBlockState().getValue(DuckDerbyBlock.FACING).get2DDataValue();
        double[] at = DuckDerbyLayout.toBlock(x, y, z, turns);
        return new double[]{worldPosition.getX() + at[0], worldPosition.getY() + at[1], worldPosition.getZ() + at[2]};
    }

    private void quacks(ServerLevel server, DuckDerbyRace.Plan plan, long elapsed) {
        List<DuckDerbyRace.Quack> quacks = plan.quacks();
        // After a load, quackIndex is -1, so quacks older than one tick before now are skipped
        // instead of all playing at once.
        if (quackIndex < 0) { quackIndex = 0; while (quackIndex < quacks.size() && quacks.get(quackIndex).tick() < elapsed - 1) quackIndex++; }
        DuckDerbyRace.Pose pose = new DuckDerbyRace.Pose();
        // Plays every quack due up to now, positioned at the quacking duck's pose at that quack's
        // tick.
        while (quackIndex < quacks.size() && quacks.get(quackIndex).tick() <= elapsed) {
            DuckDerbyRace.Quack quack = quacks.get(quackIndex++);
            plan.pose(quack.lane(), quack.tick(), pose);
            double[] at = world(DuckDerbyGeometry.LANE_CENTERS[quack.lane()], 16.5, pose.z);
            server.playSound(null, at[0], at[1], at[2], RouletteMod.DUCK_QUACK, SoundSource.BLOCKS, quack.volume(), quack.pitch());
        }
    }

    private void splashes(ServerLevel server, DuckDerbyRace.Plan plan, long elapsed) {
        // Splashes start at tick 30, stop when the return begins, and fire every 4 ticks.
        if (elapsed < 30 || elapsed >= plan.returnStartTick() || elapsed % 4L != 0) return;
        DuckDerbyRace.Pose pose = new DuckDerbyRace.Pose();
        for (int lane = 0; lane < LANES; lane++) {
            // Lanes whose pace scaled by 46 is under 0.12 are too slow to splash.
            if (plan.pace(lane, elapsed) * 46.0 < 0.12) continue;
            plan.pose(lane, elapsed, pose);
            double[] at = world(DuckDerbyGeometry.LANE_CENTERS[lane], 13.1, pose.z + 3.4);
            server.sendParticles(ParticleTypes.SPLASH, at[0], at[1], at[2], 2, 0.05, 0, 0.05, 0.01);
        }
    }

    /**
     * Sound and particles at the finish line above the winner's lane.
     */
    private void finishLine(ServerLevel server, DuckDerbyRace.Plan plan) {
        double[] at = world(DuckDerbyGeometry.LANE_CENTERS[winner], 17.5, 8.5);
        server.playSound(null, at[0], at[1], at[2], RouletteMod.DUCK_FINISH, SoundSource.BLOCKS, 1.1F, 1F);
        server.sendParticles(ParticleTypes.FIREWORK, at[0], at[1], at[2], 14, 0.12, 0.12, 0.12, 0.12);
        server.sendParticles(ParticleTypes.END_ROD, at[0], at[1], at[2], 10, 0.15, 0.15, 0.15, 0.08);
    }

    /**
     * Chooses the celebration from the combined flags: a win takes precedence over a push, and a
     * loss plays when neither is set.
     */
    private void announce(ServerLevel server, DuckDerbyRace.Plan plan) {
        double[] middle = world(24.0, 20.0, 32.0);
        if (won) {
            server.playSound(null, middle[0], middle[1], middle[2], RouletteMod.DUCK_WIN, SoundSource.BLOCKS, 1.2F, 1F);
            confetti(server, plan, plan.resultTick(), 1.0);
        } else if (refunded) {
            // Second rank: the stake is refunded.
            server.playSound(null, middle[0], middle[1], middle[2], RouletteMod.DUCK_PUSH, SoundSource.BLOCKS, 0.95F, 1F);
            double[] at = winnerSpot(plan, plan.resultTick(), 6.0);
            server.sendParticles(ParticleTypes.END_ROD, at[0], at[1], at[2], 8, 0.12, 0.12, 0.12, 0.06);
        } else {
            server.playSound(null, middle[0], middle[1], middle[2], RouletteMod.DUCK_LOSE, SoundSource.BLOCKS, 0.95F, 1F);
            double[] at = winnerSpot(plan, plan.resultTick(), 6.0);
            server.sendParticles(ParticleTypes.FIREWORK, at[0], at[1], at[2], 10, 0.12, 0.12, 0.12, 0.1);
            server.sendParticles(ParticleTypes.END_ROD, at[0], at[1], at[2], 8, 0.12, 0.12, 0.12, 0.06);
        }
    }

    /**
     * Position above the winning duck at the given elapsed tick, with above added to the base
     * height of 12.5.
     */
    private double[] winnerSpot(DuckDerbyRace.Plan plan, long elapsed, double above) {
        DuckDerbyRace.Pose pose = new DuckDerbyRace.Pose();
        plan.pose(winner, elapsed, pose);
        return world(DuckDerbyGeometry.LANE_CENTERS[winner], 12.5 + above, pose.z);
    }

    /**
     * Lance une pluie de confetti depuis le canard gagnant. {@code strength} module
     * la quantité émise (0.7 après le résultat, 1.0 lors de l'annonce).
     */
    private void confetti(ServerLevel server, DuckDerbyRace.Plan plan, long elapsed, double strength) {
        double[] duck = winnerSpot(plan, elapsed, 8.0);
        // strength scales the particle counts: 0.7 gives round(21.0) = 21 confetti, and 1.0 gives
        // 30.
        int n = (int) Math.round(30 * strength);
        server.sendParticles(DUCK_CONFETTI[winner], duck[0], duck[1], duck[2], n, 0.35, 0.3, 0.35, 0.22);
        server.sendParticles(GOLD_CONFETTI, duck[0], duck[1], duck[2], n, 0.4, 0.3, 0.4, 0.22);
        server.sendParticles(ParticleTypes.FIREWORK, duck[0], duck[1], duck[2], (int) Math.round(34 * strength), 0.3, 0.3, 0.3, 0.26);
        server.sendParticles(ParticleTypes.END_ROD, duck[0], duck[1], duck[2], (int) Math.round(24 * strength), 0.3, 0.3, 0.3, 0.20);
        // Totem particles only at full strength, which is used by the announcement.
        if (strength >= 1.0) {
            server.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, duck[0], duck[1], duck[2], 26, 0.30, 0.35, 0.30, 0.30);
        }
        double[] rain = world(24.0, 24.0, 32.0);
        server.sendParticles(RED_CONFETTI, rain[0], rain[1], rain[2], n, 1.2, 0.25, 1.5, 0.14);
        server.sendParticles(GOLD_CONFETTI, rain[0], rain[1], rain[2], n, 1.2, 0.25, 1.5, 0.14);
        server.sendParticles(GREEN_CONFETTI, rain[0], rain[1], rain[2], n, 1.2, 0.25, 1.5, 0.14);
    }

    /**
     * Spawns the stack at the front of the machine, moving 0.2 outward along the facing step and
     * 0.26 upward, with a random sideways drift of at most 0.08.
     */
    private void eject(ServerLevel server, ItemStack stack) {
        int turns = getBlockState().getValue(DuckDerbyBlock.FACING).get2DDataValue();
        double[] at = world(24.0, 22.0, 66.5);
        int[] step = DuckDerbyLayout.facingStep(turns);
        RandomSource random = server.getRandom();
        double side = (random.nextDouble() - 0.5) * 0.16;
        ItemEntity item = new ItemEntity(server, at[0], at[1], at[2], stack);
        item.setDeltaMovement(step[0] * 0.20 + step[1] * side, 0.26, step[1] * 0.20 + step[0] * side);
        server.addFreshEntity(item);
    }

    /**
     * Idempotent: only the first call runs. It closes menus, resolves escrows, refunds drafts and
     * ejects every queued payout and legacy bet, leaving the machine unlocked.
     */
    public void onBroken() {
        if (broken) return;
        broken = true;
        if (!(level instanceof ServerLevel server)) return;
        closeMenus(server);
        DerbyCredits credits = DerbyCredits.get(server.getServer());
        for (Participant p : participants.values()) {
            // During enrollment, escrows are released; once the race has launched, they are passed
            // to makeDue instead.
            if (enrolling()) credits.release(p.escrow);
            else credits.makeDue(p.escrow);
        }
        participants.clear(); enrollmentUntil = -1L;
        for (Map.Entry<UUID, SimpleContainer> e : drafts.entrySet())
            refund(e.getKey(), e.getValue(), server);
        drafts.clear();
        for (ItemStack stack : payouts) eject(server, stack);
        payouts.clear();
        Arrays.fill(displayedBets, ItemStack.EMPTY);
        displayTicks = 0;
        for (int i = 0; i < SLOTS; i++) {
            ItemStack stake = bets.removeItemNoUpdate(i);
            if (!stake.isEmpty()) eject(server, stake);
        }
        locked = false;
        setChanged();
    }

    /**
     * Settles everything held by the machine before the block is removed, then drops it from
     * CasinoSettings.
     */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        onBroken();
        CasinoSettings.forget(this);
        super.preRemoveSideEffects(pos, state);
    }

    /**
     * Marks the block as changed in the chunk source, which sends getUpdatePacket to clients
     * watching it.
     */
    public void sync(ServerLevel server) { server.getChunkSource().blockChanged(worldPosition); }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        machineIdentity = input.read("MachineIdentity", CasinoMachineIdentity.CODEC).orElse(CasinoMachineIdentity.EMPTY);
        croupierSettings = input.read("Croupier", CroupierSettings.CODEC).orElse(CroupierSettings.EMPTY);
        enrollmentUntil = input.getLongOr("EnrollmentUntil", -1);
        personalRound = input.getBooleanOr("PersonalRound", false);
        groupRace = input.getBooleanOr("GroupRace", false);
        lastCount = input.getIntOr("GroupCount", 0);
        participants.clear();
        for (Participant p : input.read("Participants", Participant.CODEC.listOf()).orElse(List.of()))
            participants.put(UUID.fromString(p.owner), p);
        drafts.clear();
        // Rebuilds each saved draft into a forwarding container; slot keys outside 0 to SLOTS - 1
        // are skipped.
        for (Draft d : input.read("Drafts", Draft.CODEC.listOf()).orElse(List.of())) {
            SimpleContainer own = newDraft();
            d.slots.forEach((slot, value) -> {
                int index = Integer.parseInt(slot);
                if (index >= 0 && index < SLOTS) own.setItem(index, value);
            });
            drafts.put(UUID.fromString(d.owner), own);
        }
        // Only update tags carry DerbyMembers, so on the server this usually reads an empty list.
        clientMembers = input.read("DerbyMembers", DerbyLobby.MEMBER_CODEC.listOf()).orElse(List.of());
        // Flagged so the next server personalTick cancels an enrollment restored from disk.
        recoverPersonal = true;
        locked = input.getBooleanOr("Locked", false);
        won = input.getBooleanOr("Won", false);
        refunded = input.getBooleanOr("Refunded", false);
        raceStart = input.getLongOr("RaceStart", -1);
        winner = input.getIntOr("Winner", -1);
        seed = input.getLongOr("Seed", 0);
        stage = input.getIntOr("Stage", 0);
        displayTicks = input.getIntOr("DisplayTicks", 0);
        // Set to -1 so quacks resynchronises with the elapsed time instead of replaying the sound
        // history.
        quackIndex = -1;
        payouts.clear();
        for (ItemStack stack : input.listOrEmpty("Payouts", ItemStack.CODEC)) payouts.add(stack);
        for (int i = 0; i < SLOTS; i++) {
            bets.setItem(i, input.read("Bet" + i, ItemStack.CODEC).orElse(ItemStack.EMPTY));
            displayedBets[i] = input.read("DisplayBet" + i, ItemStack.CODEC).orElse(ItemStack.EMPTY);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (machineIdentity.number() > 0) output.store("MachineIdentity", CasinoMachineIdentity.CODEC, machineIdentity);
        if (!croupierSettings.equals(CroupierSettings.EMPTY)) output.store("Croupier", CroupierSettings.CODEC, croupierSettings);
        output.putLong("EnrollmentUntil", enrollmentUntil);
        output.putBoolean("PersonalRound", personalRound);
        output.putBoolean("GroupRace", groupRace);
        // Stores participantCount, so a finished race still saves the lastCount fallback.
        output.putInt("GroupCount", participantCount());
        output.store("Participants", Participant.CODEC.listOf(), List.copyOf(participants.values()));
        List<Draft> savedDrafts = new ArrayList<>();
        for (Map.Entry<UUID, SimpleContainer> e : drafts.entrySet()) {
            Map<String, ItemStack> items = new LinkedHashMap<>();
            for (int i = 0; i < SLOTS; i++) if (!e.getValue().getItem(i).isEmpty()) items.put(Integer.toString(i), e.getValue().getItem(i).copy());
            // Drafts with no items are not saved.
            if (!items.isEmpty()) savedDrafts.add(new Draft(e.getKey().toString(), items));
        }
        output.store("Drafts", Draft.CODEC.listOf(), savedDrafts);
        output.putBoolean("Locked", locked);
        output.putBoolean("Won", won);
        output.putBoolean("Refunded", refunded);
        output.putLong("RaceStart", raceStart);
        output.putInt("Winner", winner);
        output.putLong("Seed", seed);
        output.putInt("Stage", stage);
        output.putInt("DisplayTicks", displayTicks);
        ValueOutput.TypedOutputList<ItemStack> payoutList = output.list("Payouts", ItemStack.CODEC);
        for (ItemStack stack : payouts) payoutList.add(stack);
        for (int i = 0; i < SLOTS; i++) {
            ItemStack bet = bets.getItem(i);
            if (!bet.isEmpty()) output.store("Bet" + i, ItemStack.CODEC, bet);
            if (!displayedBets[i].isEmpty()) output.store("DisplayBet" + i, ItemStack.CODEC, displayedBets[i]);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        output.putLong("EnrollmentUntil", enrollmentUntil);
        output.putBoolean("GroupRace", groupRace);
        output.putBoolean("PersonalRound", personalRound);
        output.putBoolean("Locked", locked);
        output.putInt("GroupCount", participantCount());
        output.store("DerbyMembers", DerbyLobby.MEMBER_CODEC.listOf(), members());
        output.putLong("RaceStart", raceStart);
        output.putInt("Winner", winner);
        output.putLong("Seed", seed);
        for (int i = 0; i < SLOTS; i++) if (!displayedBets[i].isEmpty())
            output.store("DisplayBet" + i, ItemStack.CODEC, displayedBets[i]);
        if (!croupierSettings.equals(CroupierSettings.EMPTY))
            output.store("Croupier", CroupierSettings.CODEC, croupierSettings.publicView());
        if (machineIdentity.number() > 0) output.store("MachineIdentity", CasinoMachineIdentity.CODEC, machineIdentity);
        return output.buildResult();
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
