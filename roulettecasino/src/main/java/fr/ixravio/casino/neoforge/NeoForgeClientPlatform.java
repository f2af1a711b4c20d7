/*
 * Client side of the platform layer: it builds SynchronizedMusic instances for the common code and
 * sends client payloads to the server through NeoForge's ClientPacketDistributor.
 */
package fr.ixravio.casino.neoforge;

import fr.ixravio.casino.platform.CasinoClientPlatform;
import fr.ixravio.casinosound.MusicTimeline;
import fr.ixravio.casinosound.client.SynchronizedMusic;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** NeoForge helpers used only while running on the client. */
public final class NeoForgeClientPlatform implements CasinoClientPlatform {
    @Override public SynchronizedMusic music(MusicTimeline.Phase phase, long epoch, long seed, float volume) {
        return new Music(phase, epoch, seed, volume);
    }

    @Override public void sendToServer(CustomPacketPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
    }

    /**
     * getStream ignores the buffer library and the looping flag and opens audio through the
     * inherited openStream, keyed by the sound's path. Timing then stays with SynchronizedMusic's
     * phase, epoch and seed.
     */
    private static final class Music extends SynchronizedMusic {
        Music(MusicTimeline.Phase phase, long epoch, long seed, float volume) {
            super(phase, epoch, seed, volume);
        }

        @Override public CompletableFuture<AudioStream> getStream(SoundBufferLibrary loader, Sound sound, boolean looping) {
            return openStream(sound.getPath());
        }
    }
}
