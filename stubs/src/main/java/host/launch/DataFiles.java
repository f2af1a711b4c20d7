// Host part (no published counterpart): the server's data files, data/<namespace>/<folder>/<path>.json, read from the
// classpath where the mods ship them (trade sets, villager trades, recipes).
package host.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class DataFiles {
    private DataFiles() {}

    /** The JSON object of data/<namespace>/<folder>/<path>.json, or null when no mod ships that file. */
    public static JsonObject read(String folder, Identifier id) {
        String name = "data/" + id.getNamespace() + "/" + folder + "/" + id.getPath() + ".json";
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        ClassLoader loader = context != null ? context : DataFiles.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(name)) {
            if (in == null) return null;
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot read data file " + name, e);
        }
    }

    /** A registered item by id; an unknown id fails as the game's data loading does. */
    public static Item item(String id) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        if (item == null || item == Items.AIR) throw new IllegalStateException("Unknown item " + id);
        return item;
    }

    /** An item stack written as {"id": ..., "count": n (default 1)}. */
    public static ItemStack stack(JsonObject json) {
        ItemStack stack = new ItemStack(item(json.get("id").getAsString()));
        stack.grow(intOr(json, "count", 1) - 1);
        return stack;
    }

    public static int intOr(JsonObject json, String member, int fallback) {
        JsonElement value = json.get(member);
        return value == null ? fallback : value.getAsInt();
    }
}
