/*
 * Gathers per-app data for one device, keyed by bundle identifier: app property dictionaries,
 * media sizes, a factory disk-usage table and each app's home-screen page and folder. The
 * constructor lowercases the identifier, loads all of these through DeviceBattery, and throws
 * NoDeviceException when app info or layout comes back null. Other parse errors become
 * RuntimeException. Icons are fetched on demand into temp files and cached per bundle. The getters
 * hand out the maps themselves, and lookups return 0, null or fixed text for absent keys.
 */
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class BundleInfo {

	private Map<String, NSDictionary> bundleMapping;
	private Map<String, Long> diskUsageFactory;
	private Map<String, Long> mediaSizes;
	private Map<String, String> bundleIconFiles;
	private Map<String, org.apache.commons.lang3.tuple.ImmutablePair<Integer,String>> layoutMap;
	private String devUDID;
	
	class NoDeviceException extends Exception {}
	
	public BundleInfo(String udid, PhoneReport pr) throws NoDeviceException {
		// The lowercased identifier is used for every DeviceBattery query, including later icon
		// fetches through devUDID.
		udid = udid.toLowerCase();
		devUDID = udid;
		
		mediaSizes = DeviceBattery.getMediaSizes(udid, pr);
		
		String xmlInfo = DeviceBattery.getAppInfo(udid);
		if(xmlInfo == null)
			throw new NoDeviceException();

		try {
			NSArray appsInfo = (NSArray) PropertyListParser.parse(xmlInfo.getBytes("UTF-8"));
			xmlInfo = null;

			// TreeMap keeps identifiers sorted. Non-dictionary entries and entries without
			// CFBundleIdentifier are skipped, and a repeated identifier keeps the later
			// dictionary.
			bundleMapping = new TreeMap<String, NSDictionary>();

			for(NSObject appInfoO : appsInfo.getArray()) {
				if(appInfoO instanceof NSDictionary) {
					NSDictionary appInfo = (NSDictionary) appInfoO;
					if(appInfo.containsKey("CFBundleIdentifier")) {
						bundleMapping.put(appInfo.get("CFBundleIdentifier").toString().intern(), appInfo);
					}
				}
			}
			
			// A disk-usage failure is swallowed and leaves that table null, while a layout failure
			// aborts construction.
			setupUsageFactory(udid);
			
			processAppLayout(udid);
			
			bundleIconFiles = new TreeMap<String,String>();
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		
	}
	
	public Map<String, NSDictionary> getMapping() {
		return bundleMapping;
	}
	
	public String getDisplayNameForBundleID(String bi) {
		NSDictionary appInfo = bundleMapping.get(bi);
		if(appInfo == null)
			return null;
		
		// Returns null for an unknown bundle, and "Unknown Name" when the app has no display name.
		NSString displayName = (NSString) appInfo.objectForKey("CFBundleDisplayName");
		if(displayName == null)
			return "Unknown Name";
		else
			return displayName.toString();
	}
	
	public Map<String, Long> getDiskUsageFactory() {
		return diskUsageFactory;
	}
	
	public Map<String, Long> getMediaSizes() {
		return mediaSizes;
	}
	
	/**
	 * A directory absent from the media sizes counts as 0 bytes.
	 */
	public long getMediaSizeFor(String dir) {
		Long l = mediaSizes.get(dir);
		if(l == null)
			return 0L;
		else
			return l;
	}
	
	public boolean isDiskUsageFactoryAvailable() {
		return (diskUsageFactory != null);
	}
	
	public long getDiskUsageFactoryFor(String key) {
		if(diskUsageFactory == null)
			return 0L;
		
		Long val = diskUsageFactory.get(key);
		if(val == null)
			return 0L;
		else
			return val;
	}
	
	/**
	 * Leaves diskUsageFactory null when the query throws, returns null or cannot be parsed, so
	 * isDiskUsageFactoryAvailable reports false. On success every key except NANDInfo is stored,
	 * and non-numeric values are stored as 0.
	 */
	private void setupUsageFactory(String udid) {
		diskUsageFactory = null;
		
		String xmlPlist = null;
		
		try {
			xmlPlist = DeviceBattery.getDeviceInfoForDomain(udid, "com.apple.disk_usage.factory");
		}
		catch(Exception e) {
			e.printStackTrace();
			return;
		}
		
		if(xmlPlist == null)
			return;

		try {
			diskUsageFactory = new TreeMap<String,Long>();
			
			NSDictionary deviceInfo = (NSDictionary) PropertyListParser.parse(xmlPlist.getBytes("UTF-8"));
			
			for(String key : deviceInfo.keySet()) {
				if(key.equals("NANDInfo")) {
					continue;
				}
				
				long amount = BrowserUI.getLongOrDefault(deviceInfo, key, 0L);
				diskUsageFactory.put(key, new Long(amount));
			}
		} catch (Exception e) {
			// Reset so a partly filled table is never exposed.
			diskUsageFactory = null;
			e.printStackTrace();
			return;
		}
		
		return;
	}
	
	/**
	 * A cache hit returns the stored path with no device query. On a miss, a temp file deleted at
	 * JVM exit is created and DeviceBattery writes the icon there. The path is then cached, so
	 * later calls reuse the same file.
	 */
	public String getBundleIcon(String bundleid) {
		String retVal = bundleIconFiles.get(bundleid); 
		if(retVal != null)
			return retVal;
		
		try {
			File f = File.createTempFile("icon", ".png");
			if(f == null)
				return null;
			
			f.deleteOnExit();
			retVal = f.getAbsolutePath();
			
		} catch (IOException e) {
			return null;
		}
		
		DeviceBattery.getAppIcon(devUDID, bundleid, retVal);
		
		bundleIconFiles.put(bundleid.intern(), retVal);
		return retVal;
	}

	/**
	 * The layout is an array of pages, and each page's index becomes its number. A dictionary with
	 * both iconLists and displayName is a folder, and every app on any of its pages maps to (page,
	 * folder name); other apps map to (page, null). A later occurrence of an identifier overwrites
	 * an earlier one.
	 */
	private void processAppLayout(String udid) throws NoDeviceException {
		String xmlInfo = DeviceBattery.getAppLayout(udid);
		if(xmlInfo == null)
			throw new NoDeviceException();

		try {
			NSArray appsLayout = (NSArray) PropertyListParser.parse(xmlInfo.getBytes("UTF-8"));
			xmlInfo = null;

			layoutMap = new TreeMap<String,org.apache.commons.lang3.tuple.ImmutablePair<Integer,String>>();

			for(int i = 0; i < appsLayout.count(); i++ ) {
				// Each page must be an NSArray; anything else throws ClassCastException, rethrown
				// below as RuntimeException.
				NSArray layoutPage = (NSArray) appsLayout.objectAtIndex(i);
				Integer pageNumber = new Integer(i);

				for(NSObject pageIconO : layoutPage.getArray()) {
					if(pageIconO instanceof NSDictionary) {
						NSDictionary pageIcon = (NSDictionary) pageIconO;

						if(pageIcon.containsKey("iconLists") && pageIcon.containsKey("displayName")) { //this is a folder!
							NSArray groupPage = (NSArray) pageIcon.objectForKey("iconLists");
							String groupName = pageIcon.objectForKey("displayName").toString(); 
							
							for(NSObject folderPage : groupPage.getArray()) {
								if(folderPage instanceof NSArray) {
									for(NSObject memberO : ((NSArray)folderPage).getArray()) {
										if(memberO instanceof NSDictionary) {
											NSDictionary member = (NSDictionary) memberO;
											
											NSString bundleid = (NSString) member.objectForKey("bundleIdentifier");
											
											if(bundleid != null) {
												org.apache.commons.lang3.tuple.ImmutablePair<Integer,String> locInfo = new org.apache.commons.lang3.tuple.ImmutablePair<Integer,String>(pageNumber, groupName);
											
												layoutMap.put(bundleid.toString().intern(), locInfo);
											}
										}										
									}
								}
							}
							
						}
						else { //this is a top level app
							NSString bundleid = (NSString) pageIcon.objectForKey("bundleIdentifier");
							if(bundleid != null) {
								org.apache.commons.lang3.tuple.ImmutablePair<Integer,String> locInfo = new org.apache.commons.lang3.tuple.ImmutablePair<Integer,String>(pageNumber, null);
								
								layoutMap.put(bundleid.toString().intern(), locInfo);
							}
						}
					}
				}
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Page 0 is described as the bottom row: (0, null) gives "The Bottom Row", and (2, "Games")
	 * gives "Page 2 in a group named Games". An unknown identifier returns null.
	 */
	public String getLocationDescription(String bundleIdentifier) {
		org.apache.commons.lang3.tuple.ImmutablePair<Integer,String> info = layoutMap.get(bundleIdentifier);
		if(info == null) return null;
		
		StringBuffer sb = new StringBuffer(100);
		
		if(info.left.intValue() == 0)
			sb.append("The Bottom Row");
		else {
			sb.append("Page ");
			sb.append(info.left.toString());
		}
		
		if(info.right != null) {
			sb.append(" in a group named ");
			sb.append(info.right);
		}
		
		return sb.toString();
	}
}
