/*
 * Holds everything the blackjack table renderer draws for one frame. That covers facing, the
 * croupier's pose and light, the table view, panel and group timers, up to three stake kinds in
 * parallel arrays, and both totals. The baccarat flag marks the same board running punto banco.
 */
package fr.ixravio.casino;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** Render state for the blackjack table. */
public final class BlackjackTableRenderState extends CasinoNamedRenderState {
    /**
     * Fixes the length of all four parallel stake arrays.
     */
    public static final int STAKES = 3;

    public boolean baccarat;
    /** The direction the block faces, so everything can be drawn in its own frame. */
    public Direction facing = Direction.SOUTH;
    /** The croupier's pose for this frame. */
    public final BlackjackDealerModel.State dealer = new BlackjackDealerModel.State();
    /** Set when an Easy NPC dealer model replaces the built-in croupier. */
    public EasyNpcDealerRenderer.Prepared easyNpcDealer;

    //  --- Everything the panel is showing -----------------------------------

    /** The light falling on the croupier at the table position. */
    public int dealerLight;

    /** The table as it is right now. */
    public BlackjackTableState view;

    public double now;

    public float panelVisibility;
    public String owner = "";

    public int groupCount;
    public int groupSeconds;
    public float groupProgress;

    //  --- Everything the player has on the felt -----------------------------

    /** The stakes on the felt. */
    public final ItemStackRenderState[] stakeItems = new ItemStackRenderState[STAKES];
    /** The texture of each stake. */
    public final TextureAtlasSprite[] stakeSprites = new TextureAtlasSprite[STAKES];
    /**
     * Counts per stake, sharing its index with stakeItems, stakeSprites and stakeBlocks.
     */
    public final int[] stakeCounts = new int[STAKES];
    /** Whether each stake is a block rather than a flat coin. */
    public final boolean[] stakeBlocks = new boolean[STAKES];
    /** How many of {@link #stakeItems} are filled. */
    public int stakeKinds;

    /** -1 when there is no total to show. */
    public int playerTotal = -1;
    public int dealerTotal = -1;

    public int result;

    public BlackjackTableRenderState() {
        // Every slot gets a stake instance at construction, so the final array never starts with
        // nulls.
        for (int i = 0; i < STAKES; i++) this.stakeItems[i] = new CasinoBetIcons.Stake();
    }
}
