/*
 * Runs a single-stake slot machine on the server: start() checks and takes the bet, fixes the reel
 * stops and the payout before anything is shown, then locks the machine. The static tick() replays
 * a spin plan built from the previous stops, the new stops and a seed. It fires sound cues,
 * announces the result, ejects the prepared payouts one by one from the mouth, and unlocks once
 * they are gone and the plan's ready tick has passed. Spin state, pending payouts and stakes are
 * saved, so a spin resumes after a reload. The update tag carries spinStart, seed, from and stops
 * so plan() can rebuild the same script on a client copy. Breaking the block ejects every held
 * item.
 */
package fr.ixravio.casino;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

/** Slot machine: a spin sequencer, a payout conveyor and a bets panel on the block. */
public final class SlotMachineBlockEntity extends BlockEntity implements MenuProvider, CasinoConfiguredMachine, CasinoPayoutMachine {
  /**
   * Size of both the bets container and displayedBets; every per-slot loop below runs over exactly
   * this many entries.
   */
  public static final int SLOTS = 1;
  /**
   * Saves may hold Bet keys up to index LEGACY_SLOTS - 1; the keys from index SLOTS upward are
   * read into legacyStakes rather than into the container.
   */
  private static final int LEGACY_SLOTS = 3;
  /**
   * Ticks loaded into displayTicks when the result shows; tick() counts them down and empties the
   * panel when they reach zero.
   */
  private static final int PANEL_AFTER_RESULT = 70;

  /**
   * Points in the machine's local frame, passed to world(), which turns them into world space
   * through SlotMachineLayout.toBlock and the block's facing.
   */
  private static final double MOUTH_X = 8.0;
  private static final double MOUTH_Y = 7.0 - 0.5; // lip 0.5 under the slot's Y
  private static final double MOUTH_Z = 16.5;
  private static final double WINDOW_Y = 25.75;
  /**
   * 16.5 - 2.0 = 14.5, so sounds at the window sit two units behind the mouth plane.
   */
  private static final double WINDOW_Z = MOUTH_Z - 2.0;

  /**
   * Dust colours are packed RGB ints, and the float is the particle scale; burst() sends all three
   * colours in equal counts.
   */
  private static final DustParticleOptions GOLD_CONFETTI =
      new DustParticleOptions(0xFFD168, 1.25f);
  private static final DustParticleOptions RED_CONFETTI =
      new DustParticleOptions(0xDF3B4B, 1.15f);
  private static final DustParticleOptions GREEN_CONFETTI =
      new DustParticleOptions(0x36D886, 1.15f);
  private static final ItemParticleOption COIN =
      new ItemParticleOption(ParticleTypes.ITEM, Items.GOLD_NUGGET);

  /**
   * Forwarding setChanged makes any edit through the menu mark the block entity dirty, so the
   * stake is saved.
   */
  private final SimpleContainer bets = new SimpleContainer(SLOTS) {
    @Override public void setChanged() { super.setChanged(); SlotMachineBlockEntity.this.setChanged(); }
  };
  /** The betting panel: copies of the accepted bets, shown on the block until
   *  the panel countdown after the result runs out. */
  private final ItemStack[] displayedBets = new ItemStack[SLOTS];
  /**
   * Prepared in full by start() and drained from the front by tick(); saved as "Payouts" so a
   * reload mid-payout resumes where it stopped.
   */
  private final List<ItemStack> payouts = new ArrayList<>();
  /** Stakes read from old bet slots beyond SLOTS: ejected on the next tick and
   *  persisted until then so a break/save cannot void them. */
  private final List<ItemStack> legacyStakes = new ArrayList<>();

  /**
   * Set by start() and cleared by tick() or onBroken(); while true, start() returns at once and
   * createMenu() opens nothing.
   */
  private boolean locked;
  /**
   * Makes onBroken() run once; nothing in this class sets it back to false.
   */
  private boolean broken;
  /** Game-clock tick the spin started; -1 = idle. Survives save/reload. */
  private long spinStart = -1L;
  /**
   * Stops of the previous spin, where the reels start from; start() moves the old stops array
   * here.
   */
  private int[] from = new int[SlotMachineGame.REELS];
  private int[] stops = new int[SlotMachineGame.REELS];
  /**
   * Drawn fresh for each spin and fed to SlotMachineSpin.plan together with from and stops.
   */
  private long seed;
  private int stage; // 0 spinning, 1 result shown
  private int displayTicks; // countdown until the bets panel clears
  private int cueIndex = -1; // lazily positioned at the current tick on first use

