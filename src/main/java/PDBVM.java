/*
 * Keeps voicemail from phone backups in a local SQLite table named vm and reads it back as
 * messages. During the backup walk, handleFile decrypts voicemail.db and its -wal to temp files
 * right away. It records other matching files by base name, plus their key data, in the caller's
 * maps. sync then copies the voicemail rows, optionally syncs the decrypted address books, and
 * decrypts each numbered audio file into a unique path stored in that row's audio column. Deleting
 * is soft: mid -1 hides a row from _query until purgeDeleted or undeleteDeleted runs. Each queried
 * row goes through process to the callback as a VMMessage, which can turn its audio into MP3 on
 * demand with ffmpeg.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class PDBVM extends PDB
{
    private void open(String path) throws PDBException
    {
        // Columns: did is the device id from syncDevice and mid is the voicemail's ROWID on the
        // phone (0 for the greeting and for undeleted rows, -1 while soft-deleted). other is the
        // sender or title, date is in unix seconds, and audio is the local file path.
        openDB(path, "CREATE TABLE IF NOT EXISTS vm (uid INTEGER PRIMARY KEY, did INTEGER, mid INTEGER, other TEXT, date INTEGER, duration INTEGER, audio TEXT)");
    }
    private void close()
    {
        closeDB();
    }

    public PDBVM() throws PDBException
    {
        super(false);
        try
        {
            open(decipherAppDir+File.separator+"vm.sqlite");
        }
        catch (Exception e)
        {
            // Any failure in the first open is handled by moving every voicemail* file and
            // vm.sqlite out of the app dir into a folder on the user's Desktop, so that the second
            // open starts from an empty database.
            String backupFolder = 
                System.getProperty ("user.home") +
                File.separator + "Desktop" + File.separator +
                "DecipherVoiceBackup";
            File backupFolderFile = new File(backupFolder);
            if (!backupFolderFile.exists())
            {
                backupFolderFile.mkdirs();
            }

            FilenameFilter dvmFiles = new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String name)
                {
                    return name.startsWith("voicemail") || name.equals("vm.sqlite");
                }
            };

            // Some sort of error opening the database
            File[] toMove = decipherAppDirFile.listFiles(dvmFiles);
            for (File f : toMove)
            {
                String name = f.getName();
                String suffix = BackupLoader.getExtension(f);
                try
                {
                    // The plain move keeps the name. When it fails, the file goes under a fresh
                    // unique name that createTempFile makes in the same folder, using the old name
                    // as prefix and its extension as suffix.
                    boolean success = f.renameTo(new File(backupFolder + File.separator + name));
                    if (!success)
                    {
                        f.renameTo(File.createTempFile(name, suffix, backupFolderFile));
                    }
                }
                catch (IOException ioe)
                {
                    throw new RuntimeException("While moving old files: " + ioe);
                }
            }
            
            // Try again
            open(decipherAppDir+File.separator+"vm.sqlite");
            // Set only once the reopen has succeeded; if the reopen throws, the PDBException
            // leaves the constructor.
            wasCorrupted = true;
        }
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        close();
    }
    
    /**
     * Checks only that the file is there, not that it can be opened.
     */
    public static boolean dbExists()
    {
        File f = new File(decipherAppDir+File.separator+"vm.sqlite");
        return f.exists();
    }
    
    @Override
    public boolean handleEncryptedBackups()
    {
        return true;
    }
    
    @Override
    public boolean parseBackupMBDB()
    {
        return true;
    }
    
    @Override
    public boolean handleFileWithDomain()
    {
        return false;
    }
    
    @Override
    public void handleFile(HashMap map, String key, String file, String domain,
         byte[] enc_key, Short flags, Keybag keybag, Map shaToDecryptMap)
    {
        // Only entries in HomeDomain, MediaDomain or with no domain are kept, and only voicemail
        // files or the two address book databases among them.
        if (domain == null || domain.equals("HomeDomain") || domain.equals("MediaDomain"))
        {
            if (key.startsWith("Library/Voicemail") ||
                key.contains("AddressBook.sqlitedb") ||
                key.contains("AddressBookImages.sqlitedb"))
            {
                if (key.endsWith("voicemail.db") || key.endsWith("voicemail.db-wal"))
                {
                    /* Decrypt the voicemail db into a temp file and process from there */
                    try
                    {
                        // Relies on voicemail.db being handled before its -wal, so the map already
                        // holds vm.db's temp path. If that is /tmp/voicemail12.db, the WAL is
                        // written to /tmp/voicemail12.db-wal, the name SQLite looks for.
                        boolean wal = key.endsWith("-wal"); // beside the temp copy, where its connection reads it
                        File newFile = wal ? new File(map.get("vm.db") + "-wal") : File.createTempFile("voicemail", ".db");
                        newFile.deleteOnExit();
                        String newFilePath = newFile.getAbsolutePath();
                        
                        MBDB.Record r = EncryptionReader.makeTempRecord(domain, key, enc_key, flags);
                        InputStream vmDBDecoder = EncryptionReader.openEncryptedFileForRead(new File(file), r, keybag);

                        OutputStream outStream = new FileOutputStream(newFile);
                        
                        copyFileStreams(vmDBDecoder, outStream);
                        
                        outStream.close();
                        vmDBDecoder.close();

                        file = newFilePath;
                        // The key is renamed so sync can find the decrypted copy under "vm.db".
                        // The decrypt data below is also filed under this new name.
                        key = wal ? "vm.db-wal" : "vm.db";
                        
                        map.put(key, newFilePath);
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                        LoadingDialog.appendText("Error reading the voicemails: " + ioe.getMessage() + "\n");
                    }
                }
                else
                {
                    // Other files are stored by base name, still encrypted, for sync to decrypt.
                    // For example, "Library/Voicemail/12.amr" becomes "12.amr", which sync reads
                    // as mid 12.
                    map.put(new File(key).getName(), file);
                }
                
                // Key data is recorded only for encrypted entries with a key longer than 4 bytes.
                // It is stored under the same base name that sync looks up when it decrypts.
                if (shaToDecryptMap != null && keybag != null && enc_key != null)
                {
                    if (enc_key.length > 4)
                    {
                        TreeMap decryptData = new TreeMap();
                        
                        if (enc_key != null)
                        {
                            decryptData.put("key", enc_key);
                        }

                        if (flags != null)
                        {
                            decryptData.put("flags", flags);
                        }

                        if (domain != null)
                        {
                            decryptData.put("domain", domain);
                        }

                        if (key != null)
                        {
                            decryptData.put("path", key);
                        }
                        
                        shaToDecryptMap.put(new File(key).getName(), decryptData);
                    }
                }
            }
        }
    }

    public void deleteThread(long did, String threadId) throws PDBException
    {
        // Soft delete: mid -1 keeps the rows but _query skips them because it requires mid>=0.
        exec("UPDATE vm SET mid=-1 WHERE did=? AND other=?", did, threadId);
    }
    public void purgeDeleted() throws PDBException
    {
        exec("DELETE FROM vm WHERE mid=-1");
    }
    public void undeleteDeleted() throws PDBException
    {
        // Restored rows get mid 0, not their old ROWID, so a later syncAudio keyed by mid no
        // longer matches them.
        exec("UPDATE vm SET mid=0 WHERE mid=-1");
    }

    @Override
    public void handleBackupLocation(long did, String backupPath, Map info)
    {
    }

    // copies the voicemails (dates in unix seconds) into vm, leaving out those an earlier sync brought in;
    // returns -1 when voicemail.db can't be read
    private long syncDB(String dbFile, String udid, String name, String type, String version, long dateLong) throws PDBException
    {
        // The device is registered first so its did can tag every copied row.
        long did = syncDevice(udid, name, type, version, null, dateLong);
        Connection vmdb = null;
        try
        {
            vmdb = SqliteJDBC.connectToDB(dbFile);
            // Uses the sender when present, otherwise the callback number, as the row's other.
            ResultSet rs = select(vmdb, "SELECT ROWID, coalesce(sender, callback_num), date, duration FROM voicemail ORDER BY ROWID");
            while (rs.next())
            {
                // A row is skipped if vm already has one with the same did, other and date. "other
                // IS ?3" lets null senders match each other, so re-syncing the same backup adds
                // nothing. mid keeps the phone's ROWID, which later links the row to its numbered
                // audio file.
                exec("INSERT INTO vm (did, mid, other, date, duration) SELECT ?1, ?2, ?3, ?4, ?5 WHERE NOT EXISTS (SELECT 1 FROM vm WHERE did=?1 AND other IS ?3 AND date=?4)",
                    did, rs.getLong(1), rs.getString(2), rs.getLong(3), rs.getLong(4));
            }
            rs.close();
            return did;
        }
        catch (SQLException e)
        {
            System.out.println("Error reading voicemail.db: " + e);
            // -1 tells sync to stop; sync returns it before writing did into info.
            return -1;
        }
        finally
        {
            try
            {
                // Close errors are ignored so they cannot hide the result already returned.
                if (vmdb != null) { vmdb.close(); }
            }
            catch (SQLException e) {}
        }
    }

    // the audio file of voicemail mid, unless that one has one already
    private int syncAudio(long did, long mid, String audioPath) throws PDBException
    {
        // Returns the number of rows changed. It is 0 when no row has this mid or the row already
        // has audio, so each voicemail's audio is claimed only once.
        return exec("UPDATE vm SET audio=? WHERE did=? AND mid=? AND audio IS NULL", audioPath, did, mid);
    }

    @Override
    public long sync(Map files, Map info) throws PDBException
    {
        // The database entries are removed so that the audio loop below only sees the remaining
        // files.
        String db_file = (String)files.remove("vm.db");
        String ab_file = (String)files.remove("AddressBook.sqlitedb");
        String abi_file = (String)files.remove("AddressBookImages.sqlitedb");

        // Without a voicemail database, nothing is synced and 0 is returned.
        if (db_file == null) { return 0; }

        // Absent for unencrypted backups. The empty map then makes every lookup below pass a null
        // key and flags to makeTempRecord.
        HashMap shaToKeys = (HashMap)files.get("shaToKeys");
		
		if (shaToKeys == null) {
			shaToKeys = new HashMap();
		}
		
		Keybag maybeKeybag = (Keybag)info.get("keybag");
		
        long did;

        // Both address book files are decrypted to temp copies, or neither is. An IOException in
        // either clears both paths so syncAB is skipped.
        if (ab_file != null && abi_file != null)
        {
            try
            {
                File ab_fileFile = new File(ab_file);
                
                Map keyInfo = (Map)shaToKeys.get("AddressBook.sqlitedb");
                if (keyInfo == null) {
                    keyInfo = new TreeMap();
                }
                    
                MBDB.Record r = EncryptionReader.makeTempRecord("HomeDomain","Library/AddressBook/AddressBook.sqlitedb",(byte[])keyInfo.get("key"),(Short)keyInfo.get("flags"));
                File tmp_ab = File.createTempFile("abdb",".db");
                tmp_ab.deleteOnExit();
                EncryptionReader.decryptFile(ab_fileFile,r,maybeKeybag,tmp_ab);
                ab_file = tmp_ab.getAbsolutePath();
                
                File abi_fileFile = new File(abi_file);
                keyInfo = (Map)shaToKeys.get("AddressBookImages.sqlitedb");
                if (keyInfo == null) {
                    keyInfo = new TreeMap();
                }
                r = EncryptionReader.makeTempRecord("HomeDomain","Library/AddressBook/AddressBookImages.sqlitedb",(byte[])keyInfo.get("key"),(Short)keyInfo.get("flags"));
                File tmp_abi = File.createTempFile("abi",".db");
                tmp_abi.deleteOnExit();
                EncryptionReader.decryptFile(abi_fileFile,r,maybeKeybag,tmp_abi);
                abi_file = tmp_abi.getAbsolutePath();
            }
            catch (IOException e)
            {
                ab_file = null;
                abi_file = null;
            }
        }

        // The udid is upper-cased so that it matches whatever case the backup used.
        did = syncDB(db_file.toString(), info.get("udid").toString().toUpperCase(), 
                    info.get("name").toString(), info.get("type").toString(), 
                    info.get("version").toString(), (Long)info.get("datelong"));
        if (did < 0) { return did; }

        info.put("did", new Long(did));

        if (ab_file != null && abi_file != null)
        {
            LoadingDialog.setStatusLabel("Syncing Address Book...");
            syncAB(did, ab_file, abi_file);
        }

        int totalFiles = files.size();
        int currFileNum = 0;
        // Integer division: 25 files add 2 to the progress maximum, and fewer than 10 add nothing.
        LoadingDialog.appendMaxProgress(totalFiles/10);
        LoadingDialog.setStatusLabel("Copying voicemail files...");
        
        
        Iterator<Map.Entry> it = files.entrySet().iterator();
        while (it.hasNext())
        {
            currFileNum++;
            
            Map.Entry entry = it.next();
            
            String filekey = (String)entry.getKey();
            Object maybeFilename = entry.getValue();
            
            // Entries with non-String values, such as the key map, are skipped.
            if (!(maybeFilename instanceof String)) {
                continue; // Skip entries that aren't file paths
            }
            
            String origFilename = (String)maybeFilename;
            
            // Names like "12.amr" split into mid 12 and suffix ".amr", and "12.amr>" also gives
            // ".amr". A name with no dot or with a non-integer prefix, such as "Greeting.amr", is
            // skipped here.
            int dotIndex = filekey.indexOf('.');
            if (dotIndex < 0) { continue; } // No '.' 

            String suffix = filekey.substring(dotIndex);
            if (suffix.endsWith(">"))
            {
                suffix = suffix.substring(0,suffix.length()-1);
            }

            String midString = filekey.substring(0, dotIndex);
            long mid;
            try {
                // Integer.parseInt, so a prefix beyond int range counts as not an integer and is
                // skipped.
                mid = Integer.parseInt(midString);
            } catch (NumberFormatException nfe) {
                continue; // Not an integer
            }
           
            // path needs to be unique
            String audioPath = uniqueDecipherFile("voicemail", suffix);

            /* if amr doesn't exist */
            if (!new File(origFilename).exists()) { continue; }

            int update = 0;
            
            try
            {
                // The unique path is written to the row before decrypting. If no row was updated,
                // the reserved path is deleted instead.
                update = syncAudio(did, mid, audioPath);
                if (update > 0)
                {
                     LoadingDialog.setStatusLabel("Copying audio files: [" + currFileNum + "/" + totalFiles + "]");
                    
                    File phoneFSFile = new File(filekey);
                    
                    Map keyInfo = (Map)shaToKeys.get(phoneFSFile.getName());
                    if (keyInfo == null) {
                        keyInfo = new TreeMap();
                    }

                    MBDB.Record r = EncryptionReader.makeTempRecord("HomeDomain",filekey,(byte[])keyInfo.get("key"),(Short)keyInfo.get("flags"));
                    EncryptionReader.decryptFile(new File(origFilename),r,maybeKeybag,new File(audioPath));
                }
                else
                {
                    new File(audioPath).delete();
                }
            }
            catch (Exception e)
            {
                System.out.println("Error syncing audio: " + audioPath);
                // The claim is undone only if the row still holds this path, and the partial file
                // is removed, so a later sync can try again.
                if (update > 0)
                {
                    // no copy after all: left for a later sync
                    exec("UPDATE vm SET audio=NULL WHERE did=? AND mid=? AND audio=?", did, mid, audioPath);
                    new File(audioPath).delete();
                }
            }
        }

        try
        {
            // The greeting is removed from the map and copied on its own under a new unique path
            // each time it is present.
            String greeting_file = (String)files.remove("Greeting.amr");

            if (greeting_file != null)
            {
                String greetingPath = uniqueDecipherFile("greeting", ".amr");
                
                Map keyInfo = (Map)shaToKeys.get("Greeting.amr");
                if (keyInfo == null) {
                    keyInfo = new TreeMap();
                }
                
                MBDB.Record r = EncryptionReader.makeTempRecord("HomeDomain","Library/Voicemail/Greeting.amr",(byte[])keyInfo.get("key"),(Short)keyInfo.get("flags"));
                EncryptionReader.decryptFile(new File(greeting_file),r,maybeKeybag,new File(greetingPath));
                // The backup's date is passed in milliseconds as text.
                insertMessage("" + did, "Outgoing Greeting", info.get("datelong").toString(), greetingPath);
            }
        }
        catch (Exception e)
        {
            System.out.println("Error copying greeting: " + e); 
        }

        return did;
    }

    
    public static boolean willConvertToMP3()
    {
        // Always false unless Util.WILL_UPDATE_TO_5 is set. Otherwise the "mp3Convert" preference
        // decides, and it defaults to on everywhere except Mac.
        if (!Util.WILL_UPDATE_TO_5) { return false; }

        Boolean b = (Boolean)Preferences.getPreferenceItem("mp3Convert",
            new Boolean(!Util.isMac()));

        return b;
    }

    protected void _query(String name, String did, boolean dateDesc) throws PDBException
    {
        String order = dateDesc ? " DESC" : "";
        try
        {
            // A null name or did matches everything through "?n IS NULL". Rows with negative mid
            // are left out. Each row goes to process as it is read, so the callback runs inside
            // this query.
            ResultSet rs = select(db, "SELECT uid, did, other, date, duration, audio FROM vm WHERE mid>=0 AND (?1 IS NULL OR other=?1) AND (?2 IS NULL OR did=?2) ORDER BY date" + order, name, did);
            while (rs.next())
            {
                process(rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getLong(4), rs.getLong(5), rs.getString(6));
            }
            rs.close();
        }
        catch (SQLException e)
        {
            throw new PDBException(e.toString());
        }
    }

    public static class VMMessage extends PDB.Message
    {
        long duration;
        private String audio;

        @Override
        public String toString()
        {
            return "Voicemail length " + duration + " from " + name;
        }

        @Override
        public ArrayList<File> associatedFiles()
        {
            // Returns null, not an empty list, when there is no audio.
            if (audio == null) { return null; }

            ArrayList<File> retVal = new ArrayList<File>(1);
            retVal.add(new File(audio));
            return retVal;
        }

        public void setAudio(String audioToSet)
        {
            audio = audioToSet;
        }

        public String getAudio(String fromName)
        {
            // Without conversion, the stored path is returned even if the file is missing.
            if (!willConvertToMP3()) { return audio; }
            if (audio == null) { return null; }
            File audioFile = new File(audio);
            if (!audioFile.exists())
            {
                // A missing file is looked for under the same name in the app dir, and the field
                // keeps that new path. If it is not there either, the new path is returned
                // unconverted.
                audio = PDB.decipherAppDir + File.separator + audioFile.getName();
                audioFile = new File(audio);
                if (!audioFile.exists())
                {
                    return audio;
                }
            }

            String mp3Path = BackupLoader.changeExtension(audio,"mp3");
            File mp3File = new File(mp3Path);
            // An MP3 from an earlier call is reused, so each file is converted at most once.
            if (mp3File.exists())
            {
                return mp3Path;
            }

            DateFormat formatter = DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            File artworkFile = new File(PDB.decipherAppDir + File.separator +
                "iTunesVM.jpg");
            // The artwork resource is copied into the app dir once. I/O failures are ignored, and
            // amrToMp3 then leaves out the artwork if the file is missing.
            if (!artworkFile.exists())
            {
                InputStream stream = null;
                FileOutputStream outStream = null;
                try
                {
                    stream = Util.class.getResourceAsStream("res/iTunes_voicemail.jpg");
                    outStream = new FileOutputStream(artworkFile);
                    PDB.copyFileStreams(stream, outStream);
                    stream.close();
                    outStream.close();
                }
                catch (IOException ioe) {}
            }

            // Tags: title is the message's short date and time, artist is fromName, album is
            // "Voice Mail", and year comes from the message date.
            boolean conversionWorked = PDBVM.copyAmrToMp3(audio, mp3Path, 
                formatter.format(date), fromName, "Voice Mail", "" + c.get(Calendar.YEAR),
                artworkFile.getAbsolutePath());
            if (conversionWorked)
            {
                return mp3Path;
            }
            return audio;
        }
    }

    protected void process(long uid, long device, String name, long date,
        long duration, String audio)
    {
        VMMessage m = new VMMessage();
        m.uid = uid;
        m.device = String.valueOf(device);
        m.name = name;
        // The table stores seconds and Date takes milliseconds, so date 1000 becomes 1,000,000 ms.
        m.date = new Date(date*1000);
        m.duration = duration;
        m.audio = audio;

        cb.processMessage(m);
    }
    
    // ffmpeg converts straight to MP3 with the tags and the artwork, so tempPath is not needed
    private static int 
    amrToMp3(String fileIn, String fileOut, String tempPath, String title,
        String artist, String album, String year, String artworkPath)
    {
        // -nostdin stops ffmpeg from waiting on the console, and -y overwrites an existing output.
        ArrayList<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-i", fileIn));
        if (artworkPath != null && new File(artworkPath).exists())
        {
            // The artwork is the second input, mapped as a video stream and copied unchanged as
            // the cover picture.
            cmd.addAll(Arrays.asList("-i", artworkPath, "-map", "0:a", "-map", "1:v", "-c:v", "copy",
                "-metadata:s:v", "title=Album cover", "-metadata:s:v", "comment=Cover (front)"));
        }
        cmd.addAll(Arrays.asList("-c:a", "libmp3lame", "-id3v2_version", "3", "-metadata", "title=" + title, "-metadata", "artist=" + artist,
            "-metadata", "album=" + album, "-metadata", "date=" + year, fileOut));
        int ret;
        try
        {
            // Blocks until ffmpeg exits. Its output goes to this process's console.
            ret = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        }
        catch (Exception e)
        {
            ret = -1;
        }
        // After any failure, including a failed start (-1), the output is removed so that getAudio
        // never reuses a partial MP3.
        if (ret != 0) { new File(fileOut).delete(); }
        return ret;
    }

    public static boolean copyAmrToMp3(String fileIn, String fileOut, String title,
        String artist, String album, String year, String artworkPath)
    {
        try
        {
            File tempFile = File.createTempFile("vmail", ".wav");
            tempFile.deleteOnExit();
            int ret = amrToMp3(fileIn, fileOut, tempFile.getAbsolutePath(),
                title, artist, album, year, artworkPath);

            return (ret == 0);
        }
        catch (IOException e)
        {}
        // Also false when the temp file cannot be created, before ffmpeg runs.
        return false;
    }

    // the greeting: date comes in milliseconds
    public void insertMessage(String did, String title, String date, String path) throws PDBException
    {
        // mid 0 keeps the greeting visible to _query. The same did, title and date are inserted
        // only once. Dividing by 1000 turns 1500000 ms into 1500 s.
        exec("INSERT INTO vm (did, mid, other, date, duration, audio) SELECT ?1, 0, ?2, ?3, 0, ?4 WHERE NOT EXISTS (SELECT 1 FROM vm WHERE did=?1 AND other=?2 AND date=?3)",
            Long.parseLong(did), title, Long.parseLong(date) / 1000, path);
    }
}
