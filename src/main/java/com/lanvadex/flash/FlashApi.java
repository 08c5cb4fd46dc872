package com.lanvadex.flash;

import java.awt.Container;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * The calls that an application or a page makes on the player.
 */
public final class FlashApi {
	private final Flash flash;

	public FlashApi(Flash flash) {
		this.flash = flash;
	}

	/**
	 * Puts the player's drawing surface into the container; the stage is scaled to fill it.
	 */
	public void SetComponent(Container container) {
		flash.setComponent(container);
	}

	/**
	 * Reads and parses the whole movie; a stream that is not a movie throws.
	 */
	public void LoadScript(InputStream stream) {
		try {
			flash.load(stream);
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * quality is the frame buffer's bytes per pixel: 4 draws 32-bit, less 8-bit through a palette.
	 */
	public void SetQuality(int quality, boolean smooth) {
		flash.quality = quality;
		flash.smooth = smooth;
	}

	public void SetLoop(boolean loop) {
		flash.loop = loop;
	}

	public void Startup() {
		flash.startup();
	}

	/**
	 * Plays on; from the last frame it starts over at the first.
	 */
	public void Play() {
		flash.play();
	}

	public void StopPlay() {
		flash.playing = false;
	}

	public int CurrentFrame() {
		return flash.current;
	}

	public int TotalFrames() {
		return flash.frames.size();
	}
}
