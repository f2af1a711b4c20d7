/*
 * Checks, on a Fabric launch, where the casino items sit in three vanilla creative tabs and in the
 * mod's own tab, by turning each tab's entries into registry id strings and comparing their order.
 * Fixed positions are checked at the start or end of a tab, and runs of neighbours are checked
 * through a helper that compares the ids right after an anchor id. The last check ties the own tab
 * to the building tab: the own tab's tail must equal the whole building-tab list.
 */
package fr.ixravio.casinodeco;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.ixravio.casino.RouletteMod;

import host.launch.Launch;
import host.launch.Launcher;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import org.junit.jupiter.api.Test;

/** The mod's own tab and the vanilla functional, ingredients and building tabs list their items in the code's order. */
class DecorCreativeTabTest {
    /**
     * Started when the class is initialised; the test reads the vanilla tabs' contents from its
     * tabs map.
     */
    private static final Launch LAUNCH = Launcher.start("fabric");

    private static List<String> ids(List<? extends ItemLike> items) {
        // Each entry is reduced to its item and then to its registry key, e.g. the roulette table
        // becomes "roulettecasino:roulette_table", so tabs compare as plain string lists in tab
        // order.
        return items.stream().map(item -> BuiltInRegistries.ITEM.getKey(item.asItem()).toString()).toList();
    }

    /** The ids following first in the list, as many as expected holds. */
    private static void follows(List<String> tab, String first, String... expected) {
        // An anchor that is not in the tab gives -1, so the compared window then starts at index
        // 0.
        int at = tab.indexOf(first);
        // Compares exactly expected.length ids after the anchor, e.g. an anchor at 5 with 3
        // expected compares indices 6 to 8; subList throws if the tab ends sooner, and the anchor
        // id is the failure message.
        assertEquals(List.of(expected), tab.subList(at + 1, at + 1 + expected.length), first);
    }

    @Test
    void tabsListTheirItemsInTheCodesOrder() {
        // The roulette table opens the functional tab; two runs follow, anchored on the 3x3 TV and
        // on the serving tray.
        List<String> functional = ids(LAUNCH.tabs.get(CreativeModeTabs.FUNCTIONAL_BLOCKS));
        assertEquals("roulettecasino:roulette_table", functional.get(0));
        // The casinodeco decor follows the 3x3 TV directly, so two namespaces interleave in one
        // run.
        follows(functional, "roulettecasino:casino_tv_3x3", "casinodeco:casino_sofa", "casinodeco:wood_coffee_table",
                "casinodeco:glass_coffee_table", "casinodeco:wood_table", "casinodeco:glass_table",
                "casinodeco:casino_chandelier", "casinodeco:velvet_rope_post", "casinodeco:walnut_bar");
        // After the serving tray come the emerald and sapphire chairs, stools and sofas, then the
        // signs, the marquees and the speaker from the sound namespace.
        follows(functional, "casinodeco:serving_tray", "roulettecasino:casino_chair_emerald",
                "roulettecasino:casino_chair_sapphire", "roulettecasino:casino_stool_emerald",
                "roulettecasino:casino_stool_sapphire", "casinodeco:casino_sofa_emerald", "casinodeco:casino_sofa_sapphire",
                "casinodeco:casino_sign", "casinodeco:small_casino_sign", "casinodeco:crown_marquee",
                "casinodeco:deco_marquee", "casinodeco:neon_marquee", "casinosound:casino_speaker");

        // Only the first two ingredient entries are pinned.
        assertEquals(List.of("roulettecasino:roulette_mechanism", "roulettecasino:croupier_badge"),
                ids(LAUNCH.tabs.get(CreativeModeTabs.INGREDIENTS)).subList(0, 2));

        // Each floor is followed by its stairs and slab; trims have none.
        List<String> building = ids(LAUNCH.tabs.get(CreativeModeTabs.BUILDING_BLOCKS));
        // The building tab opens with two floors, each followed by its own stairs and slab.
        assertEquals(List.of("casinodeco:ruby_trellis", "casinodeco:ruby_trellis_stairs", "casinodeco:ruby_trellis_slab",
                "casinodeco:ruby_stars", "casinodeco:ruby_stars_stairs", "casinodeco:ruby_stars_slab"), building.subList(0, 6));
        // The panelling comes right after the last floor's slab, so the trims follow every floor.
        follows(building, "casinodeco:gold_veined_black_marble_slab", "casinodeco:dark_oak_paneling",
                "casinodeco:gilded_dark_oak_paneling");
        // Checked from the end: size - 1 is the last index.
        assertEquals("casinodeco:gilded_poplar_paneling", building.get(building.size() - 1));

        // Built from the tab object itself, with stacks reduced to their items before taking ids.
        List<String> own = ids(RouletteMod.CASINO_TAB.buildContents().stream().map(ItemStack::getItem).toList());
        assertEquals("roulettecasino:casino_guide", own.get(0));
        follows(own, "casinosound:casino_speaker", "roulettecasino:casino_tv", "roulettecasino:casino_tv_large",
                "roulettecasino:casino_tv_3x3", "casinodeco:casino_sofa", "casinodeco:casino_sign",
                "casinodeco:small_casino_sign", "casinodeco:wood_coffee_table");
        // The bar and decor items come before the floors and walls, which end the tab.
        assertEquals(own.indexOf("casinodeco:casino_sofa_sapphire") + 1, own.indexOf("casinodeco:ruby_trellis"));
        // With n building ids, the own tab's last n ids must equal them in the same order.
        assertEquals(building, own.subList(own.size() - building.size(), own.size()));
    }
}
