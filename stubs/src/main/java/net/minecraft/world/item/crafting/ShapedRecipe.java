// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapedRecipe: a crafting recipe read from
// data/<ns>/recipe/<path>.json ("pattern" rows, "key" of a symbol to an item id or a list of ids, "result" {id, count});
// it matches a grid holding the pattern anywhere (or mirrored), and its assembly yields a copy of its result.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import host.launch.DataFiles;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ShapedRecipe {
    private final int width, height;
    private final List<List<Item>> cells; // row by row; an empty list is an empty cell
    private final ItemStack result;

    private ShapedRecipe(int width, int height, List<List<Item>> cells, ItemStack result) {
        this.width = width; this.height = height; this.cells = cells; this.result = result;
    }

    /** Host-internal: the shaped recipe the data files define under this id, or null when none ships. */
    public static ShapedRecipe load(Identifier id) {
        JsonObject json = DataFiles.read("recipe", id);
        if (json == null) return null;
        if (!json.get("type").getAsString().equals("minecraft:crafting_shaped"))
            throw new IllegalStateException("Recipe " + id + " is not shaped");
        List<String> rows = new ArrayList<>();
        for (JsonElement row : json.getAsJsonArray("pattern")) rows.add(row.getAsString());
        int width = rows.getFirst().length();
        List<List<Item>> cells = new ArrayList<>();
        for (String row : rows) {
            if (row.length() != width) throw new IllegalStateException("Recipe " + id + ": pattern rows differ in width");
            for (char symbol : row.toCharArray()) {
                if (symbol == ' ') { cells.add(List.of()); continue; }
                JsonElement key = json.getAsJsonObject("key").get(String.valueOf(symbol));
                if (key == null) throw new IllegalStateException("Recipe " + id + ": no key for '" + symbol + "'");
                List<Item> accepted = new ArrayList<>();
                for (JsonElement item : key.isJsonArray() ? key.getAsJsonArray().asList() : List.of(key))
                    accepted.add(DataFiles.item(item.getAsString()));
                cells.add(accepted);
            }
        }
        return new ShapedRecipe(width, rows.size(), cells, DataFiles.stack(json.getAsJsonObject("result")));
    }

    /** The pattern fits the grid's filled part exactly, as written or mirrored left to right. */
    public boolean matches(CraftingInput input) {
        int left = input.width(), top = input.height(), right = -1, bottom = -1;
        for (int row = 0; row < input.height(); row++)
            for (int column = 0; column < input.width(); column++)
                if (!input.getItem(column, row).isEmpty()) {
                    left = Math.min(left, column); right = Math.max(right, column);
                    top = Math.min(top, row); bottom = Math.max(bottom, row);
                }
        if (right - left + 1 != width || bottom - top + 1 != height) return false;
        return fits(input, left, top, false) || fits(input, left, top, true);
    }

    private boolean fits(CraftingInput input, int left, int top, boolean mirrored) {
        for (int row = 0; row < height; row++)
            for (int column = 0; column < width; column++) {
                List<Item> accepted = cells.get((mirrored ? width - 1 - column : column) + row * width);
                ItemStack stack = input.getItem(left + column, top + row);
                if (accepted.isEmpty() ? !stack.isEmpty() : stack.isEmpty() || !accepted.contains(stack.getItem())) return false;
            }
        return true;
    }

    public ItemStack assemble(CraftingInput input) { return result.copy(); }
}
