// Stand-in for Fabric's net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents: DISCONNECT.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

/**
 * Runs only DISCONNECT listeners here; Fabric's class also has INIT and JOIN events.
 */
public final class ClientPlayConnectionEvents {
    private ClientPlayConnectionEvents() {}

    public static final Event<Disconnect> DISCONNECT = new Event<>(listeners -> (listener, client) -> {
        for (Disconnect disconnect : listeners) disconnect.onPlayDisconnect(listener, client);
    });

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ClientPacketListener listener, Minecraft client);
    }
}
