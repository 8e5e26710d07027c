import static org.junit.Assert.fail;

import java.awt.Window;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;

/**
 * Starts Main (kind, temporary home, default backup folder) on a UI thread of its own, as the program
 * starts, and drives the ScavengerUI window from the test thread.
 */
public class TestScavengerApp {
	public static File home, root;
	public static Display display;
	public static Shell window;
	public static Table backups, summaries;
	public static Tree tree;
	public static Browser browser;
	private static final java.util.HashSet<String> shownPages = new java.util.HashSet<String>();

	/** call first: the product and a temporary home whose default backup folder is returned */
	public static File setUp(String kind) throws Exception {
		System.setProperty("kind", kind);
		home = Files.createTempDirectory("scav").toFile();
		System.setProperty("user.home", home.getAbsolutePath());
		root = TestBackups.backupRoot(home);
		root.mkdirs();
		return root;
	}

	/** Main.main on its own thread; returns once the window is shown */
	public static void start() throws Exception {
		// Daemon, so a UI thread still running does not keep the JVM alive after the tests.
		Thread main = new Thread(() -> Main.main(new String[0]), "main");
		main.setDaemon(true);
		main.start();
		// Main's thread makes its Display some time after it starts; this waits up to 30 s (300 ×
		// 100 ms).
		for (int i = 0; i < 300 && (display = Display.findDisplay(main)) == null; i++) Thread.sleep(100);
		// The main window is the visible shell that holds a Browser.
		window = waitFor(() -> {
			for (Shell s : display.getShells())
				if (s.isVisible() && find(s, Browser.class).size() > 0) return s;
			return null;
		});
		ui(() -> {
			ArrayList<Table> tables = find(window, Table.class);
			// find walks in child order, so the first Table is the backups list and the second the
			// summaries.
			backups = tables.get(0);
			summaries = tables.get(1);
			tree = find(window, Tree.class).get(0);
			browser = find(window, Browser.class).get(0);
			return null;
		});
	}

	/** runs c on the UI thread */
	@SuppressWarnings("unchecked")
	public static <T> T ui(Callable<T> c) {
		// syncExec cannot return a value or throw checked exceptions. r[0] holds the result and
		// r[1] what was thrown, which is rethrown here on the calling thread.
		Object[] r = new Object[2];
		display.syncExec(() -> {
			try { r[0] = c.call(); } catch (Throwable t) { r[1] = t; }
		});
		if (r[1] != null) throw new RuntimeException((Throwable) r[1]);
		return (T) r[0];
	}

	/** waits until c gives something other than null or false; fails on a crash report or after 30 s */
	public static <T> T waitFor(Callable<T> c) throws Exception {
		for (int i = 0; i < 300; i++) {
			T t = ui(() -> {
				try { return c.call(); } catch (SWTException e) { if (e.code != SWT.ERROR_FAILED_EVALUATE) throw e; return null; } // a script run while its page is replaced
			});
			// Boolean.FALSE counts as not yet, so conditions can return a plain boolean.
			if (t != null && !Boolean.FALSE.equals(t)) return t;
			// A crash reporter window fails the test at once instead of waiting out the timeout;
			// it is disposed so it is reported only once.
			String crash = ui(() -> {
				Shell s = shell(Resources.getLocalizedStringsBundle().getString("CRASH_REPORTER_TITLE"));
				if (s == null) return null;
				String report = find(s, org.eclipse.swt.widgets.Text.class).get(0).getText();
				s.dispose();
				return report;
			});
			if (crash != null) fail("crash report: " + crash);
			Thread.sleep(100);
		}
		// 300 tries of at least 100 ms each, about 30 s.
		throw new AssertionError("timed out");
	}

	@SuppressWarnings("unchecked")
	public static <T> ArrayList<T> find(Composite c, Class<T> type) {
		ArrayList<T> found = new ArrayList<T>();
		for (Control child : c.getChildren()) {
			// Depth-first: a control comes before its children, and they come before its later
			// siblings.
			if (type.isInstance(child)) found.add((T) child);
			if (child instanceof Composite) found.addAll(find((Composite) child, type));
		}
		return found;
	}

	/** the visible shell with that title, or null */
	public static Shell shell(String title) {
		for (Shell s : display.getShells())
			if (s.isVisible() && s.getText().equals(title)) return s;
		return null;
	}

	public static Shell dialog(String title) throws Exception {
		return waitFor(() -> shell(title));
	}

