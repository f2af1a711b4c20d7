/*
 * Creates one SimpleChannel and registers five message types on it, each with a numeric
 * discriminator, an encoder, a decoder and a handler run on the main thread. Three go server to
 * client and hand received state to DerbyLobby, IxraVio or CasinoSettings; two go client to server
 * and carry edits applied for the sending player. register has to run before these messages are
 * sent or received.
 */
package fr.ixravio.casino.neoforge;

import fr.ixravio.casino.CasinoBetRules;
import fr.ixravio.casino.CasinoSettings;
import fr.ixravio.casino.DerbyLobby;
import fr.ixravio.casino.IxraVio;
import fr.ixravio.casino.RouletteMod;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

final class NeoForgeNetwork {
    /**
     * Client and server accept only this exact string; a peer reporting a different value or none
     * fails the check.
     */
    private static final String VERSION = "1";
    static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        RouletteMod.id("main"),
        () -> VERSION,
        version -> VERSION.equals(version),
        version -> VERSION.equals(version));

    private NeoForgeNetwork() {
    }

    static void register() {
        // Discriminators must be unique on the channel and agree on both ends; the derby payload
        // takes 4 though registered first, so the ids, not call order, identify each type.
        CHANNEL.messageBuilder(DerbyLobby.Payload.class, 4, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(DerbyLobby.Payload::write)
            .decoder(DerbyLobby.Payload::read)
            .consumerMainThread((payload, context) -> DerbyLobby.receive(payload))
            .add();
        CHANNEL.messageBuilder(CasinoBetRules.RulesPayload.class, 0, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(CasinoBetRules.RulesPayload::write)
            .decoder(CasinoBetRules.RulesPayload::read)
            .consumerMainThread((rules, context) -> IxraVio.onBetRules(rules))
            .add();
        CHANNEL.messageBuilder(CasinoBetRules.EditPayload.class, 1, NetworkDirection.PLAY_TO_SERVER)
            .encoder(CasinoBetRules.EditPayload::write)
            .decoder(CasinoBetRules.EditPayload::read)
            .consumerMainThread((edit, context) -> {
                // getSender can be null when no server player sent the message; the edit is then
                // ignored.
                ServerPlayer player = context.get().getSender();
                if (player != null) IxraVio.onBetRulesEdit(player, edit);
            })
            .add();
        CHANNEL.messageBuilder(CasinoSettings.Payload.class, 2, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(CasinoSettings.Payload::write)
            .decoder(CasinoSettings.Payload::read)
            .consumerMainThread((settings, context) -> CasinoSettings.receive(settings))
            .add();
        CHANNEL.messageBuilder(CasinoSettings.EditPayload.class, 3, NetworkDirection.PLAY_TO_SERVER)
            .encoder(CasinoSettings.EditPayload::write)
            .decoder(CasinoSettings.EditPayload::read)
            .consumerMainThread((edit, context) -> {
                // Same null guard as the bet-rules edit: settings changes apply only with a known
                // sender.
                ServerPlayer player = context.get().getSender();
                if (player != null) CasinoSettings.edit(player, edit);
            })
            .add();
    }
}
