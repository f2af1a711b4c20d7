package fr.ixravio.casino;

import fr.ixravio.casinodeco.CasinoDecoClient;
import fr.ixravio.casinosound.client.CasinoSoundClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The loader-independent half of the client, called by each loader's own client wiring.
 *
 * <p>Registration goes through small registrar interfaces, so the platform code only has to
 * translate them to its own registration mechanism.
 */
public final class IxraVioClient {
    private IxraVioClient() {}

    /** Registers every menu screen. */
    public static void registerScreens(ScreenRegistrar screens) {
        // Only the roulette module has menu screens.
        RouletteClient.registerScreens(screens);
    }

    /** Registers every block-entity renderer. */
    public static void registerBlockEntityRenderers(BlockEntityRendererRegistrar renderers) {
        // Only the roulette module has block-entity renderers.
        RouletteClient.registerBlockEntityRenderers(renderers);
    }

    /** Registers every entity renderer. */
    public static void registerEntityRenderers(EntityRendererRegistrar renderers) {
        // Roulette and decoration both register their entity renderers through the same registrar.
        RouletteClient.registerEntityRenderers(renderers);
        CasinoDecoClient.registerEntityRenderers(renderers);
    }

    /** Routes an item use to {@link RouletteClient}. */
    public static InteractionResult onUseItem(Player player, Level level,
                                              InteractionHand hand) {
        // The result from RouletteClient is returned unchanged for every item use.
        return RouletteClient.onUseItem(player, level, hand);
    }

    /**
     * The client tick: the casino sounds, and the dealer renderer pointed at the current level.
     */
    public static void onClientTick(Minecraft minecraft) {
        CasinoSoundClient.tick(minecraft);
        // minecraft.level is null while no world is loaded, and the renderer is handed that null
        // as is. onDisconnect passes null explicitly.
        EasyNpcDealerRenderer.onClientLevel(minecraft.level);
    }

    /**
     * Forgets the state bound to the connection: the server's bet rules, the derby lobby and the
     * dealer renderer's level.
     */
    public static void onDisconnect() {
        // Clears what the last server sent, so a later connection starts without it until that
        // server sends its own.
        CasinoBetRules.forget();
        DerbyLobby.clear();
        EasyNpcDealerRenderer.onClientLevel(null);
    }

    /** The game's registration behind {@link ScreenRegistrar}, for the loaders to pass on. */
    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void screen(
            MenuType<? extends M> type, ScreenFactory<M, U> factory) {
        MenuScreens.register(type, factory::create);
    }

    /** The game's registration behind {@link BlockEntityRendererRegistrar}. */
    public static <T extends BlockEntity, S extends BlockEntityRenderState> void blockEntityRenderer(
            BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
        BlockEntityRenderers.register(type, provider);
    }

    /** The game's registration behind {@link EntityRendererRegistrar}. */
    public static <T extends Entity> void entityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        EntityRenderers.register(type, provider);
    }

    /** Puts a menu screen behind a menu type. */
    @FunctionalInterface
    public interface ScreenFactory<M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> {
        /**
         * U must be both a Screen and a MenuAccess of the same menu type M, which ties each screen
         * to its menu.
         */
        U create(M menu, Inventory inventory, Component title);
    }

    /** Registers a menu screen. */
    public interface ScreenRegistrar {
        <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
                MenuType<? extends M> type,
                ScreenFactory<M, U> factory);
    }

    /** Registers a block-entity renderer. */
    public interface BlockEntityRendererRegistrar {
        <T extends BlockEntity, S extends BlockEntityRenderState> void register(
                BlockEntityType<? extends T> type,
                BlockEntityRendererProvider<T, S> provider);
    }

    /** Registers an entity renderer. */
    public interface EntityRendererRegistrar {
        <T extends Entity> void register(
                EntityType<? extends T> type,
                EntityRendererProvider<T> provider);
    }
}
