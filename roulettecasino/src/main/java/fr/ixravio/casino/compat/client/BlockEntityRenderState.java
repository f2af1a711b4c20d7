package fr.ixravio.casino.compat.client;

/** Legacy block-entity render state shape. */
public class BlockEntityRenderState {
    /**
     * Packed light, read as two 16-bit halves by LightCoordsUtil.max.
     */
    public int lightCoords;
}
