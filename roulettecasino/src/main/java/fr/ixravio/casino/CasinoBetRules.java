package fr.ixravio.casino;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import fr.ixravio.casino.platform.Services;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.slf4j.Logger;

/**
 * The world's own changes to what counts as a bet, on top of what the tags
 * accept, saved with the world together with every machine's settings.
 * Edited in creative with the croupier's hand and sent to every client.
 */
public final class CasinoBetRules extends SavedData {
    /** Edit actions. */
    public static final int NOT_A_BET = 0;
    public static final int BET = 1;
    /**
     * Any other action value changes nothing and is refused.
     */
    public static final int DEFAULTS = 2;

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The sets are copied, so the codec never hands out the live ones.
     */
    static final Codec<CasinoBetRules> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.listOf().optionalFieldOf("bets", List.of()).forGetter(r -> List.copyOf(r.bets)),
            Identifier.CODEC.listOf().optionalFieldOf("not_bets", List.of()).forGetter(r -> List.copyOf(r.notBets)),
            // The settings text is stored in pieces of at most PIECE characters.
            Codec.STRING.listOf().optionalFieldOf("machine_settings", List.of())
                    .forGetter(r -> pieces(r.machineSettings())))
            .apply(i, (bets, notBets, machineSettings) ->
                    new CasinoBetRules(bets, notBets, machineSettings)));

    /** The length of each stored piece of the settings text. */
    private static final int PIECE = 20_000;

    /** The rules as items, the bets also in the order they were declared. */
    public record Snapshot(Set<Item> bets, Set<Item> notBets, List<Item> betsInOrder, int version) {
    }

    private static final SavedDataType<CasinoBetRules> TYPE = new SavedDataType<>(
            RouletteMod.id("bet_rules"), CasinoBetRules::new, CODEC, DataFixTypes.LEVEL);

    /**
     * Each snapshot takes the next number from 1, so readers can tell any rebuilt snapshot from
     * the first one at 0.
     */
    private static final AtomicInteger VERSIONS = new AtomicInteger();
    /** Read on both sides, written where the data lands. */
    private static volatile Snapshot current = new Snapshot(Set.of(), Set.of(), List.of(), 0);
    /** The live instance on the server. */
    private static CasinoBetRules loaded;

    private final Set<Identifier> bets = new LinkedHashSet<>();
    private final Set<Identifier> notBets = new LinkedHashSet<>();

    /**
     * Every machine's settings as one document that {@code CasinoSettings}
     * reads and writes. Kept exactly as it arrived and reserialised only
     * after a change.
     */
    private String machineSettings = "{}";
    /** A menu changed {@link #machineSettings}: it is current no longer. */
    private boolean stale;

    private CasinoBetRules() {
    }

    private CasinoBetRules(List<Identifier> bets, List<Identifier> notBets, List<String> machineSettings) {
        // The loaded text is kept exactly as it was written, so an untouched
        // file is written back the same.
        this.machineSettings = machineSettings.isEmpty() ? "{}" : String.join("", machineSettings);
        this.bets.addAll(bets);
        this.notBets.addAll(notBets);
    }

    /**
     * The settings text, reserialised first when a menu changed it since it
     * was last written.
     */
    private String machineSettings() {
        // Only the live instance reserialises; any other keeps the text it was read with.
        if (stale && this == loaded) {
            machineSettings = CasinoSettings.saveWorld();
            stale = false;
        }
        return machineSettings;
    }

    /** The text split into pieces of at most {@link #PIECE} characters. */
    private static List<String> pieces(String text) {
        // The default text is stored as no pieces at all, and an empty list reads back as "{}".
        if (text.equals("{}")) {
            return List.of();
        }
        List<String> pieces = new ArrayList<>();
        // A 45,000-character text gives pieces of 20,000, 20,000 and 5,000.
        for (int at = 0; at < text.length(); at += PIECE) {
            pieces.add(text.substring(at, Math.min(text.length(), at + PIECE)));
        }
        return pieces;
    }

    public static Snapshot current() {
        return current;
    }

    static void load(MinecraftServer server) {
        // Created empty when the world has no saved rules yet.
        loaded = server.overworld().getDataStorage().computeIfAbsent(TYPE);
        // Reads the stored text directly: loading must not reserialise it.
        CasinoSettings.loadWorld(loaded.machineSettings);
        current = snapshot(loaded.bets, loaded.notBets);
    }

    static void unload() {
        loaded = null;
        CasinoSettings.reset();
        // Nothing of the last world's rules or settings carries over.
        current = snapshot(List.of(), List.of());
    }

    static void sendTo(ServerPlayer player) {
        if (loaded == null) {
            return;
        }
        Services.PLATFORM.sendToPlayer(player, loaded.payload());
        // The rules go first, then every machine's settings.
        CasinoSettings.sendWorldTo(player);
    }

    /**
     * Only a creative player holding the croupier's hand may edit the rules.
     */
    static void edit(ServerPlayer player, EditPayload edit) {
        if (loaded == null) {
            return;
        }
        // Either hand counts.
        boolean croupier = player.getMainHandItem().is(CroupierHandItem.ITEM)
                || player.getOffhandItem().is(CroupierHandItem.ITEM);
        if (!player.isCreative() || !croupier || !loaded.apply(edit)) {
            // Snap the client's toggle back to what exists: it has no other
            // way to learn the edit was refused.
            Services.PLATFORM.sendToPlayer(player, loaded.payload());
            return;
        }
        // Only a real change is saved, re-snapshotted and sent to every player, the editor
        // included.
        loaded.setDirty();
        current = snapshot(loaded.bets, loaded.notBets);
        RulesPayload payload = loaded.payload();
        for (ServerPlayer viewer : player.level().getServer().getPlayerList().getPlayers()) {
            Services.PLATFORM.sendToPlayer(viewer, payload);
        }
        String what = switch (edit.action()) {
            case NOT_A_BET -> edit.item() + " is no longer a bet";
            case BET -> edit.item() + " is now a bet";
            default -> "the bets are the casino's own again";
        };
        LOGGER.info("[IxraVio Casino] {} (croupier's hand): {}", player.getName().getString(), what);
    }

    private boolean apply(EditPayload edit) {
        if (edit.action() == DEFAULTS) {
            // A reset is a change only when something was set.
            boolean changed = !bets.isEmpty() || !notBets.isEmpty();
            bets.clear();
            notBets.clear();
            return changed;
        }

        Item item = BuiltInRegistries.ITEM.getOptional(edit.item()).orElse(Items.AIR);
        // The hand itself cannot be made a bet.
        if (item == Items.AIR || item == CroupierHandItem.ITEM) {
            return false;
        }

        // Whether the tags alone accept the item decides which set records the edit.
        boolean taggedBet = CasinoBets.acceptsByTags(new ItemStack(item));
        boolean changed;
        // The non-short-circuit | makes both updates run even when the first already changed
        // something.
        switch (edit.action()) {
            case BET -> {
                // A tagged item is a bet already; only its exclusion is lifted.
                changed = notBets.remove(edit.item()) | (!taggedBet && bets.add(edit.item()));
            }
            case NOT_A_BET -> {
                // A tagged item has to be excluded explicitly.
                changed = bets.remove(edit.item()) | (taggedBet && notBets.add(edit.item()));
            }
            default -> changed = false;
        }
        return changed;
    }

    /**
     * Marks the machine settings for reserialising on the next save.
     */
    static void settingsChanged() {
        if (loaded != null) {
            loaded.stale = true;
            loaded.setDirty();
        }
    }

    private RulesPayload payload() {
        return new RulesPayload(List.copyOf(bets), List.copyOf(notBets));
    }

    /**
     * A received rule list replaces the snapshot wholesale, with a new version.
     */
    static void receive(RulesPayload payload) {
        current = snapshot(payload.bets(), payload.notBets());
    }

    /**
     * Drops the settings and rules, leaving an empty snapshot with a new version.
     */
    static void forget() {
        CasinoSettings.forget();
        current = snapshot(List.of(), List.of());
    }

    private static Snapshot snapshot(Collection<Identifier> bets, Collection<Identifier> notBets) {
        List<Item> ordered = new ArrayList<>();
        for (Identifier id : bets) {
            // Air and unknown ids are dropped; declared order is kept for betsInOrder.
            BuiltInRegistries.ITEM.getOptional(id).filter(item -> item != Items.AIR).ifPresent(ordered::add);
        }
        Set<Item> banned = new HashSet<>();
        for (Identifier id : notBets) {
            // Unknown ids are skipped.
            BuiltInRegistries.ITEM.getOptional(id).filter(item -> item != Items.AIR).ifPresent(banned::add);
        }
        // Duplicate ids collapse in the sets but stay in the ordered list.
        return new Snapshot(Set.copyOf(ordered), Set.copyOf(banned), List.copyOf(ordered), VERSIONS.incrementAndGet());
    }

    /** The whole rule list, sent to clients. */
    public record RulesPayload(List<Identifier> bets, List<Identifier> notBets) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RulesPayload> TYPE = new CustomPacketPayload.Type<>(RouletteMod.id("bet_rules"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RulesPayload> CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC.apply(ByteBufCodecs.list()), RulesPayload::bets,
                Identifier.STREAM_CODEC.apply(ByteBufCodecs.list()), RulesPayload::notBets,
                RulesPayload::new);

        @Override
        public CustomPacketPayload.Type<RulesPayload> type() {
            return TYPE;
        }
    }

    public record EditPayload(int action, Identifier item) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<EditPayload> TYPE = new CustomPacketPayload.Type<>(RouletteMod.id("bet_rules_edit"));
        public static final StreamCodec<RegistryFriendlyByteBuf, EditPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, EditPayload::action,
                Identifier.STREAM_CODEC, EditPayload::item,
                EditPayload::new);

        @Override
        public CustomPacketPayload.Type<EditPayload> type() {
            return TYPE;
        }
    }
}
