/*
 * Connects the mod to NeoForge by adding lambda listeners in the constructor and forwarding each
 * event to static handlers in the common IxraVio, CasinoSettings and DerbyLobby classes.
 * Loading-time events (registries, creative tab contents, payload registration) go on the mod bus
 * passed to the constructor, and runtime game events go on NeoForge.EVENT_BUS. Several listeners
 * check for ServerLevel or ServerPlayer before forwarding, so those common handlers only ever
 * receive server-side objects. No state is kept here.
 */
package fr.ixravio.casino.neoforge;

import fr.ixravio.casino.CasinoBetRules;
import fr.ixravio.casino.CasinoSettings;
import fr.ixravio.casino.DerbyLobby;
import fr.ixravio.casino.IxraVio;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Entry point d'enregistrement de la mod NeoForge Roulette Casino. La logique est dans le common. */
@Mod("roulettecasino")
public final class IxraVioNeoForge {
    /**
     * Mod-bus listeners cover loading-time registration. NeoForge.EVENT_BUS listeners cover
     * runtime game events. All logic is forwarded to the common IxraVio class.
     */
    public IxraVioNeoForge(IEventBus modBus) {
        modBus.addListener(RegisterEvent.class, event -> {
            // RegisterEvent fires once per registry, so IxraVio.init() is gated to the block
            // registry to make it run a single time while registration is open.
            if (event.getRegistryKey().equals(Registries.BLOCK)) IxraVio.init();
        });

        // Each tab event carries one tab key, so at most one branch runs per event and other tabs
        // get nothing. Passing event::accept as a consumer lets the common code add items without
        // knowing the NeoForge event type.
        modBus.addListener(BuildCreativeModeTabContentsEvent.class, event -> {
            if (event.getTabKey().equals(CreativeModeTabs.FUNCTIONAL_BLOCKS)) {
                IxraVio.functionalBlocks(event::accept);
            } else if (event.getTabKey().equals(CreativeModeTabs.INGREDIENTS)) {
                IxraVio.ingredients(event::accept);
            } else if (event.getTabKey().equals(CreativeModeTabs.BUILDING_BLOCKS)) {
                IxraVio.buildingBlocks(event::accept);
            }
        });

        // The instanceof check drops any level that is not a ServerLevel, so onChunkLoad only sees
        // server chunks.
        NeoForge.EVENT_BUS.addListener(ChunkEvent.Load.class, event -> {
            if (event.getLevel() instanceof ServerLevel serverLevel) {
                IxraVio.onChunkLoad(serverLevel, event.getChunk());
            }
        });

        // L'interaction est annulée dès que le common ne renvoie pas PASS.
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.EntityInteract.class, event -> {
            // The result is stored as the cancellation result, so the outcome the common code
            // chose is what the interaction reports. PASS leaves the event alone, and normal
            // entity interaction continues.
            var result = IxraVio.onUseEntity(event.getEntity(), event.getLevel(),
                    event.getHand(), event.getTarget());
            if (result != InteractionResult.PASS) {
                event.setCancellationResult(result);
                event.setCanceled(true);
            }
        });

        // The Post phase runs this after the server's own work for the tick, once per server tick.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class,
                event -> IxraVio.onServerTick(event.getServer()));

        // This fires for each level, and the check limits forwarding to server levels, so client
        // levels never reach onLevelTick.
        NeoForge.EVENT_BUS.addListener(LevelTickEvent.Post.class, event -> {
            if (event.getLevel() instanceof ServerLevel serverLevel) {
                IxraVio.onLevelTick(serverLevel);
            }
        });

        modBus.addListener(RegisterPayloadHandlersEvent.class, event -> {
            // The version string "1" applies to every payload registered through this registrar
            // below.
            var registrar = event.registrar("1");
            // Client-bound handlers ignore the context and pass only the decoded payload to the
            // common receiver.
            registrar.playToClient(CasinoSettings.Payload.TYPE, CasinoSettings.Payload.CODEC,
                            (payload, ctx) -> CasinoSettings.receive(payload));
            registrar.playToServer(CasinoSettings.EditPayload.TYPE, CasinoSettings.EditPayload.CODEC,
                            (payload, ctx) -> {
                        // Edits are applied only when the sender resolves to a ServerPlayer, and
                        // any other context is ignored with no reply.
                        if (ctx.player() instanceof ServerPlayer player) {
                            CasinoSettings.edit(player, payload);
                        }
                    });
            registrar.playToClient(DerbyLobby.Payload.TYPE, DerbyLobby.Payload.CODEC,
                            (payload, ctx) -> DerbyLobby.receive(payload));
            // Bet rules are routed through IxraVio instead of a receiver on CasinoBetRules itself.
            registrar.playToClient(CasinoBetRules.RulesPayload.TYPE, CasinoBetRules.RulesPayload.CODEC, (payload, ctx) -> IxraVio.onBetRules(payload));
            registrar.playToServer(CasinoBetRules.EditPayload.TYPE, CasinoBetRules.EditPayload.CODEC, (payload, ctx) -> {
                // The ServerPlayer guard applies the same rule to bet-rule edits as to settings
                // edits.
                if (ctx.player() instanceof ServerPlayer player) IxraVio.onBetRulesEdit(player, payload);
            });
        });

        // Start and stop both forward the MinecraftServer instance so the common code can set up
        // and tear down per-server state.
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class,
                event -> IxraVio.onServerStarted(event.getServer()));
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class,
                event -> IxraVio.onServerStopped(event.getServer()));
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> {
            // Only ServerPlayer logins are forwarded to onPlayerJoin.
            if (event.getEntity() instanceof ServerPlayer player) IxraVio.onPlayerJoin(player);
        });
    }
}
