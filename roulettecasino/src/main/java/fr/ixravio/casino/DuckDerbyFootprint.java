package fr.ixravio.casino;

import java.util.List;

/**
 * Emprise de la machine DERBY DES CANARDS, utilisee pour la collision
 * (DuckDerbyBlock.getShape). Axes en px (16 px/bloc), origine = coin du
 * gabarit 3x4 au sol.
 */
public final class DuckDerbyFootprint {
	private DuckDerbyFootprint() {}

	/** Boites de collision en px (x0,y0,z0,x1,y1,z1) sur tout le gabarit. */
	public static List<int[]> collisionBoxes() {
		// The template spans 48 x 64 px, which is 3 columns and 4 rows of 16 px, matching
		// DuckDerbyBlock.
		return List.of(
				new int[] { 3, 0, 3, 45, 10, 61 },
				new int[] { 0, 10, 0, 48, 14, 64 },
				new int[] { 0, 14, 0, 4, 31, 4 },
				new int[] { 44, 14, 0, 48, 31, 4 },
				new int[] { 4, 17, 1, 44, 31, 3 });
	}
}
