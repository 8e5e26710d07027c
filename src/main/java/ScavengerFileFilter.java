/*
 * Registers backup folders under sequential ids and opens one backup at a time. Opening parses the
 * backup's MBDB record list and builds the summary views for it. For the open backup it serves a
 * virtual file tree, opening of single files, recursive saving and image thumbnails.
 * handleBackupLocation fills didToInfoMap, and openBackupDID must run before any method that calls
 * verifySelectedBackup, which throws unless its id is the open one. currentMBDB and
 * currentSummaries are replaced on each open, child lists are cached on each parent record's
 * dbb_children, and keybag results are cached in the device info map under "keypair".
 */
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.eclipse.swt.widgets.Shell;

/**
 * Holds one info map per registered backup plus the parsed records and summaries of the single
 * backup that is currently open.
 */
public class ScavengerFileFilter implements BackupFileFilter {
	/**
	 * Keys come from handleBackupLocation as the map's size at insertion, so the first backup gets
	 * 0 and the second gets 1; as a TreeMap it iterates values in id order.
	 */
	Map<Long, Map> didToInfoMap = new TreeMap<Long, Map>();

	/**
	 * Accepts encrypted backups but asks the caller not to parse the MBDB, because openBackupDID
	 * parses it on demand.
	 */
	public boolean handleEncryptedBackups() {
		return true;
	}

	public boolean parseBackupMBDB() {
		return false;
	}

	public boolean handleFileWithDomain() {
		return false;
	}

	/**
	 * The did argument is ignored and a new id is assigned instead. A null path skips registration
	 * entirely. The caller's deviceInfo map is mutated in place, so later lookups read
	 * "BACKUP_PATH" and "did" from that same object.
	 */
	public void handleBackupLocation(long did, String backupPath, Map deviceInfo)
	{
		if (backupPath == null) return;
		
		// With two backups already registered the new one gets id 2.
		Long DID = new Long(didToInfoMap.size());
		didToInfoMap.put(DID, deviceInfo);
		
		deviceInfo.put("BACKUP_PATH", backupPath);
		deviceInfo.put("did", DID);
	}

	public void handleFile(HashMap map, String key, String file, String domain, byte[] encKey, Short flags, Keybag keybag, Map info)
	{
		// no-op
	}
	
	public long sync(Map files, Map backupInfo) throws PDBException
	{
		// no-op
		return -1;
	}
	
	/* interface specific fields */
	public Map getDeviceInfoMap()
	{
		// Returns the live map rather than a copy, so callers see and share later registrations.
		return didToInfoMap;
	}

	/* access specific methods */
	
	/**
	 * Returns an arraylist of DIDs (Long) of all the devices,
	 * order by most recent backup
	 */
	public ArrayList<Long> getDevices()
	{
		// Builds a newest-first list by insertion: each id goes before the first listed entry
		// whose date is null or not later than its own. Example with dates 5, none, 9 in id order:
		// [0], then [0,1], then 2 is inserted before 0, giving [2,0,1].
		ArrayList<Long> sortedByDate = new ArrayList<Long>();
		for (Map info : didToInfoMap.values())
		{
			Long toInsertDate = (Long) info.get("datelong");
			Long did = (Long) info.get("did");
			// Every entry registered through handleBackupLocation has a "did", so this only fires
			// for maps put into the live map by other code.
			if (did == null) throw new RuntimeException("Have backup with no dID");
			// An undated entry is appended, and a dated entry inserted later still goes in front
			// of it because a null otherDate matches the insertion test.
			if (toInsertDate == null) {
				sortedByDate.add(did);
				continue;
			}
			
			// insert did into sortedByDate
			boolean inserted = false;
			loop: for (int i=0; i<sortedByDate.size(); i++)
			{
				Long otherDid = sortedByDate.get(i);
				Map otherInfo = didToInfoMap.get(otherDid);
				Long otherDate = null;
				if (otherInfo != null)
					otherDate = (Long) otherInfo.get("datelong");
				// The <= makes ties go in front, so among equal dates the id iterated later comes
				// first.
				if (otherDate == null || otherDate.compareTo(toInsertDate) <= 0)
				{
					//greater than other date
					sortedByDate.add(i, did);
					inserted = true;
					break loop;
				}
			}
			// Reached when every listed entry is strictly newer, so the oldest dated entry goes to
			// the end.
			if (!inserted) sortedByDate.add(did);
		}
		return sortedByDate;
	}
	
