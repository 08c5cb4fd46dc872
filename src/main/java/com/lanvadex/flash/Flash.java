/*
 * Parses an uncompressed or zlib-compressed SWF movie into a list of frames, each a snapshot of
 * the depth-ordered placements built up by the place and remove tags, with the shapes and bitmaps
 * they use kept by character id. startup draws frame 0 and starts a daemon thread that, once per
 * frame period, draws the next frame into the shared DisplayList. showFrame, play, advance and
 * paint all lock this object, so the buffer is never redrawn while paint is copying it to the
 * screen. load must run before startup.
 */
package com.lanvadex.flash;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.zip.InflaterInputStream;

/**
 * The player: reads a movie into its frames, advances them on its own thread and draws them
 * onto its component.
 */
public final class Flash {
	/**
	 * The one frame buffer; each showFrame redraws it whole, and paint copies it to the component.
	 */
	DisplayList displayList = new DisplayList();
	/** What is on the stage at each frame, by depth. */
	ArrayList<TreeMap<Integer, DisplayList.Placement>> frames = new ArrayList<TreeMap<Integer, DisplayList.Placement>>();
	/**
	 * Shapes and bitmaps by character id; a later tag with the same id replaces the entry, while
	 * placements already made keep the object they looked up.
	 */
	private HashMap<Integer, Object> characters = new HashMap<Integer, Object>();
	/** xmin, xmax, ymin and ymax in twips. */
	private int stage[];
	private double frameRate;
	/**
	 * Opaque white until a background tag sets a colour.
	 */
	private int background = 0xffffffff;
	private Component component;
	/**
	 * Volatile because FlashApi reads and writes these without taking the lock.
	 */
	volatile int current;
	volatile boolean playing;
	volatile boolean loop = true;
	/**
	 * Below 4 the frame is drawn into the 8-bit palette buffer.
	 */
	int quality = 4;
	boolean smooth;

	void setComponent(Container container) {
		component = new Canvas() {
			public void paint(Graphics g) {
				Flash.this.paint(g);
			}

			// Paints without clearing first, since the frame buffer covers the whole component.
			public void update(Graphics g) {
				paint(g);
			}
		};
		container.add(component);
	}

