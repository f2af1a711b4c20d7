/*
 * Holds the croupier-hand configuration for casino machines on both the server and the client.
 * That covers world-wide, per-type and per-machine croupier settings, machine numbering, a summary
 * list of known machines, and a server-side clipboard for copy and paste. A hand interaction or an
 * EditPayload reaches edit, which checks the player, rate-limits, resolves the target, applies one
 * action to the old settings, stores the result, then rebroadcasts world and open-menu settings to
 * every player and sends a view back. Server state lives in static fields that saveWorld writes
 * and loadWorld restores as one JSON string, and reset clears it. The client keeps separate copies
 * (clientWorld, clientBreakable, MENUS) that receive fills from Payload messages and forget()
 * clears.
 */
package fr.ixravio.casino;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import fr.ixravio.casino.platform.Services;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Static-only holder: every member is static and the private constructor blocks instances, so all
 * callers share one set of maps.
 */
public final class CasinoSettings {

    /**
     * Caps the COPIED clipboard: copy evicts the oldest tokens to stay under it, and loadWorld
     * skips entries beyond it.
     */
    private static final int MAX_COPIES = 256;
    /**
     * Caps MACHINES: once full, list still refreshes lines whose key is already present but adds
     * no new machines, and loadWorld stops adding rows.
     */
    private static final int MAX_MACHINES = 4096;

    /**
     * Snapshot the client builds from a "view" payload for the editor screen; machines is null
     * when the server sent no list because the player's copy was already current.
     */
    public record View(
            String target,
            long position,
            String type,
            CroupierSettings settings,
            CroupierSettings inherited,
            boolean breakable,
            int revision,
            String name,
            int number,
            boolean open,
            Map<String, CroupierSettings> types,
            String dimension,
            List<Listed> machines) {

        /**
         * Shorter form that defaults to open, no type settings, an empty dimension and an empty
         * machine list.
         */
        public View(
                String target,
                long position,
                String type,
                CroupierSettings settings,
                CroupierSettings inherited,
                boolean breakable,
                int revision,
                String name,
                int number) {
            this(target, position, type, settings, inherited, breakable, revision, name, number, true, Map.of(), "", List.of());
        }

        /**
         * Matches on target kind, packed position and dimension only, so two views of the same
         * machine match even when their settings or revision differ; a null other gives false.
         */
        public boolean sameTarget(View other) {
            return other != null && target.equals(other.target) && position == other.position
                    && dimension.equals(other.dimension);
        }

        /**
         * Returns a copy that differs from this view only in its machine list.
         */
        public View withMachines(List<Listed> machines) {
            return new View(target, position, type, settings, inherited, breakable, revision, name,
                    number, open, types, dimension, machines);
        }
    }

    /** Summary line of the machine list, keyed by dimension and position. */
    public record Listed(
            String dimension,
            long position,
            String type,
            String name,
            int number,
            int bets,
            int notBets,
            boolean only,
            int chance,
            int bias,
            int exchanges) {

        /** Whether the machine carries settings of its own. */
        public boolean own() {
            // Chance -1 and bias CroupierSettings.INHERIT mean "inherit". Any other value, or any
            // listed bet, exclusion or exchange, counts as own settings.
            return bets + notBets + exchanges > 0 || only || chance >= 0 || bias != CroupierSettings.INHERIT;
        }

        /**
         * Key format shared with forget and machineFor, which build the same "dimension|position"
         * string by hand; a line in "minecraft:overworld" at packed position 42 gets
         * "minecraft:overworld|42".
         */
        String key() {
            return dimension + "|" + position;
        }
    }

    /**
     * Settings received for one open container id; forMenu reads only the settings.
     */
    private record MenuState(long position, CroupierSettings settings) {}

    /**
     * Number of edits a player made within one game-time second.
     */
    private record Rate(long second, int count) {}

    /**
     * Chance and bias held on the server for one clipboard token, so a pasted item cannot carry
     * its own values.
     */
    private record Copied(int chance, int bias) {}

    /**
     * Per-player edit counters keyed by UUID; only reset clears them.
     */
    private static final Map<UUID, Rate> RATES = new HashMap<>();
    /** Copied chance and bias by clipboard token, oldest first. */
    private static final Map<String, Copied> COPIED = new LinkedHashMap<>();
    /**
     * Client-side settings per container id, filled by receive and read by forMenu; receive clears
     * it wholesale once it holds more than 128 entries.
     */
    private static final Map<Integer, MenuState> MENUS = new ConcurrentHashMap<>();
    /** Known machines by dimension and position, capped at MAX_MACHINES. */
    private static final Map<String, Listed> MACHINES = new LinkedHashMap<>();
    /**
     * Bumped by listChanged on every change to MACHINES so sendView can tell whether a player's
     * copy of the list is stale.
     */
    private static int listRevision;
    /**
     * The listRevision each player last received in a view.
     */
    private static final Map<UUID, Integer> LIST_SENT = new HashMap<>();
    /**
     * Block entities already listed through identify, so each is listed once per reset; weak keys
     * let unloaded entities be collected without an explicit removal.
     */
    private static final Map<BlockEntity, Boolean> LISTED = new WeakHashMap<>();
    /**
     * Bumped on every applied edit, on client forget and on each payload received; views carry its
     * value.
     */
    private static final AtomicInteger REVISION = new AtomicInteger();
    /**
     * World-wide settings; their exchanges apply to every machine that has no own rule for the
     * stake.
     */
    private static CroupierSettings world = CroupierSettings.EMPTY;
    /**
     * Settings per machine type name; only their chance and bias feed machines, through chance,
     * bias and the inherited view.
     */
    private static final Map<String, CroupierSettings> TYPES = new HashMap<>();
    /** Highest number given out in each type. */
    private static final Map<String, Integer> NUMBERS = new HashMap<>();
    /**
     * Server value of the breakable flag; saved, loaded and changed only by world-target edits.
     */
    private static boolean breakable = true;
    /**
     * Client copies set by receive and loadWorld and cleared by forget; volatile makes each write
     * visible to threads that read them.
     */
    private static volatile CroupierSettings clientWorld = CroupierSettings.EMPTY;
    private static volatile boolean clientBreakable = true;
    /**
     * Callback that receive hands each decoded View to; the default does nothing, so views are
     * dropped until client code replaces it.
     */
    public static Consumer<View> viewReceiver = view -> {};

