/*
 * Holds the fixed layouts for the sculptures: their size in blocks (width, height, depth) and
 * their boxes as `{minX, minY, minZ, maxX, maxY, maxZ}` in pixels, 16 to a block, measured from
 * the assembly origin.
 */
package fr.ixravio.casinodeco;

/** Box bounds of each sculpture layout, in pixels from the assembly origin. */
final class CasinoSculptureGeometry {
	record Layout(int width, int height, int depth, double[][] bounds) {}

	/**
	 * The top box ends at y 38, inside the 48 pixels of 3 blocks of height.
	 */
	static final Layout RED_DICE = new Layout(2, 3, 2, new double[][]{
			{6, 0, 6, 26, 20, 26},
			{4.62362, 20, 4.62362, 27.37638, 38, 27.37638},
	});

	/**
	 * The highest box reaches y 59.2, inside the 64 pixels of 4 blocks.
	 */
	static final Layout IVORY_DICE = new Layout(2, 4, 2, new double[][]{
			{6.5, 0, 6.5, 25.5, 19, 25.5},
			{3.62693, 18.70496, 5.74754, 28.37307, 42.29504, 26.25246},
			{4.62362, 41.2, 4.62362, 27.37638, 59.2, 27.37638},
	});

	/**
	 * The widest box ends at x 46.49, inside the 48 pixels of a 3-block width. With depth 1, every
	 * z stays under 16.
	 */
	static final Layout CARDS = new Layout(3, 3, 1, new double[][]{
			{9, 0, 2, 39, 1.3, 15},
			{10, 1.3, 3, 38, 3, 14},
			{1.508010, 1.668990, 4, 31.307590, 38.504120, 5.25},
			{4.508010, 3.668990, 5.75, 34.307590, 40.504120, 7},
			{14.5, 8, 7.5, 33.5, 40, 8.75},
			{16.692410, 2.668990, 9.25, 46.491990, 39.504120, 10.5},
			{14.5, 3, 11.25, 33.5, 35, 12.5},
	});

	static final Layout CHIPS = new Layout(3, 2, 2, new double[][]{
			{2, 0, 4, 24, 4, 26},
			{3, 4.020000, 3.400000, 25, 8.020000, 25.400000},
			{2.5, 8.040000, 4.200000, 24.5, 12.040000, 26.200000},
			{24, 0.030750, 13.533210, 47, 22.810720, 26.030440},
	});

	private CasinoSculptureGeometry() {}
}
