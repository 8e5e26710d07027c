import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens a CleanerMain product window for tests as CleanerMain does (kind, icons, window), under a temporary
 * user.home, and drives its pages: waits on them and runs script in them. Worker-thread crashes are kept
 * instead of opening the crash reporter, and the links the window handles itself (cancels) are recorded.
 */
public class TestPages {
	public static File home;
	public static Display display;
	public static volatile Throwable crash;
	public final BrowserUI ui;
	public final List<String> handled = new Vector<String>();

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
		// Replaces the handler for every thread that has none of its own; only the last crash is
		// kept, and until() fails on it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash = e);
		ui.getShell().open();
		ui.myBrowser.addLocationListener(new LocationAdapter() { // after the window's own listener
			public void changing(LocationEvent e) {
				// Runs after the window's listener, so doit is already false for a link the window
				// cancelled.
				if (!e.doit)
					handled.add(e.location);
			}
		});
	}

	/** the phones' folder the device stand-in serves (the DECIPHER_DEVICE_SIM variable) */
	public static File phones() {
		return new File(System.getenv("DECIPHER_DEVICE_SIM"));
	}

	/** puts the phones' folder back as stubs/simdevice ships it (tests delete, add and unplug phones there) */
	public static void resetPhones() throws IOException {
		File shipped = new File("stubs/simdevice");
		// copyDirectory overwrites and adds but keeps extra entries, so the loop deletes whatever
		// stubs/simdevice does not ship.
		FileUtils.copyDirectory(shipped, phones());
		for (File f : phones().listFiles())
			if (!new File(shipped, f.getName()).exists())
				FileUtils.forceDelete(f);
	}

	public Object eval(String js) {
		return ui.myBrowser.evaluate(js);
	}

	public void load(String page) {
		ui.myBrowser.setUrl(Util.getHTMLResURL(page));
	}

	/** runs the event loop until the script expression is true; fails on a crash or after 60 s (or ms) */
	public void waitFor(String condition) {
		waitFor(condition, 60000);
	}

	public void waitFor(String condition, long ms) {
		until(() -> {
			// An error in the script itself counts as false, and !! turns any value into a
			// Boolean.
			try { return Boolean.TRUE.equals(eval("try { return !!(" + condition + "); } catch (e) { return false; }")); }
			catch (SWTException e) { if (e.code != SWT.ERROR_FAILED_EVALUATE) throw e; return false; } // a script run while its page is replaced
		}, ms, condition);
	}

	/** runs the event loop until the window has handled a link whose location contains part */
	public void waitHandled(String part) {
		until(() -> handled.stream().anyMatch(l -> l.contains(part)), 10000, "the window to handle " + part);
	}

	/**
	 * done is checked before the crash and the deadline, so a condition already met passes even
	 * after a crash. It polls every 50 ms.
	 */
	public static void until(BooleanSupplier done, long ms, String what) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (crash != null)
				throw new AssertionError("crashed while waiting for " + what, crash);
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			spin(50);
		}
	}

	/** clicks the first element the selector finds (a link goes through the window's changing/completed) */
	public void click(String selector) {
		// The selector goes inside double quotes as it is, so it must contain none.
		eval("$(\"" + selector + "\")[0].click();");
	}

	public String text(String selector) {
		return (String) eval("return $(\"" + selector + "\").text();");
	}

	public boolean visible(String selector) {
		return Boolean.TRUE.equals(eval("return $(\"" + selector + "\").is(':visible');"));
	}

	public int count(String selector) {
		// The Browser returns script numbers as Double, hence Number.
		return ((Number) eval("return $(\"" + selector + "\").length;")).intValue();
	}

	public static void spin(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
			if (!display.readAndDispatch()) {
				// The timer wakes sleep() after 20 ms when no event comes, so spin ends near its
				// deadline.
				display.timerExec(20, () -> {});
				display.sleep();
			}
	}

	/** waits for the visible window with this title */
	public static Shell shell(String title) {
		Shell[] found = new Shell[1];
		// The lambda cannot assign a local, so the match goes through the array.
		until(() -> (found[0] = Arrays.stream(display.getShells()).filter(s -> title.equals(s.getText()) && s.isVisible()).findFirst().orElse(null)) != null, 10000, "window " + title);
		return found[0];
	}

	/** the first Text that is editable, or the first Button, inside the window */
	public static <T extends Control> T control(Composite c, Class<T> type, boolean editable) {
		for (Control child : c.getChildren()) {
			// With editable false any control of the type matches; with true, one that has
			// SWT.READ_ONLY set is passed over.
			if (type.isInstance(child) && (!editable || (child.getStyle() & SWT.READ_ONLY) == 0))
				return type.cast(child);
			if (child instanceof Composite) {
				T found = control((Composite) child, type, editable);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** answers the next Swing password prompt with pw: call before the step that shows it (answered after the
	 * dialog's own shown-handler, which resets an answer given earlier) */
	public static void password(String pw) {
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent e) {
				JOptionPane pane = e.getID() == ComponentEvent.COMPONENT_SHOWN && e.getSource() instanceof Container ? TestScavengerApp.find((Container) e.getSource(), JOptionPane.class).stream().findFirst().orElse(null) : null;
				if (pane != null) {
					// Removed first, so only the next prompt is answered.
					Toolkit.getDefaultToolkit().removeAWTEventListener(this);
					SwingUtilities.invokeLater(() -> {
						TestScavengerApp.find(pane, JPasswordField.class).get(0).setText(pw);
						pane.setValue(JOptionPane.OK_OPTION);
					});
				}
			}
		}, AWTEvent.COMPONENT_EVENT_MASK);
	}
}
