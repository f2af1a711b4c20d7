/*
 * Connects the three ways a machine is referred to: block entity, type string from TYPES, and
 * registry block id. type() classifies an entity, while blockId() and typeName() go from a type to
 * its block and its translated name. at() finds the core block entity of a multi-block machine
 * from any of its blocks, and it only reads chunks that are already loaded.
 */
package fr.ixravio.casino;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Machine types, their names and lookup of a machine from any of its parts. */
public final class CasinoMachine {
    public static final List<String> TYPES = List.of(
            "roulette", "blackjack", "poker", "derby", "slots", "wheel", "plinko", "baccarat");

    private CasinoMachine() {}

    /**
     * Only the blackjack, poker and baccarat types return true.
     */
    public static boolean usesBias(String machine) {
        return machine.equals("blackjack") || machine.equals("poker")
                || machine.equals("baccarat");
    }

    /**
     * Baccarat shares BlackjackTableBlockEntity and is told apart by its flag. An unrecognised
     * entity, or null, yields "".
     */
    public static String type(BlockEntity entity) {
        if (entity instanceof RouletteBlockEntity) {
            return "roulette";
        }
        if (entity instanceof BlackjackTableBlockEntity table) {
            return table.baccarat() ? "baccarat" : "blackjack";
        }
        if (entity instanceof PokerTableBlockEntity) {
            return "poker";
        }
        if (entity instanceof DuckDerbyBlockEntity) {
            return "derby";
        }
        if (entity instanceof SlotMachineBlockEntity) {
            return "slots";
        }
        if (entity instanceof FortuneWheelBlockEntity) {
            return "wheel";
        }
        if (entity instanceof PlinkoBlockEntity) {
            return "plinko";
        }
        return "";
    }

    /**
     * "plinko" and any unknown name pass through unchanged.
     */
    public static String blockId(String machine) {
        return switch (machine) {
            case "roulette" -> "roulette_table";
            case "blackjack" -> "blackjack_table";
            case "baccarat" -> "baccarat_table";
            case "poker" -> "poker_table";
            case "derby" -> "duck_derby";
            case "slots" -> "slot_machine";
            case "wheel" -> "fortune_wheel";
            default -> machine;
        };
    }

    public static Component typeName(String machine) {
        return Component.translatable("block.roulettecasino." + blockId(machine));
    }

    /**
     * A non-blank operator name replaces the generated name. Otherwise number 3 gives the
     * translated type name followed by " #3".
     */
    public static Component displayName(String machine, String operatorName, int number) {
        return !operatorName.isBlank() ? Component.literal(operatorName)
                : typeName(machine).copy().append(" #" + number);
    }

    /** Resolves any machine part only in an already-loaded chunk, without loading world data. */
    public static BlockEntity at(Level level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) {
            return null;
        }
        BlockState state = level.getBlockState(pos);
        BlockPos core;
        // The checks run in order, and the first block class that matches decides how the core is
        // found.
        if (state.getBlock() instanceof RouletteBlock) {
            core = RouletteBlock.origin(pos, state);
        } else if (state.getBlock() instanceof BlackjackTableBlock) {
            core = BlackjackTableBlock.anchorOf(pos, state);
        } else if (state.getBlock() instanceof CardTableBlock table) {
            core = table.footprint().anchorOf(pos, state);
        } else if (state.getBlock() instanceof DuckDerbyBlock) {
            core = DuckDerbyBlock.anchorOf(pos, state);
        } else if (state.getBlock() instanceof SlotMachineBlock) {
            // The core lies as many blocks below as the HALF value's ordinal, so the part with
            // ordinal 0 is its own core.
            core = pos.below(state.getValue(SlotMachineBlock.HALF).ordinal());
        } else if (state.getBlock() instanceof FortuneWheelBlock) {
            // The core is ANCHOR_PART, counted from the origin along the facing.
            core = FortuneWheelBlock.partPos(FortuneWheelBlock.originOf(pos, state),
                    state.getValue(FortuneWheelBlock.FACING), FortuneWheelBlock.ANCHOR_PART);
        } else if (state.getBlock() instanceof PlinkoBlock) {
            core = PlinkoBlock.partPos(PlinkoBlock.originOf(pos, state),
                    state.getValue(PlinkoBlock.FACING), PlinkoBlock.ANCHOR_PART);
        } else {
            return null;
        }
        // The core can lie in another chunk than pos, so it is checked again. A missing block
        // entity comes back as null.
        return level.hasChunkAt(core) ? level.getBlockEntity(core) : null;
    }
}
