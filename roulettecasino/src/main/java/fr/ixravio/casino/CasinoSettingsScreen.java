/*
 * Lets a player edit casino settings, either for the whole casino (the "world" target) or for one
 * listed machine. Changes are not applied locally: each one is sent as an action through
 * CasinoSettingsClient, and the server answers with CasinoSettings.View objects passed to show,
 * refresh or machines. From each view the screen rebuilds its filtered item, machine and payout
 * lists. Short-lived optimistic values in pendingBets, pending and requested let a click show at
 * once; tick drops them when they time out or when the server agrees. Everything is laid out in a
 * fixed W by H space that init scales and centres, so mouse input is converted with mx/my before
 * any hit test.
 */
package fr.ixravio.casino;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class CasinoSettingsScreen extends Screen {
    private static final String KEY = "gui.roulettecasino.settings.";
    private static final String HAND = "gui.roulettecasino.croupier_hand.";
    /**
     * Layout size in unscaled units. init fits it into the window: a 300 by 200 window gives scale
     * = min(292/396, 192/262) ≈ 0.733, which yields left 5 and top 4.
     */
    private static final int W = 396;
    private static final int H = 262;
    /**
     * Left machine list: LIST_ROWS rows of ROW height starting at LIST_TOP, so 8 × 18 = 144 units
     * are visible before scrolling.
     */
    private static final int LIST_X = 8;
    private static final int LIST_W = 126;
    private static final int LIST_TOP = 83;
    private static final int ROW = 18;
    private static final int LIST_ROWS = 8;
    /**
     * Right panel start and width. Tabs, help text, controls and most drawn content are placed
     * from these two values.
     */
    private static final int PX = 140;
    private static final int PW = 248;
    private static final int TABS_Y = 40;
    private static final int HELP_Y = 60;
    private static final int CONTENT = 84;
    private static final int ACTIONS = 214;
    private static final int BOTTOM = 236;
    /**
     * Item grid origin: COLS by ROWS cells of CELL size, with its scrollbar at BAR_X. The payout
     * list reuses GRID_Y and CELL for PAY_ROWS rows and puts its own bar at PAY_BAR.
     */
    private static final int GRID_X = 149;
    private static final int GRID_Y = 102;
    private static final int COLS = 12;
    private static final int ROWS = 6;
    private static final int CELL = 18;
    private static final int BAR_X = 369;
    private static final int PAY_ROWS = 6;
    private static final int PAY_W = 234;
    private static final int PAY_BAR = 378;
    private static final int TYPE_H = 17;

    /**
     * ARGB colours written as signed ints. They are passed unchanged to fill and text calls.
     */
    private static final int GOLD = -2972094;
    private static final int GOLD_DARK = -10205662;
    private static final int GOLD_HI = -8580;
    private static final int TEXT = -3287356;
    private static final int MUTED = -7165032;
    private static final int FELT = -14530248;
    private static final int DARK = -15517139;
    private static final int ROW_ALT = -15253711;
    private static final int OWN = -8141092;
    private static final int ORANGE = -19618;
    private static final int GREEN = -7613541;
    private static final int ACTIVE = -14520753;
    private static final int HOT = -14986688;
    private static final int BUTTON = -13997486;
    private static final int BUTTON_SHINE = -12285334;
    private static final int BUTTON_SHADE = -14988743;
    private static final int BUTTON_TEXT = -722962;
    private static final int BUTTON_HOT = -13270945;
    private static final int CHOSEN = -12610456;
    private static final int CHOSEN_SHINE = -10308470;
    private static final int OFF_FELT = -15325665;
    private static final int OFF_FRAME = -13418438;
    private static final int OFF_TEXT = -10523291;

    /**
     * Tab indices. LAST is both the fourth tab and the loop bound that init uses to create the tab
     * buttons.
     */
    private static final int BETS = 0;
    private static final int GAINS = 1;
    private static final int CHANCE = 2;
    private static final int LAST = 3;

    /**
     * Sentinel meaning "no own value, follow the casino or the normal value". current(), setValue
     * and NumberBox all test for it, and NumberBox shows it as an empty field.
     */
    private static final int FOLLOW = Integer.MIN_VALUE;
    /**
     * PENDING is how many ticks an optimistic value lives without server confirmation. CONFIRM is
     * how many ticks a two-click confirmation stays armed.
     */
    private static final int PENDING = 40;
    private static final int CONFIRM = 60;
    private static final BooleanSupplier ALWAYS = () -> true;
    private static final BooleanSupplier NEVER = () -> false;

    /**
     * Replaced wholesale by show, refresh and machines. Every derived list below is rebuilt from
     * it.
     */
    private CasinoSettings.View view;
    /**
     * catalogue holds each enabled item once. shown is its filtered and ordered view for the grid,
     * listed the filtered machine list, allPayouts every payout row and payouts the filtered
     * subset of those rows.
     */
    private final List<Entry> catalogue = new ArrayList<>();
    private final List<Entry> shown = new ArrayList<>();
    private final List<CasinoSettings.Listed> listed = new ArrayList<>();
    private final List<PayoutRow> allPayouts = new ArrayList<>();
    private final List<PayoutRow> payouts = new ArrayList<>();
    /**
     * Cleared and refilled by init on each widget rebuild. help holds hover areas for tooltips,
     * and sliders and numbers are the widgets that need tick and flush calls.
     */
    private final List<Help> help = new ArrayList<>();
    private final List<Slider> sliders = new ArrayList<>();
    private final List<NumberBox> numbers = new ArrayList<>();
    private final Map<String, Slider> typeSliders = new HashMap<>();
    /**
     * Optimistic state. pendingBets maps an item id to the bet state just clicked. pending maps
     * "machine" or a type name to a value awaiting confirmation.
     */
    private final Map<String, Boolean> pendingBets = new HashMap<>();
    private final Map<String, Pending> pending = new HashMap<>();

    /**
     * scroll counts grid rows, while listScroll and ruleScroll count list rows. Each is clamped to
     * its maximum after every filter pass.
     */
    private int tab;
    private int scroll;
    private int ruleScroll;
    private int listScroll;
    /**
     * Client tick counter. Every "until" field below is a deadline compared against it.
     */
    private int age;
    private int count;
    private int changedCount;
    private int pendingUntil;
    private int betsVersion;
    private int confirmUntil = -1;
    private int copiedUntil = -1;
    private int pastedUntil = -1;
    /**
     * Starts far in the past so the first click on a rule can never count as a double click.
     */
    private int ruleClickAge = -100;
    private int requestedUntil;
    private int left;
    private int top;
    private int amount = 1;
    private int mode = -1;
    /**
     * Factor from layout units to screen pixels, kept between 0.1 and 1, so the layout can shrink
     * but never grows.
     */
    private float scale = 1.0f;
    private boolean betsOnly;
    private boolean changedOnly;
    private boolean picking;
    private boolean dragging;
    private boolean draggingList;
    private boolean draggingRules;
    private boolean editing;
    private boolean hadCopy;
    private boolean sortAgain;
    /**
     * Action key armed by confirm(). It only counts while age <= confirmUntil.
     */
    private String confirming = "";
    /**
     * Target of an outstanding selection request, either "world" or "dimension|position". It
     * highlights the requested row until a view arrives through show or requestedUntil passes.
     */
    private String requested = "";
    /**
     * Type whose statistics drawTypes shows below the sliders. It changes on hover or while that
     * type's slider is live.
     */
    private String focusType = "roulette";
    private String query = "";
    private String listQuery = "";
    private String ruleQuery = "";
    private String selectedBet = "";
    private String selectedRule = "";
    private String stake = "";
    private String result = "";
    /**
     * Name being typed. It is kept outside nameInput so it survives widget rebuilds.
     */
    private String nameDraft;
    private EditBox search;
    private EditBox listSearch;
    private EditBox ruleSearch;
    private EditBox nameInput;
    private Slider machineSlider;
    private Slider amountSlider;
    private Component hoveredHelp;
    private int mouseX;
    private int mouseY;
    private final Map<String, ItemStack> icons = new HashMap<>();

    /**
     * Builds the item catalogue once from the registry and stores each hover name in lower case so
     * search can compare directly.
     */
    public CasinoSettingsScreen(final CasinoSettings.View view) {
        super(tr("title"));
        this.view = view;
        nameDraft = view.name();
        hadCopy = CasinoSettingsClient.hasCopy();
        betsVersion = CasinoBetRules.current().version();

        final FeatureFlagSet features = minecraft.level == null
            ? FeatureFlags.DEFAULT_FLAGS
            : minecraft.level.enabledFeatures();
        // Skips air, the croupier hand and items not enabled under the current level's feature
        // flags; the default flags are used when there is no level.
        for (final Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR || item == CroupierHandItem.ITEM || !item.isEnabled(features)) {
                continue;
            }
            final ItemStack stack = new ItemStack(item);
            catalogue.add(new Entry(stack, BuiltInRegistries.ITEM.getKey(item).toString(),
                stack.getHoverName().getString().toLowerCase(Locale.ROOT)));
        }
        // Order matters here: filter reads the finished catalogue, and scrollToSelected reads the
        // listed machines produced by filterList.
        filter();
        filterList();
        collectPayouts();
        scrollToSelected();
    }

    /** Shows a new view; editing state is reset when the target changes. */
    public void show(final CasinoSettings.View next) {
        // sameTarget decides whether editing state survives. sameKind compares only the target
        // string. Moving from one machine to another therefore keeps the LAST tab. Switching
        // between casino and machine leaves it, because that tab shows protection for the casino
        // but the name for a machine.
        final boolean same = view.sameTarget(next);
        final boolean sameKind = view.target().equals(next.target());
        view = next;
        // Any incoming view answers the outstanding selection request.
        requested = "";
        if (!same) {
            if (tab == LAST && !sameKind) {
                tab = BETS;
            }
            picking = false;
            editing = false;
            confirmUntil = -1;
            selectedRule = "";
            selectedBet = "";
            ruleScroll = 0;
            pendingBets.clear();
            pending.clear();
            nameDraft = view.name();
        }
        filter();
        filterList();
        collectPayouts();
        // The machine list is scrolled only when the target changed, so an update for the same
        // target does not move it.
        if (!same) {
            scrollToSelected();
        }
        // Controls depend on both target and tab, so they are recreated for the new view.
        rebuildWidgets();
    }

    /** Replaces facts already shown by the current machine and target. */
    public void refresh(final CasinoSettings.View updated) {
        // Updates for any other target are ignored; switching targets is handled by show.
        if (!view.sameTarget(updated)) {
            return;
        }
        final boolean renamed = !view.name().equals(updated.name());
        view = updated;
        // Drops optimistic values that the server now reports, so current() falls back to server
        // data. Unconfirmed values stay until they time out in tick.
        pending.entrySet().removeIf(entry -> entry.getValue().value() == server(entry.getKey()));
        pendingBets.entrySet().removeIf(entry ->
            CasinoSettings.accepts(view.settings(), stack(entry.getKey())) == entry.getValue());
        // The draft follows a rename made elsewhere only while the player is not typing in the
        // name field.
        if (renamed && (nameInput == null || !nameInput.isFocused())) {
            nameDraft = view.name();
            if (nameInput != null) {
                nameInput.setValue(nameDraft);
            }
        }
        filterList();
        collectPayouts();
        // recount reads pendingBets and the settings, and both may have changed above.
        recount();
    }

    /** Updates only the machine list, not which settings are being edited. */
    public void machines(final CasinoSettings.View withList) {
        // Keeps the current target and its settings; only the machine list is swapped.
        view = view.withMachines(withList.machines());
        filterList();
    }

    private static MutableComponent tr(final String key, final Object... args) {
        return Component.translatable(KEY + key, args);
    }

    private boolean world() {
        return view.target().equals("world");
    }

    private boolean machine() {
        return view.target().equals("machine");
    }

    private boolean biased() {
        return CasinoMachine.usesBias(view.type());
    }

    /**
     * True for the list line of the machine being edited: the target is a machine and both
     * position and dimension match.
     */
    private boolean shows(final CasinoSettings.Listed line) {
        return machine()
            && line.position() == view.position()
            && line.dimension().equals(view.dimension());
    }

    /**
     * The item grid shows on the bets tab, and also whenever an output item is being picked from
     * the gains editor.
     */
    private boolean catalogueVisible() {
        return picking || tab == BETS && !editing;
    }

    private boolean rulesVisible() {
        return tab == GAINS && !editing && !picking;
    }

    private void send(final String action, final String item, final String output,
            final int value, final boolean flag) {
        CasinoSettingsClient.send(action, item, output, value, flag);
    }

    private void simple(final String action) {
        send(action, "", "", 0, false);
    }

    /**
     * Any RuntimeException while parsing or looking up the id yields ItemStack.EMPTY instead of
     * propagating.
     */
    private static ItemStack stack(final String id) {
        try {
            return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)));
        } catch (final RuntimeException ignored) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Caches one icon stack per machine type. drawList also stores the casino button's gold block
     * under the empty key.
     */
    private ItemStack machineStack(final String type) {
        return icons.computeIfAbsent(type, t -> stack("roulettecasino:" + CasinoMachine.blockId(t)));
    }

    private static Component name(final CasinoSettings.Listed line) {
        return CasinoMachine.displayName(line.type(), line.name(), line.number());
    }

    private Component itemName(final String id) {
        // An empty id shows the "choose" text. An id whose stack is empty shows the raw id.
        return id.isEmpty() ? tr("choose") : stack(id).isEmpty() ? Component.literal(id) : stack(id).getHoverName();
    }

    private void sound(final boolean on) {
        // A higher pitch confirms switching something on; a lower pitch confirms switching it off.
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, on ? 1.25f : 0.8f));
    }

    private static Component dimensionName(final String dimension) {
        return switch (dimension) {
            // Null tells callers to append no dimension suffix, for the overworld and for an empty
            // dimension.
            case "", "minecraft:overworld" -> null;
            case "minecraft:the_nether" -> tr("dimension_nether");
            case "minecraft:the_end" -> tr("dimension_end");
            default -> Component.literal(dimension);
        };
    }

    private static String position(final long packed) {
        final BlockPos pos = BlockPos.of(packed);
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    @Override
    protected void init() {
        // The -8 keeps a 4-unit margin on each side, and the smaller of the two ratios wins so the
        // whole layout fits.
        scale = Math.max(0.1f, Math.min(1.0f, Math.min(
            (width - 8.0f) / W,
            (height - 8.0f) / H)));
        // Centring offsets in screen pixels. They are the translation used by extractRenderState
        // and undone by mx/my.
        left = Math.round((width - W * scale) / 2.0f);
        top = Math.round((height - H * scale) / 2.0f);
        // init runs again on every rebuild, so references to widgets from the previous build are
        // dropped. The branches below then recreate only the widgets of the current tab.
        help.clear();
        sliders.clear();
        numbers.clear();
        typeSliders.clear();
        nameInput = null;
        ruleSearch = null;
        search = null;
        amountSlider = null;
        machineSlider = null;

        // The machine-list search survives rebuilds through listQuery. Typing jumps the list back
        // to its top.
        listSearch = addRenderableWidget(new Field(LIST_X, 64, LIST_W, 15,
            Component.translatable(HAND + "search")));
        listSearch.setMaxLength(50);
        listSearch.setValue(listQuery);
        listSearch.setResponder(text -> {
            listQuery = text;
            listScroll = 0;
            filterList();
        });

        // Four tab buttons 63 units apart. chosen is a final copy of t so each lambda keeps its
        // own tab index.
        for (int t = 0; t <= LAST; t++) {
            final int chosen = t;
            button(PX + t * 63, TABS_Y, 59, 16, () -> tr(tabKey(chosen)),
                () -> tab == chosen, ALWAYS, () -> changeTab(chosen));
        }

        // Uses the same dispatch as extractRenderState, so the controls created and the content
        // drawn stay in step.
        if (catalogueVisible()) {
            catalogControls();
        } else if (tab == GAINS) {
            if (editing) {
                exchangeControls();
            } else {
                ruleControls();
            }
        } else if (tab == CHANCE) {
            if (world()) {
                typeControls();
            } else {
                chanceControls();
            }
        } else {
            if (world()) {
                protectionControls();
            } else {
                nameControls();
            }
        }
        bottomControls();
    }

    private String tabKey(final int t) {
        return switch (t) {
            case BETS -> "bets";
            case GAINS -> "gains";
            case CHANCE -> "chance";
            default -> world() ? "protection" : "name_tab";
        };
    }

    /**
     * Switching tabs closes the picker and the editor, disarms any confirmation and clears both
     * search texts.
     */
    private void changeTab(final int chosen) {
        tab = chosen;
        picking = false;
        editing = false;
        confirmUntil = -1;
        ruleScroll = 0;
        scroll = 0;
        ruleQuery = "";
        query = "";
        filter();
        filterPayouts();
        rebuildWidgets();
    }

    /**
     * Search and All/Bets filters sit above the grid. Below it come Cancel when picking, a
     * two-click reset for the casino, and for a machine an only-listed toggle plus a button that
     * resets one bet to the casino's setting.
     */
    private void catalogControls() {
        search = addRenderableWidget(new Field(PX, CONTENT, 100, 15,
            Component.translatable(HAND + "search")));
        search.setMaxLength(50);
        search.setValue(query);
        search.setResponder(text -> {
            query = text;
            scroll = 0;
            filter();
        });

        option(244, CONTENT, 56, 15, () -> Component.translatable(HAND + "all"), () -> !betsOnly, ALWAYS, () -> {
            betsOnly = false;
            scroll = 0;
            filter();
        });
        option(304, CONTENT, 84, 15, () -> tr("bets_filter", count), () -> betsOnly, ALWAYS, () -> {
            betsOnly = true;
            scroll = 0;
            filter();
        });

        if (picking) {
            button(298, ACTIONS, 90, 16, () -> CommonComponents.GUI_CANCEL, NEVER, ALWAYS, this::closePicker);
        } else if (world()) {
            // The button is enabled only when the casino's bet rules list any added or removed
            // items.
            button(278, ACTIONS, 110, 16,
                () -> confirming("bets")
                    ? Component.translatable(HAND + "reset_confirm")
                    : tr("original_bets"),
                NEVER,
                () -> !CasinoBetRules.current().bets().isEmpty() || !CasinoBetRules.current().notBets().isEmpty(),
                () -> confirm("bets", this::originalBets));
            help(278, ACTIONS, 110, 16, () -> Component.translatable(HAND + "reset_help"));
        } else {
            // flag carries the new onlyListed value, the inverse of the current one.
            option(PX, ACTIONS, 172, 16, () -> tr("only"), () -> view.settings().onlyListed(), ALWAYS,
                () -> send("only", "", "", 0, !view.settings().onlyListed()));
            help(PX, ACTIONS, 172, 16, () -> tr("only_help"));
            // Enabled only when an item is selected and the machine has its own setting for that
            // item. The optimistic state is removed first so the server value shows once it
            // arrives.
            button(316, ACTIONS, 72, 16, () -> tr("like_casino"), NEVER,
                () -> !selectedBet.isEmpty() && ownBet(selectedBet), () -> {
                    pendingBets.remove(selectedBet);
                    send("inheritbet", selectedBet, "", 0, false);
                });
            help(316, ACTIONS, 72, 16, () -> tr("like_casino_bet_help"));
        }
    }

    /**
     * Clears optimistic bets and sets sortAgain. tick then reruns filter when the bet rules
     * version changes, because only filter moves accepted items to the front.
     */
    private void originalBets() {
        pendingBets.clear();
        sortAgain = true;
        CasinoSettingsClient.sendBet(2, RouletteMod.id("defaults"));
    }

    /**
     * Opens the item grid for choosing a payout item. Search and the bets filter are cleared so
     * every item is offered.
     */
    private void pick() {
        picking = true;
        query = "";
        betsOnly = false;
        scroll = 0;
        filter();
        rebuildWidgets();
    }

    private void closePicker() {
        picking = false;
        query = "";
        betsOnly = false;
        filter();
        rebuildWidgets();
    }

    /**
     * Rule list controls: search, an All/Changed filter, then Edit, back-to-normal and either
     * follow-casino (machine) or clear-all (casino). All of them act on the row named by
     * selectedRule.
     */
    private void ruleControls() {
        ruleSearch = addRenderableWidget(new Field(PX, CONTENT, 100, 15,
            Component.translatable(HAND + "search")));
        ruleSearch.setMaxLength(50);
        ruleSearch.setValue(ruleQuery);
        ruleSearch.setResponder(text -> {
            ruleQuery = text;
            ruleScroll = 0;
            filterPayouts();
        });

        option(244, CONTENT, 56, 15, () -> Component.translatable(HAND + "all"), () -> !changedOnly, ALWAYS, () -> {
            changedOnly = false;
            ruleScroll = 0;
            filterPayouts();
        });
        option(304, CONTENT, 84, 15, () -> tr("changed_filter", changedCount), () -> changedOnly, ALWAYS, () -> {
            changedOnly = true;
            ruleScroll = 0;
            filterPayouts();
        });

        // selected() only searches the filtered rows, so a selected row hidden by the search
        // disables these buttons.
        button(PX, ACTIONS, 52, 16, () -> tr("edit"), NEVER,
            () -> selected() != null, () -> editPayout(selected()));
        button(196, ACTIONS, 88, 16, () -> tr("back_normal"), NEVER,
            () -> canNormal(selected()),
            () -> send("removeexchange", selectedRule, "", 0, false));
        help(196, ACTIONS, 88, 16, () -> tr("back_normal_help"));

        if (machine()) {
            button(288, ACTIONS, 100, 16, () -> tr("like_casino"), NEVER,
                () -> selected() != null && selected().own() != null,
                () -> send("inheritexchange", selectedRule, "", 0, false));
            help(288, ACTIONS, 100, 16, () -> tr("like_casino_rule_help"));
        } else {
            // Two-click clear of every casino exchange rule, enabled only while the casino has
            // any.
            button(288, ACTIONS, 100, 16, () -> confirming("gains") ? tr("confirm") : tr("all_normal"),
                NEVER, () -> !view.settings().exchanges().isEmpty(),
                () -> confirm("gains", () -> simple("clearexchanges")));
            help(288, ACTIONS, 100, 16, () -> tr("all_normal_gains_help"));
        }
    }

    /**
     * Fills the editor from a row. A normal row starts as the stake paid once with no mode chosen
     * (mode -1). Otherwise the row's effective rule is copied, with profit mapping to mode 1 and
     * total to mode 0.
     */
    private void editPayout(final PayoutRow row) {
        if (row == null) {
            return;
        }
        stake = row.stake();
        if (row.normal()) {
            result = stake;
            amount = 1;
            mode = -1;
        } else {
            result = row.rule().item();
            amount = row.rule().count();
            mode = row.rule().profit() ? 1 : 0;
        }
        editing = true;
        rebuildWidgets();
    }

    private void exchangeControls() {
        // The output button opens the picker. The slider and number box both write amount
        // directly, and nothing is sent until Save.
        button(PX, 110, PW, 22, () -> tr("output", itemName(result)), NEVER, ALWAYS, this::pick);
        amountSlider = slider(new Slider(PX, 138, 204, 18, 1, 64, false, () -> amount,
            (value, live) -> tr("amount", value), value -> amount = value));
        number(new NumberBox(348, 138, 40, 18, 1, 64, false, () -> amount,
            Component::empty, value -> amount = value));

        // Both mode buttons are disabled while the draft equals the normal payout, because no mode
        // applies to it.
        option(PX, 162, 122, 18, () -> tr("total"), () -> mode == 0, () -> !writingNormal(), () -> mode = 0);
        option(266, 162, 122, 18, () -> tr("profit"), () -> mode == 1, () -> !writingNormal(), () -> mode = 1);
        help(PX, 162, 122, 18, () -> tr("total_help"));
        help(266, 162, 122, 18, () -> tr("profit_help"));

        // Save needs a chosen mode unless the draft is normal, and it is enabled only when the
        // draft differs from the row's effective payout.
        button(PX, ACTIONS, 122, 16, () -> tr("save"), NEVER,
            () -> (writingNormal() || mode >= 0) && writtenDiffers(), this::savePayout);
        // Cancel only leaves the editor; the draft fields stay as they are until the next
        // editPayout.
        button(266, ACTIONS, 122, 16, () -> CommonComponents.GUI_CANCEL, NEVER, ALWAYS, () -> {
            editing = false;
            rebuildWidgets();
        });
    }

    /**
     * A draft is normal when it pays the staked item once, for example a gold ingot stake paying
     * one gold ingot.
     */
    private boolean writingNormal() {
        return result.equals(stake) && amount == 1;
    }

    /**
     * With no row for the stake, any non-normal draft counts as a change. A normal draft differs
     * only from a non-normal row. Otherwise item, count or mode must differ from the effective
     * rule.
     */
    private boolean writtenDiffers() {
        final PayoutRow row = payoutOf(stake);
        if (row == null) {
            return !writingNormal();
        }
        if (writingNormal()) {
            return !row.normal();
        }
        final CasinoExchange.Rule now = row.rule();
        return row.normal() || !now.item().equals(result) || now.count() != amount
            || now.profit() != (mode == 1);
    }

    /**
     * Three outcomes: a normal draft removes the rule, a draft equal to the casino's rule switches
     * the row to inheriting it, and anything else stores a new rule. selectedRule is set so the
     * saved row stays highlighted.
     */
    private void savePayout() {
        final PayoutRow row = payoutOf(stake);
        final CasinoExchange.Rule casino = row == null ? null : row.casino();
        if (writingNormal()) {
            send("removeexchange", stake, "", 0, false);
        } else if (casino != null && casino.item().equals(result) && casino.count() == amount
            && casino.profit() == (mode == 1)) {
            // Same as the casino's rule: follow the casino instead of storing a copy.
            send("inheritexchange", stake, "", 0, false);
        } else {
            send("exchange", stake, result, amount, mode == 1);
        }
        selectedRule = stake;
        editing = false;
        rebuildWidgets();
    }

    /**
     * One row per machine type, TYPE_H units apart, each with a slider, a number box and a reset
     * button; the third type's row, for example, sits at y = 84 - 5 + 2 × 17 = 113. Bias types
     * range from -100 to 100, chance types from 0 to 100.
     */
    private void typeControls() {
        for (int i = 0; i < CasinoMachine.TYPES.size(); i++) {
            final String type = CasinoMachine.TYPES.get(i);
            final boolean bj = CasinoMachine.usesBias(type);
            final int y = CONTENT - 5 + i * TYPE_H;
            // centred equals bj, so bias sliders fill outward from their zero point instead of
            // from the left edge.
            final Slider bar = slider(new Slider(160, y, 172, 16, bj ? -100 : 0, 100, bj,
                () -> typeValue(type), (value, live) -> typeLabel(type, value, live),
                value -> setValue(type, value)));
            typeSliders.put(type, bar);
            if (bj) {
                help(160, y, 172, 16, () -> tr("bias_help"));
            }
            // While the field is empty because the type follows, its hint shows the natural value.
            number(new NumberBox(336, y, 32, 16, bj ? -100 : 0, 100, true,
                () -> current(type), () -> Component.literal(Integer.toString(natural(type))),
                value -> setValue(type, value)));
            help(336, y, 32, 16, () -> tr(bj ? "number_help_bias" : "number_help"));
            // The reset button is enabled only while the type has its own value; clicking it sends
            // FOLLOW.
            addRenderableWidget(new ResetButton(372, y, 16, 16, () -> current(type) != FOLLOW,
                () -> setValue(type, FOLLOW)));
            help(372, y, 16, 16, () -> tr("normal_again"));
        }
        // Clear-all is enabled when any type has its own chance (>= 0) or its own bias. Pending
        // values are cleared before sending so sliders drop to server data after the reset.
        button(198, BOTTOM, 130, 16, () -> confirming("types") ? tr("confirm") : tr("all_normal"),
            NEVER, () -> view.types().values().stream()
                .anyMatch(settings -> settings.chance() >= 0 || settings.bias() != FOLLOW),
            () -> confirm("types", () -> { pending.clear(); simple("cleartypes"); }));
        help(198, BOTTOM, 130, 16, () -> tr("all_normal_help"));
    }

    private void chanceControls() {
        final boolean bj = biased();
        // The slider reads machineValue, so a following machine shows the casino's value or,
        // failing that, the natural one.
        machineSlider = slider(new Slider(PX, 86, 204, 20, bj ? -100 : 0, 100, bj,
            this::machineValue, this::machineLabel, value -> setValue("machine", value)));
        if (bj) {
            help(PX, 86, 204, 20, () -> tr("bias_help"));
        }
        number(new NumberBox(348, 86, 40, 20, bj ? -100 : 0, 100, true,
            () -> current("machine"),
            () -> Component.literal(Integer.toString(machineValue())),
            value -> setValue("machine", value)));
        help(348, 86, 40, 20, () -> tr(bj ? "number_help_bias" : "number_help"));
        // Checked while the machine has no own value; clicking sends FOLLOW.
        option(184, 120, 160, 18, () -> tr("like_casino"), () -> current("machine") == FOLLOW, ALWAYS,
            () -> setValue("machine", FOLLOW));
        help(184, 120, 160, 18, () -> tr("like_casino_chance_help"));
    }

    private void protectionControls() {
        // flag carries the inverse of the current breakable state.
        option(154, CONTENT + 6, 220, 22, () -> tr("breakable",
            Component.translatable(view.breakable() ? "options.on" : "options.off")),
            () -> view.breakable(), ALWAYS, () -> send("breakable", "", "", 0, !view.breakable()));
    }

    private void nameControls() {
        // Enter saves through this anonymous subclass; all other keys go to the normal field
        // handling.
        nameInput = addRenderableWidget(new Field(PX, 98, PW, 18,
            CasinoMachine.displayName(view.type(), "", view.number())) {
            @Override
            public boolean keyPressed(final KeyEvent event) {
                if (event.isConfirmation()) {
                    CasinoSettingsScreen.this.saveName();
                    return true;
                }
                return super.keyPressed(event);
            }
        });
        nameInput.setMaxLength(64);
        nameInput.setValue(nameDraft);
        nameInput.setResponder(text -> nameDraft = text);
        // Checked when the draft is blank. Clicking empties the field and focuses it, so saving
        // afterwards sends an empty name.
        option(PX, 124, PW, 18,
            () -> tr("automatic_name", CasinoMachine.displayName(view.type(), "", view.number())),
            () -> nameDraft.isBlank(), ALWAYS, () -> {
                nameInput.setValue("");
                setFocused(nameInput);
            });

        // Save compares the stripped draft, so added surrounding spaces alone do not enable it.
        // Cancel restores the server's name.
        button(PX, ACTIONS, 122, 16, () -> tr("save"), NEVER, () -> !nameDraft.strip().equals(view.name()), this::saveName);
        button(266, ACTIONS, 122, 16, () -> CommonComponents.GUI_CANCEL, NEVER,
            () -> !nameDraft.equals(view.name()), () -> {
                nameDraft = view.name();
                nameInput.setValue(nameDraft);
            });
    }

    /**
     * Strips the draft first so the field and the sent name match. Nothing is sent when the name
     * is unchanged.
     */
    private void saveName() {
        nameDraft = nameDraft.strip();
        if (nameInput != null) {
            nameInput.setValue(nameDraft);
        }
        if (!nameDraft.equals(view.name())) {
            send("rename", nameDraft, "", 0, false);
        }
    }

    /**
     * Bottom row: copy, paste and reset for a machine, or forget-copy for the casino, plus Done in
     * both cases.
     */
    private void bottomControls() {
        if (machine()) {
            // The labels switch to "copied" or "pasted" for 40 ticks after a click. Paste is
            // enabled only while the client holds a copy.
            button(PX, BOTTOM, 54, 16, () -> tr(age <= copiedUntil ? "copied" : "copy"),
                () -> age <= copiedUntil, ALWAYS, () -> {
                    simple("copy");
                    copiedUntil = age + 40;
                });
            button(198, BOTTOM, 54, 16, () -> tr(age <= pastedUntil ? "pasted" : "paste"),
                () -> age <= pastedUntil, () -> hadCopy, () -> {
                    simple("paste");
                    pastedUntil = age + 40;
                });
            help(PX, BOTTOM, 112, 16, () -> tr("copy_help"));
            // Enabled by machineHasOwn. Optimistic values are cleared before the reset is sent so
            // stale ones cannot linger on screen.
            button(256, BOTTOM, 72, 16, () -> confirming("reset") ? tr("confirm") : tr("reset_machine"),
                NEVER, () -> machineHasOwn(),
                () -> confirm("reset", () -> {
                    pendingBets.clear();
                    pending.clear();
                    simple("reset");
                }));
            help(256, BOTTOM, 72, 16, () -> tr("reset_machine_help"));
        } else {
            button(PX, BOTTOM, 120, 16, () -> tr("forget_copy"), NEVER,
                () -> hadCopy, () -> simple("forgetcopy"));
            help(PX, BOTTOM, 120, 16, () -> tr("forget_copy_help"));
        }
        button(332, BOTTOM, 56, 16, () -> CommonComponents.GUI_DONE, NEVER, ALWAYS, this::onClose);
    }

    /**
     * True when the machine stores any own setting. A chance below 0 and a bias equal to FOLLOW
     * both mean "follow", so neither counts as own.
     */
    private boolean machineHasOwn() {
        final CroupierSettings own = view.settings();
        return !own.bets().isEmpty() || !own.notBets().isEmpty() || own.onlyListed()
            || own.chance() >= 0 || own.bias() != FOLLOW || !own.exchanges().isEmpty();
    }

    private boolean confirming(final String what) {
        return confirming.equals(what) && age <= confirmUntil;
    }

    /**
     * Two-click pattern: a click at age 100 arms the action until 160, and a second click at 150
     * runs it. If no second click comes, tick disarms it at 161. Arming a different key replaces
     * the previous one.
     */
    private void confirm(final String what, final Runnable action) {
        if (confirming(what)) {
            confirming = "";
            confirmUntil = -1;
            action.run();
        } else {
            confirming = what;
            confirmUntil = age + CONFIRM;
        }
    }

    /**
     * A clicked but unconfirmed state wins over what the server settings accept.
     */
    private boolean accepts(final Entry entry) {
        final Boolean clicked = pendingBets.get(entry.id());
        return clicked != null ? clicked : CasinoSettings.accepts(view.settings(), entry.stack());
    }

    private boolean ownBet(final String id) {
        return view.settings().bets().contains(id) || view.settings().notBets().contains(id);
    }

    /**
     * count feeds the label of the Bets filter button.
     */
    private void recount() {
        count = (int) catalogue.stream().filter(this::accepts).count();
    }

    /**
     * Keeps the entries whose name or id matches the query. Unless picking, accepted items come
     * first and each group keeps catalogue order; while picking everything stays in one group.
     * betsOnly drops entries that are not accepted.
     */
    private void filter() {
        final String q = query.strip().toLowerCase(Locale.ROOT);
        final List<Entry> bets = new ArrayList<>();
        final List<Entry> others = new ArrayList<>();
        for (final Entry entry : catalogue) {
            if (!matches(q, entry.id(), entry.name())) {
                continue;
            }
            final boolean bet = accepts(entry);
            if (betsOnly && !bet) {
                continue;
            }
            if (bet && !picking) {
                bets.add(entry);
            } else {
                others.add(entry);
            }
        }
        shown.clear();
        shown.addAll(bets);
        shown.addAll(others);
        scroll = Mth.clamp(scroll, 0, maxScroll());
        recount();
    }

    private static boolean matches(final String q, final String id, final String name) {
        if (q.isEmpty()) {
            return true;
        }
        if (q.startsWith("@")) {
            return id.split(":", 2)[0].contains(q.substring(1));
        }
        return name.contains(q) || id.contains(q) || id.contains(q.replace(' ', '_'));
    }

    /**
     * Rows needed minus rows visible: 100 entries need (100 + 11) / 12 = 9 rows, so the maximum
     * scroll is 3.
     */
    private int maxScroll() {
        return Math.max(0, (shown.size() + COLS - 1) / COLS - ROWS);
    }

    /**
     * x and y are in layout units. With scroll 2, a point 20 units down and 40 across lands in row
     * 1, column 2, giving index (2 + 1) × 12 + 2 = 38.
     */
    private Entry entryAt(final double x, final double y) {
        if (!catalogueVisible() || x < GRID_X || y < GRID_Y || x >= GRID_X + COLS * CELL || y >= GRID_Y + ROWS * CELL) {
            return null;
        }
        final int index = (scroll + (int) (y - GRID_Y) / CELL) * COLS + (int) (x - GRID_X) / CELL;
        return index < shown.size() ? shown.get(index) : null;
    }

    /**
     * 93 equals ROWS × CELL minus the 15-unit knob, the same travel drawCatalogue uses for the
     * knob. Subtracting 7 centres the knob under the cursor: with maxScroll 3, y = GRID_Y + 7
     * gives 0 and y = GRID_Y + 100 gives 3.
     */
    private void scrollTo(final double y) {
        scroll = Mth.clamp(Math.round((float) (y - GRID_Y - 7) / 93.0f * maxScroll()),
            0, maxScroll());
    }

    /**
     * While picking, a click chooses the payout item and returns to the editor. Otherwise the
     * casino flips an item on each click. A machine flips on a plain click, and shift-click
     * returns the item to the casino's setting.
     */
    private void clickEntry(final Entry entry, final boolean shift) {
        if (picking) {
            result = entry.id();
            closePicker();
            return;
        }
        selectedBet = entry.id();
        if (world()) {
            final boolean bet = !accepts(entry);
            pendingBets.put(entry.id(), bet);
            // pendingUntil is one deadline for all pending bets, so each click extends the life of
            // earlier unconfirmed clicks too.
            pendingUntil = age + PENDING;
            CasinoSettingsClient.sendBet(bet ? 1 : 0,
                Identifier.parse(entry.id()));
            sound(bet);
        } else if (shift) {
            pendingBets.remove(entry.id());
            send("inheritbet", entry.id(), "", 0, false);
            sound(false);
        } else {
            // Toggles: add when the machine does not accept this item, remove when it does.
            final boolean bet = !accepts(entry);
            pendingBets.put(entry.id(), bet);
            pendingUntil = age + PENDING;
            send("bet", entry.id(), "", 0, bet);
            sound(bet);
        }
        recount();
    }

    /**
     * Keeps machines whose display name or type name contains the query, compared in lower case.
     */
    private void filterList() {
        final String q = listQuery.strip().toLowerCase(Locale.ROOT);
        listed.clear();
        for (final CasinoSettings.Listed line : view.machines()) {
            if (!q.isEmpty()
                && !name(line).getString().toLowerCase(Locale.ROOT).contains(q)
                && !CasinoMachine.typeName(line.type()).getString().toLowerCase(Locale.ROOT).contains(q)) {
                continue;
            }
            listed.add(line);
        }
        listScroll = Mth.clamp(listScroll, 0, maxListScroll());
    }

    private int maxListScroll() {
        return Math.max(0, listed.size() - LIST_ROWS);
    }

    /**
     * Rows give up room for the scrollbar only when the list can scroll.
     */
    private int rowWidth() {
        return maxListScroll() > 0 ? LIST_W - 8 : LIST_W - 2;
    }

    /**
     * Scrolls by the least amount that puts the edited machine on screen. For example, at index 10
     * with listScroll 0, the list scrolls to 10 - 8 + 1 = 3.
     */
    private void scrollToSelected() {
        for (int i = 0; i < listed.size(); i++) {
            if (!shows(listed.get(i))) {
                continue;
            }
            if (i < listScroll) {
                listScroll = i;
            } else if (i >= listScroll + LIST_ROWS) {
                listScroll = i - LIST_ROWS + 1;
            }
            return;
        }
    }

    /**
     * The index is listScroll plus the row under y. A point 40 units below LIST_TOP lands in row
     * 2.
     */
    private CasinoSettings.Listed lineAt(final double x, final double y) {
        if (x < LIST_X + 1 || x >= LIST_X + 1 + rowWidth() || y < LIST_TOP || y >= LIST_TOP + LIST_ROWS * ROW) {
            return null;
        }
        final int index = listScroll + (int) (y - LIST_TOP) / ROW;
        return index < listed.size() ? listed.get(index) : null;
    }

    /**
     * Knob travel is LIST_ROWS × ROW - 15 = 129 units, matching how drawList places the knob.
     */
    private void scrollListTo(final double y) {
        listScroll = Mth.clamp(Math.round((float) (y - LIST_TOP - 7) / (LIST_ROWS * ROW - 15.0f) * maxListScroll()),
            0, maxListScroll());
    }

    /**
     * Does nothing when the casino is already shown and no request is pending. A click during
     * another request sends a new one that retargets to the casino.
     */
    private void selectWorld() {
        if (world() && requested.isEmpty()) {
            return;
        }
        requested = "world";
        requestedUntil = age + PENDING;
        CasinoSettingsClient.request("world", 0L);
    }

    private void selectMachine(final CasinoSettings.Listed line) {
        if (shows(line) && requested.isEmpty()) {
            return;
        }
        // This key format is also what drawList compares to highlight the requested row.
        requested = line.dimension() + "|" + line.position();
        requestedUntil = age + PENDING;
        CasinoSettingsClient.request("machine", line.position(), line.dimension());
    }

    /**
     * Builds rows in this order: every bettable item (marked bettable), then stakes that have only
     * a casino rule, then stakes that have only an own rule. putIfAbsent keeps the first row for a
     * stake. Casino rules are read only for a machine, from view.inherited().
     */
    private void collectPayouts() {
        final Map<String, CasinoExchange.Rule> own = new HashMap<>();
        final Map<String, CasinoExchange.Rule> casino = new HashMap<>();
        for (final CasinoExchange.Rule rule : view.settings().exchanges()) {
            own.put(rule.stake(), rule);
        }
        if (machine()) {
            for (final CasinoExchange.Rule rule : view.inherited().exchanges()) {
                casino.put(rule.stake(), rule);
            }
        }

        final Map<String, PayoutRow> lines = new LinkedHashMap<>();
        for (final Item item : world() ? CasinoBets.bettableItems() : CasinoSettings.bettableItems(view.settings())) {
            final String id = BuiltInRegistries.ITEM.getKey(item).toString();
            lines.put(id, new PayoutRow(id, own.get(id), casino.get(id), true));
        }
        for (final CasinoExchange.Rule rule : casino.values()) {
            lines.putIfAbsent(rule.stake(), new PayoutRow(rule.stake(), own.get(rule.stake()), rule, false));
        }
        for (final CasinoExchange.Rule rule : own.values()) {
            lines.putIfAbsent(rule.stake(), new PayoutRow(rule.stake(), rule, casino.get(rule.stake()), false));
        }
        allPayouts.clear();
        allPayouts.addAll(lines.values());
        // changedCount feeds the label of the Changed filter button.
        changedCount = (int) allPayouts.stream().filter(PayoutRow::changed).count();
        filterPayouts();
    }

    /**
     * A row matches when either the staked item or the item it pays matches the query, by id or by
     * lower-case name.
     */
    private void filterPayouts() {
        final String q = ruleQuery.strip().toLowerCase(Locale.ROOT);
        payouts.clear();
        for (final PayoutRow row : allPayouts) {
            if (changedOnly && !row.changed()) {
                continue;
            }
            final String paid = row.normal() ? row.stake() : row.rule().item();
            if (matches(q, row.stake(), lowerName(row.stake())) || matches(q, paid, lowerName(paid))) {
                payouts.add(row);
            }
        }
        ruleScroll = Mth.clamp(ruleScroll, 0, maxRuleScroll());
    }

    private String lowerName(final String id) {
        return itemName(id).getString().toLowerCase(Locale.ROOT);
    }

    private int maxRuleScroll() {
        return Math.max(0, payouts.size() - PAY_ROWS);
    }

    private void scrollRulesTo(final double y) {
        ruleScroll = Mth.clamp(Math.round((float) (y - GRID_Y - 7) / 93.0f * maxRuleScroll()),
            0, maxRuleScroll());
    }

    private PayoutRow selected() {
        for (final PayoutRow row : payouts) {
            if (row.stake().equals(selectedRule)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Unlike selected(), this searches every row regardless of filters.
     */
    private PayoutRow payoutOf(final String id) {
        for (final PayoutRow row : allPayouts) {
            if (row.stake().equals(id)) {
                return row;
            }
        }
        return null;
    }

    /**
     * A row can go back to normal when it pays something non-normal, or, on the casino, when the
     * casino stores an explicit rule equal to the normal payout.
     */
    private boolean canNormal(final PayoutRow row) {
        return row != null && (!row.normal() || world() && row.own() != null);
    }

    /**
     * A rule equal to the normal payout: the same item, once, as a total.
     */
    private static boolean off(final CasinoExchange.Rule rule) {
        return rule.stake().equals(rule.item()) && rule.count() == 1 && !rule.profit();
    }

    /**
     * Bias types store FOLLOW in the bias field directly; chance types use any negative chance for
     * "follow".
     */
    private static int own(final CroupierSettings settings, final boolean blackjack) {
        return blackjack ? settings.bias() : settings.chance() < 0 ? FOLLOW : settings.chance();
    }

    /**
     * Server-side own value for the machine, or for a type from the casino's per-type settings
     * (EMPTY when absent).
     */
    private int server(final String key) {
        if (key.equals("machine")) {
            return own(view.settings(), biased());
        }
        return own(view.types().getOrDefault(key, CroupierSettings.EMPTY), CasinoMachine.usesBias(key));
    }

    private int current(final String key) {
        final Pending sent = pending.get(key);
        return sent != null ? sent.value() : server(key);
    }

    /**
     * Bias types centre on 0; other types use their natural chance rounded to a whole percent.
     */
    private static int natural(final String type) {
        return CasinoMachine.usesBias(type) ? 0 : (int) Math.round(normalChance(type));
    }

    private int typeValue(final String type) {
        final int value = current(type);
        return value == FOLLOW ? natural(type) : value;
    }

    private int casinoValue() {
        return own(view.inherited(), biased());
    }

    /**
     * The fallback chain is own value, then the casino's value, then the natural value for the
     * machine's type.
     */
    private int machineValue() {
        final int value = current("machine");
        return value != FOLLOW ? value : casinoValue() != FOLLOW ? casinoValue() : natural(view.type());
    }

    /**
     * The pending entry is stored before sending so sliders and number boxes show the new value
     * immediately.
     */
    private void setValue(final String key, final int value) {
        final boolean bj = key.equals("machine") ? biased() : CasinoMachine.usesBias(key);
        pending.put(key, new Pending(value, age + PENDING));
        final String action = bj ? "bias" : "chance";
        // Wire encoding of FOLLOW: bias sends 0 with flag set, and chance sends -1
        // with the flag clear. Any other value is sent unchanged, so a bias of 0 without the flag
        // still means an own value of 0.
        final int sent = value == FOLLOW ? (bj ? 0 : -1) : value;
        // Machine values go through the generic action channel; type values go through sendType
        // with the type name.
        if (key.equals("machine")) {
            send(action, "", "", sent, bj && value == FOLLOW);
        } else {
            CasinoSettingsClient.sendType(key, action, sent, bj && value == FOLLOW);
        }
    }

    private static String pct(final int value) {
        return value + "%";
    }

    private static Component biasShort(final int bias) {
        return bias == 0 ? tr("bias_short_normal")
            : tr(bias < 0 ? "bias_short_dealer" : "bias_short_player", pct(Math.abs(bias)));
    }

    /**
     * While the slider is live the dragged value is shown even if the type currently follows.
     */
    private Component typeLabel(final String type, final int value, final boolean live) {
        final Component game = CasinoMachine.typeName(type);
        final boolean follows = !live && current(type) == FOLLOW;
        if (CasinoMachine.usesBias(type)) {
            return tr("type_slider", game, biasShort(follows ? 0 : value));
        }
        return follows ? tr("type_slider_normal", game, percent(normalChance(type)))
            : tr("type_slider", game, pct(value));
    }

    /**
     * Chooses among a following label (the casino's value or the natural one), a bias wording, or
     * a plain chance percentage.
     */
    private Component machineLabel(final int value, final boolean live) {
        final boolean follows = !live && current("machine") == FOLLOW;
        if (biased()) {
            if (follows) {
                return tr("like_casino_value", biasShort(casinoValue() == FOLLOW ? 0 : casinoValue()));
            }
            return value == 0 ? tr("bias_normal")
                : tr(value < 0 ? "bias_value_dealer" : "bias_value_player", pct(Math.abs(value)));
        }
        if (follows) {
            return casinoValue() == FOLLOW
                ? tr("like_casino_normal", percent(normalChance(view.type())))
                : tr("like_casino_value", pct(casinoValue()));
        }
        return tr("chance_value", pct(value));
    }

    /**
     * Only "poker" uses PokerBias; every other type goes to BlackjackBias.
     */
    private static double estimatedWins(final String type, final int bias) {
        return type.equals("poker")
            ? PokerBias.estimatedWins(bias) : BlackjackBias.estimatedWins(bias);
    }

    private static double estimatedReturn(final String type, final int bias) {
        return type.equals("poker")
            ? PokerBias.estimatedReturn(bias) : BlackjackBias.estimatedReturn(bias);
    }

    private static String estimateHelp(final String type) {
        return type.equals("poker") ? "bias_estimate_help_poker" : "bias_estimate_help";
    }

    /**
     * Percentages shown for types that follow. Unknown types give 0.
     */
    private static double normalChance(final String type) {
        return switch (type) {
            case "roulette" -> 48.648648648648646;
            case "derby" -> 25.0;
            case "slots" -> 27.34375;
            case "wheel" -> 43.75;
            case "plinko" -> 28.90625;
            default -> 0.0;
        };
    }

    /**
     * Fractions where 1 means 100%. Values above 1 are shown in orange with the creates_items
     * text.
     */
    private static double normalReturn(final String type) {
        return switch (type) {
            case "roulette" -> 0.972972972972973;
            case "derby" -> 1.0;
            case "slots", "plinko" -> 0.974609375;
            case "wheel" -> 0.9765625;
            default -> 0.0;
        };
    }

    private static String percent(final double value) {
        return String.format(Locale.ROOT, "%.1f%%", value);
    }

    /**
     * about takes a fraction and percent takes a percentage; both print one decimal.
     */
    private static String about(final double fraction) {
        return String.format(Locale.ROOT, "%.1f%%", fraction * 100.0);
    }

    /**
     * A following type uses the fixed normal return; any own value is evaluated by CasinoOdds.
     */
    private double expectedReturn(final String type, final int value, final boolean follows) {
        return follows ? normalReturn(type) : CasinoOdds.expectedReturn(type, value);
    }

    /**
     * Inverts the translate-then-scale applied in extractRenderState: with left 5 and scale 0.5,
     * screen x 105 maps to layout x 200.
     */
    private double mx(final double x) {
        return (x - left) / scale;
    }

    private double my(final double y) {
        return (y - top) / scale;
    }

    /**
     * Widgets live in layout units, so button events are rebuilt with converted coordinates before
     * reaching them.
     */
    private MouseButtonEvent local(final MouseButtonEvent event) {
        return new MouseButtonEvent(mx(event.x()), my(event.y()), event.buttonInfo());
    }

    private static boolean over(final double x, final double y, final int left, final int top,
            final int w, final int h) {
        return x >= left && x < left + w && y >= top && y < top + h;
    }

    /**
     * Closes the screen once the client session is no longer valid. Otherwise expires timed state,
     * then reacts to bet rule changes. Last come the widget ticks and the machine check.
     */
    @Override
    public void tick() {
        age++;
        if (!CasinoSettingsClient.valid()) {
            onClose();
            return;
        }
        if (confirmUntil >= 0 && age > confirmUntil) {
            confirmUntil = -1;
            confirming = "";
        }
        // All pending bets expire together, and the count is recomputed without them.
        if (!pendingBets.isEmpty() && age > pendingUntil) {
            pendingBets.clear();
            recount();
        }
        // Each pending slider value has its own deadline.
        pending.values().removeIf(sent -> age > sent.until());

        // A changed bet rules version means casino-wide bets changed. For the casino, optimistic
        // bets the new rules already match are dropped.
        final int version = CasinoBetRules.current().version();
        if (version != betsVersion) {
            betsVersion = version;
            if (world()) {
                pendingBets.entrySet().removeIf(entry ->
                    CasinoSettings.accepts(view.settings(), stack(entry.getKey())) == entry.getValue());
            }
            // After originalBets the grid is re-sorted; otherwise only the count changes. Payout
            // rows depend on which items are bettable, so they are rebuilt too.
            if (sortAgain) {
                sortAgain = false;
                filter();
            } else {
                recount();
            }
            collectPayouts();
        }

        hadCopy = CasinoSettingsClient.hasCopy();
        if (!requested.isEmpty() && age > requestedUntil) {
            requested = "";
        }
        for (final Slider bar : sliders) {
            bar.tick();
        }
        for (final NumberBox box : numbers) {
            box.tick();
        }
        // Every 20 ticks checks whether the edited machine still exists.
        if (machine() && age % 20 == 0) {
            checkMachine();
        }
    }

    /**
     * Falls back to the casino view when the machine's loaded chunk has no block entity there, or
     * one of another type. It skips the check while a request is outstanding, when the player is
     * in another dimension, and when the chunk is not loaded.
     */
    private void checkMachine() {
        final ClientLevel level = minecraft.level;
        if (level == null || !requested.isEmpty() || !CasinoSettings.dimensionOf(level).equals(view.dimension())) {
            return;
        }
        final BlockPos pos = BlockPos.of(view.position());
        if (!level.hasChunkAt(pos)) {
            return;
        }
        final BlockEntity machine = CasinoMachine.at(level, pos);
        if (machine == null || !CasinoMachine.type(machine).equals(view.type())) {
            selectWorld();
        }
    }

    /**
     * The game keeps running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    /**
     * Pending number and slider edits are committed before the client session closes, so a value
     * typed just before closing is still sent.
     */
    @Override
    public void onClose() {
        for (final NumberBox box : numbers) {
            box.flush();
        }
        for (final Slider bar : sliders) {
            bar.flush();
        }
        CasinoSettingsClient.close();
        super.onClose();
    }

    /**
     * Escape first leaves the picker, then the editor; only a third Escape reaches the default
     * handling.
     */
    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (event.isEscape() && picking) {
            closePicker();
            return true;
        }
        if (event.isEscape() && editing) {
            editing = false;
            rebuildWidgets();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Typing a printable character while no text field is focused sends it to the catalogue or
     * rule search, whichever exists.
     */
    @Override
    public boolean charTyped(final CharacterEvent event) {
        final EditBox field = search != null ? search : ruleSearch;
        if (field != null && !(getFocused() instanceof EditBox) && event.isAllowedChatCharacter()) {
            setFocused(field);
        }
        return super.charTyped(event);
    }

    /**
     * Non-left buttons go straight to the widgets. Left clicks are hit-tested in layout units in
     * priority order: casino button, machine rows, list scrollbar, item grid, grid scrollbar, rule
     * rows, rule scrollbar, and finally widgets.
     */
    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        final MouseButtonEvent e = local(event);
        if (e.button() != 0) {
            return super.mouseClicked(e, doubleClick);
        }
        final double x = e.x();
        final double y = e.y();

        if (over(x, y, LIST_X, 40, LIST_W, 20)) {
            clearFocus();
            selectWorld();
            sound(true);
            return true;
        }
        final CasinoSettings.Listed line = lineAt(x, y);
        if (line != null) {
            clearFocus();
            selectMachine(line);
            sound(true);
            return true;
        }
        // The list scrollbar only reacts when the list can scroll.
        if (maxListScroll() > 0 && over(x, y, LIST_X + LIST_W - 7, LIST_TOP, 6, LIST_ROWS * ROW)) {
            draggingList = true;
            scrollListTo(y);
            return true;
        }

        final Entry entry = entryAt(x, y);
        if (entry != null) {
            clearFocus();
            clickEntry(entry, e.hasShiftDown());
            return true;
        }
        // The click is consumed even when nothing can scroll, but dragging starts only when
        // maxScroll is above 0.
        if (catalogueVisible() && over(x, y, BAR_X, GRID_Y, 10, ROWS * CELL)) {
            dragging = maxScroll() > 0;
            scrollTo(y);
            return true;
        }

        // A click on rows past the end of the list is still consumed without selecting anything.
        if (rulesVisible() && over(x, y, GRID_X - 8, GRID_Y, PAY_W - 2, PAY_ROWS * CELL)) {
            clearFocus();
            final int index = ruleScroll + (int) (y - GRID_Y) / CELL;
            if (index < payouts.size()) {
                final PayoutRow row = payouts.get(index);
                // A double click opens the editor only on the row that was already selected and
                // within 6 ticks of the previous click.
                final boolean twice = doubleClick
                    && row.stake().equals(selectedRule) && age - ruleClickAge <= 6;
                ruleClickAge = age;
                selectedRule = row.stake();
                if (twice) {
                    editPayout(row);
                } else {
                    sound(true);
                }
            }
            return true;
        }
        if (rulesVisible() && over(x, y, PAY_BAR, GRID_Y, 10, PAY_ROWS * CELL)) {
            draggingRules = maxRuleScroll() > 0;
            scrollRulesTo(y);
            return true;
        }
        return super.mouseClicked(e, doubleClick);
    }

    /**
     * Scrollbar drags take priority over widget drags; the raw event is converted with my() here.
     */
    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double dx, final double dy) {
        if (dragging) {
            scrollTo(my(event.y()));
            return true;
        }
        if (draggingList) {
            scrollListTo(my(event.y()));
            return true;
        }
        if (draggingRules) {
            scrollRulesTo(my(event.y()));
            return true;
        }
        // Deltas are divided by scale to put them in layout units, like the converted position.
        return super.mouseDragged(local(event), dx / scale, dy / scale);
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        draggingRules = false;
        draggingList = false;
        dragging = false;
        return super.mouseReleased(local(event));
    }

    /**
     * A wheel step moves one row. Anything left of the panel divider scrolls the machine list;
     * otherwise the visible grid or rule list scrolls.
     */
    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX, final double scrollY) {
        final double x = mx(mouseX);
        final double y = my(mouseY);
        final int step = (int) -Math.signum(scrollY);
        if (scrollY != 0.0 && x < PX - 4) {
            listScroll = Mth.clamp(listScroll + step, 0, maxListScroll());
            return true;
        }
        if (scrollY != 0.0 && catalogueVisible()) {
            scroll = Mth.clamp(scroll + step, 0, maxScroll());
            return true;
        }
        if (scrollY != 0.0 && rulesVisible()) {
            ruleScroll = Mth.clamp(ruleScroll + step, 0, maxRuleScroll());
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    /**
     * Draws everything in layout units inside a translated and scaled pose. Tooltips are queued
     * after the pose is popped, using raw mouse coordinates.
     */
    @Override
    public void extractRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY,
            final float partialTick) {
        // hoveredHelp is rebuilt each frame: draw methods may set it, and the help areas below may
        // then override it.
        hoveredHelp = null;
        final int x = (int) mx(mouseX);
        final int y = (int) my(mouseY);
        this.mouseX = x;
        this.mouseY = y;
        g.pose().pushMatrix();
        g.pose().translate(left, top).scale(scale, scale);
        g.fill(0, 0, W, H, -15192795);
        frame(g, 1, 1, W - 2, H - 2, GOLD_DARK);
        frame(g, 3, 3, W - 6, H - 6, GOLD);
        g.fill(6, 6, W - 6, H - 6, FELT);
        g.fill(8, 35, W - 8, 36, GOLD_DARK);
        g.fill(PX - 4, 39, PX - 3, H - 9, GOLD_DARK);
        text(g, title.copy().withStyle(ChatFormatting.BOLD), W / 2, 10, W - 24, GOLD_HI, true);
        text(g, subtitle(), W / 2, 23, W - 24, TEXT, true);
        drawList(g, x, y);
        helpLine(g);

        if (catalogueVisible()) {
            drawCatalogue(g, x, y);
        } else if (tab == GAINS) {
            if (editing) {
                drawExchange(g);
            } else {
                drawPayouts(g, x, y);
            }
        } else if (tab == CHANCE) {
            if (world()) {
                drawTypes(g, x, y);
            } else {
                drawChance(g);
            }
        } else {
            if (world()) {
                wrapped(g, tr("breakable_help"), PW / 2 + PX, CONTENT + 40, PW - 8, MUTED);
            } else {
                drawName(g);
            }
        }
        // Widgets receive layout-space mouse coordinates because the pose is already scaled.
        super.extractRenderState(g, x, y, partialTick);
        // The output item is drawn after the widgets so it sits on top of the output button.
        if (tab == GAINS && editing && !picking) {
            g.item(stack(result), PX + 5, CONTENT + 29);
        }
        // When help areas overlap, the last one added wins.
        for (final Help h : help) {
            if (over(x, y, h.x(), h.y(), h.w(), h.h())) {
                hoveredHelp = h.text().get();
            }
        }
        g.pose().popMatrix();

        // A payout, item or machine tooltip takes precedence over help text.
        final List<FormattedCharSequence> tooltip = tooltip(x, y);
        if (tooltip != null) {
            g.setTooltipForNextFrame(tooltip, mouseX, mouseY);
        } else if (hoveredHelp != null) {
            g.setTooltipForNextFrame(font.split(hoveredHelp, PW + 2), mouseX, mouseY);
        }
    }

    /**
     * The casino shows a fixed text. A machine shows its display name, its default name when a
     * custom one is set, its position, and its dimension unless it is the overworld.
     */
    private Component subtitle() {
        if (world()) {
            return tr("everything").append(" · ").append(tr("everything_subtitle"));
        }
        final MutableComponent line = CasinoMachine.displayName(view.type(), view.name(), view.number()).copy();
        if (!view.name().isBlank()) {
            line.append(" · ").append(CasinoMachine.displayName(view.type(), "", view.number()));
        }
        line.append(" · " + position(view.position()));
        final Component dimension = dimensionName(view.dimension());
        if (dimension != null) {
            line.append(" · ").append(dimension);
        }
        return line;
    }

    /**
     * Fits the help text into two lines by shrinking in 0.05 steps down to 0.70. Each smaller size
     * re-wraps at a wider width, round(248 / 0.95) = 261 at 0.95, for example. Any lines beyond
     * two are not drawn.
     */
    private void helpLine(final GuiGraphicsExtractor g) {
        final String key = picking ? "pick_output" : switch (tab) {
            case BETS -> world() ? "help_bets_world" : "help_bets_machine";
            case GAINS -> editing ? "help_editor" : world() ? "help_gains_world" : "help_gains_machine";
            case CHANCE -> world() ? "help_chance_world" : biased() ? "help_chance_blackjack" : "help_chance_machine";
            default -> world() ? "help_protection" : "help_name";
        };
        final Component message = tr(key);
        float size = 1.0f;
        List<FormattedCharSequence> lines = font.split(message, PW);
        while (lines.size() > 2 && size > 0.70f) {
            size -= 0.05f;
            lines = font.split(message, Math.round(PW / size));
        }
        g.pose().pushMatrix();
        g.pose().translate(PX, HELP_Y);
        g.pose().scale(size, size);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            g.text(font, lines.get(i), 0, i * 10, picking ? GOLD_HI : MUTED, true);
        }
        g.pose().popMatrix();
    }

    /**
     * The casino button at the top is highlighted while the casino is shown or requested. Below
     * it, rows show each machine with its icon and name, plus a dot when the machine has own
     * settings.
     */
    private void drawList(final GuiGraphicsExtractor g, final int mx, final int my) {
        final boolean casino = world();
        final boolean hot = over(mx, my, LIST_X, 40, LIST_W, 20);
        final boolean waiting = requested.equals("world");
        final int label = drawButton(g, LIST_X, 40, LIST_W, 20, true, casino || waiting, hot);
        g.item(icons.computeIfAbsent("", t -> new ItemStack(Items.GOLD_BLOCK)), LIST_X + 2, 42);
        text(g, tr("everything").withStyle(ChatFormatting.BOLD), LIST_X + 21, 46, LIST_W - 24, label, false);

        g.fill(LIST_X, LIST_TOP - 1, LIST_X + LIST_W, LIST_TOP - 1 + LIST_ROWS * ROW + 2,
            DARK);
        frame(g, LIST_X, LIST_TOP - 1, LIST_W, LIST_ROWS * ROW + 2, GOLD_DARK);
        final int rowW = rowWidth();
        for (int row = 0; row < LIST_ROWS && listScroll + row < listed.size(); row++) {
            final CasinoSettings.Listed line = listed.get(listScroll + row);
            final int y = LIST_TOP + row * ROW;
            final boolean chosen = shows(line);
            final boolean wanted = requested.equals(line.dimension() + "|" + line.position());
            final boolean under = over(mx, my, LIST_X + 1, y, rowW, ROW);
            if (chosen || wanted) {
                g.fill(LIST_X + 1, y, LIST_X + 1 + rowW, y + ROW, ACTIVE);
            } else if (under) {
                g.fill(LIST_X + 1, y, LIST_X + 1 + rowW, y + ROW, HOT);
            }
            if (chosen) {
                frame(g, LIST_X + 1, y, rowW, ROW, GOLD);
            }
            g.item(machineStack(line.type()), LIST_X + 2, y + 1);
            text(g, name(line), LIST_X + 20, y + 5, rowW - 28,
                chosen || under ? GOLD_HI : TEXT, false);
            if (line.own()) {
                g.fill(LIST_X + rowW - 5, y + 7, LIST_X + rowW - 1, y + 11, OWN);
            }
        }
        if (maxListScroll() > 0) {
            final int track = LIST_X + LIST_W - 7;
            // The 15-unit knob moves over 129 units: listScroll 2 of 4 puts it 65 units below
            // LIST_TOP.
            final int knob = LIST_TOP + Math.round((LIST_ROWS * ROW - 15.0f) * listScroll / maxListScroll());
            g.fill(track, LIST_TOP, track + 6, LIST_TOP + LIST_ROWS * ROW, -15848928);
            g.fill(track, knob, track + 6, knob + 15, GOLD);
        }
        // The empty text distinguishes "no machines at all" from "none matching the search".
        if (listed.isEmpty()) {
            wrapped(g, tr(view.machines().isEmpty() ? "no_machines" : "no_machine_found"), LIST_X + 63,
                LIST_TOP + 50, LIST_W - 10, MUTED);
        }
        text(g, tr("machines_count", view.machines().size()), LIST_X + 2, 233, LIST_W - 4, MUTED, false);
        if (view.machines().stream().anyMatch(CasinoSettings.Listed::own)) {
            g.fill(LIST_X + 3, 246, LIST_X + 7, 250, OWN);
            text(g, tr("own_legend"), LIST_X + 11, 244, LIST_W - 13, MUTED, false);
        }
    }

    /**
     * Draws all 72 cells even when fewer entries exist. Accepted items get a gold frame and mark,
     * a machine's own bets an extra frame, and the item being picked a highlight frame.
     */
    private void drawCatalogue(final GuiGraphicsExtractor g, final int mx, final int my) {
        final Entry hovered = entryAt(mx, my);
        final int first = scroll * COLS;
        final String picked = picking ? result : "";
        for (int cell = 0; cell < COLS * ROWS; cell++) {
            final int x = GRID_X + cell % COLS * CELL;
            final int y = GRID_Y + cell / COLS * CELL;
            g.fill(x, y, x + CELL, y + CELL, -12760770);
            frame(g, x, y, CELL, CELL, -10391201);
            if (first + cell < shown.size()) {
                final Entry entry = shown.get(first + cell);
                final boolean bet = !picking && accepts(entry);
                if (bet) {
                    g.fill(x + 1, y + 1, x + CELL - 1, y + CELL - 1, ACTIVE);
                    frame(g, x, y, CELL, CELL, GOLD);
                }
                if (!picking && machine() && ownBet(entry.id())) {
                    frame(g, x, y, CELL, CELL, OWN);
                }
                if (entry.id().equals(picked)) {
                    frame(g, x, y, CELL, CELL, GOLD_HI);
                }
                g.item(entry.stack(), x + 1, y + 1);
                if (bet) {
                    g.fill(x + 11, y + 13, x + 13, y + 16, GOLD_HI);
                    g.fill(x + 13, y + 11, x + 16, y + 14, GOLD_HI);
                }
                if (entry == hovered) {
                    g.fill(x + 1, y + 1, x + CELL - 1, y + CELL - 1, 0x60ffffff);
                }
            }
        }
        g.fill(BAR_X, GRID_Y, BAR_X + 10, GRID_Y + ROWS * CELL, DARK);
        frame(g, BAR_X, GRID_Y, 10, ROWS * CELL, GOLD_DARK);
        // The knob position uses the same 93-unit travel as scrollTo, so dragging and drawing
        // agree.
        final int knob = GRID_Y + (maxScroll() == 0 ? 0 : Math.round(93.0f * scroll / maxScroll()));
        g.fill(BAR_X + 1, knob + 1, BAR_X + 9, knob + 14, maxScroll() > 0 ? GOLD : GOLD_DARK);
        if (shown.isEmpty()) {
            text(g, Component.translatable(HAND + "empty"), GRID_X + COLS * CELL / 2, GRID_Y + ROWS * CELL / 2 - 4,
                COLS * CELL - 8, TEXT, true);
        }
    }

    /**
     * Each row shows stake, arrow, paid item and count, plus a right-aligned tag. A normal row is
     * tagged as normal (or as normal here when a machine stores that itself). An inherited rule is
     * tagged as from the casino, and an active rule by its mode.
     */
    private void drawPayouts(final GuiGraphicsExtractor g, final int mx, final int my) {
        final int listH = PAY_ROWS * CELL;
        final int rowW = PAY_W - 2;
        g.fill(PX, GRID_Y - 1, PX + PAY_W, GRID_Y + listH + 1, DARK);
        frame(g, PX, GRID_Y - 1, PAY_W, listH + 2, GOLD_DARK);
        for (int i = 0; i < PAY_ROWS && ruleScroll + i < payouts.size(); i++) {
            final PayoutRow row = payouts.get(ruleScroll + i);
            final int x = GRID_X - 8;
            final int y = GRID_Y + i * CELL;
            final boolean chosen = row.stake().equals(selectedRule);
            final boolean under = over(mx, my, x, y, rowW, CELL);
            if (chosen) {
                g.fill(x, y, x + rowW, y + CELL, ACTIVE);
            } else if (under) {
                g.fill(x, y, x + rowW, y + CELL, HOT);
            } else if (i % 2 == 1) {
                g.fill(x, y, x + rowW, y + CELL, ROW_ALT);
            }
            if (chosen) {
                frame(g, x, y, rowW, CELL, GOLD);
            }
            final CasinoExchange.Rule rule = row.rule();
            final boolean normal = row.normal();
            final boolean own = machine() && row.own() != null;
            final Component tag = normal ? tr(own ? "normal_here" : "payout_normal")
                : machine() && row.own() == null ? tr("from_casino")
                : tr(rule.profit() ? "mode_profit_short" : "mode_total_short");
            final int tagColor = normal ? own ? OWN : MUTED
                : machine() && row.own() == null ? MUTED : GOLD;
            // Rows for items that are not bettable are named in the muted colour.
            final int nameColor = chosen || under
                ? GOLD_HI : row.bettable() ? TEXT : MUTED;
            drawPayoutLine(g, x, y, rowW, row.stake(),
                normal ? row.stake() : rule.item(), normal ? 1 : rule.count(), normal, tag, tagColor,
                nameColor, own);
        }
        final int barX = PAY_BAR;
        g.fill(barX, GRID_Y, barX + 10, GRID_Y + listH, DARK);
        frame(g, barX, GRID_Y, 10, listH, GOLD_DARK);
        final int knob = GRID_Y + (maxRuleScroll() == 0 ? 0
            : Math.round((listH - 15.0f) * ruleScroll / maxRuleScroll()));
        g.fill(barX + 1, knob + 1, barX + 9, knob + 14, maxRuleScroll() > 0 ? GOLD : GOLD_DARK);
        if (payouts.isEmpty()) {
            text(g, Component.translatable(HAND + "empty"), GRID_X + COLS * CELL / 2, GRID_Y + listH / 2 - 4,
                PAY_W - 8, TEXT, true);
        }
    }

    /**
     * Layout within a row: stake icon and a name cut to 84 units, an arrow, the paid icon, then
     * "×count". ownMark moves the tag left to make room for the own dot.
     */
    private void drawPayoutLine(final GuiGraphicsExtractor g, final int x, final int y, final int w,
            final String staked, final String paid, final int many, final boolean normal,
            final Component tag, final int tagColor, final int nameColor, final boolean ownMark) {
        g.item(stack(staked), x + 1, y + 1);
        shortText(g, itemName(staked).getString(), x + 20, y + 5, 84, nameColor);
        text(g, Component.literal("→"), x + 108, y + 5, 8, normal ? GOLD_DARK : GOLD, false);
        g.item(stack(paid), x + 118, y + 1);
        text(g, Component.literal("×" + many), x + 136, y + 5, 20, normal ? MUTED : GOLD_HI, false);
        if (tag != null) {
            text(g, tag, x + w - (ownMark ? 10 : 4), y + 5, 64, tagColor, CasinoText.Align.RIGHT);
        }
        if (ownMark) {
            g.fill(x + w - 6, y + 7, x + w - 2, y + 11, OWN);
        }
    }

    /**
     * Allows text up to room / 0.80 wide, so 105 units when room is 84. Longer text is cut with an
     * ellipsis before being passed to text().
     */
    private void shortText(final GuiGraphicsExtractor g, String name, final int x, final int y,
            final int room, final int color) {
        final int widest = Math.round(room / 0.80f);
        if (font.width(name) > widest) {
            name = font.plainSubstrByWidth(name, widest - font.width("…")) + "…";
        }
        text(g, Component.literal(name), x, y, room, color, false);
    }

    /**
     * While the amount slider is dragged, its shown value replaces amount so the preview follows
     * the drag.
     */
    private void drawExchange(final GuiGraphicsExtractor g) {
        final int many = amountSlider != null && amountSlider.live() ? amountSlider.shown() : amount;
        final int middle = PX + PW / 2;
        final boolean normal = result.equals(stake) && many == 1;
        g.fill(PX, CONTENT, PX + PW, CONTENT + 22, ACTIVE);
        frame(g, PX, CONTENT, PW, 22, GOLD);
        final Component tag = normal ? tr("payout_normal")
            : mode < 0 ? null : tr(mode == 1 ? "mode_profit_short" : "mode_total_short");
        drawPayoutLine(g, PX + 1, CONTENT + 2, PW - 2, stake, result, many, normal, tag,
            normal ? MUTED : GOLD, GOLD_HI, false);

        if (normal) {
            wrapped(g, tr("normal_payout", itemName(stake)), middle, 188, PW - 8, TEXT);
            return;
        }
        text(g, tr(mode < 0 ? "choose_mode" : "example"), middle, 188, PW,
            mode < 0 ? ORANGE : TEXT, true);
        if (mode >= 0) {
            // The example passes the amount itself for profit mode and twice the amount for total
            // mode.
            text(g, tr(mode == 1 ? "example_profit" : "example_total",
                mode == 1 ? many : many * 2), middle, 199, PW, MUTED, true);
        }
    }

    /**
     * The focused type is the last row that is either hovered or whose slider is live. Its
     * statistics line sits just below the last slider row.
     */
    private void drawTypes(final GuiGraphicsExtractor g, final int mx, final int my) {
        for (int i = 0; i < CasinoMachine.TYPES.size(); i++) {
            final String type = CasinoMachine.TYPES.get(i);
            final int y = CONTENT - 5 + i * TYPE_H;
            g.item(machineStack(type), PX, y);
            if (over(mx, my, PX, y, PW, TYPE_H) || typeSliders.containsKey(type) && typeSliders.get(type).live()) {
                focusType = type;
            }
        }

        final Slider bar = typeSliders.get(focusType);
        if (bar == null) {
            return;
        }
        final int value = bar.shown();
        final int y = CONTENT - 5 + CasinoMachine.TYPES.size() * TYPE_H + 2;
        // A type counts as following only when not being dragged and having no own value;
        // following bias types are evaluated at 0.
        final boolean follows = !bar.live() && current(focusType) == FOLLOW;
        final Component game = CasinoMachine.typeName(focusType);
        if (focusType.equals("baccarat")) {
            text(g, Component.translatable("gui.roulettecasino.baccarat.odds_info"),
                PX + PW / 2, y, PW, TEXT, true);
        } else if (CasinoMachine.usesBias(focusType)) {
            final int bias = follows ? 0 : value;
            final double back = estimatedReturn(focusType, bias);
            text(g, tr("stats_" + focusType, about(estimatedWins(focusType, bias)), about(back)), PX + PW / 2,
                y, PW, back > 1 ? ORANGE : GREEN, true);
            if (over(mx, my, PX, y - 1, PW, 10)) {
                hoveredHelp = tr(estimateHelp(focusType));
            }
        } else {
            final double expected = expectedReturn(focusType, value, follows);
            text(g, tr("stats_type", game, percent(expected * 100.0)), PX + PW / 2, y, PW,
                expected > 1 ? ORANGE : GREEN, true);
            if (over(mx, my, PX, y - 1, PW, 10)) {
                hoveredHelp = expected > 1 ? tr("creates_items") : tr("return_help");
            }
        }
    }

    /**
     * follows requires both the machine and the casino to follow, so the natural return is used
     * only then. Bias types show dealer/player labels along the bar and estimates, except
     * baccarat, which shows an odds notice.
     */
    private void drawChance(final GuiGraphicsExtractor g) {
        final int value = machineSlider == null ? machineValue() : machineSlider.shown();
        final boolean live = machineSlider != null && machineSlider.live();
        final boolean follows = !live && current("machine") == FOLLOW
            && casinoValue() == FOLLOW;
        final int middle = PX + PW / 2;
        if (biased()) {
            final int barMiddle = BAR_X - 127;
            text(g, tr("favour_dealer"), BAR_X - 228, 109, 70, MUTED, false);
            text(g, tr("bias_normal"), barMiddle, 109, 70, MUTED, true);
            text(g, tr("favour_player"), BAR_X - 26, 109, 70, MUTED, CasinoText.Align.RIGHT);
            final int bias = follows ? 0 : value;
            if (view.type().equals("baccarat")) {
                wrapped(g, Component.translatable("gui.roulettecasino.baccarat.odds_info"), middle,
                    148, PW - 8, TEXT);
                return;
            }
            final double back = estimatedReturn(view.type(), bias);
            text(g, tr("bias_wins", about(estimatedWins(view.type(), bias)),
                about(estimatedWins(view.type(), 0))), middle, 148, PW, TEXT, true);
            text(g, tr("bias_return", about(back)), middle, 161, PW, back > 1 ? ORANGE : GREEN, true);
            text(g, back > 1 ? tr("creates_items") : tr("blackjack_rules"), middle, 174, PW,
                back > 1 ? ORANGE : MUTED, true);
            hoverHelp(PX, 147, PW, 36, tr(estimateHelp(view.type())));
            return;
        }
        final double expected = expectedReturn(view.type(), value, follows);
        text(g, tr("natural", percent(normalChance(view.type()))), middle, 148, PW, MUTED, true);
        text(g, tr("return", percent(expected * 100.0)), middle, 161, PW, expected > 1 ? ORANGE : GREEN, true);
        if (expected > 1) {
            text(g, tr("creates_items"), middle, 174, PW, ORANGE, true);
        }
        hoverHelp(PX, 160, PW, 24, tr("return_help"));
        if (view.type().equals("roulette")) {
            wrapped(g, tr("roulette_green"), middle, 190, PW - 8, MUTED);
        }
        if (view.type().equals("derby") || view.type().equals("duck_derby")) {
            wrapped(g, tr("derby_group"), middle, 190, PW - 8, MUTED);
        }
    }

    /**
     * Uses the layout-space mouse position stored by extractRenderState.
     */
    private void hoverHelp(final int x, final int y, final int w, final int h, final Component text) {
        if (over(mouseX, mouseY, x, y, w, h)) {
            hoveredHelp = text;
        }
    }

    private void drawName(final GuiGraphicsExtractor g) {
        text(g, tr("name"), PX, 86, PW, TEXT, false);
        text(g, tr("name_limit", nameDraft.length()), PX + PW, 146, PW,
            MUTED, CasinoText.Align.RIGHT);
        wrapped(g, tr("name_help"), PX + PW / 2, 164, PW - 8, MUTED);
    }

    /**
     * Checks in order a payout row, a grid item, the casino button, then a machine row; returns
     * null when nothing is under the mouse.
     */
    private List<FormattedCharSequence> tooltip(final int x, final int y) {
        final PayoutRow payout = payoutAt(x, y);
        if (payout != null) {
            return payoutTooltip(payout);
        }
        final Entry hovered = entryAt(x, y);
        if (hovered != null) {
            final List<FormattedCharSequence> lines = new ArrayList<>();
            for (final Component line : Screen.getTooltipFromItem(minecraft, hovered.stack())) {
                lines.add(line.getVisualOrderText());
            }
            if (picking) {
                return lines;
            }
            final boolean bet = accepts(hovered);
            if (world()) {
                lines.add(Component.translatable(HAND + (bet ? "bettable" : "not_bettable"))
                    .withStyle(bet ? ChatFormatting.GOLD : ChatFormatting.GRAY).getVisualOrderText());
                lines.add(Component.translatable(HAND + (bet ? "click_remove" : "click_add"))
                    .withStyle(ChatFormatting.YELLOW).getVisualOrderText());
            } else {
                lines.add(tr(bet ? "bet_here" : "not_bet_here")
                    .withStyle(bet ? ChatFormatting.GOLD : ChatFormatting.GRAY).getVisualOrderText());
                lines.add((ownBet(hovered.id()) ? tr("own").withColor(8636124)
                    : tr("like_casino").withStyle(ChatFormatting.GRAY)).getVisualOrderText());
                lines.add(tr("click_machine_bet").withStyle(ChatFormatting.YELLOW).getVisualOrderText());
            }
            return lines;
        }
        if (over(x, y, LIST_X, 40, LIST_W, 20)) {
            return font.split(tr("everything_subtitle"), 220);
        }

        final CasinoSettings.Listed line = lineAt(x, y);
        if (line == null) {
            return null;
        }
        final List<FormattedCharSequence> lines = new ArrayList<>();
        lines.add(name(line).copy().withStyle(ChatFormatting.GOLD).getVisualOrderText());
        final MutableComponent where = CasinoMachine.typeName(line.type()).copy()
            .append(" · " + position(line.position()));
        final Component dimension = dimensionName(line.dimension());
        if (dimension != null) {
            where.append(" · ").append(dimension);
        }
        lines.add(where.withStyle(ChatFormatting.GRAY).getVisualOrderText());
        final List<Component> own = new ArrayList<>();
        // Lists each own setting of the machine. The "follows casino" line appears only when it
        // has none.
        if (line.bets() + line.notBets() > 0) {
            own.add(tr("own_bets", line.bets() + line.notBets()));
        }
        if (line.only()) {
            own.add(tr("only"));
        }
        if (line.exchanges() > 0) {
            own.add(tr("own_exchanges", line.exchanges()));
        }
        if (line.chance() >= 0) {
            own.add(tr("chance_value", pct(line.chance())));
        }
        if (line.bias() != FOLLOW) {
            own.add(tr("type_slider", CasinoMachine.typeName(line.type()), biasShort(line.bias())));
        }
        if (own.isEmpty()) {
            lines.add(tr("follows_casino").withStyle(ChatFormatting.GRAY).getVisualOrderText());
        }
        for (final Component part : own) {
            lines.add(part.copy().withColor(8636124).getVisualOrderText());
        }
        if (!shows(line)) {
            lines.add(tr("click_to_open").withStyle(ChatFormatting.YELLOW).getVisualOrderText());
        }
        return lines;
    }

    /**
     * The width 232 equals PAY_W - 2, the same row width drawPayouts uses.
     */
    private PayoutRow payoutAt(final int x, final int y) {
        if (!rulesVisible() || !over(x, y, GRID_X - 8, GRID_Y, 232, PAY_ROWS * CELL)) {
            return null;
        }
        final int index = ruleScroll + (y - GRID_Y) / CELL;
        return index < payouts.size() ? payouts.get(index) : null;
    }

    private List<FormattedCharSequence> payoutTooltip(final PayoutRow row) {
        final List<FormattedCharSequence> lines = new ArrayList<>();
        lines.add(itemName(row.stake()).copy().withStyle(ChatFormatting.GOLD).getVisualOrderText());
        final CasinoExchange.Rule rule = row.rule();
        lines.addAll(font.split(row.normal() ? tr("normal_payout", itemName(row.stake()))
            : tr("rule", itemName(row.stake()), rule.count(), itemName(rule.item()))
                .append(" · ").append(tr(rule.profit() ? "profit" : "total")), 230));
        if (machine() && row.own() != null) {
            lines.addAll(font.split((row.normal() && row.casino() != null ? tr("disabled_rule_help") : tr("own"))
                .withColor(8636124), 230));
        } else if (machine() && row.casino() != null) {
            lines.addAll(font.split(tr("inherited_rule").withStyle(ChatFormatting.GRAY), 230));
        }
        if (!row.bettable()) {
            lines.addAll(font.split(tr("not_bet_payout").withStyle(ChatFormatting.GRAY), 230));
        }
        lines.add(tr("edit_rule").withStyle(ChatFormatting.YELLOW).getVisualOrderText());
        return lines;
    }

    @Override
    public Component getNarrationMessage() {
        return title.copy().append(" · ").append(subtitle());
    }

    /**
     * Builds a slider's label from its shown value and whether it is being moved.
     */
    @FunctionalInterface
    private interface Label {
        Component of(int value, boolean live);
    }

    private record Entry(ItemStack stack, String id, String name) {}

    /**
     * own overrides casino in rule(). bettable is false for rows added only because a rule exists
     * for a stake that is not bettable here.
     */
    private record PayoutRow(String stake, CasinoExchange.Rule own, CasinoExchange.Rule casino,
            boolean bettable) {
        CasinoExchange.Rule rule() {
            return own != null ? own : casino;
        }

        boolean normal() {
            return rule() == null || CasinoSettingsScreen.off(rule());
        }

        boolean changed() {
            return own != null || !normal();
        }
    }

    private record Help(int x, int y, int w, int h, Supplier<Component> text) {}

    /**
     * A sent value and the tick after which it is no longer shown.
     */
    private record Pending(int value, int until) {}

    private void text(final GuiGraphicsExtractor g, final Component text, final int x, final int y,
            final int room, final int color, final boolean center) {
        text(g, text, x, y, room, color, center ? CasinoText.Align.CENTER : CasinoText.Align.LEFT);
    }

    private void text(final GuiGraphicsExtractor g, final Component text, final int x, final int y,
            final int room, final int color, final CasinoText.Align align) {
        CasinoText.fitted(g, font, text, x, y, room, color, true, align);
    }

    /**
     * Centres each wrapped line on x and steps down 11 units per line.
     */
    private void wrapped(final GuiGraphicsExtractor g, final Component message, final int x, final int y,
            final int room, final int color) {
        int at = y;
        for (final FormattedCharSequence line : font.split(message, room)) {
            g.text(font, line, x - font.width(line) / 2, at, color, true);
            at += 11;
        }
    }

    /**
     * Draws a 1-unit border along the inside edges of the rectangle.
     */
    private static void frame(final GuiGraphicsExtractor g, final int x, final int y,
            final int w, final int h, final int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * button and option differ only in the last flag: options draw a checkbox before their label.
     */
    private Button button(final int x, final int y, final int w, final int h,
            final Supplier<Component> label, final BooleanSupplier chosen, final BooleanSupplier enabled,
            final Runnable action) {
        return addRenderableWidget(new SettingsButton(x, y, w, h, label, chosen, enabled, action, false));
    }

    private Button option(final int x, final int y, final int w, final int h,
            final Supplier<Component> label, final BooleanSupplier chosen, final BooleanSupplier enabled,
            final Runnable action) {
        return addRenderableWidget(new SettingsButton(x, y, w, h, label, chosen, enabled, action, true));
    }

    private Slider slider(final Slider bar) {
        sliders.add(bar);
        return addRenderableWidget(bar);
    }

    private void number(final NumberBox box) {
        numbers.add(box);
        addRenderableWidget(box);
    }

    private void help(final int x, final int y, final int w, final int h, final Supplier<Component> text) {
        help.add(new Help(x, y, w, h, text));
    }

    /**
     * Returns the label colour that matches the drawn state: muted when disabled, highlighted when
     * chosen or hovered.
     */
    private static int drawButton(final GuiGraphicsExtractor g, final int x, final int y, final int w,
            final int h, final boolean enabled, final boolean chosen, final boolean hot) {
        if (!enabled) {
            g.fill(x, y, x + w, y + h, OFF_FELT);
            frame(g, x, y, w, h, OFF_FRAME);
            return OFF_TEXT;
        }
        g.fill(x, y, x + w, y + h, chosen ? CHOSEN : hot ? BUTTON_HOT : BUTTON);
        g.fill(x + 1, y + 1, x + w - 1, y + 2, chosen ? CHOSEN_SHINE : BUTTON_SHINE);
        g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, BUTTON_SHADE);
        frame(g, x, y, w, h, chosen || hot ? GOLD_HI : GOLD);
        return chosen || hot ? GOLD_HI : BUTTON_TEXT;
    }

    /**
     * A button whose label, chosen state and enabled state are re-read from suppliers, so it
     * updates without a rebuild.
     */
    private class SettingsButton extends Button {
        private final Supplier<Component> label;
        private final BooleanSupplier chosen;
        private final BooleanSupplier enabled;
        private final boolean option;

        SettingsButton(final int x, final int y, final int w, final int h,
                final Supplier<Component> label, final BooleanSupplier chosen,
                final BooleanSupplier enabled, final Runnable action, final boolean option) {
            super(x, y, w, h, label.get(), b -> action.run(), DEFAULT_NARRATION);
            this.label = label;
            this.chosen = chosen;
            this.enabled = enabled;
            this.option = option;
            active = enabled.getAsBoolean();
        }

        /**
         * Re-evaluates enabled on every check, so a click is refused as soon as its condition
         * turns false.
         */
        @Override
        public boolean isActive() {
            active = enabled.getAsBoolean();
            return visible && active;
        }

        @Override
        protected void extractContents(final GuiGraphicsExtractor g, final int mouseX, final int mouseY,
                final float partialTick) {
            // Refreshes the message each frame so narration matches the changing label.
            setMessage(label.get());
            final int x = getX();
            final int y = getY();
            final int w = getWidth();
            final int h = getHeight();
            final boolean enabled = isActive();
            final boolean on = enabled && chosen.getAsBoolean();
            final int color = CasinoSettingsScreen.drawButton(g, x, y, w, h, enabled, on, enabled && isHoveredOrFocused());
            if (!option) {
                face(g, x, y, w, h, color);
                return;
            }
            // A 9-unit checkbox, centred vertically, drawn with a check pattern when the option is
            // on.
            final int bx = x + 4;
            final int by = y + (h - 9) / 2;
            g.fill(bx, by, bx + 9, by + 9, -15783391);
            CasinoSettingsScreen.frame(g, bx, by, 9, 9, color);
            if (on) {
                CasinoSettingsScreen.pixels(g, new String[] {
                    "......#",
                    ".....##",
                    "#...##.",
                    "##.##..",
                    ".###...",
                    "..#....",
                }, bx + 1, by + 2, GOLD_HI, false);
            }
            // The label is shifted 6 units right to clear the checkbox.
            CasinoSettingsScreen.this.text(g, label.get(), x + 6 + w / 2, y + (h - 8) / 2, w - 20, color, true);
        }

        void face(final GuiGraphicsExtractor g, final int x, final int y, final int w, final int h,
                final int color) {
            CasinoSettingsScreen.this.text(g, label.get(), x + w / 2, y + (h - 8) / 2, w - 6, color, true);
        }
    }

    /**
     * A small button that draws a pixel icon instead of text; it is never shown as chosen.
     */
    private final class ResetButton extends SettingsButton {
        private ResetButton(final int x, final int y, final int w, final int h,
                final BooleanSupplier enabled, final Runnable action) {
            super(x, y, w, h, () -> tr("normal_again"), NEVER, enabled, action, false);
        }

        @Override
        void face(final GuiGraphicsExtractor g, final int x, final int y, final int w, final int h,
                final int color) {
            final String[] icon = {
                "..###.#",
                ".#...##",
                "#...###",
                "#......",
                "#.....#",
                ".#...#.",
                "..###..",
            };
            CasinoSettingsScreen.pixels(g, icon, x + (w - 7) / 2, y + (h - 7) / 2, color, true);
        }
    }

    /**
     * The shadow pass draws each '#' one unit down-right in a quarter-bright colour. Masking with
     * 0xfcfcfc before shifting keeps channels from bleeding, so white 0xffffff becomes 0xff3f3f3f.
     * Without shadow only the colour pass runs.
     */
    private static void pixels(final GuiGraphicsExtractor g, final String[] icon, final int left,
            final int top, final int color, final boolean shadow) {
        final int dark = 0xff000000 | ((color & 0xfcfcfc) >> 2);
        for (int pass = shadow ? 0 : 1; pass < 2; pass++) {
            for (int row = 0; row < icon.length; row++) {
                for (int col = 0; col < icon[row].length(); col++) {
                    if (icon[row].charAt(col) != '#') {
                        continue;
                    }
                    final int x = left + col + (pass == 0 ? 1 : 0);
                    final int y = top + row + (pass == 0 ? 1 : 0);
                    g.fill(x, y, x + 1, y + 1, pass == 0 ? dark : color);
                }
            }
        }
    }

    /**
     * A value slider with a 3-unit margin at each end. Mouse changes commit on release. Keyboard
     * changes commit 8 ticks after the last key press, or on flush.
     */
    private final class Slider extends AbstractWidget {
        private final int min;
        private final int max;
        private final boolean centred;
        private final IntSupplier value;
        private final Label label;
        private final IntConsumer commit;
        private int moved;
        private int keyUntil = -1;
        private boolean held;

        Slider(final int x, final int y, final int w, final int h, final int min, final int max,
                final boolean centred, final IntSupplier value, final Label label,
                final IntConsumer commit) {
            super(x, y, w, h, Component.empty());
            this.min = min;
            this.max = max;
            this.centred = centred;
            this.value = value;
            this.label = label;
            this.commit = commit;
        }

        /**
         * While live, shown() returns the local value instead of the model's.
         */
        boolean live() {
            return held || keyUntil >= 0;
        }

        int shown() {
            return live() ? moved : Mth.clamp(value.getAsInt(), min, max);
        }

        /**
         * Commits a keyboard change once its delay has passed.
         */
        void tick() {
            if (keyUntil >= 0 && CasinoSettingsScreen.this.age >= keyUntil) {
                flush();
            }
        }

        /** Commits a deferred keyboard change right away. */
        void flush() {
            if (keyUntil < 0) {
                return;
            }
            keyUntil = -1;
            commit.accept(moved);
        }

        /**
         * Maps the mouse to a value across width - 6: with width 204 and range 0 to 100, x =
         * getX() + 3 + 99 gives 50.
         */
        private int at(final double mouseX) {
            final float share = (float) ((mouseX - getX() - 3.0) / (getWidth() - 6));
            return Mth.clamp(min + Math.round(share * (max - min)), min, max);
        }

        /**
         * The inverse of at(): value 50 on a 204-wide bar lands 3 + 99 units from the left.
         */
        private int knob(final int v) {
            return getX() + 3 + Math.round((float) ((getWidth() - 6) * (v - min)) / (max - min));
        }

        /**
         * A click cancels a deferred keyboard change and takes the clicked value.
         */
        @Override
        public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
            held = true;
            keyUntil = -1;
            moved = at(event.x());
        }

        @Override
        protected void onDrag(final MouseButtonEvent event, final double dx, final double dy) {
            if (held) {
                moved = at(event.x());
            }
        }

        /**
         * Releases that did not start on this slider are ignored.
         */
        @Override
        public void onRelease(final MouseButtonEvent event) {
            if (!held) {
                return;
            }
            held = false;
            commit.accept(moved);
        }

        /**
         * Arrow keys step by 1, or 10 with shift, clamped to the range. Each press pushes the
         * commit deadline back.
         */
        @Override
        public boolean keyPressed(final KeyEvent event) {
            if (active && (event.isLeft() || event.isRight())) {
                moved = Mth.clamp(shown() + (event.isLeft() ? -1 : 1) * (event.hasShiftDown() ? 10 : 1),
                    min, max);
                keyUntil = CasinoSettingsScreen.this.age + 8;
                return true;
            }
            return false;
        }

        @Override
        protected void extractWidgetRenderState(final GuiGraphicsExtractor g, final int mouseX,
                final int mouseY, final float partialTick) {
            final int x = getX();
            final int y = getY();
            final int w = getWidth();
            final int h = getHeight();
            final int v = shown();
            final int k = knob(v);
            final boolean hot = active && (isHoveredOrFocused() || held);
            g.fill(x, y, x + w, y + h, DARK);
            // Centred bars fill from the zero point toward the knob; others fill from the left
            // edge.
            final int origin = centred ? knob(0) : x + 1;
            g.fill(Math.min(origin, k), y + 1, Math.max(origin, k), y + h - 1, ACTIVE);
            if (centred) {
                g.fill(origin, y + 1, origin + 1, y + h - 1, GOLD_DARK);
            }
            CasinoSettingsScreen.frame(g, x, y, w, h, hot ? GOLD : GOLD_DARK);
            g.fill(k - 2, y + 1, k + 2, y + h - 1, hot ? GOLD_HI : GOLD);
            CasinoSettingsScreen.this.text(g, label.of(v, live()), x + w / 2, y + (h - 8) / 2, w - 10,
                hot ? GOLD_HI : TEXT, true);
        }

        @Override
        protected void updateWidgetNarration(final NarrationElementOutput output) {
            output.add(NarratedElementType.TITLE, label.of(shown(), live()));
        }
    }

    /**
     * An unbordered EditBox drawn inside its own dark, framed box.
     */
    private class Field extends EditBox {
        private final int ox;
        private final int oy;
        private final int ow;
        private final int oh;

        Field(final int x, final int y, final int w, final int h, final Component hint) {
            // The text area is inset 4 units and vertically centred at 9 units tall within the
            // outer box.
            super(CasinoSettingsScreen.this.font, x + 4, y + (h - 8) / 2, w - 8, 9, hint);
            ox = x;
            oy = y;
            ow = w;
            oh = h;
            setBordered(false);
            setTextColor(TEXT);
            setHint(hint.copy().withColor(9612184));
        }

        /**
         * Hit-tests the whole outer box so clicks on the padding still reach the field.
         */
        @Override
        public boolean isMouseOver(final double x, final double y) {
            return visible && CasinoSettingsScreen.over(x, y, ox, oy, ow, oh);
        }

        @Override
        public void extractWidgetRenderState(final GuiGraphicsExtractor g, final int mouseX,
                final int mouseY, final float partialTick) {
            g.fill(ox, oy, ox + ow, oy + oh, DARK);
            CasinoSettingsScreen.frame(g, ox, oy, ow, oh, isFocused() ? GOLD : GOLD_DARK);
            super.extractWidgetRenderState(g, mouseX, mouseY, partialTick);
        }
    }

    /**
     * A numeric field that commits 30 ticks after typing stops, on Enter or on focus loss. It
     * shows FOLLOW as empty when empty is true.
     */
    private final class NumberBox extends Field {
        private final int min;
        private final int max;
        private final boolean empty;
        private final IntSupplier model;
        private final Supplier<Component> hint;
        private final IntConsumer commit;
        private int typedUntil = -1;
        private boolean syncing;

        NumberBox(final int x, final int y, final int w, final int h, final int min, final int max,
                final boolean empty, final IntSupplier model, final Supplier<Component> hint,
                final IntConsumer commit) {
            super(x, y, w, h, Component.empty());
            this.min = min;
            this.max = max;
            this.empty = empty;
            this.model = model;
            this.hint = hint;
            this.commit = commit;

            setMaxLength(4);
            setCentered(true);
            // Changes made by sync do not start the typing timer.
            setResponder(text -> {
                if (!syncing) {
                    typedUntil = CasinoSettingsScreen.this.age + 30;
                }
            });
            sync(true);
        }

        /**
         * Accepts digits only, plus '-' when negative values are allowed.
         */
        @Override
        public boolean charTyped(final CharacterEvent event) {
            final int c = event.codepoint();
            return (Character.isDigit(c) || c == '-' && min < 0) && super.charTyped(event);
        }

        @Override
        public boolean keyPressed(final KeyEvent event) {
            if (event.isConfirmation()) {
                flush();
                typedUntil = -1;
                return true;
            }
            return super.keyPressed(event);
        }

        /**
         * Leaving the field commits the typed value and then shows the model's value again.
         */
        @Override
        public void setFocused(final boolean focused) {
            final boolean was = isFocused();
            super.setFocused(focused);
            if (was && !focused) {
                flush();
                sync(false);
            }
        }

        /**
         * The hint is refreshed each tick because it can depend on changing values. An idle,
         * unfocused field follows the model.
         */
        void tick() {
            setHint(hint.get().copy().withColor(9612184));
            if (typedUntil >= 0 && CasinoSettingsScreen.this.age >= typedUntil) {
                flush();
            }
            if (!isFocused() && typedUntil < 0) {
                sync(false);
            }
        }

        /** Applies a pending number immediately, without relying on a later frame. */
        void flush() {
            // Runs only after typing or while focused. "150" with a maximum of 100 commits 100. An
            // unparsable text such as "-" commits nothing. A value equal to the model is not sent
            // again.
            if (typedUntil < 0 && !isFocused()) {
                return;
            }
            typedUntil = -1;
            final String text = getValue().strip();
            final int now = model.getAsInt();
            if (text.isEmpty()) {
                // An empty field means FOLLOW only when allowed; otherwise it changes nothing.
                if (empty && now != FOLLOW) {
                    commit.accept(FOLLOW);
                }
                return;
            }
            try {
                final int typed = Mth.clamp(Integer.parseInt(text), min, max);
                if (typed != now) {
                    commit.accept(typed);
                }
            } catch (final NumberFormatException ignored) {
            }
        }

        /**
         * Skips setValue when the text already matches, so the cursor is not reset on every tick.
         */
        private void sync(final boolean force) {
            final int now = model.getAsInt();
            final String text = now == FOLLOW ? "" : Integer.toString(now);
            if (!force && text.equals(getValue())) {
                return;
            }
            syncing = true;
            setValue(text);
            syncing = false;
        }
    }
}