  private SlotMachineSpin.Plan plan; // cached, rebuilt after a load

  /**
   * Exposes the current stops to the menu, indexes 0 to REELS - 1; writes from the menu side are
   * ignored.
   */
  private final ContainerData faceData = new ContainerData() {
    @Override public int get(int index) { return stops[index]; }
    @Override public void set(int index, int value) { }
    @Override public int getCount() { return SlotMachineGame.REELS; }
  };

  public SlotMachineBlockEntity(BlockPos pos, BlockState state) {
    super(RouletteMod.SLOT_ENTITY, pos, state);
    // Array slots start as null, but panelPlayer(), saveAdditional and getUpdateTag all call
    // isEmpty() on every entry.
    Arrays.fill(displayedBets, ItemStack.EMPTY);
  }

  // =================== accessors for renderer + menu ===================

  public boolean isSpinning() { return locked; }
  public SimpleContainer bets() { return bets; }
  public ItemStack displayedBet(int slot) { return displayedBets[slot]; }

  public long spinStart() { return spinStart; }
  /**
   * Clones keep callers from changing the live arrays that the cached plan is compared against.
   */
  public int[] stops() { return stops.clone(); }
  public int[] from() { return from.clone(); }

  /** The spin script, rebuilt lazily for client copies (the script is never
   *  synced, it is a pure function of the synced seed+stops). */
  public SlotMachineSpin.Plan plan() {
    // With no spin start there is no plan; tick() treats that null as an idle machine and unlocks
    // it.
    if (spinStart < 0) return null;
    // Rebuilds whenever seed, stops or from differ from the cached plan, so a client copy picks up
    // each synced spin without an explicit reset.
    if (plan == null || plan.seed() != seed
        || !Arrays.equals(plan.stops(), stops) || !Arrays.equals(plan.from(), from)) {
      plan = SlotMachineSpin.plan(from, stops, seed);
    }
    return plan;
  }

  private CasinoMachineIdentity machineIdentity = CasinoMachineIdentity.EMPTY;
  private CasinoPayoutTarget payoutTarget = CasinoPayoutTarget.EMPTY;
  @Override public CasinoPayoutTarget payoutTarget() { return payoutTarget; }
  @Override public void payoutTarget(CasinoPayoutTarget t) { payoutTarget = t; setChanged(); }
  private CasinoPlayerDisplay panelPlayer = CasinoPlayerDisplay.EMPTY;
  /**
   * The player shown stays tied to the panel: once every displayed bet is empty, no player is
   * reported, even though the field still holds one.
   */
  @Override public CasinoPlayerDisplay panelPlayer() {
    for (ItemStack stake : displayedBets) {
      if (!stake.isEmpty()) return panelPlayer;
    }
    return CasinoPlayerDisplay.EMPTY;
  }
  @Override public CasinoMachineIdentity machineIdentity() { return machineIdentity; }
  @Override public void machineIdentity(CasinoMachineIdentity value) { machineIdentity = value; }
  private CroupierSettings croupierSettings = CroupierSettings.EMPTY;
  @Override public CroupierSettings croupierSettings() { return croupierSettings; }
  @Override public void croupierSettings(CroupierSettings value) { croupierSettings = value; }

  @Override public Component getDisplayName() {
    return Component.translatable("block.roulettecasino.slot_machine");
  }

