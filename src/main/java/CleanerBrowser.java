import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Registers as the browser's location, progress and reload handler, so one instance receives every
 * page change for the wizard.
 */
public class CleanerBrowser extends BrowserUI implements LocationListener, Reloadable, ProgressListener {
	// is it time to support beta iOS 9 step-down
	private static final boolean SUPPORTS_BETA_STEP_DOWN = false;
	/**
	 * Short date-and-time format for the dates shown in the backup selection list.
	 */
	protected static DateFormat globalShortFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	/**
	 * Backup folder picked on the selection page; set by the bkselect, bkadvrpr and bkios9sd
	 * handlers and read by analysis, cleaning and advanced repair.
	 */
	protected File workingBackup;
	/**
	 * Device name decoded from the selection URL; shown on the analyze, activation and finished
	 * pages.
	 */
	protected String workingDeviceName;
	/**
	 * UDID decoded from the selection URL; used for trial and registration checks and copied into
	 * a generated Manifest.plist when it is 40 characters long.
	 */
	protected String workingDeviceUDID;
	/**
	 * Temporary text file filled by validateBackupForRestore with the records it dropped or
	 * blanked; null until then, or if the file could not be created. The dbrhelp handler reads it.
	 */
	protected File repairHistoryFile;
	// marks a backup folder as created by us
	protected static final String CLEAN_MARK_FILENAME = Kind.softwareKind == Kind.SoftwareKind.REPAIR ? "dpc.dpc" : "cleaner.dpc";

	public CleanerBrowser(Display display) {
		super(display);
	}

	/**
	 * Picks the first page by product kind: REPAIR starts on its own welcome page, every other
	 * kind on the shared one.
	 */
	@Override
	public String getInitialURL() {
		String url;
		switch (Kind.softwareKind) {
		case REPAIR:
			url = Util.getHTMLResURL("res/cleaner/repair_welcome.html");
			break;
		default:
			url = Util.getHTMLResURL("res/cleaner/welcome.html");
			break;
		}
		return url;
	}

