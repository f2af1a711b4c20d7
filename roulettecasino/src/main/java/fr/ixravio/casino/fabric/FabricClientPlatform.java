/*
 * Supplies the Fabric client side of the casino platform: it builds synchronized music for a
 * timeline phase and sends custom payloads to the server through Fabric's client networking.
 */
package fr.ixravio.casino.fabric;

import fr.ixravio.casino.platform.CasinoClientPlatform;
import fr.ixravio.casinosound.MusicTimeline;
import fr.ixravio.casinosound.client.SynchronizedMusic;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Cliente Fabric de IxraVio. */
public final class FabricClientPlatform implements CasinoClientPlatform {

    @Override
    public SynchronizedMusic music(MusicTimeline.Phase phase, long startGameTime, long seedBase, float volume) {
        // Each call builds a new Music object, since nothing is cached here.
        return new Music(phase, startGameTime, seedBase, volume);
    }

    /** Música sincronizada que abre su propio flujo de audio. */
    private static final class Music extends SynchronizedMusic {
        Music(MusicTimeline.Phase phase, long startGameTime, long seedBase, float volume) {
            super(phase, startGameTime, seedBase, volume);
        }

        /**
         * The library and repeatInfinitely arguments are ignored, and the stream comes from
         * openStream for the given location.
         */
        @Override
        public CompletableFuture<AudioStream> getAudioStream(SoundBufferLibrary library, Identifier location, boolean repeatInfinitely) {
            return openStream(location);
        }
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        // The payload's type must be registered as serverbound before sending.
        ClientPlayNetworking.send(payload);
    }
}
