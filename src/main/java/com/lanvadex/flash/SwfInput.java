package com.lanvadex.flash;

/**
 * Reads the little-endian numbers and the bit fields of a SWF file. A whole-byte read drops the
 * bits left of the current byte, as the format's byte-aligned fields do.
 */
final class SwfInput {
	byte data[];
	int pos;
	private int bits;
	private int bitCount;

	SwfInput(byte data[], int pos) {
		this.data = data;
		this.pos = pos;
	}

	int u8() {
		bitCount = 0;
		return data[pos++] & 0xff;
	}

	int u16() {
		return u8() | u8() << 8;
	}

	int u32() {
		return u16() | u16() << 16;
	}

	int ub(int n) {
		int value = 0;
		while (n-- > 0) {
			if (bitCount == 0) {
				bits = data[pos++] & 0xff;
				bitCount = 8;
			}
			value = value << 1 | bits >> --bitCount & 1;
		}
		return value;
	}

	int sb(int n) {
		return n == 0 ? 0 : ub(n) << 32 - n >> 32 - n;
	}

	int rgb() {
		return 0xff000000 | u8() << 16 | u8() << 8 | u8();
	}

	/**
	 * Returns xmin, xmax, ymin and ymax.
	 */
	int[] rect() {
		bitCount = 0;
		int n = ub(5);
		return new int[] {sb(n), sb(n), sb(n), sb(n)};
	}

	Matrix matrix() {
		bitCount = 0;
		double a = 1, b = 0, c = 0, d = 1;
		if (ub(1) == 1) {
			int n = ub(5);
			a = sb(n) / 65536.0;
			d = sb(n) / 65536.0;
		}
		if (ub(1) == 1) {
			int n = ub(5);
			b = sb(n) / 65536.0;
			c = sb(n) / 65536.0;
		}
		int n = ub(5);
		return new Matrix(a, b, c, d, sb(n), sb(n));
	}

	/**
	 * Reads a CXFORM, or a CXFORMWITHALPHA whose alpha terms are read and ignored.
	 */
	ColorTransform colorTransform(boolean withAlpha, DisplayList displayList) {
		bitCount = 0;
		ColorTransform transform = new ColorTransform(displayList);
		boolean hasAdd = ub(1) == 1;
		boolean hasMul = ub(1) == 1;
		int n = ub(4);
		transform.redMul = transform.greenMul = transform.blueMul = 256;
		if (hasMul) {
			transform.redMul = sb(n);
			transform.greenMul = sb(n);
			transform.blueMul = sb(n);
			if (withAlpha) {
				sb(n);
			}
		}
		if (hasAdd) {
			transform.redAdd = sb(n);
			transform.greenAdd = sb(n);
			transform.blueAdd = sb(n);
		}
		transform.enabled = 1;
		transform.build();
		return transform;
	}
}