    private CasinoSettings() {
    }

    /**
     * Handles a croupier-hand use on a block. Players failing allowed get FAIL plus a server-side
     * message. A non-machine block gives FAIL when sneaking and PASS otherwise. On the server a
     * machine use becomes an "open" edit, or a "paste" edit when sneaking. The client side returns
     * SUCCESS without editing.
     */
    public static InteractionResult interact(Player player, Level level, BlockPos position) {
        if (!allowed(player)) {
            if (!level.isClientSide()) {
                player.sendOverlayMessage(Component.translatable(
                        "message.roulettecasino.croupier_hand.creative_only"));
            }

            return InteractionResult.FAIL;
        }

        BlockEntity machine = CasinoMachine.at(level, position);
        if (machine == null) {
            // Sneaking means paste, which has no meaning on a non-machine block, so the use fails;
            // PASS lets other handling run.
            return player.isShiftKeyDown() ? InteractionResult.FAIL : InteractionResult.PASS;
        }

        if (player instanceof ServerPlayer server) {
            // flag carries the sneak state so edit shows the "pasted" message only for hand
            // pastes, and the dimension makes machineFor look in this level rather than guess.
            edit(server, new EditPayload(
                    "machine",
                    machine.getBlockPos().asLong(),
                    player.isShiftKeyDown() ? "paste" : "open",
                    "",
                    "",
                    0,
                    player.isShiftKeyDown(),
                    dimensionOf(level)));
        }

        return InteractionResult.SUCCESS;
    }

    /**
     * Both interact and edit require creative mode and a croupier hand in either hand; a null
     * player is refused.
     */
    public static boolean allowed(Player player) {
        return player != null
                && player.isCreative()
                && (player.getMainHandItem().is(CroupierHandItem.ITEM)
                        || player.getOffhandItem().is(CroupierHandItem.ITEM));
    }

    public static int revision() {
        return REVISION.get();
    }

    /**
     * Blocks that do not implement CasinoConfiguredMachine get EMPTY, which grants no own bets,
     * chance or exchanges.
     */
    public static CroupierSettings settings(BlockEntity machine) {
        return machine instanceof CasinoConfiguredMachine configured
                ? configured.croupierSettings()
                : CroupierSettings.EMPTY;
    }

    /**
     * On the server, gives an unnumbered machine the next number of its type and keeps NUMBERS at
     * the highest number seen. If NUMBERS holds roulette=3, a new roulette machine with number 0
     * becomes 4. A machine loaded with number 7 raises the type's entry to 7. The first call for
     * each block entity also lists it. Client calls return the stored identity unchanged.
     * incrementExact throws rather than wrapping if the counter is at Integer.MAX_VALUE.
     */
    public static CasinoMachineIdentity identify(BlockEntity machine) {
        if (!(machine instanceof CasinoConfiguredMachine configured)) {
            return CasinoMachineIdentity.EMPTY;
        }

        if (machine.getLevel() instanceof ServerLevel server) {
            CasinoMachineIdentity identity = configured.machineIdentity();
            String type = CasinoMachine.type(machine);
            int current = NUMBERS.getOrDefault(type, 0);
            if (identity.number() == 0) {
                identity = new CasinoMachineIdentity(identity.name(), Math.incrementExact(current));
                configured.machineIdentity(identity);
                machine.setChanged();
                // Marks the block for resync so clients see the new number.
                server.getChunkSource().blockChanged(machine.getBlockPos());
            }

            if (identity.number() > current) {
                NUMBERS.put(type, identity.number());
                CasinoBetRules.settingsChanged();
            }

            // put returns null only the first time this block entity is seen, so later calls skip
            // the list refresh.
            if (LISTED.put(machine, Boolean.TRUE) == null) {
                list(machine);
            }

            return identity;
        }

        return configured.machineIdentity();
    }

    /**
     * Builds the machine's summary line from its own settings and stores it under its key. A full
     * map still accepts updates to existing keys. listChanged fires only when the stored line
     * differs by record equality, so re-listing an unchanged machine leaves listRevision alone.
     * Client-side or unconfigured machines are ignored.
     */
    static void list(BlockEntity machine) {
        if (!(machine.getLevel() instanceof ServerLevel server)
                || !(machine instanceof CasinoConfiguredMachine configured)) {
            return;
        }

        CroupierSettings own = configured.croupierSettings();
        CasinoMachineIdentity identity = configured.machineIdentity();
        Listed line = new Listed(
                dimensionOf(server),
                machine.getBlockPos().asLong(),
                CasinoMachine.type(machine),
                identity.name(),
                identity.number(),
                own.bets().size(),
                own.notBets().size(),
                own.onlyListed(),
                own.chance(),
                own.bias(),
                own.exchanges().size());

        if (MACHINES.containsKey(line.key()) || MACHINES.size() < MAX_MACHINES) {
            if (!line.equals(MACHINES.put(line.key(), line))) {
                listChanged();
            }
        }
    }

    /** Drops the machine from the machine list. */
    public static void forget(BlockEntity machine) {
        // Client-side entities are ignored; listChanged fires only if a line was really removed.
        if (machine.getLevel() instanceof ServerLevel server) {
            LISTED.remove(machine);
            if (MACHINES.remove(dimensionOf(server) + "|" + machine.getBlockPos().asLong()) != null) {
                listChanged();
            }
        }
    }

    /**
     * Every MACHINES mutation goes through here so views know to resend the list.
     */
    private static void listChanged() {
        listRevision++;
        CasinoBetRules.settingsChanged();
    }

