// Stand-in for Minecraft's net.minecraft.util.GsonHelper: typed reads of JSON members.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public final class GsonHelper {
    private GsonHelper() {}

    private static JsonElement required(JsonObject json, String member) {
        if (!json.has(member)) throw new JsonSyntaxException("Missing " + member);
        return json.get(member);
    }

    public static boolean getAsBoolean(JsonObject json, String member, boolean fallback) {
        if (!json.has(member)) return fallback;
        JsonElement e = json.get(member);
        // Only a JSON boolean passes here, whereas the game's helper takes any primitive, so the
        // string "true" reads as true there.
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) throw new JsonSyntaxException("Expected " + member + " to be a Boolean");
        return e.getAsBoolean();
    }

    public static JsonObject getAsJsonObject(JsonObject json, String member) {
        JsonElement e = required(json, member);
        if (!e.isJsonObject()) throw new JsonSyntaxException("Expected " + member + " to be a JsonObject");
        return e.getAsJsonObject();
    }

    public static float getAsFloat(JsonObject json, String member) {
        JsonElement e = required(json, member);
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw new JsonSyntaxException("Expected " + member + " to be a Float");
        return e.getAsFloat();
    }
}
