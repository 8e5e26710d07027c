/*
 * Drives a browser-hosted wizard that lists local device backups, analyses the chosen one and
 * turns the findings into a PDF report. Navigation from the page is caught in changing, which
 * decodes custom link schemes into the working device name, UDID and backup folder. Each page load
 * ends in completed, which picks a fill-in or work step from the page URL. Slow work (listing
 * backups, analysis, update check, thumbnail purge) runs on new threads and reaches the page only
 * through mainThreadBrowserExec or inMainThreadSync. Analysis writes an XSL-FO stylesheet and an
 * XML data file to temp files, and generatePDF later combines them into the PDF.
 */
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Acts as its own navigation and load-progress listener, so page flow and page filling both route
 * through this object.
 */
public class PhoneReport extends BrowserUI implements LocationListener, Reloadable, ProgressListener {

	// shared short date/time formatter for backup dates
	protected static DateFormat globalShortFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT); 
	
	// the in-progress backup
	protected File workingBackup;
	/**
	 * Set from the bkselect and dvselect links; read by the activation, finished and registration
	 * steps.
	 */
	protected String workingDeviceName;
	/**
	 * Cleared on the welcome page and when the backup list reloads; passed to the registration,
	 * bundle-info and report classes.
	 */
	protected String workingDeviceUDID;
	public PhoneReport(Display display) {
		super(display);
	}

	@Override
	protected int getDesiredHeight() {
		return 750;
	}

	@Override
	protected int getDesiredWidth() {
		return 1100;
	}
	
	@Override
	protected boolean shouldForceSize(){
		return true;
	}

	@Override
	public String getInitialURL() {
		return Util
				.getHTMLResURL("res/report/welcome.html");
	}

	/**
	 * Cancels the browser's own navigation for each handled link by setting doit to false, then
	 * either loads another wizard page or calls out. Any other location, such as a local wizard
	 * page, is let through unchanged.
	 */
	public void changing(LocationEvent event) {
		if (event.location == null){
			return; // ignore it!
		}
		
		try{
			// pick up clicks on devices and move to the right place...
			if (event.location.startsWith("dvselect://")){
				String url = event.location.substring("dvselect://".length());
				// encoded name, then encoded udid
				int locIndex = url.indexOf("/");
				int locIndex2 = url.indexOf("/", locIndex + 1);
				String deviceName = URLDecoder.decode(url.substring(0, locIndex));
				String deviceUDID = URLDecoder.decode(url.substring(locIndex + 1, locIndex2));
				workingDeviceUDID = deviceUDID;
				workingDeviceName = deviceName;
				event.doit = false;
				myBrowser.setUrl(Util.getHTMLResURL("res/report/toolkit.html"));
			}else if (event.location.startsWith("bkselect://")){
				// Same name/udid prefix as dvselect, followed by the URL-encoded absolute backup
				// path, which is decoded as UTF-8 while the first two parts use the platform
				// default.
				String url = event.location.substring("bkselect://".length());				
				
				// encoded name, then udid, then backup path
				int locIndex = url.indexOf("/");
				int locIndex2 = url.indexOf("/", locIndex + 1);
				String deviceName = URLDecoder.decode(url.substring(0, locIndex));
				String deviceUDID = URLDecoder.decode(url.substring(locIndex + 1, locIndex2));
				// Everything after the second slash is taken as the path, so slashes in it must
				// arrive encoded as %2F, which URLEncoder does when the list is built.
				String urlEncodedBackup = url.substring(locIndex2 + 1);
				String locationAbsPath = URLDecoder.decode(urlEncodedBackup, "UTF-8");
				workingBackup = new File(locationAbsPath);
				workingDeviceName = deviceName;
				workingDeviceUDID = deviceUDID;
				event.doit = false;
				// reportGeneratedAlready returns false for every file, so this branch always
				// continues to the analysis page.
				if (reportGeneratedAlready(workingBackup)){
					// do nothing, just let it through				
				} else {
					// totally replace screens, we're going forward
					myBrowser.setUrl(Util.getHTMLResURL("res/report/analyze.html"));
				}
			} else if (event.location.endsWith("res/report/register.html")){
				// On success reload runs while the activation page is current and moves on; reload
				// throws on any other page.
				if (Registration.registerUDID(workingDeviceUDID, workingDeviceName, myShell, PhoneReport.this)){
					reload();
				}					
				// if error happens, just don't go there...
				event.doit = false;				
			} else if (event.location.contains("licmgmt.html")) {
				Registration.openLicenseManagement();
				event.doit = false;
			} else if (event.location.endsWith("res/report/thumbnails.html")) {
				event.doit = false;
				doPurgeThumbnails();
			} else if (event.location.startsWith("http://") || event.location.startsWith("https://")){
				// open in new window
				event.doit = false;
				// External web links open in the system browser instead of inside the wizard.
				Util.openURLInBrowser(event.location, true);				
			}
		}catch(Exception e){
			// Decode and registration failures are rethrown unchecked because the listener method
			// cannot declare checked exceptions.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns false for every input, so every "ours" flag built from it is false.
	 */
	private boolean reportGeneratedAlready(File toCheck){
		// TODO: we should really check for an existing REPORT.PDF
		return false;
	}

	public void changed(LocationEvent event) {
	}

	public void changed(ProgressEvent event) {
	}

	/**
	 * Called when a page finishes loading; the page's URL suffix selects which step fills or
	 * drives it, so each wizard stage starts its work only once its HTML exists.
	 */
	public void completed(ProgressEvent event) {
		// if loading is done on one of these pages, then some actually needs to go on
		if (myBrowser == null){
			// we've quit or done something odd, just finish
			System.out.println("browser is null, aborting");
			return;
		}
		
		// Reads the browser's current URL rather than the event, so the dispatch follows the page
		// actually shown.
		String location = myBrowser.getUrl();
		if (location == null){
			return; // ignore it!
		}
		
		if (location.endsWith("res/report/backup_select.html")){
			populateBackupList();
		}else if (location.endsWith("res/report/device-select.html")){
			populateDeviceList();
		}else if (location.endsWith("res/report/analyze.html")){
			analyzeBackup();
		}else if (location.endsWith("res/report/activate.html")){
			formatActivationScreen();			
		}else if (location.endsWith("res/report/generate.html")){
			try {
				generatePDF();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}			
		}else if (location.endsWith("res/report/finished.html")){
			fillInFinished();			
		}else if (location.endsWith("res/report/welcome.html")){
			fillInWelcome();			
		}
	}
	
	// reloading is only supported from the activation screen
	@Override
	public void reload(){
		System.out.println("Reload?");
		// Only the activation page has a forward step here, the same choice made after analysis.
		String location = myBrowser.getUrl();
		
		if (location.endsWith("res/report/activate.html")){
			// we're on activation
			moveToGenReportOrActivate();
		} else {
			throw new RuntimeException("Not sure how we go there");
		}		
	}
	
	/**
	 * Starts a fresh wizard run by forgetting the device, then checks for updates off the UI
	 * thread.
	 */
	public void fillInWelcome(){
		workingDeviceUDID = null;
		// we check for a new version and if one exists, show it. This is asynchronous
		// in its own thread the update_available div will be show'n if necessary
	    Thread checkUpdate = new Thread(new Runnable() {
		      public void run() {
		    	  if (!Registration.isLatestVersionUnregistered()){
		    		  // The banner is shown only when the version check reports this is not the
		    		  // latest version.
		    		  mainThreadBrowserExec("$('#update_available').show();");
		    	  }
		      }
		    });
		    checkUpdate.start();
	}
	
	// called after the analysis finishes and when reloading from the activation screen
	private void moveToGenReportOrActivate(){
		// Runs on the analysis thread after analysis and on the UI thread from reload; the URL
		// change is always dispatched synchronously to the UI thread because SWT widgets may only
		// be touched there.
		boolean isTrial = Registration.isTrialForUDID(workingDeviceUDID);
		
		// registered, move to report generation
		if (!isTrial){
			inMainThreadSync(new Runnable(){
				public void run(){
					String url = Util.getHTMLResURL("res/report/generate.html");
					myBrowser.setUrl(url);
				}
			}, new Composite[]{myBrowser});

		} else {
			// trial, go to activation screen
			inMainThreadSync(new Runnable(){
				public void run(){
					String url = Util.getHTMLResURL("res/report/activate.html");
					myBrowser.setUrl(url);
				}
			}, new Composite[]{myBrowser});			
		}		
	}
	
	/**
	 * Clears all working state and scans the backup folder on a worker thread so the page stays
	 * responsive.
	 */
	private void populateBackupList(){
		Thread loadingThread = new Thread(new Runnable() {
			public void run() {
				workingBackup = null;
				workingDeviceName = null;
				workingDeviceUDID = null;
				// get the paths for backups
				String backupPath = BackupLoader.getBackupPath();
				populateBackupList(new String[] { backupPath });				
			}
		});
		loadingThread.start();		
	}
	
	/**
	 * Reads only backupFolders[0]. Builds one summary map per folder entry, sorts them, then
	 * replaces #backup_list in a single script call.
	 */
	private void populateBackupList(String[] backupFolders){
		
		// now we populate devices for each of those folders...
		File backupDirectory = new File(backupFolders[0]);
		File[] directories = backupDirectory.listFiles();
		// listFiles gives null when the path is not a readable directory; the empty array yields
		// an empty list and the bar jumps to 100%.
		if (directories == null) directories = new File[0];
		ArrayList<HashMap> backupSummaries = new ArrayList<HashMap>();

		// A float so the percentage below divides exactly: with 4 entries, entry 0 gives 25.0%.
		float numDirs = directories.length;
		
		// go through the folders and find all the backups
		for (int i = 0; i < directories.length; i++){
			File parent = directories[i];
			boolean ours = reportGeneratedAlready(parent);
			
			// Defaults stay in place for any value a plist does not supply or fails to yield.
			String deviceName = "Unknown Device Name";
			String deviceUDID = "missing_udid";
			String backupDate = "Unknown Backup Date";
			
			// without an Info.plist, plain files are skipped and directories
			// are listed as possibly corrupt backups
			File info = new File(parent, "Info.plist");
			// Plain files without Info.plist are skipped; directories are kept and labelled as
			// possibly corrupt, with a UDID pulled from the fixed-name plist when it exists.
			if (!info.exists() && !ours){
				if (!parent.isDirectory()){
					continue;
				}
				
				// it's a directory, so lets look for an iCloud file and check it's UDID					
				deviceName = "Possible Corrupt Backup Folder with folder name: " + parent.getName();
				// Reads additionalInfo/udid from that plist; any parse or cast failure leaves
				// "missing_udid".
				File iCloud = new File(parent, "a8be21ab738689d12592dcc4ead78c1c540ca1ee");
				try{
				    if (iCloud.exists()){
						NSDictionary iCloudInfo = (NSDictionary) PropertyListParser.parse(iCloud);
						if (iCloudInfo != null){
							NSDictionary addn = (NSDictionary) iCloudInfo.objectForKey("additionalInfo");
							if (addn != null){
								NSString nsudid = (NSString) addn.objectForKey("udid");

								if (nsudid != null){
									deviceUDID = nsudid.toString();
								}
							}							
						}
				    }
				} catch(Exception e ){
					// don't do anything should just ignore the file...
				}				
			}
			
			File manifest = new File(parent, "Manifest.plist");
			if (!manifest.exists() && !ours){
				// Without Manifest.plist the folder's modification time becomes the shown date; a
				// date from Info.plist below still replaces it.
				backupDate = globalShortFormatter.format(new Date(parent.lastModified()));
			}

			Date actualBackupDate = null;
			// Starts as the folder-derived name so a folder without Info.plist still has a usable
			// name in its link.
			String actualDeviceName = deviceName;
			
			try{
				if (info.exists()){
					NSDictionary infoDict = (NSDictionary) PropertyListParser.parse(info);
					NSString nsname = (NSString) infoDict.objectForKey("Display Name");
					if (nsname != null){
						deviceName = nsname.toString();
					}
					// "Device Name" feeds the link, while "Display Name" is only shown; when
					// "Device Name" is absent the display name is used for both.
					nsname = (NSString) infoDict.objectForKey("Device Name");
					if (nsname != null){
						actualDeviceName = nsname.toString();
					}else{
						actualDeviceName = deviceName;
					}
					nsname = (NSString) infoDict.objectForKey("Unique Identifier");
					if (nsname != null){
						deviceUDID = nsname.toString();
					}					
					NSDate nsdate = (NSDate) infoDict.objectForKey("Last Backup Date");
					if (nsdate != null){
						actualBackupDate = nsdate.getDate();
						backupDate = globalShortFormatter.format(actualBackupDate);
					}
				} 
				
				// if the backup date wasn't present, let's see if we can
				// grab from the Manifest
				if (actualBackupDate == null && manifest.exists()){
					// The manifest "Date" is read only when Info.plist gave no "Last Backup Date".
					NSDictionary infoDict = (NSDictionary) PropertyListParser.parse(manifest);
					NSDate nsdate = (NSDate) infoDict.objectForKey("Date");
					if (nsdate != null){
						actualBackupDate = nsdate.getDate();
						backupDate = globalShortFormatter.format(actualBackupDate);
					}
				}
			}catch(Exception e ){
				// don't do anything should just ignore the file...
			}
				
			// build an object to represent this backup...
			HashMap deviceInfo = new HashMap();
			deviceInfo.put("deviceName", deviceName);
			deviceInfo.put("actualDeviceName", actualDeviceName);
			deviceInfo.put("deviceUDID", deviceUDID);
			deviceInfo.put("backupDate", backupDate);
			deviceInfo.put("ours", new Boolean(ours));
			deviceInfo.put("parentAbsPath", parent.getAbsolutePath());
			
			if (actualBackupDate != null){
				// useful for sorting, if possible
				deviceInfo.put("actualBackupDate", actualBackupDate);
			}			
			
			// The loading bar advances after each entry, including those that failed to parse.
			backupSummaries.add(deviceInfo);
			
			// always update the loading bar
			mainThreadBrowserExec("$('#loading_bar').css('width', '" + ((i+1) * 100 / numDirs) + "%');");
		}
		
		// newest backups first, undated ones last
		Collections.sort(backupSummaries, new Comparator<HashMap>(){
			// Dated backups sort newest first, and those without actualBackupDate come after every
			// dated one; two undated entries compare equal, keeping their listing order since the
			// sort is stable.
			public int compare(HashMap o1, HashMap o2){
				Date d1 = (Date) o1.get("actualBackupDate");
				Date d2 = (Date) o2.get("actualBackupDate");
				if (d1 == null && d2 == null){
					return 0;
				}else if (d1 == null){
					return 1;
				}else if (d2 == null){
					return -1;
				}else{
					return d2.compareTo(d1);
				}
			}
			
			public boolean equals(HashMap o1, HashMap o2){
				Date d1 = (Date) o1.get("actualBackupDate");
				Date d2 = (Date) o2.get("actualBackupDate");
				if (d1 != null && d2 != null){
					return d1.equals(d2);
				}
				return d1 == d2;
			}
		});

		
		// Capacity guess of about 300 characters per entry plus 500 for the surrounding script.
		StringBuilder sb = new StringBuilder(backupSummaries.size() * 300 + 500);
		// The whole list is one double-quoted JavaScript string, so every inserted value must be
		// escaped for both HTML and JavaScript.
		sb.append("$('#backup_list').html(\"");
		for (HashMap deviceInfo : backupSummaries){
			boolean ours = ((Boolean) deviceInfo.get("ours")).booleanValue();
			String backupDate = (String) deviceInfo.get("backupDate");
			String deviceName = (String) deviceInfo.get("deviceName");
			String deviceUDID = (String) deviceInfo.get("deviceUDID");
			String parentAbsPath = (String) deviceInfo.get("parentAbsPath");
			String actualDeviceName = (String) deviceInfo.get("actualDeviceName");

			// The href carries name, UDID and path in the exact order and slash layout that the
			// bkselect branch of changing decodes.
			sb.append("<a class='list-group-item' href='bkselect://");
			try{
				sb.append(URLEncoder.encode(actualDeviceName));
				sb.append("/");
				sb.append(URLEncoder.encode(deviceUDID));
				sb.append("/");
				sb.append(URLEncoder.encode(parentAbsPath, "UTF-8"));

			}catch(UnsupportedEncodingException uee){
			      throw new RuntimeException(uee);
			}
			sb.append("'>");
			sb.append("<div class='media'>");
			
			sb.append("<img class='media-item pull-left' src='iphone_plain.png' />");
			
			sb.append("<h4 class='list-group-item-heading'>");
			// HTML escaping runs first, then JavaScript escaping, so quotes in a name cannot end
			// the string and tags are shown as text.
			sb.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(deviceName)));
			
			if (!ours){
				sb.append(" - ");
				sb.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(backupDate)));
			}			
			sb.append("</h4>");
			sb.append("</div>");
			sb.append("</a>");		
		}

		sb.append("\");");
		// Appended after the list so the done state appears only once the HTML is in place.
		sb.append("$('#loading_bar').css('width', '100%'); $('#loading_info').hide(); $('#done_loading_info').show();");
		
		mainThreadBrowserExec(sb);
	}	
	

	/**
	 * Fills the activation page for one of two trial kinds; the savings figure is always the
	 * display form of zero bytes.
	 */
	public void formatActivationScreen(){
		StringBuilder sb = new StringBuilder();
		sb.append("$('#savings').text('");
		sb.append(CleanerBrowser.byteCountToDisplaySize(0));
		sb.append("');");
		sb.append("$('.devicename').text('");
		sb.append(org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(workingDeviceName));
		sb.append("');");
        // A per-device trial shows code entry; otherwise the device must be on trial, and any
        // other state throws.
        if (Registration.isPerDeviceTrial()){
            // normal trial, just go to register page
            sb.append("$('#need_code').show();");
            sb.append("$('#need_activation').hide();");
            sb.append("$('#register_verb').text('Register');");
            sb.append("$('.titleproduct').text('");
            sb.append(Util.getProductName());
            sb.append("');");
        }else{
            // need to check registration information
            if (Registration.isTrialForUDID(workingDeviceUDID)){
                // Shows the activation panel with the remaining activation count from
                // Registration.
                sb.append("$('#need_code').hide();");
                sb.append("$('#need_activation').show();");
                sb.append("$('#register_verb').text('Activate');");
                sb.append("$('.titleproduct').text('");
                sb.append(Util.getProductName());
                sb.append("');");
                long numActivations = Registration.remainingActivations();
                sb.append("$('#num_activations').text('");
                sb.append(Long.toString(numActivations, 10));
                sb.append("');");
                // With zero or fewer activations left the activate button is hidden, leaving no
                // way forward from this panel.
                if (numActivations <= 0){
                    sb.append("$('#activate_button').hide();");
                }
            }else{
                throw new RuntimeException("How did I get here?");
            }
        }
		mainThreadBrowserExec(sb.toString());
	}

	/**
	 * Fills the final page with the zero-bytes savings text and the device name.
	 */
	public void fillInFinished(){
		StringBuilder sb = new StringBuilder("$('.savings').text('");
		sb.append(CleanerBrowser.byteCountToDisplaySize(0));
		sb.append("');");
		sb.append("$('.devicename').text('");
		sb.append(org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(workingDeviceName));
		sb.append("');");
		mainThreadBrowserExec(sb.toString());
	}
		
	
	/**
	 * Set when strict backup parsing fails and the lenient parser is used instead.
	 */
	private boolean backupHasError = false;
	
	// time to do the backup analysis, we switch to Javascript and just
	// wait for updates through that mechanism
	private void analyzeBackup(){
	    // Parses the backup database and builds the report on a worker thread; progress reaches
	    // the page through the status methods.
	    Thread analyzingThread = new Thread(new Runnable() {
		      public void run() {
		    	  // A null result from the strict parser triggers a second, lenient parse of the
		    	  // same backup.
		    	  ArrayList<MBDB.Record> mbdb = MBDB.parseMBDBStrict(workingBackup);
		    	  if (mbdb == null){
		    		  backupHasError = true;
		    	      // ok, so we have an error
		    		  mbdb = MBDB.parseMBDB(workingBackup);
		    	  }
		    	  
		    	  try{
		    		  generateReport(mbdb);
		    	  } catch(Exception ioe){
		    		  throw new RuntimeException(ioe);
		    	  }
		      }
		    });
	    analyzingThread.start();
		
	}	
	
	/**
	 * Each report writes its own FO and XML output and returns the records it handled.
	 */
	private void runReport(Report r, ArrayList<MBDB.Record> mbdb, org.apache.commons.lang3.tuple.ImmutablePair<Keybag, Boolean> kbe, Writer writer, Writer xmlWriter){
		ArrayList<MBDB.Record> toRemove = r.generateReport(mbdb, workingBackup, kbe, writer, xmlWriter, this);
		// Removing handled records means each later report sees only what earlier ones left, so
		// the order of runReport calls changes the results.
		mbdb.removeAll(toRemove);
		myCurrentPhase ++;
	}
	
	/**
	 * Must run after workingBackup and workingDeviceUDID are set; it leaves _foTmp and _foXML
	 * closed and complete for generatePDF, then moves to generation or activation.
	 */
	private void generateReport(ArrayList<MBDB.Record> mbdb) throws Exception {
		// this lets us have an accurate progress bar
		myNumReportPhases = 9;
		// Nine phases: the bundle-info step plus eight runReport calls each add one to
		// myCurrentPhase.
		myCurrentPhase = 0;
		myCurrentProgress = 0;
		updatePrimaryStatusText("Starting analysis...");
		updateDetailStatusText("Looking to see if backup is encrypted...");
		
		// get the keybag, asking for the backup password if needed
		String prompt = "In order to read your backup, we will need your backup password.\n" +
	               "This is the password you type into iTunes when trying to restore the backup.\n" +
	               "This password remains on your computer and is never transmitted anywhere.";
		// When the flag is null or true and no keybag came back, the password step failed, so the
		// page shows the no-password panel and analysis stops.
		org.apache.commons.lang3.tuple.ImmutablePair<Keybag, Boolean> kbe = EncryptionReader.getKeybag(workingBackup, prompt, "");
		if (kbe.right == null || kbe.right.booleanValue()){
			if (kbe.left == null){
				mainThreadBrowserExec("$('#dflt').hide(); $('#nopassword').show();");
				return;
			}
		}		
		
		// getting the Bundle info takes a while, and will be used for some
		// later calculations, so lets do it up front
		updatePrimaryStatusText("Collecting photo and music file-size data from device. This may take a few moments...");

		BundleInfo bundleInfo;
		try{
			// A NoDeviceException here stops analysis and shows the no-device panel instead of a
			// report.
			bundleInfo = new BundleInfo(workingDeviceUDID, this);
			myCurrentPhase ++;
		}catch(BundleInfo.NoDeviceException nde){
			// just get out
			mainThreadBrowserExec("$('#dflt').hide(); $('#nodevice').show();");
			return;
		}
		
		
		// make the TMP files
		_foTmp = File.createTempFile("trash", ".fo");
		// The .fo file becomes an XSLT stylesheet and the .xml file its input data; both are
		// deleted when the JVM exits.
		_foXML = File.createTempFile("trash", ".xml");
		_foTmp.deleteOnExit();
		_foXML.deleteOnExit();
		
		Writer writer = new BufferedWriter(new FileWriter(_foTmp));
		Writer xmlWriter = new BufferedWriter(new FileWriter(_foXML));
		
		// Header, section header, reports, section footer, footer: each closing write ends tags
		// opened by an earlier resource, so this order must hold.
		writeReportFOHeader(writer, xmlWriter);
		writeReportFOSectionHeader(writer);
		runReport(new ReportDeviceInfo(workingDeviceUDID), mbdb, kbe, writer, xmlWriter);
		runReport(new ReportBattery(workingDeviceUDID), mbdb, kbe, writer, xmlWriter);
		runReport(new ReportDeviceSpace(bundleInfo), mbdb, kbe, writer, xmlWriter);
		runReport(new ReportUnusedApps(bundleInfo), mbdb, kbe, writer, xmlWriter);
		runReport(new ReportApps(bundleInfo), mbdb, kbe, writer, xmlWriter);
		runReport(new ReportUninstalledAppData(bundleInfo), mbdb, kbe, writer, xmlWriter);
		runReport(new ReportSMSOrphans(), mbdb, kbe, writer, xmlWriter);		
		runReport(new ReportDuplicates(), mbdb, kbe, writer, xmlWriter);
		
		updatePrimaryStatusText("Finishing analysis...");
		writeReportFOSectionFooter(writer);
		writeReportFOFooter(writer, xmlWriter);
		// Closing flushes both buffered writers; generatePDF reads the files from disk and would
		// otherwise see partial output.
		writer.close();
		xmlWriter.close();
		updatePrimaryStatusText("Done!");
		
		// Only reached after both files are complete, so the generate page can safely read them.
		moveToGenReportOrActivate();
	}
	File _foTmp = null;
	File _foXML = null;
	
	/**
	 * Applies the FO file as an XSLT stylesheet to the XML data and streams the result into FOP to
	 * render the PDF.
	 */
	private void generatePDF() throws Exception{
        mainThreadBrowserExec("$('#stuff').append('Making the PDF....<br/>');");
        FopFactory fopFactory = FopFactory.newInstance(new File(".").toURI());
        // Written as dpr_report.pdf in the user's Downloads folder, replacing any earlier report
        // of that name.
        File outFile = new File(System.getProperty("user.home") + File.separator + "Downloads", "dpr_report.pdf");
        OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
        try{
            Fop fop = fopFactory.newFop("application/pdf", out);
            // the generated FO file is the stylesheet, the XML file provides the input
            TransformerFactory factory = TransformerFactory.newInstance();
            // The transformer's SAX output goes straight to FOP's handler, so no intermediate FO
            // document is written.
            Source xslt = new StreamSource(_foTmp);
            Transformer transformer = factory.newTransformer(xslt);
            Source src = new StreamSource(_foXML);
            Result res = new SAXResult(fop.getDefaultHandler());
            transformer.transform(src, res);
        } finally{
            // The output stream is closed even when the transform throws.
            out.close();
        }


        mainThreadBrowserExec("$('#stuff').append('Done! PDF opening...<br/>'); $('#nextbutton').show();");

        Util.openFile(outFile.getAbsolutePath());
        
        // Clearing the fields means another PDF needs a new generateReport run first.
        _foTmp = null;
        _foXML = null;
	}
	
	/**
	 * Resources are looked up relative to Util's package; template and body stylesheet are
	 * concatenated into one writer, and "<dpr>" opens the XML root.
	 */
	private void writeReportFOHeader(Writer writer, Writer xmlWriter) throws IOException{
		InputStream stream = Util.class.getResourceAsStream("res/fop/report-template.fo");
		IOUtils.copy(stream, writer, Charset.forName("UTF-8"));
		stream.close();
		
		stream = Util.class.getResourceAsStream("res/fop/report-body.xslt");
		IOUtils.copy(stream, writer, Charset.forName("UTF-8"));
		stream.close();
		// Every report's XML output sits inside this root, which writeReportFOFooter closes.
		xmlWriter.write("<dpr>");
	}
	
	private void writeReportFOFooter(Writer writer, Writer xmlWriter) throws IOException{
		// Closes, innermost first, the FO root, XSL template and stylesheet left open by the two
		// header resources.
		writer.write("</fo:root>  </xsl:template> </xsl:stylesheet>");
		xmlWriter.write("</dpr>");
	}
	
	private void writeReportFOSectionHeader(Writer writer) throws IOException{
		InputStream stream = Util.class.getResourceAsStream("res/fop/report-section.fo");
		IOUtils.copy(stream, writer, Charset.forName("UTF-8"));
		stream.close();
	}
	
	private void writeReportFOSectionFooter(Writer writer) throws IOException{
		// Closes the flow and page sequence opened by report-section.fo.
		writer.write("</fo:flow> </fo:page-sequence>");
	}
	
	// primary status info
	public void updatePrimaryStatusText(String text){
		updateStatusText(text, false);
	}
	
	// secondary status info
	public void updateDetailStatusText(String text){
		updateStatusText(text, true);
	}
	
	private int myNumReportPhases = 0;
	private int myCurrentPhase = 0;
	private double myCurrentProgress = 0;

	/**
	 * Progress is completed phases plus a fraction of the current one: with 9 phases each is about
	 * 11.11, so phase 2 with 0.5 gives 22.22 + 5.56 = 27.78.
	 */
	public void incrementPhaseProgressToPercent(double percent){
		double eachPhase = 100.0 / myNumReportPhases;

		myCurrentProgress = (eachPhase * myCurrentPhase) + (eachPhase * percent);
	}
	
	private void updateStatusText(String text, boolean subtext){
	    // Escaped for use inside the single-quoted JavaScript strings built below.
	    String toShow = org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(text);
	    StringBuilder sb;
	    if (subtext){
	    	sb = new StringBuilder("$('#status_detail').text('");
	    } else {
	    	sb = new StringBuilder("$('#status').text('");
	    }
	    sb.append(toShow);
	    sb.append("');");
	    // The bar width is refreshed on every status message, so progress is shown only when text
	    // is posted.
	    if (myCurrentProgress >= 0){
	    	sb.append("$('#loading_bar').css('width', '");
	    	sb.append(Double.toString(myCurrentProgress));
	    	sb.append("%');");
	    }	    
	    // At 100% or more the bar loses its 'active' class, ending its animation.
	    if (myCurrentProgress >= 100.0){
	    	sb.append("$('#loading_bar_parent').removeClass('active');");
	    }
	    
	    // Only primary messages are added to the running log, each followed by a line break.
	    if (!subtext){
	    	sb.append("$('#log').append('");
	    	sb.append(toShow);
	    	sb.append("');");
	    	sb.append("$('#log').append('<br/>');");
	    }	    
	    mainThreadBrowserExec(sb);
	}
	
	private void doPurgeThumbnails(){

	    Thread loadingThread = new Thread(new Runnable() {
		      public void run() {
		    	  // just go in-process and call the existing deletion routine
		    	  DeviceBattery.deletePath(workingDeviceUDID, "/PhotoData/Thumbnails", PhoneReport.this);
		    	  updateDetailStatusText("Done! Close this program and restart the iPhone.");
		      }
		    });
	    loadingThread.start();
	}
}
