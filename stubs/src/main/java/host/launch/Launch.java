// Host part (no published counterpart): one started game: the loader that loaded the mod, the stand-in server and its
// joined player. Tests read it and tick it; main prints its report.
package host.launch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import host.agent.MixinAgent;
import host.net.Network;
import net.fabricmc.fabric.api.registry.FlammableBlockRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public final class Launch {
    public final String loader;
    /** What the loader ran: Fabric entrypoint classes, or NeoForge @Mod classes. */
    public final List<String> entries;
    /** The contents each vanilla creative tab got from the mod, in order. */
    public final Map<ResourceKey<CreativeModeTab>, List<ItemLike>> tabs;
    public final MinecraftServer server;
    public final ServerPlayer player;
    private final boolean client;
    private int ticks;
    private int toClientDecoded;
    private boolean stopped;

    Launch(String loader, List<String> entries, Map<ResourceKey<CreativeModeTab>, List<ItemLike>> tabs, boolean client) {
        this.loader = loader;
        this.entries = List.copyOf(entries);
        this.tabs = tabs;
        this.client = client;
        this.server = new MinecraftServer();
        // The order a server start gives: started, the loaded chunks, then a player joins and is connected.
        GameHooks.serverStarted(server);
        for (ServerLevel level : server.getAllLevels())
            for (var chunk : level.loadedChunks()) GameHooks.chunkLoad(level, chunk, false);
        this.player = server.joinPlayer("Player");
        Network.connect(player);
        GameHooks.playerJoined(player);
        toClientDecoded += Network.flushToClient(client);
        Launcher.checkMixins();
    }

    /** n server ticks: received payloads, the server's tick, the end-of-tick events, then payloads to the client. */
    public Launch tick(int n) {
        if (stopped) throw new IllegalStateException("The server of this launch has stopped");
        for (int i = 0; i < n; i++) {
            Network.flushToServer();
            server.tickServer();
            GameHooks.endServerTick(server);
            toClientDecoded += Network.flushToClient(client);
            ticks++;
            Launcher.checkMixins();
        }
        return this;
    }

    public Launch stop() {
        if (!stopped) {
            stopped = true;
            GameHooks.serverStopped(server);
        }
        return this;
    }

    public int ticks() { return ticks; }

    public boolean stopped() { return stopped; }

    /** Registry name (block, item, ...) to namespace to how many entries, read from BuiltInRegistries now. */
    public Map<String, Map<String, Integer>> registered() {
        Map<String, Map<String, Integer>> out = new LinkedHashMap<>();
        count(out, "block", BuiltInRegistries.BLOCK);
        count(out, "item", BuiltInRegistries.ITEM);
        count(out, "block_entity_type", BuiltInRegistries.BLOCK_ENTITY_TYPE);
        count(out, "menu", BuiltInRegistries.MENU);
        count(out, "sound_event", BuiltInRegistries.SOUND_EVENT);
        count(out, "entity_type", BuiltInRegistries.ENTITY_TYPE);
        count(out, "creative_mode_tab", BuiltInRegistries.CREATIVE_MODE_TAB);
        count(out, "point_of_interest_type", BuiltInRegistries.POINT_OF_INTEREST_TYPE);
        count(out, "villager_profession", BuiltInRegistries.VILLAGER_PROFESSION);
        return out;
    }

    private static <T> void count(Map<String, Map<String, Integer>> out, String name, Registry<T> registry) {
        Map<String, Integer> byNamespace = new TreeMap<>();
        for (T value : registry) {
            Identifier id = registry.getKey(value);
            byNamespace.merge(id == null ? "?" : id.getNamespace(), 1, Integer::sum);
        }
        out.put(name, byNamespace);
    }

    public String report() {
        List<String> lines = new ArrayList<>();
        lines.add("loader: " + loader + (client ? " (client)" : " (server)"));
        lines.add("ran: " + String.join(", ", entries));
        lines.add("mixins configs applied: " + MixinAgent.CONFIGS);
        lines.add("registered (per namespace):");
        registered().forEach((name, counts) -> lines.add("  " + name + ": " + counts));
        int flammable = 0;
        for (Block block : BuiltInRegistries.BLOCK) if (FlammableBlockRegistry.getDefaultInstance().get(block) != null) flammable++;
        lines.add("flammable blocks (Fabric registry): " + flammable);
        tabs.forEach((key, items) -> lines.add("creative tab " + key.identifier() + ": " + items.size() + " entries from the mod"));
        lines.add("payloads: " + Network.sentToClient() + " sent to the client (" + toClientDecoded + " decoded, "
                + Network.handledByClient() + " handled), " + Network.sentToServer() + " sent to the server ("
                + Network.handledByServer() + " handled)");
        lines.add("player: " + player.getGameProfile().name() + " in " + player.level().dimension().identifier());
        lines.add("ticks run: " + ticks + ", overworld game time: " + server.overworld().getGameTime()
                + (stopped ? ", server stopped" : ", server running"));
        return String.join(System.lineSeparator(), lines);
    }
}
