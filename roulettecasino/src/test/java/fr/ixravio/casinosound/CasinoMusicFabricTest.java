/*
 * Runs the shared client music checks under Fabric and adds two of its own. One plays a
 * SynchronizedMusic made by hand for a given timeline phase and reads its stream to the end,
 * checking that it starts at the phase's offset. The other waits in game ticks until a speaker's
 * track runs out and checks that the next track in the timeline starts from its beginning. Both
 * rely on the placeholder tracks having one sample a millisecond, so lengths and offsets in ms
 * equal sample counts.
 */
package fr.ixravio.casinosound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixravio.casino.fabric.FabricClientPlatform;
import fr.ixravio.casino.platform.CasinoClientPlatform;
import fr.ixravio.casino.platform.Services;
import fr.ixravio.casinosound.client.NativeOggStream;
import fr.ixravio.casinosound.client.SynchronizedMusic;

import host.launch.Launch;
import host.launch.Launcher;
import host.launch.PlayerActions;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import org.junit.jupiter.api.Test;

/** The synchronized music under Fabric: its stream comes from the getAudioStream hook. */
class CasinoMusicFabricTest extends CasinoMusicChecks {
    @Override String loader() { return "fabric"; }
    /**
     * The inherited check expects the played music's enclosing class to be this one.
     */
    @Override Class<?> platform() { return FabricClientPlatform.class; }

    @Test
    void aTrackStreamsItsOwnPlaceholderFromTheOffset() throws IOException {
        SoundManager sounds = Launcher.startClient("fabric").minecraft().getSoundManager();
        // Looked up through Services.load by its interface, not constructed by name.
        CasinoClientPlatform platform = Services.load(CasinoClientPlatform.class);
        int track = 1;
        // Phase of track 1, 1000 ms in, cycle 0, made directly rather than through a speaker.
        SynchronizedMusic music = platform.music(new MusicTimeline.Phase(track, 1000, 0), 0, 0, 0.5F);
        sounds.play(music);
        // The track's id is the failure message, naming the track whose stream is not a
        // NativeOggStream.
        NativeOggStream stream = assertInstanceOf(NativeOggStream.class, sounds.stream(music), MusicTimeline.IDS[track]);
        assertEquals(MusicTimeline.LENGTH_MS[track], stream.totalSamples());
        // Starting 1000 ms in leaves LENGTH_MS[1] - 1000 samples to read.
        assertEquals(MusicTimeline.LENGTH_MS[track] - 1000, samplesLeft(stream));
        // Stopped so the sound does not stay active into later tests on this client.
        sounds.stop(music);
    }

    @Test
    void whenTheTimelineMovesOnTheNextTrackStreamsFromItsStart() throws IOException {
        Launch launch = Launcher.startClient("fabric");
        Minecraft mc = launch.minecraft();
        SoundManager sounds = mc.getSoundManager();
        BlockPos pos = litSpeaker(launch, new BlockPos(300, 0, 0));
        // One tick out of range stops earlier music, so the sound played after the next move
        // belongs to this speaker.
        launch.player.setPos(300.5, 1, 100.5); // away from every speaker: what played before stops
        launch.tick(1);
        launch.player.setPos(300.5, 1, 3.5);
        launch.tick(1);
        SpeakerBlockEntity speaker = (SpeakerBlockEntity) launch.clientBlockEntity(pos);
        MusicTimeline.Phase phase = phase(mc, speaker);
        SoundInstance playing = sounds.played.getLast();

        // Ticks to one tick short of the track's end: remaining ms / 50 ms a tick, minus 1; e.g. a
        // 10000 ms track at offset 2500 gives 7500 / 50 - 1 = 149 ticks.
        launch.tick((int) (MusicTimeline.LENGTH_MS[phase.track()] - phase.offsetMs()) / 50 - 1);
        // One tick before the boundary no new sound has started.
        assertSame(playing, sounds.played.getLast());
        launch.tick(1);
        MusicTimeline.Phase next = phase(mc, speaker);
        // The new phase is exactly at offset 0, so the track boundary falls on this tick.
        assertEquals(0, next.offsetMs());
        assertTrue(((TickableSoundInstance) playing).isStopped());
        SoundInstance started = sounds.played.getLast();
        assertEquals(CasinoSoundMod.TRACKS[next.track()].location(), started.getIdentifier());
        // Read from offset 0, the new stream yields the whole track, LENGTH_MS samples.
        assertEquals(MusicTimeline.LENGTH_MS[next.track()], samplesLeft(sounds.stream(started)));
        PlayerActions.useItemOn(launch.player, InteractionHand.MAIN_HAND, pos, Direction.NORTH); // off: a later test starts a fresh clock
    }
}
