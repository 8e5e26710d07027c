import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens a CleanerMain product window for tests as CleanerMain does (kind, icons, window), under a temporary
 * user.home, and drives its pages: waits on them and runs script in them. Worker-thread crashes are kept
 * instead of opening the crash reporter.
 */
public class TestPages {
	public static File home;
	public static Display display;
	public static volatile Throwable crash;
	public final BrowserUI ui;

	/** call first: the product and a temporary home, before Kind, PDB and Registration load */
	public static void setUp(String kind) throws Exception {
		System.setProperty("kind", kind);
		home = Files.createTempDirectory("pages").toFile();
		new File(home, "Downloads").mkdirs();
		System.setProperty("user.home", home.getAbsolutePath());
		display = new Display();
		Main.icons = Main.getIcons(display);
	}

	public TestPages(BrowserUI ui) {
		this.ui = ui;
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash = e);
		ui.getShell().open();
	}

	/** the phones' folder the device stand-in serves (the DECIPHER_DEVICE_SIM variable) */
	public static File phones() {
		return new File(System.getenv("DECIPHER_DEVICE_SIM"));
	}

	public Object eval(String js) {
		return ui.myBrowser.evaluate(js);
	}

	public void load(String page) {
		ui.myBrowser.setUrl(Util.getHTMLResURL(page));
	}

	/** runs the event loop until the script expression is true; fails on a crash or after 60 s */
	public void waitFor(String condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!Boolean.TRUE.equals(eval("try { return !!(" + condition + "); } catch (e) { return false; }"))) {
			if (crash != null)
				throw new AssertionError("crashed while waiting for " + condition, crash);
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + condition + " on " + ui.myBrowser.getUrl());
			spin(100);
		}
	}

	/** clicks the first element the selector finds (a link goes through the window's changing/completed) */
	public void click(String selector) {
		eval("$(\"" + selector + "\")[0].click();");
	}

	public String text(String selector) {
		return (String) eval("return $(\"" + selector + "\").text();");
	}

	public static void spin(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> {});
				display.sleep();
			}
	}

	/** the newest other shell (dialog) open, or null */
	public Shell dialog() {
		Shell found = null;
		for (Shell s : display.getShells())
			if (s != ui.getShell() && !s.isDisposed() && s.isVisible())
				found = s;
		return found;
	}
}
