package fr.ixravio.casinosound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixravio.casinosound.client.NativeOggStream;
import fr.ixravio.casinosound.client.SynchronizedMusic;

import host.launch.Launch;
import host.launch.Launcher;
import host.launch.PlayerActions;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The synchronized music on the client, run by CasinoMusicFabricTest and CasinoMusicNeoForgeTest with their loader. */
abstract class CasinoMusicChecks {
    abstract String loader();

    /** The class whose SynchronizedMusic the loader's client platform makes. */
    abstract Class<?> platform();

    @Test
    void nearALitSpeakerTheTimelinesTrackStreamsFromItsOffsetAndFarAwayNothingPlays() throws IOException {
        Launch launch = Launcher.startClient(loader());
        ServerPlayer player = launch.player;
        Minecraft mc = launch.minecraft();
        SoundManager sounds = mc.getSoundManager();
        BlockPos pos = litSpeaker(launch, new BlockPos(0, 0, 4));

        // 50 blocks away: nothing plays.
        player.setPos(0.5, 1.5, 54.5);
        int played = sounds.played.size();
        launch.tick(100);
        assertEquals(played, sounds.played.size());
        SpeakerBlockEntity speaker = (SpeakerBlockEntity) launch.clientBlockEntity(pos);

        // 30 blocks away: the track the timeline gives plays at half the full volume and the game's music stops.
        player.setPos(0.5, 1.5, 34.5);
        int stops = mc.getMusicManager().stops;
        launch.tick(1);
        SynchronizedMusic first = assertInstanceOf(SynchronizedMusic.class, sounds.played.getLast());
        assertSame(platform(), first.getClass().getEnclosingClass());
        assertEquals(CasinoSoundMod.TRACKS[phase(mc, speaker).track()].location(), first.getIdentifier());
        launch.tick(59);
        assertEquals(0.35F, first.getVolume(), 1e-4F);
        assertEquals(stops + 60, mc.getMusicManager().stops);

        // Away again: it stops; back within 12 blocks: a new one streams the track's file from the timeline's offset.
        player.setPos(0.5, 1.5, 54.5);
        launch.tick(1);
        assertTrue(first.isStopped());
        assertFalse(sounds.isActive(first));
        player.setPos(0.5, 1.5, 8.5);
        launch.tick(1);
        assertEquals(played + 2, sounds.played.size());
        SoundInstance second = sounds.played.getLast();
        MusicTimeline.Phase phase = phase(mc, speaker);
        assertTrue(phase.offsetMs() > 0);
        assertEquals(CasinoSoundMod.TRACKS[phase.track()].location(), second.getIdentifier());
        NativeOggStream stream = assertInstanceOf(NativeOggStream.class, sounds.stream(second));
        // The placeholder tracks have 1000 samples a second: one sample a millisecond, each 2 bytes.
        assertEquals(MusicTimeline.LENGTH_MS[phase.track()], stream.totalSamples());
        assertEquals(stream.totalSamples() - phase.offsetMs(), samplesLeft(stream));
    }

    /** A speaker placed through its item on a plank floor at floor and switched on by the player; its position. */
    static BlockPos litSpeaker(Launch launch, BlockPos floor) {
        ServerPlayer player = launch.player;
        launch.level().setBlockAndUpdate(floor, Blocks.OAK_PLANKS.defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CasinoSoundMod.SPEAKER_ITEM));
        PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, floor, Direction.UP);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        PlayerActions.useItemOn(player, InteractionHand.MAIN_HAND, floor.above(), Direction.NORTH);
        return floor.above();
    }

    /** Reads the stream to its end: the samples that were left (the placeholder tracks are mono, 2 bytes a sample). */
    static long samplesLeft(AudioStream stream) throws IOException {
        long left = 0;
        for (int got; (got = stream.read(4096).remaining()) > 0; ) left += got / 2;
        return left;
    }

    static MusicTimeline.Phase phase(Minecraft mc, SpeakerBlockEntity speaker) {
        return MusicTimeline.at((mc.level.getGameTime() - speaker.epoch()) * 50, speaker.seed());
    }
}
