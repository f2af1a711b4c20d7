/*
 * Holds the per-frame values for drawing a poker table: its facing, the dealer model, the timing
 * and group-progress values, the stake icons and the hand and result numbers. The constructor
 * fills each stake item slot so that renderers always find an object there.
 */
package fr.ixravio.casino;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public final class PokerTableRenderState extends CasinoNamedRenderState {
    /**
     * Length of the four parallel stake arrays; stakeKinds tells how many slots are in use.
     */
    public static final int STAKES = 3;

    public Direction facing = Direction.SOUTH;
    public final BlackjackDealerModel.State dealer = new BlackjackDealerModel.State();
    public EasyNpcDealerRenderer.Prepared easyNpcDealer;
    public int dealerLight;
    public PokerTableState view;
    public double now;
    public float panelVisibility;
    public int groupCount;
    public int groupSeconds;
    public float groupProgress;
    public String owner = "";
    public final ItemStackRenderState[] stakeItems = new ItemStackRenderState[STAKES];
    public final TextureAtlasSprite[] stakeSprites = new TextureAtlasSprite[STAKES];
    public final int[] stakeCounts = new int[STAKES];
    public final boolean[] stakeBlocks = new boolean[STAKES];
    public int stakeKinds;
    /**
     * Both hand values start at -1.
     */
    public int playerHand = -1;
    public int dealerHand = -1;
    public boolean dealerQualifies;
    public int result;

    public PokerTableRenderState() {
        // Every slot gets a CasinoBetIcons.Stake, so stakeItems never holds null.
        for (int i = 0; i < STAKES; i++) stakeItems[i] = new CasinoBetIcons.Stake();
    }
}
