package fr.ixravio.casino.compat;

import com.mojang.logging.LogUtils;

import fr.ixravio.casino.BlackjackTableBlock;
import fr.ixravio.casino.CardTableBlock;
import fr.ixravio.casino.CasinoSeatBlock;
import fr.ixravio.casino.CasinoTelevisionBlock;
import fr.ixravio.casino.DuckDerbyBlock;
import fr.ixravio.casino.FortuneWheelBlock;
import fr.ixravio.casino.PlinkoBlock;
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
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.PushReaction;

/**
 * Lets Create contraptions move the casino's multi-block machines and decor.
 *
 * <p>When Create is present, its movement checks are registered through reflection, so nothing here
 * refers to Create at compile time.</p>
 */
public final class CasinoContraptions {

    /**
     * Tried in order; the first name that loads is the one used, and no later name is tried after
     * that, even if registering with it fails.
     */
    private static final String[] CREATE = {
            "com.simibubi.create.api.contraption.BlockMovementChecks",
            "com.simibubi.create.content.contraptions.BlockMovementChecks",
    };
    /**
     * Per thread, and read only once: orphan() clears it. Null means no single cell, so the whole
     * machine is being harvested.
     */
    private static final ThreadLocal<BlockPos> ORPHAN = new ThreadLocal<>();
    /**
     * Volatile so the unlocked first read in register() sees a write made by another thread under
     * the lock.
     */
    private static volatile boolean registered;
    /**
     * Shared by all three checks, so only the first failure among them is logged.
     */
    private static volatile boolean answerFailed;

    private CasinoContraptions() {
    }

    private static boolean machine(Block block) {
        return block instanceof RouletteBlock || block instanceof BlackjackTableBlock
                || block instanceof CardTableBlock || block instanceof DuckDerbyBlock
                || block instanceof SlotMachineBlock || block instanceof FortuneWheelBlock
                || block instanceof PlinkoBlock || block instanceof CasinoTelevisionBlock
                || block instanceof CasinoChandelierBlock || block instanceof LargeCasinoSignBlock;
    }

    /** Casino blocks cannot be pushed by pistons. */
    public static PushReaction pistonReaction() {
        return PushReaction.IMMOVEABLE;
    }

    /** Whether the block is one of the casino pieces Create should treat as brittle. */
    public static boolean brittle(BlockState state) {
        Block block = state.getBlock();
        return block instanceof SlotMachineBlock || block instanceof CasinoSeatBlock
                || block instanceof CasinoSofaBlock || block instanceof CasinoTableBlock
                || block instanceof CasinoBarBlock
                || block instanceof CasinoChipCaseBlock || block instanceof CasinoDecorBlock
                || block instanceof CasinoStackedDecorBlock || block instanceof CasinoWallSconceBlock
                || block instanceof CasinoSignBlock || block instanceof VelvetRopePostBlock
                || block instanceof SpeakerBlock;
    }

    /** Whether a casino block is attached towards the given direction. */
    public static boolean attached(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        Block block = state.getBlock();
        // Blocks that are not casino pieces are never attached, so Create gets PASS for them.
        if (!machine(block) && !brittle(state)) {
            return false;
        }
        // neighbouring tiles of the same machine hold together
        if (machine(block) && level.getBlockState(pos.relative(direction)).is(block)) {
            return true;
        }
        if (block instanceof SpeakerBlock) {
            // a speaker is held by the face it is attached to
            Direction attachedSide = switch (state.getValue(BlockStateProperties.ATTACH_FACE)) {
                case FLOOR -> Direction.DOWN;
                case CEILING -> Direction.UP;
                case WALL -> state.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite();
            };
            return direction == attachedSide;
        }
        boolean wall = block instanceof CasinoTelevisionBlock || block instanceof CasinoWallSconceBlock
                || block instanceof CasinoSignBlock
                || (block instanceof CasinoDecorBlock decor && decor.onWall());
        // Wall pieces without a facing property fall through to the chandelier and floor rules
        // below.
        if (wall && state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return direction == state.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite();
        }
        if (block instanceof CasinoChandelierBlock) {
            return direction == Direction.UP;
        }
        // everything else stands on the block below it
        return direction == Direction.DOWN;
    }

    /** Whether Create may move the block. */
    public static boolean movable(BlockState state) {
        return machine(state.getBlock()) || brittle(state);
    }

    /** Remembers, for this thread, the single cell being harvested, or nothing when the whole machine goes. */
    public static void harvesting(BlockPos pos, boolean whole) {
        // Stored as an immutable copy because a mutable BlockPos passed in may change after this
        // call returns.
        ORPHAN.set(whole ? null : pos.immutable());
    }

