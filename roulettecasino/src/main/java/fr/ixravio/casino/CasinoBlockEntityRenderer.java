/*
 * Adds two things to the standard block-entity renderer: each casino renderer must report its own
 * render bounds, and state extraction also fills in machine names. Name data is added only when
 * the render state implements CasinoNamedRenderState.
 */
package fr.ixravio.casino;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Renderer base reporting its bounds and filling in machine names. */
public interface CasinoBlockEntityRenderer<T extends BlockEntity, S extends BlockEntityRenderState>
		extends BlockEntityRenderer<T, S> {
	AABB getRenderBoundingBox(T blockEntity);

	@Override
	default void extractRenderState(T blockEntity, S state, float partialTick, Vec3 cameraPos,
			ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
		// The inherited extraction runs first, so the name step works on a state that is already
		// filled in.
		BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTick,
				cameraPos, crumblingOverlay);
		if (state instanceof CasinoNamedRenderState named) {
			CasinoMachineNames.extract(blockEntity, named, cameraPos);
		}
	}
}
