/*
 * Holds per-product settings and desktop helpers for an SWT application. A static initializer
 * reads Kind.softwareKind and the WILL_UPDATE_TO_5/WILL_UPDATE_TO_7 flags to pick the current
 * version, the update server base and the installer naming, and those fields then feed the version
 * strings, welcome URLs and update downloads. The update path runs doUpdateCheck, then
 * updateAvailable (asks Registration for the latest version and compares it with
 * compareVersionStrings), then dialogForUpdate, then downloadWithDialog, which saves the installer
 * to a temp file, launches it and exits the JVM. Two static maps cache SWT images by classpath
 * resource and by file path. Other helpers open files, folders and URLs with OS-specific commands,
 * centre windows, and format sizes, phone numbers and CSV fields.
 */
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Util {
	/**
	 * Start of the installer file name on each OS; downloadWithDialog appends the version and,
	 * when WILL_UPDATE_TO_5 is set, the installer suffix. With WILL_UPDATE_TO_5 the static block
	 * builds both from the product code; otherwise only some product branches set them.
	 */
	private static String PRODUCT_NAME_PREFIX_WIN;
	private static String PRODUCT_NAME_PREFIX_MAC;
	
	/**
	 * Windows installer suffix (".msi" or ".exe" depending on the product). It is only added to
	 * the download URL when WILL_UPDATE_TO_5 is set.
	 */
	private static String PRODUCT_INSTALLER_EXTENSION_WIN;
	
	/**
	 * Name of the plain-text version file under updateBaseURL that oldUpdateAvailable reads. Kinds
	 * whose branch does not assign it leave it null.
	 */
	private static String TM_INFO;
	/**
	 * Dotted numeric version such as "9.2.0". It is parsed by compareVersionStrings and placed
	 * into the welcome URL and the fallback update-page query.
	 */
	public static String currentVersion;
	/**
	 * Root that download URLs and the version info file are built on. The static block sets it
	 * from the product kind and the OS version.
	 */
	private static String updateBaseURL;

	private static boolean USES_CIPHER_UPDATE = false;
	/**
	 * Gates several behaviours: product-code file prefixes, the newer update folders, appending
	 * the installer suffix to downloads, and the default result of canSkipBackups.
	 */
	public static boolean WILL_UPDATE_TO_5 = true;
	/**
	 * When set, TEXTMESSAGE, TMATTACH, VOICEMAIL and SCAVENGER take version "9.2.0". This check
	 * runs before the 5.x choices.
	 */
	public static boolean WILL_UPDATE_TO_7 = true;
	/**
	 * Each cache maps a path to a live SWT Image. An entry whose image has been disposed is
	 * detected and reloaded on the next lookup.
	 */
	private static HashMap<String, Image> filePathToImage;
	private static HashMap<String, Image> resourcePathToImage;
	
	static {
		// The product code is cast to char so that it becomes a single leading character of the
		// prefix, followed by "_windows" or "_mac".
		if(WILL_UPDATE_TO_5) {
			PRODUCT_NAME_PREFIX_WIN = (char)Registration.getProductCode() + "_windows";
			PRODUCT_NAME_PREFIX_MAC = (char)Registration.getProductCode() + "_mac";
		}
		
		// Each case sets the version, update base and installer suffix for one product kind. A
		// kind with no case here leaves these fields null.
		switch(Kind.softwareKind) {
		case TMATTACH:
		case TEXTMESSAGE:
			if(WILL_UPDATE_TO_7) {
				currentVersion = "9.2.0";
			} else if(WILL_UPDATE_TO_5) {
				currentVersion = "5.5.25";
			} else {
				currentVersion = "4.4.3";
			}
			
			if(WILL_UPDATE_TO_5) {
				// macOS releases before 10.7 are served from a separate "leopards" folder, so the
				// base URL depends on isLeopardOrSnow.
				if(isLeopardOrSnow()) {
					updateBaseURL = "http://vendor.example/updates/leopards";
				} else {
					updateBaseURL = "http://vendor.example/updates";
				} 
			} else {
				// Without WILL_UPDATE_TO_5, a product-specific legacy folder and fixed file
				// prefixes replace the code-based ones set above.
				updateBaseURL = "http://vendor.example/dtmu";
				PRODUCT_NAME_PREFIX_WIN = "tm_windows";
				PRODUCT_NAME_PREFIX_MAC = "tm_mac";
			}
			
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			TM_INFO = "tm_info";
			break;
		case VOICEMAIL:
			if(WILL_UPDATE_TO_7) {
				currentVersion = "9.2.0";
			} else if(WILL_UPDATE_TO_5) {
				currentVersion = "5.2.3";
			} else {
				currentVersion = "4.3.0";
			}
			if(WILL_UPDATE_TO_5) {
				if(isLeopardOrSnow()) {
					updateBaseURL = "http://vendor.example/updates/leopards";
				} else {
					updateBaseURL = "http://vendor.example/updates";
				}
			} else {
				updateBaseURL = "http://vendor.example/dvmu";
				PRODUCT_NAME_PREFIX_WIN = "vm_windows";
				PRODUCT_NAME_PREFIX_MAC = "vm_mac";
			}
			
			PRODUCT_INSTALLER_EXTENSION_WIN = ".exe";
			TM_INFO = "vm_info";
			break;
		case SCAVENGER:
			if(WILL_UPDATE_TO_7) {
				currentVersion = "9.2.0";
			} else {
				currentVersion = "5.0.27";
			}
			// SCAVENGER has no pre-5 branch, so it always uses the newer update folders and keeps
			// the code-based prefixes.
			if(isLeopardOrSnow()) {
				updateBaseURL = "http://vendor.example/updates/leopards";
			} else {
				updateBaseURL = "http://vendor.example/updates";
			}
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			TM_INFO = "bb_info";
			break;
		case ADDRESSBOOK:
			currentVersion = "5.0.4";
			updateBaseURL = "http://vendor.example/updates";
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			TM_INFO = null;
			break;
		case CLEANER:
			currentVersion = "8.0.1";
			if(isLeopardOrSnow()) {
				updateBaseURL = "http://vendor.example/updates/leopards";
			} else {
				updateBaseURL = "http://vendor.example/updates";
			}
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			break;
		case REPAIR:
			currentVersion = "9.3.0";
			if(isLeopardOrSnow()) {
				updateBaseURL = "http://vendor.example/updates/leopards";
			} else {
				updateBaseURL = "http://vendor.example/updates";
			}
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			break;
		case WHATSAPP:
			currentVersion = "9.2.0";
			if(isLeopardOrSnow()) {
				updateBaseURL = "http://vendor.example/updates/leopards";
			} else {
				updateBaseURL = "http://vendor.example/updates";
			}
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			break;
		case BATTERY:
			currentVersion = "7.0.0";
			if(isLeopardOrSnow()) {
				updateBaseURL = "http://vendor.example/updates/leopards";
			} else {
				updateBaseURL = "http://vendor.example/updates";
			}
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			break;
		}
		
		// The image caches are created here. loadImage and loadImageFromFile depend on them and
		// only run after class initialization.
		filePathToImage = new HashMap<String, Image>();
		resourcePathToImage = new HashMap<String, Image>();
	}
	
	/**
	 * Joins the product name and the full version. For version "9.2.0" this gives getProductName()
	 * + " 9.2.0".
	 */
	public static String getVersionString() {
		return getProductName() + " " + currentVersion;
	}
	
	public static String getMajorVersionString() {
		String tmp = currentVersion;
		int firstDot = tmp.indexOf(".");
		// Keeps only the text before the first dot, so "9.2.0" becomes "9". A version with no dot,
		// or one that starts with a dot (firstDot <= 0), is kept whole.
		if(firstDot > 0) {
			tmp = tmp.substring(0, firstDot);
		}
		return getProductName() + " " + tmp;
	}

	/**
	 * Returns a fixed marker string per kind. Kinds not listed, such as CLEANER, REPAIR and
	 * BATTERY, get the default marker.
	 */
	public static String getBackupTag() {
		switch(Kind.softwareKind) {
		case TMATTACH:
		case SCAVENGER:
		case ADDRESSBOOK:
		case WHATSAPP:
			return "DecipherBB.Tag.SafeToErase";
		case TEXTMESSAGE:
			return "Decipher.Mark.SafeToErase";
		case VOICEMAIL:
			return "DecipherVM.Mark.SafeToErase";
		default:
			return "PleaseEraseMe.Decipher";
		}
	}
	
	/**
	 * Every kind needs a case here or this throws. getVersionString, getMajorVersionString,
	 * dialogForUpdate and createTempDirectory all call it.
	 */
	public static String getProductName() {
		switch(Kind.softwareKind) {
		case TMATTACH:
			return "BETA: DTM Attachment Recovery";
		case TEXTMESSAGE:
			return "Decipher TextMessage";
		case VOICEMAIL:
			return "Decipher VoiceMail";
		case SCAVENGER:
			return "Decipher Backup Browser";
		case ADDRESSBOOK:
			return "Decipher Contact Browser";
		case CLEANER:
			return "Decipher Phone Cleaner";
		case REPAIR:
			return "Decipher Backup Repair";
		case WHATSAPP:
			return "Decipher WhatsApp";
		case BATTERY:
			return "Decipher Battery Status";
		}
		throw new RuntimeException("Add product name");
	}
	
	/**
	 * Kinds without a case, such as CLEANER, REPAIR and BATTERY, reach the default branch and
	 * throw, and so does getWelcomeURL for them.
	 */
	public static String getWelcomeURLPrefix() {
		String retVal;
		switch(Kind.softwareKind) {
		case TMATTACH:
			retVal = "http://vendor.example/welcome/tma-welcome.html";
			break;
		case TEXTMESSAGE:
			retVal = "http://vendor.example/welcome/tm-welcome.html";
			break;
		case VOICEMAIL:
			retVal = "http://vendor.example/welcome/vm-welcome.html";
			break;
		case SCAVENGER:
			retVal = "http://vendor.example/welcome/bb-welcome.html";
			break;
		case ADDRESSBOOK:
			retVal = "http://vendor.example/welcome/cb-welcome.html";
			break;
		case WHATSAPP:
			retVal = "about:none";
			break;
		default:
			throw new RuntimeException("Put in a welcome url");
		}
		return retVal;
	}
	
	public static String getWelcomeURL(long numDevices) {
		// Appends a query to the prefix. For a trial with 2 devices and version 9.2.0 the result
		// is prefix + "?trial=yes&devices=2&version=9.2.0". The license code is inserted as is,
		// without URL encoding.
		String retVal = getWelcomeURLPrefix();
		if(Registration.isPerDeviceTrial()) {
			retVal += "?trial=yes";
		} else {
			retVal += "?lc=" + Registration.getLicenseCode();
		}
		
		retVal += "&devices=" + numDevices;
		retVal += "&version=" + Util.currentVersion;
		
		return retVal;
	}
	
	/**
	 * The label is chosen by kind: the listed kinds show "Backup Date: " and all others "Last
	 * Backup: ".
	 */
	public static String getBackupLabel() {
		switch(Kind.softwareKind) {
		case TMATTACH:
		case SCAVENGER:
		case ADDRESSBOOK:
		case WHATSAPP:
			return "Backup Date: ";
		default:
			return "Last Backup: ";
		}
	}
	
	/**
	 * Always false for the listed kinds. For the rest (TEXTMESSAGE, VOICEMAIL, REPAIR, BATTERY)
	 * the result follows WILL_UPDATE_TO_5.
	 */
	public static boolean canSkipBackups() {
		switch(Kind.softwareKind) {
		case TMATTACH:
		case SCAVENGER:
		case ADDRESSBOOK:
		case CLEANER:
		case WHATSAPP:
			return false;
		default:
			return WILL_UPDATE_TO_5;
		}
	}
	
	/**
	 * Returns a shared cached image, so callers should release it through disposeImage rather than
	 * dispose it directly. If it was disposed anyway, the isDisposed check drops the stale entry
	 * and loads a fresh copy. The path is resolved by Class.getResourceAsStream relative to Util's
	 * package.
	 */
	public static Image loadImage(Device parent, String imgPath) {
		Image cached = resourcePathToImage.get(imgPath);
		if(cached != null && cached.isDisposed()) {
			cached = null;
			resourcePathToImage.remove(imgPath);
		}
		if(cached == null) {
			InputStream stream = Util.class.getResourceAsStream(imgPath);
			cached = new Image(parent, stream);
			resourcePathToImage.put(imgPath, cached);
		}
		
		return cached;
	}
	
	/**
	 * Removes the cache entry first so that a later loadImage with the same path builds a new
	 * image instead of returning this one.
	 */
	public static void disposeImage(Image i, String imgPath) {
		resourcePathToImage.remove(imgPath);
		i.dispose();
	}
	
	public static void disposeImageFromFile(Image i, String imgPath) {
		filePathToImage.remove(imgPath);
		i.dispose();
	}
	
	/**
	 * Works like loadImage, but the path is read from the file system and cached in a separate
	 * map. The same string can therefore map to different images in the two caches.
	 */
	public static Image loadImageFromFile(Device parent, String imgPath) {
		Image cached = filePathToImage.get(imgPath);
		if(cached != null && cached.isDisposed()) {
			cached = null;
			filePathToImage.remove(imgPath);
		}
		if(cached == null) {
			cached = new Image(parent, imgPath);
			filePathToImage.put(imgPath, cached);
		}
		return cached;
	}
	
	public static boolean isValidImage(String path) {
		// Checks only the text after the last dot, ignoring case. "a.JPG" is true, while "photo."
		// and "noext" are false, and "dir.jpg/file" is false because its extension is "jpg/file".
		int dotIndex = path.lastIndexOf('.');
		if(dotIndex < 0 || dotIndex == path.length() - 1) {
			return false;
		}
		String type = path.substring(dotIndex + 1);
		return
			type.equalsIgnoreCase("jpg") ||
			type.equalsIgnoreCase("jpeg") ||
			type.equalsIgnoreCase("png") ||
			type.equalsIgnoreCase("gif");
	}
	
	/**
	 * Stretches the whole source onto a new width x height image without keeping the aspect ratio.
	 * The caller owns both images; the source is not disposed, and the GC is disposed to free its
	 * native handle.
	 */
	public static Image resizeImage(Image image, int width, int height, Display display) {
		Image scaled = new Image(display, width, height);
		GC gc = new GC(scaled);
		gc.setAntialias(SWT.ON);
		gc.setInterpolation(SWT.HIGH);
		gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, 0, 0, width, height);
		gc.dispose();
		return scaled;
	}
	
	public static String imgSrcUrl(String filePath) {
		if(isMac()) {
			return fileUrl(filePath);
		} else {
			return "file:///" + filePath;
		}
	}
	
	public static String getResURL(String relPath) {
		// Takes the path part of the classpath URL and rebuilds it through fileUrl so the result
		// matches the current OS.
		return fileUrl(Util.class.getResource(relPath).getPath());
	}
	
	public static String getHTMLResURL(String relPath) {
		if(isMac()) {
			String cwd = System.getProperty("user.dir");
			return fileUrl(cwd + File.separator + relPath);
		} else {
			String cwd = System.getProperty("user.dir");
			return imgSrcUrl(cwd + File.separator + relPath);
		}
	}
	
	public static String fileUrl(String filePath) {
		try {
			if(!isMac()) {
				return "file://" + StringEscapeUtils.escapeHtml4(filePath);
			}

			URI uri = new URI("file", "//" + filePath, null);
			java.net.URL url = uri.toURL();
	    	return url.toString();
		} catch(Exception e) {
			// If building the URI or URL throws, the method falls back to the HTML-escaped Windows
			// form so that a string is still returned.
			return "file://" + StringEscapeUtils.escapeHtml4(filePath);
		}
	}
	
	public static String internalUrl(String filePath) {
		try {
			URI uri = new URI("display", "//" + filePath, null);
			java.net.URL url = uri.toURL();
	    	return url.toString();
		} catch(Exception e) {
			return "display:///" + StringEscapeUtils.escapeHtml4(filePath);
		}
	}
	
	private static int[] getVersionNumbers(String verString) {
		// Splits on dots and parses each part. "10.6.8" gives [10, 6, 8], "9.2b" gives [9, 0]
		// because a non-numeric token becomes 0, and an empty string gives an empty array.
		StringTokenizer strtok = new StringTokenizer(verString, ".");
		int count = strtok.countTokens();
		int[] retVal = new int[count];
		for(int i = 0; i < count && strtok.hasMoreTokens(); i++) {
			String num = strtok.nextToken();
			
			try {
				retVal[i] = Integer.parseInt(num);
			} catch(NumberFormatException nfe) {
				retVal[i] = 0;
			}
		}
		return retVal;
	}
	
	public static long getLastRunMillis() {
		// lastRun stays -1 until a previous time has been read. Each call that finds it below zero
		// reads the stored millis and then overwrites the file with the current time, so the value
		// returned is the previous run, not now.
		if(lastRun < 0) {
			File updateFile = new File(PDB.decipherAppDir + File.separator + "lastrun" + Registration.getProductCode() + ".dat");
			
			Date now = new Date();
			try {
				boolean hasOldFile = updateFile.exists();
				
				if(hasOldFile) {
					// On the first-ever run there is no file, so lastRun stays -1 and only the
					// current time is written. A later call in the same process then reads that
					// time back. A blank file makes parseLong throw, which skips the write.
					BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(updateFile)));
					String dateline = reader.readLine();
					reader.close();
					
					long millis = Long.parseLong(dateline);
					lastRun = millis;
				}
	
				// lastRun is set before this write, so a failure here still returns the value that
				// was just read.
				PrintWriter pw = new PrintWriter(updateFile);
				pw.println(now.getTime());
				pw.close();
			} catch(Exception e) {
				//if we have anything bad wrong with the file system, stop caring about this minor detail
				return lastRun;
			}
		}

		return lastRun;
	}
	
	public static void doUpdateCheck(boolean force, boolean dialogOnNoUpdate, Shell parent) {
		// A newer version always opens the update prompt. When there is none, the "no updates"
		// dialog appears only if dialogOnNoUpdate is true.
		String newVersion = updateAvailable(parent);
		if(newVersion == null) {
			if(dialogOnNoUpdate) {
				dialogForUpdate(parent, newVersion);
			}
			return;
		}
		
		dialogForUpdate(parent, newVersion);
	}
	
	public static boolean isLeopardOrSnow() {
		// True only on Mac when os.version is below 10.7. "10.6.8" compares [10, 6, 8] with [10,
		// 7, 0] and gives -1, so true; "10.10" gives 1 because the comparison is numeric, so
		// false. The static initializer calls this.
		if(!isMac()) {
			return false;
		}	
		
		String osVersion = System.getProperty("os.version");
		if(osVersion == null) {
			return false;
		}
		
		return compareVersionStrings(osVersion, "10.7.0") < 0;
	}
	
	public static boolean isMac() {
		// Matches os.name values containing "Mac" or "mac", such as "Mac OS X".
		String os = System.getProperty("os.name");
		return os.contains("Mac") || os.contains("mac");
	}
	
	public static boolean isAtLeastVersion(String verNum) {
		// True when currentVersion is equal to or newer than verNum. Only the components both
		// strings share are compared.
		return compareVersionStrings(currentVersion, verNum) >= 0;
	}
	
	//if this compares at least componentwise, then return 0 if they are the same number
	//if v1 is greater any component return 1
	//if v1 is smaller any component return -1
	public static int compareVersionStrings(String v1, String v2) {
		// Only the components both strings have are compared, so "5.0" against "5.0.1" returns 0.
		// Comparison is numeric: "9.2.0" against "9.10.0" returns -1 because 2 < 10.
		int[] oldVersions = getVersionNumbers(v1);
		int[] newVersions = getVersionNumbers(v2);
		
		for(int i = 0; i < oldVersions.length && i < newVersions.length; i++) {
			if(oldVersions[i] < newVersions[i]) {
				return -1;
			}
			if(oldVersions[i] > newVersions[i]) {
				return 1;
			}
		}
		
		return 0;
	}
	
	private static String updateAvailable(final Shell toErrorInto) {
		// Returns newVersion only when it is strictly newer than currentVersion. An equal or older
		// version, or a null answer from Registration, gives null.
		String newVersion = Registration.getLatestVersionNumber(toErrorInto);
		System.out.println("New version is: " + newVersion);
		
		if(newVersion == null) {
			return null;
		}
		
		int comp = compareVersionStrings(currentVersion, newVersion);
		
		if(comp < 0) {
			return newVersion;
		}
		
		return null;
	}
	
	public static void addListenerToSaveLoc(final Shell theWindow, final String locationKey, final String sizeKey) {
		// Only versions at or above 5.0.0 record geometry. The location is stored on every move
		// and the size on every resize, under the keys that the six-argument
		// calculateWindowLocation later reads.
		if(isAtLeastVersion("5.0.0")) {
			theWindow.addControlListener(new ControlAdapter() {
				@Override
				public void controlMoved(ControlEvent e) {
					Preferences.setPreferenceItem(locationKey, theWindow.getLocation());
				}
				
				@Override
				public void controlResized(ControlEvent e) {
					Preferences.setPreferenceItem(sizeKey, theWindow.getSize());
				}
			});
		}
	}
	
	public static Rectangle calculateWindowLocation(final Shell optionalParent, final Display optionalDisplay, int width, int height, String locationKey, String sizeKey) {
		// When no display is given, the parent's display is used. One of the two must be present
		// whenever a saved location exists, because its bounds are checked below.
		Display optionalDisplayInstance = optionalDisplay;
		if(optionalDisplayInstance == null && optionalParent != null) {
			optionalDisplayInstance = optionalParent.getDisplay();
		}
		
		Point loc = null;
		Point size = null;
		
		if(locationKey != null) {
			Point locPt = (Point)Preferences.getPreferenceItem(locationKey, null);
			if(locPt != null) {
				// A saved location is reused only if that point lies inside the display bounds, so
				// a window saved on a monitor that is no longer there is re-centred instead.
				if(optionalDisplayInstance.getBounds().contains(locPt)) {
					loc = locPt;
				}
			}
		}
		
		if(sizeKey != null) {
			Point sizePt = (Point)Preferences.getPreferenceItem(sizeKey, null);
			
			if(sizePt != null) {
				// A saved size replaces the requested width and height. It is then clamped to the
				// monitor by the four-argument overload.
				width = sizePt.x;
				height = sizePt.y;
			}
		}
		
		Rectangle fresh = calculateWindowLocation(optionalParent, optionalDisplayInstance, width, height);
		// The saved position overrides the centred x and y, while the clamped size is kept.
		if(loc != null) {
			fresh.x = loc.x;
			fresh.y = loc.y;
		}
		return fresh;
	}
	
	public static Rectangle calculateWindowLocation(final Shell optionalParent, final Display optionalDisplay, int width, int height) {
		// Clamps the size to the area of the parent's monitor (or the primary monitor) and centres
		// the window. With a parent at (100, 100, 800, 600) and a 300x150 window the result is x =
		// 100 + 400 - 150 = 350 and y = 100 + 300 - 75 = 325. With no parent and a 1920x1080
		// primary monitor at the origin it is (810, 465).
		Rectangle parentArea = null;
		if(optionalParent != null) {
			parentArea = optionalParent.getMonitor().getClientArea();
		} else if(optionalDisplay != null){
			parentArea = optionalDisplay.getPrimaryMonitor().getBounds();
		}
		
		if(parentArea == null) {
			// Throws when neither a parent nor a display is supplied, because there is then no
			// area to centre on.
			throw new RuntimeException("Cannot calculate window location with no monitor information.");
		}
		
		if(width > parentArea.width) {
			width = parentArea.width;
		}
		
		if(height > parentArea.height) {
			height = parentArea.height;
		}
		
		Rectangle retVal = null;
		
		if(optionalParent != null) {
			Rectangle pl = optionalParent.getBounds();
			retVal = new Rectangle(pl.x + ((pl.width / 2) - (width / 2)), pl.y +  ((pl.height / 2) - (height / 2)), width, height);
		} else {
			retVal = new Rectangle(parentArea.x + ((parentArea.width / 2) - (width / 2)), parentArea.y +  ((parentArea.height / 2) - (height / 2)), width, height);
		}
		
		return retVal;
	}
	
	//if updateVersion is non-null we need to put up a window asking about updating
	//if updateVersion is null we need to put up a window saying no updates
    private static void dialogForUpdate(final Shell parent, final String updateVersion) {
		// A null version shows a simple message through Main.dialogIt and returns. Otherwise a
		// two-column window is built: the text spans both columns, with Yes and No buttons side by
		// side.
		ResourceBundle res = Resources.getLocalizedStringsBundle();
		final Display display = parent.getDisplay();

		if(updateVersion == null) {
			Main.dialogIt("There are no updates currently available!\n\n" + "Check back soon for future updates to " + Util.getProductName() + "!", res.getString("NO_UPDATE_TITLE"), display, parent);
			return;
		}
		
		// The window is non-modal and this method returns right after opening it. The user's
		// choice is handled entirely in the button listeners.
		final Shell myWindow = new Shell(parent, SWT.BORDER | SWT.TITLE);
		Rectangle clientConstraints = Util.calculateWindowLocation(parent, null, 300, 150);
		myWindow.setSize(clientConstraints.width, clientConstraints.height);
		myWindow.setLocation(clientConstraints.x, clientConstraints.y);
		GridLayout gridLayout = new GridLayout();
		// Two columns let the Yes and No buttons share one row, while the text area uses
		// horizontalSpan 2 to fill the row above.
		gridLayout.numColumns = 2;
		myWindow.setLayout(gridLayout);
		
		myWindow.setImages(Main.icons);
		final Text myTextArea = new Text(myWindow, SWT.H_SCROLL | SWT.WRAP | SWT.READ_ONLY);

		if(updateVersion != null) {
			myWindow.setText(res.getString("UPDATE_TITLE"));
			myTextArea.append(res.getString("UPDATE_AVAILABLE"));
		} else {
			myWindow.setText(res.getString("NO_UPDATE_TITLE"));
			myTextArea.append(res.getString("NO_UPDATE_AVAILABLE"));
		}
		
		GridData gridData = new GridData();
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.horizontalSpan = 2;
		gridData.grabExcessHorizontalSpace = true;
		myTextArea.setLayoutData(gridData);
		
		myTextArea.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		Button b;
		if(updateVersion != null) {

			b = new Button(myWindow, SWT.PUSH);
			b.setText("    " + res.getString("UPDATE_YES") + "    ");
			// The prompt is closed before the download starts, so only the progress window stays
			// on screen.
			b.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					myWindow.close();
					downloadWithDialog(parent, updateVersion);
				}
			});

			gridData = new GridData();
			gridData.horizontalAlignment = GridData.CENTER;
			gridData.horizontalSpan = 1;
			gridData.grabExcessHorizontalSpace = true;
			b.setLayoutData(gridData);
		}

		// This second button exists in every case and only closes the window. In the update case
		// it is the No button.
		b = new Button(myWindow, SWT.PUSH);
		if(updateVersion != null) {

			b.setText("     " + res.getString("UPDATE_NO") + "    ");

			gridData = new GridData();
			gridData.horizontalAlignment = GridData.CENTER;
			gridData.horizontalSpan = 1;
			gridData.grabExcessHorizontalSpace = true;
			b.setLayoutData(gridData);
		} else
		{
			b.setText("     " + res.getString("NO_UPDATE_OK") + "    ");

			gridData = new GridData();
			gridData.horizontalAlignment = GridData.CENTER;
			gridData.horizontalSpan = 2;
			b.setLayoutData(gridData);
		}
		b.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				myWindow.close();
			}
		});
		// pack recomputes the size from the contents and replaces the 300x150 size set above. The
		// location still comes from centring a 300x150 window.
		myWindow.pack();
		myWindow.open();
	}
	
	private static void downloadWithDialog(Shell parent, String updateVersion) {
		// When this Registration flag is set, the version is dropped from the file name and only
		// the prefix and suffix remain.
		if(Registration.HACKED_FULL) {
			updateVersion = "";
		}
		
		Shell myWindow = null;
		try {
			
			String binURL;
			String destSuffix;
			if(Util.isMac()) {
				// For example, with version "9.3.0" on Windows and WILL_UPDATE_TO_5 set, the URL
				// is updateBaseURL + "/" + PRODUCT_NAME_PREFIX_WIN + "9.3.0.msi". On Mac the
				// suffix is ".dmg".
				binURL = updateBaseURL + "/" + Util.PRODUCT_NAME_PREFIX_MAC + updateVersion;
				destSuffix = ".dmg";
			} else {
				binURL = updateBaseURL + "/" + PRODUCT_NAME_PREFIX_WIN + updateVersion;
				destSuffix = PRODUCT_INSTALLER_EXTENSION_WIN;
			}
			
			if(WILL_UPDATE_TO_5) {
				binURL += destSuffix;
			}

			URL url = new URL(binURL);
			System.out.println("Url is: " + url);
			URLConnection conn = url.openConnection();
			
		    if(Util.isMac()) {
		    	conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
		    } else {
		    	conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; U; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
		    }
		    
			// URLConnection reports -1 when the server sends no length, and this value becomes the
			// progress bar maximum.
			final int size = conn.getContentLength();
	
			myWindow = new Shell(parent, SWT.TITLE | SWT.CLOSE);
			Display display = parent.getDisplay();
			
			ResourceBundle res = Resources.getLocalizedStringsBundle();
			myWindow.setText(res.getString("UPDATE_DOWNLOADING"));
			myWindow.setImages(Main.icons);
			
			Rectangle clientConstraints = Util.calculateWindowLocation(parent, parent.getDisplay(), 400, 100);
			myWindow.setSize(clientConstraints.width, clientConstraints.height);
			myWindow.setLocation(clientConstraints.x, clientConstraints.y);
			myWindow.setLayout(new GridLayout());
			
			final ProgressBar myProgressBar = new ProgressBar(myWindow, SWT.HORIZONTAL | SWT.SMOOTH);
			myProgressBar.setMinimum(0);
			myProgressBar.setMaximum(size);
			myProgressBar.setSelection(0);
	
			GridData pbgd = new GridData();
			pbgd.horizontalAlignment = GridData.FILL;
			myProgressBar.setLayoutData(pbgd);
		
			final Text myTextArea = new Text(myWindow, SWT.H_SCROLL | SWT.WRAP | SWT.READ_ONLY);
			GridData gridData = new GridData();
			gridData.verticalAlignment = GridData.FILL;
			gridData.grabExcessVerticalSpace = true;
			gridData.horizontalAlignment = GridData.FILL;
			gridData.grabExcessHorizontalSpace = true;
			myTextArea.setLayoutData(gridData);
			
			myTextArea.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
			myTextArea.append(res.getString("UPDATE_DOWNLOADING"));
			
			// The window is opened before the blocking read loop so that progress can be shown
			// while bytes arrive.
			myWindow.open();
			InputStream is = conn.getInputStream();
			
			//download as temp file, then fire off temp file
			java.io.File file = java.io.File.createTempFile("decipher_update", destSuffix);
			FileOutputStream fileOut = new FileOutputStream(file);
			OutputStream fos = fileOut;
	
			byte [] buffer = new byte[4096];
			int bytesRead = 0;
			
			int totalBytes = 0;
			int prevBytes = 0;
			
			while( (bytesRead = is.read(buffer)) >= 0) {
				fos.write(buffer, 0, bytesRead);
				
				totalBytes += bytesRead;
				// The bar advances only after more than 1% of the total has arrived since the last
				// update. With a size of 1,000,000 and 4096-byte reads, it moves every third read,
				// because 12288 / 1,000,000 > 0.01.
				if(((double)(totalBytes - prevBytes)) / ((double)size) > 0.01) {
					myProgressBar.setSelection(myProgressBar.getSelection() + (totalBytes - prevBytes));
					prevBytes = totalBytes;
				}
			}
			
			fos.close();
			
			String absPath = file.getAbsolutePath();
			String asURL = Util.fileUrl(absPath);
			
			if(Util.isMac()) {
				// On Mac the installer is opened and this waits for the open command to finish. On
				// Windows the file handler is started without waiting.
				Process p = Runtime.getRuntime().exec("open " + asURL);
				p.waitFor();
			} else {
				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + asURL);
			}
			
			java.io.File shareFile = new java.io.File(PDB.decipherAppDir + File.separator + "share.dat");
			// deleteOnExit runs during the System.exit below, so share.dat is removed as the
			// process ends.
			shareFile.deleteOnExit();
			
			// The application exits so that the launched installer can replace it.
			System.exit(0);
		} catch(SocketException se) {
			se.printStackTrace();
			// Any failure, whether a socket error or anything else, ends here and opens the update
			// web page in the default browser, with the current version and the product code char
			// as query values.
			openURLInBrowser("http://vendor.example/updates/check_update.html?version=" + Util.currentVersion + "&product=" + (char)Registration.getProductCode(), true);
		} catch(Exception e) {
			e.printStackTrace();
			openURLInBrowser("http://vendor.example/updates/check_update.html?version=" + Util.currentVersion + "&product=" + (char)Registration.getProductCode(), true);
		}
	}
	
	//the first full run only marks itself; the next one opens the share page once
	public static void doLikeSuggest() {
		// Trial users never see this. The flags are read from and written to Preferences.
		if(Registration.isPerDeviceTrial()) {
			return;
		}
		
		Boolean hasOpenedFull = (Boolean)Preferences.getPreferenceItem("hasOpenedFull", null);
		if(hasOpenedFull == null || !hasOpenedFull) {
			Preferences.setPreferenceItem("hasOpenedFull", new Boolean(true));
			return;
		}
		
		Boolean hasShared = (Boolean)Preferences.getPreferenceItem("hasShared", null);
		if(hasShared == null || !hasShared) {
			// hasShared is stored before the browser opens, so the page is shown at most once even
			// if the launch throws.
			Preferences.setPreferenceItem("hasShared", new Boolean(true));
			
			if(isAtLeastVersion("5.0.0")) {
				ResourceBundle res = Resources.getLocalizedStringsBundle();
				openURLInBrowser("http://" + res.getString("SHARE_LINK"), true);
				return;
			}
			
			
			openURLInBrowser("http://vendor.example/dtm5-new-mac.html", "http://vendor.example/dtm5-new-win.html", true);
		}
	}
	
	private static String oldUpdateAvailable() {
		try {
			// Reads the first line of updateBaseURL + "/" + TM_INFO and trims it. Any exception,
			// or an empty response, gives null.
			String infoURL = updateBaseURL + "/" + TM_INFO;
			
			java.net.URL url = new java.net.URL(infoURL);
			InputStream urlIS = url.openStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(urlIS));
			String newVersion = reader.readLine();
	
			if (newVersion == null) {
				return null;
			}
			
			return newVersion.trim();
		} catch(Exception e) {
			return null; //fail to update
		}
	}
	
	/**
	 * Returns 0 on success (on Windows the outcome cannot be known, so 0 is always returned
	 * there), -1 when the file could only be opened as text, and 1 when every attempt failed. Any
	 * exception is rethrown as a RuntimeException.
	 */
	public static int openFile(String path) {
		try {
			String pathI = path.toLowerCase(Locale.US);
			String os = System.getProperty("os.name");
	    	if(os.contains("Mac") || os.contains("mac")) {
				Process p;
	    		// On Mac, audio and database extensions are first tried in specific applications.
	    		// A non-zero exit falls through to the generic open below.
	    		if(pathI.endsWith(".m4a")) {
					String[] argz = new String[] {	"open",
										  "-a",
										  "/Applications/QuickTime Player.app",
										  path };
					p = Runtime.getRuntime().exec(argz);
					if(p.waitFor() == 0){
						return 0;
					}
	    		}
				
				if(pathI.endsWith(".sqlite") || pathI.endsWith(".db") || pathI.endsWith(".sqlitedb")) {
					String[] argz = new String[] {	"open",
												  "-a",
												  "/Applications/SQLite Database Browser 2.0 b1.app",
												  path };
					p = Runtime.getRuntime().exec(argz);
					if(p.waitFor() == 0){
						return 0;
					}
				}

				//first, just try the regular open
	    		String[] argz = new String[] {	"open",
											  path };
				// Arguments are passed as an array, so a path containing spaces stays a single
				// argument to open.
				p = Runtime.getRuntime().exec(argz);
				int retVal = p.waitFor();
				if(retVal == 0){
					return 0; //good
				}
				
				//next, try open as a text file
				String[] argz2StupidCompiler = new String[] {	"open",
															  "-e",
															  path };
				p = Runtime.getRuntime().exec(argz2StupidCompiler);
				retVal = p.waitFor();
				if(retVal == 0){
					return -1; //degraded
				}
				
				return 1; //fail
			} else {
				//handle windows stuff
				if(path.endsWith(".exe")) {
		    		String[] argz = new String[] {	path };
		    		Runtime.getRuntime().exec(argz);
				} else {
					if(isImage(pathI)) {
						Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + path);
					} else {
						// Files that are not images open the system "Open With" dialog so that the
						// user can pick an application.
						Runtime.getRuntime().exec("rundll32 shell32.dll,OpenAs_RunDLL " + path);
					}
				}
				return 0; //undeterminable
			}
	    } catch(Exception e) {
	    	throw new RuntimeException(e);
	    }
	}
	
	
	public static boolean isImage(String pathI) {
		// The whole path must match, and only all-lowercase or all-uppercase extensions are
		// listed. "Photo.Jpg" therefore fails unless the caller lowercases it first, as openFile
		// does.
		boolean retVal = imagePattern.matcher(pathI).matches();
		return retVal;
	}
	
	public static boolean isVideo(String pathI) {
		// Works like isImage: a full match against a fixed list of video extensions in lower or
		// upper case.
		return videoPattern.matcher(pathI).matches();
	}
	
	private static final Pattern imagePattern = Pattern.compile(".*[.](?:jpg|jpeg|JPG|JPEG|gif|GIF|giff|GIFF|tif|TIF|tiff|TIFF|png|PNG|altPath)$");
	
	private static final Pattern videoPattern = Pattern.compile(".*[.](?:mov|MOV|avi|AVI|qt|QT|wmv|WMV|mp4|MP4|m4p|M4P|m4v|M4V|mpg|MPG|mpeg|MPEG|m4v|M4V|3gp|3GP|3g2|3G2)$");
	
	public static boolean isXMLPropertyList(File f) {
		try {
			FileInputStream fis = new FileInputStream(f);
			// Reads up to 8 bytes and checks them for the "<?xml" prefix. Files shorter than 5
			// bytes, files that do not start with it, and any I/O error all give false.
			byte[] magic = new byte[8];
			fis.read(magic);
			String magic_string = new String(magic);
			fis.close();
			return magic_string.startsWith("<?xml");
		} catch(Exception e) {
			return false;
		}
	}
	
	public static void openURLInBrowser(String fullyFormedURL, boolean useDefault) {
		try {
			// On Mac the URL is handed to open. On Windows with useDefault true, the registry
			// checks are skipped and the system URL handler is used.
			if(Util.isMac()) {
				Runtime.getRuntime().exec("open " + fullyFormedURL);
				return;
			}
			
			if(!useDefault) {
				//-2147483646 is HKEY_LOCAL_MACHINE
				String value = WinRegistry.readString(-2147483646, "SOFTWARE\\Classes\\ChromeHTML\\shell\\open\\command", "(Default)");
		        if(value == null) value = WinRegistry.readString(-2147483646, "SOFTWARE\\Classes\\ChromeHTML\\shell\\open\\command", "");
		        if(value != null) {
		        	fullyFormedURL = fullyFormedURL.replace("&", "^&"); //cmd treats & as a command separator
		        	Runtime.getRuntime().exec("cmd /s /c \"start chrome " + fullyFormedURL + "\"");
		        	return;
		        }
		        
		        value = WinRegistry.readString(-2147483646, "SOFTWARE\\Classes\\FirefoxHTML\\shell\\open\\command", "");
		        if(value != null) {
		        	fullyFormedURL = fullyFormedURL.replace("&", "^&"); //cmd treats & as a command separator
		        	Runtime.getRuntime().exec("cmd /c start firefox " + fullyFormedURL);
		        	return;
		        }
		        
		        value = WinRegistry.readString(-2147483646, "SOFTWARE\\Classes\\Applications\\iexplore.exe\\shell\\open\\command", "");
		        if(value == null) value = WinRegistry.readString(-2147483646, "SOFTWARE\\Classes\\Applications\\iexplore.exe\\shell\\open\\command", "(Default)");
		        if(value != null) {
		        	fullyFormedURL = fullyFormedURL.replace("&", "^&"); //cmd treats & as a command separator
		        	Runtime.getRuntime().exec("cmd /c start iexplore " + fullyFormedURL);
		        	return;
		        }
			}
			
			// This is reached when useDefault is true or when no browser key was found. The URL is
			// quoted so that the handler receives it as one argument.
			Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler \"" + fullyFormedURL + "\"");
	    } catch(Exception e) {
	    	throw new RuntimeException(e);
	    }
	}
	
	/**
	 * Picks the URL that matches the current OS and delegates to the single-URL overload.
	 */
	public static void openURLInBrowser(String fullyFormedURLMAC, String fullyFormedURLWIN, boolean useDefault) {
		try {
			if(Util.isMac()) {
				openURLInBrowser(fullyFormedURLMAC, useDefault);
			} else {
				openURLInBrowser(fullyFormedURLWIN, useDefault);
			}
	    } catch(Exception e) {
	    	throw new RuntimeException(e);
	    }
	}
	
	/**
	 * The folder opens in the system file browser: open on Mac and the URL handler on Windows.
	 */
	public static void openFolderInFinderExplorer(String dirPath) {
		try {
			if(Util.isMac()) {
				Runtime.getRuntime().exec("open " + dirPath);
				return;
			}
			
			Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler \"" + dirPath + "\"");
	    } catch(Exception e) {
	    	throw new RuntimeException(e);
	    }
	}
	
	/**
	 * A decimal thousand is used for the B/KB limits, while the MB branch divides by 1048576.
	 */
	private static final long ONE_K = 1000;
	/**
	 * For example, 999 gives "999 B", 1500 gives "1.50 KB" and 2,000,000 gives "1.91 MB"
	 * (2,000,000 / 1048576). String.format uses the default locale, so the decimal separator can
	 * be a comma.
	 */
	public static String formatAsSize(long size) {
		if(size < ONE_K) {
			return "" + size + " B";
		} else if (size < (ONE_K * ONE_K)) {
			double mb = size / (double)ONE_K;
			return String.format("%1$.2f KB", mb);
		} else {
			double gb = size / 1048576.0;
			return String.format("%1$.2f MB", gb);
		}
	}

	public static String getShortPhone(String phone) {
		if(phone == null) {
			return phone;
		}
		// Keeps the last 6 characters when the string is longer than 6, has no '@', and has '|'
		// absent or only at index 0. "+15551234567" gives "234567", while e-mail-like strings are
		// returned unchanged, and so is null.
		if(phone.length() > 6 && phone.indexOf("@") < 0 && phone.indexOf("|") <= 0) {
			return phone.substring(phone.length() - 6, phone.length());
		}
		return phone;
	}
	
    private static Pattern csvChars = null;
    private static Pattern csvQuoter = null;
    /**
     * Wraps the value in quotes only if it contains a comma, quote, CR or LF, doubling any inner
     * quotes. For example, say "hi" becomes "say ""hi""" in quotes, and plain text is returned as
     * is.
     */
    public static String escapeCSV(String original) {
    	// Both patterns are compiled on the first call and reused afterwards.
    	if(csvChars == null) {
    		csvChars = Pattern.compile("[,\"\r\n]");
    		csvQuoter = Pattern.compile("\"");
    	}
    	
    	Matcher m = csvChars.matcher(original);
    	if(m.find()) {
    		Matcher qm = csvQuoter.matcher(original);
    		return "\"" + qm.replaceAll("\"\"") + "\"";
    	}
    	return original;
    }
    
    public static Image getDefaultImage(Display display) {
    	ResourceBundle res = Resources.getLocalizedStringsBundle();
		// The icon file name comes from the localized CONTACT_DEFAULT_ICON string. The image is
		// cached through loadImage, so callers share one instance.
		Image defaultIcon = loadImage(display, "res/" + res.getString("CONTACT_DEFAULT_ICON"));
		return defaultIcon;
    }
    
    public static Image getGroupImage(Display display) {
    	Resources.getLocalizedStringsBundle();
		Image defaultIcon = loadImage(display, "res/group.png");
		return defaultIcon;
    }
    
    private static final int THUMB_DIM = 50;
    
    /**
     * Frame image drawn over every contact thumbnail. It is loaded once through the resource
     * cache, and addBoxFinalize disposes it and clears this field.
     */
    private static Image mask = null;
    private static Image addBox(Image img) {
    	if(mask == null) {
    		mask = loadImage(img.getDevice(), "res/frame.png");
    	}

    	// Draws the frame onto img in place at its natural size, without scaling, and returns the
    	// same img.
    	GC gc = new GC(img);
    	gc.drawImage(mask, 0, 0);
    	gc.dispose();


    	return img;
    }
    
    private static void addBoxFinalize() {
    	if(mask != null) {
    		disposeImage(mask, "res/frame.png");
    		mask = null;
    	}
    }
    
    public static Image makeContactThumb(byte[] img, Display display) {
    	if(img == null) {
    		return null;
    	}
    	
		try {
			// Decodes the bytes, scales them to 50x50, frees the decoded original, then adds the
			// frame. The returned image is not cached, so the caller owns it. Undecodable data
			// raises SWTException, and null is returned.
			Image originalThumb = new Image(display, new ByteArrayInputStream(img));
			Image resizedThumb = Util.resizeImage(originalThumb, THUMB_DIM, THUMB_DIM, display);
			originalThumb.dispose();
			
			return addBox(resizedThumb);
		} catch(SWTException swte) {
			return null;
		}
    }
    
    
    /**
     * Attempts to create a temp directory at the provided {@code  File location}, named after the product.
     *
     * @param directory -   The directory location to be used, i.e. where the Location is to be created.
     * @return The {@code File} representing the temporary directory.
     * @throws IOException          If there is an error creating the temporary directory
     */
    public static File createTempDirectory(File directory) throws IOException
    {
        // Creates a uniquely named temp file, deletes it, and reuses its name for a directory,
        // giving a name like the product name plus random digits plus " Safe to Erase".
        // File.createTempFile requires a prefix of at least 3 characters, which getProductName
        // must therefore return.
        final File temp = File.createTempFile(getProductName(), " Safe to Erase", directory);
        if(!temp.delete())
        {
            throw new IOException("Could not delete temp file: " + temp.getAbsolutePath());
        }

        if(!temp.mkdir())
        {
            throw new IOException("Could not create temp directory: " + temp.getAbsolutePath());
        }

        return (temp);
    }
    
    public static String encodeURIComponent(String s)
    {
      String result = null;
      
      try {
        // URLEncoder produces form encoding, so spaces are changed from "+" to "%20" and ! ' ( ) ~
        // are restored. For example, "a b(c)" becomes "a+b%28c%29" and then "a%20b(c)". UTF-8 is
        // always supported, so the fallback to the raw string is only a formality.
        result = URLEncoder.encode(s, "UTF-8")
                           .replaceAll("\\+", "%20")
                           .replaceAll("\\%21", "!")
                           .replaceAll("\\%27", "'")
                           .replaceAll("\\%28", "(")
                           .replaceAll("\\%29", ")")
                           .replaceAll("\\%7E", "~");
      } catch (UnsupportedEncodingException e) {
        result = s;
      } 
      
      return result;
    }
    
	/**
	 * -1 means no earlier run time has been read yet. getLastRunMillis fills it in and returns it.
	 */
	private static long lastRun = -1;
    
    public static void pingURL(String urlText) {
    	try {
			final java.net.URL url;
			url = new java.net.URL(urlText);
			// The "\A" delimiter makes Scanner read the whole response in one token, and the body
			// is then discarded. Any failure, including an empty body that makes next() throw, is
			// ignored.
			new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A").next();
    	} catch(Exception t) {
    		return;
    	}
    }
}
