package com.simibubi.create.api.contraption;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Test double with the name and shape CasinoContraptions looks up for Create's movement checks. It
 * only exists in a JVM that sets {@link #PRESENT}: elsewhere its initialisation fails, which the mod
 * takes as Create being absent.
 */
public final class BlockMovementChecks {
    public static final String PRESENT = "test.create.present";

    static {
        if (!Boolean.getBoolean(PRESENT)) throw new IllegalStateException("Create is not installed in this JVM");
    }

    public enum CheckResult { SUCCESS, FAIL, PASS }

    public interface AttachedCheck {
        CheckResult isBlockAttachedTowards(BlockState state, Level level, BlockPos pos, Direction direction);
    }

    public interface MovementAllowedCheck {
        CheckResult isMovementAllowed(BlockState state, Level level, BlockPos pos);
    }

    public interface BrittleCheck {
        CheckResult isBrittle(BlockState state);
    }

    public static final List<AttachedCheck> ATTACHED = new ArrayList<>();
    public static final List<MovementAllowedCheck> MOVEMENT = new ArrayList<>();
    public static final List<BrittleCheck> BRITTLE = new ArrayList<>();

    public static void registerAttachedCheck(AttachedCheck check) { ATTACHED.add(check); }

    public static void registerMovementAllowedCheck(MovementAllowedCheck check) { MOVEMENT.add(check); }

    public static void registerBrittleCheck(BrittleCheck check) { BRITTLE.add(check); }
}
