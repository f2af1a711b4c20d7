/*
 * Checks that, when Create reports itself present, a fabric launch registers exactly one attached,
 * one movement and one brittle check, and that these checks decide for casino blocks and return
 * PASS for vanilla planks. The launch ticks three times before the list sizes are read, so
 * registration on the tick path does not add a new entry on every tick.
 */
package fr.ixravio.casino.compat;

import static com.simibubi.create.api.contraption.BlockMovementChecks.CheckResult.PASS;
import static com.simibubi.create.api.contraption.BlockMovementChecks.CheckResult.SUCCESS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.simibubi.create.api.contraption.BlockMovementChecks;

import fr.ixravio.casino.RouletteMod;
import fr.ixravio.casinodeco.CasinoBarAndDecor;

import host.launch.Launch;
import host.launch.Launcher;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** With Create present, the server tick registers the three movement checks once; they answer for casino blocks only. */
class CasinoContraptionsTest {
    @Test
    void registersOnceAndAnswersForCasinoBlocks() {
        // The property is set before the launch starts so that the run sees Create as present.
        System.setProperty(BlockMovementChecks.PRESENT, "true");
        // Three ticks have passed, yet each list holds one entry.
        Launch launch = Launcher.start("fabric").tick(3);
        assertEquals(1, BlockMovementChecks.ATTACHED.size());
        assertEquals(1, BlockMovementChecks.MOVEMENT.size());
        assertEquals(1, BlockMovementChecks.BRITTLE.size());

        var level = launch.server.overworld();
        BlockPos pos = new BlockPos(0, 64, 0);
        BlockState machine = RouletteMod.SLOT_MACHINE.defaultBlockState();
        BlockState chips = CasinoBarAndDecor.CHIP_PILE.defaultBlockState();
        BlockState planks = Blocks.OAK_PLANKS.defaultBlockState();
        var attached = BlockMovementChecks.ATTACHED.get(0);
        var movement = BlockMovementChecks.MOVEMENT.get(0);
        var brittle = BlockMovementChecks.BRITTLE.get(0);
        assertEquals(SUCCESS, movement.isMovementAllowed(machine, level, pos));
        assertEquals(SUCCESS, brittle.isBrittle(chips));
        assertEquals(SUCCESS, attached.isBlockAttachedTowards(chips, level, pos, Direction.DOWN));
        // A chip pile is attached toward the block below it, but not upward.
        assertEquals(PASS, attached.isBlockAttachedTowards(chips, level, pos, Direction.UP));
        // For oak planks all three checks answer PASS, leaving non-casino blocks to be decided by
        // other checks.
        assertEquals(PASS, movement.isMovementAllowed(planks, level, pos));
        assertEquals(PASS, brittle.isBrittle(planks));
        assertEquals(PASS, attached.isBlockAttachedTowards(planks, level, pos, Direction.DOWN));
    }
}
