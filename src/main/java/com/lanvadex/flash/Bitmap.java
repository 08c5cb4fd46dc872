/*
 * Holds a raster image as 8-bit indices (`bytePixels`, mapped through `displayList.JZ342`) or
 * 32-bit ARGB (`intPixels`). It is filled either directly by the array constructors or by an AWT
 * `ImageProducer` through the `ImageConsumer` callbacks, which the constructor blocks on until
 * `imageComplete` notifies it. `fillSpan` draws one destination scanline from this image. It maps
 * the first screen pixel through `col.JZ11`, then either clamps to the edges or wraps the 16.16
 * source coordinates. It splits the span into runs at most 256 long that never cross a source
 * edge, and emits them raw, via the `JZ13` transform, or as `JZ343` palette bytes.
 */
package com.lanvadex.flash;

import java.awt.Image;
import java.awt.Point;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.util.Hashtable;

final class Bitmap implements ImageConsumer {
	int width;
	int height;
	int depth;
	byte bytePixels[];
	int intPixels[];
	ColorModel colorModel;
	DisplayList displayList;
	private boolean loaded;
	private boolean pending;
	private int status;
	private ImageProducer producer;

	/**
	 * Indexed `[x eighth][y eighth][corner]`, with corners 0 top-left, 1 top-right, 2 bottom-left,
	 * 3 bottom-right. Each set of four sums to 8.
	 */
	private static int[][][] bilinearWeights;

	static {
		bilinearWeights = new int[8][8][4];
		initWeights();
	}

	/**
	 * Shared per-run buffer. Its length also caps the run length in `fillSpan`, so no run exceeds
	 * 256 pixels.
	 */
	private static int[] scratch = new int[256];

	/**
	 * Set by `fillSpan` to the pixels left, then lowered by `advanceToEdge` so a run stops before
	 * leaving the source image.
	 */
	private int runLength;

	/**
	 * `producer` is stored before `startProduction` so that `imageComplete` can unregister this
	 * consumer even when production finishes synchronously inside that call.
	 */
	Bitmap(ImageProducer producer, DisplayList displayList) {
		this.producer = producer;
		this.displayList = displayList;
		producer.startProduction(this);
		waitForImage();
	}

	Bitmap(Image image, DisplayList displayList) {
		this(image.getSource(), displayList);
		image.flush();
	}

	Bitmap(int pixels[], int width, int height, DisplayList displayList) {
		this.intPixels = pixels;
		this.width = width;
		this.height = height;
		this.displayList = displayList;
		depth = 32;
	}

	Bitmap(byte pixels[], int width, int height, DisplayList displayList) {
		this.bytePixels = pixels;
		this.width = width;
		this.height = height;
		this.displayList = displayList;
		depth = 8;
	}

	synchronized void waitForImage() {
		pending = true;
		try {
			// If the producer already finished inside `startProduction`, `imageComplete` has
			// nulled `producer`, so this loop exits at once instead of waiting forever.
			while (pending && producer != null) {
				wait();
			}
		}
		catch (InterruptedException e) {
			bytePixels = null;
			intPixels = null;
			width = height = 0;
			loaded = false;
		}
		finally {
			pending = false;
			producer = null;
			// Only a fully loaded static image gets its alpha forced opaque. A single frame, an
			// abort or an interrupt leaves the pixels as delivered.
			if (loaded && intPixels != null) {
				for (int i = width * height; i > 0;) {
					intPixels[--i] |= 0xff000000;
				}
			}
		}
	}

	public synchronized void imageComplete(int status) {
		// `SINGLEFRAMEDONE` and errors also release the waiter, but leave `loaded` false. Status
		// flags accumulate by OR across calls.
		loaded = status == ImageConsumer.STATICIMAGEDONE;
		pending = false;
		switch (status) {
		case ImageConsumer.IMAGEABORTED:
			this.status |= ImageObserver.ABORT;
			break;
		case ImageConsumer.SINGLEFRAMEDONE:
			this.status |= ImageObserver.FRAMEBITS;
			break;
		case ImageConsumer.STATICIMAGEDONE:
			this.status |= ImageObserver.ALLBITS;
			break;
		default:
			this.status |= ImageObserver.ERROR | ImageObserver.ABORT;
			break;
		}
		if (producer != null) {
			producer.removeConsumer(this);
		}
		producer = null;
		notify();
	}

