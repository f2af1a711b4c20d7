// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: one renderer per entity type, made on first use.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    private final EntityRendererProvider.Context context = new EntityRendererProvider.Context();
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();

    // Types without a registered provider get a renderer that draws nothing.
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        return (EntityRenderer<? super T, ?>) renderers.computeIfAbsent(entity.getType(), type -> {
            EntityRendererProvider<?> provider = EntityRenderers.PROVIDERS.get(type);
            return provider == null ? new NoopRenderer<>(context) : provider.create(context);
        });
    }
}
