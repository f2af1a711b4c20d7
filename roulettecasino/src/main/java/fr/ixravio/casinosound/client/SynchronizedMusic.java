/*
 * A non-positional sound on the records channel. It starts at volume 0 and eases toward a target
 * set each tick by the client controller. Subclasses use openStream to load and decode the track
 * on one low-priority daemon thread, seeking to the latest offset at that moment. offsetMs and
 * cancelled are volatile because the client thread writes them and the audio thread reads them.
 * finish sets cancelled, so the sound refuses to play, and a stream opened after that is closed.
 */
package fr.ixravio.casinosound.client;

import fr.ixravio.casinosound.CasinoSoundMod;
import fr.ixravio.casinosound.MusicTimeline;

import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class SynchronizedMusic extends AbstractTickableSoundInstance {
    /**
     * One thread, so decodes run one at a time; as a daemon, it does not keep the JVM alive.
     */
    private static final ExecutorService AUDIO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Casino Sound audio");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });
    /**
     * Identity of the timeline position; CasinoSoundClient compares these fields to decide on a
     * restart.
     */
    final int track;
    final long epoch;
    final long seed;
    final long cycle;
    /**
     * Refreshed each tick by phase(); read once when the stream is opened.
     */
    private volatile long offsetMs;
    private volatile boolean cancelled;
    private float target;

    protected SynchronizedMusic(MusicTimeline.Phase phase, long epoch, long seed, float volume) {
        super(CasinoSoundMod.TRACKS[phase.track()], SoundSource.RECORDS, RandomSource.create());
        track = phase.track();
        cycle = phase.cycle();
        this.epoch = epoch;
        this.seed = seed;
        offsetMs = phase.offsetMs();
        relative = true;
        attenuation = SoundInstance.Attenuation.NONE;
        pitch = 1;
        looping = false;
        // Starts silent, so tick() fades it in toward target.
        this.volume = 0;
        target = volume;
    }

    @Override
    public boolean canStartSilent() { return true; }

    @Override
    public boolean canPlaySound() { return !cancelled; }

    void target(float value) { target = value; }

    void phase(MusicTimeline.Phase value) { offsetMs = value.offsetMs(); }

    void finish() { cancelled = true; stop(); }

    // Ease the volume towards the target each tick
    @Override
    public void tick() { volume += (target - volume) * 0.22f; }

    protected final CompletableFuture<AudioStream> openStream(Identifier file) {
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        return CompletableFuture.supplyAsync(() -> {
            NativeOggStream stream = null;
            try (InputStream input = resources.open(file)) {
                stream = new NativeOggStream(input.readAllBytes());
                // Capped at one millisecond before the recorded length of this track.
                stream.seekMs(Math.min(MusicTimeline.LENGTH_MS[track] - 1L, offsetMs));
                // If cancelled while loading, the stream is closed, and reads from it come back
                // empty.
                if (cancelled) stream.close();
                return stream;
            } catch (Exception e) {
                if (stream != null) stream.close();
                // Wraps the error so the returned future completes exceptionally.
                throw new CompletionException(e);
            }
        }, AUDIO);
    }
}
