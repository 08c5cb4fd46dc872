/*
 * JUnit tests that build small movies with MovieBuilder and load them through FlashApi without a
 * component, so each frame is drawn at the stage size, 20 twips a pixel; they then read pixels
 * straight from the frame buffer. They cover frame stepping and restarting, solid fills and lines,
 * a style-change record that brings new styles, lossless and JPEG bitmaps, colour transforms and
 * gradients. The lossless bitmaps are drawn into both buffer depths.
 */
package com.lanvadex.flash;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import org.junit.Test;

public class FlashTest {
	/**
	 * RGB only, since pixel masks off alpha; BACKGROUND matches the three bytes the tests write
	 * before tag 9.
	 */
	private static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, WHITE = 0xffffff, BACKGROUND = 0x336699;

	private Flash flash;
	private FlashApi api;

	/**
	 * Looping is off, so playback stops on the last frame; Startup draws frame 0 before returning,
	 * so pixels can be read at once.
	 */
	private void play(byte movie[], int quality) {
		flash = new Flash();
		api = new FlashApi(flash);
		api.LoadScript(new ByteArrayInputStream(movie));
		api.SetQuality(quality, false);
		api.SetLoop(false);
		api.Startup();
	}

	private int pixel(int x, int y) {
		DisplayList list = flash.displayList;
		// The 8-bit buffer is read back through the palette. Colours whose channels are all 0 or
		// 255 survive the trip: red 255 quantizes to 7 and comes back as 7 * 255 / 7 = 255.
		return (list.JZ62 != null ? list.JZ342(list.JZ62[y * list.width + x]) : list.JZ63[y * list.width + x]) & 0xffffff;
	}

	private void waitForLastFrame() throws InterruptedException {
		// Polls up to 100 times at 20 ms, then waits another 300 ms, so a player that moved on
		// past the last frame fails the assertion.
		for (int i = 0; i < 100 && api.CurrentFrame() != api.TotalFrames() - 1; i++) {
			Thread.sleep(20);
		}
		Thread.sleep(300);
		assertEquals(api.TotalFrames() - 1, api.CurrentFrame());
	}

	@Test
	public void playsToTheLastFrameStopsAndStartsOverOnPlay() throws Exception {
		MovieBuilder movie = new MovieBuilder(20, 20, 10).u8(0x33).u8(0x66).u8(0x99).tag(9);
		movie.shape(2, 1, 200, 200).u8(0).color(RED).outline(200, 200, 0, 0, false);
		// Three show-frame tags give three frames: the shape is at depth 1 in the first two, then
		// tag 28 removes depth 1, so the third is empty.
		movie.place(1, 1, 0, 0).tag(1).tag(1).u16(1).tag(28).tag(1);
		play(movie.movie(false), 4);
		assertEquals(3, api.TotalFrames());
		waitForLastFrame();
		assertEquals(BACKGROUND, pixel(5, 5));
		// From the last frame, Play redraws frame 0 synchronously, so the red shape is back before
		// the next check.
		api.Play();
		assertEquals(0, api.CurrentFrame());
		assertEquals(RED, pixel(5, 5));
		waitForLastFrame();
	}

	@Test
	public void drawsEachShapeInItsFillAndLineColoursAtItsPlace() {
		MovieBuilder movie = new MovieBuilder(50, 20, 12).u8(0x33).u8(0x66).u8(0x99).tag(9);
		movie.shape(32, 1, 200, 200).u8(0).color(RED).outline(200, 200, 40, BLUE, false);
		movie.shape(22, 2, 200, 200).u8(0).color(GREEN).outline(200, 200, 0, 0, true);
		movie.shape(22, 3, 200, 200).u8(0).color(RED).u8(0).ub(8, 0x10).ub(6, 0x13).ub(5, 31).ub(31, 0).ub(31, 0).ub(1, 1);
		movie.u8(1).u8(0).color(GREEN).u8(0).ub(8, 0x10).ub(2, 3).ub(4, 15).ub(1, 1).ub(17, 200).ub(17, 200).ub(2, 3).ub(4, 15);
		movie.ub(1, 1).ub(17, -200).ub(17, 0).ub(2, 3).ub(4, 15).ub(1, 1).ub(17, 0).ub(17, -200).ub(6, 0).tag(22);
		// Flags 5 are move and matrix: the object at depth 1 keeps its shape and moves to 100, 100
		// twips, which is 5, 5 pixels.
		movie.place(1, 1, 0, 0).u8(5).u16(1).matrix(1, 100, 100).tag(26).place(2, 2, 500, 100).place(3, 3, 800, 0).tag(1);
		// The compressed run goes through the CWS inflate path.
		for (boolean compressed : new boolean[] {false, true}) {
			play(movie.movie(compressed), 4);
			assertEquals(BACKGROUND, pixel(2, 2));
			// The moved shape spans pixels 5 to 15, so column 5 lies on its blue line and column
			// 16 is outside.
			assertEquals(BLUE, pixel(5, 10));
			assertEquals(BLUE, pixel(10, 15));
			assertEquals(RED, pixel(10, 10));
			assertEquals(BACKGROUND, pixel(16, 10));
			assertEquals(GREEN, pixel(30, 10));
			assertEquals(GREEN, pixel(30, 4));
			assertEquals(BACKGROUND, pixel(30, 2));
			// Shape 3 is a triangle whose fill index 1 arrives in a record bringing a new green
			// fill, so it maps past the first red fill; 42, 8 lies inside the triangle and 48, 2
			// outside.
			assertEquals(GREEN, pixel(42, 8));
			assertEquals(BACKGROUND, pixel(48, 2));
		}
	}

