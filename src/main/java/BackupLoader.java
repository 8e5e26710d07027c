/*
 * Finds device backup folders in the default sync location and in any folders listed under the
 * "cbLocations" preference, reads each backup's device details and file list, and passes every
 * file record to a BackupFileFilter that gathers the results. loadBackups walks the entries of
 * each folder and skips those whose tag file is newer than their Manifest.plist. For the rest,
 * loadBackup reads Info.plist through dialogDeviceInfo and checks for encryption through the
 * keybag. It then parses the file list from Manifest.mbdb, or, when that file is absent, from
 * Manifest.plist and the .mdinfo files, before calling the filter's sync and handleBackupLocation.
 * Progress and messages go to the LoadingDialog throughout, and the tag file is touched after a
 * backup completes so that later runs can skip it.
 */
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Holds one LoadingDialog for all output, so an instance is meant for one loading pass at a time;
 * the field haveReadBeforeBKDate is shared between haveReadBefore and its caller.
 */
public class BackupLoader {
    private final static boolean FORCE_READ_BACKUPS = false;
    private final static boolean CHECK_CORRUPTED_BACKUPS = false;
    /**
     * Assigned in the static block further down, which makes it true for every software kind
     * except SCAVENGER.
     */
    private final static boolean SKIP_ENCRYPTED_BACKUPS;


    private LoadingDialog myLoadDialog;

    private ResourceBundle res;

    public BackupLoader(LoadingDialog d) {
        myLoadDialog = d;

        res = Resources.getLocalizedStringsBundle();
    }

    /**
     * Writes a license or trial line, then scans the default backup folder followed by each custom
     * folder in preference order. The same filter object is threaded through every call and
     * returned.
     */
    public BackupFileFilter loadBackups(BackupFileFilter filter) throws PDBException {
        String liCode = Registration.getLicenseCode();
        // A null code and the literal "none" both count as a trial.
        if (liCode == null || liCode.equals("none")) {
            myLoadDialog.appendText(Util.getVersionString() + " Trial Version\n");
        } else {
            myLoadDialog.appendText(Util.getVersionString() + " License code: " + liCode + "\n");
        }

        String backupFolder = getBackupPath();
        filter = loadBackups(filter, backupFolder);

        // also the custom locations
        ArrayList<String> customPaths = (ArrayList<String>)Preferences.getPreferenceItem("cbLocations", new ArrayList<String>());
        for (String p : customPaths) {
            filter = loadBackups(filter, p);
        }

        myLoadDialog.setStatusLabel("Finished Reading Backups.");

        return filter;
    }

    /**
     * Lists the direct children of backupFolder and calls loadBackup on each directory. Returns
     * the filter it was given, whether or not anything loaded.
     */
    public BackupFileFilter loadBackups(BackupFileFilter filter, String backupFolder) throws PDBException {
        // A null filter is rejected up front because loadBackup and the filter callbacks would
        // otherwise fail partway through a folder.
        if (filter == null) {
            throw new RuntimeException("BackupFileFilter is null! ");
        }

        myLoadDialog.appendText(res.getString("BACKUP_LOOKING") + " " + backupFolder + "\n");
        BackupFileFilter retVal = filter;

        File backupDirectory = new File(backupFolder);
        // listFiles returns null when the path is missing or not a directory, and that case is
        // reported the same way as an empty folder.
        File[] directories = backupDirectory.listFiles();
        if (directories == null || directories.length == 0) {
            myLoadDialog.appendText(res.getString("BACKUP_NONE_FOUND"));
            return retVal;
        }

        // Three progress steps are spent on each entry. Non-directories and skipped backups add 3
        // at once, and a full load adds 1 after device info, 1 after the file list and 1 at
        // completion. The extra 2 leave headroom at the end.
        myLoadDialog.setMaxProgress(directories.length + 2);
        boolean loadedAnything = false;

        // skip backups based on preference
        Boolean skipRead = Util.canSkipBackups() ? (Boolean) Preferences.getPreferenceItem("skipReadBackups", new Boolean(true)) : new Boolean(false);
        for (int backupNum = 0; backupNum < directories.length; backupNum++) {
            if (!directories[backupNum].isDirectory()) {
                myLoadDialog.appendProgress(3);
                continue;
            }

            // haveReadBefore must run before the date check below, because it sets
            // haveReadBeforeBKDate as a side effect.
            if (skipRead && haveReadBefore(directories[backupNum])) {
                String dateAppend = "";
                if (haveReadBeforeBKDate > 0) {
                    dateAppend = res.getString("LOADING_DATE_PREFIX") + " " + new Date(haveReadBeforeBKDate) + "\n";
                }
                myLoadDialog.appendText("The backup \"" + directories[backupNum].getName() + "\" has been read-in before, skipping.\n" + dateAppend);
                myLoadDialog.appendProgress(3);
                // A skipped backup still counts as loaded, so the "none valid" message is not
                // shown for a folder whose backups were all read before.
                loadedAnything = true;
                continue;
            }

            // Any exception inside loadBackup comes back as a RuntimeException and stops this
            // loop, so later directories in this folder and later custom folders are not visited.
            boolean newLoad = loadBackup(directories[backupNum], filter);

            loadedAnything = loadedAnything || newLoad;
        }

        if (!loadedAnything) {
            myLoadDialog.appendText(res.getString("BACKUP_NONE_VALID"));
        }

        return retVal;
    }