	void load(InputStream stream) throws IOException {
		byte data[] = stream.readAllBytes();
		// CWS means everything after the 8-byte header is zlib-compressed; FWS means it is stored
		// as is.
		String signature = new String(data, 0, 3, "ISO-8859-1");
		if (signature.equals("CWS")) {
			ByteArrayOutputStream inflated = new ByteArrayOutputStream();
			// The header is kept, so the parse below starts at offset 8 in both cases.
			inflated.write(data, 0, 8);
			inflated.write(inflate(data, 8, data.length));
			data = inflated.toByteArray();
		}
		else if (!signature.equals("FWS")) {
			throw new IOException("not a SWF movie");
		}
		SwfInput in = new SwfInput(data, 8);
		stage = in.rect();
		// 8.8 fixed point: 0x0C00 reads as 12.0 frames per second.
		frameRate = in.u16() / 256.0;
		// The header's frame count is skipped; frames are counted from the show-frame tags
		// instead.
		in.u16();
		TreeMap<Integer, DisplayList.Placement> depths = new TreeMap<Integer, DisplayList.Placement>();
		byte jpegTables[] = null;
		// Runs until the end tag, code 0, or the end of the data.
		for (int code = -1; code != 0 && in.pos < data.length;) {
			code = in.u16();
			// The low 6 bits are the length and the high 10 the code; a length of 0x3f means a
			// 32-bit length follows. For example, 0x0040 is code 1 with no body.
			int length = code & 0x3f;
			if (length == 0x3f) {
				length = in.u32();
			}
			code >>= 6;
			int end = in.pos + length;
			switch (code) {
			case 1:
				// Each show-frame stores a copy of the depth map, so later place and remove tags
				// don't change earlier frames; the Placement objects are shared between copies,
				// which is why placeObject2 builds a new one instead of editing the old one.
				frames.add(new TreeMap<Integer, DisplayList.Placement>(depths));
				break;
			case 2:
			case 22:
			case 32:
				characters.put(in.u16(), new Shape(in, code, characters));
				break;
			case 4: {
				DisplayList.Placement object = new DisplayList.Placement();
				object.character = characters.get(in.u16());
				depths.put(in.u16(), object);
				object.matrix = in.matrix();
				// The colour transform is optional and present only when bytes remain in the tag.
				if (in.pos < end) {
					object.colorTransform = in.colorTransform(false, displayList);
				}
				break;
			}
			case 5:
				// The character id is skipped; only the depth is used.
				in.u16();
				depths.remove(in.u16());
				break;
			case 28:
				depths.remove(in.u16());
				break;
			case 9:
				background = in.rgb();
				break;
			case 26:
				placeObject2(in, depths);
				break;
			case 8:
				jpegTables = jpegData(data, in.pos, end);
				break;
			case 6: {
				int id = in.u16();
				byte image[] = jpegData(data, in.pos, end);
				ByteArrayOutputStream joined = new ByteArrayOutputStream();
				// The tables lose their trailing FF D9 end marker and the image its leading FF D8
				// start marker, so the two join into one JPEG stream.
				joined.write(jpegTables, 0, jpegTables.length - 2);
				joined.write(image, 2, image.length - 2);
				characters.put(id, jpegBitmap(joined.toByteArray()));
				break;
			}
			case 21:
				characters.put(in.u16(), jpegBitmap(jpegData(data, in.pos, end)));
				break;
			case 35: {
				int id = in.u16();
				// Only the JPEG part is decoded; the bytes after it, up to the tag's end, are
				// skipped by the jump below.
				int jpegLength = in.u32();
				characters.put(id, jpegBitmap(jpegData(data, in.pos, in.pos + jpegLength)));
				break;
			}
			case 20:
			case 36:
				characters.put(in.u16(), losslessBitmap(in, code, end));
				break;
			}
			// Skips whatever the case left unread, including whole tags of any other code.
			in.pos = end;
		}
	}

	/**
	 * Places a new object, or with the Move flag changes what is given of the one at that depth.
	 */
	private void placeObject2(SwfInput in, TreeMap<Integer, DisplayList.Placement> depths) {
		int flags = in.u8();
		int depth = in.u16();
		// Bit 1 modifies the object already at this depth; its fields are copied into a fresh
		// Placement, so frames already stored keep the old one.
		DisplayList.Placement old = (flags & 1) != 0 ? depths.get(depth) : null;
		DisplayList.Placement object = new DisplayList.Placement();
		if (old != null) {
			object.character = old.character;
			object.matrix = old.matrix;
			object.colorTransform = old.colorTransform;
		}
		if ((flags & 2) != 0) {
			object.character = characters.get(in.u16());
		}
		if ((flags & 4) != 0) {
			object.matrix = in.matrix();
		}
		if ((flags & 8) != 0) {
			object.colorTransform = in.colorTransform(true, displayList);
		}
		// An object placed with no matrix, and none to inherit, gets the identity, because
		// DisplayList.draw concatenates it.
		if (object.matrix == null) {
			object.matrix = new Matrix(1, 0, 0, 1, 0, 0);
		}
		depths.put(depth, object);
	}

	private static byte[] inflate(byte data[], int from, int to) throws IOException {
		return new InflaterInputStream(new ByteArrayInputStream(data, from, to - from)).readAllBytes();
	}

	/**
	 * Drops a leading FF D9 FF D8.
	 */
	private static byte[] jpegData(byte data[], int from, int to) {
		if (to - from > 4 && data[from] == (byte)0xff && data[from + 1] == (byte)0xd9 && data[from + 2] == (byte)0xff
			&& data[from + 3] == (byte)0xd8) {
			from += 4;
		}
		return Arrays.copyOfRange(data, from, to);
	}

	private Bitmap jpegBitmap(byte jpeg[]) {
		return new Bitmap(Toolkit.getDefaultToolkit().createImage(jpeg), displayList);
	}

