/*
 * Applies a per-channel multiply-and-add colour transform, clamped to 0..255 and always producing
 * opaque alpha. It can act on whole pixel rows, single pixels, one colour (`JZ8`) or a palette
 * (`JZ10`) of an `RColor`. Rows and pixels go through 256-entry tables made by `build()`, which
 * must run after the fields are set. Until then they pass unchanged, as they do whenever `enabled`
 * is 0. Colours and palettes are computed directly.
 */
package com.lanvadex.flash;

final class ColorTransform {
	int enabled;
	/**
	 * Multipliers are in 1/256 units, so 256 keeps a channel unchanged. Adds are in channel units.
	 */
	int redMul;
	int redAdd;
	int greenMul;
	int greenAdd;
	int blueMul;
	int blueAdd;

	private byte greenTable[];
	private byte redTable[];
	private byte blueTable[];
	private DisplayList displayList;

	ColorTransform(DisplayList displayList) {
		this.displayList = displayList;
	}

	/**
	 * Walks an 8.8 fixed value from `add` upward by `mul` per input level and stores its integer
	 * part clamped. For example, mul=128 and add=16 give entry 100 = (4096+12800)>>8 = 66.
	 */
	private static void buildTable(int mul, int add, byte table[]) {
		int value = add << 8;
		for (int i = 256, j = 0; i-- != 0; value += mul) {
			// The upper half being zero means the integer part is 0..255. Otherwise, a positive
			// value clamps to 255 and a negative one to 0.
			if ((value & 0xffff0000) == 0x00000000) {
				table[j++] = (byte)(value >> 8);
			}
			else if (value > 0x00000000) {
				table[j++] = (byte)0xff;
			}
			else {
				table[j++] = (byte)0x00;
			}
		}
	}

	void build() {
		redTable = new byte[256];
		greenTable = new byte[256];
		blueTable = new byte[256];

		buildTable(redMul, redAdd, redTable);
		buildTable(greenMul, greenAdd, greenTable);
		buildTable(blueMul, blueAdd, blueTable);
	}

	void transformRow(int row[], int nPixels) {
		if (enabled == 0 || redTable == null) {
			return;
		}
		for (int i = 0; i < nPixels; i++) {
			int pix = row[i];
			row[i] = 0xff000000
				| ((redTable[(pix >> 16) & 0xff] & 0xff) << 16) | ((greenTable[(pix >> 8) & 0xff] & 0xff) << 8)
				| (blueTable[pix & 0xff] & 0xff);
		}
	}

	int transformPixel(int pix) {
		if (enabled == 0 || redTable == null) {
			return pix;
		}
		return 0xff000000
		| ((redTable[(pix >> 16) & 0xff] & 0xff) << 16) | ((greenTable[(pix >> 8) & 0xff] & 0xff) << 8)
		| (blueTable[pix & 0xff] & 0xff);
	}

	void transformColor(RColor col) {
		int RED, GREEN, BLUE;

		if (enabled == 0) {
			return;
		}
		int c = col.JZ8;

		int r = (((c >>> 16) & 0xff) * redMul >> 8) + redAdd;
		// The same clamp as in `buildTable`. For example, red 200 with mul 256 and add 100 gives
		// 300, which becomes 255.
		RED = (r & 0xff00) == 0 ? r : (r > 0) ? 0x00ff : 0x0000;
		int g = (((c >>> 8) & 0xff) * greenMul >> 8) + greenAdd;
		GREEN = (g & 0xff00) == 0 ? g : (g > 0) ? 0x00ff : 0x0000;
		int b = (((c >>> 0) & 0xff) * blueMul >> 8) + blueAdd;
		BLUE = (b & 0xff00) == 0 ? b : (b > 0) ? 0x00ff : 0x0000;

		c = 0xff000000 | (RED << 16) | (GREEN << 8) | BLUE;
		col.JZ328(displayList, c);
	}

	/**
	 * Overwrites the palette entries in place, and does nothing when the palette is null.
	 */
	void transformPalette(RColor col) {
		int RED, GREEN, BLUE;

		if (enabled == 0 || col.JZ10 == null) {
			return;
		}
		int colors[] = col.JZ10;

		for (int i = colors.length - 1; i >= 0; i--) {
			int c = colors[i];
			int r = (((c >>> 16) & 0xff) * redMul >> 8) + redAdd;
			int g = (((c >>> 8) & 0xff) * greenMul >> 8) + greenAdd;
			int b = (((c >>> 0) & 0xff) * blueMul >> 8) + blueAdd;

			RED = (r & 0xff00) == 0 ? (r << 16) : (r > 0) ? 0x00ff0000 : 0x00000000;
			GREEN = (g & 0xff00) == 0 ? (g << 8) : (g > 0) ? 0x0000ff00 : 0x00000000;
			BLUE = (b & 0xff00) == 0 ? (b << 0) : (b > 0) ? 0x000000ff : 0x00000000;

			c = 0xff000000 | RED | GREEN | BLUE;
			colors[i] = c;
		}
	}
}
