// Host part (no published counterpart): one started game: the loader that loaded the mod, the stand-in server and its
// joined player. Tests read it and tick it; main prints its report.
//
// Client API (Launcher.startClient("fabric") or ("neoforge"); one start per JVM, shared by a test class's tests):
//   launch.minecraft()        the stand-in client (Minecraft.getInstance()): .player (LocalPlayer), .level, .screen,
//                             .gameMode (reaches launch.player's open menu), .font, getSoundManager()...
//   launch.player             the server's ServerPlayer that the client plays; launch.server, launch.level()
//   launch.tick(n)            n rounds of: payloads to the server handled, server tick, end-of-tick events, payloads and
//                             game packets to the client handled (menu opened -> its registered screen shows, with the
//                             client menu made by the MenuType; slots, data slots and carried stack kept in step; menu
//                             closed -> screen closed; the blocks and block-entity update tags the server marked for
//                             clients, see host.net.LevelSync), then the client tick (client level time and block-entity
//                             client tickers, screen tick, the blocks' animateTick at random spots around the player,
//                             sounds, END_CLIENT_TICK / ClientTickEvent.Post)
//   launch.sync()             the two flushes without a tick (payloads both ways, game packets to the client)
//   launch.screen()           the open screen (null if none); launch.clientMenu() the client's open menu
//   launch.frame(x, y)        draws one frame of the open screen with the mouse at (x, y): the recorded draws, and each
//                             picture-in-picture state run through its registered renderer (frame.pictures())
//   launch.renderBlockEntity(be) extracts and submits be's registered renderer, recorded (null if none registered)
//   launch.clientBlockEntity(pos) the client level's copy of the block entity at pos (made by the client level when
//                             the server's block reached it, loaded with its update tag), or null
//   launch.useItemOnClient(hand) the client's item use (UseItemCallback / RightClickItem) with the client player
//   launch.click(x, y, button) a mouse press and release on the open screen at (x, y) (0 left, 1 right)
//   launch.press(widget)      a left click at the centre of one of the screen's widgets (a Button presses if active)
//   launch.showEveryScreen()  opens each registered screen once on the client, draws a frame, closes it (main's report)
// What a screen sends (menu buttons and slot clicks through minecraft().gameMode, payloads through
// CasinoClientPlatform.sendToServer) reaches the server's menu at once or with the next sync()/tick(1); what the
// server changes in return shows on the client after the next sync()/tick(1).
package host.launch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import com.mojang.blaze3d.vertex.PoseStack;

