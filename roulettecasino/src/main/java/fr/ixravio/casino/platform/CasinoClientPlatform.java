package fr.ixravio.casino.platform;

import fr.ixravio.casinosound.MusicTimeline;
import fr.ixravio.casinosound.client.SynchronizedMusic;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client-side half of {@link CasinoPlatform}.
 */
public interface CasinoClientPlatform {

    /**
     * Creates the synchronized music instance for one playback phase.
     *
     * @param phase         which timeline phase this playback follows
     * @param epoch         game time at which the station's clock started
     * @param seed          seed of the station's playlist shuffle
     * @param volume        playback volume
     */
    SynchronizedMusic music(MusicTimeline.Phase phase, long epoch, long seed, float volume);

    /** Sends a payload to the server regardless of loader. */
    void sendToServer(CustomPacketPayload payload);
}