	public void setColorModel(ColorModel model) {
		colorModel = model;
	}

	public void setDimensions(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setHints(int hintflags) {
	}

	/**
	 * The bytes index the producer's model, not the display palette, so they are kept as ARGB.
	 */
	public void setPixels(int x, int y, int w, int h, ColorModel model, byte pixels[], int off, int scansize) {
		// Lazily sized from `setDimensions`, which must arrive first. The pixels are stored
		// row-major with stride `width`.
		if (intPixels == null) {
			intPixels = new int[width * height];
			depth = 32;
		}

		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				intPixels[width * (y + row) + x + col] = model.getRGB(pixels[off + row * scansize + col] & 0xff);
			}
		}
	}

	public void setPixels(int x, int y, int w, int h, ColorModel model, int pixels[], int off, int scansize) {
		if (intPixels == null) {
			intPixels = new int[width * height];
			depth = 32;
		}

		for (int row = 0; row < h; row++) {
			// Copies `w` ints per source row, stepping the source by `scansize` and the
			// destination by `width`.
			System.arraycopy(pixels, off + row * scansize, intPixels, width * (y + row) + x, w);
		}
	}

	public void setProperties(Hashtable properties) {
	}

	/**
	 * Builds 1/8-step bilinear weights scaled from 64 down to 8. Rounding can break the total, so
	 * the largest weight absorbs the difference. For example, i=j=2 gives 36,12,12,4, which round
	 * to 5,2,2,1 (sum 10), so weight 0 becomes 3.
	 */
	private static void initWeights() {
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				bilinearWeights[i][j][0] = (8 - i) * (8 - j);
				bilinearWeights[i][j][1] = i * (8 - j);
				bilinearWeights[i][j][2] = (8 - i) * j;
				bilinearWeights[i][j][3] = i * j;

				int maxi = 0;
				int sum = 0;
				for (int k = 0; k <= 3; k++) {
					bilinearWeights[i][j][k] = (bilinearWeights[i][j][k] + 4) / 8;
					sum += bilinearWeights[i][j][k];
					if (bilinearWeights[i][j][k] > bilinearWeights[i][j][maxi]) {
						maxi = k;
					}
				}
				bilinearWeights[i][j][maxi] += (8 - sum);
			}
		}
	}

	/**
	 * Floor-modulo into [0, width). For example, fixedX=-5 and width=4 gives quotient -1,
	 * remainder -1 < 0, so the quotient becomes -2 and the result is -5+8=3. `fillSpan` passes
	 * 16.16 widths here.
	 */
	static int wrapX(int fixedX, int width) {
		int integralX = fixedX / width;
		if (fixedX % width < 0) {
			integralX--;
		}
		return (fixedX - integralX * width);
	}

	static int wrapY(int fixedY, int height) {
		int integralY = fixedY / height;
		if (fixedY % height < 0) {
			integralY--;
		}
		return (fixedY - integralY * height);
	}

	/**
	 * Folds z back into range in the direction of travel only, then caps `runLength` at the number
	 * of steps before z crosses the far edge. A step of 0 leaves both untouched.
	 */
	private int advanceToEdge(int z, int dzdx, int widthOrHeight) {
		if (dzdx > 0) {
			while (z >= widthOrHeight) {
				z -= widthOrHeight;
			}
			// Ceiling of the distance to the edge over the step. For example, W=100, z=30, step 25
			// gives 94/25=3 samples (30, 55, 80).
			int run = (widthOrHeight - z + dzdx - 1) / dzdx;
			if (runLength > run) {
				runLength = run;
			}
		}
		else if (dzdx < 0) {
			while (z < 0) {
				z += widthOrHeight;
			}
			// Floor of z over the step, plus one. For example, z=30, step -25 gives 55/25=2
			// samples (30, 5).
			int run = (z - dzdx) / -dzdx;
			if (runLength > run) {
				runLength = run;
			}
		}
		return z;
	}

	/**
	 * Out-of-range coordinates are clamped to the nearest edge pixel. For example, x=-3 reads
	 * column 0.
	 */
	int getPixel(int x, int y) {
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		if (y >= height) {
			y = height - 1;
		}
		if (x >= width) {
			x = width - 1;
		}
		int start = y * width;
		if (depth == 8) {
			return displayList.JZ342(bytePixels[start + x]);
		}
		return intPixels[start + x];
	}

	/**
	 * Scratch copy of one weight set, adjusted per call for edges.
	 */
	private int cornerWeights[] = new int[4];

	/**
	 * Takes 16.16 coordinates. The top three fraction bits select the weight set; for example,
	 * x=0x28000 gives column 2 and eighth 4. Past an edge, the outside column's or row's weight
	 * moves onto the inside one and the base index is pinned. The 2x2 read then stays in bounds
	 * when the image is at least 2 pixels in each direction.
	 */
	int getBilinearPixel(int x, int y) {
		int sx = x >> 16;
		int sy = y >> 16;

		int i = (x & 0x0000ffff) >> 13;
		int j = (y & 0x0000ffff) >> 13;

		cornerWeights[0] = bilinearWeights[i][j][0];
		cornerWeights[1] = bilinearWeights[i][j][1];
		cornerWeights[2] = bilinearWeights[i][j][2];
		cornerWeights[3] = bilinearWeights[i][j][3];

		if (sx < 0) {
			sx = 0;
			cornerWeights[0] += cornerWeights[1];
			cornerWeights[1] = 0;
			cornerWeights[2] += cornerWeights[3];
			cornerWeights[3] = 0;
		}
		else if (sx >= width - 1) {
			sx = width - 2;
			cornerWeights[1] += cornerWeights[0];
			cornerWeights[0] = 0;
			cornerWeights[3] += cornerWeights[2];
			cornerWeights[2] = 0;
		}

		if (sy < 0) {
			sy = 0;
			cornerWeights[0] += cornerWeights[2];
			cornerWeights[2] = 0;
			cornerWeights[1] += cornerWeights[3];
			cornerWeights[3] = 0;
		}
		else if (sy >= height - 1) {
			sy = height - 2;
			cornerWeights[2] += cornerWeights[0];
			cornerWeights[0] = 0;
			cornerWeights[3] += cornerWeights[1];
			cornerWeights[1] = 0;
		}

		long weightedSum = 0;
		int row = sy * width;

		if (depth != 8) {
			int offset = row + sx;
			int color = intPixels[offset];
			// Spreads the channels into separate bit fields: red at bit 21, green at bit 10, and
			// blue halved at bit 0. Four products with weights totalling 8 then sum without
			// carrying into each other.
			weightedSum += (long)(((color & 0xff0000) << 5) | ((color & 0x00ff00) << 2) | ((color & 0x0000ff) >>> 1))
				* cornerWeights[0];
			color = intPixels[offset + 1];
			weightedSum += (long)(((color & 0xff0000) << 5) | ((color & 0x00ff00) << 2) | ((color & 0x0000ff) >>> 1))
				* cornerWeights[1];
			offset += width;
			color = intPixels[offset];
			weightedSum += (long)(((color & 0xff0000) << 5) | ((color & 0x00ff00) << 2) | ((color & 0x0000ff) >>> 1))
				* cornerWeights[2];
			color = intPixels[offset + 1];
			weightedSum += (long)(((color & 0xff0000) << 5) | ((color & 0x00ff00) << 2) | ((color & 0x0000ff) >>> 1))
				* cornerWeights[3];
		}

		int sum = (int)weightedSum;
		// Each shift plus mask takes a channel field divided by 8, undoing the weight total. Blue
		// uses 4 because it was already halved. Alpha is not carried.
		return ((sum >>> 8) & 0x00ff0000) | ((sum >>> 5) & 0x0000ff00) | ((sum >>> 2) & 0x000000ff);
	}

	/**
	 * Reads `intPixels`, so it needs the 32-bit form, and advances `pt` past the run as a side
	 * effect.
	 */
	void fillByteRow(RColor col, Point pt, int nPixels, byte[] dstData, int orig_dst) {
		if (col.JZ18 == 0) {
			int start = (pt.y >> 16) * width;
			// A step within 256 of 1.0 (16.16) is copied as exactly one pixel per step. Over a run
			// of at most 256, as `fillSpan` passes, the drift stays under 256*255/65536, which is
			// less than one pixel.
			if (Math.abs(col.JZ17 - 0x00010000) < 256) {
				int src = start + (pt.x >> 16);
				pt.x += (nPixels * col.JZ17);
				for (int dst = orig_dst; nPixels-- > 0;) {
					dstData[dst++] = (byte)displayList.JZ343(intPixels[src++]);
				}
			}
			else {
				int dst = orig_dst;
				for (int i = nPixels; i-- > 0; pt.x += col.JZ17) {
					dstData[dst++] = (byte)displayList.JZ343(intPixels[start + (pt.x >> 16)]);
				}
			}
		}
		else {
			for (int dst = orig_dst; nPixels-- > 0; pt.x += col.JZ17, pt.y += col.JZ18) {
				dstData[dst++] = (byte)displayList.JZ343(intPixels[(pt.y >> 16) * width + (pt.x >> 16)]);
			}
		}
	}

	void fillIntRow(RColor col, Point pt, int nPixels, int[] dstData, int orig_dst) {
		if (col.JZ18 == 0) {
			int start = (pt.y >> 16) * width;
			if (Math.abs(col.JZ17 - 0x00010000) < 256) {
				int src = start + (pt.x >> 16);
				pt.x += (nPixels * col.JZ17);
				for (int dst = orig_dst; nPixels-- > 0;) {
					dstData[dst++] = intPixels[src++];
				}
			}
			else {
				int dst = orig_dst;
				for (int i = nPixels; i-- > 0; pt.x += col.JZ17) {
					dstData[dst++] = intPixels[start + (pt.x >> 16)];
				}
			}
		}
		else {
			for (int dst = orig_dst; nPixels-- > 0; pt.x += col.JZ17, pt.y += col.JZ18) {
				dstData[dst++] = intPixels[(pt.y >> 16) * width + (pt.x >> 16)];
			}
		}
	}

	/**
	 * Always writes from index 0 of `dstData` and, like the fill methods, moves `pt` to the end of
	 * the run.
	 */
	private void sampleRow(RColor col, Point pt, int nPixels, int[] dstData) {
		int dst = 0;
		if (col.JZ18 == 0) {
			int start = (pt.y >> 16) * width;
			for (int i = nPixels; i-- > 0; pt.x += col.JZ17) {
				dstData[dst++] = intPixels[start + (pt.x >> 16)];
			}
		}
		else {
			for (int i = nPixels; i-- > 0; pt.x += col.JZ17, pt.y += col.JZ18) {
				dstData[dst++] = intPixels[(pt.y >> 16) * width + (pt.x >> 16)];
			}
		}
	}

	void fillSpan(int line, int left, int right, RColor col) {
		Point pt = new Point(0, 0);

		byte[] pbytes = displayList.JZ62;
		int[] pints = displayList.JZ63;

		pt.x = left << 16;
		pt.y = displayList.JZ73 << 16;
		// Maps the span's first screen point in place into 16.16 image coordinates.
		col.JZ11.JZ384(pt, pt);

		// now map the screen starting point back into the image
		int mapWidth = width << 16;
		int mapHeight = height << 16;
		// When `JZ3` is 0x41, edge pixels are clamped rather than tiled. Pixels whose sample falls
		// outside are drawn one at a time from both ends of the span, leaving an in-range middle.
		if (col.JZ3 == 0x41) {
			int wrapright = width;
			int wrapbottom = height;
			// Bilinear sampling also reads the next column and row, so the in-range area shrinks
			// by one.
			if (col.JZ15) {
				wrapright--;
				wrapbottom--;
			}
			Point end = new Point(0, 0);
			end.x = pt.x + col.JZ17 * (right - left);
			end.y = pt.y + col.JZ18 * (right - left);
			int color;
			while (((pt.x >> 16) < 0 || (pt.y >> 16) < 0 || (pt.x >> 16) >= wrapright || (pt.y >> 16) >= wrapbottom)
				&& left < right) {
				color = col.JZ15 ? getBilinearPixel(pt.x, pt.y) : getPixel(pt.x >> 16, pt.y >> 16);
				pt.x += col.JZ17;
				pt.y += col.JZ18;
				if (col.JZ13 != null) {
					color = col.JZ13.transformPixel(color);
				}
				if (pbytes != null) {
					pbytes[line + left] = (byte)displayList.JZ343(color);
				}
				else {
					pints[line + left] = color;
				}
				left++;
			}
			// `end` starts at the sample position for index `right` and walks back one step per
			// trimmed pixel.
			while (((end.x >> 16) < 0 || (end.y >> 16) < 0 || (end.x >> 16) >= wrapright || (end.y >> 16) >= wrapbottom)
				&& left < right) {
				color = col.JZ15 ? getBilinearPixel(end.x, end.y) : getPixel(end.x >> 16, end.y >> 16);
				right--;
				if (col.JZ13 != null) {
					color = col.JZ13.transformPixel(color);
				}
				if (pbytes != null) {
					pbytes[line + right] = (byte)displayList.JZ343(color);
				}
				else {
					pints[line + right] = color;
				}
				end.x -= col.JZ17;
				end.y -= col.JZ18;
			}
		}
		else {
			// Tiling mode: start from the wrapped position so `advanceToEdge` only has to fold
			// coordinates as they cross edges.
			pt.x = wrapX(pt.x, mapWidth);
			pt.y = wrapY(pt.y, mapHeight);
		}
		// `JZ16` copies source pixels straight into the destination without the `JZ13` transform.
		if (col.JZ16) {
			while (left < right) {
				runLength = Math.min(right - left, scratch.length);
				pt.x = advanceToEdge(pt.x, col.JZ17, mapWidth);
				pt.y = advanceToEdge(pt.y, col.JZ18, mapHeight);
				if (pbytes != null) {
					fillByteRow(col, pt, runLength, pbytes, left + line);
				}
				else {
					fillIntRow(col, pt, runLength, pints, left + line);
				}
				left += runLength;
			}
			return;
		}
		// Otherwise each run is sampled into `scratch`, transformed as a whole, then stored as
		// palette bytes or ints.
		while (left < right) {
			runLength = Math.min(right - left, scratch.length);
			pt.x = advanceToEdge(pt.x, col.JZ17, mapWidth);
			pt.y = advanceToEdge(pt.y, col.JZ18, mapHeight);
			sampleRow(col, pt, runLength, scratch);
			if (col.JZ13 != null) {
				col.JZ13.transformRow(scratch, runLength);
			}
			if (pbytes != null) {
				for (int dst = left + line, src = 0, nPixels = runLength; nPixels > 0; nPixels--, dst++, src++) {
					pbytes[dst] = (byte)displayList.JZ343(scratch[src]);
				}
			}
			else {
				for (int dst = left + line, src = 0, nPixels = runLength; nPixels > 0; nPixels--, dst++, src++) {
					pints[dst] = scratch[src];
				}
			}
			left += runLength;
		}
	}

}