	/* critical code below */
	
	protected Long currentDID = null;
	/**
	 * Records of the open backup, or null when nothing is open or the open failed.
	 */
	private ArrayList<MBDB.Record> currentMBDB = null;
	private ArrayList<ScavengerSummary> currentSummaries = null;
	/**
	 * Edge in pixels of the thumbnail bounding box, also used as the subsampling divisor in
	 * getSmallerImage.
	 */
	private static final int THUMBNAIL_SIZE = 80;
	
	/**
	 * Opens the backup with the given did
	 */
	public void openBackupDID(Long did)
	{
		// Skips reparsing when this id is already open with records loaded; a null currentMBDB
		// forces a fresh parse.
		if ((did == currentDID) && (currentMBDB != null)) return;
		currentDID = did;
		// State is cleared before any lookup, so an unknown id or a missing path leaves nothing
		// open and verifySelectedBackup will throw afterwards.
		currentSummaries = null;
		currentMBDB = null;
		if (did == null) return;
		Map deviceInfo = didToInfoMap.get(did);
		if (deviceInfo == null){ currentDID = null; return; }
		
		String backupPath = (String) deviceInfo.get("BACKUP_PATH");
		if (backupPath == null) {currentDID = null; return;}

		File backupFolder = new File(backupPath);
		
		/* get MBDB */
		currentMBDB = MBDB.parseMBDB(backupFolder);
		// Summaries are rebuilt from the freshly parsed records on every real open.
		currentSummaries = generateSummaries(currentMBDB, backupFolder);
	}

	/**
	 * Return a list of all summaries for the backup with the given did
	 */
	public ArrayList<ScavengerSummary> getSummaryItemsForDid(Long did)
	{
		// A null id gets a new empty list without any currency check; any other id must be the
		// open backup or this throws.
		if (did == null) return new ArrayList<ScavengerSummary>();
		verifySelectedBackup(did);
		return currentSummaries;
	}
	
	/**
	 * Generates a generic summary that contains an image + a link to a filetree
	 */
	private Map<String, Object> fileTreeSummary(String rootDomain, String rootPath, String title, String imgName, ArrayList<MBDB.Record> mbdb, File backupFolder)
	{
		// Returns null when the record for this domain and path is not found, otherwise a map with
		// name, icon and rootNode keys.
		MBDB.Record r = MBDB.findRecord(rootDomain, rootPath, mbdb);
		if (r == null) return null;
		return makeSummary(title, imgName, r);
	}
	
	private void addEnabled(ScavengerSummary s, ArrayList<ScavengerSummary> summaries)
	{
		// Only summaries reporting enabled are kept, and the order of calls in generateSummaries
		// is the order of the resulting list.
		if (s.isEnabled()) summaries.add(s);
	}
	
