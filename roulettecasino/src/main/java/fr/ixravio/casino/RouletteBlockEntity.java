/*
 * Runs a roulette table's server-side state. Stakes go into a nine-slot container. start, or the
 * seating group, picks a pocket, and beginSpin locks the table and plans the wheel animation. The
 * static tick then advances that animation, reveals the colour class, and ejects queued payouts
 * one stack at a time before unlocking. Solo play and RouletteGroup share the lock, frame, result
 * and display timer held here. loadAdditional and saveAdditional persist the full state, while
 * getUpdateTag sends clients only the spin plan, displayed stakes and panel data.
 */
package fr.ixravio.casino;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class RouletteBlockEntity extends BlockEntity implements MenuProvider, CasinoConfiguredMachine, CasinoPayoutMachine {
    private static final DustParticleOptions RED_CONFETTI = new DustParticleOptions(0xDF3B4B, 1.15F);
    private static final DustParticleOptions GOLD_CONFETTI = new DustParticleOptions(0xFFD168, 1.25F);
    private static final DustParticleOptions GREEN_CONFETTI = new DustParticleOptions(0x36D886, 1.15F);

    /**
     * Forwards every container change to the block entity's setChanged, so edited stakes are
     * marked for saving.
     */
    private final SimpleContainer bets = new SimpleContainer(9) {
        @Override public void setChanged() { super.setChanged(); RouletteBlockEntity.this.setChanged(); }
    };
    /**
     * Winnings queued at spin start and ejected one stack at a time after the wheel stops; they
     * are persisted, so unpaid stacks survive a reload.
     */
    private final List<ItemStack> payouts = new ArrayList<>();
    /**
     * Copies of the stakes accepted for the current spin, shown until displayTicks runs out; the
     * constructor fills it with ItemStack.EMPTY so no entry is null.
     */
    private final ItemStack[] displayedBets = new ItemStack[9];
    /**
     * Ticks left before the displayed stakes and the group display are cleared; zero means no
     * countdown is running.
     */
    private int displayTicks;
    /**
     * result holds the winning colour class 0 to 2, or -1 before any spin. stepsRemaining stays at
     * least 1 while the wheel turns and drops to 0 at the reveal, which moves tick into its payout
     * phase.
     */
    private int stepsRemaining, stepCooldown, frame, result = -1;
    /**
     * locked is true from beginSpin until every queued payout is ejected; broken is set once by
     * onTableBroken and is not cleared here.
     */
    private boolean locked, broken;
    // Seated group play on this table.
    private final RouletteGroup group = new RouletteGroup(this);
    private RouletteSpin.Plan spinPlan;
    /**
     * Game time the spin began, sent to clients together with the plan's initial frame and step
     * count.
     */
    private long spinStart;

    public RouletteBlockEntity(BlockPos pos, BlockState state) { super(RouletteMod.TABLE_ENTITY, pos, state); Arrays.fill(displayedBets, ItemStack.EMPTY); }
    RouletteGroup group() { return group; }
    public boolean isSpinning() { return locked; }
    public SimpleContainer bets() { return bets; }
    public ItemStack displayedBet(int slot) { return displayedBets[slot]; }
    public RouletteSpin.Plan plan() { return spinPlan; }
    public long spinStart() { return spinStart; }
    public int restingFrame() { return getBlockState().getValue(RouletteBlock.FRAME); }

    private CasinoMachineIdentity machineIdentity = CasinoMachineIdentity.EMPTY;
    private CasinoPayoutTarget payoutTarget = CasinoPayoutTarget.EMPTY;
    @Override public CasinoPayoutTarget payoutTarget() { return payoutTarget; }
    @Override public void payoutTarget(CasinoPayoutTarget target) { payoutTarget = target; setChanged(); }
    private CasinoPlayerDisplay panelPlayer = CasinoPlayerDisplay.EMPTY;
    @Override public CasinoPlayerDisplay panelPlayer() {
        // The stored player is only returned while at least one displayed stake exists, so the
        // panel empties together with the stake display.
        for (ItemStack stake : displayedBets) if (!stake.isEmpty()) return panelPlayer;
        return CasinoPlayerDisplay.EMPTY;
    }
    @Override public CasinoMachineIdentity machineIdentity() { return machineIdentity; }
    @Override public void machineIdentity(CasinoMachineIdentity value) { machineIdentity = value; }
    private CroupierSettings croupierSettings = CroupierSettings.EMPTY;
    @Override public CroupierSettings croupierSettings() { return croupierSettings; }
    @Override public void croupierSettings(CroupierSettings value) { croupierSettings = value; }

    @Override public Component getDisplayName() { return Component.translatable("block.roulettecasino.roulette_table"); }
    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // menuOpened is notified before the lock check, so it runs even when no menu is returned;
        // a null result opens no menu.
        if (player instanceof ServerPlayer server) CasinoSettings.menuOpened(server, id, this);
        if (locked || broken) return null;
        // While a group is seating, each player writes into their own stake container.
        SimpleContainer slots = group.enrolling() ? group.container(player.getUUID()) : bets;
        return new RouletteMenu(id, inventory, this, slots);
    }

    public void start(ServerPlayer initiator) { start(initiator, -1); }

    public void start(ServerPlayer initiator, int forced) {
        // Refuses while spinning, after the table broke, while a group is seating, or off the
        // server.
        if (locked || broken || group.enrolling() || !(level instanceof ServerLevel server)) return;
        if (!CasinoWagerRouting.mayUse(this, bets, initiator)) return;
        // Runs before the emptiness check, so that check sees the container as returnRejected
        // leaves it.
        CasinoSettings.returnRejected(this, bets, initiator);
        if (bets.isEmpty()) {
            if (initiator != null) initiator.sendOverlayMessage(Component.translatable("message.roulettecasino.no_bet"));
            return;
        }
        // SEVERAL is the value that triggers the "several" message: stakes sit on more than one colour
        // class.
        if (RouletteMenu.stakedColor(bets) == RouletteMenu.SEVERAL) {
            if (initiator != null) initiator.sendOverlayMessage(Component.translatable("gui.roulettecasino.roulette.several"));
            return;
        }
        int chance = CasinoSettings.chance(this);
        // A non-negative forced pocket wins outright, wrapped into 0..POCKETS-1 by floorMod. With
        // a non-negative chance, CasinoOdds picks a pocket for the staked colour; otherwise every
        // pocket is drawn uniformly.
        int roll = forced >= 0 ? Math.floorMod(forced, RouletteSpin.POCKETS)
                : chance >= 0 ? CasinoOdds.roulette(RouletteMenu.stakedColor(bets), chance, server.getRandom()::nextInt)
                : server.getRandom().nextInt(RouletteSpin.POCKETS);
        // A solo spin clears any finished group display first.
        group.clearDisplay();
        // initiator may be null; the payout target is only replaced for a real player, so
        // otherwise the previous target stays.
        panelPlayer = CasinoPlayerDisplay.of(initiator);
        if (initiator != null) payoutTarget = CasinoPayoutTarget.of(initiator);
        // beginSpin must run before the stake loop: it sets result, which the loop compares
        // against, and clears payouts, which would otherwise drop the winnings queued below.
        beginSpin(server, roll);
        // Display the accepted stake immediately; winning slots queue their
        // payout, which is paid after the animation resolves.
        for (int i = 0; i < 9; i++) {
            // removeItemNoUpdate skips per-slot change callbacks; rouletteChanged below marks and
            // syncs once.
            ItemStack stake = bets.removeItemNoUpdate(i);
            displayedBets[i] = stake.copy();
            // Slot i bets on class i % 3. Example: roll 0 gives result 2, so stakes in slots 2, 5
            // and 8 win with factor 36; roll 14 gives result 1, so slots 1, 4 and 7 win with
            // factor 2.
            if (!stake.isEmpty() && i % 3 == result)
                payouts.addAll(CasinoExchange.payout(stake, result == 2 ? 36 : 2, 1, 0, CasinoSettings.exchange(this, stake), false));
        }
        // Menus are closed after the stakes are taken so nobody edits the container mid-spin;
        // createMenu refuses new ones while locked.
        closeRouletteMenus(server);
        rouletteChanged(server);
    }

    // Pocket → colour class: 0 is class 2, even pockets 1, odd pockets 0.
    static int colorOf(int pocket) { return pocket == 0 ? 2 : (pocket & 1) == 0 ? 1 : 0; }

    // Shared by solo play and group seating: lock the table and schedule the
    // physical spin. Callers handle the payouts afterwards.
    void beginSpin(ServerLevel server, int roll) {
        result = colorOf(roll);
        locked = true;
        // The spin starts from the frame the wheel currently rests on, read from the block state.
        frame = server.getBlockState(worldPosition).getValue(RouletteBlock.FRAME);
        spinPlan = RouletteSpin.plan(frame, roll);
        spinStart = server.getGameTime();
        stepsRemaining = spinPlan.steps();
        stepCooldown = 0;
        displayTicks = 0;
        // The queue is cleared here, so callers must add payouts after this call.
        payouts.clear();
        server.playSound(null, worldPosition, RouletteMod.START, SoundSource.BLOCKS, 1F, 1F);
    }

    /**
     * Closes the menu of every player whose RouletteMenu is bound to this exact table instance.
     */
    void closeRouletteMenus(ServerLevel server) {
        for (ServerPlayer player : server.players()) {
            if (player.containerMenu instanceof RouletteMenu menu && menu.table() == this) player.closeContainer();
        }
    }

    /**
     * Resets only the solo presentation; the lock and spin state are untouched.
     */
    void clearSoloDisplay() {
        Arrays.fill(displayedBets, ItemStack.EMPTY);
        displayTicks = 0;
        payoutTarget = CasinoPayoutTarget.EMPTY;
        panelPlayer = CasinoPlayerDisplay.EMPTY;
    }

    void rouletteChanged(ServerLevel server) {
        setChanged();
        syncDisplay(server);
    }

    public static void tick(Level level, BlockPos pos, RouletteBlockEntity table) {
        if (!(level instanceof ServerLevel server)) return;
        CasinoSettings.identify(table);
        // Group ticking and the display countdown run every tick, even while locked, so the
        // display timer keeps counting during payouts.
        table.group.tick(server);
        // Counts down only when positive, and clears the solo and group displays on reaching 0.
        // Example: a solo reveal sets 20, so the stakes vanish 20 ticks later.
        if (table.displayTicks > 0 && --table.displayTicks == 0) {
            Arrays.fill(table.displayedBets, ItemStack.EMPTY);
            table.group.clearDisplay();
            table.setChanged();
            table.syncDisplay(server);
        }
        if (!table.locked) return;
        if (table.stepsRemaining > 0) {
            // Rebuild a missing plan from the current frame and remaining steps.
            if (table.spinPlan == null) {
                // Reached when a locked table loads without a usable saved plan: the frame is
                // wrapped into range and the steps are clamped to the same 1 to 73 bound that load
                // accepts.
                table.spinPlan = new RouletteSpin.Plan(Math.floorMod(table.frame, RouletteSpin.POCKETS), Math.clamp(table.stepsRemaining, 1, 73));
                table.spinStart = server.getGameTime();
                table.syncDisplay(server);
            }
            // A start later than the current game time, such as a loaded SpinStart, is reset to
            // now so elapsed never goes negative.
            if (server.getGameTime() < table.spinStart) { table.spinStart = server.getGameTime(); table.syncDisplay(server); }
            double elapsed = server.getGameTime() - table.spinStart;
            double before = table.spinPlan.phase(elapsed - 1), current = table.spinPlan.phase(elapsed);
            // Kept at least 1 so this branch continues until the result tick. Example: initial 5,
            // steps 40 and phase 30.2 give ceil(14.8) = 15.
            table.stepsRemaining = Math.max(1, (int) Math.ceil(table.spinPlan.initial() + table.spinPlan.steps() - current));
            // A tick sound plays each time the phase crosses a multiple of one third. Its pitch
            // rises with speed, from 0.8 at speed 0 up to a cap of 1.25 once speed reaches 1.125.
            if ((int) Math.floor(before * 3) != (int) Math.floor(current * 3))
                server.playSound(null, pos, RouletteMod.TICK, SoundSource.BLOCKS, 0.44F, (float) (0.8 + Math.min(0.45, table.spinPlan.speed(elapsed) * 0.4)));
            table.setChanged();
            if (elapsed >= table.spinPlan.resultTick()) {
                // Zero sends later ticks to the payout branch.
                table.stepsRemaining = 0;
                table.frame = table.spinPlan.finalFrame();
                table.setFrame(server, table.frame);
                table.group.reveal(server, table.result);
                // Group results stay visible for 70 ticks, solo results for 20.
                table.displayTicks = table.group.active() ? 70 : 20;
                // A win is either a group win or any queued solo payout.
                boolean won = table.group.won() || !table.payouts.isEmpty();
                if (won) table.celebrate(server);
                server.playSound(null, pos, won ? RouletteMod.WIN : RouletteMod.LOSE, SoundSource.BLOCKS, won ? 1.2F : 0.95F, 1F);
                table.setChanged(); table.syncDisplay(server);
            }
        } else if (!table.payouts.isEmpty()) {
            // Once the wheel has stopped, pay out one stack every three ticks.
            if (server.getGameTime() % 3L == 0L) {
                // Stacks leave in the order they were queued.
                ItemStack stack = table.payouts.removeFirst();
                table.eject(server, stack);
                server.playSound(null, pos, RouletteMod.PAYOUT, SoundSource.BLOCKS, 0.43F, 0.95F + server.getRandom().nextFloat() * 0.2F);
                table.setChanged();
            }
        } else {
            // Reached only when the wheel has stopped and the queue is empty; the payout target is
            // reset after its last use by eject.
            table.locked = false;
            table.payoutTarget = CasinoPayoutTarget.EMPTY;
            table.setChanged();
        }
    }

    private void syncDisplay(ServerLevel server) {
        // Marks the position so the server resends the block and, through getUpdatePacket, this
        // entity's update tag to tracking clients.
        server.getChunkSource().blockChanged(worldPosition);
    }

    private void celebrate(ServerLevel server) {
        // Offsetting x and z by one reaches the corner shared by the four table blocks that
        // setFrame updates.
        double x = worldPosition.getX() + 1, y = worldPosition.getY() + 1.1, z = worldPosition.getZ() + 1;
        server.sendParticles(RED_CONFETTI, x, y, z, 18, 0.52, 0.16, 0.52, 0.18);
        server.sendParticles(GOLD_CONFETTI, x, y, z, 18, 0.52, 0.16, 0.52, 0.18);
        server.sendParticles(GREEN_CONFETTI, x, y, z, 18, 0.52, 0.16, 0.52, 0.18);
        server.sendParticles(ParticleTypes.FIREWORK, x, y, z, 20, 0.42, 0.2, 0.42, 0.2);
    }

    private void setFrame(ServerLevel server, int next) {
        for (int i = 0; i < 4; i++) {
            // i maps to the offsets (0,0), (1,0), (0,1), (1,1) on x and z. UPDATE_CLIENTS sends the change
            // to clients without neighbour updates.
            BlockPos p = worldPosition.offset(i & 1, 0, i >> 1); BlockState old = server.getBlockState(p);
            // Only blocks that are still table blocks with a different frame are rewritten.
            if (old.is(RouletteMod.TABLE) && old.getValue(RouletteBlock.FRAME) != next) server.setBlock(p, old.setValue(RouletteBlock.FRAME, next), Block.UPDATE_CLIENTS);
        }
    }

    private void eject(ServerLevel server, ItemStack stack) {
        double x = worldPosition.getX() + 1.0, y = worldPosition.getY() + 1.0, z = worldPosition.getZ() + 1.0;
        ItemEntity item = new ItemEntity(server, x, y, z, stack);
        // Random horizontal direction at speed 0.2 with an upward push of 0.3; payoutTarget.aim
        // then receives the item before it is added to the world.
        double angle = server.getRandom().nextDouble() * Math.PI * 2.0;
        item.setDeltaMovement(Math.cos(angle) * 0.2, 0.3, Math.sin(angle) * 0.2); payoutTarget.aim(server, item); server.addFreshEntity(item);
    }

    public void onTableBroken() {
        // The broken flag makes repeated calls return at once. It is set before the level check,
        // so start and createMenu refuse even when no cleanup follows.
        if (broken) return; broken = true;
        if (!(level instanceof ServerLevel server)) return;
        closeRouletteMenus(server);
        // Group seats and drafts are settled first; queued payouts and unspent stakes are then
        // dropped at the table centre.
        group.release(server);
        group.flushDrafts(server);
        for (ItemStack stack : payouts) eject(server, stack);
        payouts.clear();
        Arrays.fill(displayedBets, ItemStack.EMPTY);
        displayTicks = 0;
        for (int i = 0; i < 9; i++) {
            ItemStack stake = bets.removeItemNoUpdate(i);
            if (!stake.isEmpty()) eject(server, stake);
        }
        // Unlocks even mid-spin, while broken keeps start and createMenu refusing.
        locked = false;
        setChanged();
    }

    @Override protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Every key has a default, so data saved without the optional fields loads with empty
        // identity, target and settings.
        machineIdentity = input.read("MachineIdentity", CasinoMachineIdentity.CODEC).orElse(CasinoMachineIdentity.EMPTY);
        panelPlayer = input.read("PanelPlayer", CasinoPlayerDisplay.CODEC).orElse(CasinoPlayerDisplay.EMPTY);
        payoutTarget = input.read("PayoutTarget", CasinoPayoutTarget.CODEC).orElse(CasinoPayoutTarget.EMPTY);
        croupierSettings = input.read("Croupier", CroupierSettings.CODEC).orElse(CroupierSettings.EMPTY);
        group.load(input);
        stepsRemaining = input.getIntOr("StepsRemaining", 0); stepCooldown = input.getIntOr("StepCooldown", 0); frame = input.getIntOr("Frame", 0);
        result = input.getIntOr("Result", -1); locked = input.getBooleanOr("Locked", false); displayTicks = input.getIntOr("DisplayTicks", 0);
        // Only a plan within valid bounds is restored.
        int initial = input.getIntOr("SpinInitial", -1), spinSteps = input.getIntOr("SpinSteps", 0);
        spinPlan = initial >= 0 && initial < RouletteSpin.POCKETS && spinSteps >= 1 && spinSteps <= 73 ? new RouletteSpin.Plan(initial, spinSteps) : null;
        spinStart = input.getLongOr("SpinStart", 0L);
        // Payouts are rebuilt in saved order, so the ejection order survives reloads.
        payouts.clear(); for (ItemStack stack : input.listOrEmpty("Payouts", ItemStack.CODEC)) payouts.add(stack);
        for (int i = 0; i < 9; i++) {
            bets.setItem(i, input.read("Bet" + i, ItemStack.CODEC).orElse(ItemStack.EMPTY));
            displayedBets[i] = input.read("DisplayBet" + i, ItemStack.CODEC).orElse(ItemStack.EMPTY);
        }
    }

    @Override protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Optional values are only written when non-empty; loadAdditional restores the EMPTY
        // defaults for absent keys.
        if (machineIdentity.number() > 0) output.store("MachineIdentity", CasinoMachineIdentity.CODEC, machineIdentity);
        if (!panelPlayer.id().isEmpty()) output.store("PanelPlayer", CasinoPlayerDisplay.CODEC, panelPlayer);
        if (!payoutTarget.owner().isEmpty()) output.store("PayoutTarget", CasinoPayoutTarget.CODEC, payoutTarget);
        if (!croupierSettings.equals(CroupierSettings.EMPTY)) output.store("Croupier", CroupierSettings.CODEC, croupierSettings);
        group.save(output);
        output.putInt("StepsRemaining", stepsRemaining); output.putInt("StepCooldown", stepCooldown); output.putInt("Frame", frame);
        output.putInt("Result", result); output.putBoolean("Locked", locked); output.putInt("DisplayTicks", displayTicks);
        // Without a plan no spin keys are stored; load then yields a null plan, which tick
        // rebuilds if the table is still locked with steps left.
        if (spinPlan != null) { output.putInt("SpinInitial", spinPlan.initial()); output.putInt("SpinSteps", spinPlan.steps()); output.putLong("SpinStart", spinStart); }
        ValueOutput.TypedOutputList<ItemStack> list = output.list("Payouts", ItemStack.CODEC); for (ItemStack stack : payouts) list.add(stack);
        for (int i = 0; i < 9; i++) {
            ItemStack bet = bets.getItem(i);
            if (!bet.isEmpty()) output.store("Bet" + i, ItemStack.CODEC, bet);
            if (!displayedBets[i].isEmpty()) output.store("DisplayBet" + i, ItemStack.CODEC, displayedBets[i]);
        }
    }

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // DISCARDING drops any encoding problems instead of reporting them.
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        group.sync(output);
        if (spinPlan != null) { output.putInt("SpinInitial", spinPlan.initial()); output.putInt("SpinSteps", spinPlan.steps()); output.putLong("SpinStart", spinStart); }
        // Clients only get display data; croupier settings are sent as their public view.
        for (int i = 0; i < 9; i++) if (!displayedBets[i].isEmpty()) output.store("DisplayBet" + i, ItemStack.CODEC, displayedBets[i]);
        if (!croupierSettings.equals(CroupierSettings.EMPTY)) output.store("Croupier", CroupierSettings.CODEC, croupierSettings.publicView());
        if (machineIdentity.number() > 0) output.store("MachineIdentity", CasinoMachineIdentity.CODEC, machineIdentity);
        if (!panelPlayer.id().isEmpty()) output.store("PanelPlayer", CasinoPlayerDisplay.CODEC, panelPlayer);
        // Bets, payouts, the payout target and the step counters are left out of this tag.
        return output.buildResult();
    }

    /**
     * Packet built from getUpdateTag and sent when syncDisplay marks the position.
     */
    @Override public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    /**
     * Runs the broken-table cleanup before the block is removed, then drops the table from
     * CasinoSettings.
     */
    @Override public void preRemoveSideEffects(BlockPos pos, BlockState state) { onTableBroken(); CasinoSettings.forget(this); super.preRemoveSideEffects(pos, state); }
}
