// Stand-in for Minecraft's net.minecraft.client.Minecraft: the one client. It holds the level, the player, the
// game mode that reaches the server, the open screen, the font and the resource, sound and render managers.
// The host shows screens with setScreenAndShow and advances the client with tick().
package net.minecraft.client;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;
    private static final int GUI_WIDTH = 640, GUI_HEIGHT = 360; // the GUI-scaled window

    public final Font font = new Font();
    public final Options options = new Options();
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public Screen screen; // the open screen; set through setScreenAndShow
    private final ResourceManager resourceManager;
    private final SoundManager soundManager;
    private final MusicManager musicManager = new MusicManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(font, new ItemModelResolver());
    private final BlockColors blockColors = new BlockColors();
    private final ClientPacketListener connection = new ClientPacketListener(this);

    private Minecraft() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        resourceManager = new ResourceManager(loader != null ? loader : Minecraft.class.getClassLoader());
        soundManager = new SoundManager(resourceManager);
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Replaces the open screen (null closes it); the new one is sized to the window and builds its widgets. */
    public void setScreenAndShow(Screen next) {
        Screen old = screen;
        if (old == next) return;
        screen = next;
        if (old != null) old.removed();
        if (next != null) {
            next.added();
            next.init(GUI_WIDTH, GUI_HEIGHT);
        }
    }

    /** One client tick: the open screen, the level's ambient effects around the player (unless paused), then the sounds. */
    public void tick() {
        if (screen != null) screen.tick();
        if (!isPaused() && level != null && player != null) {
            BlockPos at = player.blockPosition();
            level.animateTick(at.getX(), at.getY(), at.getZ());
        }
        soundManager.tick();
    }

    /** Draws one frame of the open screen, background then contents, with the mouse at (mouseX, mouseY); null when no screen is open. */
    public GuiGraphicsExtractor extractFrame(int mouseX, int mouseY, float partialTick) {
        if (screen == null) return null;
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(mouseX, mouseY, partialTick);
        screen.extractBackground(g);
        screen.extractRenderState(g, mouseX, mouseY, partialTick);
        return g;
    }

    public boolean isPaused() { return screen != null && screen.isPauseScreen(); }
    public ClientPacketListener getConnection() { return level == null ? null : connection; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public SoundManager getSoundManager() { return soundManager; }
    public MusicManager getMusicManager() { return musicManager; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public ModelManager getModelManager() { return modelManager; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
    public BlockColors getBlockColors() { return blockColors; }
}
