/*
 * Holds the values drawn for one slot machine: which way it faces, each reel's rotation and speed,
 * lever position, lamp and bulb brightness, each slot's stake icon and count, and the result
 * shown.
 */
package fr.ixravio.casino;

import java.util.Arrays;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** Render state of a slot machine. */
public final class SlotMachineRenderState extends CasinoNamedRenderState {
    public Direction facing = Direction.SOUTH;
    public final double[] turn = new double[SlotMachineGame.REELS];
    public final double[] speed = new double[SlotMachineGame.REELS];
    public float drumBrightness = 1.0F;
    public double lever = SlotMachineSpin.LEVER_REST;
    public float lamp = 1.0F;
    public final float[] bulbs = new float[SlotMachineSpin.BULBS];
    public float panelVisibility;
    /**
     * items, iconSprites, counts and blockIcons are parallel arrays indexed by slot, all sized by
     * the same slot count.
     */
    public final ItemStackRenderState[] items = new ItemStackRenderState[SlotMachineBlockEntity.SLOTS];
    public final TextureAtlasSprite[] iconSprites = new TextureAtlasSprite[SlotMachineBlockEntity.SLOTS];
    public final int[] counts = new int[SlotMachineBlockEntity.SLOTS];
    public final boolean[] blockIcons = new boolean[SlotMachineBlockEntity.SLOTS];
    public boolean resultShown;
    public final int[] symbols = new int[SlotMachineGame.REELS];
    public int multiplier;
    public SlotMachineGame.Kind kind = SlotMachineGame.Kind.NONE;

    public SlotMachineRenderState() {
        // Each slot gets its own Stake holder up front, so no entry in items is ever null.
        for (int i = 0; i < this.items.length; i++) this.items[i] = new CasinoBetIcons.Stake();
        // Bulbs start fully lit, the same as the lamp's default of 1.
        Arrays.fill(this.bulbs, 1.0F);
    }
}
