package fr.ixravio.casinosound;

import fr.ixravio.casino.neoforge.NeoForgeClientPlatform;

/** The synchronized music under NeoForge: its stream comes from the getStream hook. */
class CasinoMusicNeoForgeTest extends CasinoMusicChecks {
    @Override String loader() { return "neoforge"; }
    @Override Class<?> platform() { return NeoForgeClientPlatform.class; }
}
