import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.net.URLDecoder;

import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Display;

public class BatteryStatusUI extends BrowserUI {

	/**
	 * Console entry that prints the raw battery answer for each connected device identifier, after
	 * the log files are set up.
	 */
	public static void main2(String[] args) {
		Main.setup_logfiles();
		
		String[] device_udids = DeviceBattery.getDeviceUDIDs();
		for(int i = 0; i < device_udids.length; i++) {
			System.out.println("[" + device_udids[i] + "] Battery info is: " + DeviceBattery.getBatteryInfo(device_udids[i]));
		}
	}
	
	/**
	 * Written on the UI thread by changing and read by the scan thread once the scan page loads;
	 * null until a device is picked.
	 */
	private String workingDeviceUDID = null;
	private String workingDeviceName = null;
	private String workingDeviceModel = null;
	
	public BatteryStatusUI(Display display) {
		super(display);
	}
	
	@Override
	public String getInitialURL() {
		return Util.getHTMLResURL("res/battery/welcome.html");
	}

	
	/***********************************************
	 *
	 * OVERRIDDEN BROWSER METHODS
	 *
	 ***********************************************/
	
	@Override
	public void changing(LocationEvent levt) {
		try {
			if(levt.location == null)
				return;
			if(levt.location.startsWith("dvselect://")) {
				String url = levt.location.substring(11);
				int locIndex = url.indexOf("/");
				int locIndex2 = url.indexOf("/", locIndex + 1);
				String deviceName = URLDecoder.decode(url.substring(0, locIndex));
				String deviceUDID = URLDecoder.decode(url.substring(locIndex + 1, locIndex2));
				String deviceModel = URLDecoder.decode(url.substring(locIndex2 + 1));
				
				workingDeviceUDID = deviceUDID;
				workingDeviceName = deviceName;
				workingDeviceModel = deviceModel;
		
				// The fake scheme must not load, so navigation is cancelled and the scan page
				// loads instead; its completed event then starts populateScanPage.
				levt.doit = false;
				myBrowser.setUrl(Util.getHTMLResURL("res/battery/battery_scan.html"));
			}
			else if(levt.location.contains("licmgmt.html")) {
				Registration.openLicenseManagement();
				
				//cancel event
				levt.doit = false;
			}
			else if(levt.location.startsWith("http://") || levt.location.startsWith("https://")) {
				//cancel event and open in external browser
				levt.doit = false;
				Util.openURLInBrowser(levt.location, true);
			}
		}
		catch(Exception e) {
			// Rethrown unchecked because changing cannot declare checked exceptions; the default
			// handler set in BrowserUI then reports it.
			throw new RuntimeException(e);
		}
	}

	public void changed(LocationEvent levt) {
	}
	
	@Override
	public void changed(ProgressEvent event) {}
	
	@Override
	public void completed(ProgressEvent event) {
		if(myBrowser == null)
			return;

		String location = myBrowser.getUrl();
		if(location == null)
			return;
		
		// Matches on the URL's tail so the check holds whatever base Util.getHTMLResURL puts in
		// front of the resource path.
		if(location.endsWith("res/battery/welcome.html")) {
			fillInWelcome();
		}
		else if(location.endsWith("res/battery/device_select.html")) {
			populateDeviceList();
		}
		else if(location.endsWith("res/battery/battery_scan.html")) {
			populateScanPage();
		}
	}

	
	/***********************************************
	 *
	 * LOGIC METHODS
	 *
	 ***********************************************/
	

	public void fillInWelcome() {
		// Check to see if there's an update.
		Thread checkUpdate = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread so the welcome page is not held up by the check; the
				// banner is revealed only when the check returns false.
				if(!Registration.isLatestVersionUnregistered()) {
					mainThreadBrowserExec("$('#update_available').show();");
				}
			}
		});
		checkUpdate.start();
	}
	
	private void populateScanPage() {
		System.out.println("populate scan page");
		
		Thread loadingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Copied into locals at start so the whole scan describes one device, even if the
				// fields change later.
				String udid = workingDeviceUDID;
				String deviceName = workingDeviceName;
				String deviceModel = workingDeviceModel;

				StringBuilder titleSb = new StringBuilder(500);
				titleSb.append("$('#device_name').text('");
				// escapeEcmaScript keeps quotes in the name from ending the single-quoted JS
				// string, and .text() inserts the value as text rather than markup.
				titleSb.append(org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(deviceName));
				titleSb.append("');");
				titleSb.append("$('#device_model').text('");
				titleSb.append(org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(deviceModel));
				titleSb.append("');");
				mainThreadBrowserExec(titleSb);
				titleSb = null;

				// A null answer skips parsing and leads straight to the "too old" message below.
				String batteryInfoS = DeviceBattery.getBatteryInfo(udid);
				System.out.println(batteryInfoS);
				boolean gotInfo = false;
				if(batteryInfoS != null) {
					try {
						NSDictionary batteryInfo = (NSDictionary) PropertyListParser.parse(batteryInfoS.getBytes("UTF-8"));
						
						// Only the GasGauge sub-dictionary is used; if it is absent, gotInfo stays
						// false and the "too old" message is shown.
						batteryInfo = (NSDictionary) batteryInfo.get("GasGauge");
						if(batteryInfo != null) {
							StringBuilder sb = new StringBuilder(1000);
							sb.append("$('#analysis_results').append('");

							String success = getStringOrDefault(batteryInfo, "Status", null);
							System.out.println("status? : " + success);
							// Any status other than "Success" (case ignored), or none, leaves
							// gotInfo false, giving the "too old" message.
							if(success != null && success.equalsIgnoreCase("Success")) {
								int cycleCount = getIntOrDefault(batteryInfo, "CycleCount", 0);
								int designCapacity = getIntOrDefault(batteryInfo, "DesignCapacity", 1);
								int fullCapacity = getIntOrDefault(batteryInfo, "FullChargeCapacity", 0);
								
									// Only integers go into this markup, so the single-quoted JS
									// string needs no escaping here.
									sb.append("<p>CycleCount: " + cycleCount);
									sb.append("</p><p>Design Capacity: " + designCapacity);
									sb.append("</p><p>Capacity Now: " + fullCapacity);
									sb.append("</p>");
								
								sb.append("');");
								mainThreadBrowserExec(sb);
								
								gotInfo = true;
							}
						}
					}
					catch(Exception e) {
						e.printStackTrace(System.out);
						mainThreadBrowserExec("$('#analysis_results').append('<p>The battery information your device gave could not be read.</p>');");
						gotInfo = true; // said so, instead of calling the iOS version too old
					}
				}
				// Every path appends one message: figures on success, a read error when parsing
				// throws, otherwise this one.
				if(! gotInfo) {
					mainThreadBrowserExec("$('#analysis_results').append('<p>It appears your device is running an iOS version too old to give us the battery information.</p>');");
				}

				//All done!
				mainThreadBrowserExec("$('#loading_info').hide(); $('#analysis_results').show(); $('#back_button').removeClass('disabled');");
			}
		});
		loadingThread.start();
	}
	
}
