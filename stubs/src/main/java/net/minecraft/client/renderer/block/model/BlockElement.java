// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.BlockElement: one box of a JSON block model, with its JSON reader.
package net.minecraft.client.renderer.block.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import java.lang.reflect.Type;
import net.minecraft.core.Direction;
import org.joml.Vector3f;

public record BlockElement(Vector3f from, Vector3f to, BlockElementRotation rotation) {

    // Reads "from", "to" (pixels) and an optional "rotation" {origin, axis, angle, rescale}.
    public static class Deserializer implements JsonDeserializer<BlockElement> {
        @Override
        public BlockElement deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            JsonObject element = json.getAsJsonObject();
            // Only from, to and rotation are read. The game's reader also takes the faces and
            // other fields, and it rejects from/to coordinates outside -16 to 32, which this stub
            // accepts.
            return new BlockElement(getVector3f(element, "from"), getVector3f(element, "to"), getRotation(element));
        }

        // Plain models may turn an element by at most 45 degrees either way.
        private BlockElementRotation getRotation(JsonObject element) {
            if (!element.has("rotation")) return null;
            JsonObject rotation = element.getAsJsonObject("rotation");
            float angle = rotation.get("angle").getAsFloat();
            if (!(Math.abs(angle) <= 45.0F)) throw new JsonParseException("Invalid rotation " + angle + " found, only -45 to 45 allowed");
            boolean rescale = rotation.has("rescale") && rotation.get("rescale").getAsBoolean();
            return new BlockElementRotation(getVector3f(rotation, "origin").mul(0.0625F), getAxis(rotation), angle, rescale);
        }

        private Direction.Axis getAxis(JsonObject json) {
            String name = json.get("axis").getAsString();
            for (Direction.Axis axis : Direction.Axis.values()) if (axis.name().equalsIgnoreCase(name)) return axis;
            throw new JsonParseException("Invalid rotation axis: " + name);
        }

        private Vector3f getVector3f(JsonObject json, String name) {
            JsonArray array = json.getAsJsonArray(name);
            if (array == null || array.size() != 3) throw new JsonParseException("Expected 3 " + name + " values");
            return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
        }
    }
}
