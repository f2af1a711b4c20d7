/*
 * Shows an in-game guide book whose pages, tabs and cross-reference index come from a JSON
 * resource, drawing each page in a fixed 360x224 book-pixel space that is scaled to fit the
 * window. Each page is a list of JSON widgets. open() loads them and parses their 3-D scenes, and
 * init() turns arrows, tabs and page links into buttons. Each frame, drawBook() paints a back
 * layer, the 3-D scenes, a front layer and entities, and refills the link, chip and stage hit
 * lists and the hovered item that the mouse handlers and tooltip code read afterwards. Pager
 * groups show one variant of a set of widgets at a time, either cycling with the tick counter or
 * pinned by a chip or link choice. Page changes after construction go through turn() or back(),
 * which reload the page and rebuild the buttons.
 */
package fr.ixravio.casino;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Casino guide book, loaded from casino_guide.json. The book is 360x224 book
 * pixels, with a vertical tab strip down the right edge.
 *
 * Widget kinds: title, rule, label, text, recipe, item, tile, chips, arrow,
 * scene, preview, entity. Any widget with "page": N becomes a button that
 * jumps to page N.
 */
public final class CasinoGuideScreen extends Screen {

    // Book layout, in book pixels; the tab strip adds TABS to the width.
    private static final int W = 360, H = 224, TABS = 24;
    /**
     * Size of the texture sheet, which blit needs to turn the pixel u/v offsets into texture
     * coordinates; the page art fills u 0 to 359, and the sprites used below all start at u 368 or
     * later.
     */
    private static final int TEX_W = 512, TEX_H = 256;
    /** Text shrinks in 1/FIT_DIVISIONS steps, at most FIT_STEPS times. */
    private static final int FIT_DIVISIONS = 40, FIT_STEPS = 20;

    // Palette (ARGB).
    private static final int GOLD      = 0xFFF2C65A, CREAM     = 0xFFF7EDD2,
                             MUTED     = 0xFFA8C6B0, FRAME     = 0xFFA77A37,
                             FRAME_LIT = 0xFFF2D27A;

    private static final Identifier BOOK =
            RouletteMod.id("textures/gui/casino_guide/book.png");

    /** Default ticks per variant when a pager group cycles. */
    private static final int CYCLE = 60;

    /**
     * Pages and tabs of the loaded book; "page" values in tabs, widgets and the index are 1-based
     * in JSON and become 0-based indices by subtracting one.
     */
    private final JsonArray pages, tabs;
    /**
     * Item ref to the page, and optional pager choice, that explains it; item() uses this to make
     * drawn items clickable, and only the page, group and variant of these links matter.
     */
    private final Map<String, Link> index = new HashMap<>();
    /** Item stacks cached per ref, and per tag. */
    private final Map<String, ItemStack> stacks = new HashMap<>();
    /**
     * Members of each #tag ref, looked up in the item registry once per screen and then cycled by
     * age.
     */
    private final Map<String, List<ItemStack>> tagStacks = new HashMap<>();
    /**
     * Display villagers for entity widgets; both are null when no level is loaded, and entity
     * widgets are then skipped.
     */
    private final Villager villager, croupier;

    /**
     * A jump target: index entries set only page, group and variant, while entries in links also
     * carry the clickable rectangle in book pixels, refilled every frame.
     */
    private record Link(int x, int y, int w, int h, int page,
            String group, int variant) {}

    /**
     * Clickable rectangle in book pixels, with the index of the widget it belongs to and a value:
     * the chip number for chips, zero for stages.
     */
    private static final class Hit {
        final int x, y, w, h, widget, value;
        Hit(int x, int y, int w, int h, int widget, int value) {
            this.x = x; this.y = y; this.w = w; this.h = h;
            this.widget = widget; this.value = value;
        }
        /**
         * Half-open test, so two touching rectangles never both claim a point on their shared
         * edge.
         */
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Pages to return to, most recent first: link jumps push the page they leave, arrow, key and
     * wheel turns clear it, and back() pops one.
     */
    private final ArrayDeque<Integer> history = new ArrayDeque<>();

    /**
     * age counts ticks since the page opened or since a choice on a cycling page; it drives pager
     * cycling, tag item cycling and scene animation.
     */
    private int page, age;

    /**
     * The current page's widgets; list positions act as widget ids in scenes, orbits, preview,
     * dragging and every Hit.
     */
    private final List<JsonObject> widgets = new ArrayList<>();
    /** Widget index of the scene shown in the preview. */
    private int preview;
    /**
     * Parsed 3-D scene for each widget that has a "scene" object, whatever its kind.
     */
    private final Map<Integer, GuideScene> scenes = new HashMap<>();
    /** Camera state per scene widget. */
    private final Map<Integer, GuideOrbit> orbits = new HashMap<>();
    /** Pager choices: group -> variant, and the groups pinned to their choice. */
    private final Map<String, Integer> chosen = new HashMap<>();
    /**
     * Groups a click fixed to one variant; cleared with every page load.
     */
    private final Set<String> pinned = new HashSet<>();
    /**
     * These three hit lists are rebuilt by each drawBook call and read by press and zoomScene, so
     * clicks and scrolls use the rectangles of the last drawn frame.
     */
    private final List<Link> links = new ArrayList<>();
    private final List<Hit> chips = new ArrayList<>();
    private final List<Hit> stages = new ArrayList<>();

    /**
     * Item under the cursor and the shapeless hint text, both reset at the start of drawBook, set
     * while drawing and shown as a tooltip right after.
     */
    private ItemStack hovered = ItemStack.EMPTY;
    private Component hint;
    /**
     * Widget index of the stage being dragged, or -1 when no drag is active.
     */
    private int dragging = -1;
    /** GUI pixels per book pixel. */
    private float scale;
    /**
     * GUI-pixel position of the book's top-left corner, set in init.
     */
    private int left, top;

