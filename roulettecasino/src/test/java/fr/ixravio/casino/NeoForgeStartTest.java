/*
 * Starts the mod through the NeoForge launcher and checks that registering through RegisterEvent
 * gives the expected content. The platform must report NeoForge, and the dealer point of interest
 * and croupier profession must resolve to the mod's own objects. The block, block entity and menu
 * counts per namespace, and the functional blocks tab, must match fixed totals.
 */
package fr.ixravio.casino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import fr.ixravio.casino.platform.Services;

import host.launch.Launch;
import host.launch.Launcher;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.CreativeModeTabs;
import org.junit.jupiter.api.Test;

/** The mod started as NeoForge starts it: @Mod class on the mod bus, RegisterEvent, game events. */
class NeoForgeStartTest {
    @Test
    void registersTheSameContentThroughRegisterEvent() {
        Launch launch = Launcher.start("neoforge").tick(5);
        assertEquals("NeoForge", Services.PLATFORM.loaderName());
        assertSame(RouletteMod.DEALER_POI, BuiltInRegistries.POINT_OF_INTEREST_TYPE.getValue(RouletteMod.id("dealer_station")));
        assertSame(RouletteMod.CROUPIER, BuiltInRegistries.VILLAGER_PROFESSION.getValue(RouletteMod.CROUPIER_KEY.identifier()));
        // registered() maps each registry name to a count per namespace, so each of the three
        // namespaces below is read on its own.
        var counts = launch.registered();
        assertEquals(18, counts.get("block").get("roulettecasino"));
        assertEquals(115, counts.get("block").get("casinodeco"));
        assertEquals(1, counts.get("block").get("casinosound"));
        assertEquals(8, counts.get("block_entity_type").get("roulettecasino"));
        assertEquals(8, counts.get("menu").get("roulettecasino"));
        // The vanilla tabs were filled through BuildCreativeModeTabContentsEvent.
        assertEquals(55, launch.tabs.get(CreativeModeTabs.FUNCTIONAL_BLOCKS).size());
    }
}
