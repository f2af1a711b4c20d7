// Stand-in for Fabric's net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking: client receivers and sending to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import host.net.Network;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    /** The payload type must be registered as clientbound first, or this throws. */
    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        Network.clientReceiver(type, payload -> handler.receive(payload, new Context()));
    }

    public static void send(CustomPacketPayload payload) { Network.sendToServer(payload); }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** The receiving side's context (the mod reads nothing from it). */
    public record Context() {}
}
