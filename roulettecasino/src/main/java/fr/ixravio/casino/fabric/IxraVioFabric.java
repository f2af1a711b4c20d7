package fr.ixravio.casino.fabric;

import fr.ixravio.casino.CasinoBetRules;
import fr.ixravio.casino.CasinoSettings;
import fr.ixravio.casino.DerbyLobby;
import fr.ixravio.casino.IxraVio;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.world.item.CreativeModeTabs;

/** Punto de entrada Fabric de IxraVio. */
public final class IxraVioFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        // Runs before any listener below is registered, so the content is set up before any event
        // can reach IxraVio.
        IxraVio.init();

        // El contenido entra en los tabs del juego.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(output -> IxraVio.functionalBlocks(output::accept));
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.INGREDIENTS)
                .register(output -> IxraVio.ingredients(output::accept));
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.BUILDING_BLOCKS)
                .register(output -> IxraVio.buildingBlocks(output::accept));

        // The generated flag is dropped, so new chunks and chunks read from disk are handled the
        // same way.
        ServerChunkEvents.CHUNK_LOAD.register((level, chunk, generated) -> IxraVio.onChunkLoad(level, chunk));
        // Fabric fires this callback on both client and server, and the returned result decides
        // whether vanilla handling goes on.
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
                IxraVio.onUseEntity(player, level, hand, entity));
        // Both hooks run after the vanilla tick work, and the level hook runs once for each loaded
        // level on every server tick.
        ServerTickEvents.END_SERVER_TICK.register(IxraVio::onServerTick);
        ServerTickEvents.END_LEVEL_TICK.register(IxraVio::onLevelTick);

        // Canal servidor → cliente: ajustes del casino.
        PayloadTypeRegistry.clientboundPlay().register(CasinoSettings.Payload.TYPE, CasinoSettings.Payload.CODEC);
        // Canal cliente → servidor: edición de los ajustes.
        PayloadTypeRegistry.serverboundPlay().register(CasinoSettings.EditPayload.TYPE, CasinoSettings.EditPayload.CODEC);
        // A payload type must be registered before a receiver for it, or Fabric throws.
        ServerPlayNetworking.registerGlobalReceiver(CasinoSettings.EditPayload.TYPE,
                (payload, context) -> CasinoSettings.edit(context.player(), payload));

        // Client-bound only, with no server receiver: the lobby is never edited from the client.
        PayloadTypeRegistry.clientboundPlay().register(DerbyLobby.Payload.TYPE, DerbyLobby.Payload.CODEC);

        // Canales de las reglas de apuesta: estado hacia el cliente, edición hacia el servidor.
        PayloadTypeRegistry.clientboundPlay().register(CasinoBetRules.RulesPayload.TYPE, CasinoBetRules.RulesPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CasinoBetRules.EditPayload.TYPE, CasinoBetRules.EditPayload.CODEC);
        // context.player() is the sender, so IxraVio sees who asked for the edit.
        ServerPlayNetworking.registerGlobalReceiver(CasinoBetRules.EditPayload.TYPE,
                (payload, context) -> IxraVio.onBetRulesEdit(context.player(), payload));

        ServerLifecycleEvents.SERVER_STARTED.register(IxraVio::onServerStarted);
        ServerLifecycleEvents.SERVER_STOPPED.register(IxraVio::onServerStopped);
        // JOIN fires once the play connection is ready, so payloads sent from onPlayerJoin reach
        // the client.
        ServerPlayConnectionEvents.JOIN.register((listener, sender, server) ->
                IxraVio.onPlayerJoin(listener.getPlayer()));
    }
}
