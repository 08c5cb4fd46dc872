/*
 * Builds SWF movies in memory for tests. The field writers (ub, u8, u16, color, matrix and the
 * rest) pack bits into the body buffer, most significant first, and tag(code) turns the body into
 * one tag. shape and outline share shapeCode, so color adds an alpha byte only inside code 32.
 * movie(compressed) must come last: it ends the tags with code 0, puts the frame rectangle, rate
 * and frame count in front of them, and deflates everything after the 8-byte signature when asked.
 */
package com.lanvadex.flash;

import java.io.ByteArrayOutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes small SWF movies for the tests: the fields of a tag's body, then tag(code) ends it.
 */
final class MovieBuilder {
	private final ByteArrayOutputStream tags = new ByteArrayOutputStream();
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private final int width, height, frameRate;
	/**
	 * bits holds at most 7 pending bits and bitCount counts them. frames counts code-1 tags.
	 * shapeCode is the code of the open shape, or 0 when none is open.
	 */
	private int bits, bitCount, frames, shapeCode;

	/** width and height in pixels. */
	MovieBuilder(int width, int height, int frameRate) {
		this.width = width;
		this.height = height;
		this.frameRate = frameRate;
	}

	MovieBuilder ub(int n, int value) {
		while (n-- > 0) {
			// Takes bits n-1 down to 0 of value, so ub(3, 5) appends 1, 0, 1. A negative value
			// keeps its two's-complement low bits, which gives signed fields.
			bits = bits << 1 | value >> n & 1;
			if (++bitCount == 8) {
				body.write(bits);
				bits = bitCount = 0;
			}
		}
		return this;
	}

	MovieBuilder u8(int value) {
		// Pads with zero bits up to a byte boundary: 5 bits when bitCount is 3, none when it is 0.
		return ub((8 - bitCount) % 8, 0).ub(8, value);
	}

	MovieBuilder u16(int value) {
		// Little-endian, so 0x1234 writes 0x34 and then 0x12.
		return u8(value & 0xff).u8(value >> 8 & 0xff);
	}

	MovieBuilder bytes(byte data[]) {
		ub((8 - bitCount) % 8, 0);
		body.writeBytes(data);
		return this;
	}

	/** RGB, with an opaque alpha inside DefineShape3. */
	MovieBuilder color(int rgb) {
		u8(rgb >> 16 & 0xff).u8(rgb >> 8 & 0xff).u8(rgb & 0xff);
		return shapeCode == 32 ? u8(255) : this;
	}

	MovieBuilder matrix(double scale, int x, int y) {
		// 16.16 fixed point, so a scale of 1 gives 65536.
		int s = (int)Math.round(scale * 65536);
		return ub((8 - bitCount) % 8, 0).ub(1, 1).ub(5, 31).ub(31, s).ub(31, s).ub(1, 0).ub(5, 31).ub(31, x).ub(31, y);
	}

	MovieBuilder colorTransform(boolean alpha, int redMul, int greenMul, int blueMul, int redAdd, int greenAdd, int blueAdd) {
		ub((8 - bitCount) % 8, 0).ub(2, 3).ub(4, 12).ub(12, redMul).ub(12, greenMul).ub(12, blueMul).ub(alpha ? 12 : 0, 256);
		return ub(12, redAdd).ub(12, greenAdd).ub(12, blueAdd).ub(alpha ? 12 : 0, 0);
	}

	/** Starts a shape of w x h twips with one fill style, which the caller writes next. */
	MovieBuilder shape(int code, int id, int w, int h) {
		shapeCode = code;
		return u16(id).ub(5, 31).ub(31, 0).ub(31, w).ub(31, 0).ub(31, h).u8(1);
	}

