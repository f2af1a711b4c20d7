/*
 * Connects the casino blocks to Create's contraption movement by reflection, so the code compiles
 * and runs without Create present. register runs once, looks for Create's BlockMovementChecks
 * under either known name, and installs three proxy checks: attached, movement allowed and
 * brittle. Each proxy answers SUCCESS or PASS from the static predicates here. machine and brittle
 * split the blocks into multi-block machines that cling to their own kind and decorations that
 * cling to a support face; attached applies those rules per direction. The ORPHAN thread-local
 * holds one harvest note, written by harvesting and read and cleared by orphan.
 */
package fr.ixravio.casino.compat;

import com.mojang.logging.LogUtils;

import fr.ixravio.casino.BlackjackTableBlock;
import fr.ixravio.casino.CasinoSeatBlock;
import fr.ixravio.casino.CasinoTelevisionBlock;
import fr.ixravio.casino.DuckDerbyBlock;
import fr.ixravio.casino.FortuneWheelBlock;
import fr.ixravio.casino.PlinkoBlock;
import fr.ixravio.casino.PokerTableBlock;
import fr.ixravio.casino.RouletteBlock;
import fr.ixravio.casino.SlotMachineBlock;
import fr.ixravio.casinodeco.CasinoBarBlock;
import fr.ixravio.casinodeco.CasinoChandelierBlock;
import fr.ixravio.casinodeco.CasinoChipCaseBlock;
import fr.ixravio.casinodeco.CasinoDecorBlock;
import fr.ixravio.casinodeco.CasinoSignBlock;
import fr.ixravio.casinodeco.CasinoSofaBlock;
import fr.ixravio.casinodeco.CasinoStackedDecorBlock;
import fr.ixravio.casinodeco.CasinoTableBlock;
import fr.ixravio.casinodeco.CasinoWallSconceBlock;
import fr.ixravio.casinodeco.LargeCasinoSignBlock;
import fr.ixravio.casinodeco.VelvetRopePostBlock;
import fr.ixravio.casinosound.SpeakerBlock;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.PushReaction;

/**
 * Optional Create interop: when Create is installed, its block movement checks are registered by
 * reflection so that contraptions move the casino machines and decorations whole. Without Create
 * nothing is registered.
 */
public final class CasinoContraptions {
	/** Set once registration has been attempted. */
	private static volatile boolean registered;

	/** Gates the one warning a failing check earns: Create asks on every move of every block. */
	private static volatile boolean answerFailed;

	/** Where Create's {@code BlockMovementChecks} may live, tried in order. */
	private static final String[] CREATE = {
			"com.simibubi.create.api.contraption.BlockMovementChecks",
			"com.simibubi.create.content.contraptions.BlockMovementChecks",
	};

	/** The position harvested alone on this thread, or {@code null} when the whole machine goes. */
	private static final ThreadLocal<BlockPos> ORPHAN = new ThreadLocal<>();

	private CasinoContraptions() {
	}

	/** The multi-block casino machines, whose parts stick to each other. */
	private static boolean machine(Block block) {
		// Recognised by class only; SlotMachineBlock is also brittle, so it gets both treatments.
		return block instanceof RouletteBlock || block instanceof BlackjackTableBlock
				|| block instanceof PokerTableBlock || block instanceof DuckDerbyBlock
				|| block instanceof SlotMachineBlock || block instanceof FortuneWheelBlock || block instanceof PlinkoBlock
				|| block instanceof CasinoTelevisionBlock || block instanceof CasinoChandelierBlock
				|| block instanceof LargeCasinoSignBlock;
	}

	/** Pistons may not push the casino blocks. */
	public static PushReaction pistonReaction() {
		return PushReaction.IMMOVEABLE;
	}