  @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
    // CasinoSettings is told about the open before the lock check; while a spin runs, null is
    // returned and no menu opens.
    if (player instanceof ServerPlayer serverPlayer) CasinoSettings.menuOpened(serverPlayer, id, this);
    return locked ? null : new SlotMachineMenu(id, inventory, this, bets, faceData);
  }

  // =================== game ===================

  /** Spin without forced stops. */
  public void start(ServerPlayer initiator) {
    start(initiator, null);
  }

  /**
   * forced holds one stop per reel and needs at least REELS entries; each is wrapped with
   * floorMod, so -1 becomes FACES - 1.
   */
  public void start(ServerPlayer initiator, int[] forced) {
    // A no-op on the client or during a spin.
    if (locked || !(level instanceof ServerLevel server)) return;
    if (!CasinoWagerRouting.mayUse(this, bets, initiator)) return;
    // Rejected stakes go back before the emptiness check, so a bet made only of rejected items
    // ends as "no bet".
    CasinoSettings.returnRejected(this, bets, initiator);
    // initiator may be null, as when started without a player; then no message is sent.
    if (bets.isEmpty()) {
      if (initiator != null) {
        initiator.sendOverlayMessage(Component.translatable("message.roulettecasino.slot_machine.no_bet"));
      }
      return;
    }

    int chance = CasinoSettings.chance(this);
    int[] next = new int[SlotMachineGame.REELS];
    // Forced stops win over the odds setting. With no forced stops, a chance of 0 or more uses
    // CasinoOdds, and a negative chance gives each reel a uniform roll.
    if (forced == null && chance >= 0) {
      next = CasinoOdds.slots(chance, server.getRandom()::nextInt);
    } else {
      for (int k = 0; k < SlotMachineGame.REELS; k++) {
        next[k] = forced != null ? Math.floorMod(forced[k], SlotMachineGame.FACES) : server.getRandom().nextInt(SlotMachineGame.FACES);
      }
    }
    // The old stops array becomes from and stops gets the fresh array, so no copy is needed and
    // the two never share storage.
    from = stops;
    stops = next;
    seed = server.getRandom().nextLong();
    // Clearing the cache together with the new seed makes the next plan() build the script for
    // this spin.
    plan = null;
    spinStart = server.getGameTime();
    stage = 0;
    cueIndex = 0; // 0 on first tick -> every cue of the fresh plan fires
    displayTicks = 0;
    panelPlayer = CasinoPlayerDisplay.of(initiator);
    // A null initiator keeps the previous payout target.
    if (initiator != null) payoutTarget = CasinoPayoutTarget.of(initiator);
    locked = true;

    // Evaluate the result, take the stakes and prepare the exact payout
    // conveyor up front. The panel mirrors the accepted stakes.
    payouts.clear();
    // The outcome is decided here, before any reel is shown turning; the plan only acts it out.
    int multiplier = SlotMachineGame.evaluate(stops).multiplier();
    for (int i = 0; i < SLOTS; i++) {
      // The stake is always taken. With a zero multiplier nothing is queued, so the stake is lost;
      // otherwise CasinoExchange turns it into the payout stacks.
      ItemStack stake = bets.removeItemNoUpdate(i); // no update cascade
      displayedBets[i] = stake.copy();
      if (!stake.isEmpty() && multiplier != 0) {
        payouts.addAll(CasinoExchange.payout(stake, multiplier, 1, 0,
            CasinoSettings.exchange(this, stake), false));
      }
    }
    // Closes open bet menus so nobody holds the slot during the spin; setChanged and sync then
    // save and publish the new state.
    closeMenus(server);
    setChanged();
    sync(server);
  }

  private void closeMenus(ServerLevel server) {
    for (ServerPlayer player : server.players()) {
      if (player.containerMenu instanceof SlotMachineMenu menu && menu.machine() == this) {
        player.closeContainer();
      }
    }
  }

  /**
   * Server-only driver; each call handles legacy stakes, the panel countdown, then the spin script
   * for the current elapsed tick.
   */
  public static void tick(Level world, BlockPos pos, SlotMachineBlockEntity machine) {
    if (!(world instanceof ServerLevel server)) return;
    CasinoSettings.identify(machine);

    // Stakes read from legacy slots are thrown out on the first server tick after a load.
    if (!machine.legacyStakes.isEmpty()) {
      for (ItemStack stake : machine.legacyStakes) machine.eject(server, stake);
      machine.legacyStakes.clear();
      machine.setChanged();
    }

    // Clear the bets panel once its countdown runs out.
    if (machine.displayTicks > 0 && --machine.displayTicks == 0) {
      Arrays.fill(machine.displayedBets, ItemStack.EMPTY);
      machine.setChanged();
      machine.sync(server);
    }
    if (!machine.locked) return;

    SlotMachineSpin.Plan plan = machine.plan();
    // Locked but without a start tick, for example from a saved state; the machine is simply
    // unlocked.
    if (plan == null) {
      machine.locked = false;
      machine.setChanged();
      return;
    }
    long elapsed = server.getGameTime() - machine.spinStart;
    if (elapsed < 0) { // world time went backwards (reset / restored save)
      // Restarting the clock replays the script from tick 0, and the new start is pushed to
      // clients.
      machine.spinStart = server.getGameTime();
      elapsed = 0L;
      machine.setChanged();
      machine.sync(server);
    }

    machine.cues(server, plan, elapsed);
    machine.teaseSparks(server, plan, elapsed);

    // ---- result: announce + burst ----
    if (machine.stage < 1 && elapsed >= plan.resultTick()) {
      machine.stage = 1;
      // The mirrored stakes stay on the panel for 3.5 s after the result.
      machine.displayTicks = PANEL_AFTER_RESULT;
      // The fanfare plays only within 10 ticks of the result tick; with resultTick 100 and a first
      // tick after load at 115, it is skipped.
      if (elapsed - plan.resultTick() <= 10L) machine.announce(server, plan);
      machine.setChanged();
    }
    // Runs every tick after the result; afterburst picks its own ticks from sinceResult.
    if (machine.stage >= 1) machine.afterburst(server, plan, elapsed - plan.resultTick());

    // ---- payout rolling out of the mouth (a beat after the burst) ----
    if (machine.stage >= 1 && elapsed >= plan.resultTick() + 12 && !machine.payouts.isEmpty()) {
      // More than 48 stacks go out every tick, 17 to 48 every second tick, and 16 or fewer every
      // third tick. The interval is recomputed as the list shrinks, so 50 stacks start at one per
      // tick and then slow down.
      int interval = machine.payouts.size() > 48 ? 1 : machine.payouts.size() > 16 ? 2 : 3;
      // Keyed to absolute game time, so the first ejection may wait up to interval - 1 ticks.
      if (server.getGameTime() % interval == 0) {
        machine.eject(server, machine.payouts.removeFirst());
        double[] mouth = machine.world(MOUTH_X, MOUTH_Y, MOUTH_Z);
        // At one stack per tick the sound plays only on even ticks, halving the sound rate.
        if (interval > 1 || server.getGameTime() % 2 == 0) {
          server.playSound(null, mouth[0], mouth[1], mouth[2], RouletteMod.SLOT_PAYOUT,
              SoundSource.BLOCKS, 0.5f, 0.9f + server.getRandom().nextFloat() * 0.25f);
        }
        machine.setChanged();
      }
    } else if (machine.stage >= 1 && machine.payouts.isEmpty() && elapsed >= plan.readyTick()) {
      machine.locked = false;
      machine.payoutTarget = CasinoPayoutTarget.EMPTY;
      machine.setChanged();
    }
  }

  /** Local point -> world position through the machine's facing. */
  private double[] world(double x, double y, double z) {
    Direction facing = getBlockState().getValue(SlotMachineBlock.FACING);
    // toBlock returns an offset from the block origin, which is added to the block position below.
    double[] local = SlotMachineLayout.toBlock(x, y, z, facing.get2DDataValue());
    return new double[] {worldPosition.getX() + local[0], worldPosition.getY() + local[1],
        worldPosition.getZ() + local[2]};
  }

  private void sound(ServerLevel server, SoundEvent event,
      double x, double y, double z, float volume, float pitch) {
    double[] p = world(x, y, z);
    // A null player sends the sound to every nearby listener.
    server.playSound(null, p[0], p[1], p[2], event, SoundSource.BLOCKS, volume, pitch);
  }

  /** The authored cue timeline: every sound of the chain, exactly on its tick. */
  private void cues(ServerLevel server, SlotMachineSpin.Plan plan, long elapsed) {
    List<SlotMachineSpin.Cue> cues = plan.cues();
    if (cueIndex < 0) {
      // First tick after a load: skip cues already in the past, but keep the
      // ones from the previous tick.
      cueIndex = 0;
      while (cueIndex < cues.size() && cues.get(cueIndex).tick() < elapsed - 1) cueIndex++;
    }
    // Fires every cue up to elapsed in one pass, so a late tick catches up rather than losing
    // cues.
    while (cueIndex < cues.size() && cues.get(cueIndex).tick() <= elapsed) {
      SlotMachineSpin.Cue cue = cues.get(cueIndex++);
      // Reel cues sound 2.5 units right of their drum's X; cues with no reel (negative index) use
      // the mouth's X.
      double drumX = cue.reel() >= 0 ? SlotMachineRenderGeometry.DRUM_X0[cue.reel()] + 2.5 : MOUTH_X;
      switch (cue.sound()) {
        case LEVER -> sound(server, RouletteMod.SLOT_LEVER, 20.6, 10.0,
            12.0, cue.volume(), cue.pitch());
        case WHIRR -> sound(server, RouletteMod.SLOT_WHIRR, MOUTH_X, WINDOW_Y, WINDOW_Z,
            cue.volume(), cue.pitch());
        case CLICK -> sound(server, RouletteMod.SLOT_CLICK, drumX, WINDOW_Y, WINDOW_Z,
            cue.volume(), cue.pitch());
        case STOP -> {
          sound(server, RouletteMod.SLOT_STOP, drumX, WINDOW_Y, WINDOW_Z, cue.volume(), cue.pitch());
          // tiny spark at the stopping reel's face
          double[] p = world(drumX, WINDOW_Y, MOUTH_Z - 1.0);
          server.sendParticles(ParticleTypes.CRIT, p[0], p[1], p[2], 5, 0.12, 0.1, 0.04, 0.12);
        }
        // Any other cue sound produces nothing here.
        default -> { }
      }
    }
  }

  /** Sparks on the face while the teased last reel crawls (near miss). */
  private void teaseSparks(ServerLevel server, SlotMachineSpin.Plan plan, long elapsed) {
    // Only plans marked as a tease, and only on every third tick.
    if (!plan.tease() || elapsed % 3 != 0) return;
    double speed = plan.speed(2, elapsed);
    // Sparks only while reel index 2 moves at a speed strictly between 0 and 0.55.
    if (speed <= 0 || speed >= 0.55) return; // only while it truly crawls
    double[] p = world(MOUTH_X, WINDOW_Y, MOUTH_Z - 1.0);
    server.sendParticles(ParticleTypes.END_ROD, p[0], p[1], p[2], 3, 0.38, 0.22, 0.04, 0.02);
  }

  /** The result announcement: sound for the result kind plus the first effects. */
  private void announce(ServerLevel server, SlotMachineSpin.Plan plan) {
    // Each result kind has its sound and first effects; any kind not listed falls to the losing
    // branch.
    switch (plan.result().kind()) {
      case JACKPOT -> {
        sound(server, RouletteMod.SLOT_JACKPOT, MOUTH_X, WINDOW_Y, WINDOW_Z, 1.5f, 1.0f);
        burst(server, 1.0, true);
      }
      case BIG -> {
        sound(server, RouletteMod.SLOT_WIN, MOUTH_X, WINDOW_Y, WINDOW_Z, 1.3f, 1.0f);
        burst(server, 0.8, false);
      }
      case WIN -> {
        sound(server, RouletteMod.SLOT_WIN, MOUTH_X, WINDOW_Y, WINDOW_Z, 1.05f, 1.0f);
        burst(server, 0.5, false);
      }
      case PUSH -> {
        sound(server, RouletteMod.SLOT_PUSH, MOUTH_X, WINDOW_Y, WINDOW_Z, 0.9f, 1.0f);
        double[] p = world(MOUTH_X, 7.5, MOUTH_Z + 0.5);
        server.sendParticles(ParticleTypes.END_ROD, p[0], p[1], p[2], 8, 0.25, 0.1, 0.1, 0.03);
      }
      default -> {
        sound(server, RouletteMod.SLOT_LOSE, MOUTH_X, WINDOW_Y, WINDOW_Z, 0.95f, 1.0f);
        // head lamp dies with the sigh: a faint smoke curl
        double[] lamp = world(MOUTH_X, 39.5, 7.5);
        server.sendParticles(ParticleTypes.SMOKE, lamp[0], lamp[1], lamp[2], 6, 0.12, 0.05, 0.12, 0.01);
        // mechanical disappointment: a couple of crackling sparks on the face
        double[] p = world(MOUTH_X, WINDOW_Y, MOUTH_Z - 1.0);
        server.sendParticles(ParticleTypes.ELECTRIC_SPARK, p[0], p[1], p[2], 6, 0.4, 0.2, 0.05, 0.1);
      }
    }
  }

  /** Bigger wins keep bursting confetti after the result. */
  private void afterburst(ServerLevel server, SlotMachineSpin.Plan plan, long sinceResult) {
    SlotMachineGame.Kind kind = plan.result().kind();
    if (kind == SlotMachineGame.Kind.JACKPOT) {
      // Jackpot: bursts at 5, 10 … 35 ticks after the result, strength 0.8 - 0.1 × (sinceResult /
      // 5 - 1), so 0.8 at 5, 0.5 at 20 and 0.2 at 35.
      if (sinceResult >= 5 && sinceResult <= 35 && sinceResult % 5 == 0) {
        burst(server, 0.8 - 0.1 * (sinceResult / 5 - 1), false);
      }
    } else if (kind == SlotMachineGame.Kind.BIG) {
      // Exact tick matches, so each extra burst fires once; afterburst runs once per tick.
      if (sinceResult == 7 || sinceResult == 14) burst(server, 0.5, false);
    } else if (kind == SlotMachineGame.Kind.WIN && sinceResult == 8) {
      burst(server, 0.35, false);
    }
  }

  /** One coordinated celebration: coins from the mouth, confetti from the
   *  face, and fireworks from the head lamp. */
  private void burst(ServerLevel server, double strength, boolean jackpot) {
    double[] mouth = world(MOUTH_X, MOUTH_Y + 1.5, MOUTH_Z + 1.0);
    server.sendParticles(COIN, mouth[0], mouth[1], mouth[2], (int) Math.round(26 * strength),
        0.22, 0.10, 0.12, 0.20);
    double[] face = world(MOUTH_X, WINDOW_Y + 3.0, MOUTH_Z - 0.5);
    // Counts scale with strength: 0.5 gives round(13.0) = 13 particles of each confetti colour.
    int n = (int) Math.round(26 * strength);
    server.sendParticles(GOLD_CONFETTI, face[0], face[1], face[2], n, 0.55, 0.45, 0.25, 0.16);
    server.sendParticles(RED_CONFETTI, face[0], face[1], face[2], n, 0.55, 0.45, 0.25, 0.16);
    server.sendParticles(GREEN_CONFETTI, face[0], face[1], face[2], n, 0.55, 0.45, 0.25, 0.16);
    double[] lamp = world(MOUTH_X, 40.0, 7.5);
    server.sendParticles(ParticleTypes.FIREWORK, lamp[0], lamp[1], lamp[2],
        (int) Math.round(22 * strength), 0.25, 0.20, 0.25, 0.22);
    server.sendParticles(ParticleTypes.END_ROD, lamp[0], lamp[1], lamp[2],
        (int) Math.round(14 * strength), 0.25, 0.20, 0.25, 0.16);
    // Only the announcement of a jackpot passes true; afterburst bursts never add these effects.
    if (jackpot) {
      server.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, face[0], face[1], face[2],
          36, 0.5, 0.5, 0.3, 0.35);
      server.sendParticles(COIN, lamp[0], lamp[1] - 0.3, lamp[2], 30, 0.3, 0.1, 0.3, 0.28);
    }
  }

  /** Throws a stack out of the mouth, aimed at the payout target. */
  private void eject(ServerLevel server, ItemStack stack) {
    Direction facing = getBlockState().getValue(SlotMachineBlock.FACING);
    double[] mouth = world(MOUTH_X, MOUTH_Y + 0.5, MOUTH_Z + 0.5);
    // Forward throw of 0.18 along the facing step, 0.22 upward, and a jitter in [-0.08, 0.08)
    // added through the swapped step components.
    int[] step = SlotMachineLayout.facingStep(facing.get2DDataValue());
    RandomSource random = server.getRandom();
    double side = (random.nextDouble() - 0.5) * 0.16;
    ItemEntity item = new ItemEntity(server, mouth[0], mouth[1], mouth[2], stack);
    item.setDeltaMovement(step[0] * 0.18 + step[1] * side, 0.22,
        step[1] * 0.18 + step[0] * side);
    // The target gets the entity after its velocity is set and before it spawns.
    payoutTarget.aim(server, item);
    server.addFreshEntity(item);
  }

  /** The machine is gone: unlock immediately, eject every live item - pending
   *  payouts, legacy stakes and the stakes in the bet slots - and clear the panel. */
  public void onBroken() {
    if (broken) return;
    broken = true;
    // broken is set before the side check, so a client copy is also marked and never runs the
    // ejection.
    if (!(level instanceof ServerLevel server)) return;
    // Menus close first so no open screen still holds the bet slot while the items are thrown out.
    closeMenus(server);
    for (ItemStack stack : payouts) eject(server, stack);
    payouts.clear();
    for (ItemStack stack : legacyStakes) eject(server, stack);
    legacyStakes.clear();
    Arrays.fill(displayedBets, ItemStack.EMPTY);
    displayTicks = 0;
    for (int i = 0; i < SLOTS; i++) {
      ItemStack stake = bets.removeItemNoUpdate(i);
      if (!stake.isEmpty()) eject(server, stake);
    }
    // Unlocks at once; spinStart and stage are left as they are.
    locked = false;
    setChanged();
  }

  @Override
  public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    // Items are ejected and settings forgotten before the base removal runs.
    onBroken();
    CasinoSettings.forget(this);
    super.preRemoveSideEffects(pos, state);
  }

  public void sync(ServerLevel server) {
    // Marks the block for the chunk's next update broadcast, which carries getUpdatePacket to
    // clients.
    server.getChunkSource().blockChanged(worldPosition);
  }

  // =================== persistence ===================

  @Override protected void loadAdditional(ValueInput input) {
    // Each key falls back to its idle or empty value when absent.
    super.loadAdditional(input);
    machineIdentity = input.read("MachineIdentity", CasinoMachineIdentity.CODEC).orElse(CasinoMachineIdentity.EMPTY);
    panelPlayer = input.read("PanelPlayer", CasinoPlayerDisplay.CODEC).orElse(CasinoPlayerDisplay.EMPTY);
    payoutTarget = input.read("PayoutTarget", CasinoPayoutTarget.CODEC).orElse(CasinoPayoutTarget.EMPTY);
    croupierSettings = input.read("Croupier", CroupierSettings.CODEC).orElse(CroupierSettings.EMPTY);
    locked = input.getBooleanOr("Locked", false);
    spinStart = input.getLongOr("SpinStart", -1L);
    seed = input.getLongOr("Seed", 0L);
    stage = input.getIntOr("Stage", 0);
    displayTicks = input.getIntOr("DisplayTicks", 0);
    // -1 tells cues() to skip cues already past on its first call.
    cueIndex = -1;
    for (int k = 0; k < SlotMachineGame.REELS; k++) {
      // floorMod keeps stored stops in 0 to FACES - 1 even if the save holds values out of range.
      from[k] = Math.floorMod(input.getIntOr("From" + k, 0), SlotMachineGame.FACES);
      stops[k] = Math.floorMod(input.getIntOr("Stop" + k, 0), SlotMachineGame.FACES);
    }
    plan = null;
    // Lists are cleared first because load can run on an instance that already holds items.
    payouts.clear();
    for (ItemStack stack : input.listOrEmpty("Payouts", ItemStack.CODEC)) payouts.add(stack);
    for (int i = 0; i < SLOTS; i++) {
      bets.setItem(i, input.read("Bet" + i, ItemStack.CODEC).orElse(ItemStack.EMPTY));
      displayedBets[i] = input.read("DisplayBet" + i, ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }
    legacyStakes.clear();
    // Starts at index 1, equal to SLOTS, so Bet0 is never read twice; it always belongs to the bet
    // container.
    for (int i = 1; i < LEGACY_SLOTS; i++) {
      ItemStack stake = input.read("Bet" + i, ItemStack.CODEC).orElse(ItemStack.EMPTY);
      if (!stake.isEmpty()) legacyStakes.add(stake);
    }
  }

  @Override protected void saveAdditional(ValueOutput output) {
    super.saveAdditional(output);
    // Optional records are written only when they differ from their empty value, which load
    // restores by default.
    if (machineIdentity.number() > 0) output.store("MachineIdentity", CasinoMachineIdentity.CODEC, machineIdentity);
    if (!panelPlayer.id().isEmpty()) output.store("PanelPlayer", CasinoPlayerDisplay.CODEC, panelPlayer);
    if (!payoutTarget.owner().isEmpty()) output.store("PayoutTarget", CasinoPayoutTarget.CODEC, payoutTarget);
    if (!croupierSettings.equals(CroupierSettings.EMPTY)) output.store("Croupier", CroupierSettings.CODEC, croupierSettings);
    output.putBoolean("Locked", locked);
    output.putLong("SpinStart", spinStart);
    output.putLong("Seed", seed);
    output.putInt("Stage", stage);
    output.putInt("DisplayTicks", displayTicks);
    for (int k = 0; k < SlotMachineGame.REELS; k++) {
      output.putInt("From" + k, from[k]);
      output.putInt("Stop" + k, stops[k]);
    }
    // The payout list is written even when empty, so a load always replaces the list.
    ValueOutput.TypedOutputList<ItemStack> list = output.list("Payouts", ItemStack.CODEC);
    for (ItemStack stack : payouts) list.add(stack);
    for (int i = 0; i < SLOTS; i++) {
      ItemStack bet = bets.getItem(i);
      if (!bet.isEmpty()) output.store("Bet" + i, ItemStack.CODEC, bet);
      if (!displayedBets[i].isEmpty()) {
        output.store("DisplayBet" + i, ItemStack.CODEC, displayedBets[i]);
      }
    }
    // legacy stakes ride along in the old bet slots until ejected (never dropped silently)
    for (int i = 0; i < legacyStakes.size() && SLOTS + i < LEGACY_SLOTS; i++) {
      // Legacy stakes go back to Bet1, Bet2 …, the keys loadAdditional reads into legacyStakes, so
      // a save before the next tick keeps them.
      output.store("Bet" + (SLOTS + i), ItemStack.CODEC, legacyStakes.get(i));
    }
  }

  /** Client sync: state + display only - the stakes in the bet slots stay
   *  server-side; the screen gets its slot contents via the container sync. */
  @Override
  public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
    // Locked, stage, payouts and the bet container are left out; only what drawing the block needs
    // is sent.
    TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
    output.putLong("SpinStart", spinStart);
    output.putLong("Seed", seed);
    for (int k = 0; k < SlotMachineGame.REELS; k++) {
      output.putInt("From" + k, from[k]);
      output.putInt("Stop" + k, stops[k]);
    }
    for (int i = 0; i < SLOTS; i++) {
      if (!displayedBets[i].isEmpty()) {
        output.store("DisplayBet" + i, ItemStack.CODEC, displayedBets[i]);
      }
    }
    if (!croupierSettings.equals(CroupierSettings.EMPTY)) {
      // Clients get the settings' public view, not the full server-side settings.
      output.store("Croupier", CroupierSettings.CODEC, croupierSettings.publicView());
    }
    if (machineIdentity.number() > 0) output.store("MachineIdentity", CasinoMachineIdentity.CODEC, machineIdentity);
    if (!panelPlayer.id().isEmpty()) {
      output.store("PanelPlayer", CasinoPlayerDisplay.CODEC, panelPlayer);
    }
    return output.buildResult();
  }

  @Override public Packet<ClientGamePacketListener> getUpdatePacket() {
    // The packet is built from this block entity's update tag.
    return ClientboundBlockEntityDataPacket.create(this);
  }
}
