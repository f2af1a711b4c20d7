// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderers: the entity renderer providers by entity type.
package net.minecraft.client.renderer.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRenderers {
    static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new ConcurrentHashMap<>();

    private EntityRenderers() {}

    /** The entity types with a registered renderer (host-internal). */
    public static java.util.Set<EntityType<?>> registeredTypes() { return java.util.Set.copyOf(PROVIDERS.keySet()); }

    public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) { PROVIDERS.put(type, provider); }
}
