package fr.ixravio.casinosound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.launch.Launch;
import host.launch.Launcher;
import host.launch.PlayerActions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Speakers switch the level's casino station on and off; the clock reaches the client and survives a restart. */
class SpeakerStationTest {
    private static final Launch LAUNCH = Launcher.startClient("fabric");
    private static final ServerLevel LEVEL = LAUNCH.level();
    private static final ServerPlayer PLAYER = LAUNCH.player;

    /** A speaker placed through its item on a plank floor at floor; its position. */
    private static BlockPos place(BlockPos floor) {
        LEVEL.setBlockAndUpdate(floor, Blocks.OAK_PLANKS.defaultBlockState());
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CasinoSoundMod.SPEAKER_ITEM));
        PlayerActions.useItemOn(PLAYER, InteractionHand.MAIN_HAND, floor, Direction.UP);
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertTrue(LEVEL.getBlockState(floor.above()).is(CasinoSoundMod.SPEAKER));
        return floor.above();
    }

    private static void toggle(BlockPos speaker) {
        PlayerActions.useItemOn(PLAYER, InteractionHand.MAIN_HAND, speaker, Direction.NORTH);
    }

    private static SpeakerBlockEntity client(BlockPos pos) { return (SpeakerBlockEntity) LAUNCH.clientBlockEntity(pos); }

    @Test
    void speakersStartTheClockSendItAndTheStationSurvivesARestart() {
        BlockPos a = place(new BlockPos(2, 0, 2)), b = place(new BlockPos(5, 0, 2));
        LAUNCH.tick(7);
        long start = LEVEL.getGameTime();
        LEVEL.getRandom().setSeed(42L);
        toggle(a);
        assertTrue(LEVEL.getBlockState(a).getValue(SpeakerBlock.ON));
        CasinoStation station = CasinoStation.get(LEVEL);
        long seed = RandomSource.create(42L).nextLong();
        assertEquals(start, station.epoch());
        assertEquals(seed, station.seed());
        LAUNCH.tick(1);
        assertEquals(start, client(a).epoch());
        assertEquals(seed, client(a).seed());

        // A second speaker joins the running playlist.
        LAUNCH.tick(30);
        toggle(b);
        assertEquals(start, station.epoch());
        assertEquals(seed, station.seed());

        // Restart: the saved station and both speakers' block entities are read back.
        LAUNCH.server.saveAll();
        LAUNCH.server.reload();
        LEVEL.reloadChunkAt(a);
        CasinoStation restored = CasinoStation.get(LEVEL);
        assertNotSame(station, restored);
        assertEquals(start, restored.epoch());
        assertEquals(seed, restored.seed());
        SpeakerBlockEntity reloaded = (SpeakerBlockEntity) LEVEL.getBlockEntity(a);
        assertEquals(start, reloaded.epoch());
        assertEquals(seed, reloaded.seed());

        // Both speakers were restored in the station: switching a off keeps the clock, switching b off too resets it.
        toggle(a);
        assertEquals(start, restored.epoch());
        toggle(b);
        assertFalse(LEVEL.getBlockState(b).getValue(SpeakerBlock.ON));
        assertEquals(-1L, restored.epoch());
        LAUNCH.tick(1);
        assertEquals(-1L, client(b).epoch());
    }

    @Test
    void speakersThatGoWithoutAClickLeaveTheStation() {
        // Broken: at once.
        BlockPos broken = place(new BlockPos(2, 0, 8));
        toggle(broken);
        assertTrue(CasinoStation.get(LEVEL).epoch() >= 0);
        PlayerActions.breakBlock(PLAYER, broken);
        assertEquals(-1L, CasinoStation.get(LEVEL).epoch());

        // Switched off behind the station's back: at the next prune, every 100 game ticks.
        BlockPos off = place(new BlockPos(5, 0, 8));
        toggle(off);
        LEVEL.setBlock(off, LEVEL.getBlockState(off).setValue(SpeakerBlock.ON, false), Block.UPDATE_ALL);
        while (LEVEL.getGameTime() % 100 != 99) LAUNCH.tick(1);
        assertTrue(CasinoStation.get(LEVEL).epoch() >= 0);
        LAUNCH.tick(1);
        assertEquals(-1L, CasinoStation.get(LEVEL).epoch());
    }
}
