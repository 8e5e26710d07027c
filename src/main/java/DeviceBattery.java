/*
 * Declares the native device calls backed by the decipherdevice library, plus two Java wrappers
 * that route native progress callbacks into a PhoneReport. The library loads once when the class
 * initializes; if it cannot be linked the whole JVM exits with status 1, so no method here runs
 * without it.
 */
import java.util.TreeMap;

public class DeviceBattery {

	static {
		try {
			System.loadLibrary("decipherdevice"); //$NON-NLS-1$
		} catch (UnsatisfiedLinkError error) {
			//Native library unavailable - exit
			System.exit(1);
		}
	}

	public static native String getBatteryInfo(String udid);
	public static native String getDeviceInfo(String udid);
	public static native String getDeviceInfoForDomain(String udid, String domain);
	public static native String[] getDeviceUDIDs();

	public static native String getAppInfo(String udid);
	public static native void printMediaDirectory(String dir);
	/**
	 * Passes an object with recordSize to the native scan; each call updates progress as matched
	 * count over importantDirs.length, so 7 matches of 14 entries gives 0.5, and only exact
	 * matches are stored, keyed by path in sorted order.
	 */
	public static TreeMap<String, Long> getMediaSizes(String udid, final PhoneReport pr) {
		final TreeMap<String, Long> retVal = new TreeMap<String, Long>();
		getMediaDirectorySizes(udid, new Object() {
			private int importantCount = 0;
			public void recordSize(String path, long size) {
				pr.incrementPhaseProgressToPercent(((double)importantCount)/importantDirs.length);
				pr.updateDetailStatusText("Getting size of folder " + path + "...");
				System.out.println("Acknowleding " + path + " of size " + size);
				for (String need : importantDirs)
					if (path.equals(need)) {
						retVal.put(path, new Long(size));
						++importantCount;
					}
			}
		});
		return retVal;
	}

	/**
	 * Paths counted in getMediaSizes; a reported path must equal an entry exactly, including the
	 * empty string.
	 */
	public static final String[] importantDirs = {
		"",
		"/PhotoStreamsData", 
		"/DCIM",
		"/PhotoData", 
		"/Photos",
		"/iTunes_Control/Music", 
		"/iTunes_Control/Ringtones",
		"/Books",
		"/iTunes_Control/iTunes/Artwork",
		"/Recordings",
		"/CloudAssets",
		"/LoFiCloudAssets",
		"/Purchases",
		"/Airlock"
	};
	public static native void getMediaDirectorySizes(String udid, Object target);
	public static native int deletePath(String udid, String path, Object target);
	/**
	 * Lowercases the udid before the native call and forwards each deleted file name to the
	 * report's status text.
	 */
	public static int deletePath(String udid, final String path, final PhoneReport pr) {		
		return deletePath(udid.toLowerCase(), path, new Object() {
			public void recordDelete(String fileName) {
				pr.updateDetailStatusText("Deleting " + fileName + "...");
			}
		});
	}
	public static native void getAppIcon(String udid, String bundle, String iconPath);
	
	public static native String getAppLayout(String udid);
	
}