	/**
	 * Every summary is built over the same record list and folder. The anonymous subclasses only
	 * override getImageName to choose the icon.
	 */
	public ArrayList<ScavengerSummary> generateSummaries(ArrayList<MBDB.Record> mbdb, File backupFolder)
	{
		ArrayList<ScavengerSummary> summaries = new ArrayList<ScavengerSummary>();
		
		addEnabled(new NicePhotoGallery(mbdb, backupFolder, new NicePhotoGallery.CameraRollFilter(), "Camera Roll Gallery")
		{
			public String getImageName(){ return "camera.png";}
		}, summaries);
		
		addEnabled(new NicePhotoGallery(mbdb, backupFolder,
				new NicePhotoGallery.GenericFilter("MediaDomain", "Media/PhotoStreamsData"),
				"My Photo Stream"), summaries);

		addEnabled(new NicePhotoGallery(mbdb, backupFolder,
				new NicePhotoGallery.GenericFilter("CameraRollDomain", "Media/PhotoData/Metadata/DCIM"),
				"Miscellaneous Duplicate Photos"), summaries);
		addEnabled(new NicePhotoGallery(mbdb, backupFolder,
				new NicePhotoGallery.GenericFilter("CameraRollDomain", "Media/PhotoData/Mutations"),
				"Edited Photo Copies"), summaries);
		addEnabled(new NicePhotoGallery(mbdb, backupFolder,
				new NicePhotoGallery.GenericFilter("CameraRollDomain", "Media/PhotoData/Metadata/PhotoData"),
				"Thumbnails for Synced Videos"), summaries);

		addEnabled(new NicePhotoGallery(mbdb, backupFolder,
				new NicePhotoGallery.SMSAttachmentFilter(),
				"Text Message Attachments"){
					public String getImageName(){ return "messages.png";}
			
		}, summaries);
		// The "all media" filter can yield several galleries, and each one is checked for enabled
		// on its own.
		ArrayList<NicePhotoGallery> allPhotos = NicePhotoGallery.getMultiGallery(mbdb, backupFolder,
				new NicePhotoGallery.AllMediaFilter(),
				"All Photos / Videos in Backup");
		for (NicePhotoGallery npg : allPhotos)
			addEnabled(npg, summaries);
		
		addEnabled(new AddressBookData(mbdb, backupFolder), summaries);
		addEnabled(new MailRecentsSummary(mbdb, backupFolder), summaries);
		addEnabled(new NotesSummary(mbdb, backupFolder), summaries);
		addEnabled(new CallHistorySummary(mbdb, backupFolder), summaries);
		// The voice memo summary also receives this filter object.
		addEnabled(new VoiceMemoData(mbdb, backupFolder, this), summaries);

		addEnabled(new SafariData.SafariBrowsingSummary2(mbdb, backupFolder), summaries);
		addEnabled(new SafariData.SafariSearchSummary(mbdb, backupFolder), summaries);
		addEnabled(new SafariData.SafariBookmarksSummary(mbdb, backupFolder), summaries);
		addEnabled(new SafariData.SafariBrowsingSummary(mbdb, backupFolder), summaries);

		addEnabled(new SnapchatSummary(mbdb, backupFolder), summaries);
		// A second Snapchat summary, built with the extra argument 1.
		addEnabled(new SnapchatSummary(mbdb, backupFolder, 1), summaries);
		addEnabled(new NicePhotoGallery(mbdb, backupFolder,
				new NicePhotoGallery.GenericFilter("AppDomain-com.toyopagroup.picaboo", ""),
				"Snapchat Media"){ public String getImageName(){ return "snapchat.png";}}
		, summaries);
		
		addEnabled(new NicePhotoGallery(mbdb, backupFolder,
				new NicePhotoGallery.GenericFilter("AppDomain-com.yahoo.flickr", ""),
				"Cached Flickr Photos"){public String getImageName(){ return "flickr.png";}}, summaries);
		
		addEnabled(new NicePhotoGallery(mbdb, backupFolder,
				new NicePhotoGallery.AppGroupFilter("com.vaporchat.app"),
				"Fade Messenger"){public String getImageName(){ return "fade.png";}}, summaries);
		addEnabled(new NicePhotoGallery(mbdb, backupFolder,
				new NicePhotoGallery.AppGroupFilter("com.juxtalabs.jott"),
				"Jott Messenger"){public String getImageName(){ return "jott.png";}}, summaries);
		addEnabled(new NicePhotoGallery(mbdb, backupFolder,
				new NicePhotoGallery.WhatsAppFilter(),
				"WhatsApp Messenger"){public String getImageName(){ return "wa_icon32.png";}}, summaries);
		addEnabled(new NicePhotoGallery(mbdb, backupFolder,
				new NicePhotoGallery.AppGroupFilter("com.viber"),
				"Viber Chat"){public String getImageName(){ return "messages.png";}}, summaries);
		
		// A null root record marks the tree over the whole backup, while the next one is rooted at
		// the CameraRollDomain "Media" record.
		addEnabled(new ScavengerFileTreeSummary(null, "All Files", "appdata.png"), summaries);
		addEnabled(new ScavengerFileTreeSummary(MBDB.findRecord("CameraRollDomain", "Media", mbdb), "Photo App Files", "appdata.png"), summaries);
		
		addEnabled(new IMEISummary(mbdb, backupFolder), summaries);
		return summaries;
	}
	
	/**
	 * Throw a runtime exception if the given backup is not current.
	 */
	public void verifySelectedBackup(Long did)
	{
		// Throws when no backup is open or when the given id is not the current one.
		if ((currentDID == null) || (currentDID != did))
		{
			throw new RuntimeException("Trying to access non-current backup?");
		}
		return;
	}