    /**
     * Namespaced dimension id such as "minecraft:overworld", used in list keys and payloads.
     */
    public static String dimensionOf(Level level) {
        return level.dimension().identifier().toString();
    }

    /**
     * Null for an unparsable id or a dimension the server does not have.
     */
    private static ServerLevel levelOf(MinecraftServer server, String dimension) {
        Identifier id = Identifier.tryParse(dimension);
        return id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    /**
     * Decides in strict order: an empty stack is refused; an id in notBets is refused even if it
     * is also in bets; an id in bets is accepted; otherwise onlyListed refuses, and the default
     * CasinoBets rule decides the rest. With onlyListed and bets ["minecraft:diamond"], only
     * diamonds pass.
     */
    public static boolean accepts(CroupierSettings settings, ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }

        var id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        if (settings.notBets().contains(id)) {
            return false;
        }

        if (settings.bets().contains(id)) {
            return true;
        }

        return !settings.onlyListed() && CasinoBets.accepts(stack);
    }

    public static boolean accepts(BlockEntity machine, ItemStack stack) {
        return accepts(settings(machine), stack);
    }

    /**
     * Lists default bettable items that pass accepts, then any extra ids from bets. The
     * LinkedHashSet keeps that order and drops duplicates, so an item in both sources appears once
     * at its default position. Unregistered ids and air are skipped. Identifier.parse throws on a
     * malformed id.
     */
    public static List<Item> bettableItems(CroupierSettings settings) {
        var result = new LinkedHashSet<Item>();
        for (var item : CasinoBets.bettableItems()) {
            if (accepts(settings, new ItemStack(item))) {
                result.add(item);
            }
        }

        for (String id : settings.bets()) {
            BuiltInRegistries.ITEM.getOptional(Identifier.parse(id))
                    .filter(candidate -> candidate != Items.AIR && accepts(settings, new ItemStack(candidate)))
                    .ifPresent(result::add);
        }

        return List.copyOf(result);
    }

    public static int chance(BlockEntity machine) {
        int own = settings(machine).chance();
        // A negative own chance means inherit: own -1 with a type chance of 30 gives 30, and a
        // type that is also unset returns its own unset value.
        return own >= 0 ? own : TYPES.getOrDefault(CasinoMachine.type(machine), CroupierSettings.EMPTY).chance();
    }

    /** Bias of the machine: its own, else its type's, else 0. */
    public static int bias(BlockEntity machine) {
        int own = settings(machine).bias();
        if (own != CroupierSettings.INHERIT) {
            return own;
        }

        int type = TYPES.getOrDefault(CasinoMachine.type(machine), CroupierSettings.EMPTY).bias();
        // Own INHERIT with a type that is also INHERIT gives 0.
        return type == CroupierSettings.INHERIT ? 0 : type;
    }

    public static boolean breakable(Level level) {
        // The client reads the copy received with the world payload, not the server field.
        return level.isClientSide() ? clientBreakable : breakable;
    }

    public static CasinoExchange.Rule exchange(BlockEntity machine, ItemStack stake) {
        // Picks world on the server and clientWorld on the client; an entity with no level is
        // treated as server-side.
        return exchange(settings(machine), machine.getLevel() != null && machine.getLevel().isClientSide() ? clientWorld : world, stake);
    }

    /**
     * Returns the first own rule whose stake id matches, else the first matching inherited rule,
     * else null. An own rule therefore overrides the world's rule for the same stake.
     */
    public static CasinoExchange.Rule exchange(
            CroupierSettings own,
            CroupierSettings inherited,
            ItemStack stake) {
        String id = BuiltInRegistries.ITEM.getKey(stake.getItem()).toString();
        for (CasinoExchange.Rule rule : own.exchanges()) {
            if (rule.stake().equals(id)) {
                return rule;
            }
        }

        for (CasinoExchange.Rule rule : inherited.exchanges()) {
            if (rule.stake().equals(id)) {
                return rule;
            }
        }

        return null;
    }

    /**
     * When the menu yields no block entity, falls back to the settings received for this container
     * id together with clientWorld.
     */
    public static CasinoExchange.Rule menuExchange(AbstractContainerMenu menu, ItemStack stake) {
        BlockEntity machine = menuMachine(menu);
        return machine == null ? exchange(forMenu(menu.containerId), clientWorld, stake) : exchange(machine, stake);
    }

    /**
     * Removes every stack the machine no longer accepts, for example after its bet list changed.
     * Each stack goes to the player's inventory, is dropped at the player if it does not fit, or,
     * with no player, drops at the block's centre. Accepted and empty slots are left alone.
     */
    public static void returnRejected(BlockEntity machine, SimpleContainer bets, ServerPlayer player) {
        for (int i = 0; i < bets.getContainerSize(); i++) {
            ItemStack stack = bets.getItem(i);
            if (stack.isEmpty() || accepts(machine, stack)) {
                continue;
            }

            ItemStack rejected = bets.removeItemNoUpdate(i);
            if (player != null) {
                if (!player.getInventory().add(rejected)) {
                    player.drop(rejected, false, Prediction.SERVER_ONLY);
                }
            } else {
                Containers.dropItemStack(
                        machine.getLevel(),
                        machine.getBlockPos().getX() + 0.5,
                        machine.getBlockPos().getY() + 0.5,
                        machine.getBlockPos().getZ() + 0.5,
                        rejected);
            }

            machine.setChanged();
        }
    }