    /**
     * Loads the book, builds the index and display villagers, and opens the first page; the
     * buttons are created later in init.
     */
    public CasinoGuideScreen() {
        super(Component.translatable("item.roulettecasino.casino_guide"));
        // The last format-2 book in the resource stack wins; expansions are
        // appended to a copy of it.
        JsonObject book = null;
        // Each resource in the stack is parsed in turn, and a later format-2 book replaces an
        // earlier one; format defaults to 1 when missing, so books without it never match.
        for (Resource resource : minecraft.getResourceManager()
                .getResourceStack(
                        RouletteMod.id("casino_guide.json"))) {
            // Unreadable or malformed resources are skipped silently; only finding no format-2
            // book at all fails.
            try (BufferedReader reader = resource.openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader)
                        .getAsJsonObject();
                if (integer(json, "format", 1) == 2)
                    book = json;
            } catch (IOException | RuntimeException ignored) {
            }
        }
        if (book == null)
            throw new IllegalStateException(
                    "Cannot load casino guide");
        // GuideCompatibility.append works on this copy, before pages, tabs and index are read from
        // it.
        book = book.deepCopy();
        GuideCompatibility.append(book);
        pages = book.getAsJsonArray("pages");
        tabs = book.getAsJsonArray("tabs");
        for (var entry : book.getAsJsonObject("index").entrySet()) {
            // "ref": page, or "ref": [page, group, variant] to also pick a
            // pager variant on that page.
            var v = entry.getValue();
            // Example: a value of [3, "layout", 1] becomes a link to page index 2 that also picks
            // variant 1 of group "layout"; a plain 3 gives page index 2 with no group.
            index.put(entry.getKey(),
                    v.isJsonArray() ? new Link(0, 0, 0, 0,
                            v.getAsJsonArray().get(0).getAsInt() - 1,
                            v.getAsJsonArray().get(1).getAsString(),
                            v.getAsJsonArray().get(2).getAsInt())
                            : new Link(0, 0, 0, 0, v.getAsInt() - 1, null, 0));
        }
        if (minecraft.level != null) {
            // Display-only villagers for the entity widgets, with negative ids.
            @SuppressWarnings("unchecked")
            EntityType<? extends Villager> villagerType =
                    (EntityType<? extends Villager>) BuiltInRegistries.ENTITY_TYPE.getValue(
                            Identifier.parse("minecraft:villager"));
            villager = new Villager(villagerType, minecraft.level);
            villager.setId(-1);
            // The croupier differs from the plain villager only by carrying the mod's croupier
            // profession.
            croupier = new Villager(villagerType, minecraft.level);
            croupier.setId(-2);
            croupier.setVillagerData(croupier.getVillagerData()
                    .withProfession(BuiltInRegistries.VILLAGER_PROFESSION
                            .wrapAsHolder(RouletteMod.CROUPIER)));
        } else croupier = villager = null;
        // Page 0 is loaded now so its widgets exist before init builds their buttons.
        open(0);
    }

    private JsonObject currentPage() { return pages.get(page).getAsJsonObject(); }

    /** Loads a page and resets its per-page state. */
    private void open(int target) {
        // Resets everything tied to the old page: preview, tick counter, drag, scenes, cameras and
        // pager choices; buttons are rebuilt separately by turn, back or the first init.
        page = target; preview = 0; age = 0; dragging = -1;
        widgets.clear(); scenes.clear(); orbits.clear();
        chosen.clear(); pinned.clear();
        for (JsonElement object : currentPage().getAsJsonArray("widgets"))
            widgets.add(object.getAsJsonObject());
        // Scenes are keyed by widget position, so tiles can carry scenes that only a preview
        // widget draws.
        for (int i = 0; i < widgets.size(); i++)
            if (widgets.get(i).has("scene"))
                scenes.put(i, GuideScene.parse(
                        widgets.get(i).getAsJsonObject("scene")));
        // The first tile with a scene is previewed by default.
        for (int i = 0; i < widgets.size(); i++)
            if (kind(widgets.get(i)).equals("tile") && scenes.containsKey(i)) {
                // If no tile has a scene, preview stays 0, and preview widgets then draw only when
                // widget 0 itself has a scene.
                preview = i; break;
            }
    }

    private static String kind(JsonObject widget) {
        return widget.get("kind").getAsString();
    }

    private static int integer(JsonObject widget, String key) {
        return widget.get(key).getAsInt();
    }

    /**
     * Absent keys give the fallback; present ones must hold numbers.
     */
    private static int integer(JsonObject widget, String key, int fallback) {
        return widget.has(key) ? widget.get(key).getAsInt() : fallback;
    }

    private static String string(JsonObject widget, String key, String fallback) {
        return widget.has(key) ? widget.get(key).getAsString() : fallback;
    }

    /**
     * The shown variant of a pager group. Unless the group is pinned, it
     * cycles one variant every cycle_ticks, starting from the chosen one.
     */
    private int variant(String group) {
        // Pinned groups ignore time and show the chosen variant, 0 when none was chosen.
        if (pinned.contains(group))
            return chosen.getOrDefault(group, 0);
        // The variant count is the largest variant number used in the group plus one, and at least
        // one.
        int count = 1;
        for (JsonObject widget : widgets)
            if (widget.has("group") && widget.get("group").getAsString().equals(group))
                count = Math.max(count,
                        integer(widget, "variant", 0) + 1);
        int period = Math.max(1, integer(currentPage(), "cycle_ticks", CYCLE));
        // Example: chosen 1, age 130, cycle_ticks 60 and three variants give (1 + 130 / 60) % 3 =
        // (1 + 2) % 3 = 0; the period is kept at least 1 so the division never hits zero.
        return (chosen.getOrDefault(group, 0) + age / period) % count;
    }

    /**
     * Acts on the page open now, so callers that also turn the page must call it after turn,
     * because open clears chosen and pinned. A null group does nothing.
     */
    private void choose(String group, int value) {
        if (group == null) return;
        chosen.put(group, value);
        // Pages with cycle_ticks restart the cycle from the choice; others pin it.
        if (currentPage().has("cycle_ticks")) age = 0;
        else pinned.add(group);
    }