	/**
	 * Cancels navigation to each recognized pseudo-URL (doit = false) and runs its action instead;
	 * locations that match no branch load normally. Checked exceptions are wrapped in a
	 * RuntimeException.
	 */
	@Override
	public void changing(LocationEvent event) {
		if (event.location == null)
			return;
		try {
			if (event.location.startsWith("bkselect://") ||
					event.location.startsWith("bkadvrpr://") || // advanced repair
					event.location.startsWith("bkios9sd://")) // ios 9 step down
			{
				// All three prefixes are 11 characters long. The remainder is name/udid/path; for
				// example "My%20Phone/ABC/%2FUsers%2Fx" splits into "My Phone", "ABC" and
				// "/Users/x". The path stays in one segment because its slashes are encoded as
				// %2F.
				String url = event.location.substring(11);
				int locIndex = url.indexOf("/");
				int locIndex2 = url.indexOf("/", locIndex + 1);
				// The one-argument decode matches the one-argument URLEncoder.encode used for the
				// name and UDID when the list is built; the path uses UTF-8 on both sides.
				String deviceName = URLDecoder.decode(url.substring(0, locIndex));
				String deviceUDID = URLDecoder.decode(url.substring(locIndex + 1, locIndex2));
				String urlEncodedBackup = url.substring(locIndex2 + 1);
				String locationAbsPath = URLDecoder.decode(urlEncodedBackup, "UTF-8");
				workingBackup = new File(locationAbsPath);
				workingDeviceName = deviceName;
				workingDeviceUDID = deviceUDID;
				// Without this the browser would try to load the pseudo-URL and show an error
				// page.
				event.doit = false;
				// update iOS 9 step down
				MBDB.iOSBetaStepDown = event.location.startsWith("bkios9sd://");
				// The step-down flag above is static and is read again by adjustInfoPlist. A
				// folder without the mark goes to analysis. A marked folder is already a finished
				// copy, so it becomes cleaningBackup directly and analysis and cleaning are
				// skipped.
				if (!checkCleaned(workingBackup)) {
					switch (Kind.softwareKind) {
					case REPAIR:
						myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/repair_analyze.html"));
						return;
					default:
						myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/analyze.html"));
						return;
					}
				} else {
					// Only marked folders show the advanced-repair button. Loading
					// repair_advanced.html makes completed() start doAdvancedRepairs on this same
					// folder.
					if (event.location.startsWith("bkadvrpr")) {
						cleaningBackup = workingBackup;
						myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/repair_advanced.html"));
						return;
					}
					// just move to activation page since we're done
					cleaningBackup = workingBackup;
					moveToRestoreActivate();
					return;
				}

			} else if (event.location.startsWith("bkdelete://")) {
				// don't load it!
				event.doit = false;
				// The bkdelete prefix is also 11 characters; the rest is the absolute folder path,
				// URL-encoded as UTF-8.
				String urlEncodedBackup = event.location.substring(11);
				final String absPath = URLDecoder.decode(urlEncodedBackup, "UTF-8");
				// The modal is opened with a static backdrop and keyboard closing disabled, so the
				// page cannot be used while the background thread deletes.
				mainThreadBrowserExec("$('#delete-modal').modal({backdrop: 'static',keyboard: false});$('#delete-modal').modal('show');");
				// Deletion runs off the UI thread. It deletes child by child so the bar can move,
				// then removes the folder and returns to the selection page.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							File f = new File(absPath);
							File[] children = f.listFiles();
							int total = children == null ? 0 : children.length;
							double currPercent = 0.0;
							if (children != null) {
								for (int i = 0; i < total; i++) {
									// The percent is taken before child i is deleted, so the bar
									// stops at (total-1)/total. With 4 children it shows 0, 25, 50
									// and 75. After the first update, the bar only moves when it
									// has gained more than half a point, which limits the number
									// of script calls for large folders.
									double percent = (double)i / total * 100.0;
									FileUtils.forceDelete(children[i]);
									if ((percent - currPercent) > 0.5 || currPercent == 0.0) {
										mainThreadBrowserExec("$('#deleting_bar').css('width', '" + percent + "%');");
										currPercent = percent;
									}
								}
							}
							// Removes the folder itself, along with anything listFiles did not
							// return.
							FileUtils.deleteDirectory(f);
							// setUrl must run on the UI thread, so the page switch is posted there
							// and waits for it.
							inMainThreadSync(new Runnable() {
								@Override
								public void run() {
									switch (Kind.softwareKind) {
									case REPAIR:
										myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/repair_backup_select.html"));
										break;
									default:
										myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/backup_select.html"));
										break;
									}
								}
							}, myBrowser);
						} catch (Exception e) {
							// Thrown inside the worker thread, so a failed delete ends that
							// thread, not the UI; the modal stays open.
							throw new RuntimeException(e);
						}
					}
				});
				t.start();

			} else if (event.location.toLowerCase().startsWith("openbackups://")) {
				// don't load it!
				event.doit = false;
				// Unlike the other schemes, this one is matched case-insensitively.
				Util.openFolderInFinderExplorer(BackupLoader.getBackupPath());
			} else if (event.location.startsWith("restore://")) {
				event.doit = false;
				moveToRestoreActivate();
			} else if (event.location.startsWith("bksubmit://")) {
				// don't load it!
				String urlEncodedEmail = "not%20given";
				if (event.location.length() > 12)
					urlEncodedEmail = event.location.substring(11);
				URLDecoder.decode(urlEncodedEmail, "UTF-8");
				event.doit = false;
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
					}
				});
				t.start();
			} else if (event.location.startsWith("dbrhelp://")) {
				// Reads the repair history and keeps at most its first 9999 characters when it is
				// longer than 10000; a 12000-character file sends 9999. The text is URL-encoded
				// and appended after the license code in the support link, which opens in the
				// external browser.
				String dbgMessage = "";
				if (repairHistoryFile != null) {
					dbgMessage = FileUtils.readFileToString(repairHistoryFile);
					if (dbgMessage.length() > 10000) {
						dbgMessage = dbgMessage.substring(0, 9999);
					}
				}
				Util.openURLInBrowser("http://vendor.example/support.html?dbr=%0A%0A%3D%3DWRITE%20MESSAGE%20ABOVE%20HERE%3D%3D%0A" + Registration.getLicenseCode() + "%0A" + URLEncoder.encode(dbgMessage), true);
				event.doit = false;
				return;
			} else if (event.location.endsWith("res/cleaner/register.html")) {
				// On successful registration, reload() runs. It only accepts activate.html as the
				// current page and then chooses between the restore and activation pages again.
				if (Registration.registerUDID(workingDeviceUDID, workingDeviceName, myShell, this)) {
					reload();
				}
				event.doit = false;
				return;
			} else if (event.location.contains("licmgmt.html")) {
				Registration.openLicenseManagement();
				event.doit = false;
				return;
			} else if (event.location.contains("youtube")) {
				// Checked before the generic http branch, so these links play inside the embedded
				// browser rather than being sent outside.
				event.doit = true; // allow loading our youtube links
				return;
			} else if (event.location.startsWith("http://") || event.location.startsWith("https://")) {
				// All other web links open in the system browser.
				event.doit = false; // don't load in the webview :)
				Util.openURLInBrowser(event.location, true);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void changed(LocationEvent event) {
	}

	@Override
	public void changed(ProgressEvent event) {
	}

	/**
	 * Runs after every page load. JavaScript is enabled first because each page is filled with
	 * jQuery calls. The page is then dispatched on the end of its URL; handlers that do heavy work
	 * start their own threads.
	 */
	@Override
	public void completed(ProgressEvent event) {
		if (myBrowser == null) {
			System.out.println("browser is null, aborting");
			return;
		}
		myBrowser.setJavascriptEnabled(true);
		String location = myBrowser.getUrl();
		if (location == null) {
			System.out.println("how did we get a null location???");
			return;
		}
		if (location.endsWith("res/cleaner/backup_select.html") || location.endsWith("res/cleaner/repair_backup_select.html")) {
			populateBackupList();
		} else if (location.endsWith("res/cleaner/analyze.html") || location.endsWith("res/cleaner/repair_analyze.html")) {
			analyzeBackup();
		} else if (location.endsWith("res/cleaner/clean.html")) {
			cleanBackup();
		} else if (location.endsWith("res/cleaner/activate.html")) {
			formatActivationScreen();
		} else if (location.endsWith("res/cleaner/restore.html")) {
			validateBackupForRestore();
		} else if (location.endsWith("res/cleaner/finished.html") || location.endsWith("res/cleaner/repair_finished.html")) {
			fillInFinished();
		} else if (location.endsWith("res/cleaner/repair_welcome.html")) {
			fillInWelcome();
		} else if (location.endsWith("res/cleaner/repair_advanced.html")) {
			doAdvancedRepairs();
		}
	}

	/**
	 * Reload is only supported on the activation page, where it re-checks trial state to pick
	 * restore or activation. Any other page throws.
	 */
	@Override
	public void reload() {
		System.out.println("Reload?");
		String location = myBrowser.getUrl();
		if (location.endsWith("res/cleaner/activate.html")) {
			moveToRestoreActivate();
		} else {
			throw new RuntimeException("Browser reload on location" + location);
		}
	}

	/**
	 * Scanning parses plists in every backup folder, so it runs on a new thread to keep the UI
	 * responsive.
	 */
	private void populateBackupList() {
		Thread loadingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String backupPath = BackupLoader.getBackupPath();
				populateBackupList(new String[] {backupPath});
			}
		});
		loadingThread.start();
	}

	/**
	 * When true, device names in the list are replaced by generic labels, and corrupt folders get
	 * a generic label without their folder name.
	 */
	private static boolean DONT_USE_DEVICE_NAMES = false;
	/**
	 * Only the first folder in the array is scanned. Each child becomes a HashMap summary with its
	 * name, UDID, dates, version and flags. The list is sorted newest first and written into
	 * #backup_list as one script, then the loading panels are swapped.
	 */
	private void populateBackupList(String[] backupFolders) {
		File backupDirectory = new File(backupFolders[0]);
		File[] directories = backupDirectory.listFiles();
		if (directories == null) {
			directories = new File[0];
		}
		// Float, so the progress division below is not integer division. Non-directory entries are
		// counted even when they are skipped.
		float numDirs = directories.length;
		ArrayList<HashMap> backupSummaries = new ArrayList<HashMap>();
		for (int i = 0; i < directories.length; i++) {
			File parent = directories[i];
			boolean ours = false;
			boolean unfinished = false;
			try {
				// The first line of the mark file is parsed as a long; a negative value marks an
				// unfinished run. ours is set before the read, so a mark that cannot be parsed
				// still counts as ours.
				File f = new File(parent, CLEAN_MARK_FILENAME);
				if (f.exists()) {
					ours = true;
					BufferedReader br = new BufferedReader(new FileReader(f));
					long s = Long.parseLong(br.readLine());
					if (s < 0)
						unfinished = true;
					br.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			String deviceName = "Unknown Device Name";
			String deviceUDID = null;
			// The folder's modification time is the fallback date; a date found in Info.plist or
			// Manifest.plist replaces it.
			String backupDate = globalShortFormatter.format(new Date(parent.lastModified()));
			boolean deviceNameFound = false;
			File info = new File(parent, "Info.plist");
			// A folder with no Info.plist that is not marked is still listed, labelled as possibly
			// corrupt; a plain file with neither is skipped.
			if (!info.exists() && !ours) { // cleaned folders may not bring over info.plist
				// only directories are listed, as possibly corrupt backups
				if (!parent.isDirectory())
					continue;
				// The concatenation binds before the ?: operator, so the folder name is only
				// appended in the false branch.
				deviceName = DONT_USE_DEVICE_NAMES ? "Possible corrupt backup" : "Possible Corrupt Backup Folder" + " with folder name: " + parent.getName();
				deviceNameFound = true;
			}
			File manifest = new File(parent, "Manifest.plist");
			// considered too old if > 1 hour
			boolean tooOld = true;
			// tooOld stays true unless a plist date within the last hour is found, so a backup
			// with no date at all is marked as too old.
			Date actualBackupDate = null;
			String actualDeviceName = deviceName;
			// Shown when Info.plist has no Product Version.
			String productVersion = "8.0.0";
			try {
				if (info.exists()) {
					// Display Name becomes the list label, Device Name becomes actualDeviceName
					// (used in the selection URL), and the UDID is stored uppercased.
					NSDictionary infoDict = (NSDictionary)PropertyListParser.parse(info);
					NSString nsname = (NSString)infoDict.objectForKey("Display Name");
					if (nsname != null) {
						deviceName = nsname.toString();
						deviceNameFound = true;
					}
					nsname = (NSString)infoDict.objectForKey("Device Name");
					if (nsname != null)
						actualDeviceName = nsname.toString();
					else {
						actualDeviceName = deviceName;
					}
					nsname = (NSString)infoDict.objectForKey("Unique Identifier");
					if (nsname != null)
						deviceUDID = nsname.toString().toUpperCase();
					NSDate nsdate = (NSDate)infoDict.objectForKey("Last Backup Date");
					if (nsdate != null) {
						actualBackupDate = nsdate.getDate();
						backupDate = globalShortFormatter.format(actualBackupDate);
						// 1000 * 3600 ms is one hour. A backup from 30 minutes ago gives 1,800,000
						// ms and is not too old. A future date gives a negative difference and is
						// also not too old.
						if ( ((new Date()).getTime() - actualBackupDate.getTime()) < (1000l*3600l)) {
							tooOld = false;
						}
					}
					NSString productVersionNS = (NSString)infoDict.objectForKey("Product Version");
					if (productVersionNS != null) {
						productVersion = productVersionNS.toString();
					}
					// help gc a bit
					infoDict = null;
					System.gc();
				}
				// Manifest.plist is parsed only if the date, UDID or name is still missing. It
				// supplies Date, and the Lockdown entries UniqueDeviceID and DeviceName.
				if ((actualBackupDate == null || deviceUDID == null || !deviceNameFound) && manifest.exists()) {
					NSDictionary manifestDict = (NSDictionary)PropertyListParser.parse(manifest);
					if (manifestDict != null) {
						if (actualBackupDate == null) {
							NSDate nsdate = (NSDate)manifestDict.objectForKey("Date");
							if (nsdate != null) {
								actualBackupDate = nsdate.getDate();
								backupDate = globalShortFormatter.format(actualBackupDate);
								if ( ((new Date()).getTime() - actualBackupDate.getTime()) < (1000l*3600l)) {
									tooOld = false;
								}
							}
						}
						NSDictionary lockdown = (NSDictionary)manifestDict.objectForKey("Lockdown");
						if (lockdown != null) {

							if (deviceUDID == null) {
								NSString nsudid = (NSString)lockdown.objectForKey("UniqueDeviceID");
								if (nsudid != null) {
									deviceUDID = nsudid.toString().toUpperCase();
								}
							}
							if (!deviceNameFound) {
								NSString manifestDevName = (NSString)lockdown.objectForKey("DeviceName");
								if (manifestDevName != null) {
									deviceName = manifestDevName.toString();
									actualDeviceName = manifestDevName.toString();
								}
							}
						}
					}
				}
				// A parse failure here is only logged, so values already found are kept.
				if (deviceUDID == null) {
					// grab the UDID from the iCloud preferences plist
					File iCloud = new File(parent, "a8be21ab738689d12592dcc4ead78c1c540ca1ee");
					try {
						if (iCloud.exists()) {
							NSDictionary iCloudInfo = (NSDictionary)PropertyListParser.parse(iCloud);
							if (iCloudInfo != null) {
								NSDictionary addn = (NSDictionary)iCloudInfo.objectForKey("additionalInfo");
								if (addn != null) {
									NSString nsudid = (NSString)addn.objectForKey("udid");
									if (nsudid != null) {
										deviceUDID = nsudid.toString().toUpperCase();
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The UDID always gets a value so the selection URL keeps its three-segment form.
				if (deviceUDID == null) {
					deviceUDID = "missing_udid";
				}
				if (actualDeviceName == null) {
					actualDeviceName = "iOS Device";
				}
			} catch (Exception e) {
				// ignore errors here
			}

			// Any exception in the block above leaves whatever values were gathered so far, and
			// the folder is still listed.
			if (unfinished) {
				switch (Kind.softwareKind) {
				case REPAIR:
					deviceName = "UNFINISHED REPAIR: " + deviceName;
					break;
				default:
					deviceName = "UNFINISHED CLEANING: " + deviceName;
					break;
				}
			}
			// Raw maps with Boolean values; the rendering loop below reads them back by the same
			// keys.
			HashMap deviceInfo = new HashMap();
			deviceInfo.put("deviceName", deviceName);
			deviceInfo.put("actualDeviceName", actualDeviceName);
			deviceInfo.put("deviceUDID", deviceUDID);
			deviceInfo.put("backupDate", backupDate);
			deviceInfo.put("productVersion", productVersion);
			deviceInfo.put("unfinished", new Boolean(unfinished));
			deviceInfo.put("tooOld", new Boolean(tooOld));
			deviceInfo.put("ours", new Boolean(ours));
			deviceInfo.put("parentAbsPath", parent.getAbsolutePath());
			if (actualBackupDate != null) {
				deviceInfo.put("actualBackupDate", actualBackupDate);
			}
			// The progress bar then moves to (i+1)*100/numDirs; with 4 entries it shows 25, 50, 75
			// and 100.
			backupSummaries.add(deviceInfo);
			// update loading bar
			mainThreadBrowserExec("$('#loading_bar').css('width', '" + ((((i+1)*100.0f)/numDirs)) + "%');");
		}
		// Newest actualBackupDate first, with undated entries last. For d1 = Jan 2 and d2 = Jan 1,
		// d2.compareTo(d1) is negative, so the Jan 2 entry comes first.
		Collections.sort(backupSummaries, new Comparator<HashMap>() {
			public int compare(HashMap o1, HashMap o2) {
				Date d1 = (Date)o1.get("actualBackupDate");
				Date d2 = (Date)o2.get("actualBackupDate");
				if (d1 == null && d2 == null)
					return 0;
				if (d1 == null)
					return 1;
				if (d2 == null)
					return -1;
				return d2.compareTo(d1);
			}

			public boolean equals(HashMap o1, HashMap o2) {
				Date d1 = (Date)o1.get("actualBackupDate");
				Date d2 = (Date)o2.get("actualBackupDate");
				if (d1 == null || d2 == null)
					return d1 == d2;
				return d1.equals(d2);
			}
		});
		// Capacity is estimated at about 300 characters per entry plus 500.
		StringBuilder sb = new StringBuilder(backupSummaries.size()*300 + 500);
		// The whole list is one double-quoted JavaScript string. Markup therefore uses single
		// quotes and \\\" for the onclick quotes, and text is escaped for HTML and then for
		// JavaScript.
		sb.append("$('#backup_list').html(\"");
		for (HashMap deviceInfo : backupSummaries) {
			boolean unfinished = ((Boolean)deviceInfo.get("unfinished")).booleanValue();
			boolean tooOld = ((Boolean)deviceInfo.get("tooOld")).booleanValue();
			boolean ours = ((Boolean)deviceInfo.get("ours")).booleanValue();
			String backupDate = (String)deviceInfo.get("backupDate");
			String deviceName = (String)deviceInfo.get("deviceName");
			String deviceUDID = (String)deviceInfo.get("deviceUDID");
			String parentAbsPath = (String)deviceInfo.get("parentAbsPath");
			String actualDeviceName = (String)deviceInfo.get("actualDeviceName");
			String productVersion = (String)deviceInfo.get("productVersion");
			// This placeholder applies when the metadata block threw before the missing_udid
			// default was set.
			if (deviceUDID == null) {
				deviceUDID = "no_udid";
			}
			// for screenshots
			if (DONT_USE_DEVICE_NAMES) {
				deviceName = "Backup";
				actualDeviceName = "iPhone";
			}
			if (actualDeviceName == null) {
				actualDeviceName = "iOS Device";
			}

			// REPAIR never warns about age.
			switch (Kind.softwareKind) {
			case REPAIR:
				// don't check for old backups during repair
				tooOld = false;
				break;
			default:
				break;
			}
			// Unfinished entries get no href, so clicking them does nothing; only their delete
			// button acts.
			if (unfinished) {
				sb.append("<a class='list-group-item'");
			} else {
				// Builds the format that changing() parses: name and UDID with the default
				// encoder, path with UTF-8, separated by slashes.
				sb.append("<a class='list-group-item' href='bkselect://");
				try {
					sb.append(URLEncoder.encode(actualDeviceName));
					sb.append("/");
					sb.append(URLEncoder.encode(deviceUDID));
					sb.append("/");
					sb.append(URLEncoder.encode(parentAbsPath, "UTF-8"));
				} catch (UnsupportedEncodingException uee) {
					uee.printStackTrace();
					throw new RuntimeException(uee);
				}
			}
			sb.append("'>");
			sb.append("<div class='media'>");
			// onclick sets the location to the pseudo-URL and returns false, so the enclosing
			// anchor's href is not followed as well.
			if (ours) {
				try {
					sb.append("<button onclick=\\\"window.location='bkdelete://");
					sb.append(URLEncoder.encode(parentAbsPath, "UTF-8"));
					sb.append("'; return false;\\\" class='btn pull-right btn-default'>");
					sb.append("Delete this backup");
					sb.append(" <span class='glyphicon glyphicon-trash'></span></button>");
					if (!unfinished) {
						// Per-device trials get a disabled button in place of the advanced-repair
						// link.
						if (!Registration.isPerDeviceTrial()) {
							sb.append("<button onclick=\\\"window.location='bkadvrpr://");
							sb.append(URLEncoder.encode(actualDeviceName));
							sb.append("/");
							sb.append(URLEncoder.encode(deviceUDID));
							sb.append("/");
							sb.append(URLEncoder.encode(parentAbsPath, "UTF-8"));
							sb.append("'; return false;\\\" class='btn pull-right btn-success'>");
							sb.append("Do Advanced Repairs");
							sb.append(" <span class='glyphicon glyphicon-wrench'></span></button>");
						} else {
							sb.append("<button class='btn pull-right btn-success' disabled='disabled'>Advanced Repair Not Available in Trial <span class='glyphicon glyphicon-wrench'></button>");
						}
					}
				} catch (UnsupportedEncodingException uee) {
					uee.printStackTrace();
					throw new RuntimeException(uee);
				}
			}

			// populate images
			if (tooOld) {
				sb.append("<img class='media-item pull-left' src='warning-icon.png' height='52'/>");
			} else {
				sb.append("<img class='media-item pull-left' src='iphone_plain.png' />");
			}
			sb.append("<h4 class='list-group-item-heading'>");
			sb.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(deviceName)));
			// The date and iOS version are shown only for backups this tool did not produce.
			if (!ours) {
				sb.append(" - ");
				sb.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(backupDate)));
				sb.append(" - iOS " + StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(productVersion)));
			}
			sb.append("</h4>");
			if (unfinished) {
				sb.append("<p class='list-group-item-text'>This is a backup we were cleaning and didn't get to finish. All you can do with this is erase it.</p>");
			} else {
				if (ours) {
					sb.append("<p class='list-group-item-text'>This is a backup created by ");
					sb.append(Util.getProductName());
					sb.append(", you can click on this to continue where we left off, delete this backup, or perform some disk-level repairs on the backup.</p>");
					sb.append("<p class='text-success'><strong>Select &quot;Advanced Repairs&quot; if the repaired backup failed to restore.</strong></p>");
				}
				if (tooOld) {
					sb.append("<p class='list-group-item-text'>This backup is more than an hour old, we do not recommend using it to clean.</p>");
				}
			}
			sb.append("</div>"); // media div
			sb.append("</a>");
		}
		sb.append("\");");
		// Runs even when there are no folders, so the page always leaves its loading state.
		mainThreadBrowserExec(sb);
		mainThreadBrowserExec("$('#loading_bar').css('width', '100%'); $('#loading_info').hide(); $('#done_loading_info').show();");
	}

	/**
	 * The analysis reads the whole manifest and many files, so it runs on a new thread.
	 */
	private void analyzeBackup() {
		// run as thread else UI locks
		Thread analyzingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				populateAnalyzePage();
			}
		});
		analyzingThread.start();
	}

	/**
	 * REPAIR hands the parsed records to doRepairAnalyze and returns. Other kinds sum recorded
	 * file lengths per domain and render a pie chart through the page's buildIt function.
	 */
	private void populateAnalyzePage() {
		switch (Kind.softwareKind) {
		case REPAIR:
			// \\' becomes \' inside the single-quoted JavaScript string, giving an HTML attribute
			// quote; the device name is escaped for HTML and then for JavaScript.
			mainThreadBrowserExec("$('#loading_bar').css('width', '10%'); $('#analyze_title').html('Possible issues found in <span class=\\'phone_name\\'>" +
					StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(workingDeviceName)) + "</span>');");
			break;
		default:
			mainThreadBrowserExec("$('#loading_bar').css('width', '10%'); $('#analyze_title').text('File usage in "
					+ StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(workingDeviceName)) + "');");
			break;
		}
		// run through mbdb entries, look at domains.
		// lookup sizes of each file in backup folder,
		// place into domain count and file count
		ArrayList<MBDB.Record> mbdb = MBDB.parseMBDB(workingBackup);
		switch (Kind.softwareKind) {
		case REPAIR:
			doRepairAnalyze(mbdb, workingBackup, true);
			return;
		default:
			if (mbdb == null) {
				showMissingMetaInfo(workingBackup);
				return;
			}
			break;
		}
		// Eight progress chunks, each worth ten points from a base of 20. For 800 records the
		// chunk is 100 and the bar shows 20, 30 and so on up to 90. The minimum chunk of 1 avoids
		// a modulo by zero on tiny lists.
		long mbdbSize = mbdb.size();
		long progressChunkSize = mbdbSize/8;
		if (progressChunkSize == 0)
			progressChunkSize = 1;
		final HashMap<String, BigInteger> domainSizes = new HashMap<String, BigInteger>();
		BigInteger allFileSizes = BigInteger.ZERO;
		for (long i = 0; i < mbdbSize; i++) {
			if ((i%progressChunkSize) == 0) {
				long newProgress = (20 + (i/progressChunkSize)*10);
				mainThreadBrowserExec("$('#loading_bar').css('width', '" + newProgress + "%');");
			}
			MBDB.Record r = mbdb.get((int)i);
			String domain;
			// Records without a domain are counted as System; others are grouped by
			// MBDB.getBreakoutDomain, which also looks at the path.
			if (r.domain == null) {
				domain = "System";
			} else {
				domain = MBDB.getBreakoutDomain(r.domain, r.path);
			}
			// The size comes from the length recorded in the manifest, not from the file on disk.
			long thisFileSize = r.length.longValue();
			BigInteger thisFileBI = BigInteger.valueOf(thisFileSize);
			allFileSizes = allFileSizes.add(thisFileBI);
			BigInteger currentTally = domainSizes.get(domain);
			if (currentTally != null) {
				currentTally = currentTally.add(thisFileBI);
			} else {
				currentTally = thisFileBI;
			}
			domainSizes.put(domain, currentTally);
		}
		// now domainSizes is filled out
		long tooSmallTally = 0;
		// sort by size
		TreeSet<String> sortedSet = new TreeSet<String>(new Comparator() {
			@Override
			public int compare(Object arg0, Object arg1) {
				BigInteger u1 = domainSizes.get((String)arg0);
				BigInteger u2 = domainSizes.get((String)arg1);
				// Ties on size fall back to the name. Two different domains with equal totals
				// would otherwise compare as 0, and the TreeSet would keep only one of them.
				int bySize = u1.compareTo(u2);
				return bySize != 0 ? bySize : ((String)arg0).compareTo((String)arg1);
			}

			public boolean equals(Object arg0, Object arg1) {
				BigInteger u1 = domainSizes.get((String)arg0);
				BigInteger u2 = domainSizes.get((String)arg1);
				return u1.equals(u2);
			}
		});
		// Only the keys are sorted; the comparator looks up their sizes in domainSizes.
		sortedSet.addAll(domainSizes.keySet());
		// 20 MiB is 20,971,520 bytes. A domain below that, such as one of 5 MB, is added to the
		// Smaller Categories slice instead of getting its own.
		BigInteger threshold = BigInteger.valueOf(20*1024*1024l);
		StringBuilder sb = new StringBuilder(2000);
		sb.append("buildIt([{type:'pie', name:'Disk Usage', data:[");
		// The descending iterator emits the largest domain first.
		for (Iterator<String> ds = sortedSet.descendingIterator(); ds.hasNext(); ) {
			String d = ds.next();
			BigInteger size = domainSizes.get(d);
			String text = d;
			if (size.compareTo(threshold) >= 0) {
				long sz = size.longValue();
				sb.append("{name:'");
				sb.append(StringEscapeUtils.escapeEcmaScript(text));
				sb.append("',y:");
				sb.append("" + sz);
				sb.append(",bytes:'");
				sb.append(byteCountToDisplaySize(sz));
				sb.append("'},");
			} else {
				tooSmallTally += size.intValue();
			}
		}
		sb.append("{name:'Smaller Categories',y:");
		sb.append("" + tooSmallTally);
		sb.append(",bytes:'");
		sb.append(byteCountToDisplaySize(tooSmallTally));
		sb.append("'}");
		// buildIt receives the series array and the device name; the results panel is shown
		// afterwards.
		sb.append("]}],'");
		sb.append(StringEscapeUtils.escapeEcmaScript(workingDeviceName));
		sb.append("');");
		sb.append("$('#loading_info').hide(); $('#analysis_results').show();");
		mainThreadBrowserExec(sb);
		// folderSize recurses through the whole backup; populateDiskInfo then enables the
		// navigation buttons.
		populateDiskInfo(folderSize(workingBackup));
	}

	/**
	 * Index into the class list below; nextProgressBarColor advances it.
	 */
	private static int _colorSwitch = 0;
	private static String[] _colorSwitchColors = new String[] {
		"",
		"progress-bar-success",
		"progress-bar-warning",
		"progress-bar-info",
		"progress-bar-danger"
	};

	private static final boolean CHECK_DECRYPTION = true;
	private static final boolean CHECK_LONG_NAMES = true;
	private static final boolean VERIFY_DOMAIN_ENTRIES = true;
	private static final boolean INSERT_PARENT_FOLDERS = true;
	private static final boolean CHECK_RELATIVE_PATHS = false;
	private static final boolean CHECK_DUPLICATE_ENTRIES = false;
	private static final boolean CHECK_DUPLICATE_IDS = false;
	private static final boolean INSERT_FILES = true;
	private static final boolean BIG_IMAGE_CRAWL = false;
	private static final boolean ENCRYPT_PLAIN_FILES = true;
	private static final boolean ADD_LIBRARY_KEYBOARD = true;
	private static final boolean STRIP_APP_SYMLINKS = false;
	private static final boolean CHECK_OTHER_PASSWORDS = false;
	private static final boolean STRIP_SETTINGS = false;
	private static final boolean STRIP_NON_SMS = false;
	private static final boolean STRIP_NON_SPECIFIC_APPS = false;
	private static final boolean STRIP_TO_MINIMUM = false;
	private static final boolean STRIP_PHOTOS = false;
	private static final boolean COPY_NOT_LINK = false;

	/**
	 * Returns the current class, then advances with wrap-around. Five calls give "", success,
	 * warning, info and danger, and the sixth starts over.
	 */
	static String nextProgressBarColor() {
		String temp = _colorSwitchColors[_colorSwitch];
		_colorSwitch = (_colorSwitch + 1) % _colorSwitchColors.length;
		return temp;
	}

	/**
	 * Recurses into subfolders, so nested folders such as Snapshot count toward the total.
	 */
	public static long folderSize(File directory) {
	    long length = 0;
	    for (File file : directory.listFiles()) {
	        if (file.isFile())
	            length += file.length();
	        else
	            length += folderSize(file);
	    }
	    return length;
	}

	/**
	 * Enables the next and back buttons once analysis has finished.
	 */
	public void populateDiskInfo(long estimatedCopySpace) {
		File ourBackupFolder = new File(BackupLoader.getBackupPath());
		long availableSpace = ourBackupFolder.getUsableSpace();
		StringBuilder sb = new StringBuilder();
		sb.append("$('#next_button').removeClass('disabled');");
		sb.append("$('#back_button').removeClass('disabled');");
		mainThreadBrowserExec(sb);
	}

	// return true if aborting due to errors
	protected boolean doRepairAnalyze(ArrayList<MBDB.Record> mbdb, File backupFolder, boolean rebuildMBDB) {
		// Without a parsed manifest, a non-rebuilding call shows the missing-metadata list and
		// returns false. A rebuilding call warns and goes on with an empty list, so none of the
		// per-record checks below report anything.
		if (mbdb == null) {
			if (!rebuildMBDB) {
				showMissingMetaInfo(backupFolder);
				return false;
			}
			// warn user that we'll rebuild
			mainThreadBrowserExec("$('#rebuild_mbdb').show();");
			mbdb = new ArrayList<MBDB.Record>();
		}
		// run through mbdb, looking for missing files
		long mbdbSize = mbdb.size();
		// Sixteen chunks of five points from a base of 20. For 1600 records the chunk is 100 and
		// the bar moves 20, 25 and so on up to 95.
		long progressChunkSize = mbdbSize/16;
		if (progressChunkSize == 0)
			progressChunkSize = 1;
		double progressChunkPercent = 5;
		long neededDiskSpace = 0;
		boolean hasMissingFiles = false;

		// Each builder holds an opened append(' call that is closed and sent only when it grows
		// large or after the loop.
		StringBuilder hashes = new StringBuilder("$('#incorrect_summary').append('");
		boolean hasIncorrectHash = false;
		StringBuilder sizes = new StringBuilder("$('#incorrect_size').append('");
		boolean hasIncorrectSize = false;
		boolean hasNotEncrypted = false;
		boolean hasLongNames = false;
		// A null destination folder; here the cache is only used to reach the original backup
		// folder.
		CopyCache copyCache = new CopyCache(backupFolder, null);
		boolean isEncrypted = isBackupEncrypted(backupFolder);
		boolean hasEncryptedFiles = backupHasEncryptedEntries(mbdb);
		boolean hasShowStopperErrors = false;
		// The keyboard check and the keybag check run once, before the per-record loop.
		if (!MBDB.hasNeededKeyboardDirectories(mbdb)) {
			mainThreadBrowserExec("$('#missing_kb_settings').show();");
		}
		// Records carry encryption keys but no keybag can be found in Manifest.plist or its
		// Snapshot copy.
		if (hasEncryptedFiles && !hasKeybagInManifest(backupFolder)) {
			showMissingManifestForEncrypted();
		}
		NSDictionary appDomains = getBackupApps(copyCache.getOriginalBKFolder());
		// missingDomains is null only when appDomains is null, and the loop only uses it behind
		// the appDomains check.
		ArrayList<String> missingDomains = (appDomains == null) ? null : new ArrayList<String>();
		for (long i = 0; i < mbdbSize; i++) {
			if ((i%progressChunkSize) == 0) {
				long newProgress = (20 + (long)(i/progressChunkSize)*((long)(progressChunkPercent)));
				mainThreadBrowserExec("$('#loading_bar').css('width', '" + newProgress + "%');");
			}
			MBDB.Record r = mbdb.get((int)i);
			// Flagged as blocking, but the record still goes through the remaining checks.
			if (r.isKnownSpuriousSystemFile()) {
				mainThreadBrowserExec("$('#not_allowed').show();");
				hasShowStopperErrors = true;
			}
			if (!r.hasValidFilename()) {
				System.out.println("too long: " + r.domain + " " + r.path);
				hasLongNames = true;
				hasShowStopperErrors = true;
			} else if (r.isBackedUpFile()) {
				// if encrypted, skip those with no unknown1
				if (isEncrypted && r.unknown1 == null) {
					// In an encrypted backup, a file record with no unknown1 value counts as
					// unencrypted and blocks the restore.
					hasNotEncrypted = true;
					hasShowStopperErrors = true;
				} else {
					// The file's name inside the backup folder comes from the record.
					File f = new File(backupFolder, r.backupLocation());
					if (!f.exists()) {
						hasMissingFiles = true;
						hasShowStopperErrors = true;
						neededDiskSpace += r.length.longValue();
					} else if (f.exists()) {
						// file exists, check size and hash again
						if (r.length.longValue() != f.length()) {
							// Size is checked first; the slower hash check only runs when the
							// recorded length matches the file.
							sizes.append("<li class=\"list-group-item\"> ");
							if (r.domain != null) {
								sizes.append(StringEscapeUtils.escapeEcmaScript(r.domain));
								sizes.append("    ");
							}
							if (r.path != null) {
								sizes.append(StringEscapeUtils.escapeEcmaScript(r.path));
							}
							sizes.append("</li>");
							hasIncorrectSize = true;
							// avoid max size for single command
							if (sizes.length() > 5000) {
								// The flag is reset because this chunk is already closed and sent;
								// the final flush below only runs if more entries are added
								// afterwards.
								hasIncorrectSize = false;
								sizes.append("'); $('#incorrect_size').show(); ");
								mainThreadBrowserExec(sizes);
								sizes = new StringBuilder("$('#incorrect_size').append('");
							}
						} else {
							// Hashes are only compared when the record stores a non-empty one.
							if (r.dataHash != null && r.dataHash.length != 0) {
								try {
									byte[] newHash = MBDB.Record.shaDigestFile(f);
									if (newHash != null && !Arrays.equals(r.dataHash, newHash)) {
										hashes.append("<li class=\"list-group-item\">");
										if (r.domain != null) {
											hashes.append(StringEscapeUtils.escapeEcmaScript(r.domain));
											hashes.append("    ");
										}
										if (r.path != null) {
											hashes.append(StringEscapeUtils.escapeEcmaScript(r.path));
										}
										hashes.append("</li>");
										hasIncorrectHash = true;
										// avoid max size for single command
										if (hashes.length() > 5000) {
											hasIncorrectHash = false;
											hashes.append("'); $('#incorrect_summary').show(); ");
											mainThreadBrowserExec(hashes);
											hashes = new StringBuilder("$('#incorrect_summary').append('");
										}
									}
								} catch (IOException e) {
									// A file that cannot be read for hashing counts as missing.
									hasMissingFiles = true;
									hasShowStopperErrors = true;
								}
							}
						}
					}

					// A record whose app or group domain is absent from the manifest's
					// Applications is reported once per app, using the first record's domain text.
					if (appDomains != null) {
						String theApp = r.getAppOrGroupDomain();
						if (theApp != null && !appDomains.containsKey(theApp)) {
							if (!missingDomains.contains(theApp)) {
								StringBuilder msg = new StringBuilder("$('#not_installed').show(); $('#not_installed').append('");
								msg.append("<li class=\"text-danger list-group-item\">");
								msg.append(StringEscapeUtils.escapeEcmaScript(r.domain));
								msg.append("</li>");
								msg.append("');");
								mainThreadBrowserExec(msg);
								missingDomains.add(theApp);
							}
						}
					}
				}
			}
		}
		if (hasMissingFiles) {
			mainThreadBrowserExec("$('#missing_files').show();");
		}
		if (hasIncorrectSize) {
			sizes.append("'); $('#incorrect_size').show(); ");
			mainThreadBrowserExec(sizes);
		}
		if (hasIncorrectHash) {
			hashes.append("'); $('#incorrect_summary').show(); ");
			mainThreadBrowserExec(hashes);
		}
		if (hasNotEncrypted) {
			mainThreadBrowserExec("$('#not_encrypted').show();");
		}
		if (hasLongNames) {
			mainThreadBrowserExec("$('#long_names').show();");
		}
		mainThreadBrowserExec("$('#loading_info').hide(); $('#analysis_results').show();");
		switch (Kind.softwareKind) {
		case REPAIR:
			populateDiskInfo(neededDiskSpace);
			break;
		default:
			break;
		}
		// True when any blocking problem was seen; populateAnalyzePage ignores the result.
		return hasShowStopperErrors;
	}

	private void showMissingMetaInfo(File backupFolder) {
		// Reports which of the three metadata files exist. The list is a double-quoted JavaScript
		// string, so the markup uses single quotes.
		StringBuilder sb = new StringBuilder("$('#missing_meta_info').append(\"");
		File info = new File(backupFolder, "Info.plist");
		File mdb = new File(backupFolder, "Manifest.mbdb");
		File mpl = new File(backupFolder, "Manifest.plist");
		if (info.exists()) {
			sb.append("<li class='list-group-item'>Info.plist exists.</li>");
		} else {
			sb.append("<li class='list-group-item '>Info.plist is missing.</li>");
		}
		if (mpl.exists()) {
			sb.append("<li class='list-group-item '>Manifest.plist exists.</li>");
		} else {
			sb.append("<li class='list-group-item '>Manifest.plist is missing.</li>");
		}
		if (mdb.exists()) {
			sb.append("<li class='list-group-item '>Manifest.mbdb exists.</li>");
		} else {
			sb.append("<li class='list-group-item '>Manifest.mbdb is missing.</li>");
		}

		sb.append("\");");
		mainThreadBrowserExec(sb);
		mainThreadBrowserExec("$('#missing_meta').show();$('#loading_info').hide(); $('#analysis_results').show();  $('#back_button').removeClass('disabled');");
	}

	private void showMissingManifestForEncrypted() {
		mainThreadBrowserExec("$('#missing_manifest_encrypted').show();");
	}

	/**
	 * Destination folder being written: a new temp folder from setupCopy, or the selected folder
	 * itself when it already carries the mark.
	 */
	protected File cleaningBackup;
	/**
	 * Numerator of the progress fraction used by the two-argument updateCleanStatusText.
	 */
	protected long _numFilesProcessed;
	/**
	 * Denominator of that fraction; set to the record count, or to 100 when no manifest was
	 * parsed.
	 */
	protected long _numTotalFiles;

	/**
	 * Bytes saved so far. finishedCleaning writes it into the mark file, and checkCleaned reads it
	 * back.
	 */
	protected long savings;
	/**
	 * Per-category byte totals, keyed by the id of the page element that shows each total.
	 */
	protected HashMap<String, Long> savingsGroups;

	public static final boolean OVERRIDE_SPACE_CHECK = true;
	private static final boolean COPY_BORROWED_BK_FILES = true;
	public static final boolean REBUILD_MBDB = true;

	/**
	 * Worker order: reset savings, create the destination and its unfinished mark, parse the
	 * original manifest, then repair or clean, then finishedCleaning. REPAIR rebuilds a manifest
	 * from the photo database when none parses.
	 */
	private void cleanBackup() {
		Thread cleaningThread = new Thread(new Runnable() {
			@Override
			public void run() {
				savings = 0;
				savingsGroups = new HashMap<String, Long>();
				CopyCache copyCache = setupCopy();
				ArrayList<MBDB.Record> mbdb = MBDB.parseMBDB(workingBackup);
				updateSavings();
				_numFilesProcessed = 0;
				// 100 when no manifest parsed, so the progress ratio never divides by zero.
				_numTotalFiles = (mbdb == null) ? (100l) : mbdb.size();
				switch (Kind.softwareKind) {
				case REPAIR:
					mainThreadBrowserExec("$('#we_saved').hide();$('#savings_detail').html('');$('#clean_title').text('Repairing your Backup!');");
					if (mbdb == null)
						mbdb = reconstructBackup(copyCache);
					linkAllExistingFiles(mbdb, copyCache);
					break;
				default:
					System.out.println("Doing per-file scan");
					fileByFileClean(mbdb, copyCache);
					break;
				}
				finishedCleaning(copyCache);
			}
		});
		cleaningThread.start();
	}

	// returns true if the backup has been cleaned before,
	// by us -- for repair, this means been here before
	private boolean checkCleaned(File toCheck) {
		// Any mark file counts as cleaned. A readable first line is loaded into savings, so a
		// finished run shows its old savings; a read failure sets savings to 0 but still returns
		// true.
		File f = new File(toCheck, CLEAN_MARK_FILENAME);
		if (f.exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(f));
				savings = Long.parseLong(br.readLine());
				return true;
			} catch (Exception e) {
				savings = 0;
				return true;
			}
		}
		return false;
	}

	private void finishedCleaning(CopyCache copyCache) {
		// finished
		try {
			// Overwriting the -1 with the savings total is what stops the selection list from
			// showing this folder as unfinished.
			File f = new File(cleaningBackup, CLEAN_MARK_FILENAME);
			PrintStream ps = new PrintStream(f);
			ps.println(savings);
			ps.close();
			// Copies the metadata into the new folder if it has not been copied already.
			copyCache.copyForWriteIfNeeded("Manifest.plist");
			copyCache.copyForWriteIfNeeded("Manifest.mbdb");
			copyCache.copyForWriteIfNeeded("Status.plist");
			// optional snapshot manifest
			try {
				// A Snapshot manifest is copied only if the original has one; its folder is
				// created first, and failures here are ignored.
				if ((new File(copyCache.getOriginalBKFolder(), "Snapshot/Manifest.plist")).exists()) {
					(new File(copyCache.getNewBKFolder(), "Snapshot")).mkdirs();
					copyCache.copyForWriteIfNeeded("Snapshot/Manifest.plist");
				}
			} catch (Exception e) {
				// ignore exception here
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// The trial state is read before Info.plist is rewritten with the new display name and
		// date.
		boolean isTrial = Registration.isTrialForUDID(workingDeviceUDID);
		System.gc();
		adjustInfoPlist(isTrial, cleaningBackup, copyCache);
		String finishedText = "Finished cleaning!";
		String finishedSubtext = "Done cleaning -- click apply below to continue!";
		switch (Kind.softwareKind) {
		case REPAIR:
			finishedText = "Finished copying and repairing files!";
			finishedSubtext = "Almost done! Click next below to continue!";
			break;
		default:
			break;
		}
		// A bar fraction of 1 fills the bar and stops its animation.
		updateCleanStatusText(finishedText, false, 1);
		updateCleanStatusText(StringEscapeUtils.escapeEcmaScript(finishedSubtext), true, 1);
		switch (Kind.softwareKind) {
		case REPAIR:
			mainThreadBrowserExec("$('#move-to-restore-activate').text('Next'); $('#move-to-restore-activate').show();");
			break;
		default:
			mainThreadBrowserExec("$('#move-to-restore-activate').show(); $('#submit_info').show(); ");
			break;
		}
	}

	private void moveToRestoreActivate() {
		// Non-trial devices go straight to restore instructions; trial devices go to the
		// activation page first. Both page switches run synchronously on the UI thread.
		boolean isTrial = Registration.isTrialForUDID(workingDeviceUDID);
		if (!isTrial) {
			inMainThreadSync(new Runnable() {
				@Override
				public void run() {
					String url = Util.getHTMLResURL("res/cleaner/restore.html");
					myBrowser.setUrl(url);
				}
			}, myBrowser);
		} else {
			inMainThreadSync(new Runnable() {
				@Override
				public void run() {
					String url = Util.getHTMLResURL("res/cleaner/activate.html");
					myBrowser.setUrl(url);
				}
			}, myBrowser);
		}
	}

	private void updateCleanStatusText(String text, boolean subtext) {
		// The bar follows processed over total records; 250 of 1000 gives 25%.
		updateCleanStatusText(text, subtext, ((double)_numFilesProcessed)/_numTotalFiles);
	}

	/**
	 * A negative fraction changes only the text. A fraction of 1 or more also ends the bar's
	 * active animation.
	 */
	private void updateCleanStatusText(String text, boolean subtext, double loadingBarDecimal) {
		String toShow = StringEscapeUtils.escapeEcmaScript(text);
		StringBuilder sb;
		if (subtext)
			sb = new StringBuilder("$('#doing_subtext').text('");
		else
			sb = new StringBuilder("$('#doing').text('");
		sb.append(toShow);
		sb.append("');");
		if (loadingBarDecimal >= 0) {
			sb.append("$('#loading_bar').css('width', '");
			sb.append(Double.toString(loadingBarDecimal*100));
			sb.append("%');");
		}
		// stop the bar animation once complete
		if (loadingBarDecimal >= 1) {
			// The bar only stops animating once the work is complete.
			sb.append("$('#loading_bar_parent').removeClass('active');");
		}
		mainThreadBrowserExec(sb);
	}

	/**
	 * title is both the map key and the page element id, so it must be a valid id. The total is
	 * always written into the element. Its -list element is only shown from the second increment
	 * of a group onward.
	 */
	private void incrementSavingsEntry(String title, long value) {
		if (savingsGroups == null) {
			savingsGroups = new HashMap<String, Long>();
		}
		long toAddTo = 0;
		Long currentValue = savingsGroups.get(title);
		boolean needsShow = false;
		if (currentValue != null) {
			needsShow = true;
			toAddTo = currentValue.longValue();
		}
		long newValue = toAddTo+value;
		savingsGroups.put(title, new Long(newValue));
		StringBuilder sb = new StringBuilder("$('#");
		sb.append(title);
		sb.append("').text('");
		sb.append(byteCountToDisplaySize(newValue));
		sb.append("');");
		if (needsShow) {
			sb.append("$('#");
			sb.append(title);
			sb.append("-list').show();");
		}
		mainThreadBrowserExec(sb);
	}

	private void updateSavings() {
		StringBuilder sb = new StringBuilder("$('#savings').text('");
		// A negative total, such as the -1 from an unfinished mark, is shown as 0 bytes.
		if (savings >= 0)
			sb.append(byteCountToDisplaySize(savings));
		else
			sb.append("0 bytes");
		sb.append("');");
		mainThreadBrowserExec(sb);
	}

	private void exportMBDB(ArrayList<MBDB.Record> mbdb) {
		File newManifest = new File(cleaningBackup, "Manifest.mbdb");
		// The old manifest is deleted before MBDB.writeDB writes the given records into
		// cleaningBackup.
		newManifest.delete();
		MBDB.writeDB(mbdb, newManifest);
	}

	// note: DB may change in ways that aren't tracked by an MBDB-index change...
	private Connection getSMSConnection(ArrayList<MBDB.Record> mbdb, CopyCache copyCache) {
		// Vacuums the SMS database into the destination first, then removes the WAL and SHM
		// records it trashed. It then copies the database again through copyADatabase and opens
		// it. Any failure is logged and gives null.
		try {
			MBDB.Record smsdb = MBDB.findRecord(mbdb, "HomeDomain", "Library/SMS/sms.db");
			// we need to do a quick clean here, to get whatever we might have removed
			ArrayList<MBDB.Record> trash = new ArrayList<MBDB.Record>();
			sqliteCleanFile(smsdb, trash, mbdb, copyCache);
			mbdb.removeAll(trash);
			File[] smsFile = copyCache.copyADatabase("3d0d7e5fb2ce288813306e4d4636395e047a3d28", smsdb.domain, smsdb.path, mbdb);
			// Index 1 and index 2 hold the WAL and shared-memory copies, as in sqliteCleanFile;
			// either one being present means the vacuum left journal data behind.
			if (smsFile[1] != null || smsFile[2] != null) {
				throw new RuntimeException("wal or shm after cleaning sms");
			}
			Connection conn = SqliteJDBC.connectToDB(smsFile[0].getAbsolutePath());
			return conn;
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
			System.out.println("Unable to open sms database");
		}
		return null;
	}

	/**
	 * True only for a non-directory MediaDomain record whose path starts with Library/SMS.
	 */
	private static boolean isSMSAttachment(MBDB.Record record1) {
		if (record1.isDirectory())
			return false;
		if (!(record1.domain != null && record1.path != null))
			return false;
		if (!record1.domain.equals("MediaDomain"))
			return false;
		if (!record1.path.startsWith("Library/SMS"))
			return false;
		return true;
	}

	// remove duplicate sms attachments (and thus save space)
	// by pointing message_attachment_join entries at a single attachment row
	private void removeSMSDuplicates(ArrayList<MBDB.Record> mbdb, CopyCache copyCache) {
		// Hashes every SMS attachment, finds byte-identical pairs, and repoints the join rows and
		// attachment filenames of the later record at the earlier one. The trigger is then
		// recreated and the database vacuumed and checkpointed.
		Connection smsConn = getSMSConnection(mbdb, copyCache);
		if (smsConn == null)
			return;
		updateCleanStatusText("Merging and deleting duplicate SMS attachments.", false);
		try {
			Statement s = smsConn.createStatement();

			// make sure this is the table we're expecting
			ResultSet tableNames = s.executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='message_attachment_join'");
			// Both schema checks close the statement and connection before returning, leaving the
			// database unchanged.
			if (!tableNames.next()) {
				System.out.println("*******Not a compatible sms database, so we couldn't merge sms attachments.");
				tableNames.close();
				s.close();
				smsConn.close();
				return;
			}
			tableNames.close();

			// look for delete trigger
			tableNames = s.executeQuery("SELECT sql FROM sqlite_master WHERE type='trigger' AND name='delete_attachment_files'");
			if (!tableNames.next()) {
				System.out.println("*******No compatible sms database trigger, so we couldn't merge sms attachments.");
				tableNames.close();
				s.close();
				smsConn.close();
				return;
			}
			// remember the database trigger so it can be recreated
			String delete_attachment_files = tableNames.getString(1);
			// The trigger's SQL text is kept exactly as stored in sqlite_master, so running it
			// later recreates the same trigger.
			tableNames.close();
			s.close();

			updateCleanStatusText("Merging and deleting duplicate SMS attachments. Indexing each SMS attachment for faster comparison...", false);
			HashMap<String,byte[]> bkLocToHash = new HashMap<String,byte[]>();
			// hash each attachment
			for (int ridx = 0; ridx < mbdb.size(); ridx++) {
				// Only SMS attachments present in the source are hashed; the map key is the backup
				// location.
				MBDB.Record record1 = mbdb.get(ridx);
				if (!isSMSAttachment(record1))
					continue;
				updateCleanStatusText("Hashing file: " + record1.path, true);
				String bkLocation = record1.backupLocation();
				File f1 = copyCache.getPathForRead(bkLocation);
				if (f1.exists()) {
					byte[] hash = MBDB.Record.shaDigestFile(f1);
					if (hash != null) {
						bkLocToHash.put(bkLocation, hash);
					}
				}
			}

			updateCleanStatusText("Merging and deleting duplicate SMS attachments. Removing duplicates!", false);

			// With nothing hashed, the method returns before the trigger is dropped, so the
			// database keeps its trigger.
			if (bkLocToHash.size() == 0) {
				smsConn.close();
				return;
			}

			// drop the delete trigger while merging; it is recreated afterwards
			s = smsConn.createStatement();
			s.executeUpdate("DROP TRIGGER delete_attachment_files");

			// prepare tools for directly-needed SQL messages
			PreparedStatement rowid_attachment = smsConn.prepareStatement("SELECT ROWID FROM attachment WHERE filename LIKE ?");
			// Both queries take the same LIKE pattern, built by smsDBGetAttachmentROWID; the count
			// sizes the array the row query fills.
			PreparedStatement count_rowid_attachment = smsConn.prepareStatement("SELECT COUNT(ROWID) FROM attachment WHERE filename LIKE ?");
			PreparedStatement adjust_join = smsConn.prepareStatement("UPDATE message_attachment_join SET attachment_id=? WHERE attachment_id=?");
			PreparedStatement tweak_attachment = smsConn.prepareStatement("UPDATE attachment SET filename=(SELECT filename FROM attachment WHERE ROWID=?) WHERE ROWID=?");

			// use file hashes to group files by duplicates
			for (int ridx = 0; ridx < mbdb.size(); ridx++) {
				// Pairs are compared forward only, so the record that appears first in the
				// manifest is always the one kept.
				MBDB.Record record1 = mbdb.get(ridx);
				String bkLoc1 = record1.backupLocation();
				byte[] hash1 = bkLocToHash.get(bkLoc1);
				if (hash1 == null)
					continue; // not hashed, probably not an SMS attachment

				updateCleanStatusText("Examining file: " + record1.path, true);

				for (int dupidx = ridx + 1; dupidx < mbdb.size(); dupidx++) {
					MBDB.Record record2 = mbdb.get(dupidx);
					String bkLoc2 = record2.backupLocation();
					byte[] hash2 = bkLocToHash.get(bkLoc2);
					if (hash2 == null)
						continue; // not hashed, probably not an SMS attachment
					if (!Arrays.equals(hash1, hash2))
						continue;
					File f1 = copyCache.getPathForRead(bkLoc1);
					File f2 = copyCache.getPathForRead(bkLoc2);
					long len1 = f1.length();
					long len2 = f2.length();
					// Equal hashes alone are not enough: both files must be non-empty, the same
					// length and byte-for-byte equal.
					if (len1 == 0 || len2 == 0 || len1 != len2 || !FileUtils.contentEquals(f1, f2))
						continue;
					// at this point, we have an exact byte-by-byte duplicate
					long[] originalRows = smsDBGetAttachmentROWID(smsConn, record1, rowid_attachment, count_rowid_attachment);
					// Null means the path has no part after SMS/; an empty array means the
					// database does not reference the file.
					long[] duplicateRows = smsDBGetAttachmentROWID(smsConn, record2, rowid_attachment, count_rowid_attachment);
					if (originalRows == null || duplicateRows == null)
						throw new RuntimeException("Problem getting original: " + originalRows + ", "
								+ " or duplicate: " + duplicateRows);
					// Pairs that neither side of the database references are skipped.
					if (originalRows.length == 0 && duplicateRows.length == 0)
						continue;
					// point the join at the original attachment
					adjust_join.setLong(1, originalRows[0]);
					// update any duplicates in the join
					for (int i = 0; i < duplicateRows.length; i++) {
						// Every join row pointing at a duplicate row is moved to the first
						// original row.
						adjust_join.setLong(2, duplicateRows[i]);
						adjust_join.executeUpdate();
						// tweak the attachment entry filename to avoid dangling references
						tweak_attachment.setLong(2, duplicateRows[i]);
						// ?1 is the source row and ?2 the row to change; the duplicate row takes
						// over the original row's filename.
						tweak_attachment.setLong(1, originalRows[0]);
						tweak_attachment.executeUpdate();
					}
					_numFilesProcessed++;
					// The duplicate's length counts as saved and goes into the sms-duplicates
					// group.
					savings += len2;
					incrementSavingsEntry("sms-duplicates", len2);
					updateSavings();
				}
			}
			rowid_attachment.close();
			rowid_attachment = null;
			count_rowid_attachment.close();
			count_rowid_attachment = null;
			adjust_join.close();
			adjust_join = null;
			tweak_attachment.close();
			tweak_attachment = null;

			// recreate the trigger and clean up
			s = smsConn.createStatement();
			// The trigger is restored before VACUUM, so the file is left with its original
			// trigger.
			s.execute(delete_attachment_files);
			s.execute("VACUUM");
			ResultSet checkSuccess = s.executeQuery("PRAGMA wal_checkpoint;");
			checkSuccess.next();
			// The first column of the checkpoint result is nonzero only when the checkpoint was
			// blocked.
			int shouldBe0 = checkSuccess.getInt(1);
			if (shouldBe0 != 0) {
				throw new RuntimeException("Checkpoint failed during duplicate attachment deletion!");
			}
			checkSuccess.close();
			s.close();
			smsConn.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// returns null if error, length 0 if file not linked to in sms database;
	// the returned array may have multiple elements for a single
	// file, if the file is linked to in multiple places
	private long[] smsDBGetAttachmentROWID(Connection smsConn, MBDB.Record record, PreparedStatement s, PreparedStatement count) throws SQLException {
		// Builds a LIKE pattern from the part of the path after SMS/. For example
		// "Library/SMS/Attachments/ab/x.jpg" becomes "%Attachments/ab/x.jpg", which matches any
		// stored filename ending that way.
		String choppedPath = record.path;
		int smsSlashEnd = choppedPath.indexOf("SMS/");
		// Returns null when there is no SMS/ in the path or nothing follows it.
		if (smsSlashEnd < 0 || choppedPath.length() <= (smsSlashEnd+4)) {
			return null;
		}
		choppedPath = choppedPath.substring(smsSlashEnd + 4);
		choppedPath = "%" + choppedPath;
		count.setString(1, choppedPath);
		ResultSet rs = count.executeQuery();
		if (!rs.next()) {
			return null;
		}
		// The count comes first so the array can be sized before the rows are read.
		int recordCount = rs.getInt(1);
		rs.close();
		long[] retVal = new long[recordCount];
		s.setString(1, choppedPath);
		rs = s.executeQuery();
		int i = 0;
		for (i = 0; i < recordCount && rs.next(); i++) {
			retVal[i] = rs.getLong(1);
		}
		// A count that does not match the rows read, for example because the table changed between
		// the two queries, throws.
		if (i != recordCount)
			throw new RuntimeException("results did not match count.");
		return retVal;
	}

	/**
	 * fileByFileClean drops the four garbage kinds, vacuums SQLITE, and links anything else
	 * unchanged.
	 */
	public static enum CleaningFileType {
		NONE, SQLITE, SQLITE_TMP,
		// .ithmb files in /var/mobile/Media/Photodata/Thumbnails/ folder(s)
		PHOTO_THUMB_INDEX,
		// .aside files in /var/mobile/Media/Photodata/ folder
		PHOTO_GARBAGE_DB,
		// eBay app photo files
		EBAY_GARBAGE,
		// .DS_Store files
		DS_STORE;
	}

	/**
	 * Path rules for specific domains are checked first, then the file header. Files without a
	 * location, missing files, directories and files under 16 bytes are NONE. The uninstalled-app
	 * check only logs.
	 */
	private CleaningFileType getFileType(MBDB.Record r, CopyCache copyCache, NSDictionary manifest) {
		if (r.domain != null && r.path != null && r.domain.equals("CameraRollDomain")) {
			if (r.path.startsWith("Media/PhotoData/Thumbnails/") && r.path.endsWith("ithmb"))
				return CleaningFileType.PHOTO_THUMB_INDEX;
			if (r.path.startsWith("Media/PhotoData/") && r.path.endsWith("aside"))
				return CleaningFileType.PHOTO_GARBAGE_DB;
		}
		if (r.domain != null && r.path != null) {
			if (r.domain.equals("AppDomain-com.ebay.iphone") && r.path.startsWith("Documents/photo-"))
				return CleaningFileType.EBAY_GARBAGE;

			// report uninstalled apps (debugging)
			if (r.domain.startsWith("AppDomain-")) {
				// The 10 characters of "AppDomain-" are cut off, leaving the identifier looked up
				// in Applications.
				String appIdent = r.domain.substring(10);
				NSDictionary apps = (NSDictionary)manifest.objectForKey("Applications");
				if (apps != null) {
					NSObject app = apps.objectForKey(appIdent);
					if (app == null) {
						System.out.println("@@@@@@@@UNINSTALLED APP: " + r.domain);
					}
				}
			}
		}

		// inspect the file header
		try {
			String loc = r.backupLocation();
			if (loc == null)
				return CleaningFileType.NONE;
			File f = copyCache.getPathForRead(loc);
			if (f == null || !f.exists())
				return CleaningFileType.NONE;
			if (f.length() < 16)
				return CleaningFileType.NONE;
			if (f.isDirectory())
				return CleaningFileType.NONE;
			FileInputStream fis = new FileInputStream(f);
			if (fis == null)
				return CleaningFileType.NONE;
			byte[] header = new byte[16];
			int bytesRead = fis.read(header, 0, 16);
			fis.close();
			// SQLite files begin with the text "SQLite format 3". Because the header is checked
			// first, a database named .DS_Store is still classed as SQLITE.
			if (bytesRead >= 16 && new String(header).startsWith("SQLite format 3"))
				return CleaningFileType.SQLITE;
			// .DS_Store is matched by name only, and only for files that passed the 16-byte
			// minimum.
			if (bytesRead >= 8) {
				if (StringUtils.endsWithIgnoreCase(r.path, ".DS_Store")) {
					return CleaningFileType.DS_STORE;
				}
			}
			return CleaningFileType.NONE;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void takeOutTrash(MBDB.Record r, CleaningFileType cft, ArrayList<MBDB.Record> trashCan) {
		// Maps each type to its savings group id; types without their own group count as thumbs.
		String savingsEntry = null;
		switch (cft) {
		case PHOTO_THUMB_INDEX:
		case PHOTO_GARBAGE_DB:
			savingsEntry = "thumbs";
			break;
		case EBAY_GARBAGE:
			savingsEntry = "ebay";
			break;
		case DS_STORE:
			savingsEntry = "dsstore";
			break;
		default:
			savingsEntry = "thumbs";
			break;
		}

		trashCan.add(r);
		// The saving is the length recorded in the manifest, not the size on disk.
		long sav = r.length.longValue();
		savings += sav;
		incrementSavingsEntry(savingsEntry, sav);
	}

	// clean per-file. Not used for repair
	private void fileByFileClean(ArrayList<MBDB.Record> mbdb, CopyCache copyCache) {
		// WAL and SHM records trashed by sqliteCleanFile are skipped when the loop reaches them,
		// so they are never linked into the new backup. removeAll runs after the loop so indices
		// stay stable while iterating.
		try {
			updateCleanStatusText("Examining individual files for opportunities.", false);
			ArrayList<MBDB.Record> trashCan = new ArrayList<MBDB.Record>();
			NSDictionary manifestPlist = (NSDictionary)PropertyListParser.parse(copyCache.getPathForRead("Manifest.plist"));
			for (int recordIndex = 0; recordIndex < mbdb.size(); recordIndex++) {
				MBDB.Record r = mbdb.get(recordIndex);
				if (trashCan.contains(r))
					continue;
				if (r.path != null)
					updateCleanStatusText("Examining file: " + r.path + (r.domain != null ? " in " + r.domain : ""), true);
				// The counter moves for every record not already in the trash.
				CleaningFileType cft = getFileType(r, copyCache, manifestPlist);
				_numFilesProcessed++;
				switch (cft) {
				case PHOTO_THUMB_INDEX:
				case PHOTO_GARBAGE_DB:
				case EBAY_GARBAGE:
				case DS_STORE:
					takeOutTrash(r, cft, trashCan);
					break;
				case SQLITE:
					sqliteCleanFile(r, trashCan, mbdb, copyCache);
					break;
				default:
					// Records that are not garbage or databases are linked into the new folder
					// unchanged.
					copyCache.linkIfNeeded(r.backupLocation());
					break;
				}
			}
			mbdb.removeAll(trashCan);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// 1. look for and fix hash
	// 2. copy over encrypted files that were missed
	// 3. copy over old files or create blank files as necessary
	private void linkAllExistingFiles(ArrayList<MBDB.Record> mbdb, CopyCache copyCache) {
		// Phases: get a keybag if possible, add known records for unencrypted backups, add missing
		// parent entries, then copy or link each record. Records still unresolved are looked for
		// in other backups, given default contents, or reported for removal. Progress messages are
		// batched into sb.
		try {
			updateCleanStatusText("Repairing issues and creating a new backup from the corrupted backup.", false);
			mainThreadBrowserExec("$('#savings_detail').addClass('list-group');");
			StringBuilder sb = new StringBuilder();
			int sbContentsCount = 0;
			int sbContentsMax = 0;
			boolean warningShown = false;
			Keybag keybag = null;
			boolean encrypted = false;
			// The keybag is only requested when Keybag.canCheckCryptoKeysWithoutSettings allows
			// it. The user is prompted for the password; a null keybag turns off the per-file key
			// checks below.
			boolean canCheckDec = Keybag.canCheckCryptoKeysWithoutSettings();
			// get the keybag when it makes sense
			if (canCheckDec) {
				File bk = copyCache.getOriginalBKFolder();
				String prompt = "In order to do some more advanced encryption-key checking, we will need your backup password.\nThis is the password you type into iTunes when trying to restore the backup.\nThis password remains on your computer and is never transmitted anywhere.";
				String cancelText = "If you prefer to skip this check, please press cancel.";
				ImmutablePair<Keybag,Boolean> kbe = EncryptionReader.getKeybag(bk, prompt, cancelText);
				keybag = kbe.left;
				encrypted = kbe.right.booleanValue();
			} else {
				// Without a keybag, encryption is read from the manifest; encrypted backups then
				// show the jdk6_mac notice.
				encrypted = isBackupEncrypted(copyCache.getOriginalBKFolder());
				if (!canCheckDec && encrypted) {
					mainThreadBrowserExec("$('#jdk6_mac').show();");
				}
			}

			// An app-domain check only runs when the backup folder is a directory.
			NSDictionary appDomains = getBackupApps(copyCache.getOriginalBKFolder());
			boolean doAppDomainCheck = appDomains != null;
			ArrayList<String> missingDomains = (appDomains == null) ? null : new ArrayList<String>();
			// store files that need to be looked for in other backups
			ArrayList<MBDB.Record> toFind = new ArrayList<MBDB.Record>();

			// add known records when not encrypted
			if (!encrypted) {
				// Known identifiers are collected first so inserted records get identifiers that
				// are not already used. The manifest is then written to the new folder.
				HashSet<Long> idents = MBDB.getUsedIdents(mbdb);
				mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Looking for missing camera-roll photos</li>');");
				insertRecordsForCameraRoll(mbdb, copyCache, idents);
				mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding SMS history</li>');");
				insertRecordsForSMSAttachments(mbdb, copyCache, idents);
				mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding Notes database</li>');");
				insertRecordsForNotes(mbdb, copyCache, idents);
				mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding contacts</li>');");
				insertRecordsForContacts(mbdb, copyCache, idents);
				mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding calendars</li>');");
				insertRecordsForCalendar(mbdb, copyCache, idents);
				mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding WhatsApp files, if they exist.</li>');");
				insertRecordsForWhatsApp(mbdb, copyCache, idents);

				// write mbdb, insert new record could have added to it...
				MBDB.writeDB(mbdb, new File(copyCache.getNewBKFolder(), "Manifest.mbdb"));
			}

			updateCleanStatusText("Checking backup file-system integrity... This will take a moment.", true);
			ArrayList<MBDB.Record> missingParents = new ArrayList<MBDB.Record>();
			long numIntegrityFiles = 0;
			mainThreadBrowserExec("$('#integrity_bar_parent').show();$('#loading_bar_parent').hide(); ");
			for (MBDB.Record r: mbdb) {
				numIntegrityFiles++;
				// The integrity bar is updated once every 1000 records, as a share of
				// _numTotalFiles.
				if ((numIntegrityFiles%1000) == 0) {
                    StringBuilder aMesg = new StringBuilder("$('#integrity_bar').css('width', '");
                    aMesg.append(Double.toString((((double)numIntegrityFiles) / _numTotalFiles) * 100));
                    aMesg.append("%');");
                    mainThreadBrowserExec(aMesg);
				}
				// Records with a missing parent directory are collected here and repaired after
				// the scan, so mbdb is not changed while it is being iterated.
				if (!r.hasAllParents(mbdb)) {
					missingParents.add(r);
					// counted again when repaired
					numIntegrityFiles--;
				}
			}
			if (missingParents.size() > 0) {
				// Identifiers are collected again because the inserts above may have used new
				// ones.
				HashSet<Long> idents = MBDB.getUsedIdents(mbdb);
				updateCleanStatusText("Repairing backup-filesystem integrity... ", true);
				for (MBDB.Record r: missingParents) {
					numIntegrityFiles++;
					MBDB.addRealRecord(mbdb, r, idents);
					StringBuilder aMesg = new StringBuilder("$('#savings_detail').append('");
					aMesg.append("<li class=\"list-group-item\">Repairing file-system omissions for file in: ");
					aMesg.append(StringEscapeUtils.escapeEcmaScript(r.domain));
					aMesg.append(".</li>'); $('#savings_detail').show();");
					aMesg.append("$('#integrity_bar').css('width', '");
					aMesg.append(Double.toString((((double)numIntegrityFiles) / _numTotalFiles) * 100));
					aMesg.append("%');");
					mainThreadBrowserExec(aMesg.toString());
				}

				// write mbdb; insertion and removal changes
				MBDB.writeDB(mbdb, new File(copyCache.getNewBKFolder(), "Manifest.mbdb"));
			}
			mainThreadBrowserExec("$('#integrity_bar_parent').hide(); $('#loading_bar_parent').show();");

			// Only read when a record was re-encrypted, to write the manifest once at the end.
			ArrayList<Keybag> alternateKeybags = null;
			// write the mbdb once at the end if any record was re-encrypted
			boolean mbdbNeedsWrite = false;
			// Each continue below leaves the record out of the new folder; the list itself is not
			// shortened here.
			for (MBDB.Record r: mbdb) {
				_numFilesProcessed++;
				updateCleanStatusText("Examining file: " + r.path + (r.domain != null ? " in " + r.domain : ""), true);
				boolean found = false;
				String domain = r.domain == null ? "" : r.domain;
				String path = r.path;
				// Spurious system files and names that are too long are never copied.
				if (r.isKnownSpuriousSystemFile()) {
					StringBuilder aMesg = new StringBuilder("$('#savings_detail').append('");
					aMesg.append("<li class=\"list-group-item\">Removing unallowed file from backup");
					aMesg.append(".</li>'); $('#savings_detail').show();");
					mainThreadBrowserExec(aMesg.toString());
					continue;
				}

				if (!r.hasValidFilename()) {
					StringBuilder aMesg = new StringBuilder("$('#savings_detail').append('");
					aMesg.append("<li class=\"list-group-item\">Removing file with a filename that is too long in domain: ");
					aMesg.append(StringEscapeUtils.escapeEcmaScript(r.domain));
					aMesg.append(".</li>'); $('#savings_detail').show();");
					mainThreadBrowserExec(aMesg.toString());
					continue;
				}

				// Files of apps missing from the manifest are skipped, with one message per app.
				if (doAppDomainCheck) {
					String theApp = r.getAppOrGroupDomain();
					if (theApp != null && !appDomains.containsKey(theApp)) {
						if (!missingDomains.contains(theApp)) {
							StringBuilder msg = new StringBuilder("$('#savings_detail').append('<li class=\"list-group-item\">Removing files for app with missing manifest entry: ");
							msg.append(StringEscapeUtils.escapeEcmaScript(domain));
							msg.append(".</li>');");
							mainThreadBrowserExec(msg.toString());
							missingDomains.add(theApp);
						}
						continue;
					}
				}

				// check each file for correct encryption key
				if (encrypted && r.isBackedUpFile() && keybag != null) {
					// An invalid password counts as a failed check. A record with no key of its
					// own is encrypted with a new key and linked from the external file. Otherwise
					// it is reported as skipped.
					boolean keyOk = false;
					try { keyOk = r.verifyEncryptionKey(keybag); } catch (Keybag.InvalidPasswordException ipe) { }
					if (!keyOk) {
						if (!r.hasEncryptionKey()) {
							try {
								File encryptedFile = r.createKeyAndEncrypt(copyCache.getOriginalBKFolder(), keybag);
								if (encryptedFile != null) {
									mbdbNeedsWrite = true;
									copyCache.linkExternal(r.backupLocation(), encryptedFile);
									StringBuilder aMesg = new StringBuilder("$('#savings_detail').append('");
									aMesg.append("<li class=\"list-group-item\">Fixing an incorrectly-encrypted file in ");
									aMesg.append(StringEscapeUtils.escapeEcmaScript(r.domain));
									aMesg.append(".</li>'); $('#savings_detail').show();");
									mainThreadBrowserExec(aMesg.toString());
									continue;
								}
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}
						sb.append("$('#savings_detail').append('");
						sb.append("<li class=\"list-group-item\">Skipping file encrypted with an old or incorrect password in ");
						sb.append(StringEscapeUtils.escapeEcmaScript(domain));
						sb.append(".</li>');");
						// sbContentsMax is 0, so the first queued message waits and the second one
						// flushes both; the many-files warning is added on the first flush only.
						if (sbContentsCount++ > sbContentsMax) {
							if (!warningShown) {
								warningShown = true;
								sb.append("$('#manyfiles').show();");
							}
							mainThreadBrowserExec(sb.toString());
							sb = new StringBuilder();
							sbContentsCount = 0;
						}
						continue;
					}
				}

				// if not encrypted, and needed an encryption key, remove the file
				if (!encrypted && r.isBackedUpFile()) {
					// In an unencrypted backup, a file record that carries key data is dropped.
					if (r.unknown1 != null && r.unknown1.length > 0) {
						StringBuilder aMesg = new StringBuilder("$('#savings_detail').append('");
						aMesg.append("<li class=\"list-group-item\">Removing an encrypted file from non-encrypted backup in ");
						aMesg.append(StringEscapeUtils.escapeEcmaScript(r.domain));
						aMesg.append(".</li>'); $('#savings_detail').show();");
						mainThreadBrowserExec(aMesg.toString());
						continue;
					}
				}
				// A file that exists but cannot be linked is reported as corrupt, and the later
				// sources are tried.
				if (copyCache.getPathForRead(r.backupLocation()).exists()) {
					// existing backup file found, try and copy it over
					found = copyCache.linkIfNeeded(r.backupLocation()) != null;
					if (found) {
						continue;
					} else {
						StringBuilder aMesg = new StringBuilder();
						aMesg.append("$('#savings_detail').append('");
						aMesg.append("<li class=\"list-group-item\">Removing corrupt file in ");
						aMesg.append(StringEscapeUtils.escapeEcmaScript(domain));
						aMesg.append(".</li>');");
						mainThreadBrowserExec(aMesg.toString());
					}
				}
				// Entries that are not backed-up files count as found unless
				// MBDB.getRestoreFileIfiTunesRequired says they must exist.
				if (!found && !r.isBackedUpFile()) {
					boolean shouldExist = MBDB.getRestoreFileIfiTunesRequired(r);
					found = !shouldExist;
				}
				// Snapshot copies are only used for unencrypted backups.
				if (!found && !encrypted) {
					// look in snapshot to see if an incomplete backup has a copy
					File snapshot = copyCache.getPathForSnapshotRead(r.backupLocation());
					if (snapshot != null) {
						copyCache.linkSnapshot(r.backupLocation());
						sb.append("$('#savings_detail').append('");
						sb.append("<li class=\"list-group-item\">Replaced missing file in ");
						sb.append(StringEscapeUtils.escapeEcmaScript(domain));
						sb.append(" with a copy we found in an incomplete backup.</li>');");
						if (sbContentsCount++ > sbContentsMax) {
							if (!warningShown) {
								warningShown = true;
								sb.append("$('#manyfiles').show();");
							}
							mainThreadBrowserExec(sb.toString());
							sb = new StringBuilder();
							sbContentsCount = 0;
						}
						found = true;
					}
				}
				// The counter is taken back here because the retry loop below increments it again,
				// so each record is counted once.
				if (!found) {
					toFind.add(r);
					// counted again when looked for below
					_numFilesProcessed--;
				}
			} // end for each MBDB.Record in mbdb

			// Other backups are only searched when the backup is not encrypted, so encrypted
			// records fall through to blank files or removal.
			HashMap<String,File> foundElsewhere = new HashMap<String,File>();
			if (toFind.size() > 0) {
				if (!encrypted)
					foundElsewhere = RepairUtil.findReplacementFileFor(toFind);
			}

			// Second pass over unresolved records: try a copy from another backup, then default
			// contents, otherwise report removal.
			for (MBDB.Record r: toFind) {
				_numFilesProcessed++;
				updateCleanStatusText("Looking for missing file " + (r.domain != null ? " in " + r.domain : "in root"), true);
				boolean found = false;
				String domain = r.domain == null ? "" : r.domain;
				String path = r.path;
				// look in other backups to see if they have a copy
				if (!found) {
					// The lookup key is the record's backup location.
					File replacement = null;
					String rbkLocation = r.backupLocation();
					if (rbkLocation != null)
						replacement = foundElsewhere.get(rbkLocation);
					if (replacement != null && replacement.exists()) {
						boolean success = false;
						success = copyCache.copyExternal(rbkLocation, replacement);
						if (success) {
							sb.append("$('#savings_detail').append('");
							sb.append("<li class=\"list-group-item\">Replaced missing file in ");
							sb.append(StringEscapeUtils.escapeEcmaScript(domain));
							sb.append(" with a copy we found in another backup.</li>');");
							if (sbContentsCount++ > sbContentsMax) {
								if (!warningShown) {
									warningShown = true;
									sb.append("$('#manyfiles').show();");
								}
								mainThreadBrowserExec(sb.toString());
								sb = new StringBuilder();
								sbContentsCount = 0;
							}
						}
						found = success;
					}
				}

				// make a new default-contents file if it is needed
				if (!found) {
					// Only the message is added here; validateBackupForRestore creates the empty
					// file for required missing records.
					boolean shouldBlank = MBDB.getRestoreFileIfiTunesRequired(r);
					if (shouldBlank) {
						found = true;
						sb.append("$('#savings_detail').append('");
						sb.append("<li class=\"list-group-item\">Created new version of missing file in ");
						sb.append(StringEscapeUtils.escapeEcmaScript(domain));
						sb.append(" with default contents.</li>');");
						if (sbContentsCount++ > sbContentsMax) {
							if (!warningShown) {
								warningShown = true;
								sb.append("$('#manyfiles').show();");
							}
							mainThreadBrowserExec(sb.toString());
							sb = new StringBuilder();
							sbContentsCount = 0;
						}
					}
				}

				// The record itself is dropped later, by validateBackupForRestore, when its file
				// is still missing and not required.
				if (!found) {
					sb.append("$('#savings_detail').append('");
					sb.append("<li class=\"list-group-item\">Removing reference to missing file in ");
					sb.append(StringEscapeUtils.escapeEcmaScript(domain));
					sb.append(" from the backup.</li>');");
					if (sbContentsCount++ > sbContentsMax) {
						if (!warningShown) {
							warningShown = true;
							sb.append("$('#manyfiles').show();");
						}
						mainThreadBrowserExec(sb.toString());
						sb = new StringBuilder();
						sbContentsCount = 0;
					}
				}
			}

			// write-out new mbdb for incorrect encryption if needed
			if (mbdbNeedsWrite)
				MBDB.writeDB(mbdb, new File(copyCache.getNewBKFolder(), "Manifest.mbdb"));

			// Flushes any queued messages and hides the many-files warning.
			sb.append("$('#savings_detail').append('<li class=\"list-group-item\">Incorrect file sizes and summaries, as well as missing decryption keys, will be corrected in the final repair step.</li>');$('#manyfiles').hide();");
			mainThreadBrowserExec(sb.toString());

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Works in place on the selected, already-produced folder. It asks for the backup password,
	 * drops records that fail verification, rewrites Manifest.mbdb, and prefixes the Info.plist
	 * display name. Other product kinds throw.
	 */
	private void doAdvancedRepairs() {
		Thread repairThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// make sure every file is valid
				ArrayList<MBDB.Record> mbdb = MBDB.parseMBDB(workingBackup);
				_numFilesProcessed = 0;
				// 100 when no manifest parsed, so the progress ratio never divides by zero.
				_numTotalFiles = (mbdb == null) ? (100l) : mbdb.size();
				Keybag maybeKeybag = null;
				File bk = workingBackup;
				String prompt = "In order to do some more advanced encryption-key checking, we will need your backup password.\nThis is the password you type into iTunes when trying to restore the backup.\nThis password remains on your computer and is never transmitted anywhere.";
				String cancelText = "If you prefer to skip this check, please press cancel.";
				// Cancelling the password prompt leaves a null keybag, which verifyNotCorrupt
				// receives as it is.
				ImmutablePair<Keybag,Boolean> kbe = EncryptionReader.getKeybag(bk, prompt, cancelText);
				maybeKeybag = kbe.left;
				switch (Kind.softwareKind) {
				case REPAIR:
					validateEachFile(mbdb, workingBackup, maybeKeybag);
					boolean isTrial = Registration.isTrialForUDID(workingDeviceUDID);
					System.gc();
					// Here the Info.plist file itself is passed, with a fixed prefix for advanced
					// repairs.
					adjustInfoPlist(isTrial, new File(workingBackup, "Info.plist"), "Decipher Advanced-Repaired");
					mainThreadBrowserExec("$('#move-to-restore-activate').show();");
					break;
				default:
					throw new RuntimeException("Cannot do advanced repair in another program");
				}
			}
		});
		repairThread.start();
	}

	/**
	 * Removes each record that verifyNotCorrupt rejects or that throws, then writes the manifest
	 * back into the same folder.
	 */
	private void validateEachFile(ArrayList<MBDB.Record> mbdb, File backupFolder, Keybag maybeKeybag) {
		updateCleanStatusText("Verifying integrity of backup files.", false);
		for (int i = 0; i < mbdb.size(); i++) {
			MBDB.Record r = mbdb.get(i);
			if (r != null) {
				updateCleanStatusText("Validating file: " + (r.path != null ? r.path : "") + (r.domain != null ? " in " + r.domain : ""), true);
				boolean ok = true;
				try {
					// Any exception during verification counts as corruption.
					ok = r.verifyNotCorrupt(backupFolder, maybeKeybag);
				} catch (Exception ioe) {
					ok = false;
				}
				// Removing at i and stepping back keeps the next record from being skipped.
				if (!ok) {
					mbdb.remove(i);
					i--;
					StringBuilder sb = new StringBuilder("$('#rep_dets').append('");
					sb.append("<li class=\"list-group-item\">Removing corrupt file in");
					if (r.domain != null) {
						sb.append(StringEscapeUtils.escapeEcmaScript(r.domain));
					}
					sb.append(" from the backup.</li>');");
					mainThreadBrowserExec(sb.toString());
				}
				_numFilesProcessed++;
			}
		}
		mainThreadBrowserExec("$('#cleaning_info').hide(); $('#manyfiles').hide();");
		updateCleanStatusText("Writing adjusted backup information...", false);
		updateCleanStatusText("", true);
		// The shortened list replaces Manifest.mbdb in the backup being repaired.
		MBDB.writeDB(mbdb, new File(backupFolder, "Manifest.mbdb"));
		updateCleanStatusText("Done! Press next to continue preparing the backup for restore.", false);
	}

	private void sqliteCleanFile(MBDB.Record r, ArrayList<MBDB.Record> trashCan,
			ArrayList<MBDB.Record> mbdb, CopyCache copyCache) throws Exception {
		updateCleanStatusText("Cleaning trash out of: " + r.path, true);
		String dbInBackup = r.backupLocation();
		// Index 0 is the copied database, index 1 its WAL and index 2 its shared-memory file; the
		// journal sizes are counted as saved before the vacuum.
		File[] copiedFiles = copyCache.copyADatabase(dbInBackup, r.domain, r.path, mbdb);
		long shmSave = (copiedFiles[2] == null) ? 0 : copiedFiles[2].length();
		long walSave = (copiedFiles[1] == null) ? 0 : copiedFiles[1].length();
		Connection conn = SqliteJDBC.connectToDB(copiedFiles[0].getAbsolutePath());
		Statement s = conn.createStatement();
		// VACUUM rewrites the copy without free pages; the checkpoint then moves any WAL content
		// into the main file.
		s.execute("VACUUM");
		// force all WAL pages to backing-store
		ResultSet checkSuccess = s.executeQuery("PRAGMA wal_checkpoint;");
		checkSuccess.next();
		// 0 if we fully checkpointed
		int shouldBe0 = checkSuccess.getInt(1);
		checkSuccess.close();
		s.close();
		conn.close();
		conn = null;
		// After a complete checkpoint and close, the WAL file must be gone; otherwise the copy
		// still needs it and the run stops.
		if (shouldBe0 != 0) {
			throw new RuntimeException("Checkpoint failed on db: " + r.domain + " " + r.path);
		}
		if (copiedFiles[1] != null && copiedFiles[1].exists()) {
			throw new RuntimeException("WAL file exists after checkpoing and close! " + r.domain + " " + r.path);
		}
		// drop the wal and shm records
		if (copiedFiles[1] != null) {
			(new Exception("Adding wal to trash")).printStackTrace();
			// The journal records are only queued in the trash; the caller removes them from the
			// manifest.
			MBDB.Record walrecord = MBDB.findRecord(mbdb, r.domain, r.path + "-wal");
			if (walrecord != null) {
				trashCan.add(walrecord);
			}
		}
		if (copiedFiles[2] != null) {
			(new Exception("Adding shm to trash")).printStackTrace();
			MBDB.Record shmrecord = MBDB.findRecord(mbdb, r.domain, r.path + "-shm");
			if (shmrecord != null) {
				trashCan.add(shmrecord);
			}
		}
		// dbSave also updates the record's length to the new size.
		long dbSave = computeFileSavingsUpdate(r);
		savings += shmSave+walSave+dbSave;
		incrementSavingsEntry("vacuum", shmSave+walSave+dbSave);
		updateSavings();
		System.out.println(r.path + " vaccumed. db: " + dbSave + ", walSave: " + walSave + ", shmSave:" + shmSave);
	}

	/**
	 * Saving = old size in the original folder minus new size in the destination. A 10 MB file
	 * that becomes 6 MB saves 4 MB, and r.length becomes 6 MB. The result is negative if the copy
	 * grew.
	 */
	protected long computeFileSavingsUpdate(MBDB.Record r) {
		if (r == null)
			return 0;
		System.out.println("TODO: Correct this!");
		long oldSize = (new File(workingBackup + File.separator + r.backupLocation())).length();
		File f = new File(cleaningBackup + File.separator + r.backupLocation());
		long newSize = f.length();
		r.length = BigInteger.valueOf(newSize);
		return oldSize - newSize;
	}

	/**
	 * Size of the record's file in the destination folder.
	 */
	private long computeNewBackupFileSize(MBDB.Record r) {
		File f = new File(cleaningBackup + File.separator + r.backupLocation());
		long newSize = f.length();
		return newSize;
	}

	/**
	 * Binary units with two decimals, in the default locale's format: 1,572,864 gives "1.50 MB"
	 * and 1023 gives "1023 bytes".
	 */
	public static String byteCountToDisplaySize(long size)
	{
		double div = (double)size / (1024l*1024l*1024l);
		if(div >= 1) {
			return String.format("%.2f GB", div);
		}
		div = (double)size / (1024l*1024l);
		if(div >= 1) {
			return String.format("%.2f MB", div);
		}
		div = (double)size / 1024l;
		if(div >= 1) {
			return String.format("%.2f KB", div);
		}
		return size + " bytes";
	}

	/**
	 * Decimal units: 1,500,000 gives "1.50 MB" and 999 gives "999 bytes".
	 */
	public static String byteCountTo10DisplaySize(long size)
	{
		double div = (double)size / (1000l*1000l*1000l);
		if(div >= 1) {
			return String.format("%.2f GB", div);
		}
		div = (double)size / (1000l*1000l);
		if(div >= 1) {
			return String.format("%.2f MB", div);
		}
		div = (double)size / 1000l;
		if(div >= 1) {
			return String.format("%.2f KB", div);
		}
		return size + " bytes";
	}

	/**
	 * Fills the activation page: product-kind labels first, then license state. A per-device trial
	 * asks for a code; a per-UDID trial shows remaining activations. Any other state throws, since
	 * this page is only loaded for trials.
	 */
	public void formatActivationScreen() {
		StringBuilder sb = new StringBuilder();
		switch (Kind.softwareKind) {
		case REPAIR:
			sb.append("$('#savings_div').hide();");
			sb.append("$('#register-text').text('Register Decipher Backup Repair');");
			sb.append("$('#activate-text').text('Activate Decipher Backup Repair');");
			sb.append("$('#register-hr').width($('#register-text').width()); $('#activate-hr').width($('#activate-text').width());");
			sb.append("$('.verb').text('repair');");
			sb.append("$('#back_button').attr('href', 'repair_backup_select.html');");
			sb.append("$('#purchase_code').attr('href', 'https://vendor.example/purchase-backup-repair.html');");
			sb.append("$('.devicename').text('");
			sb.append(StringEscapeUtils.escapeEcmaScript(workingDeviceName) + " Backup");
			sb.append("');");
			break;
		default:
			sb.append("$('#savings').text('");
			sb.append(byteCountToDisplaySize(savings));
			sb.append("');");
			sb.append("$('.devicename').text('");
			sb.append(StringEscapeUtils.escapeEcmaScript(workingDeviceName));
			sb.append("');");
			break;
		}
		if (Registration.isPerDeviceTrial()) {
			sb.append("$('#need_code').show();");
			sb.append("$('#need_activation').hide();");
			sb.append("$('#register_verb').text('Register');");
			sb.append("$('.titleproduct').text('");
			sb.append(Util.getProductName());
			sb.append("');");
		} else if (Registration.isTrialForUDID(workingDeviceUDID)) {
			// Activation mode shows the remaining count next to the activate button.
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
			// With no activations left, the activate button is replaced by refresh.
			if (numActivations <= 0) {
				// no activations left
				sb.append("$('#activate_button').hide();");
				sb.append("$('#refresh_button').show();");
			}
		} else {
			throw new RuntimeException("How did I get here?");
		}
		mainThreadBrowserExec(sb.toString());
		mainThreadBrowserExec("$('#additional-info').show(); showVideo();");
	}

	/**
	 * Fills the finished page with the saved total and the device name.
	 */
	public void fillInFinished() {
		StringBuilder sb = new StringBuilder("$('.savings').text('");
		sb.append(byteCountToDisplaySize(savings));
		sb.append("');");
		sb.append("$('.devicename').text('");
		sb.append(StringEscapeUtils.escapeEcmaScript(workingDeviceName));
		sb.append("');");
		mainThreadBrowserExec(sb.toString());
	}

	public void fillInWelcome() {
		Thread checkUpdate = new Thread(new Runnable() {
			@Override
			public void run() {
				// The version check runs on a new thread, and the update banner appears when the
				// installed version is not the latest.
				if (!Registration.isLatestVersionUnregistered()) {
					mainThreadBrowserExec("$('#update_available').show();");
				}
			}
		});
		checkUpdate.start();
	}

	/**
	 * Final pass over cleaningBackup before restore. It adds any needed keyboard directory record
	 * and drops invalid, spurious or unlisted-app records. It creates empty files for required
	 * missing files and recomputes size and hash for every file present, logging drops to
	 * repairHistoryFile. It then writes the manifest and both plists.
	 */
	public void validateBackupForRestore() {
		Thread mbdbThread = new Thread(new Runnable() {
			@Override
			public void run() {
				BufferedWriter bos = null;
				try {
					// If the file cannot be created, both values stay null and the history is not
					// written.
					repairHistoryFile = File.createTempFile("dbr", "txt");
					// attempt to delete on exit
					repairHistoryFile.deleteOnExit();
					bos = new BufferedWriter(new OutputStreamWriter(FileUtils.openOutputStream(repairHistoryFile)));
				} catch (Exception e) {
					repairHistoryFile = null;
					bos = null;
				}

				// Progress: 10% before parsing, 30% after, 40% to 95% across the records, then
				// 100%.
				updateProgressBar(0.1);

				ArrayList<MBDB.Record> oldMBDB = MBDB.parseMBDB(cleaningBackup);
				updateProgressBar(0.3);

				// Halfway through the records gives 0.4 + 0.5 * 0.55 = 0.675, shown as 67.5%.
				double percentForMBDB = 0.55;

				double total = oldMBDB.size();
				double previousDecimal = 0;
				boolean isEncrypted = isBackupEncrypted(cleaningBackup);
				boolean fixLengthHash = true;
				NSDictionary appDomains = getBackupApps(cleaningBackup);
				boolean doAppDomainCheck = appDomains != null;

				HashSet<Long> idents = MBDB.getUsedIdents(oldMBDB);
				// The keyboard directory record is added before the loop, so it is checked like
				// the others.
				MBDB.Record needsAdded = MBDB.computeNeededKeyboardDirectories(oldMBDB);
				if (needsAdded != null) {
					MBDB.addFakeRecord(oldMBDB, needsAdded, idents);
				}

				// Each removal steps rNum back so the record that moves into this index is not
				// skipped.
				for (int rNum = 0; rNum < oldMBDB.size(); rNum++) {
					MBDB.Record r = oldMBDB.get(rNum);
					if (!r.hasValidFilename()) {
						oldMBDB.remove(rNum);
						rNum--;
					} else if (r.isKnownSpuriousSystemFile()) {
						oldMBDB.remove(rNum);
						rNum--;
					} else {
						// Records of apps missing from Applications are removed when the manifest
						// lists any apps at all.
						if (appDomains != null) {
							String theDomain = r.getAppOrGroupDomain();
							if (theDomain != null && !appDomains.containsKey(theDomain)) {
								System.out.println("removing domain check entry: " + r.domain + " -- " + r.path);
								oldMBDB.remove(rNum);
								rNum--;
								continue;
							}
						}

						if (r.isBackedUpFile()) {
							File f = new File(cleaningBackup + File.separator + r.backupLocation());
							// encrypted backup but the record has no key: drop it
							if (isEncrypted && r.unknown1 == null) {
								// "ne*" lines list records dropped for having no key. The
								// catch-all also swallows the write attempt when no history file
								// exists.
								try {
									bos.write("ne*");
									bos.write(r.backupLocation());
									if (r.domain != null) {
										bos.write(",");
										bos.write(r.domain);
									}
									if (r.path != null) {
										bos.write(",");
										bos.write(r.path);
									}
									bos.write("\n");
								} catch (Throwable t) {
								}
								oldMBDB.remove(rNum);
								rNum--;
								continue;
							}
							if (!f.exists()) {
								// A required missing file becomes an empty file with matching
								// length and hash; if that fails, the record is dropped and a
								// message shown. A missing file that is not required is simply
								// dropped. Either way it is logged.
								if (MBDB.getRestoreFileIfiTunesRequired(r)) {
									try {
										f.createNewFile();
										// save contents-hash and filesize
										r.length = BigInteger.valueOf(f.length());
										r.updateDataHash(cleaningBackup);
									} catch (IOException ioe) {
										oldMBDB.remove(rNum);
										rNum--;
										StringBuilder sb = new StringBuilder("$('#validate_messages').append('Error reading file: ");
										sb.append(StringEscapeUtils.escapeEcmaScript(r.path));
										sb.append(", removed from backup.');");
										mainThreadBrowserExec(sb.toString());
									}
								} else {
									oldMBDB.remove(rNum);
									rNum--;
								}
								try {
									if (bos != null) {
										bos.write(r.backupLocation());
										if (r.domain != null) {
											bos.write(",");
											bos.write(r.domain);
										}
										if (r.path != null) {
											bos.write(",");
											bos.write(r.path);
										}
										bos.write("\n");
									}
								} catch (Throwable ioe) {
								}
							}
							// fixLengthHash is always true, so every existing file gets its length
							// and hash recomputed, which also settles earlier size and hash
							// mismatches. A hash read error drops the record.
							if (f.exists() && fixLengthHash) {
								BigInteger newSize = BigInteger.valueOf(f.length());
								r.length = newSize;
								try {
									r.updateDataHash(cleaningBackup);
								} catch (IOException ioe) {
									oldMBDB.remove(rNum);
									rNum--;
									continue;
								} catch (Exception e) {
									throw new RuntimeException(e);
								}
							}
						}
						// Progress only moves once it has gained more than one point.
						double throughMBDB = (double)rNum/(double)total;
						if ((throughMBDB-previousDecimal) > 0.01) {
							previousDecimal = throughMBDB;
							updateProgressBar(throughMBDB*percentForMBDB+0.4);
						}
					}
				}
				if (bos != null)
					IOUtils.closeQuietly(bos);
				// The manifest is written before the plist steps; createManifestPlistIfNeeded may
				// copy the Snapshot manifest from workingBackup.
				exportMBDB(oldMBDB);
				createManifestPlistIfNeeded(oldMBDB);
				adjustStatusPlist(cleaningBackup);
				updateProgressBar(1.0);
				switch (Kind.softwareKind) {
				case REPAIR:
					mainThreadBrowserExec("$('.verb-past').text('repaired'); $('.verb-past-cap').text('Repaired'); $('#what-if').hide(); $('#restore-itunes-select').attr('src', 'restore_itunes_select_repair.png'); $('#finished').attr('href', 'repair_finished.html'); $('#finished').removeAttr('disabled');");
					break;
				default:
					break;
				}
				mainThreadBrowserExec("$('#validating').hide(); $('#restore_instructions').show();");
			}
		});
		mbdbThread.start();
	}

	private void createManifestPlistIfNeeded(ArrayList<MBDB.Record> cleaningMBDB) {
		try {
			// If the destination has no Manifest.plist, the original's Snapshot copy is used when
			// present. A plist that parses to a non-empty dictionary is kept; anything else is
			// replaced by a minimal binary plist.
			File manifest = new File(cleaningBackup, "Manifest.plist");
			if (!manifest.exists()) {
				File sManifest = new File(workingBackup, "Snapshot/Manifest.plist");
				if (sManifest.exists()) {
					PDB.copyFile(sManifest, manifest);
				}
			}
			if (manifest.exists()) {
				try {
					NSDictionary manifestPlist = (NSDictionary)PropertyListParser.parse(manifest);
					if (manifestPlist != null && manifestPlist.count() > 0) {
						// plist alright, done!
						return;
					}
				} catch (Throwable t) {
					// do nothing
				}
			}
			// didn't return, we need to make or overwrite the plist
			NSDictionary manifestDict = new NSDictionary();
			// The new plist has fixed values: unencrypted, no passcode, the current date, and a
			// fixed BackupKeyBag blob.
			manifestDict.put("Version", "9.1");
			manifestDict.put("IsEncrypted", new NSNumber("NO"));
			manifestDict.put("SystemDomainsVersion", "22.0");
			manifestDict.put("Date", new NSDate((new Date())));
			manifestDict.put("WasPasscodeSet", new NSNumber("NO"));
			// placeholder keybag
			manifestDict.put("BackupKeyBag", new NSData("VkVSUwAAAAQAAAADVFlQRQAAAAQAAAABVVVJRAAAABCgE8BsVGJArrGymaFZ5AHkSE1DSwAAACgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAV1JBUAAAAAQAAAAAU0FMVAAAABTlVnx2cYtxLggYAl51Ne2GQn2BTklURVIAAAAEAAAnEFVVSUQAAAAQiFfNEAl0RxmQml3x61lmlkNMQVMAAAAEAAAAC1dSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAo6Cp+WnwYbE+8LKqlX1u+avWsE40yQHuDBrPbm/4F4N64/IQsfkn69lVVSUQAAAAQ/+5Vqy+0RcSumkPuGePenENMQVMAAAAEAAAACldSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAoofdQyYO4H3eWj7YvrqUuqGn+V475gSc3CYA3dI2cqnge1OCLW9par1VVSUQAAAAQ6SlTlFo3S5KVwUCDRhDFCkNMQVMAAAAEAAAACVdSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAo9u6x04r5y4+ASz8KbvrPOQ7ygw0zY+ZGvQePf2NXdxSofMwXGVFmplVVSUQAAAAQ9d4eCNllSuqi5/SFzL73mkNMQVMAAAAEAAAACFdSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAoDoCj0rjRwhQSPDav3bbMXMnMqogEoAO4cCod/YYVLRrWUYcDtPMzpFVVSUQAAAAQlVrhyPobSJy/8WCbHOs0AUNMQVMAAAAEAAAAB1dSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAo5w/+KVwJXTUku1ysaseToUcLHIgVyttvW65OkwiAHeAuIdKnTzulp1VVSUQAAAAQbLLM5tREQkSTBx22/6n1vENMQVMAAAAEAAAABldSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAoKhDfZEIRyQCI/hLuToH7D8dI9fw0i+5hXJzqXUsfusEEf3XhQZRdKVVVSUQAAAAQQ7EheP3pSN6QHuxxSj7TPkNMQVMAAAAEAAAABVdSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAolznUwzqkkEw2klrQthw7XkhOoV63LhNNxWouKI+EmClPrvZP2Vs3TFVVSUQAAAAQDvGk/XT1TYmXRis9dhPlcENMQVMAAAAEAAAABFdSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAo1AqCOGkg/K/zpgNvug7tyEKkQfbtHsrqG2Q4yHxaDeTHklwzPynr31VVSUQAAAAQouH9Kc8qSTif2CC41GDqgENMQVMAAAAEAAAAA1dSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAoDFiI5ltqDfbZ3X/3l5CMcDGZeeyjZmihaPvYj5YVSb7XWt0IryVvwFVVSUQAAAAQUzSCjpXnTrOmpKhbTnkUZkNMQVMAAAAEAAAAAldSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAomVu/fpjTTkEjsj4GsmflgT9icDY7CfyvLAFbyqNto9frDR2+xGXjV1VVSUQAAAAQmt8J1HhFRP2bpLOfY0r/7UNMQVMAAAAEAAAAAVdSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAoLzC8LTrur6Uk1U0U25xxE3/qPz1Gg2nDZK2Beh+Vj7Gi84/scwNYwg=="));
			// lockdown
			NSDictionary lockdownDict = new NSDictionary();
			lockdownDict.put("com.apple.MobileDeviceCrashCopy", new NSDictionary());
			lockdownDict.put("com.apple.TerminalFlashr", new NSDictionary());
			lockdownDict.put("com.apple.mobile.data_sync", new NSDictionary());
			lockdownDict.put("com.apple.Accessibility", new NSDictionary());
			lockdownDict.put("ProductVersion", new NSString("8.0.2"));
			lockdownDict.put("ProductType", new NSString("iPhone7,1"));
			lockdownDict.put("BuildVersion", new NSString("12A405"));
			lockdownDict.put("com.apple.mobile.iTunes.accessories", new NSDictionary());
			NSDictionary wifiLockdown = new NSDictionary();
			wifiLockdown.put("EnableWifiConnections", new NSNumber("YES"));
			lockdownDict.put("com.apple.mobile.wireless_lockdown", wifiLockdown);
			// Only a 40-character UDID is used; shorter values such as missing_udid get the fixed
			// identifier.
			if (workingDeviceUDID != null && workingDeviceUDID.length() == 40) {
				lockdownDict.put("UniqueDeviceID", workingDeviceUDID);
			} else {
				lockdownDict.put("UniqueDeviceID", "7b870f23a1a24f446b7e2b8a049885133b473ad5");
			}
			lockdownDict.put("SerialNumber", "FK1NDJEHG5QJ");
			lockdownDict.put("DeviceName", "iOS Device");
			// add lockdown
			manifestDict.put("Lockdown", lockdownDict);
			// Applications is written as an empty dictionary.
			NSDictionary appList = new NSDictionary();
			manifestDict.put("Applications", appList);
			// Saved in binary form.
			PropertyListParser.saveAsBinary(manifestDict, manifest);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// progress must be a decimal between 0 and 1 (.5 for 50%, 0 for 0%)
	private void updateProgressBar(double asDecimal) {
		// Converts a fraction to a bar width; 0.675 becomes 67.5%.
		mainThreadBrowserExec("$('#loading_bar').css('width', '" + (asDecimal*100) + "%');");
	}

	/**
	 * An existing Status.plist keeps its other keys and gets a finished snapshot and a new backup
	 * state. A missing or unparseable one is replaced by a fixed dictionary with the same two
	 * states.
	 */
	protected static void adjustStatusPlist(File backupFolder) {
		File status = new File(backupFolder, "Status.plist");
		try {
			if (status != null && status.exists()) {
				NSDictionary statusDict = (NSDictionary)PropertyListParser.parse(status);
				statusDict.put("SnapshotState", "finished");
				statusDict.put("BackupState", "new");
				PropertyListParser.saveAsBinary(statusDict, status);
				return;
			}
		} catch (Exception e) {
			// ignore error and write out new plist
		}
		try {
			NSDictionary statusDict = new NSDictionary();
			statusDict.put("SnapshotState", "finished");
			statusDict.put("Version", "2.4");
			statusDict.put("IsFullBackup", new NSNumber(false));
			statusDict.put("UUID", "7CA15634-D003-4139-BF71-59ECC357DA71");
			statusDict.put("Date", new NSDate((new Date())));
			statusDict.put("BackupState", "new");
			PropertyListParser.saveAsBinary(statusDict, status);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Minimal Info.plist content, used when the copied file is missing or cannot be parsed.
	 */
	private static NSDictionary createNewInfoPlist() {
		NSDictionary infoDict = new NSDictionary();
		infoDict.put("Device Name", "Backup");
		infoDict.put("Product Type", "iPhone");
		infoDict.put("Product Version", "1");
		return infoDict;
	}

	/**
	 * Copies Info.plist into the destination, or creates it there. It then picks the display-name
	 * prefix by product kind; kinds other than REPAIR and CLEANER keep the initial prefix.
	 */
	protected static void adjustInfoPlist(boolean trial, File backupFolder, CopyCache copyCache) {
		try {
			// fixup info plist
			File info = copyCache.copyForWriteIfNeeded("Info.plist");
			if (info == null || !info.exists()) {
				NSDictionary infoDict = createNewInfoPlist();
				info = new File(copyCache.getNewBKFolder(), "Info.plist");
				PropertyListParser.saveAsXML(infoDict, info);
			}
			String prefix = "Decipher Repaired";
			switch (Kind.softwareKind) {
			case REPAIR:
				prefix = "Decipher Repaired";
				break;
			case CLEANER:
				prefix = "Decipher Cleaned";
				break;
			default:
				break;
			}
			adjustInfoPlist(trial, info, prefix);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sets Display Name to the prefix plus the Device Name, or "Device" when none is found. For
	 * Device Name "iPhone" the result is the prefix, a space and "iPhone".
	 */
	private static void adjustInfoPlist(boolean trial, File info, String prefix) {
		try {

			// always produce a saveable plist, even if the
			// existing one is malformed or missing
			NSDictionary infoDict;
			try {
				infoDict = (NSDictionary)PropertyListParser.parse(info);
			} catch (Exception e) {
				infoDict = createNewInfoPlist();
			}

			String displayName = null;
			NSString nsname = (NSString)infoDict.objectForKey("Device Name");
			if (nsname != null) {
				displayName = nsname.toString();
			} else {
				displayName = "Device";
			}

			Date now = new Date();
			// Last Backup Date is set to now, so for the next hour the selection list does not
			// mark this backup as too old.
			displayName = prefix + " " + displayName;
			infoDict.put("Display Name", new NSString(displayName));
			infoDict.put("Last Backup Date", new NSDate(now));
			// The static step-down flag set at selection time forces Product Version to 8.4.
			if (MBDB.iOSBetaStepDown) {
				infoDict.put("Product Version", "8.4");
			}

			PropertyListParser.saveAsXML(infoDict, info);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


	protected CopyCache setupCopy() {
		try {
			// The destination is a new temp folder inside the backup root, so it appears in the
			// selection list.
			cleaningBackup = Util.createTempDirectory(new File(BackupLoader.getBackupPath()));
			CopyCache copyCache = new CopyCache(workingBackup, cleaningBackup);
			savings = 0;
			StringBuilder sb = new StringBuilder();
			sb.append("$('#our_folder').text('");
			sb.append(cleaningBackup.getName());
			sb.append("');");
			mainThreadBrowserExec(sb.toString());
			// Writing -1 straight away means an interrupted run shows as unfinished in the list.
			File f = new File(cleaningBackup, CLEAN_MARK_FILENAME);
			PrintStream ps = new PrintStream(f);
			ps.println(-1);
			ps.close();
			return copyCache;
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	public static boolean backupHasEncryptedEntries(ArrayList<MBDB.Record> mbdb) {
		// True when any record carries an encryption key.
		for (MBDB.Record r: mbdb) {
			if (r.hasEncryptionKey()) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasKeybagInManifest(File cleaningBackup) {
		if (!cleaningBackup.isDirectory())
			throw new RuntimeException("Trying to ask if file (not folder) is an encrypted backup");
		// Falls back to the Snapshot manifest. A missing file, a parse error, or no BackupKeyBag
		// entry gives false; a path that is not a directory throws.
		File manifestF = new File(cleaningBackup, "Manifest.plist");
		if (!manifestF.exists()) {
			manifestF = new File(cleaningBackup, "Snapshot/Manifest.plist");
			if (!manifestF.exists())
				return false;
		}
		NSDictionary manifestPlist;
		try {
			manifestPlist = (NSDictionary)PropertyListParser.parse(manifestF);
			if (manifestPlist == null)
				return false;
			NSData keybag = (NSData)manifestPlist.objectForKey("BackupKeyBag");
			return keybag != null;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isBackupEncrypted(File cleaningBackup) {
		try {
			if (!cleaningBackup.isDirectory())
				throw new RuntimeException("Trying to ask if file (not folder) is an encrypted backup");
			// IsEncrypted may be a number or boolean, or a string that is true for "yes" or "true"
			// in any case. A missing key gives false. Any exception, including the non-directory
			// check above, is logged and gives false.
			File manifestF = new File(cleaningBackup, "Manifest.plist");
			if (!manifestF.exists()) {
				// fall back to the snapshot manifest
				manifestF = new File(cleaningBackup, "Snapshot/Manifest.plist");
				if (!manifestF.exists())
					return false;
			}
			NSDictionary manifestPlist = (NSDictionary)PropertyListParser.parse(manifestF);
			NSObject encryptedNum = manifestPlist.objectForKey("IsEncrypted");
			boolean isEncrypted = false;
			if (encryptedNum != null) {
				if (encryptedNum instanceof NSNumber) {
					isEncrypted = ((NSNumber)encryptedNum).boolValue();
				} else {
					if (!(encryptedNum instanceof NSString))
						throw new RuntimeException("Expected num/bool encryption entry. Got: " + encryptedNum);
					String encryptedString = ((NSString)encryptedNum).toString();
					isEncrypted = encryptedString.equalsIgnoreCase("yes") || encryptedString.equalsIgnoreCase("true");
				}
			}
			return isEncrypted;
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		return false;
	}

	public static NSDictionary getBackupApps(File cleaningBackup) {
		try {
			// Null only for a path that is not a directory; callers treat null as "skip app
			// checks". A missing or unreadable manifest, or a missing Applications entry, gives an
			// empty dictionary.
			if (!cleaningBackup.isDirectory())
				return null;
			File manifestF = new File(cleaningBackup, "Manifest.plist");
			if (!manifestF.exists()) {
				// fall back to the snapshot manifest
				manifestF = new File(cleaningBackup, "Snapshot/Manifest.plist");
				if (!manifestF.exists())
					return new NSDictionary();
			}
			NSDictionary manifestPlist = (NSDictionary)PropertyListParser.parse(manifestF);
			if (manifestPlist == null)
				return new NSDictionary();
			NSObject oApps = manifestPlist.objectForKey("Applications");
			if (oApps instanceof NSDictionary) {
				return (NSDictionary)oApps;
			} else {
				return new NSDictionary();
			}
		} catch (Exception e) {
			(new RuntimeException(e)).printStackTrace();
			return new NSDictionary();
		}
	}

	// use the Camera Roll database to reconstruct a minimal backup for restoration
	private ArrayList<MBDB.Record> reconstructBackup(CopyCache copyCache) {
		// Starts from an empty list, adds camera-roll records from the photo database, and writes
		// the result as the destination's Manifest.mbdb.
		ArrayList<MBDB.Record> mbdb = new ArrayList<MBDB.Record>();
		HashSet<Long> idents = MBDB.getUsedIdents(mbdb);
		insertRecordsForCameraRoll(mbdb, copyCache, idents);
		MBDB.writeDB(mbdb, new File(copyCache.getNewBKFolder(), "Manifest.mbdb"));
		return mbdb;
	}

	private void insertRecordsForCameraRoll(ArrayList<MBDB.Record> mbdb, CopyCache copyCache, HashSet<Long> idents) {
		try {
			File tempDB = File.createTempFile("photos", ".sqlite");
			tempDB.deleteOnExit();
			// The database is copied to a temp file, trying the top-level backup location first
			// and then its Snapshot copy; with neither present, nothing is added.
			boolean dbExists = copyCache.copyToTemp("12b144c0bd44f2b3dffd9186d3f9c05b917cee25", tempDB);
			if (!dbExists) {
				dbExists = copyCache.copyToTemp("Snapshot/12b144c0bd44f2b3dffd9186d3f9c05b917cee25", tempDB);
			}
			if (!dbExists)
				return;

			// exists, add records from database
			Connection conn = SqliteJDBC.connectToDB(tempDB.getAbsolutePath());
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("select ZDIRECTORY, ZFILENAME from ZGENERICASSET");
			while (rs.next()) {
				String directory = rs.getString(1);
				String file = rs.getString(2);
				if (directory == null || file == null)
					continue;
				// Only assets whose directory starts with DCIM are added.
				if (!directory.startsWith("DCIM"))
					continue;
				String domain = "CameraRollDomain";
				// Each asset adds two records. DCIM/100APPLE with IMG_0001.JPG gives
				// Media/DCIM/100APPLE/IMG_0001.JPG and
				// Media/PhotoData/Thumbnails/V2/DCIM/100APPLE/IMG_0001.JPG/5003.JPG.
				String path = "Media/" + directory + "/" + file;
				MBDB.Record newRecord = new MBDB.Record(domain, path);
				MBDB.addFakeRecord(mbdb, newRecord, idents);
				// add a thumbnail record for this too
				String thumbPath = "Media/PhotoData/Thumbnails/V2/" + directory + "/" + file + "/5003.JPG";
				MBDB.Record newThumb = new MBDB.Record(domain, thumbPath);
				MBDB.addFakeRecord(mbdb, newThumb, idents);
			}
			rs.close();
			stmt.close();
			conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Probes IMG_NNNN names with eight extensions from aStartAt up to 9998. For folder 100APPLE
	 * and i = 42, the first probe is Media/DCIM/100APPLE/IMG_0042.JPG. Names already in
	 * filteredPhotos count as found but are not added again; others are added when their file
	 * exists in the backup.
	 */
	public boolean searchForPhotosInRoll(String rollfolder, int aStartAt, ArrayList<MBDB.Record> filteredPhotos,
			ArrayList<MBDB.Record> mbdb, CopyCache copyCache, HashSet<Long> idents) {
		String domain = "CameraRollDomain";
		String file = "IMG_0000.JPG";
		String[] extensions = new String[] {".JPG", ".jpg", ".mp4", ".MP4", ".PNG", ".png", ".MOV", ".mov"};
		String prefix = "Media/DCIM/" + rollfolder + "/";
		boolean foundAny = false;
		for (int i = aStartAt; i < 9999; i++) {
			for (int j = 0; j < extensions.length; j++) {
				StringBuilder filename = new StringBuilder(34);
				filename.append(prefix);
				filename.append("IMG_");
				filename.append(String.format("%04d", i));
				filename.append(extensions[j]);
				String path = filename.toString();

				if (MBDB.findRecordIndex(filteredPhotos, domain, path) >= 0) {
					System.out.println("found in mbdb" + path);
					foundAny = true;
					continue;
				}
				// The file to probe is named by the location computed from domain and path.
				String hexy = MBDB.Record.getBackupLocation(domain, path);
				if (copyCache.fileExists(hexy)) {
					foundAny = true;
					MBDB.Record newRecord = new MBDB.Record(domain, path);
					MBDB.addFakeRecord(mbdb, newRecord, idents);
					StringBuilder sb = new StringBuilder("$('#savings_detail').append('<li class=\"list-group-item\">Adding camera-roll photo: ");
					sb.append(StringEscapeUtils.escapeEcmaScript(path));
					sb.append("</li>');");
					mainThreadBrowserExec(sb);
				}
			}
		}
		return foundAny;
	}

	// add the sms database and records for all its attachments
	private void insertRecordsForSMSAttachments(ArrayList<MBDB.Record> mbdb, CopyCache copyCache, HashSet<Long> idents) {
		// Copies the SMS database and its WAL to a temp pair named db and db-wal, so SQLite finds
		// the journal beside the database. It adds records for both, then one MediaDomain record
		// per attachment filename.
		try {
			File tempDB = File.createTempFile("smsdb", ".sqlite");
			tempDB.deleteOnExit();
			File tempDB_wal = new File(tempDB.getParent(), tempDB.getName() + "-wal");
			tempDB_wal.deleteOnExit();
			// The WAL is copied whether or not the database exists; without the database, nothing
			// is added.
			boolean dbExists = copyCache.copyToTemp("3d0d7e5fb2ce288813306e4d4636395e047a3d28", tempDB);
			boolean walExists = copyCache.copyToTemp("cd47480f213dba9bc38ee792775d17e3f5a73a59", tempDB_wal);
			// if SMS db doesn't exist, nothing to add
			if (!dbExists)
				return;

			MBDB.Record dbRecord = new MBDB.Record("HomeDomain", "Library/SMS/sms.db");
			MBDB.addFakeRecord(mbdb, dbRecord, idents);

			if (walExists) {
				MBDB.addFakeRecord(mbdb, new MBDB.Record("HomeDomain", "Library/SMS/sms.db-wal"), idents);
			}

			Connection conn = SqliteJDBC.connectToDB(tempDB.getAbsolutePath());
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("select filename from attachment");
			while (rs.next()) {
				String originalFilename = rs.getString(1);
				if (originalFilename == null)
					continue;
				int startIndex;
				// Filenames without Library/SMS are skipped. Others are cut to start there, so
				// "~/Library/SMS/Attachments/x.jpg" becomes "Library/SMS/Attachments/x.jpg".
				if ((startIndex = originalFilename.indexOf("Library/SMS")) < 0) {
					continue;
				}
				String path = originalFilename.substring(startIndex);
				MBDB.Record newRecord = new MBDB.Record("MediaDomain", path);
				MBDB.addFakeRecord(mbdb, newRecord, idents);
			}
			rs.close();
			stmt.close();
			conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void insertRecordsForNotes(ArrayList<MBDB.Record> mbdb, CopyCache copyCache, HashSet<Long> idents) {
		// Added without checking that the file exists; later passes decide whether it is copied,
		// blanked or dropped.
		MBDB.Record notesRecord = new MBDB.Record("HomeDomain", "Library/Notes/notes.sqlite");
		MBDB.addFakeRecord(mbdb, notesRecord, idents);
	}

	private void insertRecordsForContacts(ArrayList<MBDB.Record> mbdb, CopyCache copyCache, HashSet<Long> idents) {
		MBDB.Record contacts = new MBDB.Record("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb");
		MBDB.Record contactPhotos = new MBDB.Record("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb");
		MBDB.Record contactsWal = new MBDB.Record("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb-wal");
		MBDB.Record contactPhotosWal = new MBDB.Record("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb-wal");
		// Each database and WAL record is added only if its file exists in the backup.
		checkExistsAndAddRecord(mbdb, copyCache, idents, contacts);
		checkExistsAndAddRecord(mbdb, copyCache, idents, contactPhotos);
		checkExistsAndAddRecord(mbdb, copyCache, idents, contactsWal);
		checkExistsAndAddRecord(mbdb, copyCache, idents, contactPhotosWal);
	}

	private void insertRecordsForCalendar(ArrayList<MBDB.Record> mbdb, CopyCache copyCache, HashSet<Long> idents) {

		MBDB.Record[] calendarFiles = new MBDB.Record[] {
			new MBDB.Record("HomeDomain", "Library/Calendar/Extras.db"),
			new MBDB.Record("HomeDomain", "Library/Calendar/Extras.db-wal"),
			new MBDB.Record("HomeDomain", "Library/Calendar/Calendar.sqlitedb"),
			new MBDB.Record("HomeDomain", "Library/Calendar/Calendar.sqlitedb-wal"),
		};
		// Each calendar database and WAL is added only if present.
		for (MBDB.Record r: calendarFiles) {
			checkExistsAndAddRecord(mbdb, copyCache, idents, r);
		}
	}

	private void insertRecordsForWhatsApp(ArrayList<MBDB.Record> mbdb, CopyCache copyCache, HashSet<Long> idents) {
		try {
			// Both databases of the app are copied to temp files. Each one present adds its own
			// record plus the media paths listed in its tables, prefixed with Library/. A fixed
			// list of seven more paths is then added. Any failure is only logged.
			File tempChatStorage = File.createTempFile("ChatStorage", ".sqlite");
			tempChatStorage.deleteOnExit();
			File tempContacts = File.createTempFile("Contacts", ".sqlite");
			tempContacts.deleteOnExit();
			boolean chatStorageExists = copyCache.copyToTemp("1b6b187a1b60b9ae8b720c79e2c67f472bab09c0", tempChatStorage);
			boolean contactsExists = copyCache.copyToTemp("171b11a9861861624f4681d61751ca7d6c7a2bf7", tempContacts);
			if (!chatStorageExists && !contactsExists)
				return;

			// exists, add records from database
			if (chatStorageExists) {
				MBDB.Record dbRecord = new MBDB.Record("AppDomain-net.whatsapp.WhatsApp", "Documents/ChatStorage.sqlite");
				MBDB.addFakeRecord(mbdb, dbRecord, idents);
				try {
					Connection conn = SqliteJDBC.connectToDB(tempChatStorage.getAbsolutePath());
					Statement stmt = conn.createStatement();
					// A table that cannot be read is ignored; the database record itself has
					// already been added.
					ResultSet rs = stmt.executeQuery("select ZMEDIALOCALPATH, ZXMPPTHUMBPATH from ZWAMEDIAITEM");
					while (rs.next()) {
						String mediaPath = rs.getString(1);
						if (mediaPath != null) {
							MBDB.Record newMedia = new MBDB.Record("AppDomain-net.whatsapp.WhatsApp", "Library/" + mediaPath);
							MBDB.addFakeRecord(mbdb, newMedia, idents);
						}
						String thumbPath = rs.getString(2);
						if (thumbPath != null) {
							MBDB.Record newThumb = new MBDB.Record("AppDomain-net.whatsapp.WhatsApp", "Library/" + thumbPath);
							MBDB.addFakeRecord(mbdb, newThumb, idents);
						}
					}
					rs.close();
					stmt.close();
					conn.close();
				} catch (Throwable t) {
					// ignore unreadable database
				}
			}

			if (contactsExists) {
				MBDB.Record dbRecord = new MBDB.Record("AppDomain-net.whatsapp.WhatsApp", "Documents/Contacts.sqlite");
				MBDB.addFakeRecord(mbdb, dbRecord, idents);
				try {
					Connection conn = SqliteJDBC.connectToDB(tempContacts.getAbsolutePath());
					Statement stmt = conn.createStatement();
					ResultSet rs = stmt.executeQuery("select ZPICTUREPATH from ZWASTATUS");
					while (rs.next()) {
						String mediaPath = rs.getString(1);
						if (mediaPath != null) {
							MBDB.Record newThumb = new MBDB.Record("AppDomain-net.whatsapp.WhatsApp", "Library/" + mediaPath);
							MBDB.addFakeRecord(mbdb, newThumb, idents);
						}
					}
					rs.close();
					stmt.close();
					conn.close();
				} catch (Throwable t) {
					// ignore unreadable database
				}
			}

			// These paths are added without checking that they exist.
			String[] copyPaths = new String[] {
					"Documents/ChatSearch.sqlite",
					"Documents/StatusMessages.plist",
					"Documents/SyncHistory.plist",
					"Documents/wallpaper",
					"Library/Preferences/net.whatsapp.WhatsApp.plist",
					"Library/pw.dat",
					"Library/FieldStats/fieldstats.active",
			};
			for (String path: copyPaths) {
				MBDB.Record aRecord = new MBDB.Record("AppDomain-net.whatsapp.WhatsApp", path);
				MBDB.addFakeRecord(mbdb, aRecord, idents);
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	// return true if the file was added to the mbdb
	private boolean checkExistsAndAddRecord(ArrayList<MBDB.Record> mbdb, CopyCache copyCache, HashSet<Long> idents, MBDB.Record toAdd) {
		// Adds the record only when a file exists at its backup location in the source.
		String hexy = toAdd.backupLocation();
		if (copyCache.fileExists(hexy)) {
			MBDB.addFakeRecord(mbdb, toAdd, idents);
			return true;
		}
		return false;
	}

}
