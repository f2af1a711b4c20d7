package fr.ixravio.casino;

import java.util.Arrays;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** Render state of a fortune wheel. */
public final class FortuneWheelRenderState extends CasinoNamedRenderState {
    public Direction facing = Direction.SOUTH;
    /** Disc angle in segments (16 per turn) and its speed, which picks the blur frames. */
    public double turn;
    public double speed;
    /** Pennant swing in degrees. */
    public double flapper;
    /** Flash brightness of the disc. */
    public float brightness = 1.0F;
    /** The 16 rim bulbs, read by the same index as FortuneWheelRenderGeometry.BULBS. */
    public final float[] bulbs = new float[FortuneWheelSpin.BULBS];
    public boolean resultShown;
    public int quarters;
    public FortuneWheelGame.Kind kind = FortuneWheelGame.Kind.NONE;
    public float panelVisibility;
    /**
     * Three entries each, one per bet slot. items, iconSprites, counts and blockIcons are read by
     * the same index.
     */
    public final ItemStackRenderState[] items = new ItemStackRenderState[FortuneWheelBlockEntity.SLOTS];
    public final TextureAtlasSprite[] iconSprites = new TextureAtlasSprite[FortuneWheelBlockEntity.SLOTS];
    public final int[] counts = new int[FortuneWheelBlockEntity.SLOTS];
    public final boolean[] blockIcons = new boolean[FortuneWheelBlockEntity.SLOTS];

    public FortuneWheelRenderState() {
        // Filled up front so no items entry is ever null.
        for (int i = 0; i < items.length; i++) items[i] = new CasinoBetIcons.Stake();
        Arrays.fill(bulbs, 1.0F);
    }
}
