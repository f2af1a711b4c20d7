// Stand-in for Minecraft's net.minecraft.resources.ResourceKey (a registry name plus an id): only the members the mod calls.
package net.minecraft.resources;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private static final Identifier ROOT = Identifier.fromNamespaceAndPath("minecraft", "root");
    private final Identifier registryName, identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) { this.registryName = registryName; this.identifier = identifier; }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        return new ResourceKey<>(registry.identifier, id);
    }

    /** The key naming a registry itself (used by Registries). */
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) { return new ResourceKey<>(ROOT, id); }

    public Identifier identifier() { return identifier; }
    /** Id of the registry this key belongs to. */
    public Identifier registry() { return registryName; }

    @Override public boolean equals(Object o) {
        return o instanceof ResourceKey<?> k && k.registryName.equals(registryName) && k.identifier.equals(identifier);
    }
    @Override public int hashCode() { return 31 * registryName.hashCode() + identifier.hashCode(); }
    @Override public String toString() { return "ResourceKey[" + registryName + " / " + identifier + "]"; }
}
