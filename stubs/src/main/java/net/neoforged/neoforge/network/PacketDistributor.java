// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor.
package net.neoforged.neoforge.network;

import host.net.Network;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {}

    /**
     * One payload only; NeoForge's also takes varargs extras.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) { Network.sendToClient(player, payload); }
}
