package fr.ixravio.casino;

import java.util.List;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Roulette bet-icon preview plus one cached row of labels and icons per
 * visible derby group. */
public final class RouletteBetRenderState extends CasinoNamedRenderState {
	/** Cached layout for the visible derby groups: how many rows are kept
	 * and how many icon items each row holds. */
	static final int GROUP_ROWS = 8;
	/**
	 * Each group row keeps at most this many icon items; groupItem indices must stay below
	 * GROUP_ROWS and GROUP_ITEMS.
	 */
	static final int GROUP_ITEMS = 3;

	public final ItemStackRenderState[][] groupItems =
			new ItemStackRenderState[GROUP_ROWS][GROUP_ITEMS];
	/** The player head for a group row, else null. */
	public final CasinoFloatingPanels.PlayerHead[] groupHeads =
			new CasinoFloatingPanels.PlayerHead[GROUP_ROWS];
	/** The block sprites for a group row's items, else null. */
	public final TextureAtlasSprite[][] groupSprites =
			new TextureAtlasSprite[GROUP_ROWS][GROUP_ITEMS];
	/**
	 * The nine bet icons are created up front in the constructor, unlike the group rows.
	 */
	public final ItemStackRenderState[] items =
			new ItemStackRenderState[9];
	public final TextureAtlasSprite[] iconSprites =
			new TextureAtlasSprite[9];
	/**
	 * Indexed in step with items, iconSprites and blockIcons.
	 */
	public final int[] counts = new int[9];
	public final boolean[] blockIcons = new boolean[9];
	public float visibility;
	public boolean group;
	public boolean enrolling;
	public int groupCount;
	public int groupSeconds;
	public int groupOutcome;
	public float groupProgress;
	/** Display order the panel rows follow this frame. */
	public List<DerbyLobby.Member> groupMembers = List.of();
	public double phase;
	public double track;
	public double ballPhase;
	public double ballHeight = 12.8;

	public RouletteBetRenderState() {
		for (int i = 0; i < this.items.length; i++) {
			this.items[i] = new CasinoBetIcons.Stake();
		}
	}

	/** Created lazily on first use, so unused group rows allocate nothing. */
	public ItemStackRenderState groupItem(final int row, final int item) {
		// Row or item out of range throws ArrayIndexOutOfBoundsException.
		if (this.groupItems[row][item] == null) {
			this.groupItems[row][item] = new CasinoBetIcons.Stake();
		}
		return this.groupItems[row][item];
	}
}
