/*
 * Runs a three-column Plinko casino machine as a block entity. Players put stakes into a
 * three-slot container, and start() locks the machine, turns each non-empty stake into one ball,
 * picks a path per ball and works out every payout list in advance. The static tick() then plays
 * the drop cues from a cached PlinkoDrop plan, marks landings, announces the overall result and
 * ejects payout stacks from the mouth before unlocking. The seed, paths and ball-to-slot mapping
 * feed plan(), ballKind() and the settlement alike, so the effects shown match what is paid.
 * saveAdditional/loadAdditional persist the full state, and after sync() getUpdateTag sends a
 * smaller display view to clients.
 */
package fr.ixravio.casino;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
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
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class PlinkoBlockEntity extends BlockEntity
        implements MenuProvider, CasinoConfiguredMachine, CasinoPayoutMachine {

    /** Inventory slots == the three wager columns. */
    public static final int SLOTS = 3;

    /** Ticks the spent wager stays on the panel after the result settles. */
    private static final int PANEL_AFTER_RESULT = 70;

    /* Panel-space coordinates of the front face, the payout mouth, the board centre and the crest. */
    private static final double FRONT_Z = 14.5;
    /**
     * Panel coordinates go through world(), which subtracts 16 from x and y before rotating by the
     * block's facing, so these constants are not block offsets.
     */
    private static final double MOUTH_X = 24, MOUTH_Y = 6.5, MOUTH_Z = 14.5;
    private static final double BOARD_X = 24, BOARD_Y = 26;
    private static final double CREST_Y = 47;

    /** Pre-tinted dust particles for confetti and peg sparks. */
    private static final DustParticleOptions GOLD_CONFETTI =
            new DustParticleOptions(0xFFD168, 1.2f);
    private static final DustParticleOptions RED_CONFETTI =
            new DustParticleOptions(0xDF3B4B, 1.1f);
    private static final DustParticleOptions GREEN_CONFETTI =
            new DustParticleOptions(0x36D886, 1.1f);
    private static final DustParticleOptions LAMP_SPARK =
            new DustParticleOptions(0xFFF0B0, 0.55f);

    /** Gold nugget item particles, used as coin flecks. */
    private static final ItemParticleOption COIN =
            new ItemParticleOption(ParticleTypes.ITEM, Items.GOLD_NUGGET);

    /**
     * Forwards every container change to the block entity's setChanged, so edits to the stakes
     * made through the menu mark the machine as needing a save.
     */
    private final SimpleContainer bets = new SimpleContainer(SLOTS) {
        @Override
        public void setChanged() {
            super.setChanged();
            PlinkoBlockEntity.this.setChanged();
        }
    };

    /** A frozen snapshot of the staked columns, for the big coloured panel. */
    private final ItemStack[] displayedBets = new ItemStack[SLOTS];
    /**
     * Pending payout stacks, indexed by ball (not by slot). start() fills them, and tick() removes
     * them one stack at a time. The machine stays locked until all of them are empty.
     */
    private final List<ItemStack>[] payouts = new List[SLOTS];

    /**
     * True from a successful start() until every payout is ejected and readyTick has passed.
     * createMenu refuses to open a menu while it is set.
     */
    private boolean locked;
    /**
     * Set once by onBroken so that a second removal call cannot eject the payouts and stakes
     * twice.
     */
    private boolean broken;
    /**
     * Game time at which the current drop began. -1 means no drop has ever been started, and
     * plan() then returns null.
     */
    private long start = -1L;
    private long seed;
    /**
     * Number of non-empty stakes at the last start, 0 to SLOTS. Ball indices 0..balls-1 are
     * compact even when slots are skipped.
     */
    private int balls; // in drop order = settlement order
    private final int[] paths = new int[SLOTS];
    /**
     * Maps ball index to bet slot. With stakes only in slots 0 and 2, balls is 2, slotOf[0] is 0
     * and slotOf[1] is 2.
     */
    private final int[] slotOf = new int[SLOTS];
    /**
     * Bit mask of progress: bit b is set once ball b has landed, and bit 8 (value 256) once the
     * overall result has been revealed. Both are checked so that each event fires only once.
     */
    private int stage;
    /**
     * Countdown in ticks before the displayed stakes are cleared from the panel. 0 means no
     * countdown is running.
     */
    private int displayTicks;
    /**
     * Position of the next cue to play in the plan's cue list. -1, set on load, tells cues() to
     * skip ahead to the current time first.
     */
    private int cueIndex = -1;
    private PlinkoDrop.Plan plan;

    public PlinkoBlockEntity(BlockPos pos, BlockState state) {
        super(RouletteMod.PLINKO_ENTITY, pos, state);
        Arrays.fill(displayedBets, ItemStack.EMPTY);
        for (int i = 0; i < SLOTS; i++) {
            payouts[i] = new ArrayList<>();
        }
    }

    public boolean isPlaying() {
        return locked;
    }

    public SimpleContainer bets() {
        return bets;
    }

    public ItemStack displayedBet(int slot) {
        return displayedBets[slot];
    }

    public long start() {
        return start;
    }

    public int ballCount() {
        return balls;
    }

    public int slotOf(int ball) {
        return slotOf[ball];
    }

    /** The locked plan, cached and rebuilt only when {@link #balls}/{@link #paths}/{@link #seed}
     * change. */
    public PlinkoDrop.Plan plan() {
        // No plan exists before the first drop or when no ball was staked. tick() treats this as a
        // reason to unlock.
        if (start < 0 || balls < 1) {
            return null;
        }
        // Compares only the first balls entries of paths, because the unused tail may hold stale
        // values from an earlier drop. Any change to seed or to the live paths forces a rebuild.
        if (plan == null || plan.seed() != seed
                || !Arrays.equals(plan.paths(), Arrays.copyOf(paths, balls))) {
            plan = PlinkoDrop.plan(Arrays.copyOf(paths, balls), seed);
        }
        return plan;
    }

    /** How ball {@code i} settled. */
    public PlinkoGame.Kind ballKind(int i) {
        PlinkoDrop.Plan p = plan();
        if (p == null || i >= balls) {
            return PlinkoGame.Kind.NONE;
        }
        // The kind comes from the pocket's quarter value together with the amount paid(). This
        // uses the same seeded roll that start() used to build the payout list, so the displayed
        // outcome matches the items ejected.
        int quarters = PlinkoGame.quarters(p.ball(i).pocket());
        return PlinkoGame.kindFor(quarters, paid(i, quarters));
    }

    /** Fair win amount for one ball, rolled exactly as the settlement rolls it. */
    private int paid(int ball, int quarters) {
        // Uses the stake count from displayedBets, because start() has already moved the real
        // stake out of the container. The roll is keyed by seed and slot, so calling this again
        // always gives the same amount.
        return PlinkoGame.payout(displayedBets[slotOf[ball]].getCount(), quarters,
                FairPayout.roll(seed, slotOf[ball], 4));
    }

    /** The dominant headline across the whole play: jackpot > big > win > partial > none. */
    public PlinkoGame.Kind resultKind() {
        // Keeps the kind with the highest ordinal across all balls. The ranking therefore depends
        // on the declaration order of PlinkoGame.Kind. With no balls the result stays NONE.
        PlinkoGame.Kind best = PlinkoGame.Kind.NONE;
        for (int b = 0; b < balls; b++) {
            if (ballKind(b).ordinal() > best.ordinal()) {
                best = ballKind(b);
            }
        }
        return best;
    }

    private CasinoMachineIdentity machineIdentity = CasinoMachineIdentity.EMPTY;

    private CasinoPayoutTarget payoutTarget = CasinoPayoutTarget.EMPTY;

    @Override
    public CasinoPayoutTarget payoutTarget() {
        return payoutTarget;
    }

    @Override
    public void payoutTarget(CasinoPayoutTarget target) {
        // Marks the entity dirty so the new target is saved, since saveAdditional stores it
        // whenever its owner is non-empty.
        this.payoutTarget = target;
        setChanged();
    }

    private CasinoPlayerDisplay panelPlayer = CasinoPlayerDisplay.EMPTY;

    /**
     * Who occupies the big panel. Only meaningful while a stake is shown: the last player's
     * name must not linger over an empty board, and it must not outlive a broken machine.
     */
    @Override
    public CasinoPlayerDisplay panelPlayer() {
        // Checks the frozen display stakes, not the live container. When tick() or onBroken
        // empties displayedBets, the stored player is hidden without being cleared.
        boolean staked = false;
        for (ItemStack stake : displayedBets) {
            if (!stake.isEmpty()) {
                staked = true;
                break;
            }
        }
        return staked ? panelPlayer : CasinoPlayerDisplay.EMPTY;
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

    @Override
    public CroupierSettings croupierSettings() {
        return croupierSettings;
    }

    @Override
    public void croupierSettings(CroupierSettings value) {
        croupierSettings = value;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.roulettecasino.plinko");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // CasinoSettings is told about the opening before the lock check, so it sees the attempt
        // even when no menu is returned.
        if (player instanceof ServerPlayer server) {
            CasinoSettings.menuOpened(server, id, this);
        }
        // A null menu keeps stakes from being edited while a drop is running. start() also closes
        // any menus that were already open.
        return locked ? null : new PlinkoMenu(id, inventory, this, bets);
    }

    /** Server only. Locks the bet and rolls every path. */
    public void start(@org.jetbrains.annotations.Nullable ServerPlayer initiator) {
        start(initiator, null);
    }

    /** As {@link #start(ServerPlayer)}, but with the given paths instead of random ones where
     * {@code forced} provides them. */
    public void start(@org.jetbrains.annotations.Nullable ServerPlayer initiator, @org.jetbrains.annotations.Nullable int[] forced) {
        // Only the server starts a drop, and a drop already running is never restarted.
        if (locked || !(level instanceof ServerLevel server)) {
            return;
        }
        if (!CasinoWagerRouting.mayUse(this, bets, initiator)) {
            return;
        }
        // Rejected stakes are returned before the emptiness check, so a container holding only
        // rejected items counts as no bet.
        CasinoSettings.returnRejected(this, bets, initiator);
        if (bets.isEmpty()) {
            if (initiator != null) {
                initiator.sendOverlayMessage(Component.translatable("message.roulettecasino.plinko.no_bet"));
            }
            return;
        }
        // A negative chance selects a uniform random path. A value of zero or more lets CasinoOdds
        // bias the path instead.
        int chance = CasinoSettings.chance(this);
        // A fresh seed each start drives both the drop plan and FairPayout.roll for every slot.
        seed = server.getRandom().nextLong();
        // Payout lists are cleared before refilling, because they are indexed by ball and a
        // previous drop may have used more balls.
        for (List<ItemStack> list : payouts) {
            list.clear();
        }
        balls = 0;
        for (int slot = 0; slot < SLOTS; slot++) {
            // removeItemNoUpdate skips the container's change callback. The single setChanged near
            // the end of start() covers all three removals.
            ItemStack stake = bets.removeItemNoUpdate(slot);
            displayedBets[slot] = stake.copy();
            if (!stake.isEmpty()) {
                // Assigns the next compact ball index, so balls drop in slot order: the leftmost
                // staked slot becomes ball 0.
                int b = balls++;
                slotOf[b] = slot;
                // Forced paths are wrapped into 0..PATHS-1 with floorMod, so negative or oversized
                // values still pick a valid path. If forced is shorter than the number of balls,
                // the rest of the paths are rolled as usual.
                paths[b] = forced != null && b < forced.length
                        ? Math.floorMod(forced[b], PlinkoGame.PATHS)
                        : chance >= 0 ? CasinoOdds.plinko(chance, server.getRandom()::nextInt)
                        : server.getRandom().nextInt(PlinkoGame.PATHS);
                int quarters = PlinkoGame.quarters(PlinkoGame.pocketOf(paths[b]));
                // Settlement happens here, up front: the whole payout for this ball is computed
                // from the stake, its pocket's quarter value and the same seeded roll that paid()
                // recomputes later.
                payouts[b].addAll(CasinoExchange.payout(stake, quarters, 4,
                        FairPayout.roll(seed, slotOf[b], 4),
                        CasinoSettings.exchange(this, stake), false));
            }
        }
        // Clearing the cache makes the next plan() call build the plan for the new seed and paths.
        plan = null;
        start = server.getGameTime();
        stage = 0;
        // Starts at 0 rather than -1 because a fresh drop has no past cues to skip.
        cueIndex = 0;
        displayTicks = 0;
        panelPlayer = CasinoPlayerDisplay.of(initiator);
        if (initiator != null) {
            // Without an initiator the previous payout target is kept. tick() clears it when the
            // machine unlocks.
            this.payoutTarget = CasinoPayoutTarget.of(initiator);
        }
        // The lock is set before menus are closed, so a player who reopens the machine right away
        // gets no menu.
        locked = true;
        closeMenus(server);
        setChanged();
        // Sends the new start time, seed, paths and display stakes to clients so they can animate
        // the same plan.
        sync(server);
    }

    /** Closes every menu currently open on this machine. */
    private void closeMenus(ServerLevel server) {
        for (ServerPlayer player : server.players()) {
            // Only menus bound to this exact block entity are closed. Players at other Plinko
            // machines are left alone.
            if (player.containerMenu instanceof PlinkoMenu menu && menu.machine() == this) {
                player.closeContainer();
            }
        }
    }

    /** Server tick: plays the due cues, lights a pocket when its ball lands, reveals the
     * result on cue, then meters every owed item out of the mouth before unlocking. */
    public static void tick(Level level, BlockPos pos, PlinkoBlockEntity self) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        CasinoSettings.identify(self);
        // The panel countdown runs whether or not the machine is locked, so the stakes stay shown
        // for PANEL_AFTER_RESULT ticks even after an early unlock. For example, with the result at
        // elapsed 200 the stakes are cleared around elapsed 270.
        if (self.displayTicks > 0 && --self.displayTicks == 0) {
            Arrays.fill(self.displayedBets, ItemStack.EMPTY);
            self.setChanged();
            self.sync(server);
        }
        if (!self.locked) {
            return;
        }
        PlinkoDrop.Plan plan = self.plan();
        // A locked machine with no plan, for example with zero balls after a load, is simply
        // released.
        if (plan == null) {
            self.locked = false;
            self.setChanged();
            return;
        }
        long elapsed = server.getGameTime() - self.start;
        // If the current game time is earlier than the stored start, the drop restarts from the
        // current time instead of using a negative elapsed value.
        if (elapsed < 0) {
            self.start = server.getGameTime();
            elapsed = 0;
            self.setChanged();
            self.sync(server);
        }

        self.cues(server, plan, elapsed);

        for (int b = 0; b < self.balls; b++) {
            // Each ball lands once: its bit in stage is set on the first tick at or past its land
            // tick.
            if ((self.stage & (1 << b)) == 0 && elapsed >= plan.ball(b).landTick()) {
                self.stage |= 1 << b;
                // A ball that landed long ago (e.g. after a reload) lands quietly.
                if (elapsed - plan.ball(b).landTick() <= 10) {
                    self.landed(server, plan, b);
                }
                self.setChanged();
            }
        }
        // The result is revealed once. displayTicks is started here, which gives the panel its
        // 70-tick linger.
        if ((self.stage & 256) == 0 && elapsed >= plan.resultTick()) {
            self.stage |= 256;
            self.displayTicks = PANEL_AFTER_RESULT;
            if (elapsed - plan.resultTick() <= 10) {
                self.announce(server);
            }
            self.setChanged();
        }
        if ((self.stage & 256) != 0) {
            // Called on every tick after the reveal. afterburst itself decides from the time since
            // the result whether this tick carries a beat.
            self.afterburst(server, elapsed - plan.resultTick());
        }

        // Every item is out before the machine is free again.
        boolean owed = false;
        for (int b = 0; b < self.balls; b++) {
            if (self.payouts[b].isEmpty()) {
                continue;
            }
            owed = true;
            // Payouts for a ball wait until 10 ticks after it lands, but the machine still counts
            // them as owed so it cannot unlock.
            if (elapsed < plan.ball(b).landTick() + 10L) {
                continue; // let the pocket light first
            }
            // Larger payouts stream out faster.
            int interval = self.payouts[b].size() > 48 ? 1 : self.payouts[b].size() > 16 ? 2 : 3;
            // Adding the ball index shifts each ball's timing, so with an interval of 2 or 3 the
            // balls eject on different ticks.
            if ((server.getGameTime() + b) % interval == 0) {
                self.eject(server, self.payouts[b].removeFirst());
                double[] mouth = self.world(MOUTH_X, MOUTH_Y, MOUTH_Z);
                // At an interval of 1 the sound plays only on even ticks, which halves how often
                // it repeats during fast streams.
                if (interval > 1 || server.getGameTime() % 2L == 0L) {
                    server.playSound(null, mouth[0], mouth[1], mouth[2], RouletteMod.PLINKO_PAYOUT,
                            SoundSource.BLOCKS, 0.5f, 0.9f + server.getRandom().nextFloat() * 0.25f);
                }
                self.setChanged();
            }
        }
        // Unlocking needs all three conditions: nothing owed, the result revealed, and the plan's
        // ready tick reached.
        if (!owed && (self.stage & 256) != 0 && elapsed >= plan.readyTick()) {
            self.locked = false;
            // The payout target belongs to this drop, not to the next player.
            self.payoutTarget = CasinoPayoutTarget.EMPTY;
            self.setChanged();
        }
    }

    /** Panel coordinate → world position, through the block's facing. */
    private double[] world(double px, double py, double pz) {
        // The facing's 2D data value is passed to SlotMachineLayout as the number of turns.
        int turns = getBlockState().getValue(PlinkoBlock.FACING).get2DDataValue();
        double[] at = SlotMachineLayout.toBlock(px - 16, py - 16, pz, turns);
        return new double[]{worldPosition.getX() + at[0], worldPosition.getY() + at[1], worldPosition.getZ() + at[2]};
    }

    /** Plays a sound at a panel coordinate. */
    private void sound(ServerLevel server, SoundEvent event, double px, double py, double pz,
                       float volume, float pitch) {
        double[] at = world(px, py, pz);
        server.playSound(null, at[0], at[1], at[2], event, SoundSource.BLOCKS, volume, pitch);
    }

    /** Plays every drop, peg and pocket cue that has come due. */
    private void cues(ServerLevel server, PlinkoDrop.Plan plan, long elapsed) {
        List<PlinkoDrop.Cue> cues = plan.cues();
        // After a reload, skip the cues that are already past.
        if (cueIndex < 0) {
            cueIndex = 0;
            while (cueIndex < cues.size() && cues.get(cueIndex).tick() < elapsed - 1L) {
                cueIndex++;
            }
        }
        // Plays every cue due at or before elapsed. A tick that falls behind catches up on the
        // next one, and cueIndex never moves back.
        while (cueIndex < cues.size() && cues.get(cueIndex).tick() <= elapsed) {
            PlinkoDrop.Cue cue = cues.get(cueIndex++);
            switch (cue.sound()) {
                case DROP -> sound(server, RouletteMod.PLINKO_DROP, MOUTH_X, PlinkoGame.CHUTE_Y, FRONT_Z,
                        cue.volume(), cue.pitch());
                case PEG -> {
                    // The cue's index selects which peg in the ball's recorded hit sequence is
                    // struck, and that peg's lamp position places both the sound and the spark.
                    int pin = plan.ball(cue.ball()).hitPin(cue.index());
                    double x = PlinkoLights.pinX(pin);
                    double y = PlinkoLights.pinY(pin);
                    sound(server, RouletteMod.PLINKO_PEG, x, y, FRONT_Z, cue.volume(), cue.pitch());
                    double[] at = world(x, y, FRONT_Z - 0.2);
                    server.sendParticles(LAMP_SPARK, at[0], at[1], at[2], 2, 0.02, 0.02, 0.01, 0);
                }
                case POCKET -> sound(server, RouletteMod.PLINKO_POCKET, PlinkoGame.pocketX(cue.index()),
                        FRONT_Z, FRONT_Z, cue.volume(), cue.pitch());
            }
        }
    }

    /** Particles from the pocket a ball landed in, by how that ball settled. */
    private void landed(ServerLevel server, PlinkoDrop.Plan plan, int ball) {
        double x = PlinkoGame.pocketX(plan.ball(ball).pocket());
        // The effect position uses the landed ball's pocket x, so each ball's particles appear at
        // its own pocket.
        double[] at = world(x, BOARD_Y - 11, BOARD_Y - 11);
        // The effects depend on the kind of this ball alone, not on the overall result, so a
        // losing ball puffs smoke even in a winning drop.
        switch (ballKind(ball)) {
            case JACKPOT -> {
                server.sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
                        at[0], at[1], at[2], 30, 0.12, 0.25, 0.08, 0.35);
                server.sendParticles(GOLD_CONFETTI, at[0], at[1], at[2], 30, 0.2, 0.3, 0.1, 0.12);
                server.sendParticles(ParticleTypes.FIREWORK,
                        at[0], at[1], at[2], 18, 0.1, 0.2, 0.1, 0.18);
            }
            case BIG -> {
                server.sendParticles(GOLD_CONFETTI, at[0], at[1], at[2], 16, 0.15, 0.25, 0.08, 0.10);
                server.sendParticles(GREEN_CONFETTI, at[0], at[1], at[2], 12, 0.15, 0.25, 0.08, 0.10);
                server.sendParticles(ParticleTypes.FIREWORK,
                        at[0], at[1], at[2], 10, 0.1, 0.15, 0.08, 0.14);
            }
            case WIN -> {
                server.sendParticles(GOLD_CONFETTI, at[0], at[1], at[2], 10, 0.12, 0.2, 0.08, 0.08);
                server.sendParticles(ParticleTypes.END_ROD,
                        at[0], at[1], at[2], 6, 0.1, 0.15, 0.05, 0.04);
            }
            case PARTIAL -> server.sendParticles(COIN, at[0], at[1], at[2], 5, 0.08, 0.05, 0.05, 0.08);
            default -> server.sendParticles(ParticleTypes.SMOKE,
                    at[0], at[1], at[2], 5, 0.08, 0.05, 0.05, 0.01);
        }
    }

    /** Plays the overall result sound with its effects. */
    private void announce(ServerLevel server) {
        // The overall result chooses a single sound. JACKPOT, BIG and WIN also fire a full burst
        // at strength 1.0, 0.75 and 0.5.
        switch (resultKind()) {
            case JACKPOT -> {
                sound(server, RouletteMod.PLINKO_JACKPOT, MOUTH_X, BOARD_Y, FRONT_Z, 1.5f, 1.0f);
                burst(server, 1.0, true);
            }
            case BIG -> {
                sound(server, RouletteMod.PLINKO_WIN, MOUTH_X, BOARD_Y, FRONT_Z, 1.25f, 1.0f);
                burst(server, 0.75, false);
            }
            case WIN -> {
                sound(server, RouletteMod.PLINKO_WIN, MOUTH_X, BOARD_Y, FRONT_Z, 1.05f, 1.0f);
                burst(server, 0.5, false);
            }
            case PARTIAL -> {
                sound(server, RouletteMod.PLINKO_PARTIAL, MOUTH_X, BOARD_Y, FRONT_Z, 0.9f, 1.0f);
                double[] mouth = world(MOUTH_X, 8, FRONT_Z + 0.5);
                server.sendParticles(COIN, mouth[0], mouth[1], mouth[2], 6, 0.2, 0.08, 0.10, 0.12);
            }
            default -> {
                sound(server, RouletteMod.PLINKO_LOSE, MOUTH_X, BOARD_Y, FRONT_Z, 0.95f, 1.0f);
                // No celebration: a thin puff of smoke from the crest.
                double[] crest = world(MOUTH_X, CREST_Y, FRONT_Z - 2.5);
                server.sendParticles(ParticleTypes.SMOKE,
                        crest[0], crest[1], crest[2], 8, 0.4, 0.05, 0.10, 0.01);
            }
        }
    }

    /**
     * Follow-up bursts after the result. The jackpot repeats every 5 ticks at fading strength
     * up to its last beat; a big win bursts twice, a win once. The beat timings come from
     * {@code PlinkoDrop}.
     */
    private void afterburst(ServerLevel server, long since) {
        switch (resultKind()) {
            case JACKPOT -> {
                // Beats fall on every fifth tick from 5 up to the last jackpot beat. Strength is
                // 0.8 at tick 5, 0.7 at tick 10 and 0.6 at tick 15, dropping 0.1 per beat.
                if (since >= 5 && since <= PlinkoDrop.LAST_BURST[PlinkoGame.Kind.JACKPOT.ordinal()]
                        && since % 5 == 0) {
                    burst(server, 0.8 - 0.1 * (since / 5 - 1), false);
                }
            }
            case BIG -> {
                // A big win bursts at tick 7 and again at its last-burst tick from PlinkoDrop.
                if (since == 7 || since == PlinkoDrop.LAST_BURST[PlinkoGame.Kind.BIG.ordinal()]) {
                    burst(server, 0.4, false);
                }
            }
            case WIN -> {
                if (since == PlinkoDrop.LAST_BURST[PlinkoGame.Kind.WIN.ordinal()]) {
                    burst(server, 0.3, false);
                }
            }
            default -> {
            }
        }
    }

    /** Celebration particles from the mouth, board and crest. {@code strength} scales every
     * count linearly. */
    private void burst(ServerLevel server, double strength, boolean jackpot) {
        // Coins flying out of the mouth (item flecks).
        double[] mouth = world(MOUTH_X, MOUTH_Y + 1.5, FRONT_Z + 1);
        // With strength 0.5 the count is round(24 × 0.5) = 12 coin flecks. Strength 0.3 gives 7.
        server.sendParticles(COIN, mouth[0], mouth[1], mouth[2],
                (int) Math.round(24 * strength), 0.4, 0.1, 0.12, 0.20);
        // Gold + red + green confetti from the board.
        double[] board = world(BOARD_X, BOARD_Y, FRONT_Z + 1);
        // All three confetti colours use the same count, so the mix of colours stays even at every
        // strength.
        int n = (int) Math.round(24 * strength);
        server.sendParticles(GOLD_CONFETTI, board[0], board[1], board[2], n, 0.9, 0.7, 0.25, 0.16);
        server.sendParticles(RED_CONFETTI, board[0], board[1], board[2], n, 0.9, 0.7, 0.25, 0.16);
        server.sendParticles(GREEN_CONFETTI, board[0], board[1], board[2], n, 0.9, 0.7, 0.25, 0.16);
        // Fireworks from the crest.
        double[] crest = world(BOARD_X, CREST_Y + 0.5, FRONT_Z - 2.5);
        server.sendParticles(ParticleTypes.FIREWORK,
                crest[0], crest[1], crest[2], (int) Math.round(20 * strength), 0.6, 0.2, 0.25, 0.22);
        server.sendParticles(ParticleTypes.END_ROD,
                crest[0], crest[1], crest[2], (int) Math.round(12 * strength), 0.6, 0.2, 0.25, 0.16);
        // Only bursts of strength 0.7 or more flare the bulbs. Announcing a WIN at 0.5 never does,
        // while JACKPOT at 1.0 and BIG at 0.75 do.
        if (strength >= 0.7) {
            // Strong bursts make every bulb flare once.
            for (int i = 0; i < PlinkoLights.BULBS; i++) {
                // BULBS holds the bulbs as x/y pairs, so bulb i is read from entries 2i and 2i+1.
                double[] bulb = world(PlinkoRenderGeometry.BULBS[2 * i],
                        PlinkoRenderGeometry.BULBS[2 * i + 1], FRONT_Z - 2);
                server.sendParticles(ParticleTypes.FIREWORK,
                        bulb[0], bulb[1], bulb[2], 1, 0.04, 0.04, 0.04, 0.10);
            }
        }
        if (jackpot) {
            server.sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
                    board[0], board[1], board[2], 40, 0.8, 0.7, 0.3, 0.35);
            server.sendParticles(COIN, crest[0], crest[1] - 0.3, crest[2],
                    30, 0.5, 0.1, 0.3, 0.28);
        }
    }

    /** Drops one stack out of the mouth, aimed at the payout target. */
    private void eject(ServerLevel server, ItemStack stack) {
        // The same facing turns that place the mouth also set the direction of the toss.
        int turns = getBlockState().getValue(PlinkoBlock.FACING).get2DDataValue();
        double[] at = world(MOUTH_X, MOUTH_Y + 0.5, FRONT_Z + 0.5);
        // Toss toward the front of the cabinet with a little sideways jitter.
        int[] step = SlotMachineLayout.facingStep(turns);
        RandomSource random = server.getRandom();
        double side = (random.nextDouble() - 0.5) * 0.2;
        ItemEntity item = new ItemEntity(server, at[0], at[1], at[2], stack);
        // The forward speed of 0.18 follows the facing step. The jitter, between -0.1 and 0.1, is
        // applied on the perpendicular axis by swapping the step's components, and the upward
        // speed is 0.22.
        item.setDeltaMovement(step[0] * 0.18 + step[1] * side, 0.22,
                step[1] * 0.18 + step[0] * side);
        // The payout target may change the item after the default toss is set, and only then is
        // the item added to the world.
        payoutTarget.aim(server, item);
        server.addFreshEntity(item);
    }

    /**
     * Runs once when the machine is removed: everything owed (pending payouts and untaken
     * wagers) rolls out of the mouth.
     */
    public void onBroken() {
        if (broken) {
            return;
        }
        broken = true;
        // Ejecting needs a server level. On the client, only the broken flag is set.
        if (level instanceof ServerLevel server) {
            closeMenus(server);
            // Pending payouts from an unfinished drop go out first, followed by any stakes still
            // in the container, so nothing owed or staked is lost.
            for (List<ItemStack> list : payouts) {
                for (ItemStack stack : list) {
                    eject(server, stack);
                }
                list.clear();
            }
            // Clearing the display stakes also hides the panel player, because panelPlayer()
            // depends on them.
            Arrays.fill(displayedBets, ItemStack.EMPTY);
            displayTicks = 0;
            for (int i = 0; i < SLOTS; i++) {
                ItemStack stake = bets.removeItemNoUpdate(i);
                if (!stake.isEmpty()) {
                    eject(server, stake);
                }
            }
            locked = false;
            setChanged();
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // onBroken runs before the machine is removed from CasinoSettings, so the menu closing and
        // payout ejection happen while the machine is still registered.
        onBroken();
        CasinoSettings.forget(this);
        super.preRemoveSideEffects(pos, state);
    }

    public void sync(ServerLevel server) {
        // Marking the block changed makes the chunk send the packet from getUpdatePacket, which
        // carries the tag built by getUpdateTag.
        server.getChunkSource().blockChanged(worldPosition);
    }

    /** Game state shared by saving and client sync. */
    private void readGame(ValueInput input) {
        start = input.getLongOr("Start", -1L);
        seed = input.getLongOr("Seed", 0L);
        // Stored values are clamped and wrapped into range, so bad data cannot index past the
        // three-element arrays. A missing Slot entry defaults to its own index.
        balls = Math.max(0, Math.min(SLOTS, input.getIntOr("Balls", 0)));
        for (int b = 0; b < SLOTS; b++) {
            paths[b] = Math.floorMod(input.getIntOr("Path" + b, 0), PlinkoGame.PATHS);
            slotOf[b] = Math.floorMod(input.getIntOr("Slot" + b, b), SLOTS);
        }
        // Clearing the cache makes the next plan() call rebuild from the loaded seed and paths.
        plan = null;
        for (int i = 0; i < SLOTS; i++) {
            displayedBets[i] = input.read("DisplayBet" + i, ItemStack.CODEC).orElse(ItemStack.EMPTY);
        }
    }

    private void writeGame(ValueOutput output) {
        output.putLong("Start", start);
        output.putLong("Seed", seed);
        output.putInt("Balls", balls);
        for (int b = 0; b < SLOTS; b++) {
            output.putInt("Path" + b, paths[b]);
            output.putInt("Slot" + b, slotOf[b]);
        }
        for (int i = 0; i < SLOTS; i++) {
            // Empty display stakes are not written. On read, a missing key becomes
            // ItemStack.EMPTY, so the two mean the same thing.
            if (!displayedBets[i].isEmpty()) {
                output.store("DisplayBet" + i, ItemStack.CODEC, displayedBets[i]);
            }
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        machineIdentity = input.read("MachineIdentity", CasinoMachineIdentity.CODEC)
                .orElse(CasinoMachineIdentity.EMPTY);
        panelPlayer = input.read("PanelPlayer", CasinoPlayerDisplay.CODEC)
                .orElse(CasinoPlayerDisplay.EMPTY);
        payoutTarget = input.read("PayoutTarget", CasinoPayoutTarget.CODEC)
                .orElse(CasinoPayoutTarget.EMPTY);
        croupierSettings = input.read("Croupier", CroupierSettings.CODEC)
                .orElse(CroupierSettings.EMPTY);
        readGame(input);
        // Locked, Stage, DisplayTicks, the payouts and the bets are read here only, not in
        // readGame. The client update tag does not carry them.
        locked = input.getBooleanOr("Locked", false);
        stage = input.getIntOr("Stage", 0);
        displayTicks = input.getIntOr("DisplayTicks", 0);
        // Forces cues() to skip ahead to the loaded elapsed time instead of replaying from the
        // first cue.
        cueIndex = -1;
        for (int b = 0; b < SLOTS; b++) {
            // Each queue is cleared before loading so that stacks already in memory are not
            // duplicated.
            payouts[b].clear();
            for (ItemStack stack : input.listOrEmpty("Payouts" + b, ItemStack.CODEC)) {
                payouts[b].add(stack);
            }
        }
        for (int i = 0; i < SLOTS; i++) {
            bets.setItem(i, input.read("Bet" + i, ItemStack.CODEC).orElse(ItemStack.EMPTY));
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Optional fields are written only when not at their empty value. loadAdditional falls
        // back to each type's EMPTY when the key is missing.
        if (machineIdentity.number() > 0) {
            output.store("MachineIdentity", CasinoMachineIdentity.CODEC, machineIdentity);
        }
        if (!panelPlayer.id().isEmpty()) {
            output.store("PanelPlayer", CasinoPlayerDisplay.CODEC, panelPlayer);
        }
        if (!payoutTarget.owner().isEmpty()) {
            output.store("PayoutTarget", CasinoPayoutTarget.CODEC, payoutTarget);
        }
        if (!croupierSettings.equals(CroupierSettings.EMPTY)) {
            output.store("Croupier", CroupierSettings.CODEC, croupierSettings);
        }
        writeGame(output);
        output.putBoolean("Locked", locked);
        output.putInt("Stage", stage);
        output.putInt("DisplayTicks", displayTicks);
        for (int b = 0; b < SLOTS; b++) {
            // A list is written for every ball slot, even an empty one, so all three Payouts keys
            // are always present.
            ValueOutput.TypedOutputList<ItemStack> list = output.list("Payouts" + b, ItemStack.CODEC);
            for (ItemStack stack : payouts[b]) {
                list.add(stack);
            }
        }
        for (int i = 0; i < SLOTS; i++) {
            ItemStack bet = bets.getItem(i);
            if (!bet.isEmpty()) {
                output.store("Bet" + i, ItemStack.CODEC, bet);
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        TagValueOutput output =
                TagValueOutput.createWithContext(
                        ProblemReporter.DISCARDING, provider);
        // Clients get the timing, seed, paths, slot mapping and display stakes needed to animate
        // the drop, but not the stake container or payout queues.
        writeGame(output);
        if (!croupierSettings.equals(CroupierSettings.EMPTY)) {
            // Only the public view of the croupier settings is sent to clients. The full settings
            // stay in the saved data.
            output.store("Croupier", CroupierSettings.CODEC, croupierSettings.publicView());
        }
        if (machineIdentity.number() > 0) {
            output.store("MachineIdentity", CasinoMachineIdentity.CODEC, machineIdentity);
        }
        if (!panelPlayer.id().isEmpty()) {
            output.store("PanelPlayer", CasinoPlayerDisplay.CODEC, panelPlayer);
        }
        return output.buildResult();
    }

    @Override
    public Packet<ClientGamePacketListener>
            getUpdatePacket() {
        // The packet is built from getUpdateTag above, so clients receive the reduced display view
        // rather than the full save data.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
