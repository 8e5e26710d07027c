import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The window shown while the backups are read. BackupLoader, PDB and PDBVM drive it from the
 * worker thread, some through the class name, so every method acts on the current dialog
 * and hands its work to the UI thread.
 */
public class LoadingDialog {
	private static LoadingDialog current = null;

	private Display display;
	private Shell shell;
	private Label statusLabel;
	private Label deviceLabel;
	private ProgressBar progress;
	private Text log;

	public LoadingDialog(Display display) {
		this.display = display;
		shell = new Shell(display, SWT.TITLE | SWT.BORDER);
		shell.setText(Util.getProductName());
		shell.setImages(Main.icons);
		shell.setLayout(new GridLayout(1, false));
		statusLabel = new Label(shell, SWT.NONE);
		statusLabel.setText(Resources.getLocalizedStringsBundle().getString("BACKUP_LOOKING"));
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		deviceLabel = new Label(shell, SWT.NONE);
		deviceLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		progress = new ProgressBar(shell, SWT.HORIZONTAL | SWT.SMOOTH);
		progress.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		log = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
		GridData logData = new GridData(SWT.FILL, SWT.FILL, true, true);
		logData.widthHint = 450;
		logData.heightHint = 200;
		log.setLayoutData(logData);
		shell.pack();
		current = this;
	}

	public void show() {
		shell.setBounds(Util.calculateWindowLocation(null, display, shell.getSize().x, shell.getSize().y));
		shell.open();
	}

	// runs r on the UI thread against the current dialog, or drops it when there is none
	private static void onDialog(final Runnable r) {
		final LoadingDialog d = current;
		if (d == null || d.display.isDisposed()) return;
		d.display.asyncExec(new Runnable() {
			public void run() {
				if (!d.shell.isDisposed()) r.run();
			}
		});
	}

	public static void appendText(final String text) {
		System.out.println(text);
		onDialog(new Runnable() {
			public void run() {
				current.log.append(text.endsWith("\n") ? text : text + "\n");
			}
		});
	}

	public static void appendProgress(final int amount) {
		onDialog(new Runnable() {
			public void run() {
				ProgressBar pb = current.progress;
				pb.setSelection(Math.min(pb.getMaximum(), pb.getSelection() + amount));
			}
		});
	}

	public static void setMaxProgress(final int max) {
		onDialog(new Runnable() {
			public void run() {
				current.progress.setMaximum(Math.max(1, max));
			}
		});
	}

	public static void appendMaxProgress(final int amount) {
		onDialog(new Runnable() {
			public void run() {
				current.progress.setMaximum(current.progress.getMaximum() + amount);
			}
		});
	}

	public static void setStatusLabel(final String text) {
		onDialog(new Runnable() {
			public void run() {
				current.statusLabel.setText(text);
			}
		});
	}

	public static void setDeviceLabel(final String text) {
		onDialog(new Runnable() {
			public void run() {
				current.deviceLabel.setText(text);
			}
		});
	}

	public static void jumpToDone() {
		onDialog(new Runnable() {
			public void run() {
				current.progress.setSelection(current.progress.getMaximum());
				current.shell.dispose();
			}
		});
	}
}
