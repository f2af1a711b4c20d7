// Host part (no published counterpart): where the stand-in game fires the loaders' game events. Each hook fires both
// loaders' events; only the running loader's have listeners.
package host.launch;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class GameHooks {
    private static final PacketSender SENDER = new PacketSender() {};

    private GameHooks() {}

    /** A player uses an entity: a result other than PASS ends the interaction before the entity's own handling. */
    public static InteractionResult useEntity(Player player, Level level, InteractionHand hand, Entity entity) {
        InteractionResult result = UseEntityCallback.EVENT.invoker().interact(player, level, hand, entity, null);
        if (result != InteractionResult.PASS) return result;
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, level, hand, entity));
        return event.isCanceled() ? event.getCancellationResult() : InteractionResult.PASS;
    }

    /** A player uses the item in a hand: a result other than PASS ends the use before the item's own handling. */
    public static InteractionResult useItem(Player player, Level level, InteractionHand hand) {
        InteractionResult result = UseItemCallback.EVENT.invoker().interact(player, level, hand);
        if (result != InteractionResult.PASS) return result;
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, level, hand));
        return event.isCanceled() ? event.getCancellationResult() : InteractionResult.PASS;
    }

    /** A chunk of a server level was loaded (or generated). */
    public static void chunkLoad(ServerLevel level, LevelChunk chunk, boolean generated) {
        ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk, generated);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk));
    }

    public static void serverStarted(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    /** The player's play connection is ready. */
    public static void playerJoined(ServerPlayer player) {
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(player), SENDER, player.getServer());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** After the server's tick work: each level's end-of-tick, then the server's. */
    public static void endServerTick(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }

    /** After the client's tick work. */
    public static void endClientTick(Minecraft client) {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** The client leaves the server. */
    public static void clientDisconnect(Minecraft client) {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.getConnection(), client);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
    }

    public static void serverStopped(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }
}