	@Test(expected = RuntimeException.class)
	public void loadingWhatIsNotAMovieThrows() {
		// The signature is neither CWS nor FWS, so the IOException arrives wrapped as an
		// UncheckedIOException.
		play("not a movie".getBytes(), 4);
	}

	/** A 3 x 2 bitmap tiled from 3, 2, clipped at 10, 0 from another tag and format, and tiled mirrored at 20, 0. */
	@Test(timeout = 10000)
	public void drawsLosslessBitmapsTiledAndClippedAtBothQualities() {
		int pixels[] = {RED, GREEN, BLUE, 0xffff00, 0x00ffff, WHITE};
		MovieBuilder movie = new MovieBuilder(30, 6, 12).lossless(20, 1, 3, 3, 2, pixels).lossless(36, 2, 5, 3, 2, pixels);
		movie.shape(2, 3, 160, 120).u8(0x40).u16(1).matrix(20, 60, 40).outline(160, 120, 0, 0, false);
		movie.shape(2, 4, 160, 120).u8(0x41).u16(2).matrix(20, 0, 0).outline(160, 120, 0, 0, false);
		movie.shape(2, 5, 160, 120).u8(0x40).u16(1).matrix(-20, 60, 40).outline(160, 120, 0, 0, false);
		movie.place(3, 1, 0, 0).place(4, 2, 200, 0).place(5, 3, 400, 0).tag(1);
		// Quality 1 uses the 8-bit buffer; every colour here has channels of 0 or 255, so each
		// survives the palette.
		for (int quality : new int[] {4, 1}) {
			play(movie.movie(false), quality);
			for (int y = 0; y < 6; y++) {
				for (int x = 0; x < 8; x++) {
					// A fill scale of 20 twips per bitmap pixel gives one screen pixel each, and
					// the 3, 2 pixel offset is one whole tile, so tiling starts in phase. Clipping
					// repeats the edge pixels past the image, and the negative scale mirrors each
					// row.
					assertEquals(pixels[x % 3 + y % 2 * 3], pixel(x, y));
					assertEquals(pixels[Math.min(x, 2) + Math.min(y, 1) * 3], pixel(10 + x, y));
					assertEquals(pixels[(3 - x % 3) % 3 + y % 2 * 3], pixel(20 + x, y));
				}
			}
			assertEquals(quality == 1, flash.displayList.JZ62 != null);
		}
	}