	public String getBackupPath(Long did)
	{
		// Returns null for an unknown id, but throws for a known id that has no stored path.
		Map deviceInfo = didToInfoMap.get(did);
		if (deviceInfo == null) return null;
		String backupPath = (String) deviceInfo.get("BACKUP_PATH");
		if (backupPath == null) throw new RuntimeException("Backup with no location");
		return backupPath;
	}
	
	public boolean isEncrypted(Long did)
	{
		// Reads the keybag without prompting for a password and reports the pair's flag.
		return parseKeybag(did, false).right;
	}
	
	/**
	 * Results are cached per device under "keypair", so the keybag is read from disk only until a
	 * result has been stored.
	 */
	public ImmutablePair<Keybag, Boolean> parseKeybag(Long did, boolean askPassword)
	{
		Map deviceInfo = didToInfoMap.get(did);
		if (deviceInfo == null) {
			System.out.println("device info is null");
			return null;
		}
		ImmutablePair<Keybag, Boolean> keybagPair = (ImmutablePair<Keybag, Boolean>) deviceInfo.get("keypair");
		if (keybagPair != null) {
			System.out.println("device info had keypair");
			return keybagPair;
		}
		String backupPath = (String) deviceInfo.get("BACKUP_PATH");
		if (backupPath == null) {
			System.out.println("device info had no location");
			throw new RuntimeException("Backup with no location");
		}
		
		System.out.println("reading keybag");
		// The last argument is the negation of askPassword, so isEncrypted passes true here and
		// getThumbnailImage passes false.
		keybagPair = EncryptionReader.getKeybag(new File(backupPath), "Please enter your password for " + deviceInfo.get("name") + " " + deviceInfo.get("version"),
				"Press cancel if you do not know the password.", !askPassword);
		// An encrypted result is cached only when a keybag was obtained, so a cancelled or failed
		// password prompt is asked again on the next call. Unencrypted results are always cached.
		if (keybagPair.right) {
			if (keybagPair.left != null) { //encrypted without errors
				deviceInfo.put("keypair", keybagPair);
			}
		} else {
			deviceInfo.put("keypair", keybagPair);
		}
		return keybagPair;
	}
	/* utility methods */
	private static Map<String, Object> makeSummary(String name, String iconLoc, String codeName)
	{
		// Summary map whose root is a string code name; the TreeMap keeps its keys sorted.
		Map<String, Object> retVal = new TreeMap<String, Object>();
		retVal.put("name", name);
		retVal.put("icon", iconLoc);
		retVal.put("root", codeName);
		return retVal;
	}

	private static Map<String, Object> makeSummary(String name, String iconLoc, MBDB.Record rootNode)
	{
		// Same shape as the other overload, but the root is an MBDB record stored under
		// "rootNode".
		Map<String, Object> retVal = new TreeMap<String, Object>();
		retVal.put("name", name);
		retVal.put("icon", iconLoc);
		retVal.put("rootNode", rootNode);
		return retVal;
	}

	public String getDeviceName(Long did)
	{
		if (did == null) return "No device id";
		if (didToInfoMap == null) return "No devices info";
		// Returns null when the info map has no "name" entry.
		HashMap deviceInfo = (HashMap) didToInfoMap.get(did);
		if (deviceInfo == null) return "No device info";
		return (String) deviceInfo.get("name");
	}
	
	public File getRealFile(Long did, MBDB.Record r)
	{
		Map deviceInfo = didToInfoMap.get(did);
		if (deviceInfo == null) return null;
		if (r == null) return null;
		String backupPath = (String) deviceInfo.get("BACKUP_PATH");
		if (backupPath == null) return null;
		// The record's backupLocation is resolved as a child of the backup folder.
		File f = new File(backupPath, r.backupLocation());
		return f;
	}
	
	public ArrayList<Pair<MBDB.Record, String>> computeChildrenFor(MBDB.Record parent, Long did)
	{
		// Defaults to replacing the SMS and Voicemail folders with a single link entry.
		return computeChildrenFor(parent, did, false);
	}
	
	public ArrayList<Pair<MBDB.Record, String>> computeChildrenFor(MBDB.Record parent, Long did, boolean showSMSVM)
	{
		verifySelectedBackup(did);
		// Reads the shared field once into a local before the null check.
		ArrayList<MBDB.Record> currMBDB = currentMBDB;
		if (currMBDB == null) return null;
		
		return computeChildrenFor(parent, did, showSMSVM, currMBDB);
		
	}
	
