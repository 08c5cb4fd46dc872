import com.lanvadex.flash.Flash;
import com.lanvadex.flash.FlashApi;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;

/**
 * swfplayer handles playing a flash program as either an application
 or as an applet.

<p>As an application, pass in the name of the file to open
<pre>
	java swfplayer excel.swf
</pre>

<p>As an applet, pass the name of the url of the flash document you want to play:
<pre>
	&lt;APPLET codebase="path to swfplayer.class" CODE="swfplayer.class" name="swfplayer">
	&lt;PARAM NAME = flash_movie VALUE = "myFlash.swf">
	&lt;/APPLET>
</pre>
 */
public class swfplayer extends Applet implements Runnable {
	/**
	 * methods for controlling the flash document
	  */
	FlashApi flash_api;
	/**
	 * java awt frame used to create the window
	  */
	Frame f;
	/**
	 * this is the stopper for our applet
	  */
	Thread shutdown = null;
	/**
	 * the thread runner
	  */
	boolean alive = false;
	/**
	 * the inputstream created from either a file or a URL
	  */
	BufferedInputStream bis = null;

	/**
	 * init() is called by the applet viewer before starting up the applet.
	 This override loads the movie named by the flash_movie parameter
	 and starts playing it.
	  */
	public void init() {
		setBackground(Color.white);
		try {
			// The stream has to be open before init2, because LoadScript reads from bis. A
			// relative flash_movie value is resolved against the code base.
			setInputStreamAsUrl(getParameter("flash_movie"));
			init2(getParameter("flash_movie"));
		}
		catch (Throwable e) {
			// A missing parameter or an unreachable movie ends here, through the same exit-or-hide
			// path as a normal finish.
			killThread(e.toString());
		}

	}
	/**
	 * init2() is called from main when running as an application
	 as well as from init() when running as an applet.
	  */
	private void init2(String movie) throws Exception {
		f = new Frame("playing flash movie: " + movie);
		flash_api = new FlashApi(new Flash());
		f.setSize(200, 200);
		flash_api.SetComponent(f);
		try {
			flash_api.LoadScript(bis);
		}
		finally {
			bis.close();
		}
		flash_api.SetQuality(4,true);
		flash_api.SetLoop(false);
		flash_api.Startup();
		startJS();
	}
	/**
	 * if this is to run as an application, the main line will do the initializing
	  */
	public static void main(String[] args) {
		swfplayer player = new swfplayer();
		try {
			// With no argument, args[0] throws and the message is printed instead of opening a
			// window.
			player.setInputStreamAsFile(args[0]);
			player.init2(args[0]);
		}
		catch (Throwable e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * stop() is called by the applet viewer when browsing somewhere else.
	 This is a really violent way to end our applet.
	  */

	public void stop() {
		killThread("stop called by browser");
	}

	/**
	 * startJS can also be called by javascript from the browser.
	 It shows the frame, starts playing and starts the thread
	 that watches for the end of the movie.
	 */
	public void startJS() {
		// Keeps a second call from JavaScript from starting another watcher thread while one runs.
		// run() clears shutdown when it ends.
		if (shutdown == null) {
			f.show();
			flash_api.Play();
			shutdown = new Thread(this);
			alive = true;
			shutdown.start();
		}
	}

	private void setInputStreamAsUrl(String url) throws Exception {
		bis = new BufferedInputStream(new URL(getCodeBase(), url).openConnection().getInputStream());
	}
	private void setInputStreamAsFile(String fileName) throws Exception {
		bis = new BufferedInputStream(new FileInputStream(new File(fileName)));
	}
	public void run() {
		int endCount = 0;

		// watch for the last frame: play once more, then stop
		while (alive) {
			try {
				Thread.sleep(100);
			}
			catch (Throwable e) {
				killThread(e.toString());
			}

			// endCount is never reset, so the movie ends on the second poll that finds the last
			// frame. The first poll only calls Play again.
			if (flash_api.CurrentFrame() == flash_api.TotalFrames() - 1) {
				if (++endCount == 2) {
					killThread("done playing");
				}
				else {
					flash_api.Play();
				}
			}
		}
		shutdown = null;
	}

	/**
	 * prints the message and exits, or hides the frame when exiting isn't allowed
	 */
	private void killThread(String message) {
		System.out.println(message);
		alive = false;
		try {
			// Inside a browser, System.exit is normally refused with a SecurityException, which
			// leads to the hide branch.
			System.exit(0);
		}
		catch (Throwable e) {
			if (f != null) {
				f.hide();
			}
			if (flash_api != null) {
				flash_api.StopPlay();
			}
			System.out.println("can't exit the system as an applet, will hide the frame instead...");
		}
	}
}
