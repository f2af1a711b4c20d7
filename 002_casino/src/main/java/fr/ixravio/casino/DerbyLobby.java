/*
 * Builds a per-viewer JSON snapshot of a duck derby lobby on the server, sends it to one player as
 * a custom payload tagged with a menu id, and on the client parses it into an immutable View
 * cached under that id. The server calls json and then send; the client calls receive when a
 * payload arrives and view when drawing. Until a payload for that id lands, view returns an empty
 * snapshot. All menus share one static client cache, and clear empties it in one call.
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
     * Insertion order lets receive evict the oldest menu ids first; putting an id that is already
     * present keeps its old position.
     */
    private static final Map<Integer, View> CLIENT = new LinkedHashMap<>();

    public static String json(DuckDerbyBlockEntity derby, ServerPlayer viewer) {
        JsonObject out = new JsonObject();
        out.addProperty("enrolling", derby.enrolling());
        out.addProperty("seconds", derby.enrollmentSeconds());
        out.addProperty("confirmed", derby.confirmed(viewer.getUUID()));
        out.addProperty("allowed", derby.groupAllowed());
        // Derived rather than stored: true whenever the block entity still holds any bets.
        out.addProperty("legacy", !derby.bets().isEmpty());
        out.addProperty("credits", DerbyCredits.get(viewer.level().getServer()).available(viewer));
        JsonArray members = new JsonArray();
        for (Member member : derby.members()) {
            JsonObject item = new JsonObject();
            item.addProperty("id", member.id.toString());
            item.addProperty("name", member.name);
            // Stakes are not written, so members rebuilt in receive always have an empty stakes
            // list.
            item.addProperty("lane", member.lane);
            members.add(item);
        }
        out.add("members", members);
        return out.toString();
    }

    public static void send(ServerPlayer viewer, int menu, String json) {
        Services.PLATFORM.sendToPlayer(viewer, new Payload(menu, json));
    }

    public static void receive(Payload payload) {
        // Expects every key that json writes; a missing key makes get return null, and the call
        // then fails before the cache is touched.
        JsonObject in = JsonParser.parseString(payload.json).getAsJsonObject();
        List<Member> members = new ArrayList<>();
        for (JsonElement element : in.getAsJsonArray("members")) {
            JsonObject item = element.getAsJsonObject();
            members.add(new Member(UUID.fromString(item.get("id").getAsString()), item.get("name").getAsString(), item.get("lane").getAsInt()));
        }
        CLIENT.put(payload.menu, new View(in.get("enrolling").getAsBoolean(), in.get("seconds").getAsInt(),
                in.get("confirmed").getAsBoolean(), in.get("allowed").getAsBoolean(), in.get("legacy").getAsBoolean(),
                in.get("credits").getAsInt(), List.copyOf(members)));
        // Keep the client cache bounded by dropping the oldest entries
        while (CLIENT.size() > 16) {
            // With 17 entries, one pass removes the earliest-inserted id and leaves 16.
            CLIENT.remove(CLIENT.keySet().iterator().next());
        }
    }

    public static View view(int id) {
        return CLIENT.getOrDefault(id, View.EMPTY);
    }

    // The viewer always comes first, then other members up to the limit
    public static List<Member> visible(List<Member> members, UUID viewer, int limit) {
        List<Member> out = new ArrayList<>();
        for (Member member : members) {
            if (member.id.equals(viewer)) {
                out.add(member);
                break;
            }
        }
        for (Member member : members) {
            if (out.size() < limit && !member.id.equals(viewer)) {
                out.add(member);
            }
        }
        return out;
    }

    public static void clear() {
        CLIENT.clear();
    }

    public record Member(UUID id, String name, int lane, List<ItemStack> stakes) {
        public Member(UUID id, String name, int lane) {
            this(id, name, lane, List.of());
        }
    }

    public record View(boolean enrolling, int seconds, boolean confirmed, boolean groupAllowed,
                       boolean legacy, int credits, List<Member> members) {
        /**
         * Returned by view for menu ids with no cached payload.
         */
        public static final View EMPTY = new View(false, 0, false, false, false, 0, List.of());
    }

    public record Payload(int menu, String json) implements CustomPacketPayload {
        public static final Type<Payload> TYPE = new Type<>(RouletteMod.id("derby_lobby"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.writeVarInt(value.menu);
                    // Both the writer and the reader cap the string at 16384 characters, so the
                    // two limits must change together.
                    buf.writeUtf(value.json, 16384);
                },
                buf -> new Payload(buf.readVarInt(), buf.readUtf(16384))
        );

        @Override
        public Type<Payload> type() {
            return TYPE;
        }
    }

    /**
     * Unlike the JSON path, this codec keeps stakes, defaulting to an empty list when the field is
     * absent; the id is stored as a string and parsed back with UUID.fromString.
     */
    public static final Codec<Member> MEMBER_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(m -> m.id.toString()),
            Codec.STRING.fieldOf("name").forGetter(Member::name),
            Codec.INT.fieldOf("lane").forGetter(Member::lane),
            ItemStack.CODEC.listOf().optionalFieldOf("stakes", List.of()).forGetter(Member::stakes)
    ).apply(i, (id, name, lane, stakes) -> new Member(UUID.fromString(id), name, lane, stakes)));
}
