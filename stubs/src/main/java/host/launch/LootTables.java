// Host part (no published counterpart): a block's loot table as the mods ship it, data/<namespace>/loot_table/blocks/<path>.json:
// pools of "minecraft:item" entries with rolls, and the conditions "minecraft:block_state_property" and
// "minecraft:survives_explosion" on pools or entries.
package host.launch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class LootTables {
    private LootTables() {}

    /** The drops of the state by its block's loot table; none when no mod ships one for the block. */
    public static List<ItemStack> drops(BlockState state) {
        Identifier block = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        JsonObject table = block == null ? null
                : DataFiles.read("loot_table", Identifier.fromNamespaceAndPath(block.getNamespace(), "blocks/" + block.getPath()));
        List<ItemStack> drops = new ArrayList<>();
        if (table == null) return drops;
        JsonArray pools = table.getAsJsonArray("pools");
        if (pools == null) return drops;
        for (JsonElement p : pools) {
            JsonObject pool = p.getAsJsonObject();
            if (!met(pool.getAsJsonArray("conditions"), state)) continue;
            int rolls = pool.has("rolls") ? pool.get("rolls").getAsInt() : 1;
            for (int roll = 0; roll < rolls; roll++)
                for (JsonElement e : pool.getAsJsonArray("entries")) {
                    JsonObject entry = e.getAsJsonObject();
                    if (!"minecraft:item".equals(entry.get("type").getAsString()))
                        throw new IllegalStateException("Loot entry type not handled by the stand-in: " + entry.get("type"));
                    if (!met(entry.getAsJsonArray("conditions"), state)) continue;
                    drops.add(new ItemStack(DataFiles.item(entry.get("name").getAsString())));
                    break; // the first entry that applies is the pool's pick
                }
        }
        return drops;
    }

    private static boolean met(JsonArray conditions, BlockState state) {
        if (conditions == null) return true;
        for (JsonElement c : conditions) {
            JsonObject condition = c.getAsJsonObject();
            switch (condition.get("condition").getAsString()) {
                case "minecraft:survives_explosion" -> { } // always passes: the stand-in's explosions are TNT's, which drop without decay
                case "minecraft:block_state_property" -> {
                    if (!Identifier.parse(condition.get("block").getAsString()).equals(BuiltInRegistries.BLOCK.getKey(state.getBlock())))
                        return false;
                    JsonObject properties = condition.getAsJsonObject("properties");
                    if (properties != null)
                        for (Map.Entry<String, JsonElement> wanted : properties.entrySet())
                            if (!wanted.getValue().getAsString().equals(valueName(state, wanted.getKey()))) return false;
                }
                default -> throw new IllegalStateException("Loot condition not handled by the stand-in: " + condition.get("condition"));
            }
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String valueName(BlockState state, String name) {
        Property property = state.getBlock().getStateDefinition().getProperty(name);
        return property == null ? null : property.getName(state.getValue(property));
    }
}