	private ArrayList<Pair<MBDB.Record, String>> computeChildrenFor(MBDB.Record parent, Long did, boolean showSMSVM, ArrayList<MBDB.Record> currMBDB)
	{
		// A cached list is returned no matter what showSMSVM is. The root, with a null parent, is
		// never cached and is recomputed on each call.
		if ((parent != null) && (parent.dbb_children != null))
		{
			return parent.dbb_children;
		}
		
		if (parent != null)
		{ 
			System.out.println("COMPUTING FOR: " + parent.path);
		} else
		{
			System.out.println("computing for root");
		}
			
		/* stopgap measure to link SMS and VM */
		if (!showSMSVM && (parent != null)){
			ArrayList<Pair<MBDB.Record, String>> children = new ArrayList<Pair<MBDB.Record, String>>();
			boolean stickHere = false;
			if (parent.domain.equals("MediaDomain") && parent.path.equals("Library/SMS"))
			{
				children.add(new Pair(null, "Decipher TextMessage"));
				stickHere = true;
			} else if (parent.domain.equals("HomeDomain"))
			{
				if (parent.path.equals("Library/SMS"))
				{
					children.add(new Pair(null, "Decipher TextMessage"));
					stickHere = true;
				} else if (parent.path.equals("Library/Voicemail"))
				{
					children.add(new Pair(null, "Decipher VoiceMail"));
					stickHere = true;
				}
			}
			if (stickHere)
			{
				System.out.println("returning: " + children.get(0));
				return children;
			}
		}
		
		// At the root there is one entry per domain: records with a path get a synthesized
		// empty-path record. Name deduplication keeps only the first record seen for each domain.
		ArrayList<Pair<MBDB.Record, String>> children = new ArrayList<Pair<MBDB.Record, String>>();
		for (MBDB.Record r : currMBDB)
		{
			if (parent == null)
			{
				/* root case: one entry per domain */
				if ((r.path == null) || (r.path.length() == 0))
				{
					Pair<MBDB.Record, String> p = new Pair<MBDB.Record, String>(r, r.domain);
					addChildToSet(p, children);
				} else
				{
					addChildToSet(new Pair(new MBDB.Record(r.domain, ""), r.domain), children);
				}
			} else if ((r.path != null) && (r.path.length() != 0) && r.domain.equals(parent.domain) && !r.path.equals(parent.path))
			{
				/* first, check for direct children */
				String rParentPath = FilenameUtils.getFullPathNoEndSeparator(r.path);
				// Direct child example: with parent "Library", the record "Library/Prefs" has
				// parent path "Library" and is added with the name "Prefs".
				if (parent.path.equals(rParentPath))
				{
					/* parent of this is our parent - add as child */
					Pair<MBDB.Record, String> p = new Pair<MBDB.Record, String>(r, FilenameUtils.getName(r.path));
					System.out.println("adding direct: " + r.path + " as child to " + parent.path);
					addChildToSet(p, children);
				} else if (r.path.startsWith(parent.path))
				{
					/* see if we are a child, not direct */
					String aChild = rParentPath;
					String aParent = FilenameUtils.getFullPathNoEndSeparator(rParentPath);
					while ((aParent != null) && (aParent.length() > 0))
					{
						System.out.println(
								"aParent: " + aParent + " aChild: " + aChild + " parent.path: " + parent.path);
						if (aParent.equals(parent.path))
						{
							/* found our direct parent */
							String childName = FilenameUtils.getName(aChild);
							addChildToSet(new Pair(new MBDB.Record(r.domain, aChild), childName), children);
							break;
						} else
						{
							aChild = aParent;
							aParent = FilenameUtils.getFullPathNoEndSeparator(aChild);
						}
					}
				}
				
			}
		}
		// Sorted with Pair's own ordering, then cached on the parent so later calls skip the scan.
		Collections.sort(children);
		if (parent != null) parent.dbb_children = children;
		return children;
	}
	private static void addChildToSet(Pair<MBDB.Record, String> toAdd, ArrayList<Pair<MBDB.Record, String>> children){
		// Pairs with a null name are dropped, and a name already in the list is skipped, so the
		// first pair added for a name wins; the check is a linear scan per insert.
		String name = toAdd.getSecond();
		if (name == null) return;
		if (childSetContainsName(toAdd.getSecond(), children)) return;
		children.add(toAdd);

	}
	