    /**
     * Replaces all server state from a saveWorld string. reset first makes missing keys fall back
     * to defaults. Any RuntimeException from malformed JSON, wrong types or short rows resets
     * again, so partial data is never kept, and logs a warning. The client copies are set from the
     * loaded values at the end.
     */
    public static void loadWorld(String json) {
        reset();
        try {
            JsonObject data = JsonParser.parseString(json).getAsJsonObject();
            // A missing key means breakable.
            breakable = !data.has("breakable") || data.get("breakable").getAsBoolean();
            if (data.has("world")) {
                world = CroupierSettings.fromJson(data.get("world").toString());
            }

            if (data.has("types")) {
                for (var entry : data.getAsJsonObject("types").entrySet()) {
                    // Settings for names not in CasinoMachine.TYPES are skipped.
                    if (CasinoMachine.TYPES.contains(entry.getKey())) {
                        TYPES.put(entry.getKey(), CroupierSettings.fromJson(entry.getValue().toString()));
                    }
                }
            }

            if (data.has("clipboard")) {
                for (var entry : data.getAsJsonObject("clipboard").entrySet()) {
                    JsonElement value = entry.getValue();
                    // An entry is either an object with chance and optional bias, or a bare number
                    // meaning chance only; a missing bias becomes INHERIT.
                    Copied copied = value.isJsonObject()
                            ? new Copied(
                                    value.getAsJsonObject().get("chance").getAsInt(),
                                    value.getAsJsonObject().has("bias")
                                            ? value.getAsJsonObject().get("bias").getAsInt()
                                            : CroupierSettings.INHERIT)
                            : new Copied(value.getAsInt(), CroupierSettings.INHERIT);
                    // Entries with chance outside -1..100, or past MAX_COPIES, are dropped.
                    if (COPIED.size() < MAX_COPIES && copied.chance() >= -1 && copied.chance() <= 100) {
                        COPIED.put(entry.getKey(), copied);
                    }
                }
            }

            if (data.has("numbers")) {
                for (var entry : data.getAsJsonObject("numbers").entrySet()) {
                    // Negative counters are skipped, so numbering restarts at 1 for that type.
                    if (CasinoMachine.TYPES.contains(entry.getKey()) && entry.getValue().getAsInt() >= 0) {
                        NUMBERS.put(entry.getKey(), entry.getValue().getAsInt());
                    }
                }
            }

            if (data.has("machines")) {
                for (JsonElement element : data.getAsJsonArray("machines")) {
                    // Rows are positional arrays in the order saveWorld writes; a short row throws
                    // and the whole load resets.
                    JsonArray row = element.getAsJsonArray();
                    Listed line = new Listed(
                            row.get(0).getAsString(), row.get(1).getAsLong(),
                            row.get(2).getAsString(), row.get(3).getAsString(),
                            row.get(4).getAsInt(), row.get(5).getAsInt(), row.get(6).getAsInt(),
                            row.get(7).getAsBoolean(), row.get(8).getAsInt(), row.get(9).getAsInt(),
                            row.get(10).getAsInt());
                    // Rows of unknown types are dropped, and MACHINES stops at MAX_MACHINES.
                    if (CasinoMachine.TYPES.contains(line.type()) && MACHINES.size() < MAX_MACHINES) {
                        MACHINES.put(line.key(), line);
                    }
                }
            }

            clientWorld = world.publicView();
            clientBreakable = breakable;
        } catch (RuntimeException e) {
            reset();
            LogUtils.getLogger().warn("[IxraVio Casino] Invalid settings, using defaults", e);
        }
    }

    /**
     * Writes the form loadWorld reads back. A bias of INHERIT is left out, and loadWorld turns a
     * missing bias back into INHERIT.
     */
    public static String saveWorld() {
        JsonObject data = new JsonObject();
        JsonObject types = new JsonObject();
        data.addProperty("breakable", breakable);
        data.add("world", JsonParser.parseString(world.toJson()));
        TYPES.forEach((type, value) -> types.add(type, JsonParser.parseString(value.toJson())));
        data.add("types", types);
        JsonObject clipboard = new JsonObject();
        COPIED.forEach((token, copied) -> {
            JsonObject entry = new JsonObject();
            entry.addProperty("chance", copied.chance());
            if (copied.bias() != CroupierSettings.INHERIT) {
                entry.addProperty("bias", copied.bias());
            }

            clipboard.add(token, entry);
        });
        data.add("clipboard", clipboard);
        JsonObject numbers = new JsonObject();
        // Each type name maps to its highest assigned number.
        NUMBERS.forEach(numbers::addProperty);
        data.add("numbers", numbers);
        JsonArray machines = new JsonArray();
        // Field order here must match the indexes 0..10 read by loadWorld and receive.
        for (Listed line : MACHINES.values()) {
            JsonArray row = new JsonArray();
            row.add(line.dimension());
            row.add(line.position());
            row.add(line.type());
            row.add(line.name());
            row.add(line.number());
            row.add(line.bets());
            row.add(line.notBets());
            row.add(line.only());
            row.add(line.chance());
            row.add(line.bias());
            row.add(line.exchanges());
            machines.add(row);
        }

        data.add("machines", machines);
        return data.toString();
    }

    /**
     * Clears only server state; client copies, MENUS, REVISION and listRevision are untouched.
     */
    public static void reset() {
        world = CroupierSettings.EMPTY;
        TYPES.clear();
        NUMBERS.clear();
        breakable = true;
        RATES.clear();
        COPIED.clear();
        MACHINES.clear();
        LISTED.clear();
        LIST_SENT.clear();
    }

    /** Drops the client-side settings cache. */
    public static void forget() {
        // REVISION is bumped so anything comparing revisions sees the cleared cache as new.
        MENUS.clear();
        clientWorld = CroupierSettings.EMPTY;
        clientBreakable = true;
        REVISION.incrementAndGet();
    }

    /**
     * Unknown container ids give EMPTY.
     */
    public static CroupierSettings forMenu(int id) {
        MenuState state = MENUS.get(id);
        return state == null ? CroupierSettings.EMPTY : state.settings();
    }

    /**
     * Sends the machine's settings for container id so the client can answer forMenu and
     * menuExchange.
     */
    public static void menuOpened(ServerPlayer player, int id, BlockEntity machine) {
        Services.PLATFORM.sendToPlayer(player, menuPayload(id, machine));
    }