    /**
     * Widgets outside any group always show; chips stay visible across variants because they are
     * the controls that pick them.
     */
    private boolean visible(JsonObject widget) {
        return !widget.has("group") || kind(widget).equals("chips")
                || variant(widget.get("group").getAsString())
                == integer(widget, "variant", 0);
    }

    private String chapter() {
        return string(currentPage(), "chapter", "");
    }

    @Override
    protected void init() {
        // Fit the book and its tab strip into the window, never upscaled.
        scale = Math.min(1f, Math.min((width - 12f) / (W + TABS),
                (height - 8f) / H));
        // Centres the scaled book: a 300x260 window gives scale min(1, 288/384, 252/224) = 0.75,
        // left = round((300 - 288) / 2) = 6 and top = round((260 - 168) / 2) = 46.
        left = Math.round((width - (W + TABS) * scale) / 2f);
        top  = Math.round((height - H * scale) / 2f);
        // Previous / next arrows.
        control(14,  198, 22, 14, Component.translatable(
                "guide.roulettecasino.previous"), -1,
                () -> turn(page - 1, false))
                .visible = page > 0;
        // The arrows are hidden rather than omitted on the first and last pages; init runs again
        // after every turn, so their visibility follows the page.
        control(324, 198, 22, 14, Component.translatable(
                "guide.roulettecasino.next"), 1,
                () -> turn(page + 1, false))
                .visible = page < pages.size() - 1;
        // Close, and back to the page a link came from.
        control(363, 2, 14, 14, Component.translatable(
                "guide.roulettecasino.close"), 2, this::onClose);
        // Glyph codes pick sprites in GuideButton: -1 and 1 for the arrows, 2 for close, 3 for
        // back, 0 for none. The back button shows only while link history exists.
        control(40, 198, 14, 14, Component.translatable(
                "guide.roulettecasino.contents"), 3, this::back)
                .visible = !history.isEmpty();
        // Vertical tab strip down the right edge, one per chapter.
        for (int i = 0; i < tabs.size(); i++) {
            JsonObject tab = tabs.get(i).getAsJsonObject();
            String label = tab.get("label").getAsString();
            int target = integer(tab, "page") - 1;
            // Tab buttons use glyph 0 and draw no sprite; drawTabs paints the tab, and the
            // 27-pixel button width matches an active tab's width.
            control(357, 18 + 32 * i, 27, 28,
                    Component.translatable("guide.roulettecasino." + label),
                    0, () -> { turn(target, true); })
                    .setTooltip(Tooltip.create(Component.translatable("guide.roulettecasino." + label)));
        }
        // Widgets with a "page" become link buttons.
        for (JsonObject widget : widgets) {
            if (!widget.has("page")) continue;
            int target = integer(widget, "page") - 1;
            // Button label: a translation key if given, else the referenced item's name, else the
            // generic next label.
            Component text = widget.has("key")
                    ? Component.translatable(widget.get("key").getAsString())
                    : widget.has("ref")
                            ? stack(widget.get("ref").getAsString()).getHoverName()
                            : Component.translatable("guide.roulettecasino.next");
            // An optional "choose": [group, variant] picks a pager variant on the target page.
            String group = widget.has("choose")
                    ? widget.getAsJsonArray("choose").get(0).getAsString() : null;
            int value = widget.has("choose")
                    ? widget.getAsJsonArray("choose").get(1).getAsInt() : 0;
            // turn runs first because it reloads the page and clears choices; choose then lands on
            // the new page.
            control(integer(widget, "x"), integer(widget, "y"),
                    integer(widget, "w"), integer(widget, "h"), text, 0,
                    () -> { turn(target, true); choose(group, value); });
        }
    }

    /** A button placed in book pixels. */
    private Button control(int x, int y, int w, int h,
                           Component label, int glyph, Runnable action) {
        // Width and height stay at least one GUI pixel, so tiny controls survive a small scale.
        return addRenderableWidget(new GuideButton(
                sx(x), sy(y), Math.max(1, Math.round(w * scale)),
                Math.max(1, Math.round(h * scale)), label, glyph, action));
    }

    /** Book pixels -> GUI pixels at the current fit. */
    private int sx(float x) { return left + Math.round(x * scale); }
    private int sy(float y) { return top + Math.round(y * scale); }

    /**
     * Out-of-range targets and the current page are ignored, so the arrows, keys and wheel do
     * nothing past either end.
     */
    private void turn(int target, boolean fromLink) {
        if (target < 0 || target >= pages.size() || target == page) return;
        // Only link jumps remember where they came from; any other turn drops the whole history.
        if (fromLink) history.push(page); else history.clear();
        open(target);
        if (minecraft.player != null) minecraft.player.playSound(SoundEvents.BOOK_PAGE_TURN, 0.6f, 1f);
        // Buttons are recreated because arrow visibility, the back button and link buttons depend
        // on the page.
        rebuildWidgets();
    }

    /**
     * Returns to the page of the latest link jump without recording a new history entry.
     */
    private void back() {
        if (history.isEmpty()) return;
        int target = history.pop();
        open(target);
        if (minecraft.player != null) minecraft.player.playSound(SoundEvents.BOOK_PAGE_TURN, 0.6f, 1f);
        rebuildWidgets();
    }

    @Override
    public void tick() {
        // age drives pager cycles, tag cycling and scene animation; each camera gets one tick per
        // game tick.
        age++;
        for (GuideOrbit orbit : orbits.values())
            orbit.tick();
    }