	/**
	 * The image's left half is red, its right half blue, drawn at 1:1 as a JPEG through each JPEG
	 * tag, then as an interlaced GIF and PNG, which come in several rows at a time.
	 */
	@Test
	public void drawsJpegBitmaps() throws Exception {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++) {
			for (int y = 0; y < 16; y++) {
				image.setRGB(x, y, x < 8 ? RED : BLUE);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		byte jpeg[] = out.toByteArray();
		int frame = 2;
		// Walks the JPEG segments from just after the start marker; each FF xx marker is followed
		// by a 2-byte big-endian length. The walk stops at the FF C0 frame header.
		while (jpeg[frame] != (byte)0xff || jpeg[frame + 1] != (byte)0xc0) {
			frame += 2 + ((jpeg[frame + 2] & 0xff) << 8 | jpeg[frame + 3] & 0xff);
		}
		// The tables are everything before the frame header, ended with FF D9 written over the
		// header's first two bytes.
		byte tables[] = Arrays.copyOf(jpeg, frame + 2);
		tables[frame] = (byte)0xff;
		tables[frame + 1] = (byte)0xd9;
		// The image starts 2 bytes before the frame header, with those bytes set to FF D8, so the
		// player's join drops exactly the two added markers and rebuilds the original stream.
		byte image6[] = Arrays.copyOfRange(jpeg, frame - 2, jpeg.length);
		image6[0] = (byte)0xff;
		image6[1] = (byte)0xd8;
		MovieBuilder movie = new MovieBuilder(80, 16, 12).bytes(tables).tag(8).u16(1).bytes(image6).tag(6);
		// Tag 21 gets the FF D9 FF D8 prefix that jpegData removes.
		movie.u16(2).bytes(new byte[] {(byte)0xff, (byte)0xd9, (byte)0xff, (byte)0xd8}).bytes(jpeg).tag(21);
		// Tag 35's 32-bit length, written as two 16-bit halves, covers only the JPEG; the player
		// skips the deflated data after it.
		movie.u16(3).u16(jpeg.length).u16(0).bytes(jpeg).bytes(MovieBuilder.deflate(new byte[256])).tag(35);
		ByteArrayOutputStream gif = new ByteArrayOutputStream(), png = new ByteArrayOutputStream();
		ImageIO.write(image, "gif", gif);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
		ImageWriteParam interlaced = writer.getDefaultWriteParam();
		interlaced.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
		try (ImageOutputStream stream = ImageIO.createImageOutputStream(png)) {
			writer.setOutput(stream);
			writer.write(null, new IIOImage(image, null, null), interlaced);
		}
		movie.u16(4).bytes(gif.toByteArray()).tag(21).u16(5).bytes(png.toByteArray()).tag(21);
		for (int id = 1; id <= 5; id++) {
			// Each image is 16 pixels, or 320 twips, wide, and each shape is placed 320 twips
			// further right.
			movie.shape(2, 10 + id, 320, 320).u8(0x41).u16(id).matrix(20, 0, 0).outline(320, 320, 0, 0, false);
			movie.place(10 + id, id, (id - 1) * 320, 0);
		}
		play(movie.tag(1).movie(false), 4);
		for (int x : new int[] {3, 12, 19, 28, 35, 44, 51, 60, 67, 76}) {
			// Samples both halves of each of the five images; lossy JPEG gets 24 per channel of
			// slack.
			assertNear(x % 16 < 8 ? RED : BLUE, pixel(x, 8), 24);
		}
	}

	private static void assertNear(int expected, int color, int tolerance) {
		for (int shift = 0; shift < 24; shift += 8) {
			assertEquals(expected >> shift & 0xff, color >> shift & 0xff, tolerance);
		}
	}

	/** A solid shape placed as given and through a transform; a bitmap through another. */
	@Test
	public void drawsPlacedObjectsThroughTheirColourTransforms() {
		MovieBuilder movie = new MovieBuilder(30, 10, 12).lossless(20, 1, 5, 2, 1, new int[] {RED, 0x808080});
		movie.shape(2, 2, 200, 200).u8(0).color(0xc08040).outline(200, 200, 0, 0, false);
		movie.shape(2, 3, 80, 20).u8(0x41).u16(1).matrix(20, 0, 0).outline(80, 20, 0, 0, false);
		// The second copy sits at 10 pixels: 0xc0 * 512 / 256 held at 255, 0x80 - 255 held at 0
		// and 0x40 + 16 give 0xff0050.
		movie.u16(2).u16(1).matrix(1, 0, 0).tag(4).u16(2).u16(2).matrix(1, 200, 0).colorTransform(false, 512, 256, 256, 0, -255, 16).tag(4);
		// Flags 14 give character, matrix and colour transform. Adding 100 to blue turns the red
		// texel into 0xff0064 and grey 0x80 into 0x80 + 100 = 0xe4; the clipped fill repeats that
		// grey past the image's edge.
		movie.u8(14).u16(3).u16(3).matrix(1, 400, 0).colorTransform(true, 256, 256, 256, 0, 0, 100).tag(26).tag(1);
		play(movie.movie(false), 4);
		assertEquals(0xc08040, pixel(5, 5));
		assertEquals(0xff0050, pixel(15, 5));
		assertEquals(0xff0064, pixel(20, 0));
		assertEquals(0x8080e4, pixel(21, 0));
		assertEquals(0x8080e4, pixel(23, 0));
	}

	/** Red to blue across the linear one; green to blue out from the radial one's centre, red added. */
	@Test
	public void drawsLinearAndRadialGradients() {
		MovieBuilder movie = new MovieBuilder(128, 64, 12);
		for (int code = 0x10; code <= 0x12; code += 2) {
			// A scale of 1280 / 32768 maps the gradient square, -16384 to 16384 units, onto 1280
			// twips (64 pixels), centred 640 twips in; the stop ratios are 0 and 255.
			movie.shape(2, code, 1280, 1280).u8(code).matrix(1280 / 32768.0, 640, 640).u8(2).u8(0).color(code == 0x10 ? RED : GREEN);
			movie.u8(255).color(BLUE).outline(1280, 1280, 0, 0, false);
		}
		// The radial copy is placed 1280 twips to the right, with 255 added to red.
		movie.place(0x10, 1, 0, 0).u8(14).u16(2).u16(0x12).matrix(1, 1280, 0).colorTransform(true, 256, 256, 256, 255, 0, 0).tag(26);
		play(movie.tag(1).movie(false), 4);
		assertNear(RED, pixel(0, 10), 4);
		// Pixel 32 is the middle of the linear ramp, half red and half blue.
		assertNear(0x7f0080, pixel(32, 10), 4);
		assertNear(BLUE, pixel(63, 10), 4);
		// The radial centre is at 96, 32, where green plus red gives yellow. At 112, 32, halfway
		// along the 32-pixel radius, the colour is half green and half blue, plus red. The corner
		// at 64, 0 lies past the radius and is clamped to blue, plus red.
		assertNear(0xffff00, pixel(96, 32), 8);
		assertNear(0xff7f80, pixel(112, 32), 8);
		assertNear(0xff00ff, pixel(64, 0), 4);
	}
}
