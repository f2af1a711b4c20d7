package fr.ixravio.casino;

/** The client start under NeoForge: the Dist.CLIENT @Mod class and its events, screens, renderers, payloads. */
class ClientStartNeoForgeTest extends ClientStartChecks {
    @Override String loader() { return "neoforge"; }
}
