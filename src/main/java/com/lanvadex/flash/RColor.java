package com.lanvadex.flash;

import java.awt.geom.NoninvertibleTransformException;

/**
 * One fill or line style of a shape, and how it is drawn for the object being drawn.
 */
final class RColor {
	/** The fill style type: 0x00 solid, 0x10 linear, 0x12 radial, 0x40 tiled and 0x41 clipped bitmap. */
	int JZ3;
	/** The colour as the movie gives it. */
	int JZ8;
	/** The gradient's 256-colour ramp. */
	int JZ10[];
	/** From the screen to fill space. */
	Matrix JZ11;
	ColorTransform JZ13;
	/** Bilinear smoothing. */
	boolean JZ15;
	/** No colour transform: bitmap rows are copied straight. */
	boolean JZ16;
	/** The step in fill space, 16.16, for one pixel to the right on the screen. */
	int JZ17;
	int JZ18;

	Matrix fillMatrix;
	int gradientRatios[];
	int gradientColors[];
	Bitmap bitmap;
	/** A line style's width in twips. */
	int lineWidth;
	int drawnColor;
	int drawnIndex;

	void JZ328(DisplayList displayList, int argb) {
		drawnColor = argb;
		drawnIndex = displayList.JZ343(argb);
	}

	/**
	 * Sets up drawing for an object whose shape space maps to the screen by toScreen. Returns
	 * false when there is nothing to draw.
	 */
	boolean prepare(DisplayList displayList, Matrix toScreen, ColorTransform transform, boolean smooth) {
		JZ328(displayList, JZ8);
		JZ13 = transform;
		JZ16 = transform == null;
		JZ15 = smooth;
		if (transform != null) {
			transform.transformColor(this);
		}
		if (JZ3 == 0) {
			return true;
		}
		if (JZ3 >= 0x40 && bitmap == null) {
			return false;
		}
		JZ11 = new Matrix(toScreen);
		JZ11.concatenate(fillMatrix);
		try {
			JZ11.invert();
		}
		catch (NoninvertibleTransformException e) {
			return false;
		}
		JZ17 = (int)Math.round(JZ11.getScaleX() * 65536);
		JZ18 = (int)Math.round(JZ11.getShearY() * 65536);
		if (gradientRatios != null) {
			buildRamp();
			if (transform != null) {
				transform.transformPalette(this);
			}
		}
		return true;
	}

	private void buildRamp() {
		JZ10 = new int[256];
		int last = gradientRatios.length - 1;
		for (int i = 0; i < 256; i++) {
			int k = 0;
			while (k < last && gradientRatios[k + 1] <= i) {
				k++;
			}
			int from = gradientColors[k];
			int to = gradientColors[Math.min(k + 1, last)];
			int t = k == last || i <= gradientRatios[k] ? 0 : (i - gradientRatios[k]) * 256 / (gradientRatios[k + 1] - gradientRatios[k]);
			int color = 0xff000000;
			for (int shift = 0; shift < 24; shift += 8) {
				int a = from >> shift & 0xff;
				color |= a + ((to >> shift & 0xff) - a) * t / 256 << shift;
			}
			JZ10[i] = color;
		}
	}
}
