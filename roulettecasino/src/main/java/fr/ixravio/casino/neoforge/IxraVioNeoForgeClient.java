/*
 * Client-only NeoForge entry point that connects shared client code to the loader's events. The
 * constructor initializes client settings, then adds mod-bus listeners for registration and
 * picture-in-picture renderers. It also adds game-bus listeners for item use, client ticks and
 * logout. Each listener forwards to a static handler in IxraVioClient, so this class only adapts
 * events.
 */
package fr.ixravio.casino.neoforge;

import fr.ixravio.casino.CasinoSettingsClient;
import fr.ixravio.casino.GuideSceneRenderer;
import fr.ixravio.casino.IxraVioClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.core.registries.BuiltInClientRegistries;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@Mod(value = "roulettecasino", dist = Dist.CLIENT)
public final class IxraVioNeoForgeClient {

    /**
     * RegisterEvent fires once per registry, so the key check runs each shared registration
     * routine only while its own registry is filled; every other registry falls through untouched.
     */
    private static void registerClientEntries(RegisterEvent event) {
        ResourceKey<? extends Registry<?>> key = event.getRegistryKey();
        if (key.equals(BuiltInClientRegistries.MENU_SCREEN.key())) {
            IxraVioClient.registerScreens(IxraVioClient::screen);
        } else if (key.equals(BuiltInClientRegistries.BLOCK_ENTITY_RENDERER.key())) {
            IxraVioClient.registerBlockEntityRenderers(IxraVioClient::blockEntityRenderer);
        } else if (key.equals(BuiltInClientRegistries.ENTITY_RENDERER.key())) {
            IxraVioClient.registerEntityRenderers(IxraVioClient::entityRenderer);
        }
    }

    public IxraVioNeoForgeClient(IEventBus modBus) {
        CasinoSettingsClient.init();
        modBus.addListener(RegisterEvent.class, IxraVioNeoForgeClient::registerClientEntries);
        modBus.addListener(RegisterPictureInPictureRenderersEvent.class,
                event -> event.register(GuideSceneRenderer.State.class, GuideSceneRenderer::new));
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickItem.class, event -> {
            InteractionResult result = IxraVioClient.onUseItem(event.getEntity(), event.getLevel(), event.getHand());
            // PASS lets normal item use go ahead; any other result cancels the event and reports
            // that result as the interaction outcome.
            if (result != InteractionResult.PASS) {
                event.setCancellationResult(result);
                event.setCanceled(true);
            }
        });
        // The Post variant calls the handler after each client tick finishes.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class,
                event -> IxraVioClient.onClientTick(Minecraft.getInstance()));
        // Lets shared client code react when the player leaves a server or world.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class,
                event -> IxraVioClient.onDisconnect());
    }
}
