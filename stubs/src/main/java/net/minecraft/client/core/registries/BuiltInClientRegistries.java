// Stand-in for Minecraft's net.minecraft.client.core.registries.BuiltInClientRegistries: the client registries whose keys the mod compares.
package net.minecraft.client.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class BuiltInClientRegistries {
    public static final Registry<Object> MENU_SCREEN = create("menu_screen");
    public static final Registry<Object> BLOCK_ENTITY_RENDERER = create("block_entity_renderer");
    public static final Registry<Object> ENTITY_RENDERER = create("entity_renderer");

    private BuiltInClientRegistries() {}

    private static Registry<Object> create(String name) {
        return new Registry<>(ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", name)), null, null);
    }
}