    @Override
    public boolean keyPressed(KeyEvent key) {
        // Two key codes turn forward and two turn back; these presses are consumed and never reach
        // the default key handling.
        if (key.input() == 78 || key.input() == 79) { turn(page + 1, false); return true; }
        if (key.input() == 75 || key.input() == 80) { turn(page - 1, false); return true; }
        // This code steps back through link history instead of reaching the default handling.
        if (key.input() == 42) { back(); return true; }
        return super.keyPressed(key);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Only button 0 reaches press; any other button goes straight to the widgets.
        if (click.button() != 0) return super.mouseClicked(click, doubled);
        // The book is drawn through a scale transform, so the click position
        // is mapped back into book space.
        if (press((click.x() - left) / scale, (click.y() - top) / scale))
            return true;
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double dx, double dy) {
        // Drag deltas are GUI pixels; the scenes rotate in book pixels.
        if (drag((float) dx / scale, (float) dy / scale)) return true;
        return super.mouseDragged(click, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // Release matches press, which only handles button 0.
        if (click.button() == 0) releaseScene();
        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX,
                                 double scrollY) {
        if (zoomScene(mx, my, scrollY)) return true;
        // No stage under the cursor: the wheel turns the page.
        if (scrollY != 0) turn(page + (scrollY < 0 ? 1 : -1), false);
        // A negative scrollY turns forward and a positive one back; the event is reported handled
        // even when turn ignores it at the first or last page.
        return true;
    }

    /** Mouse button 0: chip pick, link jump, or a grab on a 3-D stage. */
    private boolean press(double bx, double by) {
        // Chips are tested before links and links before stages, so the first list wins where
        // rectangles overlap. Chip i selects variant i of its widget's group.
        for (Hit chip : chips) {
            if (chip.contains(bx, by)) {
                choose(widgets.get(chip.widget).get("group").getAsString(),
                        chip.value);
                if (minecraft.player != null)
                    minecraft.player.playSound(
                            SoundEvents.UI_BUTTON_CLICK.value(), 0.4f, 1.2f);
                return true;
            }
        }
        for (Link link : links)
            if (bx >= link.x && bx < link.x + link.w
                    && by >= link.y && by < link.y + link.h) {
                turn(link.page, true);
                // A link may also pick a pager variant on the target page.
                choose(link.group, link.variant);
                return true;
            }
        for (Hit hit : stages)
            if (hit.contains(bx, by)) {
                // The grab stays on this stage until release, even when the cursor leaves its box.
                dragging = hit.widget; orbit(dragging).press(); return true;
            }
        return false;
    }

    private boolean drag(double bx, double by) {
        if (dragging < 0) return false;
        // The arguments are movement deltas already in book pixels; horizontal motion is weighted
        // twice as strongly as vertical.
        orbit(dragging).drag((float) bx * 1.2f, (float) by * 0.6f);
        return true;
    }

    /** One camera per stage, created on first use. */
    private GuideOrbit orbit(int stage) {
        return orbits.computeIfAbsent(stage, ignored -> new GuideOrbit());
    }

    private void releaseScene() {
        // dragging is cleared whether or not a grab was active.
        if (dragging >= 0) orbit(dragging).release();
        dragging = -1;
    }

    /**
     * Scroll over a stage zooms it, not the page. Anywhere else the wheel
     * keeps turning pages.
     */
    private boolean zoomScene(double mouseX, double mouseY, double scroll) {
        // A purely horizontal scroll is left to mouseScrolled, which then turns no page.
        if (scroll == 0) return false;
        // Same GUI-to-book mapping as mouseClicked.
        double bx = (mouseX - left) / scale, by = (mouseY - top) / scale;
        for (Hit hit : stages)
            if (hit.contains(bx, by)) {
                orbit(hit.widget).zoom(scroll);
                return true;
            }
        return false;
    }

    @Override
    public Component getNarrationMessage() {
        // Example: on the third of eight pages the narration ends with " — 3 / 8".
        return title.copy().append(" — " + (page + 1) + " / " + pages.size());
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    /** {@code #namespace:tag} cycles through the tag's items every 30 ticks;
     *  anything else is an item id. */
    private ItemStack stack(String ref) {
        // Example: with four tag members and age 95, the index is 95 / 30 % 4 = 3. An empty or
        // unknown tag yields an empty stack, which item() then skips.
        if (ref.startsWith("#")) {
            List<ItemStack> members = tagStacks.computeIfAbsent(ref, tag -> {
                List<ItemStack> found = new ArrayList<>();
                TagKey<Item> key = TagKey.create(
                        Registries.ITEM,
                        Identifier.parse(tag.substring(1)));
                for (Holder<Item> item :
                        BuiltInRegistries.ITEM.getTagOrEmpty(key))
                    found.add(new ItemStack(item.value()));
                return found;
            });
            return members.isEmpty() ? ItemStack.EMPTY
                    : members.get(age / 30 % members.size());
        }
        // Plain refs are parsed as item identifiers; each stack is made once and reused for the
        // screen's lifetime.
        return stacks.computeIfAbsent(ref, key -> new ItemStack(
                BuiltInRegistries.ITEM.getValue(Identifier.parse(key))));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my,
                                   float partial) {
        // The book is drawn before the buttons so they sit on top; tooltips come last so they
        // reflect this frame's hovered item and hint.
        Paint p = new Paint(g);
        drawBook(p, mx, my, partial);
        super.extractRenderState(g, mx, my, partial);
        // Item tooltip first, otherwise the hint.
        if (!hovered.isEmpty())
            g.setTooltipForNextFrame(font, hovered, mx, my);
        else if (hint != null)
            g.setTooltipForNextFrame(font, hint, mx, my);
    }

    /** Draws in book pixels through pose transforms. */
    private static final class Paint {
        final GuiGraphicsExtractor g;

        Paint(GuiGraphicsExtractor g) { this.g = g; }

        /**
         * Translate then scale, so (ox, oy) is in the outer space and later coordinates are
         * multiplied by s; every push needs a matching pop.
         */
        void push(float ox, float oy, float s) {
            g.pose().pushMatrix();
            g.pose().translate(ox, oy).scale(s, s);
        }

        void pop() { g.pose().popMatrix(); }

        void fill(int x0, int y0, int x1, int y1, int argb) {
            g.fill(x0, y0, x1, y1, argb);
        }

        void blit(int x, int y, int u, int v, int w, int h) {
            // u, v, w and h are pixels of the TEX_W by TEX_H book texture.
            g.blit(RenderPipelines.GUI_TEXTURED, BOOK, x, y, u, v, w, h, TEX_W, TEX_H);
        }

        void image(Identifier id, int x, int y, int size) {
            // Draws a whole size-by-size texture at one texel per pixel.
            g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0f, 0f,
                    size, size, size, size);
        }

        void text(Font f, Component text, int x, int y, int argb, boolean shadow) {
            g.text(f, text, x, y, argb, shadow);
        }

        void text(Font f, FormattedCharSequence line, int x, int y,
                  int argb, boolean shadow) {
            g.text(f, line, x, y, argb, shadow);
        }

        /**
         * Draws an item in its native 16-pixel box; other sizes go through icon's scaling.
         */
        void item(ItemStack stack, int x, int y) { g.fakeItem(stack, x, y); }

        void count(Font f, ItemStack stack, int x, int y, String text) {
            g.itemDecorations(f, stack, x, y, text);
        }

        void nextStratum() { g.nextStratum(); }
    }

    /** The previous/next/close/back controls, drawn from the book texture. */
    private final class GuideButton extends Button {
        /**
         * Sprite selector: -1 previous, 1 next, 2 close, any other nonzero value back, and 0
         * nothing.
         */
        private final int glyph;

        GuideButton(int x, int y, int w, int h, Component label, int glyph,
                    Runnable action) {
            super(x, y, w, h, label, button -> action.run(), Button.DEFAULT_NARRATION);
            this.glyph = glyph;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mouseX,
                                       int mouseY, float partial) {
            if (glyph == 0) return;
            // Sprites are two states tall: normal, then lit.
            Paint p = new Paint(g);
            // Drawing starts at the button's corner in book pixels, so the sprites scale with the
            // book.
            p.push(getX(), getY(), CasinoGuideScreen.this.scale);
            boolean lit = isHoveredOrFocused();
            switch (glyph) {
                case -1, 1 -> { // previous / next
                    int u = glyph > 0 ? 432 : 410;
                    int v = lit ? 14 : 0;
                    // The 18-pixel sprite sits inside the 22-pixel button, one pixel in for
                    // previous and three for next; lit sprites lie 14 texels below the normal
                    // ones.
                    p.blit(glyph > 0 ? 3 : 1, 0, u, v, 18, 14);
                }
                case 2 -> p.blit(0, 0, 452, lit ? 14 : 0, 14, 14); // close
                default -> p.blit(0, 0, 468, lit ? 14 : 0, 14, 14); // back
            }
            p.pop();
        }
    }

    private void drawBook(Paint p, int mx, int my, float partial) {
        // Per-frame outputs are reset here; the passes below refill them.
        hovered = ItemStack.EMPTY;
        hint = null;
        links.clear();
        chips.clear();
        stages.clear();
        // Mouse position in book pixels, for hit tests.
        final double bmx = (mx - left) / scale, bmy = (my - top) / scale;
        // Back layer: book texture, tabs and widget plates.
        p.push(left, top, scale);
        // Page background: the full W x H area from the texture origin.
        p.blit(0, 0, 0, 0, W, H);
        drawTabs(p, bmx, bmy);
        // Back pass in widget order; tiles may move preview here, before the scene pass below
        // reads it.
        for (int i = 0; i < widgets.size(); i++)
            if (visible(widgets.get(i)))
                back(p, widgets.get(i), i, bmx, bmy);
        p.pop();
        // 3-D scenes, submitted in GUI space.
        for (int i = 0; i < widgets.size(); i++) {
            JsonObject widget = widgets.get(i);
            if (!visible(widget)) continue;
            String kind = kind(widget);
            // A preview widget draws the previewed tile's scene in its own box with the tile's
            // index as camera key, so dragging or zooming the preview moves that tile's orbit.
            if (kind.equals("scene")) scene(p, i, widget, bmx, bmy, partial);
            else if (kind.equals("preview") && scenes.containsKey(preview))
                scene(p, preview, widget, bmx, bmy, partial);
        }
        // Front layer: text and items over everything drawn so far.
        p.nextStratum();
        p.push(left, top, scale);
        for (int i = 0; i < widgets.size(); i++)
            if (visible(widgets.get(i))) front(p, widgets.get(i), i, bmx, bmy);
        // Page counter in the bottom band.
        Component counter = Component.literal((page + 1) + " / " + pages.size());
        // Counter centred on x 180, the middle of the 360-pixel book, fitted into 38 pixels.
        CasinoText.fitted(p.g, font, counter, 180, 211, 38, MUTED, false,
                CasinoText.Align.CENTER);
        p.pop();
        // Entities last, in GUI space.
        for (JsonObject widget : widgets) {
            if (!kind(widget).equals("entity") || !visible(widget)) continue;
            Villager facing = widget.get("profession")
                    .getAsBoolean() ? croupier : villager;
            if (facing == null) continue;
            int x = integer(widget, "x"), y = integer(widget, "y");
            int w = integer(widget, "w"), h = integer(widget, "h");
            // Scale example: h 100 at scale 0.75 gives round(40 * 0.75) = 30. The box centre is
            // passed as the mouse position, so the villager faces straight out instead of
            // following the cursor.
            InventoryScreen.extractEntityInInventoryFollowsMouse(p.g,
                    sx(x), sy(y), sx(x + w), sy(y + h),
                    Math.max(1, Math.round((h / 2.5f) * scale)), 0f,
                    (sx(x) + sx(x + w)) / 2f,
                    (sy(y) + sy(y + h)) / 2f, facing);
        }
    }

    /** The tab strip: one tab per chapter. */
    private void drawTabs(Paint p, double mx, double my) {
        for (int i = 0; i < tabs.size(); i++) {
            JsonObject tab = tabs.get(i).getAsJsonObject();
            // The tab whose label equals the page's chapter is active and drawn 3 pixels wider,
            // filling the extra width its button already covers.
            boolean active = tab.get("label").getAsString().equals(chapter());
            int x = 357, y = 18 + 32 * i, w = 24 + (active ? 3 : 0);
            // Hover uses the 27-pixel button width for every tab, active or not.
            boolean hovered = mx >= x && mx < x + 24 + 3
                    && my >= y && my < y + 28;
            p.fill(x, y, x + w, y + 28, active
                    ? 0xFF1F6A4E : 0xFF123F2F);
            outline(p, x, y, x + w, y + 28, active || hovered
                    ? FRAME_LIT : FRAME);
            // Cover the left edge so the tab joins the page.
            p.fill(x, y + 1, x + 1, y + 27, active
                    ? 0xFF1F6A4E : 0xFF123F2F);
            String label = tab.get("label").getAsString();
            // Two labels use dedicated icons from GuideModIcons; all other tabs show their ref
            // item.
            Identifier modIcon = label.equals("mca") || label.equals("easy_npc")
                    ? GuideModIcons.icon(label) : null;
            // Centres the icon past the 3-pixel left part: inactive 357 + 3 + (24 - 19) / 2 = 362,
            // active 357 + 3 + (27 - 19) / 2 = 364.
            int icon = x + 3 + (w - 3 - 16) / 2;
            if (modIcon != null) p.image(modIcon, icon, y + 6, 16);
            else icon(p, stack(tab.get("ref").getAsString()), icon, y + 6, 16);
        }
    }

    /**
     * Back-layer plates for one visible widget, in book pixels; this is also where hovering a tile
     * moves the preview.
     */
    private void back(Paint p, JsonObject widget, int index, double mx, double my) {
        int x = integer(widget, "x"), y = integer(widget, "y");
        switch (kind(widget)) {
            case "title" -> banner(p, x, y, integer(widget, "w"));
            case "rule" -> rule(p, x, y, integer(widget, "w"));
            case "recipe" -> {
                // Grid cell i sits at column i % 3 and row i / 3; for example i = 5 gives (x + 36,
                // y + 18).
                for (int i = 0; i < 9; i++)
                    slot(p, x + 18 * (i % 3), y + 18 * (i / 3), 18);
                int[] out = output(widget, x, y);
                // Vertical recipes draw a separate sprite between grid and output instead of the
                // side arrow.
                if (vertical(widget)) p.blit(x + 20, y + 57, 368, 32, 15, 10);
                else arrow(p, x + 60, y + 20);
                // The output plate is larger than the input slots.
                slot(p, out[0], out[1], 26);
                // The frame lies one pixel outside the 26-pixel plate on every side.
                outline(p, out[0] - 1, out[1] - 1,
                        out[0] + 27, out[1] + 27, FRAME);
                if (widget.has("shapeless") && widget.get("shapeless").getAsBoolean())
                    shapeless(p, x + 62, y + 4);
            }
            case "item" -> {
                int size = integer(widget, "size", 16);
                if (widget.has("slot") && widget.get("slot").getAsBoolean())
                    slot(p, x - 1, y - 1, size + 2);
            }
            case "tile" -> {
                int w2 = integer(widget, "w"), h2 = integer(widget, "h");
                boolean over = mx >= x && mx < x + w2 && my >= y && my < y + h2;
                boolean shown = scenes.containsKey(index) && preview == index;
                p.fill(x, y, x + w2, y + h2,
                        over ? 0x40F2D27A : shown ? 0x30F2D27A : 0x38000000);
                outline(p, x, y, x + w2, y + h2, over || shown ? FRAME_LIT : FRAME);
                // Hovering a tile with a scene moves the preview to it.
                if (over && scenes.containsKey(index) && preview != index)
                    preview = index;
            }
            case "chips" -> {
                JsonArray refs = widget.getAsJsonArray("refs");
                int shown = variant(widget.get("group").getAsString());
                for (int i = 0; i < refs.size(); i++) {
                    int cx = chipX(widget, x, i), cy = chipY(widget, y, i);
                    slot(p, cx, cy, 18);
                    // A zero colour draws no frame, so only the chip of the shown variant is
                    // framed.
                    outline(p, cx - 1, cy - 1, cx + 19, cy + 19,
                            i == shown ? FRAME_LIT : 0);
                    // Hit value i is the variant this chip selects when press handles it.
                    chips.add(new Hit(cx, cy, 18, 18, index, i));
                }
            }
            case "arrow" -> arrow(p, x, y);
            case "scene", "preview" -> {
                int w2 = integer(widget, "w"), h2 = integer(widget, "h");
                // Scene frames are opt-in via "frame".
                if (widget.has("frame") && widget.get("frame").getAsBoolean()) {
                    p.fill(x, y, x + w2, y + h2, 0x30000000);
                    outline(p, x - 1, y - 1, x + w2 + 1, y + h2 + 1, FRAME);
                }
            }
        }
    }

    /** Submits one 3-D scene into its box and registers it as a drag/zoom stage. */
    private void scene(Paint p, int index, JsonObject widget, double mx,
                       double my, float partial) {
        GuideScene scene = scenes.get(index);
        int x = integer(widget, "x"), y = integer(widget, "y");
        int w2 = integer(widget, "w"), h2 = integer(widget, "h");
        // Registered each frame the scene is drawn, so hidden variants stop taking drags and
        // zooms.
        stages.add(new Hit(x, y, w2, h2, index, 0));
        GuideOrbit orbit = orbit(index);
        float yaw = orbit.yaw(scene.yaw, scene.spin, partial);
        float pitch = orbit.pitch(scene.pitch);
        // Book-space fit times the GUI scale times the user zoom gives a GUI-space magnification
        // that matches the sx/sy box.
        float magnification = scene.fit(w2, h2, pitch) * scale * orbit.zoom();
        GuideSceneRenderer.submit(p.g, scene, scene.blocks(age), age, partial,
                yaw, pitch, sx(x), sy(y), sx(x + w2), sy(y + h2),
                magnification);
    }

    private void front(Paint p, JsonObject widget, int index, double mx, double my) {
        int x = integer(widget, "x"), y = integer(widget, "y");
        switch (kind(widget)) {
            case "title" -> {
                // Centre x of the band; the text fits within w minus 12, leaving room for the end
                // caps.
                int center = x + integer(widget, "w") / 2;
                Component t = Component.translatable(widget.get("key").getAsString())
                        .copy().withStyle(ChatFormatting.BOLD);
                CasinoText.fitted(p.g, font, t, center, y + 3,
                        integer(widget, "w") - 12, GOLD, true,
                        CasinoText.Align.CENTER);
            }
            case "label" -> {
                Component text =
                        Component.translatable(widget.get("key").getAsString());
                if (widget.has("bold") && widget.get("bold").getAsBoolean())
                    text = text.copy().withStyle(ChatFormatting.BOLD);
                String align = string(widget, "align", "left");
                // Every colour but ink gets a shadow.
                CasinoText.fitted(p.g, font, text, x, y,
                        integer(widget, "w"), color(widget),
                        !string(widget, "color", "cream").equals("ink"),
                        align.equals("center") ? CasinoText.Align.CENTER
                                : align.equals("right") ? CasinoText.Align.RIGHT
                                        : CasinoText.Align.LEFT);
            }
            case "text" -> wrapped(p, widget, x, y);
            case "recipe" -> {
                JsonArray cells = widget.getAsJsonArray("cells");
                // cells holds nine entries, with JSON null marking an empty cell; items sit one
                // pixel inside each 18-pixel slot.
                for (int i = 0; i < 9; i++)
                    if (!cells.get(i).isJsonNull())
                        item(p, cells.get(i).getAsString(),
                                x + 1 + 18 * (i % 3), y + 1 + 18 * (i / 3),
                                16, mx, my, null);
                int count = integer(widget, "count", 1);
                int[] out = output(widget, x, y);
                // (26 - 16) / 2 = 5 centres the result in its plate; a count of one is not
                // printed.
                item(p, widget.get("result").getAsString(), out[0] + 5,
                        out[1] + 5, 16, mx, my,
                        count > 1 ? Integer.toString(count) : null);
                // This hover area equals the 16x10 shapeless sprite that the back pass drew at (x
                // + 62, y + 4).
                if (widget.has("shapeless") && widget.get("shapeless").getAsBoolean()
                        && mx >= x + 62 && mx < x + 78
                        && my >= y + 4 && my < y + 14)
                    hint = Component.translatable(
                            "guide.roulettecasino.expansion.shapeless");
            }
            case "item" -> {
                int count = integer(widget, "count", 1);
                item(p, widget.get("ref").getAsString(), x, y,
                        integer(widget, "size", 16), mx, my,
                        count > 1 ? Integer.toString(count) : null);
            }
            case "chips" -> {
                JsonArray refs = widget.getAsJsonArray("refs");
                for (int i = 0; i < refs.size(); i++) {
                    ItemStack stack = stack(refs.get(i).getAsString());
                    int cx = chipX(widget, x, i), cy = chipY(widget, y, i);
                    icon(p, stack, cx + 1, cy + 1, 16);
                    // Chip hover shows the item tooltip; the click itself goes through press and
                    // the chips hit list.
                    if (mx >= cx && mx < cx + 18 && my >= cy && my < cy + 18)
                        hovered = stack;
                }
            }
            case "tile" -> {
                // Labelled tiles show the icon at the left with the text beside
                // it; unlabelled ones centre the icon and show its tooltip.
                int w2 = integer(widget, "w"), h2 = integer(widget, "h");
                ItemStack stack = stack(widget.get("ref").getAsString());
                int size = integer(widget, "size", 16);
                boolean labelled = widget.has("key");
                // Example: an unlabelled 40x20 tile with a 16-pixel icon draws it at (x + 12, y +
                // 2).
                int ix = labelled ? x + 4 : x + (w2 - size) / 2;
                int iy = y + (h2 - size) / 2;
                icon(p, stack, ix, iy, size);
                if (labelled) {
                    Component text = Component.translatable(widget.get("key").getAsString());
                    // Text starts 4 pixels past the icon and fits in w2 - size - 12; y + (h2 - 8)
                    // / 2 centres an 8-pixel line.
                    CasinoText.fitted(p.g, font, text,
                            ix + size + 4, y + (h2 - 8) / 2, w2 - size - 12, CREAM,
                            true, CasinoText.Align.LEFT);
                } else if (mx >= x && mx < x + w2 && my >= y && my < y + h2)
                    hovered = stack;
            }
            case "preview" -> {
                // No caption when the preview points at a widget without a scene.
                if (!scenes.containsKey(preview)) break;
                // Caption under the preview: the tile's key, or its item name.
                JsonObject tile = widgets.get(preview);
                Component name = tile.has("key")
                        ? Component.translatable(tile.get("key").getAsString())
                        : stack(tile.get("ref").getAsString()).getHoverName();
                int w2 = integer(widget, "w"), h2 = integer(widget, "h");
                // Caption centred 2 pixels below the box, as wide as the box.
                CasinoText.fitted(p.g, font, name.copy()
                                .withStyle(ChatFormatting.BOLD),
                        x + w2 / 2, y + h2 + 2, w2, GOLD, true,
                        CasinoText.Align.CENTER);
            }
        }
    }

    /** Recipes with "vertical" put the output below the grid. */
    private static boolean vertical(JsonObject recipe) {
        return recipe.has("vertical") && recipe.get("vertical").getAsBoolean();
    }

    /** Output plate position: right of the grid, or below it when vertical. */
    private static int[] output(JsonObject recipe, int x, int y) {
        // The grid is 54 pixels square; the plate sits beside it past the arrow, or below it
        // centred with (54 - 26) / 2 = 14, and 14 also centres it vertically beside the grid.
        return vertical(recipe) ? new int[] { x + 14, y + 69 }
                                 : new int[] { x + 86, y + 14 };
    }

    private void item(Paint p, String ref, int x, int y, int size,
                      double mx, double my, String count) {
        ItemStack stack = stack(ref);
        // Empty stacks, including an empty tag, draw nothing and get neither hover nor link.
        if (stack.isEmpty()) return;
        icon(p, stack, x, y, size);
        if (count != null)
            p.count(font, stack, x, y, count);
        boolean over = mx >= x && mx < x + size && my >= y && my < y + size;
        if (over) hovered = stack;
        // Tag refs never link; other refs link only when the index points to another page, using
        // this frame's on-screen rectangle.
        Link target = ref.startsWith("#") ? null : index.get(ref);
        if (target != null && target.page != page) {
            links.add(new Link(x, y, size, size, target.page,
                    target.group, target.variant));
            if (over)
                outline(p, x - 1, y - 1, x + size + 1, y + size + 1,
                        FRAME_LIT);
        }
    }

    /** Chip strip: horizontal by default, vertical with "column". */
    private static int chipX(JsonObject widget, int x, int i) {
        // Chips step 21 pixels across or, with "column", 19 down; chip 2 of a row sits at x + 42.
        return column(widget) ? x : x + 21 * i;
    }

    private static int chipY(JsonObject widget, int y, int i) {
        return column(widget) ? y + 19 * i : y;
    }

    private static boolean column(JsonObject widget) {
        return widget.has("column") && widget.get("column").getAsBoolean();
    }

    private void icon(Paint p, ItemStack stack, int x, int y, int size) {
        // 16 is the native item size; other sizes scale from the icon's top-left corner, so size
        // 32 doubles it from (x, y).
        if (size == 16) p.item(stack, x, y);
        else {
            p.push(x, y, size / 16f);
            p.item(stack, 0, 0);
            p.pop();
        }
    }

    /** Shared palette by name, so widget JSON stays readable. */
    private int color(JsonObject widget) {
        // Unknown or missing names fall back to cream.
        return switch (string(widget, "color", "cream")) {
            case "gold" -> GOLD;
            case "muted" -> MUTED;
            case "ink" -> 0xFF173528;
            default -> CREAM;
        };
    }

    private void wrapped(Paint p, JsonObject widget, int x, int y) {
        Component text = Component.translatable(widget.get("key").getAsString());
        // wrap is the width in book pixels, cap the wanted line count (default 2), and step the
        // line spacing (default 10).
        int wrap = integer(widget, "w"), cap = integer(widget, "lines", 2);
        int step = integer(widget, "step", 10);
        // While the text needs more than "lines" lines, shrink it one
        // 1/FIT_DIVISIONS step (at most FIT_STEPS times) and re-wrap at the
        // wider width the smaller scale affords.
        List<FormattedCharSequence> lines = font.split(text, wrap);
        float s = 1f;
        // Example: wrap 100 with three lines over cap 2: k = 1 gives s = 39/40 = 0.975 and a
        // re-wrap at 100 * 40 / 39 = 102. The last step, k = 20, gives s = 0.5 and width 200;
        // lines still over cap are all drawn anyway.
        for (int k = 1; lines.size() > cap && k <= FIT_STEPS; k++) {
            s = (FIT_DIVISIONS - k) / (float) FIT_DIVISIONS;
            lines = font.split(text, wrap * FIT_DIVISIONS / (FIT_DIVISIONS - k));
        }
        boolean center = string(widget, "align", "left").equals("center");
        p.push(x, y, s);
        for (int i = 0; i < lines.size(); i++) {
            // Centre within the wrap width at this scale.
            int dx = center ? Math.round(((wrap / s) - font.width(lines.get(i))) / 2f) : 0;
            p.text(font, lines.get(i), dx, Math.round(i * step / s), color(widget), true);
        }
        p.pop();
    }

    /** One-pixel frame, drawn as four edges; fully transparent colours draw nothing. */
    private static void outline(Paint p, int x0, int y0, int x1, int y1, int argb) {
        // Alpha is the top byte; zero alpha skips all four edges.
        if (argb >>> 24 == 0) return;
        p.fill(x0, y0, x1, y0 + 1, argb);
        p.fill(x0, y1 - 1, x1, y1, argb);
        // The side edges skip the rows the top and bottom edges already cover, so translucent
        // colours never double up at the corners.
        p.fill(x0, y0 + 1, x0 + 1, y1 - 1, argb);
        p.fill(x1 - 1, y0 + 1, x1, y1 - 1, argb);
    }

    /** Slot plate with bevelled edges. */
    private static void slot(Paint p, int x, int y, int size) {
        // A full square, then an inset body, then strips along the bottom and right edges, then
        // inner strips along the top and left drawn over the body.
        p.fill(x, y, x + size, y + size, 0xFF15261E);
        p.fill(x + 1, y + 1, x + size - 1, y + size - 1, 0xFF49594D);
        p.fill(x + 1, y + size - 1, x + size, y + size, 0xFF81917C);
        p.fill(x + size - 1, y + 1, x + size, y + size, 0xFF81917C);
        p.fill(x + 1, y + 1, x + size - 1, y + 2, 0xFF354337);
        p.fill(x + 1, y + 2, x + 2, y + size - 1, 0xFF354337);
    }

    /** Crafting arrow from the book texture. */
    private static void arrow(Paint p, int x, int y) {
        p.blit(x, y, 368, 0, 22, 15);
    }

    /** Shapeless marker from the book texture. */
    private static void shapeless(Paint p, int x, int y) {
        p.blit(x, y, 392, 0, 16, 10);
    }

    /** Title band with end caps. */
    private static void banner(Paint p, int x, int y, int w) {
        // The band is inset 3 pixels on each side and is 14 tall, with one-pixel frame lines at
        // the top and bottom.
        p.fill(x + 3, y, x + w - 3, y + 14, 0xC20E3326);
        p.fill(x + 3, y, x + w - 3, y + 1, FRAME);
        p.fill(x + 3, y + 13, x + w - 3, y + 14, FRAME);
        // The 7-pixel end caps overlap the band ends: the left one starts at x - 2, and the right
        // one ends at x + w + 2.
        p.blit(x - 2, y + 2, 368, 16, 7, 10);
        p.blit(x + w - 5, y + 2, 376, 16, 7, 10);
    }

    /** Horizontal rule with a centre ornament. */
    private static void rule(Paint p, int x, int y, int w) {
        p.fill(x, y, x + w, y + 1, 0xB0A77A37);
        // The 7-pixel ornament spans x + w / 2 - 3 to x + w / 2 + 4 and starts 2 pixels above the
        // line.
        p.blit(x + w / 2 - 3, y - 2, 384, 16, 7, 5);
    }

}