import host.agent.MixinAgent;
import host.net.LevelSync;
import host.net.Network;
import net.fabricmc.fabric.api.registry.FlammableBlockRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class Launch {
    public final String loader;
    /** What the loader ran: Fabric entrypoint classes, or NeoForge @Mod classes. */
    public final List<String> entries;
    /** The contents each vanilla creative tab got from the mod, in order. */
    public final Map<ResourceKey<CreativeModeTab>, List<ItemLike>> tabs;
    public final MinecraftServer server;
    public final ServerPlayer player;
    private final boolean client;
    /** The stand-in client (client mode), and one picture-in-picture renderer per render state class. */
    private final Minecraft minecraft;
    private final Map<Class<?>, PictureInPictureRenderer<?>> pictures = new LinkedHashMap<>();
    private int ticks;
    private int toClientDecoded;
    private boolean stopped;

    Launch(String loader, List<String> entries, Map<ResourceKey<CreativeModeTab>, List<ItemLike>> tabs, boolean client,
           Map<Class<?>, Supplier<? extends PictureInPictureRenderer<?>>> pictureFactories) {
        this.loader = loader;
        this.entries = List.copyOf(entries);
        this.tabs = tabs;
        this.client = client;
        // The server's data pack load binds the item tags the mods ship.
        DataTags.bind(BuiltInRegistries.ITEM);
        this.server = new MinecraftServer();
        // The order a server start gives: started, the loaded chunks, then a player joins (its join events) and is connected.
        GameHooks.serverStarted(server);
        for (ServerLevel level : server.getAllLevels())
            for (var chunk : level.loadedChunks()) GameHooks.chunkLoad(level, chunk, false);
        this.player = server.joinPlayer("Player");
        Network.connect(player);
        if (client) {
            // The client joins as that player: its own level and player, and the game mode that reaches the server.
            minecraft = Minecraft.getInstance();
            minecraft.level = new ClientLevel();
            minecraft.player = new LocalPlayer(minecraft.level, player.getGameProfile());
            minecraft.player.setPos(player.getX(), player.getY(), player.getZ());
            minecraft.gameMode = new MultiPlayerGameMode(player);
            Network.attachClient(minecraft);
            pictureFactories.forEach((type, factory) -> pictures.put(type, factory.get()));
        } else {
            minecraft = null;
        }
        toClientDecoded += Network.flushToClient(client);
        Launcher.checkMixins();
    }

    public boolean client() { return client; }

    private Minecraft requireClient() {
        if (minecraft == null) throw new IllegalStateException("This launch has no client: start it with Launcher.startClient");
        return minecraft;
    }

    /** The stand-in client (client mode only). */
    public Minecraft minecraft() { return requireClient(); }

    public ServerLevel level() { return server.overworld(); }

    /** The client's open screen, or null. */
    public Screen screen() { return requireClient().screen; }

    /** The client's open menu (its inventory menu when none is open). */
    public AbstractContainerMenu clientMenu() { return requireClient().player.containerMenu; }

    /** Handles what is queued both ways without a tick: payloads to the server, then payloads and packets to the client. */
    public Launch sync() {
        Network.flushToServer();
        if (client) LevelSync.sendChanges(player, player.level());
        toClientDecoded += Network.flushToClient(client);
        Launcher.checkMixins();
        return this;
    }

    /** The client's use of the item in hand (the client-side item use hooks), with the client player and level. */
    public InteractionResult useItemOnClient(InteractionHand hand) {
        Minecraft mc = requireClient();
        InteractionResult result = GameHooks.useItem(mc.player, mc.level, hand);
        Launcher.checkMixins();
        return result;
    }

    /** A mouse press then release at (x, y) on the open screen (button 0 left, 1 right); whether the press was handled. */
    public boolean click(double x, double y, int button) {
        Screen screen = requireClient().screen;
        if (screen == null) throw new IllegalStateException("No screen is open");
        MouseButtonEvent event = new MouseButtonEvent(x, y, button);
        boolean handled = screen.mouseClicked(event, false);
        if (minecraft.screen == screen) screen.mouseReleased(event);
        Launcher.checkMixins();
        return handled;
    }

    /** A left click at the centre of a widget of the open screen. */
    public boolean press(AbstractWidget widget) {
        return click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0);
    }

    /** One drawn frame of the open screen: its recorded draws, and what its picture-in-picture renderers submitted. */
    public record Frame(GuiGraphicsExtractor graphics, SubmitNodeStorage pictures) {}

    /** Draws one frame of the open screen with the mouse at (mouseX, mouseY); null when no screen is open. */
    public Frame frame(int mouseX, int mouseY) {
        GuiGraphicsExtractor graphics = requireClient().extractFrame(mouseX, mouseY, 0.0F);
        if (graphics == null) return null;
        SubmitNodeStorage storage = new SubmitNodeStorage();
        for (PictureInPictureRenderState state : graphics.renderState().picturesInPicture()) prepare(state, storage);
        Launcher.checkMixins();
        return new Frame(graphics, storage);
    }

    @SuppressWarnings("unchecked")
    private <T extends PictureInPictureRenderState> void prepare(T state, SubmitNodeStorage storage) {
        PictureInPictureRenderer<T> renderer = (PictureInPictureRenderer<T>) pictures.get(state.getClass());
        if (renderer == null) throw new IllegalStateException("No picture-in-picture renderer registered for " + state.getClass());
        renderer.prepare(state, storage, 2);
    }

    /** The client level's block entity at pos (mirrored from the server's level), or null. */
    public BlockEntity clientBlockEntity(BlockPos pos) { return requireClient().level.getBlockEntity(pos); }

    /** The picture-in-picture renderers the client entries registered, by render state class. */
    public Map<Class<?>, PictureInPictureRenderer<?>> pictureRenderers() { return pictures; }

    /**
     * One frame of a block entity through its registered renderer (extract a fresh render state, submit it at its
     * block), seen from one block south of it; the recorded submissions, or null when no renderer is registered.
     */
    public SubmitNodeStorage renderBlockEntity(BlockEntity blockEntity) {
        SubmitNodeStorage storage = new SubmitNodeStorage();
        CameraRenderState camera = new CameraRenderState();
        camera.pos = Vec3.atCenterOf(blockEntity.getBlockPos()).add(0, 0, 1);
        boolean drawn = requireClient().getBlockEntityRenderDispatcher()
                .submit(blockEntity, 0.0F, camera.pos, new PoseStack(), storage, camera);
        Launcher.checkMixins();
        return drawn ? storage : null;
    }

    /** n server ticks: received payloads, the server's tick, the end-of-tick events, then payloads to the client. */
    public Launch tick(int n) {
        if (stopped) throw new IllegalStateException("The server of this launch has stopped");
        for (int i = 0; i < n; i++) {
            Network.flushToServer();
            server.tickServer();
            GameHooks.endServerTick(server);
            // The connection's own tick, after the level's: what the open menu and the level changed this tick goes out.
            if (client) {
                player.containerMenu.broadcastChanges();
                LevelSync.sendChanges(player, player.level());
            }
            toClientDecoded += Network.flushToClient(client);
            if (client) {
                // What the server tells the client each tick: the time, and where its player stands and which slot it holds.
                minecraft.level.setGameTime(server.overworld().getGameTime());
                minecraft.level.tick();
                if (!minecraft.player.position().equals(player.position())) minecraft.player.setPos(player.getX(), player.getY(), player.getZ());
                minecraft.player.getInventory().setSelectedSlot(player.getInventory().getSelectedSlot());
                // The server also tells the client its game mode.
                minecraft.player.setCreative(player.isCreative());
                minecraft.tick();
                GameHooks.endClientTick(minecraft);
            }
            ticks++;
            Launcher.checkMixins();
        }
        return this;
    }

    public Launch stop() {
        if (!stopped) {
            stopped = true;
            if (client) GameHooks.clientDisconnect(minecraft);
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

    private static <T> String names(Registry<T> registry, java.util.Set<? extends T> values) {
        List<String> out = new ArrayList<>();
        for (T value : values) out.add(String.valueOf(registry.getKey(value)));
        out.sort(null);
        return out.size() + " types " + out;
    }

    /**
     * Opens each registered screen on the client in turn, as if the server had opened its menu (the client menu made by
     * the MenuType), draws one frame of it and closes it; one line per screen (client mode; main shows it).
     */
    public List<String> showEveryScreen() {
        Minecraft mc = requireClient();
        List<String> out = new ArrayList<>();
        int id = 1000;
        for (MenuType<?> type : MenuScreens.registeredTypes()) {
            MenuScreens.create(type, mc, ++id, Component.literal(String.valueOf(BuiltInRegistries.MENU.getKey(type))));
            Frame frame = frame(mc.screen.width / 2, mc.screen.height / 2);
            out.add("screen for " + BuiltInRegistries.MENU.getKey(type) + ": " + mc.screen.getClass().getSimpleName() + ", "
                    + mc.screen.children().size() + " widgets, " + frame.graphics().drawn.size() + " draws in a frame");
            mc.player.clientSideCloseContainer();
        }
        out.sort(null);
        sync();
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
        if (client) {
            lines.add("client: screens for " + names(BuiltInRegistries.MENU, MenuScreens.registeredTypes()));
            lines.add("client: block entity renderers for " + names(BuiltInRegistries.BLOCK_ENTITY_TYPE, BlockEntityRenderers.registeredTypes()));
            lines.add("client: entity renderers for " + names(BuiltInRegistries.ENTITY_TYPE, EntityRenderers.registeredTypes()));
            List<String> pip = new ArrayList<>();
            pictures.forEach((type, renderer) -> pip.add(type.getSimpleName() + " -> " + renderer.getClass().getSimpleName()));
            lines.add("client: picture-in-picture renderers " + pip);
            lines.add("client: " + minecraft.player.getGameProfile().name() + " at " + minecraft.player.blockPosition()
                    + ", screen " + (minecraft.screen == null ? "none" : minecraft.screen.getClass().getSimpleName())
                    + ", client level game time " + minecraft.level.getGameTime());
        }
        lines.add("player: " + player.getGameProfile().name() + " in " + player.level().dimension().identifier());
        lines.add("ticks run: " + ticks + ", overworld game time: " + server.overworld().getGameTime()
                + (stopped ? ", server stopped" : ", server running"));
        return String.join(System.lineSeparator(), lines);
    }
}
