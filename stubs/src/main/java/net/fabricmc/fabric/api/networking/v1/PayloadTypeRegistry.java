// Stand-in for Fabric's net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry: payload types and codecs, per direction.
package net.fabricmc.fabric.api.networking.v1;

import host.net.Network;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Hands each registration to Network; only play-phase registries exist here, Fabric also has
 * configuration-phase ones, and its register returns the type paired with its codec.
 */
public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>(true);
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>(false);
    private final boolean toClient;

    private PayloadTypeRegistry(boolean toClient) { this.toClient = toClient; }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() { return CLIENTBOUND; }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() { return SERVERBOUND; }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        if (toClient) Network.registerClientbound(type, codec); else Network.registerServerbound(type, codec);
    }
}