	/** Ends the shape with its outline: a rectangle from 0, 0, its sides bulging out when curved. */
	MovieBuilder outline(int w, int h, int lineWidth, int lineColor, boolean curved) {
		u8(lineWidth > 0 ? 1 : 0);
		if (lineWidth > 0) {
			u16(lineWidth).color(lineColor);
		}
		ub(8, 0x11).ub(6, 0x0b).ub(5, 31).ub(31, 0).ub(31, 0).ub(1, 1).ub(1, lineWidth > 0 ? 1 : 0);
		int dx[] = {w, 0, -w, 0};
		int dy[] = {0, h, 0, -h};
		for (int i = 0; i < 4; i++) {
			if (curved) {
				// Each side becomes a curve whose control point is the side's midpoint moved a
				// quarter of the side's length outward. For dx 400, dy 0, the control delta is
				// (200, -100) and the anchor delta is (200, 100), which sum back to (400, 0).
				ub(2, 2).ub(4, 15).ub(17, dx[i] / 2 + dy[i] / 4).ub(17, dy[i] / 2 - dx[i] / 4);
				ub(17, dx[i] / 2 - dy[i] / 4).ub(17, dy[i] / 2 + dx[i] / 4);
			}
			else {
				ub(2, 3).ub(4, 15).ub(1, 1).ub(17, dx[i]).ub(17, dy[i]);
			}
		}
		return ub(6, 0).tag(shapeCode);
	}

	/** PlaceObject2 of a new character, moved x, y twips. */
	MovieBuilder place(int id, int depth, int x, int y) {
		return u8(6).u16(depth).u16(id).matrix(1, x, y).tag(26);
	}

	/** DefineBitsLossless (20) or DefineBitsLossless2 (36), format 3 or 5. */
	MovieBuilder lossless(int code, int id, int format, int w, int h, int pixels[]) {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int pixel : pixels) {
			raw.write(format == 5 ? 255 : pixel >> 16);
			raw.write(format == 5 ? pixel >> 16 : pixel >> 8);
			raw.write(format == 5 ? pixel >> 8 : pixel);
			if (format == 5 || code == 36) {
				raw.write(format == 5 ? pixel : 255);
			}
		}
		// Rows of colour indices are padded to a multiple of 4. For w = 3 the stride is 4, so row
		// 1 is 3, 4, 5, 0, and pixel i uses palette entry i.
		for (int i = 0; format == 3 && i < h * (w + 3 & ~3); i++) {
			raw.write(i % (w + 3 & ~3) < w ? i / (w + 3 & ~3) * w + i % (w + 3 & ~3) : 0);
		}
		u16(id).u8(format).u16(w).u16(h);
		if (format == 3) {
			u8(pixels.length - 1);
		}
		return bytes(deflate(raw.toByteArray())).tag(code);
	}

	MovieBuilder tag(int code) {
		ub((8 - bitCount) % 8, 0);
		byte data[] = body.toByteArray();
		body.reset();
		// The short form holds lengths up to 62. A length of 63 means a 32-bit length follows.
		int length = data.length < 0x3f ? data.length : 0x3f;
		// Only the low byte is written, so the two writes give code << 6 | length in little-endian
		// order. Code 26 with length 10 gives 0x8A, 0x06.
		tags.write(code << 6 | length);
		tags.write(code >> 2);
		if (length == 0x3f) {
			tags.writeBytes(new byte[] {(byte)data.length, (byte)(data.length >> 8), (byte)(data.length >> 16), 0});
		}
		tags.writeBytes(data);
		frames += code == 1 ? 1 : 0;
		shapeCode = 0;
		return this;
	}

	byte[] movie(boolean compressed) {
		tag(0);
		// Pixels become twips (×20), and the frame rate becomes 8.8 fixed point.
		ub(5, 31).ub(31, 0).ub(31, width * 20).ub(31, 0).ub(31, height * 20).u16(frameRate << 8).u16(frames);
		body.writeBytes(tags.toByteArray());
		byte rest[] = body.toByteArray();
		body.reset();
		// The stored length counts the 8 header bytes plus the uncompressed rest, even when the
		// rest is deflated.
		int length = rest.length + 8;
		ByteArrayOutputStream movie = new ByteArrayOutputStream();
		movie.writeBytes(new byte[] {(byte)(compressed ? 'C' : 'F'), 'W', 'S', 8, (byte)length, (byte)(length >> 8), (byte)(length >> 16), 0});
		movie.writeBytes(compressed ? deflate(rest) : rest);
		return movie.toByteArray();
	}

	static byte[] deflate(byte data[]) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
			deflater.write(data);
		}
		catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}
}
