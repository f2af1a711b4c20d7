// Stand-in for Fabric's net.fabricmc.api.ModInitializer: the "main" entrypoint.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
