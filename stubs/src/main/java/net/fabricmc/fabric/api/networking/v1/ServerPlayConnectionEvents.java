// Stand-in for Fabric's net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents: JOIN, once the play connection is ready.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Runs only JOIN listeners here; Fabric's class also has INIT and DISCONNECT.
 */
public final class ServerPlayConnectionEvents {
    private ServerPlayConnectionEvents() {}

    public static final Event<Join> JOIN = new Event<>(listeners -> (listener, sender, server) -> {
        for (Join join : listeners) join.onPlayReady(listener, sender, server);
    });

    @FunctionalInterface
    public interface Join {
        void onPlayReady(ServerGamePacketListenerImpl listener, PacketSender sender, MinecraftServer server);
    }
}
