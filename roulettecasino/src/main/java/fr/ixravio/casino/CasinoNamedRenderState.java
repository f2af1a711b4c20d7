/*
 * Render state shared by named casino machine renderers, carrying the panel's block position, an
 * optional player head, and an optional floating label with its block-relative offset.
 */
package fr.ixravio.casino;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public abstract class CasinoNamedRenderState extends BlockEntityRenderState {
    public BlockPos panelPos = BlockPos.ZERO;
    public CasinoFloatingPanels.PlayerHead panelPlayer;
    public Component machineLabel;
    public double machineLabelX = 0.5D;
    public double machineLabelY = 3.3D;
    public double machineLabelZ = 0.5D;
}
