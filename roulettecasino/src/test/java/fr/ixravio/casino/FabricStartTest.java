/*
 * Boots the mod through the Fabric launcher and runs five ticks. It checks that the registries
 * hold the mod's own objects, a block entity type for each of the eight machine ids, the croupier
 * profession, the dealer POI and the blocks of two companion mods. Calling IxraVio.init a second
 * time must not change what has been registered.
 */
package fr.ixravio.casino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import fr.ixravio.casino.platform.Services;
import fr.ixravio.casinodeco.CasinoDecoMod;
import fr.ixravio.casinosound.CasinoSoundMod;

import host.launch.Launch;
import host.launch.Launcher;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.Test;

/** The mod started as Fabric starts it: entrypoint, mixins, a server with a player, ticks. */
class FabricStartTest {
    @Test
    void startsAndRegistersItsContentOnce() {
        Launch launch = Launcher.start("fabric").tick(5);
        // The platform service reports Fabric, so the loader-specific implementation was picked.
        assertEquals("Fabric", Services.PLATFORM.loaderName());
        // assertSame requires the registered block to be the very instance in the static field,
        // not just an equal one.
        assertSame(RouletteMod.TABLE, BuiltInRegistries.BLOCK.getValue(RouletteMod.id("roulette_table")));
        assertSame(RouletteMod.TABLE_ITEM, BuiltInRegistries.ITEM.getValue(RouletteMod.id("roulette_table")));
        for (String machine : List.of("roulette_table", "blackjack_table", "poker_table", "baccarat_table",
                "duck_derby", "slot_machine", "fortune_wheel", "plinko"))
            assertNotNull(BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(RouletteMod.id(machine)), machine);
        assertSame(RouletteMod.CROUPIER, BuiltInRegistries.VILLAGER_PROFESSION.getValue(RouletteMod.CROUPIER_KEY.identifier()));
        // PoiTypesInvoker only works when the mixin was applied.
        assertSame(RouletteMod.DEALER_POI, BuiltInRegistries.POINT_OF_INTEREST_TYPE.getValue(RouletteMod.id("dealer_station")));
        assertSame(CasinoDecoMod.SOFA, BuiltInRegistries.BLOCK.getValue(CasinoDecoMod.id("casino_sofa")));
        assertSame(CasinoSoundMod.SPEAKER, BuiltInRegistries.BLOCK.getValue(CasinoSoundMod.id("casino_speaker")));

        // A snapshot of everything registered so far, compared after a repeat init to show nothing
        // is added twice.
        var before = launch.registered();
        IxraVio.init();
        assertEquals(before, launch.registered());
    }
}