	private static boolean childSetContainsName(String rightName, ArrayList<Pair<MBDB.Record, String>> children){
		for (int i = 0; i < children.size(); i++) {
			Pair<MBDB.Record, String> existing = children.get(i);
			// Stored names are never null because addChildToSet rejects null names before adding.
			if (existing.getSecond().equals(rightName)) return true;
		}
		return false;
	}
	/* single file methods */

	private enum FileKindHandler
	{
		PLIST, NORMAL
	}

	/**
	 * Splits a path into folder with trailing slash, base name and extension with its dot.
	 * "Media/DCIM/IMG_1.JPG" gives "Media/DCIM/", "IMG_1", ".JPG"; "Library/" gives "Library/",
	 * "", ""; "a.b.c" gives "", "a.b", ".c".
	 */
	private static String[] pathNameAndExtension(String path)
	{
		int lastSlashPos = path.lastIndexOf("/");
		String[] pieces = new String[3];
		if (lastSlashPos >= 0)
		{
			pieces[0] = path.substring(0, lastSlashPos + 1);
			if (lastSlashPos + 1 < path.length())
			{
				path = path.substring(lastSlashPos + 1);
			} else
			{
				path = "";
			}
		} else
		{
			pieces[0] = "";
		}

		int lastDotPos = path.lastIndexOf(".");
		if (lastDotPos < 0)
		{
			// no extension
			pieces[1] = path;
			pieces[2] = "";
		} else
		{
			pieces[1] = path.substring(0, lastDotPos);
			pieces[2] = path.substring(lastDotPos, path.length());
		}
		return pieces;
	}
	
	/**
	 * Copies one record to a temp file, decrypting when a keybag is given, rewrites binary plists
	 * as XML on non-Mac systems, and opens the copy. It returns -500 when the backing file is
	 * missing; any exception is rethrown as a RuntimeException.
	 */
	public int interpretFile(MBDB.Record r, Long did, Keybag keybag, Shell s)
	{
		try
		{
			verifySelectedBackup(did);
			File backupFile = getRealFile(did, r);
			if (!backupFile.exists()) return -500;

			// make temporary file
			String[] pieces = pathNameAndExtension(r.path);
			String extension = pieces[2];
			String tempPrefix = pieces[1];
			// File.createTempFile rejects prefixes shorter than three characters, so "a.db" gets
			// the prefix "atmp". piece 1 is never null, since pathNameAndExtension always fills
			// it.
			if ((tempPrefix == null) || (tempPrefix.length() < 3))
			{
				tempPrefix = tempPrefix + "tmp";
			}
			// Records ending in ".altPath" get a ".jpg" temp suffix instead.
			if (extension.equalsIgnoreCase(".altPath"))
			{
				extension = ".jpg";
			}
			
			File tmpFile = File.createTempFile(tempPrefix, extension);
			// The temp copy is removed only when the JVM exits, not after it has been opened.
			tmpFile.deleteOnExit();
			
			// read file to temp file
			InputStream inStream;
			if (keybag != null) inStream = EncryptionReader.openEncryptedFileForRead(backupFile, r, keybag);
			else inStream = FileUtils.openInputStream(backupFile);
			
			// The extension test here is case-sensitive, unlike the ".altPath" test. A matching
			// plist is parsed from the stream and written as UTF-8 XML; every other file is copied
			// byte for byte.
			if (!Util.isMac() && (extension != null) && extension.equals(".plist") && !Util.isXMLPropertyList(backupFile)) {
				// if plist, possibly binary plist that must be converted
				NSObject obj = PropertyListParser.parse(inStream);
				BufferedWriter bw = new BufferedWriter(new FileWriter(tmpFile.getAbsolutePath(), StandardCharsets.UTF_8));
				bw.write(obj.toXMLPropertyList());
				bw.flush();
				IOUtils.closeQuietly(bw);
			} else {
				FileOutputStream fos = FileUtils.openOutputStream(tmpFile);
				PDB.copyFileStreams(inStream, fos);
				IOUtils.closeQuietly(fos);
			}
			IOUtils.closeQuietly(inStream);
			
			int result = Util.openFile(tmpFile.getAbsolutePath());
			return result;
		} catch (Exception ioe)
		{
			throw new RuntimeException(ioe);
		}
	}


