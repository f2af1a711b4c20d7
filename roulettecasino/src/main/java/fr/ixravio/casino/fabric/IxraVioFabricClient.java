/*
 * Wires the client side under Fabric by handing Fabric's events and registries to
 * `IxraVioClient` and related classes. Item use, client tick end and disconnect events are
 * forwarded there. Screens, block entity renderers and entity renderers are registered through
 * bridge methods. Three server-to-client payload types get global receivers that pass only the
 * payload on. Settings initialisation runs inside the same client initialiser.
 */
package fr.ixravio.casino.fabric;

import fr.ixravio.casino.CasinoBetRules;
import fr.ixravio.casino.CasinoSettings;
import fr.ixravio.casino.CasinoSettingsClient;
import fr.ixravio.casino.DerbyLobby;
import fr.ixravio.casino.GuideSceneRenderer;
import fr.ixravio.casino.IxraVio;
import fr.ixravio.casino.IxraVioClient;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.PictureInPictureRendererRegistry;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** [Fabric] Bootstrap client Fabric. Zéro logique : tout vit dans IxraVioClient. */
public final class IxraVioFabricClient implements ClientModInitializer {

	@Override
	public void onInitializeClient() {
		UseItemCallback.EVENT.register(IxraVioClient::onUseItem);

		IxraVioClient.registerScreens(IxraVioFabricClient::screen);
		// Registers the picture-in-picture renderer that produces a new `GuideSceneRenderer` each
		// time it is asked.
		PictureInPictureRendererRegistry.register(context -> new GuideSceneRenderer());
		IxraVioClient.registerBlockEntityRenderers(IxraVioClient::blockEntityRenderer);
		IxraVioClient.registerEntityRenderers(IxraVioClient::entityRenderer);
		ClientTickEvents.END_CLIENT_TICK.register(IxraVioClient::onClientTick);
		CasinoSettingsClient.init();

		// The receivers ignore the networking context and hand the payload straight to the shared
		// handlers.
		ClientPlayNetworking.registerGlobalReceiver(CasinoSettings.Payload.TYPE, (payload, context) -> CasinoSettings.receive(payload));
		ClientPlayNetworking.registerGlobalReceiver(DerbyLobby.Payload.TYPE, (payload, context) -> DerbyLobby.receive(payload));
		ClientPlayNetworking.registerGlobalReceiver(CasinoBetRules.RulesPayload.TYPE, (payload, context) -> IxraVio.onBetRules(payload));

		// Lets shared client state be reset when the player leaves a server.
		ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> IxraVioClient.onDisconnect());
	}

	/** Pont générique passé à registerScreens. */
	private static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>>
	void screen(MenuType<? extends M> type, IxraVioClient.ScreenFactory<M, U> factory) {
		// Exists so a generic method reference with the right type bounds can be passed to
		// `registerScreens`.
		IxraVioClient.screen(type, factory);
	}
}
