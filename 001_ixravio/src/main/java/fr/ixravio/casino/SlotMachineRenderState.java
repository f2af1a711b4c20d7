package fr.ixravio.casino;

import java.util.Arrays;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** Render state of a slot machine. */
public final class SlotMachineRenderState extends CasinoNamedRenderState {
    public Direction facing = Direction.SOUTH;
    /**
     * The arrays are final, so callers overwrite entries rather than replace the arrays.
     */
    public final double[] turn = new double[3];
    public final double[] speed = new double[3];
    public float drumBrightness = 1.0F;
    public double lever = -14.0D;
    public float lamp = 1.0F;
    public final float[] bulbs = new float[15];
    public float panelVisibility;
    public final ItemStackRenderState[] items = new ItemStackRenderState[1];
    public final TextureAtlasSprite[] iconSprites = new TextureAtlasSprite[1];
    public final int[] counts = new int[1];
    public final boolean[] blockIcons = new boolean[1];
    public boolean resultShown;
    public final int[] symbols = new int[3];
    public int multiplier;
    public SlotMachineGame.Kind kind = SlotMachineGame.Kind.NONE;

    public SlotMachineRenderState() {
        // Filled up front so no items entry is ever null.
        for (int i = 0; i < this.items.length; i++) this.items[i] = new CasinoBetIcons.Stake();
        // Bulbs start at full brightness, the same 1.0 as lamp and drumBrightness.
        Arrays.fill(this.bulbs, 1.0F);
    }
}
