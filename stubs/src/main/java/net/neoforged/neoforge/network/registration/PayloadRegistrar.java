// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar: a payload's codec and its handler, per direction.
package net.neoforged.neoforge.network.registration;

import host.net.Network;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class PayloadRegistrar {
    private final String version;

    /**
     * Version only feeds toString here; NeoForge checks it against the connecting side.
     */
    public PayloadRegistrar(String version) { this.version = version; }

    /**
     * Returns void, whereas NeoForge's returns the registrar for chaining.
     */
    public <T extends CustomPacketPayload> void playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        Network.registerClientbound(type, codec);
        // On the client the context's player is the client's own player.
        Network.clientReceiver(type, payload -> handler.handle(payload, () -> Minecraft.getInstance().player));
    }

    public <T extends CustomPacketPayload> void playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        Network.registerServerbound(type, codec);
        Network.serverReceiver(type, (payload, sender) -> handler.handle(payload, (IPayloadContext) () -> sender));
    }

    @Override public String toString() { return "PayloadRegistrar[" + version + "]"; }
}