	/** presses the button whose text, trimmed, is given */
	public static void press(Shell s, String text) {
		ui(() -> {
			for (Button b : find(s, Button.class))
				if (b.getText().trim().equals(text)) b.notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}

	/** clicks the visible button of s whose text, trimmed, is given */
	public static void click(Shell s, String text) throws Exception {
		click(waitFor(() -> {
			for (Button b : find(s, Button.class))
				if (b.isVisible() && b.getText().trim().equals(text)) return b;
			return null;
		}));
	}

	/** clicks row i of the table */
	public static void click(Table t, int i) throws Exception {
		click(t, ui(() -> {
			org.eclipse.swt.graphics.Rectangle r = t.getItem(i).getBounds();
			// The middle of the row, in display coordinates for the Robot.
			return t.toDisplay(r.x + r.width / 2, r.y + r.height / 2);
		}));
	}

	/** clicks the middle of the control; from any thread */
	public static void click(Control c) throws Exception {
		Point[] p = new Point[1];
		// Sizes and coordinates are read on the control's UI thread.
		c.getDisplay().syncExec(() -> p[0] = c.toDisplay(c.getSize().x / 2, c.getSize().y / 2));
		click(c, p[0]);
	}

	/** clicks there with the pointer, as a user does, once the system has the pointer on c: only what is drawn there gets it */
	static void click(Control c, Point p) throws Exception {
		java.awt.Robot robot = new java.awt.Robot();
		robot.mouseMove(p.x, p.y);
		Display d = c.getDisplay();
		boolean[] on = new boolean[1];
		for (int i = 0; i < 300 && !on[0]; i++) {
			// On the UI thread itself, sleeping would stop the events that update the cursor
			// control, so it pumps them instead.
			if (Display.getCurrent() == d) TestPages.spin(100); else Thread.sleep(100);
			// The press waits until the system reports the pointer over c, so a window covering it
			// fails the test instead of taking the click.
			d.syncExec(() -> on[0] = d.getCursorControl() == c);
		}
		if (!on[0]) fail("the pointer is not on " + c);
		robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
	}

	/** selects row i of the table, as a click does */
	public static void select(Table t, int i) {
		ui(() -> {
			t.setSelection(i);
			Event e = new Event();
			// Listeners get the item, as a real click sends it.
			e.item = t.getItem(i);
			t.notifyListeners(SWT.Selection, e);
			return null;
		});
	}

	public static void selectBackup(String name) throws Exception {
		int i = waitFor(() -> {
			for (int r = 0; r < backups.getItemCount(); r++)
				if (backups.getItem(r).getText().startsWith(name + "\n")) return r;
			return null;
		});
		select(backups, i);
		waitFor(() -> summaries.getItemCount() > 0);
	}

	public static ArrayList<String> summaryTitles() {
		return ui(() -> {
			ArrayList<String> titles = new ArrayList<String>();
			for (int i = 0; i < summaries.getItemCount(); i++) titles.add(summaries.getItem(i).getText());
			return titles;
		});
	}

	public static void selectSummary(String title) {
		// A title not in the list gives index -1, and getItem(-1) throws.
		select(summaries, summaryTitles().indexOf(title));
	}

	/** the next summary page the browser shows (each is a new file; the browser may still report an older one) */
	public static String page() throws Exception {
		// A URL already returned is skipped, so each call waits for a page not seen before.
		String url = waitFor(() -> browser.getUrl().startsWith("file:") && !shownPages.contains(browser.getUrl()) ? browser.getUrl() : null);
		shownPages.add(url);
		return new String(Files.readAllBytes(new File(new URI(url)).toPath()), "UTF-8");
	}

	/** dialogs whose shown event has come: JOptionPane's own shown-handler resets an answer given before it */
	private static final java.util.Set<Object> shownDialogs = java.util.Collections.synchronizedSet(new java.util.HashSet<Object>());
	static {
		// Registered once at class load: components shown before that are never recorded, and the
		// set only grows.
		java.awt.Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			if (e.getID() == java.awt.event.ComponentEvent.COMPONENT_SHOWN) shownDialogs.add(e.getSource());
		}, java.awt.AWTEvent.COMPONENT_EVENT_MASK);
	}

	/** answers the Swing password prompt: a password, or null to cancel; returns the prompt's first line */
	public static String answerPassword(String password) throws Exception {
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				if (!(w instanceof JDialog) || !w.isVisible() || !shownDialogs.contains(w)) continue;
				JDialog d = (JDialog) w;
				String[] prompt = new String[1];
				SwingUtilities.invokeAndWait(() -> {
					JPasswordField field = find(d.getContentPane(), JPasswordField.class).get(0);
					prompt[0] = ((javax.swing.JLabel) find(d.getContentPane(), javax.swing.JLabel.class).get(0)).getText();
					field.setText(password);
					for (AbstractButton b : find(d.getContentPane(), AbstractButton.class))
						if (b.getText().equals(password == null ? "Cancel" : "OK")) b.doClick();
				});
				return prompt[0];
			}
			Thread.sleep(100);
		}
		// 300 rounds of 100 ms, about 30 s.
		throw new AssertionError("no password prompt");
	}

	@SuppressWarnings("unchecked")
	static <T> ArrayList<T> find(java.awt.Container c, Class<T> type) {
		ArrayList<T> found = new ArrayList<T>();
		for (java.awt.Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add((T) child);
			if (child instanceof java.awt.Container) found.addAll(find((java.awt.Container) child, type));
		}
		return found;
	}
}