    /**
     * Set by haveReadBefore to the Manifest.plist modification time, or 0 when that file is
     * absent; loadBackups reads it right after the call to print the backup date.
     */
    long haveReadBeforeBKDate = 0;

    static {
        SKIP_ENCRYPTED_BACKUPS = Kind.softwareKind != Kind.SoftwareKind.SCAVENGER;
    }

    /**
     * Treats a backup as already read when the tag file's modification time is later than
     * Manifest.plist's. Example: manifest 1000, tag 2000 gives true; once a new backup rewrites
     * the manifest at 3000, the result is false again.
     */
    private boolean haveReadBefore(File backupDir) {
        // Per-device trials never skip, so each run reads and prompts again.
        if (Registration.isPerDeviceTrial()) { return false; }
        try {
            haveReadBeforeBKDate = 0;
            File infoFile = new File(backupDir + File.separator + "Manifest.plist");
            File decipherTag = new File(backupDir + File.separator + Util.getBackupTag());

            // The defaults make a missing manifest (Long.MAX_VALUE) or a missing tag (0) both
            // yield false, so only folders with both files can be skipped.
            long infoModified = Long.MAX_VALUE;
            long tagModified = 0;

            if (infoFile.exists()) {
                infoModified = infoFile.lastModified();
                haveReadBeforeBKDate = infoModified;
            }
            if (decipherTag.exists()) {
                tagModified = decipherTag.lastModified();
            }

            return infoModified < tagModified;
        } catch (Exception e) { }
        return false;
    }

    /**
     * Bumps the tag's modification time to now, creating the tag if needed, so that haveReadBefore
     * returns true until Manifest.plist changes. Failures are ignored and only cost a re-read next
     * time.
     */
    private void updateReadBeforeTag(File backupDir) {
        try {
            File decipherTag = new File(backupDir + File.separator + Util.getBackupTag());
            if (decipherTag.exists()) {
                decipherTag.setLastModified(System.currentTimeMillis());
            } else {
                decipherTag.createNewFile();
            }
        } catch (Exception e) { }
    }



