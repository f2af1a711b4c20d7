// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher: one renderer per block entity type, made on first use.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

public class BlockEntityRenderDispatcher {
    private final BlockEntityRendererProvider.Context context;
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers = new HashMap<>();

    public BlockEntityRenderDispatcher(Font font, ItemModelResolver itemModels) {
        this.context = new BlockEntityRendererProvider.Context(itemModels, font);
    }

    // Null when no renderer is registered for the block entity's type.
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity, S extends BlockEntityRenderState> BlockEntityRenderer<E, S> getRenderer(E blockEntity) {
        BlockEntityType<?> type = blockEntity.getType();
        if (!renderers.containsKey(type)) {
            BlockEntityRendererProvider<?, ?> provider = BlockEntityRenderers.PROVIDERS.get(type);
            renderers.put(type, provider == null ? null : provider.create(context));
        }
        return (BlockEntityRenderer<E, S>) renderers.get(type);
    }

    // One frame of one block entity, as the level renderer does it: extract a fresh state, then submit it at the block.
    public <E extends BlockEntity> boolean submit(E blockEntity, float partialTick, Vec3 cameraPos, PoseStack pose,
            SubmitNodeCollector collector, CameraRenderState camera) {
        BlockEntityRenderer<E, BlockEntityRenderState> renderer = getRenderer(blockEntity);
        if (renderer == null) return false;
        BlockEntityRenderState state = renderer.createRenderState();
        renderer.extractRenderState(blockEntity, state, partialTick, cameraPos, null);
        pose.pushPose();
        pose.translate(state.blockPos.getX() - cameraPos.x, state.blockPos.getY() - cameraPos.y, state.blockPos.getZ() - cameraPos.z);
        renderer.submit(state, pose, collector, camera);
        pose.popPose();
        return true;
    }
}
