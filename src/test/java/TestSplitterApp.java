import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Joins a Splitter window to its PDB as Main does (loading dialog, BackupLoader on a worker thread, updateWithPDB,
 * updateWithDeviceInfo, then refreshAllFromPDB and show on the UI thread), with the test thread as UI thread.
 */
public class TestSplitterApp {
	static Display display;
	static Splitter window;
	static Browser browser;

	/** call with the test's window (made after Main.icons) and PDB; returns once the window is shown */
	static void start(final Splitter w, final PDB pdb) throws Exception {
		window = w;
		browser = w.myBrowser;
		opens.createNewFile();
		opens.deleteOnExit();
		LoadingDialog loading = new LoadingDialog(display);
		loading.show();
		final BackupLoader loader = new BackupLoader(loading);
		final Throwable[] result = new Throwable[1];
		// Loading runs off the test thread, which stays the UI thread and pumps events in waitFor
		// meanwhile, so whatever the worker posts to the display gets run.
		Thread worker = new Thread(() -> {
			try {
				loader.loadBackups(pdb);
				w.updateWithPDB(pdb);
				w.updateWithDeviceInfo(pdb);
				// waitFor needs a non-null value: an Exception with the message "done" marks
				// success, and anything else is rethrown below.
				result[0] = new Exception("done");
			} catch (Throwable t) {
				result[0] = t;
			}
		});
		worker.start();
		waitFor(() -> result[0]);
		if (!"done".equals(result[0].getMessage())) throw new RuntimeException(result[0]);
		w.refreshAllFromPDB();
		w.show();
	}

	/** pumps the display until c gives something other than null or false; fails after 30 s */
	static <T> T waitFor(Callable<T> c) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			T t = null;
			try { t = c.call(); } catch (SWTException e) { if (e.code != SWT.ERROR_FAILED_EVALUATE) throw e; } // a script run while its page is replaced
			if (t != null && !Boolean.FALSE.equals(t)) return t;
			// Sleeps only when no event is pending, so the condition is checked about every 10 ms.
			if (!display.readAndDispatch()) Thread.sleep(10);
		}
		// The URL, page text and shells show where it stalled.
		throw new AssertionError("timed out; url: " + browser.getUrl() + " shown: " + shown() + " shells: " + java.util.Arrays.toString(display.getShells()));
	}

	/** selects the rows, as a click does */
	static void select(Table t, int... rows) {
		t.setSelection(rows);
		// Unlike TestScavengerApp.select, the event carries no item.
		t.notifyListeners(SWT.Selection, new Event());
	}

	/** selects device row 0 and conversation row i and returns the page text once it holds expected */
	static String open(int i, String expected) throws Exception {
		select(window.myBackupsList, 0);
		welcome();
		select(window.myNamesList, i);
		return waitFor(() -> {
			String text = shown();
			// The Loading dialog must be gone too, not only the text present.
			return shell("Loading") == null && text.contains(expected) ? text : null;
		});
	}

	/** waits for the welcome page (the start screen) to be shown, after the requests for it that are still queued */
	static void welcome() throws Exception {
		while (display.readAndDispatch());
		waitFor(() -> browser.getUrl().startsWith(Util.getWelcomeURLPrefix()) && !shown().isEmpty()
				&& Boolean.TRUE.equals(browser.evaluate("return document.readyState == 'complete' && location.protocol != 'file:';"))); // not the last page
	}

	/** the text the Browser shows */
	static String shown() {
		Object text = browser.evaluate("return document.body ? document.body.innerText : '';");
		return text == null ? "" : (String) text;
	}

	static void press(String text) {
		for (ToolBar bar : find(window.getShell(), ToolBar.class))
			for (ToolItem item : bar.getItems())
				if (text.equals(item.getText())) {
					item.notifyListeners(SWT.Selection, new Event());
					return;
				}
		fail("no toolbar item " + text);
	}

	/** presses the first button of s with that text */
	static void press(Shell s, String text) {
		for (Button b : find(s, Button.class))
			if (text.equals(b.getText())) {
				b.notifyListeners(SWT.Selection, new Event());
				return;
			}
		fail("no button " + text);
	}

	/** where the rundll32 stand-in (stubs/bin) notes what this JVM asks it to open, once start() has made the file */
	static final File opens = new File(System.getenv().getOrDefault("TMPDIR", "/tmp"), "rundll32-" + ProcessHandle.current().pid() + ".log");

	/** waits until the system has been asked to open target, whole */
	static void opened(String target) throws Exception {
		// Compares whole lines, so a line that merely contains target does not match.
		waitFor(() -> Files.readAllLines(opens.toPath()).contains(target));
	}

	static Shell shell(String title) {
		for (Shell s : display.getShells())
			if (!s.isDisposed() && s.isVisible() && s.getText().equals(title)) return s;
		return null;
	}

	static <T> java.util.ArrayList<T> find(Composite c, Class<T> type) {
		return TestScavengerApp.find(c, type);
	}
}
