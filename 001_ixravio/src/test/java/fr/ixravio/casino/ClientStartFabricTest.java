package fr.ixravio.casino;

/** The client start under Fabric: the "client" entrypoint, screens, renderers, payloads. */
class ClientStartFabricTest extends ClientStartChecks {
    @Override String loader() { return "fabric"; }
}
