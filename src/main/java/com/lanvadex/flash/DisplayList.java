package com.lanvadex.flash;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.Point2D;
import java.awt.image.DataBuffer;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.util.Arrays;
import java.util.Collection;

/**
 * The frame buffer and the scanline fill that draws the placed objects into it.
 */
final class DisplayList {
	/** 8-bit palette indices, or null while drawing 32-bit. */
	byte JZ62[];
	/** 32-bit RGB, or null while drawing 8-bit. */
	int JZ63[];
	/** The scanline being filled. */
	int JZ73;
	int width;
	int height;

	/** The fixed palette: 3 bits of red, 3 of green and 2 of blue. */
	private static final int palette[] = new int[256];

	static {
		for (int i = 0; i < 256; i++) {
			palette[i] = 0xff000000 | (i >> 5) * 255 / 7 << 16 | (i >> 2 & 7) * 255 / 7 << 8 | (i & 3) * 85;
		}
	}

	/** One object on the stage. */
	static final class Placement {
		Object character;
		Matrix matrix;
		ColorTransform colorTransform;
	}

	int JZ342(byte index) {
		return palette[index & 0xff];
	}

	int JZ343(int argb) {
		return ((argb >> 16 & 0xff) * 7 + 127) / 255 << 5 | ((argb >> 8 & 0xff) * 7 + 127) / 255 << 2
			| ((argb & 0xff) * 3 + 127) / 255;
	}

	/**
	 * Clears the buffer to the background and draws the objects, lowest depth first; stage maps
	 * twips to the buffer's pixels.
	 */
	void draw(Collection<Placement> objects, int background, Matrix stage, int width, int height, boolean bytes, boolean smooth) {
		this.width = width;
		this.height = height;
		if (bytes ? JZ62 == null || JZ62.length != width * height : JZ63 == null || JZ63.length != width * height) {
			JZ62 = bytes ? new byte[width * height] : null;
			JZ63 = bytes ? null : new int[width * height];
		}
		if (bytes) {
			Arrays.fill(JZ62, (byte)JZ343(background));
		}
		else {
			Arrays.fill(JZ63, background);
		}
		for (Placement object : objects) {
			if (object.character instanceof Shape) {
				Matrix toScreen = new Matrix(stage);
				toScreen.concatenate(object.matrix);
				((Shape)object.character).draw(this, toScreen, object.colorTransform, smooth);
			}
		}
	}

	/**
	 * Fills, even-odd, the pixels whose centres lie inside the edges: n values of x0, y0, x1, y1.
	 */
	void fillPolygon(double edges[], int n, RColor col) {
		double crossings[] = new double[n / 4];
		for (JZ73 = 0; JZ73 < height; JZ73++) {
			double y = JZ73 + 0.5;
			int count = 0;
			for (int i = 0; i < n; i += 4) {
				if ((edges[i + 1] <= y) != (edges[i + 3] <= y)) {
					crossings[count++] = edges[i] + (y - edges[i + 1]) * (edges[i + 2] - edges[i]) / (edges[i + 3] - edges[i + 1]);
				}
			}
			Arrays.sort(crossings, 0, count);
			for (int i = 1; i < count; i += 2) {
				int left = Math.max(0, (int)Math.ceil(crossings[i - 1] - 0.5));
				int right = Math.min(width, (int)Math.ceil(crossings[i] - 0.5));
				if (left < right) {
					fillSpan(left, right, col);
				}
			}
		}
	}

	private void fillSpan(int left, int right, RColor col) {
		int line = JZ73 * width;
		if (col.JZ3 >= 0x40) {
			col.bitmap.fillSpan(line, left, right, col);
			return;
		}
		Point2D.Double point = new Point2D.Double();
		for (int x = left; x < right; x++) {
			int color = col.drawnColor;
			if (col.JZ3 != 0) {
				point.setLocation(x + 0.5, JZ73 + 0.5);
				col.JZ11.transform(point, point);
				double position = col.JZ3 == 0x10 ? (point.x + 16384) / 128 : Math.hypot(point.x, point.y) / 64;
				color = col.JZ10[(int)Math.max(0, Math.min(255, position))];
			}
			if (JZ62 != null) {
				JZ62[line + x] = (byte)(col.JZ3 == 0 ? col.drawnIndex : JZ343(color));
			}
			else {
				JZ63[line + x] = color;
			}
		}
	}

	Image image() {
		MemoryImageSource source = JZ62 != null
			? new MemoryImageSource(width, height, new IndexColorModel(8, 256, palette, 0, false, -1, DataBuffer.TYPE_BYTE), JZ62, 0, width)
			: new MemoryImageSource(width, height, new DirectColorModel(24, 0xff0000, 0xff00, 0xff), JZ63, 0, width);
		return Toolkit.getDefaultToolkit().createImage(source);
	}
}
