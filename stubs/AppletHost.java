// A stand-in for a browser's applet host, not a browser: it runs swfplayer as an applet with
// flash_movie set to its argument, refuses System.exit as a browser does, and passes the lines
// "startJS" and "stop" from standard input on to the applet.
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Paths;
import java.security.Permission;

public class AppletHost {
	static boolean exiting;

	public static void main(String[] args) throws Exception {
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				if (!exiting) {
					throw new SecurityException("the browser refuses exit");
				}
			}
		});
		URL base = Paths.get("").toUri().toURL();
		swfplayer applet = new swfplayer();
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return base;
			}

			public URL getCodeBase() {
				return base;
			}

			public String getParameter(String name) {
				return name.equals("flash_movie") ? args[0] : null;
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		applet.init();
		applet.start();
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = input.readLine()) != null;) {
			if (line.equals("startJS")) {
				applet.startJS();
			}
			else if (line.equals("stop")) {
				applet.stop();
			}
		}
		exiting = true;
		System.exit(0);
	}
}