	/**
	 * A backupFilePath starting with "http" is treated as a link. Decipher link names try the
	 * matching local application first and fall back to opening the URL, and this branch always
	 * returns 0.
	 */
	public static int interpretFile(String deviceFilePath, String backupFilePath, Shell s)
	{
		try {
			if ((backupFilePath != null) && backupFilePath.startsWith("http"))
			{
				boolean opened = false;
				if (deviceFilePath.contains("Decipher VoiceMail"))
				{
					opened = (Util.openFile("/Applications/Decipher VoiceMail.app")==0);
				} else if (deviceFilePath.contains("Decipher TextMessage"))
				{
					opened = (Util.openFile("/Applications/Decipher TextMessage.app")==0);	
				}
				if (!opened)
				{
					//use default browser
					Util.openFile(backupFilePath);
				}
				return 0;
			}
			File backupFile = new File(backupFilePath);
			if (!backupFile.exists()) return -500;

			// make temporary file
			String[] pieces = pathNameAndExtension(deviceFilePath);
			String extension = pieces[2];
			String tempPrefix = pieces[1];
			if ((tempPrefix == null) || (tempPrefix.length() < 3))
			{
				tempPrefix = tempPrefix + "tmp";
			}
			// Unlike the record overload, there is no ".altPath" remap and no decryption; plists
			// are parsed straight from the backup file.
			File tmpFile = File.createTempFile(tempPrefix, extension);
			tmpFile.deleteOnExit();
			
			if (!Util.isMac() && (extension != null) && extension.equals(".plist") && !Util.isXMLPropertyList(backupFile)) {
				// if plist, possibly binary plist that must be converted
				NSObject obj = PropertyListParser.parse(backupFile);
				BufferedWriter bw = new BufferedWriter(new FileWriter(tmpFile.getAbsolutePath(), StandardCharsets.UTF_8));
				bw.write(obj.toXMLPropertyList());
				bw.flush();
				bw.close();
			} else {
				PDB.copyFile(backupFilePath, tmpFile.getAbsolutePath());
			}
			int result = Util.openFile(tmpFile.getAbsolutePath());
			return result;
		} catch (Exception ioe) {
			throw new RuntimeException(ioe);
		}
	}
	
	public MBDB.Record findRecordInBackup(Long did, String domain, String path)
	{
		verifySelectedBackup(did);
		return MBDB.findRecord(domain, path, currentMBDB);
	}
	
	/**
	 * Saves the given file to the new location on disk
	 * @param deviceRecord
	 * @param newLocation
	 * @return number of files saved (0 on failure, > 0 on success)
	 */
	public long saveFile(MBDB.Record deviceRecord, String newLocation, Long did, Keybag keybag)
	{
		// Returns a count: each directory counts 1 plus whatever its children save, so a folder
		// with two saved files returns 3, and a failed file adds 0.
		verifySelectedBackup(did);
		
		ArrayList<Pair<MBDB.Record, String>> children = computeChildrenFor(deviceRecord, did);
		if (children.size() > 0)
		{
			File dir = new File(newLocation);
			dir.mkdirs();
			long retVal = 1;
			for (Pair<MBDB.Record, String> child : children)
			{
				String childName = child.getSecond();
				MBDB.Record childRecord = child.getFirst();
				// Link entries carry a null record and are skipped, so they save nothing and count
				// nothing.
				if (childRecord == null) continue; // the Decipher TextMessage/VoiceMail links, not files
				String newChildLocation = newLocation + File.separator + childName;
				long newSave = saveFile(childRecord, newChildLocation, did, keybag);
				retVal += newSave;
			}
			return retVal;
		} else
		{
			try {
				// For a null record getRealFile returns null, and the resulting exception is
				// caught below, so the call returns 0.
				File bfile = getRealFile(did, deviceRecord);
				if (!bfile.exists()) return 0;
				if (keybag == null)
				{
					// simple file copy
					PDB.copyFile(bfile, new File(newLocation));
				} else if (deviceRecord != null)
				{
					// Without a per-file key the stored bytes are copied unchanged.
					byte[] dkey = deviceRecord.getDecryptionKey(keybag);
					if (dkey == null)
					{
						//couldnt get the decryption key - just copy
						PDB.copyFile(bfile, new File(newLocation));
					} else
					{
						System.out.println("Decrypting...");
						Keybag.AESDecrypt(dkey, bfile, new File(newLocation));
					}
				}
				return 1;
			} catch (Exception e)
			{
				System.out.println(e);
				e.printStackTrace();
				return 0;
			}
		}
	}

