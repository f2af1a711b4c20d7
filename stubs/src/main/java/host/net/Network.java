// Host part (no published counterpart): the stand-in connection between the server and one client, shared by both loaders' stand-ins.
// Payloads are encoded with their type's StreamCodec into netty bytes, queued, then decoded and handed to the receiver.
// With a client attached (the launcher's client mode), the game's own packets travel the same queue to the client:
// a menu the server opens for the player (the client makes its copy with the MenuType and shows the registered screen),
// the menu's changed slots, data values and carried stack, and the menu's closing.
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
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public final class Network {
    /** One encoded payload: to a client (player = the receiver) or to the server (player = the sender). */
    public record Packet(ServerPlayer player, CustomPacketPayload.Type<?> type, byte[] bytes) implements ToClient {}
    /** One of the game's own packets to the client of player: what it does there. */
    public record GamePacket(ServerPlayer player, String name, Consumer<Minecraft> handler) implements ToClient {}
    /** A payload as its receiver got it (decoded), with the sending player (to the server) or the receiving one (to a client). */
    public record Received(CustomPacketPayload payload, ServerPlayer player) {}
    /** What the client queue holds, in the order sent. */
    public sealed interface ToClient permits Packet, GamePacket { ServerPlayer player(); }

    private static final Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> TO_CLIENT = new ConcurrentHashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> TO_SERVER = new ConcurrentHashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, Consumer<CustomPacketPayload>> CLIENT_RECEIVERS = new ConcurrentHashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, BiConsumer<CustomPacketPayload, ServerPlayer>> SERVER_RECEIVERS = new ConcurrentHashMap<>();
    private static final Queue<ToClient> CLIENT_QUEUE = new ConcurrentLinkedQueue<>();
    private static final Queue<Packet> SERVER_QUEUE = new ConcurrentLinkedQueue<>();
    private static final AtomicInteger SENT_TO_CLIENT = new AtomicInteger(), SENT_TO_SERVER = new AtomicInteger();
    private static final AtomicInteger HANDLED_BY_CLIENT = new AtomicInteger(), HANDLED_BY_SERVER = new AtomicInteger();
    private static final Map<CustomPacketPayload.Type<?>, Received> LAST_RECEIVED = new ConcurrentHashMap<>();
    /** The player whose client the stand-in client plays: the sender of client-to-server payloads. */
    private static volatile ServerPlayer clientPlayer;
    /** The stand-in client playing as clientPlayer, once attached (client mode only). */
    private static volatile Minecraft client;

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

    /**
     * Attaches the stand-in client to the connected player: from here on the game's packets for it are queued (menus
     * opened and closed, slot, data and carried changes), starting with its inventory's contents.
     */
    public static void attachClient(Minecraft minecraft) {
        client = minecraft;
        ServerPlayer player = clientPlayer;
        if (player == null) throw new IllegalStateException("Connect the player before attaching its client");
        LevelSync.sendLevel(player, player.level());
        player.inventoryMenu.setSynchronizer(new MenuSync(player));
    }

    /** Queues one of the game's packets for the attached client (dropped when none is attached or it is another player's). */
    public static void queueToClient(GamePacket packet) {
        if (client != null && packet.player() == clientPlayer) CLIENT_QUEUE.add(packet);
    }

    public static Minecraft client() { return client; }

    /** The server opened a menu for player: the client opens its own copy, made by the menu type, with its screen. */
    public static void menuOpened(ServerPlayer player, AbstractContainerMenu menu, Component title) {
        if (client == null || player != clientPlayer) return;
        MenuType<?> type = menu.getType();
        int id = menu.containerId;
        if (type != null) CLIENT_QUEUE.add(new GamePacket(player, "open_screen", mc -> MenuScreens.create(type, mc, id, title)));
        menu.setSynchronizer(new MenuSync(player));
    }

    /** The server closed player's menu: the client closes it if it still shows that one. */
    public static void menuClosed(ServerPlayer player, AbstractContainerMenu menu) {
        if (client == null || player != clientPlayer) return;
        int id = menu.containerId;
        CLIENT_QUEUE.add(new GamePacket(player, "container_close", mc -> {
            if (mc.player != null && mc.player.containerMenu.containerId == id && id != 0) mc.player.clientSideCloseContainer();
        }));
    }

    /** Sends a server menu's changes to the client's menu of the same container id. */
    private record MenuSync(ServerPlayer player) implements AbstractContainerMenu.Synchronizer {
        private static AbstractContainerMenu clientMenu(Minecraft mc, int id) {
            if (mc.player == null) return null;
            if (id == 0) return mc.player.inventoryMenu;
            return mc.player.containerMenu.containerId == id ? mc.player.containerMenu : null;
        }

        @Override public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            int id = menu.containerId;
            CLIENT_QUEUE.add(new GamePacket(player, "container_set_slot", mc -> {
                AbstractContainerMenu target = clientMenu(mc, id);
                if (target != null && slot < target.slots.size()) target.getSlot(slot).set(stack.copy());
            }));
        }

        @Override public void sendDataChange(AbstractContainerMenu menu, int dataId, int value) {
            int id = menu.containerId;
            CLIENT_QUEUE.add(new GamePacket(player, "container_set_data", mc -> {
                AbstractContainerMenu target = clientMenu(mc, id);
                if (target != null) target.setData(dataId, value);
            }));
        }

        @Override public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
            int id = menu.containerId;
            CLIENT_QUEUE.add(new GamePacket(player, "set_carried", mc -> {
                AbstractContainerMenu target = clientMenu(mc, id);
                if (target != null) target.setCarried(stack.copy());
            }));
        }
    }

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
                LAST_RECEIVED.put(packet.type(), new Received(payload, packet.player()));
                receiver.accept(payload, packet.player());
                HANDLED_BY_SERVER.incrementAndGet();
            }
        }
        return count;
    }

    /**
     * Decodes the queued server-to-client payloads (so every codec round trip is checked); with dispatch, those for the
     * connected client go to their client receiver, and the game's packets to the attached client. Returns how many
     * payloads were decoded.
     */
    public static int flushToClient(boolean dispatch) {
        int count = 0;
        for (ToClient next; (next = CLIENT_QUEUE.poll()) != null; ) {
            if (next instanceof GamePacket game) {
                if (dispatch && client != null && game.player() == clientPlayer) game.handler().accept(client);
                continue;
            }
            Packet packet = (Packet) next;
            count++;
            CustomPacketPayload payload = decode(TO_CLIENT, packet);
            Consumer<CustomPacketPayload> receiver = CLIENT_RECEIVERS.get(packet.type());
            if (dispatch && receiver != null && packet.player() == clientPlayer) {
                LAST_RECEIVED.put(packet.type(), new Received(payload, packet.player()));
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
    /** The last payload of this type handed to its receiver (decoded from the bytes sent), or null. */
    public static Received lastReceived(CustomPacketPayload.Type<?> type) { return LAST_RECEIVED.get(type); }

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