	/** Blocks that Create must treat as brittle. */
	public static boolean brittle(BlockState state) {
		Block block = state.getBlock();
		// Brittle blocks are also movable and go through the attachment rules in attached.
		return block instanceof SlotMachineBlock || block instanceof CasinoSeatBlock
				|| block instanceof CasinoSofaBlock || block instanceof CasinoTableBlock
				|| block instanceof CasinoBarBlock || block instanceof CasinoChipCaseBlock
				|| block instanceof CasinoDecorBlock || block instanceof CasinoStackedDecorBlock
				|| block instanceof CasinoWallSconceBlock || block instanceof CasinoSignBlock
				|| block instanceof VelvetRopePostBlock || block instanceof SpeakerBlock;
	}

	/** Whether the block is attached towards the given direction. */
	public static boolean attached(BlockState state, BlockGetter reader, BlockPos pos, Direction face) {
		Block block = state.getBlock();
		// Neither machine nor brittle means no attachment in any direction.
		if (!machine(block) && !brittle(state)) {
			return false;
		}
		// A machine's parts stick to the neighbouring parts of the same machine.
		if (machine(block) && reader.getBlockState(pos.relative(face)).is(block)) {
			return true;
		}
		// Speakers stick to the face they are mounted on.
		if (block instanceof SpeakerBlock) {
			// The support side: down for floor, up for ceiling, behind the front for walls; e.g. a
			// wall speaker facing east attaches to the west.
			Direction hugged = switch (state.getValue(BlockStateProperties.ATTACH_FACE)) {
				case FLOOR -> Direction.DOWN;
				case CEILING -> Direction.UP;
				case WALL -> state.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite();
			};
			return face == hugged;
		}
		// Wall-mounted blocks stick to the wall behind them.
		boolean wall = block instanceof CasinoTelevisionBlock || block instanceof CasinoWallSconceBlock
				|| block instanceof CasinoSignBlock || block instanceof CasinoDecorBlock decor && decor.onWall();
		// Only the face opposite the front counts, e.g. a sign facing north attaches southwards. A
		// CasinoDecorBlock counts only when onWall holds, and a wall block lacking
		// HORIZONTAL_FACING falls through to the floor rule below.
		if (wall && state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
			return face == state.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite();
		}
		// Chandeliers hang from above; everything else stands on the block below.
		return block instanceof CasinoChandelierBlock ? face == Direction.UP : face == Direction.DOWN;
	}

	/** Whether Create may move the block. */
	public static boolean movable(BlockState state) {
		// Uses the same gate as attached, so every block Create may move here also has attachment
		// rules.
		return machine(state.getBlock()) || brittle(state);
	}

	/** Notes on this thread the position harvested alone, or none when the whole machine is harvested. */
	public static void harvesting(BlockPos pos, boolean orphan) {
		// When orphan is false null is stored, so the next orphan call answers false for every
		// position; immutable keeps the note from following a mutable position the caller reuses.
		ORPHAN.set(orphan ? pos.immutable() : null);
	}

	/** Whether the position is the one noted as harvested alone. Clears the note. */
	public static boolean orphan(BlockPos pos) {
		BlockPos origin = ORPHAN.get();

		// Removed before the comparison, so each note answers once; with no note, pos.equals(null)
		// gives false.
		ORPHAN.remove();
		return pos.equals(origin);
	}

	/** Registers the movement checks with Create once. */
	public static void register() {
		// The volatile read skips the lock after the first call; the second check inside the lock
		// stops two threads from both registering.
		if (registered) {
			return;
		}
		synchronized (CasinoContraptions.class) {
			if (registered) {
				return;
			}
			// Marked before the attempt, so a failed attempt or one without Create is never
			// retried.
			registered = true;
			registerWithCreate();
		}
	}

