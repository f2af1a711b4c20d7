/*
 * Appends optional chapter pages and their navigation tabs to a guide book held as a Gson
 * JsonObject. The book must already have "pages", "tabs" and an "index" that maps block ids to
 * 1-based page numbers. append builds each page with page, widget, title and note, which all write
 * into the page's "widgets" array. table copies the first scene of an existing table page into the
 * new page, and rotatingTables groups two such copies so they share one spot. Because mca()
 * returns false, the mca chapter is never built; the easy_npc chapter depends on
 * EasyNpcApi.available().
 */
package fr.ixravio.casino;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.ixravio.casino.compat.EasyNpcApi;

/** Compatibility pages inserted only when their mod is available. */
public final class GuideCompatibility {
    private GuideCompatibility() {}

    /** The MCA chapter is currently always disabled. */
    public static boolean mca() {
        return false;
    }

    public static void append(JsonObject book) {
        var pages = book.getAsJsonArray("pages");
        var tabs = book.getAsJsonArray("tabs");
        if (mca()) {
            var p = page("mca");
            table(p, book, "blackjack_table", 16, 16, 32, 140, "mca", 0);
            rotatingTables(p, book, 16, 32, 140, "mca");
            note(p, "guide.roulettecasino.compat.mca_blackjack", 16, 176, 154, 2);
            note(p, "guide.roulettecasino.compat.mca_text", 190, 176, 154, 2);
            // The tab is built before pages.add, so pages.size() + 1 is the 1-based number the new
            // page will get: with 10 pages the tab points to 11, and the page lands at array index
            // 10.
            tab(tabs, "mca", pages.size() + 1, "minecraft:villager_spawn_egg");
            pages.add(p);
        }
        // Only added when the Easy NPC API is available.
        if (EasyNpcApi.available()) {
            var p = page("easy_npc");
            title(p, "guide.roulettecasino.compat.hire", 18, 14);
            note(p, "guide.roulettecasino.compat.hire_text", 16, 31, 154, 2);
            // An inline scene parsed from literal JSON: a ruby_velvet block range from (0,0,0) to
            // (2,0,1) with a fixed yaw, pitch and zoom, spin turned off, and the focus array,
            // hiring flag and compat id passed through unchanged.
            var d = JsonParser.parseString("{\"blocks\":[{\"state\":\"casinodeco:ruby_velvet\",\"at\":[0,0,0],\"to\":[2,0,1]}],\"yaw\":170,\"pitch\":12,\"zoom\":1,\"spin\":false,\"focus\":[1.5,2,0.65,1.6,2.6],\"hiring\":true,\"compat\":\"easy_npc\"}").getAsJsonObject();
            widget(p, "scene", 16, 48, 154, 118).add("scene", d);
            note(p, "guide.roulettecasino.compat.inventory_text", 16, 172, 154, 2);
            // Preset 0 leaves the copied blackjack scene without a seed.
            table(p, book, "blackjack_table", 190, 14, 28, 70, "easy_npc", 0);
            // Poker and baccarat take the same right-hand column at x 190, below the blackjack
            // scene.
            rotatingTables(p, book, 104, 118, 70, "easy_npc");
            tab(tabs, "easy_npc", pages.size() + 1, "roulettecasino:croupier_badge");
            pages.add(p);
        }
    }

    /** Presents the Poker and Baccarat table scenes as one group cycling every 60 ticks. */
    private static void rotatingTables(JsonObject p, JsonObject book, int titleY, int sceneY,
            int height, String compatibility) {
        var widgets = p.getAsJsonArray("widgets");
        var tables = new String[]{"poker_table", "baccarat_table"};
        // The preset is index + 1, so the copied scenes get seeds 1 and 2 and never the 0 that
        // table skips.
        for (int index = 0; index < tables.length; index++) {
            int start = widgets.size();
            table(p, book, tables[index], 190, titleY, sceneY, height, compatibility, index + 1);
            // Only the widgets that table just appended, from start to the new size, are tagged.
            // The shared group and the variant index (0 poker, 1 baccarat) let both sets occupy
            // one spot.
            for (int widgetIndex = start; widgetIndex < widgets.size(); widgetIndex++) {
                var widget = widgets.get(widgetIndex).getAsJsonObject();
                widget.addProperty("group", "dealer_tables");
                widget.addProperty("variant", index);
            }
        }
        p.addProperty("cycle_ticks", 60);
    }

    private static JsonObject page(String chapter) {
        var p = new JsonObject();
        p.addProperty("chapter", chapter);
        p.add("widgets", new JsonArray());
        return p;
    }

    /**
     * Appends to the page's widgets and returns the object so callers can add kind-specific
     * fields; titles and text pass a height of 0.
     */
    private static JsonObject widget(JsonObject page, String kind, int x, int y, int width, int height) {
        var w = new JsonObject();
        w.addProperty("kind", kind);
        w.addProperty("x", x);
        w.addProperty("y", y);
        w.addProperty("w", width);
        w.addProperty("h", height);
        page.getAsJsonArray("widgets").add(w);
        return w;
    }

    private static void title(JsonObject page, String key, int x, int y) {
        widget(page, "title", x, y, 150, 0).addProperty("key", key);
    }

    private static void note(JsonObject page, String key, int x, int y, int width, int lines) {
        var text = widget(page, "text", x, y, width, 0);
        text.addProperty("key", key);
        text.addProperty("lines", lines);
        text.addProperty("color", "cream");
        text.addProperty("align", "center");
    }

    /**
     * page is the 1-based page number the tab opens.
     */
    private static void tab(JsonArray tabs, String label, int page, String ref) {
        var tab = new JsonObject();
        tab.addProperty("label", label);
        tab.addProperty("page", page);
        tab.addProperty("ref", ref);
        tabs.add(tab);
    }

    /** Copies the first scene from the table's own page. */
    private static void table(JsonObject page, JsonObject book, String block, int x,
            int titleY, int sceneY, int sceneHeight, String compatibility, int preset) {
        title(page, "block.roulettecasino." + block, x + 2, titleY);
        // The index holds 1-based numbers, so 1 is subtracted to get the JsonArray position. If
        // the block is missing from the index, get returns null and getAsInt throws a
        // NullPointerException.
        int pageIndex = book.getAsJsonObject("index").get("roulettecasino:" + block).getAsInt() - 1;
        var source = book.getAsJsonArray("pages").get(pageIndex).getAsJsonObject();
        for (JsonElement element : source.getAsJsonArray("widgets")) {
            var original = element.getAsJsonObject();
            // Only the first widget that carries a scene is copied. If no widget has one, the page
            // gets the title alone.
            if (!original.has("scene")) continue;
            // deepCopy keeps the compat and seed edits off the source page.
            var scene = original.getAsJsonObject("scene").deepCopy();
            scene.addProperty("compat", compatibility);
            if (preset != 0) scene.addProperty("seed", preset);
            widget(page, "scene", x, sceneY, 154, sceneHeight).add("scene", scene);
            return;
        }
    }
}