    private static Payload menuPayload(int id, BlockEntity machine) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", "menu");
        json.addProperty("id", id);
        json.addProperty("position", machine.getBlockPos().asLong());
        // Only publicView of the machine settings goes to the client.
        json.add("settings", JsonParser.parseString(settings(machine).publicView().toJson()));
        return new Payload(json.toString());
    }

    public static void sendWorldTo(ServerPlayer player) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", "world");
        json.addProperty("breakable", breakable);
        // Like menuPayload, the client gets publicView of the world settings plus the breakable
        // flag.
        json.add("settings", JsonParser.parseString(world.publicView().toJson()));
        Services.PLATFORM.sendToPlayer(player, new Payload(json.toString()));
    }

    /**
     * Client-side dispatch on the "kind" field. "world" updates the client copies, "menu" stores
     * settings per container id, and "view" builds a View for viewReceiver. Unknown kinds are
     * ignored but still bump REVISION. Any RuntimeException from malformed data is logged, and
     * REVISION is not bumped.
     */
    public static void receive(Payload payload) {
        try {
            JsonObject data = JsonParser.parseString(payload.data()).getAsJsonObject();
            switch (data.get("kind").getAsString()) {
                case "world" -> {
                    clientBreakable = data.get("breakable").getAsBoolean();
                    clientWorld = CroupierSettings.fromJson(data.get("settings").toString());
                }
                case "menu" -> {
                    // Clearing everything once over 128 entries bounds the map without tracking
                    // which menus closed.
                    if (MENUS.size() > 128) {
                        MENUS.clear();
                    }

                    MENUS.put(data.get("id").getAsInt(), new MenuState(
                            data.get("position").getAsLong(),
                            CroupierSettings.fromJson(data.get("settings").toString())));
                }
                case "view" -> {
                    Map<String, CroupierSettings> types = new HashMap<>();
                    if (data.has("types")) {
                        for (var entry : data.getAsJsonObject("types").entrySet()) {
                            types.put(entry.getKey(), CroupierSettings.fromJson(entry.getValue().toString()));
                        }
                    }

                    // Null and empty differ: null means the server skipped the list, empty means
                    // it sent one with no rows.
                    List<Listed> machines = data.has("machines") ? new ArrayList<>() : null;
                    if (machines != null) {
                        for (JsonElement element : data.getAsJsonArray("machines")) {
                            JsonArray row = element.getAsJsonArray();
                            machines.add(new Listed(
                                    row.get(0).getAsString(), row.get(1).getAsLong(),
                                    row.get(2).getAsString(), row.get(3).getAsString(),
                                    row.get(4).getAsInt(), row.get(5).getAsInt(), row.get(6).getAsInt(),
                                    row.get(7).getAsBoolean(), row.get(8).getAsInt(), row.get(9).getAsInt(),
                                    row.get(10).getAsInt()));
                        }
                    }

                    viewReceiver.accept(new View(
                            data.get("target").getAsString(),
                            data.get("position").getAsLong(),
                            data.get("type").getAsString(),
                            CroupierSettings.fromJson(data.get("settings").toString()),
                            CroupierSettings.fromJson(data.get("inherited").toString()),
                            data.get("breakable").getAsBoolean(),
                            data.get("revision").getAsInt(),
                            data.has("name") ? data.get("name").getAsString() : "",
                            data.has("number") ? data.get("number").getAsInt() : 0,
                            !data.has("open") || data.get("open").getAsBoolean(),
                            Map.copyOf(types),
                            data.has("dimension") ? data.get("dimension").getAsString() : "",
                            machines == null ? null : List.copyOf(machines)));
                }
                default -> {
                }
            }

            REVISION.incrementAndGet();
        } catch (RuntimeException e) {
            LogUtils.getLogger().warn("[IxraVio Casino] Rejected malformed settings response");
        }
    }

    /**
     * Allows 20 edits per player per game-time second (20 ticks). At game time 405 the second is
     * 20: the first call stores count 1, calls up to count 20 pass, and the 21st call in that
     * second returns true. A new second starts over at 1.
     */
    private static boolean limited(ServerPlayer player) {
        long second = player.level().getGameTime() / 20L;
        Rate rate = RATES.get(player.getUUID());
        if (rate == null || rate.second() != second) {
            RATES.put(player.getUUID(), new Rate(second, 1));
            return false;
        }

        if (rate.count() >= 20) {
            return true;
        }

        RATES.put(player.getUUID(), new Rate(second, rate.count() + 1));
        return false;
    }

    /** Resolves a target machine, loading its chunk and dropping it from the list when gone. */
    private static BlockEntity machineFor(ServerPlayer player, String dimension, long position) {
        ServerLevel level = dimension.isEmpty()
                ? player.level()
                : levelOf(player.level().getServer(), dimension);
        if (level == null) {
            return null;
        }

        BlockPos pos = BlockPos.of(position);
        // Load the chunk of a listed machine so its block entity can be read.
        if (MACHINES.containsKey(dimensionOf(level) + "|" + position)) {
            level.getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
        }

        BlockEntity machine = CasinoMachine.at(level, pos);
        if (machine == null && MACHINES.remove(dimensionOf(level) + "|" + position) != null) {
            listChanged();
        }

        return machine;
    }

    /**
     * Applies one EditPayload for a player who passes allowed and the rate limit. Machine targets
     * resolve through machineFor; "world" targets the world settings; a type name targets that
     * type; anything else is ignored. "open" only sends a view. Other actions compute next from
     * old, store it, broadcast, reply with a view and log. A RuntimeException anywhere inside the
     * try is logged and ends the edit.
     */
    public static void edit(ServerPlayer player, EditPayload edit) {
        if (!allowed(player) || limited(player)) {
            return;
        }

        boolean machineTarget = edit.target().equals("machine");
        boolean worldTarget = edit.target().equals("world");
        BlockEntity machine = machineTarget
                ? machineFor(player, edit.dimension(), edit.position())
                : null;

        // A missing machine still opens the editor on the world view so the player sees something;
        // every other action on it is dropped.
        if (machineTarget && machine == null) {
            if (edit.action().equals("open")) {
                sendView(player, "world", null, world, "", true);
            }

            return;
        }

        if (machineTarget) {
            // Gives the machine its number and list entry before any edit touches it.
            identify(machine);
        }

        if (!machineTarget && !worldTarget && !CasinoMachine.TYPES.contains(edit.target())) {
            return;
        }

        // The machine's own type, "" for world edits, or the target itself for type edits.
        String type = machineTarget
                ? CasinoMachine.type(machine)
                : worldTarget ? "" : edit.target();
        CroupierSettings old = machineTarget
                ? settings(machine)
                : worldTarget
                        ? world
                        : TYPES.getOrDefault(type, CroupierSettings.EMPTY);
        // Type edits are shown on the world view, whose types map carries their values.
        String shown = machineTarget ? "machine" : "world";
        if (edit.action().equals("open")) {
            sendView(player, shown, machine, machineTarget ? old : world, type, true);
            return;
        }

        try {
            // next starts as old, so actions that change other state (rename, breakable,
            // cleartypes) still store and broadcast unchanged settings.
            CroupierSettings next = old;
            switch (edit.action()) {
                case "rename" -> {
                    if (!machineTarget) {
                        return;
                    }

                    // edit.item carries the new name; the number is kept.
                    var configured = (CasinoConfiguredMachine) machine;
                    configured.machineIdentity(new CasinoMachineIdentity(
                            edit.item(),
                            configured.machineIdentity().number()));
                }

                case "bet" -> {
                    // Bets are only set on machines, must name a registered non-air item, and the
                    // croupier hand itself can never be a bet.
                    if (!machineTarget || !known(edit.item()) || edit.item().equals("roulettecasino:croupier_hand")) {
                        return;
                    }

                    next = old.withBet(edit.item(), edit.flag());
                }

                // Allowed on every target; no item check is made.
                case "inheritbet" -> next = old.inheritBet(edit.item());

                case "only" -> {
                    if (!machineTarget) {
                        return;
                    }

                    next = old.withOnly(edit.flag());
                }

                case "chance" -> {
                    // Chance applies only to types that do not use bias, and never to the world.
                    if (worldTarget || CasinoMachine.usesBias(type)) {
                        return;
                    }

                    next = old.withChance(edit.value());
                }

                case "bias" -> {
                    // Bias applies only to types that use it.
                    if (worldTarget || !CasinoMachine.usesBias(type)) {
                        return;
                    }

                    // flag true returns bias to INHERIT; otherwise value becomes the bias.
                    next = old.withBias(edit.flag() ? CroupierSettings.INHERIT : edit.value());
                }

                case "exchange" -> {
                    // The grouping is (!machine && !world) || ..., so type targets are refused and
                    // both stake and result must be known items.
                    if (!machineTarget && !worldTarget || !known(edit.item()) || !known(edit.result())) {
                        return;
                    }

                    next = old.withExchange(new CasinoExchange.Rule(edit.item(), edit.result(), edit.value(), edit.flag()));
                }

                case "removeexchange" -> {
                    if (!known(edit.item())) {
                        return;
                    }

                    // On a machine, a rule still inherited from the world is
                    // overridden by a neutral 1:1 rule.
                    boolean inherited = world.exchanges().stream()
                            .anyMatch(rule -> rule.stake().equals(edit.item()));
                    // With a world rule for minecraft:gold_ingot, removing it on a machine stores
                    // gold_ingot to gold_ingot at 1 with flag false, which wins because exchange
                    // checks own rules first; without a world rule the own rule is simply dropped.
                    next = machineTarget && inherited
                            ? old.withExchange(new CasinoExchange.Rule(edit.item(), edit.item(), 1, false))
                            : old.withoutExchange(edit.item());
                }

                // Dropping the own rule lets the world rule for that stake apply again.
                case "inheritexchange" -> next = old.withoutExchange(edit.item());

                case "breakable" -> {
                    if (!worldTarget) {
                        return;
                    }

                    breakable = edit.flag();
                }

                case "reset" -> {
                    // Any target returns to EMPTY; the world reset also clears all type settings
                    // and makes machines breakable again.
                    next = CroupierSettings.EMPTY;
                    if (worldTarget) {
                        TYPES.clear();
                        breakable = true;
                    }
                }

                case "clearexchanges" -> {
                    if (!worldTarget) {
                        return;
                    }

                    // Clears the world's exchange rules, which machines no longer inherit.
                    next = old.withoutExchanges();
                }

                case "cleartypes" -> {
                    if (!worldTarget) {
                        return;
                    }

                    // next stays old, so only the type settings change.
                    TYPES.clear();
                }

                // Writes the public settings, type, token, position, name and number into the hand
                // item's custom data. Chance and bias stay on the server under a fresh random
                // token. Returns before storage and broadcast because the machine did not change.
                case "copy" -> {
                    if (!machineTarget) {
                        return;
                    }

                    ItemStack hand = hand(player);
                    var tag = hand.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                    String token = UUID.randomUUID().toString();
                    // COPIED keeps insertion order, so the first key is the oldest token.
                    while (COPIED.size() >= MAX_COPIES) {
                        COPIED.remove(COPIED.keySet().iterator().next());
                    }

                    COPIED.put(token, new Copied(old.chance(), old.bias()));
                    CasinoMachineIdentity identity = ((CasinoConfiguredMachine) machine).machineIdentity();
                    tag.putString("IxraVioSettings", old.publicView().toJson());
                    tag.putString("IxraVioType", type);
                    tag.putString("IxraVioCopyToken", token);
                    tag.putLong("IxraVioCopyPosition", machine.getBlockPos().asLong());
                    tag.putString("IxraVioCopyName", identity.name());
                    tag.putInt("IxraVioCopyNumber", identity.number());
                    hand.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                    CasinoBetRules.settingsChanged();
                    sendView(player, shown, machine, old, type, false);
                    return;
                }

                // Works on any target; only the copy keys are removed, and the whole custom-data
                // component goes if nothing else is left.
                case "forgetcopy" -> {
                    ItemStack hand = hand(player);
                    CompoundTag tag = hand.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                    if (!tag.contains("IxraVioSettings")) {
                        return;
                    }

                    for (String key : List.of(
                            "IxraVioSettings",
                            "IxraVioType",
                            "IxraVioCopyToken",
                            "IxraVioCopyPosition",
                            "IxraVioCopyName",
                            "IxraVioCopyNumber")) {
                        tag.remove(key);
                    }

                    if (tag.isEmpty()) {
                        hand.remove(DataComponents.CUSTOM_DATA);
                    } else {
                        hand.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                    }

                    player.sendOverlayMessage(Component.translatable("message.roulettecasino.croupier_hand.copy_forgotten"));
                    return;
                }

                // Builds settings from the item's copied JSON, then takes chance and bias from the
                // server clipboard by token. The result then passes through the machine checks and
                // storage below like any other edit.
                case "paste" -> {
                    if (!machineTarget) {
                        return;
                    }

                    var tag = hand(player).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                    String json = tag.getString("IxraVioSettings").orElse("");
                    if (json.isEmpty()) {
                        player.sendOverlayMessage(Component.translatable(
                                "message.roulettecasino.croupier_hand.nothing_to_paste"));
                        return;
                    }

                    // An unknown or evicted token falls back to -1 and CroupierSettings.INHERIT, the
                    // "not set" markers, so the machine inherits chance and bias from its type.
                    Copied copied = COPIED.getOrDefault(tag.getString("IxraVioCopyToken").orElse(""),
                            new Copied(-1, CroupierSettings.INHERIT));
                    // Chance and bias come from the server clipboard, not from the item.
                    next = CroupierSettings.fromJson(json)
                            .withChance(copied.chance())
                            .withBias(copied.bias());
                    // Copied from another type: the target keeps its own chance and bias rather
                    // than taking values from another type.
                    if (!type.equals(tag.getString("IxraVioType").orElse(""))) {
                        next = next.withChance(old.chance()).withBias(old.bias());
                    }
                }

                default -> {
                    return;
                }
            }

            if (machineTarget) {
                // More than 256 exchanges or a failed fitsMachine check drops the edit without a
                // reply.
                if (next.exchanges().size() > 256 || !next.fitsMachine()) {
                    return;
                }

                ((CasinoConfiguredMachine) machine).croupierSettings(next);
                machine.setChanged();
                ((ServerLevel) machine.getLevel()).getChunkSource().blockChanged(machine.getBlockPos());
                list(machine);
            } else if (worldTarget) {
                world = next;
            } else {
                TYPES.put(type, next);
            }

            // Every player gets the new world settings and, for any open casino menu, that
            // machine's settings, so open screens reflect the edit.
            CasinoBetRules.settingsChanged();
            REVISION.incrementAndGet();
            MinecraftServer server = player.level().getServer();
            for (ServerPlayer each : server.getPlayerList().getPlayers()) {
                sendWorldTo(each);
                BlockEntity opened = menuMachine(each.containerMenu);
                if (opened != null) {
                    menuOpened(each, each.containerMenu.containerId, opened);
                }
            }

            // Machine views get next; world and type edits get the world settings, with type
            // values carried in the types map.
            sendView(player, shown, machine, machineTarget ? next : world, type, false);
            // Only hand pastes from interact set flag, so pastes from the editor screen show no
            // message.
            if (edit.action().equals("paste") && edit.flag()) {
                player.sendOverlayMessage(Component.translatable(
                        "message.roulettecasino.croupier_hand.pasted",
                        CasinoMachine.displayName(
                                type,
                                ((CasinoConfiguredMachine) machine).machineIdentity().name(),
                                ((CasinoConfiguredMachine) machine).machineIdentity().number())));
            }

            LogUtils.getLogger().info(
                    "[IxraVio Casino] {} changed {} settings at {}: {}",
                    player.getName().getString(), edit.target(), edit.position(), edit.action());
        } catch (RuntimeException e) {
            LogUtils.getLogger().warn(
                    "[IxraVio Casino] Invalid settings edit rejected: {}", e.getMessage());
        }
    }

    /**
     * True only for a parsable id naming a registered item other than air.
     */
    private static boolean known(String id) {
        Identifier key = Identifier.tryParse(id);
        return key != null && BuiltInRegistries.ITEM.getOptional(key)
                .filter(item -> item != Items.AIR)
                .isPresent();
    }

    /**
     * Main hand if it holds the croupier hand, otherwise the offhand whatever it holds.
     */
    private static ItemStack hand(Player player) {
        return player.getMainHandItem().is(CroupierHandItem.ITEM)
                ? player.getMainHandItem()
                : player.getOffhandItem();
    }

    /**
     * Maps each casino menu type to its block entity; any other menu gives null.
     */
    public static BlockEntity menuMachine(AbstractContainerMenu menu) {
        if (menu instanceof RouletteMenu roulette) {
            return roulette.table();
        }

        if (menu instanceof BlackjackMenu blackjack) {
            return blackjack.table();
        }

        if (menu instanceof PokerMenu poker) {
            return poker.table();
        }

        if (menu instanceof DuckDerbyMenu derby) {
            return derby.machine();
        }

        if (menu instanceof SlotMachineMenu slots) {
            return slots.machine();
        }

        if (menu instanceof FortuneWheelMenu wheel) {
            return wheel.wheel();
        }

        if (menu instanceof PlinkoMenu plinko) {
            return plinko.machine();
        }

        return null;
    }

    /** Sorted machine list, dropping machines in loaded chunks that are gone. */
    private static List<Listed> machines(MinecraftServer server) {
        boolean changed = false;
        Iterator<Listed> iterator = MACHINES.values().iterator();
        while (iterator.hasNext()) {
            Listed line = iterator.next();
            ServerLevel level = levelOf(server, line.dimension());
            BlockPos pos = BlockPos.of(line.position());
            if (level != null && level.hasChunkAt(pos)) {
                var machine = CasinoMachine.at(level, pos);
                if (machine == null || !machine.getBlockPos().equals(pos)
                        || !CasinoMachine.type(machine).equals(line.type())) {
                    iterator.remove();
                    changed = true;
                }
            }
        }

        if (changed) {
            listChanged();
        }

        List<Listed> sorted = new ArrayList<>(MACHINES.values());
        sorted.sort(Comparator.<Listed>comparingInt(candidate -> CasinoMachine.TYPES.indexOf(candidate.type()))
                .thenComparingInt(Listed::number).thenComparing(Listed::name)
                .thenComparing(Listed::dimension).thenComparingLong(Listed::position));
        return sorted;
    }

    /**
     * Sends the editor view. It holds target kind, machine identity, the shown and inherited
     * settings, all type settings, the revision, the breakable flag and, when needed, the machine
     * list. The reply always goes to the acting player only.
     */
    private static void sendView(
            ServerPlayer player,
            String target,
            BlockEntity machine,
            CroupierSettings settings,
            String type,
            boolean open) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", "view");
        json.addProperty("target", target);
        // With no machine, position is 0 and dimension and type are empty, which View.sameTarget
        // matches as one world target.
        json.addProperty("position", machine == null ? 0L : machine.getBlockPos().asLong());
        json.addProperty("dimension", machine == null ? "" : dimensionOf(machine.getLevel()));
        json.addProperty("type", machine == null ? "" : type);
        json.addProperty("revision", REVISION.get());
        json.addProperty("breakable", breakable);
        json.addProperty("open", open);
        if (machine instanceof CasinoConfiguredMachine configured) {
            json.addProperty("name", configured.machineIdentity().name());
            json.addProperty("number", configured.machineIdentity().number());
        }

        // Effective view of a machine: its type's chance and bias plus the world exchanges.
        CroupierSettings inherited = CroupierSettings.EMPTY;
        // Only machine views have inherited values: the type's chance and bias plus the world's
        // exchanges.
        if (machine != null) {
            CroupierSettings ofType = TYPES.getOrDefault(type, CroupierSettings.EMPTY);
            inherited = new CroupierSettings(
                    List.of(), List.of(), false, ofType.chance(),
                    world.exchanges(), ofType.bias());
        }

        JsonObject types = new JsonObject();
        TYPES.forEach((name, value) -> types.add(name, JsonParser.parseString(value.toJson())));
        json.add("types", types);
        json.add("settings", JsonParser.parseString(settings.toJson()));
        json.add("inherited", JsonParser.parseString(inherited.toJson()));

        // Machine list: sent on "open" or when it changed since this player
        // last saw it, cut to fit the payload size.
        List<Listed> listed = machines(player.level().getServer());
        if (open || !Objects.equals(LIST_SENT.get(player.getUUID()), listRevision)) {
            // The budget stays under the 600000 limit of Payload's codec. Each row costs its UTF-8
            // bytes plus 1 for the separating comma, and the first row that does not fit ends the
            // list. LIST_SENT records the revision even when rows were cut.
            int room = 580000 - json.toString().getBytes(StandardCharsets.UTF_8).length;
            JsonArray list = new JsonArray();
            for (Listed line : listed) {
                JsonArray row = new JsonArray();
                row.add(line.dimension());
                row.add(line.position());
                row.add(line.type());
                row.add(line.name());
                row.add(line.number());
                row.add(line.bets());
                row.add(line.notBets());
                row.add(line.only());
                row.add(line.chance());
                row.add(line.bias());
                row.add(line.exchanges());
                room -= row.toString().getBytes(StandardCharsets.UTF_8).length + 1;
                if (room < 0) {
                    break;
                }

                list.add(row);
            }

            json.add("machines", list);
            LIST_SENT.put(player.getUUID(), listRevision);
        }

        Services.PLATFORM.sendToPlayer(player, new Payload(json.toString()));
    }

    /**
     * Carries one JSON string; the codec writes and reads at most 600000 characters, and longer
     * data fails to encode.
     */
    public record Payload(String data) implements CustomPacketPayload {
        public static final Type<Payload> TYPE = new Type<>(RouletteMod.id("settings"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeUtf(payload.data(), 600000),
                buf -> new Payload(buf.readUtf(600000)));

        public Type<Payload> type() {
            return TYPE;
        }
    }

    /**
     * Client-to-server edit request; target and action are capped at 32 characters, item, result
     * and dimension at 256, and longer strings fail to encode or decode.
     */
    public record EditPayload(
            String target,
            long position,
            String action,
            String item,
            String result,
            int value,
            boolean flag,
            String dimension) implements CustomPacketPayload {
        public static final Type<EditPayload> TYPE = new Type<>(RouletteMod.id("settings_edit"));
        public static final StreamCodec<RegistryFriendlyByteBuf, EditPayload> CODEC = StreamCodec.of((buf, payload) -> {
            buf.writeUtf(payload.target(), 32);
            buf.writeLong(payload.position());
            buf.writeUtf(payload.action(), 32);
            buf.writeUtf(payload.item(), 256);
            buf.writeUtf(payload.result(), 256);
            buf.writeVarInt(payload.value());
            buf.writeBoolean(payload.flag());
            buf.writeUtf(payload.dimension(), 256);
        }, buf -> new EditPayload(
                buf.readUtf(32),
                buf.readLong(),
                buf.readUtf(32),
                buf.readUtf(256),
                buf.readUtf(256),
                buf.readVarInt(),
                buf.readBoolean(),
                buf.readUtf(256)));

        /**
         * Leaves the dimension empty, which machineFor reads as the player's current level.
         */
        public EditPayload(String target, long position, String action, String item, String result, int value, boolean flag) {
            this(target, position, action, item, result, value, flag, "");
        }

        public Type<EditPayload> type() {
            return TYPE;
        }
    }
}
