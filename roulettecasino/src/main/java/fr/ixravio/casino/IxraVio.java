package fr.ixravio.casino;

import fr.ixravio.casino.compat.CasinoContraptions;
import fr.ixravio.casinodeco.CasinoDecoMod;
import fr.ixravio.casinodeco.CasinoFloorsAndWalls;
import fr.ixravio.casinosound.CasinoSoundMod;

import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The loader-independent entry points of the mod, called from each platform's own wiring.
 */
public final class IxraVio {
    private IxraVio() {}

    /**
     * Only read and written inside the synchronized init.
     */
    private static boolean initialized;

    /**
     * Performs the one-time setup of every module; the guard makes a second call do nothing.
     */
    public static synchronized void init() {
        if (initialized) return;
        // Set before any module runs. A module that throws is therefore not set up again by a
        // later call, and a nested call on the same thread returns at once.
        initialized = true;
        RouletteMod.init();
        CasinoDecoMod.init();
        CasinoSoundMod.init();
        CroupierHandItem.init();
    }

    /** Lists the mod's functional blocks for a creative tab. */
    public static void functionalBlocks(Consumer<ItemLike> output) {
        RouletteMod.functionalBlocks(output);
        CasinoDecoMod.functionalBlocks(output);
        CasinoSoundMod.functionalBlocks(output);
    }

    /**
     * The plain building blocks - floors and walls. Kept apart from {@link #functionalBlocks}.
     */
    public static void buildingBlocks(Consumer<ItemLike> output) {
        CasinoFloorsAndWalls.creative(output);
    }

    /** Lists the mod's ingredient items for a creative tab. */
    public static void ingredients(Consumer<ItemLike> output) {
        // Only the roulette module contributes ingredients.
        RouletteMod.ingredients(output);
    }

    /** Lets each module react to a chunk being loaded. */
    public static void onChunkLoad(ServerLevel level, LevelChunk chunk) {
        // Only roulette and decoration react to chunk loads. The sound module does its work in
        // onLevelTick instead.
        RouletteMod.onChunkLoad(level, chunk);
        CasinoDecoMod.onChunkLoad(level, chunk);
    }

    /** Routes an entity interaction to {@link CroupierHiring}. */
    public static InteractionResult onUseEntity(Player player,
                                                Level level,
                                                InteractionHand hand,
                                                Entity entity) {
        // Every entity interaction goes through the croupier hiring, so whether the interaction is
        // consumed is decided there.
        return CroupierHiring.onUse(player, level, hand, entity);
    }

    /** Per-tick server work: contraption registration, croupier streams and derby credits. */
    public static void onServerTick(MinecraftServer server) {
        CasinoContraptions.register();
        CroupierHiring.tickStreams();
        DerbyCredits.tick(server);
    }

    /** The casino sound tick of a level. */
    public static void onLevelTick(ServerLevel level) {
        CasinoSoundMod.onLevelTick(level);
    }

    /** Loads the bet rules and starts the derby credits. */
    public static void onServerStarted(MinecraftServer server) {
        // The bet rules are loaded before the derby credits start, and they are unloaded again in
        // onServerStopped.
        CasinoBetRules.load(server);
        DerbyCredits.started(server);
    }

    /** Unloads the bet rules and clears the croupier streams. */
    public static void onServerStopped(MinecraftServer server) {
        CasinoBetRules.unload();
        CroupierHiring.clearStreams();
    }

    /** A player joins: the current bet rules are sent and the player's derby credits are paid. */
    public static void onPlayerJoin(ServerPlayer player) {
        // The rules go to the player before the derby credits are paid.
        CasinoBetRules.sendTo(player);
        // The server is reached through the player's own level.
        DerbyCredits.get(player.level().getServer()).pay(player, true);
    }

    /** Applies a player's edit to the bet rules. */
    public static void onBetRulesEdit(ServerPlayer sender, CasinoBetRules.EditPayload payload) {
        CasinoBetRules.edit(sender, payload);
    }

    /** Adopts the server's bet rules on the client. */
    public static void onBetRules(CasinoBetRules.RulesPayload payload) {
        CasinoBetRules.receive(payload);
    }
}