    /**
     * Returns true when the folder was handled in some way, even if no data was found, and false
     * when it is not a backup, is encrypted without usable keys, or has no readable manifest.
     * Other failures are rethrown after a message.
     */
    private boolean loadBackup(File backupDir, BackupFileFilter filter) {
        myLoadDialog.appendText(res.getString("BACKUP_LOCATION") + " " + backupDir);

        if (!isABackup(backupDir)) {
            myLoadDialog.appendText("This folder does not appear to be an iOS backup. Skipping");
            return false;
        }

        File MBDB = new File(backupDir + File.separator + "Manifest.mbdb");
        File MBDX = new File(backupDir + File.separator + "Manifest.mbdx");
        // The presence of Manifest.mbdb selects the record-based reader; without it the
        // Manifest.plist reader is used, and encrypted backups are then refused.
        boolean is45 = MBDB.exists();

        try {
            // load device information
            HashMap device_info = dialogDeviceInfo(backupDir + File.separator + "Info.plist", filter);
            myLoadDialog.appendProgress(1);

            String version = null;
            // dialogDeviceInfo always returns a map, and "version" falls back to "Unknown
            // Version".
            if (device_info != null)
                version = (String)device_info.get("version");

            // Stays -1 when the file list is not parsed, and that value is still passed to
            // handleBackupLocation.
            long did = -1;

            // parse the file records of the backup only if the filter asks for it
            if (filter.parseBackupMBDB()) {
                // read keybag
                ImmutablePair<Keybag, Boolean> keybagPair = EncryptionReader.getKeybag(backupDir,
                        "Please enter your password for " + device_info.get("name") + " " + device_info.get("version"),
                        "Press cancel to skip processing this backup" + (Registration.isPerDeviceTrial() ? "\nYou will not be prompted for already-read backups after registering!" : ""),
                        !filter.handleEncryptedBackups() || !is45);
                // The last argument given to getKeybag above is true under the same conditions
                // that make an encrypted backup be refused here. The pair's right side says
                // whether the backup is encrypted; its left side is the keybag, which is null when
                // none was obtained, for example after the user cancels.
                boolean isEncrypted = keybagPair.right;
                if (isEncrypted) {
                    if (!is45 || !filter.handleEncryptedBackups() || keybagPair.left == null) {
                        myLoadDialog.appendText(res.getString("BACKUP_IS_ENCRYPTED") + "\n");
                        myLoadDialog.appendProgress(2);

                        return false;
                    } else {
                        // The keybag and the encrypted flag are stored in device_info so that
                        // loadFileData45 and the filter's sync can read them.
                        device_info.put("keybag", keybagPair.left);
                        device_info.put("encrypted", new Boolean(isEncrypted));
                    }
                }

                HashMap retVal = null;
                if (is45) {
                    retVal = loadFileData45(backupDir, filter, device_info, isEncrypted);
                    if (retVal != null) {
                        device_info.put("shaToKeys", retVal.get("shaToKeys"));
                    }
                } else {

                    // no Manifest.mbdb: read the file list the iOS 3 way, through Manifest.plist
                    try {
                        File manifestFile = new File(backupDir + File.separator + "Manifest.plist");
                        NSDictionary manifest =  (NSDictionary)PropertyListParser.parse(manifestFile);
                        retVal = loadFileData3(backupDir, filter, manifest);
                    } catch (Exception e) {
                        // Manifest.plist missing or unreadable
                        myLoadDialog.appendText(res.getString("BACKUP_NO_MANIFEST"));
                        myLoadDialog.appendText("\n");
                        return false;
                    }
                }

                // Three software kinds stop here and count the backup as loaded, without a tag
                // update. Other kinds go on and pass the null map to handleFile and sync.
                if (retVal == null) {
                    myLoadDialog.appendText(res.getString("BACKUP_ERROR") + "\n");
                    switch (Kind.softwareKind) {
                        case SCAVENGER:
                        case TMATTACH:
                        case ADDRESSBOOK:
                            return true;
                        default:
                            break;
                    }
                }

                myLoadDialog.appendProgress(1);
                // Info.plist is handed to the filter as a file of its own with no domain or key
                // data, after all listed records.
                filter.handleFile(retVal, "Info.plist", backupDir + File.separator + "Info.plist", null, null, null, null, null);

                // hand the collected data and device info to the filter
                device_info.put("BACKUP_PATH", backupDir.getAbsolutePath());
                // A negative id from sync means nothing usable was found; the method returns
                // early, so neither handleBackupLocation nor the tag update runs.
                did = filter.sync(retVal, device_info);
                if (did < 0) {
                    myLoadDialog.appendText(res.getString("LOADING_NO_SMS")+ "\n");
                    myLoadDialog.appendProgress(1);
                    return true;
                }
            } else {
                // don't load anything from mbdb
                ImmutablePair<Keybag, Boolean> keybagPair = EncryptionReader.getKeybag(backupDir, null, null, true);
                // When the file list is not wanted, the keybag is only probed with no prompt text,
                // to record whether the backup is encrypted.
                device_info.put("encrypted", keybagPair.right);
            }


            filter.handleBackupLocation(did, backupDir.getAbsolutePath(), device_info);

            // mark it as read if possible
            myLoadDialog.appendProgress(1);
            myLoadDialog.appendText(res.getString("BACKUP_COMPLETE")+ "\n");
            // The tag is only touched on this full-success path, so a backup that stopped early is
            // read again next time.
            updateReadBeforeTag(backupDir);

            return true;
        } catch (Exception e) {
            // The cause is wrapped unchecked, which aborts the whole loadBackups run.
            myLoadDialog.appendText(res.getString("BACKUP_ERROR"));
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks Manifest.mbdb record by record and hands each file to the filter. The "shaToKeys" map
     * inside the result is filled by the filter and later copied into device_info by loadBackup.
     * On a parse error it returns what was gathered so far rather than null.
     */
    private HashMap loadFileData45(File backupDir, BackupFileFilter filter, HashMap device_info, boolean encrypted) {
        HashMap retVal = new HashMap();
        HashMap shaToKeys = new HashMap();
        retVal.put("shaToKeys", shaToKeys);

        try {
            // read Manifest.mbdb to get the file records of the backup
            String fdPath = backupDir.getAbsolutePath() + File.separator + "Manifest.mbdb";
            // A missing file throws here and takes the catch path, which returns the empty map;
            // only an empty file gives null.
            byte[] dat = getBytes(fdPath);
            if (dat.length == 0) {
                myLoadDialog.appendText(res.getString("BACKUP_4_ERROR"));
                return null;
            }
            // Records start at byte 6 of the file; the bytes before that are not read.
            int dbOffset = 6;

            // One digest object is reused; digest() resets it, so each record's hash covers only
            // its own "domain-path" text.
            MessageDigest md = MessageDigest.getInstance("SHA-1");

            Keybag maybeKeybag = (Keybag)device_info.get("keybag");

            // while there are more records ...
            while (dbOffset < dat.length) {
                // read record at dbOffset; the offset of the next record comes back via the map
                HashMap record = readDBRecord(dat, dbOffset);
                // A null record means the fixed part of the next record would run past the end of
                // the data, so reading stops there with the records gathered so far.
                if (record == null) {
                    return retVal;
                }
                // readDBRecord returns the start of the next record, and the loop ends once that
                // offset reaches the array length.
                dbOffset = (Integer)record.get("newIndex");

                String domain = (String)record.get("domain");
                String phonePath = (String)record.get("path");

                // backup files are named by the SHA-1 of "domain-path"
                String pathToHash = domain + "-" + phonePath;
                md.update(pathToHash.getBytes("utf-8"));
                // The digest is read as an unsigned number and padded to 40 hex digits, so a
                // leading zero byte is kept: a digest starting 0x0A gives "0a...".
                String hash = String.format("%040x", new BigInteger(1, md.digest()));
                String filePath = backupDir + File.separator + hash;
                if (domain == null || phonePath == null || filePath == null) {
                    continue;
                }

                // The "key" entry is the raw fifth length-prefixed field, and it is passed through
                // together with the flags byte and the keybag when present.
                byte[] maybeKey = (byte[])  record.get("key");

                Short maybeFlags = (Short) record.get("flags");

                filter.handleFile(retVal, phonePath, filePath, domain, maybeKey, maybeFlags, maybeKeybag, shaToKeys);
            }
            return retVal;
        } catch (Exception e) {

            myLoadDialog.appendText("Error reading iOS4 or iOS5 backup.");
            myLoadDialog.appendText("This likely means that the backup is corrupted.");
            myLoadDialog.appendText(Util.getProductName() + " will try to use the information that it was able to read, but creating a new backup from scratch is suggested.");
            myLoadDialog.appendText("Some photo and other attachments may be missing from message history.");

            // Returning the partial map instead of null lets the caller go on to sync with the
            // records read before the error.
            return retVal;
        }
    }


    /**
     * Parses one record starting at dbOffset. Each length-prefixed field advances the offset by 2
     * plus its length, so a field with length bytes 00 03 moves it by 5.
     */
    private HashMap readDBRecord(byte[] dat, int dbOffset) {
        String domain = lv(dat, dbOffset);
        // lv and lv2 both read the same field; the byte array is used only for its length.
        dbOffset += lv2(dat, dbOffset).length + 2;
        String path = lv(dat, dbOffset);
        dbOffset += lv2(dat, dbOffset).length + 2;
        String linkTarget = lv(dat, dbOffset);
        dbOffset += lv2(dat, dbOffset).length + 2;
        String dataHash = lv(dat, dbOffset);
        dbOffset += lv2(dat, dbOffset).length + 2;
        byte[] unknown1 = lv2(dat, dbOffset);
        dbOffset += unknown1.length + 2;

        // skip the fixed-size part of the record
        dbOffset += 38;
        // Past the end means the flags and count bytes would not exist; the caller treats null as
        // end of data.
        if (dbOffset >= dat.length) {
            return null;
        }

        byte flags = dat[dbOffset];
        dbOffset++;

        // The count is a signed byte, so a value above 127 is negative and the loop below reads no
        // properties.
        byte propCount = dat[dbOffset];
        dbOffset++;

        // Property name and value pairs are read only to step past them; their contents are
        // dropped.
        for (int i = 0; i < propCount; i++) {
            String name = lv(dat, dbOffset);
            dbOffset += lv2(dat, dbOffset).length + 2;
            String value = lv(dat, dbOffset);
            dbOffset += lv2(dat, dbOffset).length + 2;
        }

        HashMap goodStuff = new HashMap();
        if (domain != null) {
            goodStuff.put("domain", domain);
        }
        if (path != null) {
            goodStuff.put("path", path);
        }
        // lv2 never returns null, so "key" and "flags" are always present; the key may be an empty
        // array.
        if (unknown1 != null) {
            goodStuff.put("key", unknown1);
        }
        if (unknown1 != null) {
            goodStuff.put("flags", new Short((short)flags));
        }
        // The offset just past this record's properties, where the next record begins.
        goodStuff.put("newIndex", new Integer(dbOffset));

        return goodStuff;
    }



    /**
     * reads Manifest.mbdx and Manifest.mbdb (set of files actually included into
     * backup, along with some metadata) for iOS4 backups.
     */
    private HashMap loadFileData4(File backupDir, BackupFileFilter filter) {
        // Pairs each Manifest.mbdx entry with its Manifest.mbdb record and passes the domain and
        // path to the filter, but only for entries whose file exists in the backup folder.
        HashMap retVal = new HashMap();

        try {
            byte[] ndx = getBytes(backupDir.getAbsolutePath() + File.separator + "Manifest.mbdx");
            byte[] dat = getBytes(backupDir.getAbsolutePath() + File.separator + "Manifest.mbdb");
            // Empty index or data files give null, which the caller reports as a backup error.
            if (ndx.length == 0 || dat.length == 0) {
                myLoadDialog.appendText(res.getString("BACKUP_4_ERROR"));
                return null;
            }

            // Index entries start at byte 10 and data offsets are measured from byte 5; these
            // positions are used as given.
            int ndxOffset = 10;
            int datOffset = 5;

            // Each entry is 26 bytes: a 20-byte hash, a 4-byte offset and 2 more bytes that are
            // skipped. The condition checks that the entry's last byte, ndxOffset+25, lies inside
            // the array.
            while(ndxOffset+25 < ndx.length) {
                String sha = hexcpy(ndx, ndxOffset);
                ndxOffset += 20;

                byte[] bitses = new byte[4];
                System.arraycopy(ndx, ndxOffset, bitses, 0, 4);
                ByteBuffer bitsesBuff = ByteBuffer.wrap(bitses);
                // ByteBuffer reads big-endian, so bytes 00 00 01 00 give an offset of 256.
                int i = bitsesBuff.getInt();
                // 4 bytes of offset plus 2 skipped bytes.
                ndxOffset += 6;

                String fileName = backupDir + File.separator + sha;
                File file = new File(fileName);
                if (file.exists()) {
                    // we can stat this file; continue

                    int ptrOffset = datOffset + i + 1;

                    // The record begins one byte past datOffset plus the index offset, and it
                    // starts with the domain field followed by the path field.
                    String domain = lv(dat, ptrOffset);
                    ptrOffset += 2 + lv2(dat, ptrOffset).length;

                    String used = lv(dat, ptrOffset);

                    filter.handleFile(retVal, used, fileName, domain, null, null, null, null);
                }
            }

            return retVal;
        } catch (Exception e) {
            myLoadDialog.appendText("Error reading ios4 data in directory " + backupDir);
            System.err.println("Error reading ios4 data in directory " + backupDir + "\n" + e + ": " + e.getMessage());
            e.printStackTrace(System.err);

            // Any read or parse error drops the whole list and returns null after logging.
            return null;
        }
    }

    /**
     * Builds the file list from each ".mdinfo" file in the folder, whose Metadata entry is itself
     * a serialized plist holding Path and optionally Domain. The paired ".mddata" file is reported
     * as the local copy.
     */
    private static HashMap loadFileData3(File backupDir, BackupFileFilter filter, NSDictionary manifest) throws Exception {
        HashMap retVal = new HashMap();

        // Only direct children of the backup folder are scanned.
        File[] files = backupDir.listFiles();

        NSDictionary filesDict = null;
        // The manifest's Data entry is another embedded plist, and it is decoded only when the
        // filter wants domains.
        if (manifest != null && filter.handleFileWithDomain()) {
            NSData dataDict = (NSData)manifest.objectForKey("Data");
            if (dataDict != null) {
                NSDictionary data = (NSDictionary)PropertyListParser.parse(dataDict.bytes());
                if (data != null) {
                    NSDictionary apps = (NSDictionary)data.objectForKey("Applications");
                    filesDict = (NSDictionary)data.objectForKey("Files");
                }
            }
        }

        // Each file is wrapped in its own try, so one bad .mdinfo is logged and skipped without
        // ending the scan.
        for (int i = 0; i < files.length; i++) {
            try {
                File file = files[i];
                // The check is case-sensitive, so ".MDINFO" is not matched.
                String extension = getExtension(file);

                // check for .mdinfo
                if (!extension.equals(".mdinfo")) {
                    continue;
                }

                // read plist for file info
                NSDictionary info = (NSDictionary)PropertyListParser.parse(file);
                if (info == null) {
                    continue;
                }

                // get Metadata element from mdinfo
                NSData metadataNS = (NSData)info.objectForKey("Metadata");
                if (metadataNS == null) {
                    continue;
                }

                // get Path from Metadata element
                NSDictionary metadata = (NSDictionary)PropertyListParser.parse(metadataNS.bytes());

                NSString pathNS = (NSString)metadata.objectForKey("Path");
                if (pathNS == null) {
                    continue;
                }
                String path = pathNS.toString();

                // get Domain from Metadata element if it's present
                NSString domain = (NSString)metadata.objectForKey("Domain");

                // get the domain from the manifest if we're asked for it
                if (filter.handleFileWithDomain() && filesDict != null) {
                    // Manifest Files entries are keyed by the bare file name, so "abc.mdinfo" is
                    // looked up as "abc"; a match replaces the Domain read from the metadata, even
                    // with null.
                    String fileName = dropPathAndExtension(file);

                    NSDictionary nfo = (NSDictionary)filesDict.objectForKey(fileName);
                    if (nfo != null) {
                        domain = (NSString)nfo.objectForKey("Domain");
                    }
                }

                // pass the file to the filter
                filter.handleFile(retVal, path, changeExtension(file, "mddata"), domain == null ? null : domain.toString(), null, null, null, null);
            } catch (Exception e) {
                // Per-file errors go to stderr only; the dialog shows nothing.
                System.err.println(e);
                e.printStackTrace();
            }
        }

        // The map holds whatever the filter stored while handling the files.
        return retVal;
    }

    /**
     * Reads device details from Info.plist and fills gaps from Status.plist and Manifest.plist.
     * The result always has name, version, udid, datelong, type and number, plus displayName when
     * Info.plist has it. It also shows the device line in the dialog.
     */
    private HashMap dialogDeviceInfo(String infoPath, BackupFileFilter filter) throws Exception {
        File infoFile = new File(infoPath);
        String location = infoFile.getParent();
        NSDictionary info = null;
        try {
            // An unreadable Info.plist is replaced by an empty dictionary, so everything then
            // comes from the fallbacks or the defaults.
            info =  (NSDictionary)PropertyListParser.parse(infoFile);
            if (info == null) {
                info = new NSDictionary();
            }
        } catch (Exception e) {
            myLoadDialog.appendText(res.getString("BACKUP_NO_INFO"));
            info = new NSDictionary();
        }

        NSString name = (NSString)info.objectForKey("Device Name");
        NSString version = (NSString)info.objectForKey("Product Version");
        NSString udid = (NSString)info.objectForKey("Unique Identifier");
        NSString productType = (NSString)info.objectForKey("Product Type");
        NSString phoneNumber = (NSString)info.objectForKey("Phone Number");
        NSString displayName = (NSString)info.objectForKey("Display Name");

        // backup date: from Status.plist, else Manifest.plist, else the modified time of Info.plist
        boolean haveDate = false;
        // Stays 0 when no source gives a date, which then formats as the epoch date.
        long lastModified = 0;

        // status check first, if exists
        try {
            File status = new File(location, "Status.plist");
            NSDictionary sPlist = (NSDictionary)PropertyListParser.parse(status);
            NSDate backupDate = (NSDate)sPlist.objectForKey("Date");
            if (backupDate != null) {
                lastModified = backupDate.getDate().getTime();
                haveDate = true;
            }
        } catch (Throwable t) {
            // silent fail
        }

        // check manifest if Info doesn't have the data we need
        try {
            // Manifest.plist is opened only when a date or one of the four key fields is missing
            // or empty. The phone number and display name are never taken from it.
            if (udid == null || udid.toString().length() == 0 ||
                    !haveDate ||
                    productType == null || productType.toString().length() == 0 ||
                    name == null || name.toString().length() == 0 ||
                    version == null || version.toString().length() == 0 ) {

                File manifest = new File(location, "Manifest.plist");
                NSDictionary mPlist = (NSDictionary)PropertyListParser.parse(manifest);

                if (!haveDate) {
                    NSDate backupDate = (NSDate)mPlist.objectForKey("Date");
                    if (backupDate != null) {
                         lastModified = backupDate.getDate().getTime();
                        haveDate = true;
                    }
                }

                NSDictionary lockdown = (NSDictionary)mPlist.objectForKey("Lockdown");
                if (lockdown != null) {
                    // Lockdown values fill only fields still missing, so values from Info.plist
                    // take priority.
                    if (udid == null || udid.toString().length() == 0)
                        udid = (NSString)lockdown.objectForKey("UniqueDeviceID");
                    if (productType == null || productType.toString().length() == 0)
                        productType = (NSString)lockdown.objectForKey("ProductType");
                    if (name == null || name.toString().length() == 0)
                        name = (NSString)lockdown.objectForKey("DeviceName");
                    if (version == null || version.toString().length() == 0)
                        version = (NSString)lockdown.objectForKey("ProductVersion");
                }
            }

        } catch (Throwable t) {
            // silent
        }

        // The file's modification time is the last resort, used only when neither plist had a
        // Date.
        if (!haveDate)
            if (infoFile.exists())
                lastModified = infoFile.lastModified();
            else
                lastModified = 0;

        // Defaults make every value below non-null, so the toString calls cannot fail.
        if (phoneNumber == null) { phoneNumber = new NSString(""); }
        if (name == null) { name = new NSString("Unknown Device"); }
        if (version == null) { version = new NSString("Unknown Version"); }
        if (udid == null) { udid = new NSString("unknown"); }
        if (productType == null) { productType = new NSString("unknown"); }

        // Formatted with the default locale's date style.
        String dateString = DateFormat.getDateInstance().format(new Date(lastModified));
        String infoString = name + ": " + dateString + " (" + version + ")";
        myLoadDialog.appendText(res.getString("BACKUP_LOADING") + " " + infoString + "...");
        myLoadDialog.setDeviceLabel(res.getString("LOADING_LOADING") + " " + infoString);

        HashMap deviceInfo = new HashMap();
        deviceInfo.put("name", name.toString());
        deviceInfo.put("version", version.toString());
        // Upper-cased so that the same device gives the same id whatever the case in the source
        // plist.
        deviceInfo.put("udid", udid.toString().toUpperCase());
        // Milliseconds since the epoch, stored under "datelong".
        deviceInfo.put("datelong", new Long(lastModified));
        deviceInfo.put("type", productType.toString());
        deviceInfo.put("number", phoneNumber.toString());
        if (displayName != null) {
            deviceInfo.put("displayName", displayName.toString());
        }

        return deviceInfo;
    }

    /**
     * Gets the backup path for iTunes installations, depending on the OS
     */
    public static String getBackupPath() {
        // Any os.name containing "Mac" or "mac" uses the home-folder layout; every other system
        // uses the application-data layout.
        String os = System.getProperty("os.name");
        if (os.contains("Mac") || os.contains("mac")) {
            return getMacBackupPath();
        } else {
            return getWinBackupPath();
        }
    }


    /**
     * Builds the per-user path home/Library/Application Support/MobileSync/Backup.
     */
    private static String getMacBackupPath() {
        return System.getProperty("user.home") +
                File.separator + "Library" +
                File.separator + "Application Support" +
                File.separator + "MobileSync" +
                File.separator + "Backup";
    }

    /**
     * Builds the path home/Library/DecipherMedia.
     */
    private static String getMac16InfoPath() {
        return System.getProperty("user.home") +
                File.separator + "Library" +
                File.separator + "DecipherMedia";
    }


    /**
     * Roots the sync backup folder at PDB.getAppDir().
     */
    private static String getWinBackupPath() {
        return PDB.getAppDir() +
                File.separator + "Apple Computer" + File.separator + "MobileSync" + File.separator + "Backup";
    }

    /**
     * Returns the extension with its dot, or "" when there is none: "/b/abc.mdinfo" gives
     * ".mdinfo" and "/b/abc" gives "".
     */
    public static String getExtension(File f) {
        String name;
        try {
            // The canonical path resolves links and relative parts; if that fails, the plain path
            // is used.
            name = f.getCanonicalPath();
        } catch (IOException e) {
            name = f.getPath();
        }

        // Only the part after the last dot of the file name counts, so "a.tar.gz" yields "gz".
        String retVal = FilenameUtils.getExtension(name);

        if (retVal != null && retVal.length() > 0) {
            return "." + retVal;
        } else {
            return "";
        }
    }

    /**
     * Keeps only the last path element without its extension: "/b/abc.mdinfo" gives "abc".
     */
    public static String dropPathAndExtension(File f) {
        String name = f.getName();
        return FilenameUtils.removeExtension(name);
    }

    /**
     * Works on the canonical path, so the result is absolute.
     */
    private static String changeExtension(File f, String newExtension) throws IOException {
        String name = f.getCanonicalPath();
        return changeExtension(name, newExtension);
    }
    
    /**
     * Replaces the last extension, or appends one when there is none: ("/b/abc.mdinfo", "mddata")
     * gives "/b/abc.mddata".
     */
    public static String changeExtension(String name, String newExtension) {
        String without = FilenameUtils.removeExtension(name);
        return without + "." + newExtension;
    }

    /**
     * Reads a whole file into a new array sized from File.length. A missing file throws from the
     * stream constructor, and the stream is closed on every path out.
     */
    public static byte[] getBytes(String pathname) throws IOException {
        File f = new File(pathname);

        FileInputStream fis = new FileInputStream(f);
        try {
            long fileLength = f.length();

            // Java arrays are indexed by int, so longer files cannot be held.
            if (fileLength > Integer.MAX_VALUE) {
                throw new IOException("File " + pathname + " is too large to store into an array.");
            }

            byte[] retVal = new byte[(int)fileLength];

            // read might not read the full length requested
            int offset = 0;
            // read may return fewer bytes than asked; the loop keeps going until the array is full
            // or no more data comes. If the file shrinks meanwhile, the unread tail stays zero.
            while(offset < retVal.length) {
                int amountRead = fis.read(retVal, offset, retVal.length - offset);
                if (amountRead <= 0) {
                    break;
                }
                offset += amountRead;
            }
            return retVal;
        } finally {
            fis.close();
        }
    }

    /**
     * Turns the 20 bytes at offset into 40 lowercase hex characters, high nibble first: byte 0xA3
     * gives "a3".
     */
    private static String hexcpy(byte[] dat, int offset) {
        char[] arr = new char[40];
        for (int i = 0; i < 20; i++) {
            byte b = dat[i + offset];
            // The mask drops the sign bits that the shift brings in for negative bytes, leaving 0
            // to 15.
            arr[(i * 2)] = toHex((b >> 4) & 0x000F);
            arr[(i * 2)+1] = toHex(b & 0x000F);
        }

        return new String(arr);
    }

    /**
     * Maps 0 to 15 to one lowercase hex digit: 11 gives 'b'.
     */
    private static char toHex(int i) {
        // 0-9  [0x30 - 0x39]
        // a-f  [0x61 - 0x66]
        if (i < 10) {
            return (char)('0' + i);
        }

        return (char)('a' + i - 10);
    }

    /**
     * Decodes the length-prefixed field at ptrOffset as UTF-8; it never returns null, and an empty
     * field gives "".
     */
    private static String lv(byte[] dat, int ptrOffset) {
        byte[] bytes = lv2(dat, ptrOffset);
        String s = new String(bytes, StandardCharsets.UTF_8);
        return s;
    }

    /**
     * Returns the bytes of the length-prefixed field at ptrOffset, excluding the two length bytes.
     * With length bytes 01 2C it copies 300 bytes.
     */
    private static byte[] lv2(byte[] dat, int ptrOffset) {
        // length-value pair: a two-byte big-endian length followed by that many bytes
        byte[] bitses = new byte[4];
        bitses[0] = 0;
        bitses[1] = 0;
        bitses[2] = dat[ptrOffset];
        ptrOffset++;
        bitses[3] = dat[ptrOffset];
        ptrOffset++;

        if ((bitses[2] == (byte)0xFF && bitses[3] == (byte)0xFF) ||
                (bitses[2] == (byte)0x00 && bitses[3] == (byte)0x00)) {
            // 0xFFFF and zero lengths are treated as empty
            return new byte[0];
        }

        ByteBuffer buff = ByteBuffer.wrap(bitses);
        // The two high bytes are zero, so the length reads as unsigned, from 1 to 65534.
        int sz = buff.getInt();

        // A length running past the end of dat throws ArrayIndexOutOfBoundsException, which the
        // callers' catch blocks handle.
        byte[] bytes = new byte[sz];
        for (int i = 0; i < sz; i++) {
            bytes[i] = dat[ptrOffset + i];
        }
        return bytes;
    }

    /**
     * A folder counts as a backup when any one of these four files exists in it.
     */
    private static boolean isABackup(File backupDir) {
        if (new File(backupDir, "Manifest.plist").exists())
            return true;
        if (new File(backupDir, "Status.plist").exists())
            return true;
        if (new File(backupDir, "Manifest.mbdb").exists())
            return true;
        if (new File(backupDir, "Info.plist").exists())
            return true;

        return false;
    }

}
