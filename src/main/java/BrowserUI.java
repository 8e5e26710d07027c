/*
 * Base for windows built around one embedded browser. The constructor creates and sizes the shell,
 * and sends every thread's uncaught exceptions to the crash reporter. It then loads the subclass's
 * initial page and registers this object for location and progress events. Background threads
 * reach the page only through mainThreadBrowserExec, which hands a JavaScript snippet to the UI
 * thread. populateDeviceList fills a device picker for subclasses, and the static get*OrDefault
 * helpers read typed plist values with fallbacks for other classes as well.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public abstract class BrowserUI implements LocationListener, ProgressListener {

	protected final Browser myBrowser;

	protected final Shell myShell;

	protected static final String UNKNOWN_NAME = "Unknown Device Name";
	protected static final String UNKNOWN_IOS = "Unknown iOS Version";
	protected static final String UNKNOWN_MODEL = "iOS Device";

	/**
	 * Window size in pixels that subclasses may override. It is applied only when the shell starts
	 * smaller or shouldForceSize returns true.
	 */
	protected int getDesiredHeight() {
		return 752;
	}
	protected int getDesiredWidth() {
		return 1052;
	}

	protected boolean shouldForceSize() {
		return false;
	}


	public BrowserUI(Display display) {
		// Process-wide: background loaders' failures also land here, and each BrowserUI built
		// replaces the previous handler.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread t, Throwable e) {
				System.out.println("uncaught handler");
				Main.runCrashReporter(display, e, true);
			}
		});

		myShell = new Shell(display);

		int theWidth = getDesiredWidth();
		int theHeight = getDesiredHeight();

        // Resizes only when forced or when the shell is smaller in either dimension. The size is
        // applied only if calculateWindowLocation returns exactly the requested width and height;
        // otherwise the shell keeps its current size.
        if ( shouldForceSize() || ( myShell.getSize().x < theWidth || myShell.getSize().y < theHeight ) ) {
			Rectangle attemptedSize = Util.calculateWindowLocation(null, display, theWidth, theHeight);
			if ( attemptedSize.width == theWidth && attemptedSize.height == theHeight ) {
				myShell.setSize(theWidth, theHeight);
			}
		}

		// Closing this window saves preferences and then ends the whole JVM, not just this shell.
		myShell.addListener(SWT.Close, new Listener() {
			public void handleEvent(org.eclipse.swt.widgets.Event event) {
				Preferences.savePreferencesInfo();
				System.exit(0);
			}
		});

		myShell.setImages(Main.icons);
		myShell.setText(Util.getMajorVersionString());

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;

		myShell.setLayout(gridLayout);

		myBrowser = Splitter.getBrowser(myShell);

		myBrowser.addLocationListener(this);
		myBrowser.addProgressListener(this);
		// Clearing event.browser stops any new window the page asks for from opening.
		myBrowser.addOpenWindowListener(new OpenWindowListener() {
			public void open(WindowEvent event) {
				event.browser = null;
			}
		});
		
		// Called from the superclass constructor, so an override runs before the subclass's own
		// field initializers; BatteryStatusUI's override only returns a constant.
		String url = getInitialURL();
		myBrowser.setUrl(url);

		GridData data = new GridData();
		data.grabExcessVerticalSpace = true;
		data.grabExcessHorizontalSpace = true;
		data.verticalAlignment = SWT.FILL;
		data.horizontalAlignment = SWT.FILL;

		myBrowser.setLayoutData(data);

		myShell.layout();
	}

	public Shell getShell() {
		return myShell;
	}


	public abstract String getInitialURL() ;




	/**
	 * syncExec blocks the caller until the UI thread has handed the script over, and the 10 ms
	 * setTimeout lets the page run it on its own event loop. For example, "$('#x').show();"
	 * becomes "setTimeout(function(){ $('#x').show();}, 10);". A disposed browser drops the script
	 * and logs instead.
	 */
	public void mainThreadBrowserExec(final CharSequence cs) {
		myShell.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				if ( ( myBrowser != null ) && ( !myBrowser.isDisposed() ) ) {
					String command = "setTimeout(function(){ " + cs.toString() + "}, 10);";
					myBrowser.execute(command);
				}
				else {
					System.out.println("myBrowser: " + myBrowser);
				}
			}
		});
	}

	/**
	 * Runs r on the UI thread only if every listed composite is non-null and not disposed; one
	 * failed check skips r without notice, and with no composites r always runs.
	 */
	protected void inMainThreadSync(final Runnable r, final Composite... cs) {
		myShell.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {

				for (int i = 0; i < cs.length; i++) {
					if ( cs[i] == null || cs[i].isDisposed()) {
						return;
					}
				}

				r.run();
			}
		});
	}

	// Escapes text for use as HTML content inside a double-quoted JavaScript string.
	protected static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		// Entity-encodes every character that could start markup or break the double-quoted JS
		// string, so no raw quote, backslash or newline reaches it: Tom's "X" becomes Tom&#39;s
		// &quot;X&quot;. Null input returns null.
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				case '\\': out.append("&#92;"); break;
				case '\n': out.append("&#10;"); break;
				case '\r': out.append("&#13;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	protected void populateDeviceList() {
		Thread loadingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The bar sits at 0% during the device query and at 50% after it, and the
				// remaining half is spread across the devices.
				mainThreadBrowserExec("$('#loading_bar').css('width', '0%');");
				String[] device_udids = DeviceBattery.getDeviceUDIDs();
				mainThreadBrowserExec("$('#loading_bar').css('width', '50%');");

				if (device_udids != null) {
					// De-duplicate the device identifiers.
					ArrayList uniquedUDIDS = new ArrayList(device_udids.length);
					for(int i = 0; i < device_udids.length; i++) {
						String udid = device_udids[i];
						// Drops nulls and keeps the first occurrence of each identifier, in order.
						if(udid != null && ! uniquedUDIDS.contains(udid)) {
								uniquedUDIDS.add(udid);
						}
					}
					device_udids = (String[]) uniquedUDIDS.toArray(new String[0]);
					
					for( int i = 0; i < device_udids.length; i++ ) {
						StringBuilder sb = new StringBuilder(500);

						// With 4 devices, integer division gives 50, 62, 75 and 87 for i = 0..3,
						// and the final script sets 100%.
						int progress = 50 + (i * 50 / device_udids.length);

						String udid = device_udids[i];
						// An empty identifier adds no entry, but its progress update still runs.
						if (udid != null && udid.length() > 0) {

							// These defaults stay if the query or parse fails, including a null
							// answer throwing at getBytes; the error is logged and the entry still
							// shows.
							String deviceName = UNKNOWN_NAME;
							String deviceModel = UNKNOWN_MODEL;
							String deviceOS = UNKNOWN_IOS;
							try {
								String xmlPlist = DeviceBattery.getDeviceInfo(udid);
								System.out.println(xmlPlist);

								NSDictionary deviceInfo = (NSDictionary) PropertyListParser.parse(xmlPlist.getBytes("UTF-8"));
								deviceName = getStringOrDefault(deviceInfo, "DeviceName", UNKNOWN_NAME);
								String rawModel = getStringOrDefault(deviceInfo, "ProductType", null);
								// The model shown is Splitter's name for the raw product type,
								// which may be null when the key is missing.
								deviceModel = Splitter.mapTypeToName(rawModel);
								deviceOS = getStringOrDefault(deviceInfo, "ProductVersion", UNKNOWN_IOS);

							} catch (Exception e) {
								e.printStackTrace(System.out);
							}

							sb.append("$('#device_list').append(\"");


							// The three values are URL-encoded in the order name/udid/model, the
							// order BatteryStatusUI.changing splits and decodes them. Encoding
							// also turns single quotes into %27, so they cannot end the href.
							sb.append("<a class='list-group-item' href='dvselect://");
							sb.append(URLEncoder.encode(deviceName));
							sb.append("/");
							sb.append(URLEncoder.encode(udid));
							sb.append("/");
							sb.append(URLEncoder.encode(deviceModel));
							sb.append("'>");

							sb.append("<div class='media'>");
							sb.append("<img class='media-item pull-left' src='iphone_plain.png' />");

							sb.append("<h4 class='list-group-item-heading'>");
							// Visible text is entity-escaped because it sits inside the
							// double-quoted JS string opened above.
							sb.append(escapeHtml(deviceName));
							sb.append("</h4>");

							sb.append("<p class='list-group-item-text'>");
							sb.append(escapeHtml(deviceModel));
							sb.append("</p>");

							sb.append("<p class='list-group-item-text'>iOS ");
							sb.append(escapeHtml(deviceOS));
							sb.append("</p>");

							sb.append("<p class='list-group-item-text'>Device Identifier: ");
							sb.append(escapeHtml(udid));
							sb.append("</p>");

							sb.append("\");");
						}

						// The progress update travels in the same script as the entry, so each
						// device costs one UI round trip.
						sb.append("$('#loading_bar').css('width', '" + progress + "%');");

						mainThreadBrowserExec(sb);
					}

					mainThreadBrowserExec("$('#loading_bar').css('width', '100%'); $('#loading_info').hide(); $('#done_loading_info').show();");
				} else {
					// Only a null device array reaches this panel; an empty array takes the branch
					// above and shows the done message with an empty list.
					mainThreadBrowserExec("$('#loading_bar').css('width', '100%'); $('#loading_info').hide(); $('#nodevice').show();");
				}
			}
		});

		loadingThread.start();
	}
	
	/**
	 * Returns the value only if the key holds a non-empty NSString; a number under that key, or
	 * "", yields the default.
	 */
	public static String getStringOrDefault(NSDictionary src, String key, String deflt) {
		if(src != null) {
			NSObject result = src.get(key);
			if (result != null && result instanceof NSString) {
				String retVal = result.toString();
				if (retVal.length() != 0) {
					return retVal;
				}
			}
		}
		
		return deflt;
	}
	
	/**
	 * Only an NSNumber counts; a string such as "42" is not converted and gives the default, as
	 * does a null dictionary.
	 */
	public static int getIntOrDefault(NSDictionary src, String key, int deflt) {
		if(src != null) {
			NSObject result = src.get(key);
			if (result != null && result instanceof NSNumber) {
				int retVal = ((NSNumber)result).intValue();
				return retVal;
			}
		}
		
		return deflt;
	}
	
	/**
	 * Same rule as getIntOrDefault, but keeps the full long range for byte counts read by
	 * AppSizeComparator and BundleInfo.
	 */
	public static long getLongOrDefault(NSDictionary src, String key, long deflt) {
		if(src != null) {
			NSObject result = src.get(key);
			if (result != null && result instanceof NSNumber) {
				long retVal = ((NSNumber)result).longValue();
				return retVal;
			}
		}
		
		return deflt;
	}
}
