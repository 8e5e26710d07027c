/*
 * Shows a crash report in its own resizable SWT window: a read-only intro, then a scrolling
 * read-only text area holding system details and the full chain of errors. Two buttons act on that
 * text, one handing a mailto URL with the report to the operating system's mail handler and one
 * putting it on the clipboard. The constructor builds every widget and then fills the text area,
 * so show() only has to open the window.
 */
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/*
 * Essentially a modeless dialog popped up when the app crashes
 */
public class CrashReporter {
	private Shell myWindow;

	private final Text myTextArea;
	private ResourceBundle res;
	
	public CrashReporter(Display parent, Throwable t) {
		myWindow = new Shell(parent, SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
		// The returned rectangle supplies both the window's size (asked for as 600 by 400) and its
		// position.
		Rectangle clientConstraints = Util.calculateWindowLocation(null, parent, 600, 400);

		res = Resources.getLocalizedStringsBundle();
		
		myWindow.setText(res.getString("CRASH_REPORTER_TITLE"));
		myWindow.setImages(Main.icons);
		
		myWindow.setSize(clientConstraints.width, clientConstraints.height);
		myWindow.setLocation(clientConstraints.x, clientConstraints.y);
		
		myWindow.setLayout(new GridLayout());
		
		// Closing this window ends the whole process with status 0, not just the dialog.
		myWindow.addListener(SWT.Close, new Listener() {
			@Override
			public void handleEvent(Event event) {
				System.exit(0);
			}
		});
		
		Text introLabel = new Text(myWindow, SWT.READ_ONLY | SWT.WRAP);
		introLabel.setBackground(parent.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		introLabel.append(res.getString("CRASH_REPORTER_INTRO"));
		
		// Only this area grabs extra space in the grid layout, so it alone grows when the window
		// is resized.
		myTextArea  = new Text(myWindow, SWT.READ_ONLY | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gridData = new GridData();
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		myTextArea.setLayoutData(gridData);
		
		final Button email = new Button(myWindow, SWT.PUSH);
		email.setText(res.getString("CRASH_REPORTER_SUBMIT_BUTTON"));
		
		email.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// The subject and body-prefix strings are used exactly as stored, and only the
					// report text is URL-encoded as UTF-8, turning spaces into "+" and newlines
					// into "%0A".
					String mailURL = "mailto:"+res.getString("CRASH_REPORTER_EMAIL_DEST")+"?"
							+ "subject="+res.getString("CRASH_REPORTER_EMAIL_SUBJECT_ENCODED")+"&"
							+ "body="+res.getString("CRASH_REPORTER_EMAIL_TEXT_ENCODED")+URLEncoder.encode(myTextArea.getText(), "UTF-8");
					String os = System.getProperty("os.name");
					// Any OS name without "Mac" or "mac" takes the rundll32 branch.
					if (os.contains("Mac") || os.contains("mac")) {
						Runtime.getRuntime().exec("open "+mailURL);
					} else {
						Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler "+mailURL);
					}
				} catch (Exception ioe) {
					// Any failure, whether in encoding or in starting the command, disables the
					// mail button for good, which leaves copying as the way out.
					email.setEnabled(false);
				}
			}
		});
		
		Button copy = new Button(myWindow, SWT.PUSH);
		copy.setText(res.getString("CRASH_REPORTER_COPY_BUTTON"));
		
		copy.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	// A new clipboard is made on each click and disposed once its contents are set.
            	Clipboard clipboard = new Clipboard(myWindow.getDisplay());
				String textData = myTextArea.getText();
				TextTransfer textTransfer = TextTransfer.getInstance();
				Transfer[] transfers = new Transfer[]{textTransfer};
				Object[] data = new Object[]{textData};
				clipboard.setContents(data, transfers);
				clipboard.dispose();
            }
        });

		setupWithError(t);
	}
	
	private void setupWithError(Throwable t) {
		myTextArea.append(res.getString("CRASH_REPORTER_EMAIL_INTRO")+" "+res.getString("CRASH_REPORTER_EMAIL_DEST")+"\n\n");
		
		// If any step here throws, the rest of this block is skipped, but the error text below is
		// still written.
		try {
			myTextArea.append(System.getProperty("os.name") + " " +
					System.getProperty("os.version") + " " + System.getProperty("os.arch") +
					" -- " + System.getProperty("java.home") + " -- " +
					System.getProperty("java.version") + "\n\n");
	
			myTextArea.append(Util.getVersionString());
			myTextArea.append(Registration.isPerDeviceTrial() ? " Trial version\n\n" : " Full version " + Registration.getLicenseCode() + "\n\n");
			myTextArea.append(Main.USE_WEBKIT ? "Using webkit\n\n" : "Using IE\n\n");
			
			myTextArea.append("Free memory (bytes): " + Runtime.getRuntime().freeMemory() + "\n");
			long maxMemory = Runtime.getRuntime().maxMemory();
			// maxMemory() returns Long.MAX_VALUE when the VM has no limit.
			myTextArea.append("Maximum memory (bytes): " +
					(maxMemory == Long.MAX_VALUE ? "no limit" : maxMemory) + "\n");
			myTextArea.append("Total memory (bytes): " +
					Runtime.getRuntime().totalMemory() + "\n");
		} catch (Throwable noYou) {
			// oh well, do without
		}
		// Walks the cause chain: for A caused by B, it writes A's message and trace, a blank line,
		// then B's message and trace, with no separator after the last.
		while (t != null) {
			String msg = t.getMessage();
			myTextArea.append(msg == null ? "No message from Java VM" : msg);
			myTextArea.append("\n\n");
	
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			myTextArea.append(sw.toString());
			
			t = t.getCause();
			if (t != null) {
				myTextArea.append("\n\n");
			}
		}
	}
	
	
	public boolean isDisposed() {
		return myWindow.isDisposed();
	}
	
	public void show() {
		myWindow.open();
	}
	
	public Shell getShell() {
		return myWindow;
	}
}
