// Host part (no published counterpart): the stand-in connection between the server and one client, shared by both loaders' stand-ins.
// Payloads are encoded with their type's StreamCodec into netty bytes, queued, then decoded and handed to the receiver.
package host.net;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class Network {
    /** One encoded payload: to a client (player = the receiver) or to the server (player = the sender). */
    public record Packet(ServerPlayer player, CustomPacketPayload.Type<?> type, byte[] bytes) {}

    private static final Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> TO_CLIENT = new ConcurrentHashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> TO_SERVER = new ConcurrentHashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, Consumer<CustomPacketPayload>> CLIENT_RECEIVERS = new ConcurrentHashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, BiConsumer<CustomPacketPayload, ServerPlayer>> SERVER_RECEIVERS = new ConcurrentHashMap<>();
    private static final Queue<Packet> CLIENT_QUEUE = new ConcurrentLinkedQueue<>();
    private static final Queue<Packet> SERVER_QUEUE = new ConcurrentLinkedQueue<>();
    private static final AtomicInteger SENT_TO_CLIENT = new AtomicInteger(), SENT_TO_SERVER = new AtomicInteger();
    private static final AtomicInteger HANDLED_BY_CLIENT = new AtomicInteger(), HANDLED_BY_SERVER = new AtomicInteger();
    /** The player whose client the stand-in client plays: the sender of client-to-server payloads. */
    private static volatile ServerPlayer clientPlayer;

    private Network() {}

    public static <T extends CustomPacketPayload> void registerClientbound(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        register(TO_CLIENT, type, codec);
    }

    public static <T extends CustomPacketPayload> void registerServerbound(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        register(TO_SERVER, type, codec);
    }

    private static void register(Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> map,
                                 CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec) {
        if (map.putIfAbsent(type, codec) != null) throw new IllegalArgumentException("Payload type registered twice: " + type);
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void clientReceiver(CustomPacketPayload.Type<T> type, Consumer<T> receiver) {
        if (!TO_CLIENT.containsKey(type)) throw new IllegalArgumentException("Receiver for an unregistered clientbound payload type: " + type);
        if (CLIENT_RECEIVERS.putIfAbsent(type, payload -> receiver.accept((T) payload)) != null)
            throw new IllegalArgumentException("Second client receiver for " + type);
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void serverReceiver(CustomPacketPayload.Type<T> type, BiConsumer<T, ServerPlayer> receiver) {
        if (!TO_SERVER.containsKey(type)) throw new IllegalArgumentException("Receiver for an unregistered serverbound payload type: " + type);
        if (SERVER_RECEIVERS.putIfAbsent(type, (payload, player) -> receiver.accept((T) payload, player)) != null)
            throw new IllegalArgumentException("Second server receiver for " + type);
    }

    /** Connects the stand-in client as this player (the launcher does it when the player joins). */
    public static void connect(ServerPlayer player) { clientPlayer = player; }

    public static ServerPlayer clientPlayer() { return clientPlayer; }

    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        CLIENT_QUEUE.add(new Packet(player, payload.type(), encode(TO_CLIENT, payload, "clientbound")));
        SENT_TO_CLIENT.incrementAndGet();
    }

    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer sender = clientPlayer;
        if (sender == null) throw new IllegalStateException("The client is not connected to a server");
        SERVER_QUEUE.add(new Packet(sender, payload.type(), encode(TO_SERVER, payload, "serverbound")));
        SENT_TO_SERVER.incrementAndGet();
    }

    /** Decodes the queued client-to-server payloads and hands each to its server receiver with the sender; returns how many. */
    public static int flushToServer() {
        int count = 0;
        for (Packet packet; (packet = SERVER_QUEUE.poll()) != null; count++) {
            CustomPacketPayload payload = decode(TO_SERVER, packet);
            BiConsumer<CustomPacketPayload, ServerPlayer> receiver = SERVER_RECEIVERS.get(packet.type());
            if (receiver != null) {
                receiver.accept(payload, packet.player());
                HANDLED_BY_SERVER.incrementAndGet();
            }
        }
        return count;
    }

    /**
     * Decodes the queued server-to-client payloads (so every codec round trip is checked); with dispatch, those for the
     * connected client go to their client receiver. Returns how many were decoded.
     */
    public static int flushToClient(boolean dispatch) {
        int count = 0;
        for (Packet packet; (packet = CLIENT_QUEUE.poll()) != null; count++) {
            CustomPacketPayload payload = decode(TO_CLIENT, packet);
            Consumer<CustomPacketPayload> receiver = CLIENT_RECEIVERS.get(packet.type());
            if (dispatch && receiver != null && packet.player() == clientPlayer) {
                receiver.accept(payload);
                HANDLED_BY_CLIENT.incrementAndGet();
            }
        }
        return count;
    }

    public static int sentToClient() { return SENT_TO_CLIENT.get(); }
    public static int sentToServer() { return SENT_TO_SERVER.get(); }
    public static int handledByClient() { return HANDLED_BY_CLIENT.get(); }
    public static int handledByServer() { return HANDLED_BY_SERVER.get(); }

    @SuppressWarnings("unchecked")
    private static byte[] encode(Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> map, CustomPacketPayload payload, String direction) {
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) map.get(payload.type());
        if (codec == null) throw new IllegalArgumentException("Unregistered " + direction + " payload type: " + payload.type());
        ByteBuf bytes = Unpooled.buffer();
        codec.encode(wrap(bytes), payload);
        return ByteBufUtil.getBytes(bytes);
    }

    @SuppressWarnings("unchecked")
    private static CustomPacketPayload decode(Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> map, Packet packet) {
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) map.get(packet.type());
        RegistryFriendlyByteBuf buf = wrap(Unpooled.wrappedBuffer(packet.bytes()));
        CustomPacketPayload payload = codec.decode(buf);
        if (buf.readableBytes() > 0)
            throw new IllegalStateException("Payload " + packet.type() + " left " + buf.readableBytes() + " bytes unread");
        return payload;
    }

    private static RegistryFriendlyByteBuf wrap(ByteBuf bytes) { return new RegistryFriendlyByteBuf(bytes); }
}
