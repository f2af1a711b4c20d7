// Stand-in for Fabric's net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking: server receivers and sending to a player.
package net.fabricmc.fabric.api.networking.v1;

import host.net.Network;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    /** The payload type must be registered as serverbound first, or this throws. */
    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        Network.serverReceiver(type, (payload, player) -> handler.receive(payload, new Context(player)));
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) { Network.sendToClient(player, payload); }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** The sender of a received payload. */
    public record Context(ServerPlayer player) {}
}
