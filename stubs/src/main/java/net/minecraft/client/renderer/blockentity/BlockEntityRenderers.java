// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderers: the block entity renderer providers by type.
package net.minecraft.client.renderer.blockentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockEntityRenderers {
    static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> PROVIDERS = new ConcurrentHashMap<>();

    private BlockEntityRenderers() {}

    /** The block entity types with a registered renderer (host-internal). */
    public static java.util.Set<BlockEntityType<?>> registeredTypes() { return java.util.Set.copyOf(PROVIDERS.keySet()); }

    public static <T extends BlockEntity, S extends BlockEntityRenderState> void register(BlockEntityType<? extends T> type,
            BlockEntityRendererProvider<T, S> provider) {
        PROVIDERS.put(type, provider);
    }
}