	/** Registers the attached, movement-allowed and brittle checks with the first Create class found. */
	private static void registerWithCreate() {
		Class<?> checks = null;
		// Names are tried in order and the first that loads wins; a missing class or linkage error
		// just moves on to the next name.
		for (String name : CREATE) {
			try {
				checks = Class.forName(name, true, CasinoContraptions.class.getClassLoader());
				break;
			} catch (ClassNotFoundException | LinkageError ignored) {
			}
		}
		if (checks == null) {
			// Without Create nothing is logged.
			return;
		}
		try {
			Class<?> result = Class.forName(checks.getName() + "$CheckResult", true, checks.getClassLoader());
			// SUCCESS and PASS are read as static fields of the nested CheckResult, so the type is
			// never named at compile time.
			Object success = result.getField("SUCCESS").get(null);
			Object pass = result.getField("PASS").get(null);
			// Each lambda gets the arguments in the order of the listed parameter types; attached
			// receives the Level as a BlockGetter.
			register(checks, "AttachedCheck", result, pass,
					args -> attached((BlockState) args[0], (BlockGetter) args[1], (BlockPos) args[2], (Direction) args[3])
							? success : pass,
					BlockState.class, Level.class, BlockPos.class, Direction.class);
			register(checks, "MovementAllowedCheck", result, pass,
					args -> movable((BlockState) args[0]) ? success : pass,
					BlockState.class, Level.class, BlockPos.class);
			register(checks, "BrittleCheck", result, pass,
					args -> brittle((BlockState) args[0]) ? success : pass,
					BlockState.class);
			LogUtils.getLogger().info(
					"[IxraVio Casino] Create found: its contraptions move the casino machines whole");
		} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
			// Any failure, including a signature mismatch thrown by register, logs one warning;
			// checks installed before it stay installed.
			LogUtils.getLogger().warn("[IxraVio Casino] Create's movement checks could not be registered", error);
		}
	}

	/**
	 * Registers one check: the nested interface {@code checks$glue} must have a single abstract
	 * method returning {@code result} with exactly the {@code question} parameters, and is
	 * implemented by a proxy that hands the arguments to {@code answer}.
	 */
	private static void register(Class<?> checks, String glue, Class<?> result, Object pass,
			Function<Object[], Object> answer, Class<?>... question) throws ReflectiveOperationException {
		Class<?> check = Class.forName(checks.getName() + "$" + glue, true, checks.getClassLoader());
		Method contract = null;
		// Only public methods are scanned, and the last abstract one found is taken as the
		// contract.
		for (Method method : check.getMethods()) {
			if (Modifier.isAbstract(method.getModifiers())) {
				contract = method;
			}
		}
		// The return type and parameter list must match exactly, so a changed Create signature
		// fails here rather than on every call.
		if (contract == null || contract.getReturnType() != result
				|| !Arrays.equals(contract.getParameterTypes(), question)) {
			throw new NoSuchMethodException("Create's " + glue + " is no longer " + Arrays.toString(question));
		}
		Object proxy = Proxy.newProxyInstance(check.getClassLoader(), new Class<?>[] {check},
				(self, method, args) -> {
					// Default interface methods run their own body through invokeDefault.
					if (method.isDefault()) {
						return InvocationHandler.invokeDefault(self, method, args);
					}
					// Object's toString, equals and hashCode reach the handler by name and get
					// identity behaviour; any other name is taken as the check itself.
					return switch (method.getName()) {
						case "toString" -> "IxraVio " + glue;
						case "equals" -> self == args[0];
						case "hashCode" -> System.identityHashCode(self);
						default -> {
							try {
								yield answer.apply(args);
							} catch (RuntimeException error) {
								// A failing check answers PASS and leaves the decision to Create.
								if (!answerFailed) {
									// The flag is shared by all three checks, so only the first
									// failure is logged; later failures quietly answer PASS.
									answerFailed = true;
									LogUtils.getLogger().warn("[IxraVio Casino] A Create movement check failed; Create decides alone", error);
								}
								yield pass;
							}
						}
					};
				});
		// Create's static registration method is named after the interface, e.g.
		// registerAttachedCheck, and takes the interface type as its parameter.
		checks.getMethod("register" + glue, check).invoke(null, proxy);
	}
}