    /** Whether the position is the remembered single cell; clears what was remembered. */
    public static boolean orphan(BlockPos pos) {
        BlockPos alone = ORPHAN.get();
        ORPHAN.remove();
        // Null never equals a position, so this is false when nothing was remembered or the whole
        // machine was harvested.
        return pos.equals(alone);
    }

    /** Hooks Create's movement checks once, if Create is there. Safe to call any number of times. */
    public static void register() {
        if (registered) {
            return;
        }
        synchronized (CasinoContraptions.class) {
            if (registered) {
                return;
            }
            // Set before the attempt, so a failed registration is never retried.
            registered = true;
            registerWithCreate();
        }
    }

    private static void registerWithCreate() {
        for (String name : CREATE) {
            Class<?> checks;
            try {
                // Initialized here. LinkageError covers a class that is found but cannot be
                // linked.
                checks = Class.forName(name, true, CasinoContraptions.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError missing) {
                continue; // not at this location; try the next one
            }
            try {
                // CheckResult is nested in the checks class, and SUCCESS and PASS are read from
                // its static fields.
                Class<?> result = Class.forName(name + "$CheckResult", true, checks.getClassLoader());
                Object success = result.getField("SUCCESS").get(null);
                Object pass = result.getField("PASS").get(null);
                // A false answer maps to PASS, never to a failing result, so these checks only
                // ever add permission and leave every other case to Create.
                register(checks, "AttachedCheck", result, pass,
                        args -> attached((BlockState) args[0], (BlockGetter) args[1], (BlockPos) args[2], (Direction) args[3]) ? success : pass,
                        BlockState.class, Level.class, BlockPos.class, Direction.class);
                register(checks, "MovementAllowedCheck", result, pass,
                        args -> movable((BlockState) args[0]) ? success : pass,
                        BlockState.class, Level.class, BlockPos.class);
                register(checks, "BrittleCheck", result, pass,
                        args -> brittle((BlockState) args[0]) ? success : pass,
                        BlockState.class);
                LogUtils.getLogger().info("[IxraVio Casino] Create found: its contraptions move the casino machines whole");
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                LogUtils.getLogger().warn("[IxraVio Casino] Create's movement checks could not be registered", error);
            }
            // Stop after the first location that loads, whether or not registration succeeded.
            return;
        }
    }

    /**
     * Builds one of Create's check interfaces as a proxy answering through {@code answer} and registers it.
     *
     * <p>The check's single abstract method must return {@code result} and take exactly {@code question}.</p>
     */
    private static void register(Class<?> checks, String type, Class<?> result, Object pass,
            Function<Object[], Object> answer, Class<?>... question)
            throws ReflectiveOperationException {
        Class<?> check = Class.forName(checks.getName() + "$" + type, true, checks.getClassLoader());

        // The check is expected to have exactly one abstract method. If there are several,
        // whichever getMethods lists last is taken, and the exact signature test below rejects a
        // mismatch.
        Method asked = null;
        for (Method method : check.getMethods()) {
            if (Modifier.isAbstract(method.getModifiers())) {
                asked = method;
            }
        }
        // Types must match exactly, so the lambdas above can cast args by position. The checks
        // declare Level, not BlockGetter.
        if (asked == null || asked.getReturnType() != result || !Arrays.equals(asked.getParameterTypes(), question)) {
            throw new NoSuchMethodException("Create's " + type + " is no longer " + Arrays.toString(question));
        }

        // Created in the check's own loader so the proxy can implement Create's interface.
        Object proxy = Proxy.newProxyInstance(check.getClassLoader(), new Class[]{check}, (self, invoked, args) -> {
            // default methods keep their own implementation
            if (invoked.isDefault()) {
                return InvocationHandler.invokeDefault(self, invoked, args);
            }
            return switch (invoked.getName()) {
                // Object's methods also reach this handler. Identity semantics keep a registered
                // proxy equal only to itself.
                case "equals" -> self == args[0];
                case "hashCode" -> System.identityHashCode(self);
                case "toString" -> "IxraVio " + type;
                default -> {
                    try {
                        yield answer.apply(args);
                    } catch (RuntimeException error) {
                        // a failing check passes, leaving the decision to Create; logged only once
                        if (!answerFailed) {
                            answerFailed = true;
                            LogUtils.getLogger().warn("[IxraVio Casino] A Create movement check failed; Create decides alone", error);
                        }
                        yield pass;
                    }
                }
            };
        });
        // Create exposes a static register<Type> method that takes the check interface.
        checks.getMethod("register" + type, check).invoke(null, proxy);
    }
}
