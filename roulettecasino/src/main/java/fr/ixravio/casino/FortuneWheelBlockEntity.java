/*
 * Runs a block-based fortune wheel that takes up to three stakes, spins to a rolled or forced
 * segment and pays out item stacks. start() moves the stakes out of the bet container into display
 * copies, fixes the stop segment and seed, computes every payout stack up front, locks the wheel
 * and syncs. The static server tick then measures elapsed game time against a Plan built from
 * from, stop and seed, playing sound cues and particles, announcing the result at its tick and
 * ejecting payouts one at a time before unlocking at the ready tick. The update tag sends
 * spinStart, seed, from and stop, so clients rebuild the same Plan through plan(). Save/load
 * persists the full spin state, and breaking the block ejects any pending payouts and leftover
 * bets.
 */
package fr.ixravio.casino;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fr.ixravio.casino.FortuneWheelGame.Kind;
import fr.ixravio.casino.FortuneWheelSpin.Cue;
import fr.ixravio.casino.FortuneWheelSpin.Plan;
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
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Also acts as the menu provider for the bet screen and exposes casino identity, payout target and
 * croupier settings through the two casino interfaces.
 */
public final class FortuneWheelBlockEntity extends BlockEntity implements MenuProvider, CasinoConfiguredMachine,
    CasinoPayoutMachine {
    /**
     * Sizes both the bet container and displayedBets, and bounds every per-slot loop in start,
     * tick, load, save and the update tag.
     */
    public static final int SLOTS = 3;

    /** Block-local anchor points on the wheel front. */
    private static final double AXLE_X = FortuneWheelRenderGeometry.AXLE[0];
    private static final double AXLE_Y = FortuneWheelRenderGeometry.AXLE[1];
    /**
     * These anchors share the block-local units of FortuneWheelRenderGeometry.AXLE and only become
     * world coordinates through world(), which applies the block's facing.
     */
    private static final double FRONT_Z = 14.0;
    private static final double POINTER_Y = 26.6;
    private static final double CAP_Y = 31.5;
    private static final double MOUTH_X = 8.0;
    private static final double MOUTH_Y = -12.0;
    private static final double MOUTH_Z = 14.5;
    private static final double RIM_RADIUS = 21;
    /**
     * The three confetti colors are always emitted together in equal counts by burst().
     */
    private static final DustParticleOptions GOLD_CONFETTI =
        new DustParticleOptions(16765288, 1.25F);
    private static final DustParticleOptions RED_CONFETTI =
        new DustParticleOptions(14629707, 1.15F);
    private static final DustParticleOptions GREEN_CONFETTI = new DustParticleOptions(3594374, 1.15F);
    /**
     * Gold nugget item particles, used for the coin sprays at the payout mouth.
     */
    private static final ItemParticleOption COIN = new ItemParticleOption(ParticleTypes.ITEM, Items.GOLD_NUGGET);
    /** Ticks the panel keeps showing the finished wager after the result. */
    private static final int PANEL_AFTER_RESULT = 20 * 3 + 10;

    /**
     * Forwarding setChanged marks the block entity dirty whenever the container changes, so stakes
     * placed through the menu get saved.
     */
    private final SimpleContainer bets = new SimpleContainer(SLOTS) {
        @Override
        public void setChanged() {
            super.setChanged();
            FortuneWheelBlockEntity.this.setChanged();
        }
    };
    /**
     * Copies of the stakes taken at spin start; they outlive the emptied bet container and feed
     * resultKind(), panelPlayer() and the client update tag until displayTicks runs out.
     */
    private final ItemStack[] displayedBets = new ItemStack[SLOTS];
    /**
     * Stacks owed to players, computed when the spin starts and drained one per eject step after
     * the result; persisted so a reload mid-payout loses nothing.
     */
    private final List<ItemStack> payouts = new ArrayList<>();
    /**
     * True from a successful start() until payouts are drained and the ready tick is reached;
     * while set, createMenu returns null and start() returns early.
     */
    private boolean locked;
    /**
     * Makes onBroken run its ejection only once even if it is reached more than once.
     */
    private boolean broken;
    /**
     * Game time at which the current spin began; -1 means no spin has ever started, which makes
     * plan() return null.
     */
    private long spinStart = -1L;
    /**
     * Segment the wheel rested on before the spin; start() copies the previous stop into it.
     */
    private int from;
    private int stop;
    /**
     * Random per spin; it drives both the Plan curve and the per-slot FairPayout rolls.
     */
    private long seed;
    /** 0 spinning, 1 result shown. */
    private int stage;
    /**
     * Countdown after the result; at zero the displayed stakes are cleared. PANEL_AFTER_RESULT is
     * 70 ticks, 3.5 seconds at 20 ticks per second.
     */
    private int displayTicks;
    /**
     * Next cue to play in plan.cues(); -1 means position unknown, as after loading, and cues()
     * then skips ahead by elapsed time.
     */
    private int cueIndex = -1;
    /**
     * Cached Plan, rebuilt by plan() whenever seed, from or stop no longer match it.
     */
    private Plan plan;
    /** Exposes the segment the wheel rests on to the menu. */
    private final ContainerData restData = new ContainerData() {
        @Override
        public int get(int index) {
            // Ignores the index because getCount reports a single value, the current stop segment.
            return stop;
        }

        // Values written through set are dropped, so the slot always mirrors the stop field.
        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return 1;
        }
    };

    public FortuneWheelBlockEntity(BlockPos pos, BlockState state) {
        super(RouletteMod.WHEEL_ENTITY, pos, state);
        // Avoids null entries, since paid(), panelPlayer() and save iterate every slot and call
        // methods on it.
        java.util.Arrays.fill(displayedBets, ItemStack.EMPTY);
    }

    /** A partial result only counts as partial when at least one stake actually pays out. */
    public Kind resultKind() {
        // Quarters come from the stop segment alone; kindOf maps them to a result kind.
        int quarters = FortuneWheelGame.quarters(stop);
        Kind kind = FortuneWheelGame.kindOf(quarters);
        if (kind != Kind.PARTIAL) {
            return kind;
        }
        // PARTIAL is kept only if some slot's paid() is above zero; otherwise the result is
        // reported as NONE and announce() falls into its default losing effects.
        for (int slot = 0; slot < SLOTS; slot++) {
            if (paid(slot, quarters) > 0) {
                return kind;
            }
        }
        return Kind.NONE;
    }

    private int paid(int slot, int quarters) {
        // Reads the stake size from displayedBets because bets is already empty during a spin, and
        // passes the same seed, slot and 4 that start() gave FairPayout.roll for that stake.
        return FortuneWheelGame.payout(displayedBets[slot].getCount(), quarters, FairPayout.roll(seed, slot, 4));
    }

    public boolean isSpinning() {
        return locked;
    }

    public net.minecraft.world.SimpleContainer bets() {
        return bets;
    }

    public net.minecraft.world.item.ItemStack displayedBet(int slot) {
        return displayedBets[slot];
    }

    public long spinStart() {
        return spinStart;
    }

    public int stop() {
        return stop;
    }

    public int from() {
        return from;
    }

    /** Cached per seed so the client coasts on exactly the curve the server rolled. */
    public Plan plan() {
        // No spin has ever started, so there is no curve; tick() treats this null as a reason to
        // unlock.
        if (spinStart < 0L) {
            return null;
        }
        // Rebuilds after start() clears the cache, or on a client once a synced packet has changed
        // seed, from or stop.
        if (plan == null || plan.seed() != seed || plan.stop() != stop || plan.from() != from) {
            plan = FortuneWheelSpin.plan(from, stop, seed);
        }
        return plan;
    }

    private CasinoMachineIdentity machineIdentity = CasinoMachineIdentity.EMPTY;
    private CasinoPayoutTarget payoutTarget = CasinoPayoutTarget.EMPTY;

    @Override
    public CasinoPayoutTarget payoutTarget() {
        return payoutTarget;
    }

    @Override
    public void payoutTarget(CasinoPayoutTarget target) {
        // Marked dirty so the new target survives a save.
        payoutTarget = target;
        setChanged();
    }

    private CasinoPlayerDisplay panelPlayer = CasinoPlayerDisplay.EMPTY;

    /**
     * The result only occupies the panel while the wager is visibly committed to the wheel.
     */
    @Override
    public CasinoPlayerDisplay panelPlayer() {
        // Any non-empty displayed stake keeps the player shown; once displayTicks clears them the
        // panel reverts to EMPTY.
        for (ItemStack stake : displayedBets) {
            if (!stake.isEmpty()) {
                return panelPlayer;
            }
        }
        return CasinoPlayerDisplay.EMPTY;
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
        return Component.translatable("block.roulettecasino.fortune_wheel");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // The settings hook is told about the open attempt even when the wheel is locked and no
        // menu is returned.
        if (player instanceof ServerPlayer server) {
            CasinoSettings.menuOpened(server, id, this);
        }
        // Returning null while locked keeps the bet screen from opening mid-spin.
        return locked ? null : new FortuneWheelMenu(id, inventory, this, bets, restData);
    }

    /** @param initiator player starting the spin, or null */
    public void start(ServerPlayer initiator) {
        // -1 asks the two-argument overload to roll a segment instead of forcing one.
        start(initiator, -1);
    }

    /**
     * @param forcedSegment segment to stop on instead of a random one, or a negative value to roll.
     */
    public void start(ServerPlayer initiator, int forcedSegment) {
        // Already spinning, or running on a client: nothing to do.
        if (locked || !(level instanceof ServerLevel server)) {
            return;
        }
        if (!CasinoWagerRouting.mayUse(this, bets, initiator)) {
            return;
        }

        // Runs before the emptiness check, so the check sees only what this call leaves in bets.
        CasinoSettings.returnRejected(this, bets, initiator);

        if (bets.isEmpty()) {
            if (initiator != null) {
                initiator.sendOverlayMessage(Component.translatable("message.roulettecasino.fortune_wheel.no_bet"));
            }
            return;
        }

        // A negative chance means no override, so the wheel uses its weighted segment table.
        int chance = CasinoSettings.chance(this);
        // A forced segment wraps with floorMod, so SEGMENTS + 2 becomes 2; otherwise the
        // configured chance or a weighted roll in [0, TOTAL_WEIGHT) picks the segment.
        int next = forcedSegment >= 0
            ? Math.floorMod(forcedSegment, FortuneWheelGame.SEGMENTS)
            : chance >= 0
                ? CasinoOdds.wheel(chance, server.getRandom()::nextInt)
                : FortuneWheelGame.segmentForRoll(server.getRandom().nextInt(FortuneWheelGame.TOTAL_WEIGHT));
        // The new spin starts from where the wheel last rested, which the Plan needs to draw a
        // continuous motion.
        from = stop;
        stop = next;
        seed = server.getRandom().nextLong();
        // Clearing the cache forces plan() to rebuild from the new from, stop and seed.
        plan = null;
        spinStart = server.getGameTime();
        stage = 0;
        // Zero, not -1, so a fresh spin plays every cue from the beginning.
        cueIndex = 0;
        displayTicks = 0;
        panelPlayer = CasinoPlayerDisplay.of(initiator);
        // With no initiator the previous payout target is kept.
        if (initiator != null) {
            payoutTarget = CasinoPayoutTarget.of(initiator);
        }
        locked = true;
        // Drops any leftover stacks so payouts only holds this spin's winnings.
        payouts.clear();

        int quarters = FortuneWheelGame.quarters(stop);
        for (int i = 0; i < SLOTS; i++) {
            // removeItemNoUpdate takes each stake without per-slot change callbacks; setChanged is
            // called once below.
            ItemStack stake = bets.removeItemNoUpdate(i);
            displayedBets[i] = stake.copy();
            if (!stake.isEmpty()) {
                // The whole payout is fixed here, before any animation, so the tick only has to
                // replay and eject it.
                payouts.addAll(CasinoExchange.payout(
                    stake, quarters, 4, FairPayout.roll(seed, i, 4), CasinoSettings.exchange(this, stake), false
                ));
            }
        }

        // Closes open bet screens on this wheel so no one edits the container during the spin.
        closeMenus(server);
        setChanged();
        // Marks the block changed for the chunk so clients receive the new update tag and can
        // start the same animation.
        sync(server);
    }

    private void closeMenus(ServerLevel server) {
        for (ServerPlayer player : server.players()) {
            if (player.containerMenu instanceof FortuneWheelMenu menu && menu.wheel() == this) {
                player.closeContainer();
            }
        }
    }

    /**
     * All spin logic runs on the server; clients only animate from synced fields.
     */
    public static void tick(Level world, BlockPos pos, FortuneWheelBlockEntity wheel) {
        if (!(world instanceof ServerLevel server)) {
            return;
        }

        CasinoSettings.identify(wheel);

        // Decrements only while positive; when it reaches exactly zero the displayed stakes clear
        // and clients are resynced.
        if (wheel.displayTicks > 0 && --wheel.displayTicks == 0) {
            java.util.Arrays.fill(wheel.displayedBets, ItemStack.EMPTY);
            wheel.setChanged();
            wheel.sync(server);
        }

        if (!wheel.locked) {
            return;
        }

        // A locked wheel with no plan has no spin to finish, so it is simply unlocked.
        Plan plan = wheel.plan();
        if (plan == null) {
            wheel.locked = false;
            wheel.setChanged();
            return;
        }

        // Negative elapsed means the saved start lies in the future of the current game time; the
        // spin restarts from now and clients are resynced.
        long elapsed = server.getGameTime() - wheel.spinStart;
        if (elapsed < 0L) {
            wheel.spinStart = server.getGameTime();
            elapsed = 0;
            wheel.setChanged();
            wheel.sync(server);
        }

        wheel.cues(server, plan, elapsed);
        wheel.sparks(server, plan, elapsed);

        // The stage guard makes the result step run once per spin.
        if (wheel.stage < 1 && elapsed >= plan.resultTick()) {
            wheel.stage = 1;
            wheel.displayTicks = PANEL_AFTER_RESULT;
            // Announces only within 10 ticks of the result tick, so a wheel loaded long after its
            // result does not replay the fanfare.
            if (elapsed - plan.resultTick() <= 10) {
                wheel.announce(server, plan);
            }
            wheel.setChanged();
        }

        /* The cheer settles; the confetti keeps coming on big results. */
        if (wheel.stage >= 1) {
            wheel.afterburst(server, plan, elapsed - plan.resultTick());
        }

        // Ejection begins 12 ticks after the result tick.
        if (wheel.stage >= 1 && elapsed >= plan.resultTick() + 12 && !wheel.payouts.isEmpty()) {
            // Bigger payouts eject faster: over 48 stacks every tick, over 16 every 2 ticks,
            // otherwise every 3; for example 20 stacks give interval 2.
            int interval = wheel.payouts.size() > 48 ? 1 : wheel.payouts.size() > 16 ? 2 : 3;
            if (server.getGameTime() % interval == 0L) {
                // removeFirst pays stacks in the order start() computed them.
                wheel.eject(server, wheel.payouts.removeFirst());
                /* Coin after coin is spitting out; one clink each would deafen, so thin it out. */
                double[] mouth = wheel.world(MOUTH_X, MOUTH_Y, MOUTH_Z);
                // With interval 1 the clink plays only on even game ticks; at larger intervals
                // every ejection clinks.
                if (interval > 1 || server.getGameTime() % 2L == 0L) {
                    server.playSound(
                        null, mouth[0], mouth[1], mouth[2], RouletteMod.WHEEL_PAYOUT, SoundSource.BLOCKS,
                        0.5F, 0.9F + server.getRandom().nextFloat() * 0.25F
                    );
                }
                wheel.setChanged();
            }
        } else if (wheel.stage >= 1 && wheel.payouts.isEmpty() && elapsed >= plan.readyTick()) {
            wheel.locked = false;
            wheel.payoutTarget = CasinoPayoutTarget.EMPTY;
            wheel.setChanged();
        }
    }

    /** Block-local point turned with the facing and offset to world space. */
    private double[] world(double x, double y, double z) {
        // The horizontal facing index tells SlotMachineLayout how many turns to rotate the local
        // point.
        int turns = getBlockState().getValue(FortuneWheelBlock.FACING).get2DDataValue();
        double[] at = SlotMachineLayout.toBlock(x, y, z, turns);
        return new double[] {worldPosition.getX() + at[0], worldPosition.getY() + at[1], worldPosition.getZ() + at[2]};
    }

    private void sound(ServerLevel server, SoundEvent event, double x, double y, double z, float volume, float pitch) {
        double[] at = world(x, y, z);
        server.playSound(null, at[0], at[1], at[2], event, SoundSource.BLOCKS, volume, pitch);
    }

    private void cues(ServerLevel server, Plan plan, long elapsed) {
        List<Cue> cues = plan.cues();
        // Happens after load: the index jumps past cues older than elapsed - 1, so at most the
        // cues of the last two ticks fire.
        if (cueIndex < 0) {
            cueIndex = 0;
            /* Mid-spin arrival after a reload: skip what already happened instead of machine-gunning the whirr. */
            while (cueIndex < cues.size() && cues.get(cueIndex).tick() < elapsed - 1) {
                cueIndex++;
            }
        }
        // Plays every cue due up to and including elapsed; advancing cueIndex ensures each cue
        // plays once.
        while (cueIndex < cues.size() && cues.get(cueIndex).tick() <= elapsed) {
            Cue cue = cues.get(cueIndex++);
            switch (cue.sound()) {
                case SPIN -> sound(server, RouletteMod.WHEEL_SPIN, AXLE_X, AXLE_Y, FRONT_Z, cue.volume(), cue.pitch());
                case WHIRR -> sound(server, RouletteMod.WHEEL_WHIRR, AXLE_X, AXLE_Y, FRONT_Z, cue.volume(), cue.pitch());
                case CLICK -> sound(server, RouletteMod.WHEEL_CLICK, AXLE_X, POINTER_Y, FRONT_Z, cue.volume(), cue.pitch());
                case STOP -> {
                    sound(server, RouletteMod.WHEEL_STOP, AXLE_X, POINTER_Y, FRONT_Z, cue.volume(), cue.pitch());
                    double[] at = world(AXLE_X, POINTER_Y - 1.0, FRONT_Z + 1);
                    // A small crit puff just below the pointer marks the stop.
                    server.sendParticles(ParticleTypes.CRIT, at[0], at[1], at[2], 6, 0.12, 0.10, 0.04, 0.12);
                }
            }
        }
    }

    /** Friction sparks the fast bands, a faint flutter off the pointer on the slow ones. */
    private void sparks(ServerLevel server, Plan plan, long elapsed) {
        // Only one of the two effects runs per tick, and each only every fourth tick.
        double speed = plan.speed(elapsed);
        if (speed >= 0.7 && elapsed % 4L == 0L) {
            // The angle advances 53 degrees per tick, so samples 4 ticks apart land 212 degrees
            // apart around the rim.
            double a = Math.toRadians(elapsed * 53L % 360L);
            // Sine on x and cosine on y put angle 0 at the top of the rim.
            double[] at = world(AXLE_X + RIM_RADIUS * Math.sin(a), AXLE_Y + RIM_RADIUS * Math.cos(a), FRONT_Z - 1);
            server.sendParticles(ParticleTypes.ELECTRIC_SPARK, at[0], at[1], at[2], 2, 0.05, 0.05, 0.05, 0.12);
        } else if (speed > 0.02 && speed < 0.16 && elapsed % 4L == 0L) {
            double[] at = world(AXLE_X, POINTER_Y - 1.0, FRONT_Z + 1);
            server.sendParticles(ParticleTypes.END_ROD, at[0], at[1], at[2], 2, 0.30, 0.14, 0.04, 0.02);
        }
    }

    /** Plays the result sound and its effects once. */
    private void announce(ServerLevel server, Plan plan) {
        // Quarters of 8 or more make a WIN count as big.
        int quarters = plan.result().quarters();
        // Uses resultKind(), so a partial segment that pays nothing gets the losing effects.
        switch (resultKind()) {
            case JACKPOT -> {
                sound(server, RouletteMod.WHEEL_JACKPOT, AXLE_X, AXLE_Y, FRONT_Z, 1.5F, 1.0F);
                burst(server, 1.0, true);
            }
            case WIN -> {
                boolean big = quarters >= 8;
                sound(server, RouletteMod.WHEEL_WIN, AXLE_X, AXLE_Y, FRONT_Z, big ? 1.25F : 1.05F, 1.0F);
                burst(server, big ? 0.75 : 0.5, false);
            }
            case PUSH -> {
                sound(server, RouletteMod.WHEEL_PUSH, AXLE_X, AXLE_Y, FRONT_Z, 0.9F, 1.0F);
                double[] at = world(AXLE_X, AXLE_Y, FRONT_Z + 1);
                server.sendParticles(ParticleTypes.END_ROD, at[0], at[1], at[2], 10, 0.8, 0.8, 0.1, 0.03);
            }
            case PARTIAL -> {
                sound(server, RouletteMod.WHEEL_PARTIAL, AXLE_X, AXLE_Y, FRONT_Z, 0.9F, 1.0F);
                double[] mouth = world(MOUTH_X, MOUTH_Y + 1.5, FRONT_Z + 1);
                server.sendParticles(COIN, mouth[0], mouth[1], mouth[2], 6, 0.2, 0.08, 0.1, 0.12);
            }
            // Covers NONE and any kind without its own case.
            default -> {
                sound(server, RouletteMod.WHEEL_LOSE, AXLE_X, AXLE_Y, FRONT_Z, 0.95F, 1.0F);
                double[] cap = world(AXLE_X, CAP_Y, FRONT_Z);
                server.sendParticles(ParticleTypes.SMOKE, cap[0], cap[1], cap[2], 8, 0.15, 0.05, 0.12, 0.01);
                double[] at = world(AXLE_X, POINTER_Y - 1.0, FRONT_Z + 1);
                server.sendParticles(ParticleTypes.ELECTRIC_SPARK, at[0], at[1], at[2], 6, 0.35, 0.2, 0.05, 0.1);
            }
        }
    }

    /** Decaying confetti follow-ups after a big hit. */
    private void afterburst(ServerLevel server, Plan plan, long sinceResult) {
        plan.result().quarters();
        // Recomputed every tick after the result, since afterburst is called each tick.
        Kind kind = resultKind();
        if (kind == Kind.JACKPOT) {
            // Jackpots get seven follow-ups at 5, 10, … 35 ticks, fading from strength 0.8 down to
            // 0.2 because sinceResult / 5 is integer division.
            if (sinceResult >= 5 && sinceResult <= 35 && sinceResult % 5L == 0L) {
                burst(server, 0.8 - 0.1 * (sinceResult / 5 - 1), false);
            }
        } else if (kind == Kind.WIN && sinceResult == 8) {
            burst(server, 0.35, false);
        }
    }

    private void burst(ServerLevel server, double strength, boolean jackpot) {
        double[] mouth = world(MOUTH_X, MOUTH_Y + 1.5, FRONT_Z + 1.5);
        // Particle counts scale with strength; at 0.5 this gives 13 coins, 12 of each confetti
        // color, 11 fireworks and 7 end rods.
        server.sendParticles(COIN, mouth[0], mouth[1], mouth[2], (int) Math.round(26 * strength), 0.30, 0.10, 0.12, 0.20);

        double[] face = world(AXLE_X, AXLE_Y, FRONT_Z + 1.5);
        int n = (int) Math.round(24 * strength);
        server.sendParticles(GOLD_CONFETTI, face[0], face[1], face[2], n, 0.9, 0.9, 0.25, 0.16);
        server.sendParticles(RED_CONFETTI, face[0], face[1], face[2], n, 0.9, 0.9, 0.25, 0.16);
        server.sendParticles(GREEN_CONFETTI, face[0], face[1], face[2], n, 0.9, 0.9, 0.25, 0.16);

        double[] cap = world(AXLE_X, CAP_Y + 0.5, FRONT_Z);
        server.sendParticles(ParticleTypes.FIREWORK, cap[0], cap[1], cap[2], (int) Math.round(22 * strength), 0.25, 0.20, 0.25, 0.22);
        server.sendParticles(ParticleTypes.END_ROD, cap[0], cap[1], cap[2], (int) Math.round(14 * strength), 0.25, 0.20, 0.25, 0.16);

        // The announce bursts at strength 1.0 (jackpot) and 0.75 (big win) light every bulb;
        // ordinary wins at 0.5 do not.
        if (strength >= 0.7) {
            for (int i = 0; i < FortuneWheelSpin.BULBS; i++) {
                // BULBS holds three numbers per bulb; only the first two are used, and depth comes
                // from FRONT_Z.
                double[] bulb = world(FortuneWheelRenderGeometry.BULBS[3 * i], FortuneWheelRenderGeometry.BULBS[3 * i + 1], FRONT_Z + 0.5);
                server.sendParticles(ParticleTypes.FIREWORK, bulb[0], bulb[1], bulb[2], 1, 0.04, 0.04, 0.04, 0.10);
            }
        }
        if (jackpot) {
            server.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, face[0], face[1], face[2], 40, 0.8, 0.8, 0.3, 0.35);
            server.sendParticles(COIN, cap[0], cap[1] - 0.3, cap[2], 30, 0.3, 0.1, 0.3, 0.28);
        }
    }

    private void eject(ServerLevel server, ItemStack stack) {
        // The facing step gives the forward direction out of the mouth.
        int turns = getBlockState().getValue(FortuneWheelBlock.FACING).get2DDataValue();
        double[] at = world(MOUTH_X, MOUTH_Y + 0.5, FRONT_Z + 1.0);
        int[] step = SlotMachineLayout.facingStep(turns);

        RandomSource random = server.getRandom();
        double side = (random.nextDouble() - 0.5) * 0.16;
        ItemEntity item = new ItemEntity(server, at[0], at[1], at[2], stack);
        // Forward speed is 0.18 along the facing, upward 0.22, and sideways jitter of up to 0.08
        // either way using the swapped step components.
        item.setDeltaMovement(
            step[0] * 0.18 + step[1] * side,
            0.22,
            step[1] * 0.18 + step[0] * side
        );
        // The payout target gets a chance to adjust the item before it is spawned.
        payoutTarget.aim(server, item);
        server.addFreshEntity(item);
    }

    /** The wheel is about to vanish; residual wagers must never disappear with it. */
    public void onBroken() {
        if (broken) {
            return;
        }
        broken = true;
        // On a client the broken flag is set but nothing is ejected.
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        closeMenus(server);
        // Pending payouts are dropped as items, and display copies are only cleared, because their
        // value is already in payouts.
        for (ItemStack stack : payouts) {
            eject(server, stack);
        }
        payouts.clear();
        java.util.Arrays.fill(displayedBets, ItemStack.EMPTY);
        displayTicks = 0;
        // Stakes still sitting in the bet container are returned too.
        for (int i = 0; i < SLOTS; i++) {
            ItemStack stake = bets.removeItemNoUpdate(i);
            if (!stake.isEmpty()) {
                eject(server, stake);
            }
        }
        locked = false;
        setChanged();
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Ejection runs before the settings are forgotten and before the base removal logic.
        onBroken();
        CasinoSettings.forget(this);
        super.preRemoveSideEffects(pos, state);
    }

    public void sync(ServerLevel server) {
        // Flags the position for the chunk so clients request fresh block entity data.
        server.getChunkSource().blockChanged(worldPosition);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        machineIdentity = input.read("MachineIdentity", CasinoMachineIdentity.CODEC).orElse(CasinoMachineIdentity.EMPTY);
        panelPlayer = input.read("PanelPlayer", CasinoPlayerDisplay.CODEC).orElse(CasinoPlayerDisplay.EMPTY);
        payoutTarget = input.read("PayoutTarget", fr.ixravio.casino.CasinoPayoutTarget.CODEC).orElse(fr.ixravio.casino.CasinoPayoutTarget.EMPTY);
        croupierSettings = input.read("Croupier", fr.ixravio.casino.CroupierSettings.CODEC).orElse(fr.ixravio.casino.CroupierSettings.EMPTY);
        locked = input.getBooleanOr("Locked", false);
        spinStart = input.getLongOr("SpinStart", -1L);
        seed = input.getLongOr("Seed", 0L);
        stage = input.getIntOr("Stage", 0);
        displayTicks = input.getIntOr("DisplayTicks", 0);
        // Forces cues() to resynchronize by elapsed time instead of replaying from the start.
        cueIndex = -1;
        // floorMod keeps a saved segment inside 0 to SEGMENTS - 1 even if the stored value is out
        // of range.
        from = Math.floorMod(input.getIntOr("From", 0), FortuneWheelGame.SEGMENTS);
        stop = Math.floorMod(input.getIntOr("Stop", 0), FortuneWheelGame.SEGMENTS);
        // Dropped so plan() rebuilds from the loaded values.
        plan = null;
        payouts.clear();
        for (ItemStack stack : input.listOrEmpty("Payouts", ItemStack.CODEC)) {
            payouts.add(stack);
        }
        for (int i = 0; i < SLOTS; i++) {
            bets.setItem(i, input.read("Bet" + i, ItemStack.CODEC).orElse(ItemStack.EMPTY));
            displayedBets[i] = input.read("DisplayBet" + i, ItemStack.CODEC).orElse(ItemStack.EMPTY);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Optional records are written only when non-empty; load falls back to each EMPTY value
        // when a key is absent.
        if (machineIdentity.number() > 0) {
            output.store("MachineIdentity", CasinoMachineIdentity.CODEC, machineIdentity);
        }
        if (!panelPlayer.id().isEmpty()) {
            output.store("PanelPlayer", CasinoPlayerDisplay.CODEC, panelPlayer);
        }
        if (!payoutTarget.owner().isEmpty()) {
            output.store("PayoutTarget", fr.ixravio.casino.CasinoPayoutTarget.CODEC, payoutTarget);
        }
        if (!croupierSettings.equals(fr.ixravio.casino.CroupierSettings.EMPTY)) {
            output.store("Croupier", fr.ixravio.casino.CroupierSettings.CODEC, croupierSettings);
        }
        output.putBoolean("Locked", locked);
        output.putLong("SpinStart", spinStart);
        output.putLong("Seed", seed);
        output.putInt("Stage", stage);
        output.putInt("DisplayTicks", displayTicks);
        output.putInt("From", from);
        output.putInt("Stop", stop);
        // Pending payouts are written in order, so ejection resumes where it stopped.
        var list = output.list("Payouts", ItemStack.CODEC);
        for (ItemStack stack : payouts) {
            list.add(stack);
        }
        // Empty bet and display slots are skipped; load reads a missing key as an empty stack.
        for (int i = 0; i < SLOTS; i++) {
            ItemStack bet = bets.getItem(i);
            if (!bet.isEmpty()) {
                output.store("Bet" + i, ItemStack.CODEC, bet);
            }
            if (!displayedBets[i].isEmpty()) {
                output.store("DisplayBet" + i, ItemStack.CODEC, displayedBets[i]);
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get only what animation and display need: spin timing, segments, displayed
        // stakes and identity, without bets, payouts, lock or stage.
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        output.putLong("SpinStart", spinStart);
        output.putLong("Seed", seed);
        output.putInt("From", from);
        output.putInt("Stop", stop);
        for (int i = 0; i < SLOTS; i++) {
            if (!displayedBets[i].isEmpty()) {
                output.store("DisplayBet" + i, ItemStack.CODEC, displayedBets[i]);
            }
        }
        if (!croupierSettings.equals(fr.ixravio.casino.CroupierSettings.EMPTY)) {
            // Only the public view of the croupier settings leaves the server.
            output.store("Croupier", fr.ixravio.casino.CroupierSettings.CODEC, croupierSettings.publicView());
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
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the contents of getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