	/**
	 * Formats 3 (colour-mapped, rows padded to 4 bytes) and 5 (32-bit).
	 */
	private Bitmap losslessBitmap(SwfInput in, int code, int end) throws IOException {
		int format = in.u8();
		int width = in.u16();
		int height = in.u16();
		// Colour-mapped images store the table size minus one.
		int colors = format == 3 ? in.u8() + 1 : 0;
		// Code 36 uses 4 bytes per table entry, code 20 uses 3.
		int entry = code == 36 ? 4 : 3;
		byte z[] = inflate(in.data, in.pos, end);
		int pixels[] = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			// In format 3, pixel indices follow the table in rows padded to a multiple of 4. Width
			// 3 gives 4-byte rows, so pixel 4 (row 1, column 1) reads z[table size + 5], and that
			// index times entry locates its colour. Any other format takes 4 bytes per pixel and
			// skips the first.
			int o = format == 3 ? (z[colors * entry + i / width * (width + 3 & ~3) + i % width] & 0xff) * entry : 4 * i + 1;
			// Every pixel comes out opaque.
			pixels[i] = 0xff000000 | (z[o] & 0xff) << 16 | (z[o + 1] & 0xff) << 8 | z[o + 2] & 0xff;
		}
		return new Bitmap(pixels, width, height, displayList);
	}

	/**
	 * Shows the first frame and starts the thread that advances the frames while playing.
	 */
	void startup() {
		// The first frame is drawn on the calling thread, so it is in the buffer before this
		// returns.
		showFrame(0);
		playing = true;
		Thread thread = new Thread(this::advance, "flash frames");
		// Daemon, so this loop, which never ends on its own, doesn't keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	private void advance() {
		try {
			while (true) {
				// At 12 frames per second this sleeps 1000 / 12 = 83 ms, truncated, and the
				// drawing time adds to each period.
				Thread.sleep((long)(1000 / frameRate));
				synchronized (this) {
					if (playing && current + 1 < frames.size()) {
						showFrame(current + 1);
					}
					else if (playing && loop) {
						showFrame(0);
					}
					else {
						// At the last frame with looping off, playback stops; the thread keeps
						// waking and resumes once play sets playing again.
						playing = false;
					}
				}
			}
		}
		catch (InterruptedException e) {
			playing = false;
		}
	}

	synchronized void play() {
		// From the last frame, play redraws frame 0 at once, so CurrentFrame reads 0 when it
		// returns.
		if (current == frames.size() - 1) {
			showFrame(0);
		}
		playing = true;
	}

	/**
	 * Draws a frame, the stage scaled to fill the component, or at its own size without one.
	 */
	synchronized void showFrame(int index) {
		// Without a component, the buffer takes the stage size at 20 twips a pixel: a 400 by 200
		// twip stage gives 20 by 10 pixels.
		Dimension size = component != null ? component.getSize() : new Dimension((stage[1] - stage[0]) / 20, (stage[3] - stage[2]) / 20);
		double scaleX = (double)size.width / (stage[1] - stage[0]);
		double scaleY = (double)size.height / (stage[3] - stage[2]);
		// Maps twips to pixels, with xmin and ymin at 0; for that stage scaleX is 20 / 400 = 0.05.
		Matrix toScreen = new Matrix(scaleX, 0, 0, scaleY, -stage[0] * scaleX, -stage[2] * scaleY);
		displayList.draw(frames.get(index).values(), background, toScreen, size.width, size.height, quality < 4, smooth);
		// Set after drawing, so a reader that sees this index finds its frame already in the
		// buffer.
		current = index;
		if (component != null) {
			component.repaint();
		}
	}

	private synchronized void paint(Graphics g) {
		Dimension size = component.getSize();
		// After a resize, the current frame is redrawn at the new size before it is copied.
		if (size.width != displayList.width || size.height != displayList.height) {
			showFrame(current);
		}
		g.drawImage(displayList.image(), 0, 0, null);
	}
}
