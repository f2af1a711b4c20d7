package fr.ixravio.casino;

import java.util.Arrays;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** Render state of a plinko board. The arrays are final, so callers overwrite their entries. */
public final class PlinkoRenderState extends CasinoNamedRenderState {
    public Direction facing = Direction.SOUTH;
    /** One lamp per pin, in PlinkoGame's pin order. */
    public final float[] lamps = new float[PlinkoGame.PIN_COUNT];
    /** The 11 marquee bulbs. */
    public final float[] bulbs = new float[PlinkoLights.BULBS];
    /** Glow of each pocket. */
    public final float[] pockets = new float[PlinkoGame.POCKETS];
    /**
     * Visible balls as x, y pixel pairs: every ball of a drop plus one waiting in the chute.
     */
    public final float[] balls = new float[2 * (PlinkoGame.BALLS + 1)];
    public int ballCount;
    public float panelVisibility;
    /**
     * Three entries each, one per bet slot. items, iconSprites, counts, blockIcons and landed are
     * read by the same index.
     */
    public final ItemStackRenderState[] items = new ItemStackRenderState[PlinkoBlockEntity.SLOTS];
    public final TextureAtlasSprite[] iconSprites = new TextureAtlasSprite[PlinkoBlockEntity.SLOTS];
    public final int[] counts = new int[PlinkoBlockEntity.SLOTS];
    public final boolean[] blockIcons = new boolean[PlinkoBlockEntity.SLOTS];
    /** Quarters of the pocket each bet's ball landed in, -1 while it has not landed. */
    public final int[] landed = new int[PlinkoBlockEntity.SLOTS];
    public boolean resultShown;
    public int bestQuarters;
    public PlinkoGame.Kind kind = PlinkoGame.Kind.NONE;

    public PlinkoRenderState() {
        for (int i = 0; i < items.length; i++) items[i] = new CasinoBetIcons.Stake();
        Arrays.fill(landed, -1);
    }
}
