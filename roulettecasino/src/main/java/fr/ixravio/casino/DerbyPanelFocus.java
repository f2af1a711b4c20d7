/*
 * Fades a panel by viewing angle and applies that opacity to an ARGB color's alpha.
 */
package fr.ixravio.casino;

public final class DerbyPanelFocus {
	private DerbyPanelFocus() {
	}

	public static int color(int argb, float opacity) {
		// Only the alpha byte is scaled, so alpha 200 at opacity .5 gives 100.
		return (argb & 0x00FFFFFF)
				| (Math.round((argb >>> 24) * Math.clamp(opacity, 0, 1)) << 24);
	}

	// Fades the panel with a smoothstep over the viewing angle outside its bounds
	public static float opacity(double x, double y, double depth, double halfWidth, double halfHeight) {
		if (depth <= 0) {
			return .25f;
		}
		double outside = Math.hypot(Math.max(0, Math.abs(x) - halfWidth),
				Math.max(0, Math.abs(y) - halfHeight));
		double angle = Math.toDegrees(Math.atan2(outside, depth));
		// Opacity stays 1 up to 5 degrees and reaches .25 at 28.
		double t = Math.clamp((angle - 5) / 23, 0, 1);
		return (float) (1 - .75 * t * t * (3 - 2 * t));
	}
}
