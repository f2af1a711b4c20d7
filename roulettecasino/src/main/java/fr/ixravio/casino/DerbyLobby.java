/*
 * Carries a lobby's enrollment state from server to client as JSON inside a custom payload. On the
 * server, json collects a duck derby block entity's enrollment status, the viewer's confirmation,
 * whether bets exist and the viewer's count of payable credits into a View, then serializes it.
 * send hands that string to the platform layer along with a menu id. On the client, receive parses
 * it back and either files the View under that menu id in one of three caches or passes it to
 * BlackjackLobby. The view accessors read those caches and fall back to View.EMPTY.
 */
package fr.ixravio.casino;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import fr.ixravio.casino.platform.Services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class DerbyLobby {
    /**
     * The three-argument constructor fills stakes with an empty list; receive builds members this
     * way because the JSON leaves stakes out.
     */
    public record Member(UUID id, String name, int lane, List<ItemStack> stakes) {
        public Member(UUID id, String name, int lane) { this(id, name, lane, List.of()); }
    }
    /**
     * stakes is optional and defaults to empty, so data written without it still decodes. id is
     * stored as a string and parsed with UUID.fromString.
     */
    public static final Codec<Member> MEMBER_CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.STRING.fieldOf("id").forGetter(m -> m.id.toString()),
        Codec.STRING.fieldOf("name").forGetter(Member::name),
        Codec.INT.fieldOf("lane").forGetter(Member::lane),
        ItemStack.CODEC.listOf().optionalFieldOf("stakes", java.util.List.of()).forGetter(Member::stakes)
    ).apply(i, (id, name, lane, stakes) -> new Member(java.util.UUID.fromString(id), name, lane, stakes)));
    public record View(boolean enrolling, int seconds, boolean confirmed, boolean groupAllowed, boolean legacy, int credits, List<Member> members) {
        public static final View EMPTY = new View(false, 0, false, false, false, 0, List.of());
    }
    public record Payload(int menu, String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Payload> TYPE = new CustomPacketPayload.Type<>(RouletteMod.id("derby_lobby"));
        /**
         * The JSON string is capped at 16384 characters both when written and when read.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = StreamCodec.of(
            (b, p) -> { b.writeVarInt(p.menu); b.writeUtf(p.json, 16384); },
            b -> new Payload(b.readVarInt(), b.readUtf(16384)));
        @Override public CustomPacketPayload.Type<Payload> type() { return TYPE; }
    }

    /**
     * Client-side caches keyed by menu id, one per game type. Their insertion order lets receive
     * evict the oldest entries.
     */
    private static final Map<Integer, View> CLIENT = new LinkedHashMap<>();
    private static final Map<Integer, View> ROULETTE_CLIENT = new LinkedHashMap<>();
    private static final Map<Integer, View> POKER_CLIENT = new LinkedHashMap<>();

    public static String json(DuckDerbyBlockEntity d, ServerPlayer player) {
        // legacy is true whenever the block entity has any bets, and credits is the count from
        // DerbyCredits.available, not a total of items.
        return json(new View(d.enrolling(), d.enrollmentSeconds(), d.confirmed(player.getUUID()), d.groupAllowed(),
            !d.bets().isEmpty(), DerbyCredits.get(player.level().getServer()).available(player), d.members()), false);
    }

    static String json(View v, boolean roulette) { return jsonObject(v, roulette).toString(); }

    static JsonObject jsonObject(View v, boolean roulette) {
        JsonObject o = new JsonObject();
        // receive uses this marker to file the view in ROULETTE_CLIENT rather than CLIENT.
        if (roulette) o.addProperty("roulette", true);
        o.addProperty("enrolling", v.enrolling());
        o.addProperty("seconds", v.seconds());
        o.addProperty("confirmed", v.confirmed());
        o.addProperty("allowed", v.groupAllowed());
        o.addProperty("legacy", v.legacy());
        o.addProperty("credits", v.credits());
        JsonArray a = new JsonArray();
        // Only id, name and lane are written for each member; stakes are not sent.
        for (Member m : v.members()) {
            JsonObject r = new JsonObject();
            r.addProperty("id", m.id.toString());
            r.addProperty("name", m.name);
            r.addProperty("lane", m.lane);
            a.add(r);
        }
        o.add("members", a);
        return o;
    }
    public static void send(ServerPlayer p, int menu, String json) { Services.PLATFORM.sendToPlayer(p, new Payload(menu, json)); }
    public static void receive(Payload p) {
        JsonObject o = JsonParser.parseString(p.json).getAsJsonObject();
        List<Member> m = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("members")) {
            JsonObject v = e.getAsJsonObject();
            m.add(new Member(UUID.fromString(v.get("id").getAsString()), v.get("name").getAsString(), v.get("lane").getAsInt()));
        }
        View view = new View(o.get("enrolling").getAsBoolean(), o.get("seconds").getAsInt(), o.get("confirmed").getAsBoolean(),
            o.get("allowed").getAsBoolean(), o.get("legacy").getAsBoolean(), o.get("credits").getAsInt(), List.copyOf(m));
        // A blackjack section takes precedence over every cache and is handled entirely by
        // BlackjackLobby.
        if (o.has("blackjack")) { BlackjackLobby.receive(p.menu, view, o.getAsJsonObject("blackjack")); return; }
        // poker is checked before roulette, so a payload carrying both markers lands in
        // POKER_CLIENT.
        Map<Integer, View> views = o.has("poker") ? POKER_CLIENT : o.has("roulette") ? ROULETTE_CLIENT : CLIENT;
        // Putting a view under a menu that is already cached keeps its old position. After the
        // put, the oldest entries are evicted until at most 16 remain.
        views.put(p.menu, view);
        while (views.size() > 16) views.remove(views.keySet().iterator().next());
    }
    public static View view(int menu) { return CLIENT.getOrDefault(menu, View.EMPTY); }
    static View rouletteView(int menu) { return ROULETTE_CLIENT.getOrDefault(menu, View.EMPTY); }
    static View pokerView(int menu) { return POKER_CLIENT.getOrDefault(menu, View.EMPTY); }
    static void clearPoker(int menu) { POKER_CLIENT.remove(menu); }
    static void clearRoulette(int menu) { ROULETTE_CLIENT.remove(menu); }

    // Puts the viewer's own entry first, then fills up to limit with the
    // other members in list order.
    public static List<Member> visible(List<Member> members, UUID viewer, int limit) {
        // The viewer's entry is added even when limit is 0, so the result can be one longer than
        // limit. For example, members A, V, B, C with viewer V and limit 3 give V, A, B; if the
        // viewer is absent, the result is the first three members.
        List<Member> out = new ArrayList<>();
        for (Member m : members) if (m.id.equals(viewer)) { out.add(m); break; }
        for (Member m : members) if (out.size() < limit && !m.id.equals(viewer)) out.add(m);
        return out;
    }
    /**
     * Empties every client cache, including BlackjackLobby's.
     */
    public static void clear() {
        CLIENT.clear();
        ROULETTE_CLIENT.clear();
        POKER_CLIENT.clear();
        BlackjackLobby.clear();
    }
}