	/**
	 * Returns an image URL string: the error icon for a missing record or file, the video icon for
	 * videos, the default icon when thumbnailing fails, and otherwise a temp PNG. It may prompt
	 * for the backup password through parseKeybag.
	 */
	public String getThumbnailImage(Long did, String domain, String path)
	{
		System.out.println("get thumbnail image" + did + domain + path);
		verifySelectedBackup(did);
		MBDB.Record r = findRecordInBackup(did, domain, path);
		if (r == null) return Util.getHTMLResURL("/res/browser_html/error.png");
		File theFile = new File(getBackupPath(did), r.backupLocation());

		if ((theFile == null) || !theFile.exists())
		{
			return Util.getHTMLResURL("/res/browser_html/error.png");
		} else if (Util.isVideo(r.path))
		{
			return Util.getHTMLResURL("/res/browser_html/video.png");
		}
		ImmutablePair<Keybag, Boolean> keybag = parseKeybag(did, true);
		InputStream is = null;
		is = EncryptionReader.openEncryptedFileForRead(theFile, r, keybag.left);
		File f = null;
		try
		{
			// When no ImageIO reader matched, the same stream is handed to Thumbnails; otherwise
			// the pre-shrunk image is scaled into the 80 by 80 box.
			BufferedImage bi = getSmallerImage(is);
			f = File.createTempFile("thumb", ".png");
			f.deleteOnExit();
			if (bi == null)
			{
				Thumbnails.of(new InputStream[]{is}).size(THUMBNAIL_SIZE, THUMBNAIL_SIZE).toFile(f);
			} else
			{
				Thumbnails.of(new BufferedImage[]{bi}).size(THUMBNAIL_SIZE, THUMBNAIL_SIZE).toFile(f);
			}
			return Util.imgSrcUrl(f.getAbsolutePath());
		} catch (Exception e)
		{
			return Util.getHTMLResURL("/res/browser_html/default.png");
		} catch (OutOfMemoryError oom)
		{
			System.out.println("****OOOM on image " + r);
			if (f != null && f.exists())
				f.delete();
			return Util.getHTMLResURL("/res/browser_html/default.png");
		} finally
		{
			// The stream is closed on every path, including the success path.
			IOUtils.closeQuietly(is);
		}
	}
	
	/**
	 * Prefers an embedded thumbnail and otherwise decodes the first image subsampled. Returns null
	 * when no reader handles the data.
	 */
	public static BufferedImage getSmallerImage(InputStream is) throws IOException
	{
		ImageInputStream iis = ImageIO.createImageInputStream(is);
		Iterator iter = ImageIO.getImageReaders(iis);
		if (!iter.hasNext())
		{
			return null;
		}
	 
		ImageReader reader = (ImageReader)iter.next();
		if (reader == null){
			System.out.println("no suitable reader");
			return null;
		}
	 
		ImageReadParam params = reader.getDefaultReadParam();
		// Seeks forward only and ignores metadata, which keeps decoding to a single forward pass.
		reader.setInput(iis, true, true);
		
		try {
			// Any failure while probing for thumbnails is swallowed, so the code falls back to the
			// full decode below.
			if (reader.hasThumbnails(0)){
				System.out.println("Had thumb already");
				return reader.readThumbnail(0, 0);
			}
		}
		catch (Exception x){
			// could not read thumbnail - carry on
		}
		int width = reader.getWidth(0);
		int height = reader.getHeight(0);
	 
		// subsample the source so the decoded image is close to thumbnail size
		int wratio = 1;
		int hratio = 1;
		if (width > THUMBNAIL_SIZE)
		{
			// Integer division keeps each decoded side at least 80 pixels: a 4000 by 3000 image
			// gives ratios 50 and 37 and decodes to 80 by 82. Sides of 80 pixels or less keep
			// ratio 1.
			wratio = width / THUMBNAIL_SIZE;
		}
		if (height > THUMBNAIL_SIZE)
		{
			hratio = height / THUMBNAIL_SIZE;
		}
	 
		params.setSourceSubsampling(wratio, hratio, 0, 0);
		BufferedImage bi = reader.read(0, params);
		return bi;
	}

}
