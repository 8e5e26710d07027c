import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.graphics.Image;

public class PDB implements BackupFileFilter {
    public static final boolean SWITCH_APP_DIR = false;
	
	protected Connection db; // the open local database: sms.sqlite, or vm.sqlite for PDBVM
	
	/**
	 * Deletes depth first, because File.delete fails on a directory that still has entries; the
	 * first file that cannot be removed stops the walk with a RuntimeException and leaves the rest
	 * in place.
	 */
	private static void delete(File f) throws IOException {
		if (f.isDirectory()) {
		  for (File c : f.listFiles()) {
			  delete(c);
		  }
		}
		if (!f.delete()) {
		  throw new RuntimeException("Failed to delete file: " + f);
		}
	}
	
	/**
	 * APPDATA is set on Windows; elsewhere the home directory is used, so the folder built from it
	 * lands directly under home.
	 */
	public static String getAppDir() {
		String appData = System.getenv("APPDATA");
		return appData != null ? appData : System.getProperty("user.home");
	}

    // send standard output and error to the given log file
    public static void remapOut(String path) {
    	// Opens the log in append mode with autoflush, so output of earlier runs is kept and each
    	// println reaches the file at once; output and error share the one stream. If opening
    	// fails, the message goes to the old standard output and nothing is changed.
    	try {
    		java.io.PrintStream log = new java.io.PrintStream(new FileOutputStream(path, true), true);
    		System.setOut(log);
    		System.setErr(log);
    	} catch (IOException e) {
    		System.out.println("could not remap output to " + path + ": " + e);
    	}
    }

    public static void flushOut() {
    	System.out.flush();
    	System.err.flush();
    }
    
    /**
     * Set only by the constructor, after sms.sqlite could not be opened and the old files were
     * moved aside, so callers can see that a fresh database replaced the old one.
     */
    public boolean wasCorrupted = false;
    
    static String decipherAppDir = null;
    static File decipherAppDirFile = null;
    
    // locate the application data folder
    static {
    	// Runs once when the class loads: on Mac the folder goes under Library/Application Support
    	// in the home directory, elsewhere under getAppDir, and it is created when missing. Any
    	// failure is rethrown, which makes class initialization itself fail, so every later use of
    	// the class fails too.
    	try {
    		String os = System.getProperty("os.name");
    		if (!os.contains("Mac") && !os.contains("mac")) {
    			decipherAppDir = getAppDir() + File.separator + "Sample Vendor";
    		} else {
    			decipherAppDir = System.getProperty("user.home") + File.separator + "Library" + File.separator
    					+ "Application Support" + File.separator + "Sample Vendor";
    		}
    		decipherAppDirFile = new File(decipherAppDir);
    		if (!decipherAppDirFile.exists())
    			decipherAppDirFile.mkdirs();
    	} catch (Throwable t) {
    		throw new RuntimeException(t);
    	}
    }
    
    public static String getDecipherAppDir() {
    	return decipherAppDir;
    }
    
    public static void printThreadInfo(String commentary) {
        @SuppressWarnings("unused")
		Thread curr = Thread.currentThread();
    }
    
    /**
     * Table txt holds one row per message: uid is the local key, did the device, mid the state,
     * orig_mid the source ROWID at sync time, other the conversation address (participants joined
     * by '|' for group chats), date seconds since 2001, and preview and picture the copied
     * attachment files.
     */
    private void open(String db_path) throws PDBException {
    	openDB(db_path, "CREATE TABLE IF NOT EXISTS txt (uid INTEGER PRIMARY KEY, did INTEGER, mid INTEGER, orig_mid INTEGER, other TEXT, incoming INTEGER, date INTEGER, msg TEXT, preview TEXT, picture TEXT, chat_sender TEXT, service TEXT, account TEXT)");
    }
    private void close() {
    	closeDB();
    }

    // opens the local database and creates the devices and phonebook tables and the given ones;
    // a file that is not a database fails here
    void openDB(String path, String... schema) throws PDBException {
    	// Every caller gets the devices and phonebook tables; the extra schema statements run
    	// after them, in order. Any failure closes the connection, so db is either fully set up or
    	// null, and a RuntimeException from the driver is turned into a PDBException.
    	try {
    		db = SqliteJDBC.connectToDB(path);
    		exec("CREATE TABLE IF NOT EXISTS devices (did INTEGER PRIMARY KEY, udid TEXT UNIQUE, name TEXT, version TEXT, modified INTEGER, type TEXT, number TEXT)");
    		exec("CREATE TABLE IF NOT EXISTS phonebook (did INTEGER, number TEXT, name TEXT, organization TEXT, x INTEGER, y INTEGER, w INTEGER, h INTEGER, img BLOB)");
    		for (String sql : schema)
    			exec(sql);
    	} catch (PDBException e) {
    		closeDB();
    		throw e;
    	} catch (RuntimeException e) {
    		closeDB();
    		throw new PDBException(e.toString());
    	}
    }

    /**
     * Close errors are ignored and db is always reset to null, so calling this twice, or before
     * any open, only sets null again.
     */
    void closeDB() {
    	try {
    		if (db != null)
    			db.close();
    	} catch (SQLException e) {}
    	db = null;
    }

    /**
     * Binds args by position from index 1 with setObject, so each placeholder must match an
     * argument; SQLite's numbered ?N form lets one bound value be used several times, as the
     * insert in syncDB does. The caller owns and must close the statement.
     */
    static PreparedStatement prepare(Connection conn, String sql, Object... args) throws SQLException {
    	PreparedStatement st = conn.prepareStatement(sql);
    	for (int i = 0; i < args.length; i++)
    		st.setObject(i + 1, args[i]);
    	return st;
    }

    // a query; closing the result set closes its statement
    static ResultSet select(Connection conn, String sql, Object... args) throws SQLException {
    	PreparedStatement st = prepare(conn, sql, args);
    	st.closeOnCompletion();
    	return st.executeQuery();
    }

    // runs one statement on the local database, returns the number of rows changed
    int exec(String sql, Object... args) throws PDBException {
    	// SQL errors come back as a PDBException that carries only the driver's message text.
    	try {
    		PreparedStatement st = prepare(db, sql, args);
    		int n = st.executeUpdate();
    		st.close();
    		return n;
    	} catch (SQLException e) {
    		throw new PDBException(e.toString());
    	}
    }

    // the first column of the first row of a query on the local database
    long selectLong(String sql, Object... args) throws PDBException {
    	// Returns -1 when the query yields no row, so a missing row reads as -1 rather than
    	// throwing; count(*) queries always yield a row.
    	try {
    		ResultSet rs = select(db, sql, args);
    		long n = rs.next() ? rs.getLong(1) : -1;
    		rs.close();
    		return n;
    	} catch (SQLException e) {
    		throw new PDBException(e.toString());
    	}
    }
    
    /**
     * Builds an instance without opening any database or touching sms.sqlite; db stays null until
     * openDB is called.
     */
    protected PDB(boolean notused) { }
    /**
     * Opens sms.sqlite in the application folder. If that throws, the old database and copied
     * attachment files are moved to a backup folder on the desktop, an empty database is opened in
     * their place and wasCorrupted is set; a failure of that second open propagates to the caller.
     */
    public PDB() throws PDBException {
    	try {
    		File smsDB = new File(decipherAppDir + File.separator + "sms.sqlite");
    		
    		File smsDBBackup = new File(decipherAppDir + File.separator + "sms4x.sqlite");
    		//keep a copy of the existing database, or create an empty backup file.
    		if(smsDB.exists()){
    			// sms4x.sqlite is written only when missing, so it keeps the first database seen
    			// and later runs never overwrite it.
    			if(!smsDBBackup.exists()){
    				copyFile(smsDB, smsDBBackup);
    			}
    		}
    		else {
    			if(!smsDBBackup.exists()){
    				// With no database yet, an empty marker file is made instead, so a database
    				// created by this run is not copied into sms4x.sqlite on the next one.
    				smsDBBackup.createNewFile();	
    			}
    		}
    		//this is what we always open.
    		open(decipherAppDir + File.separator + "sms.sqlite");
		} catch (Exception e) {
			// Any exception from the backup copy or the open lands here, including a file that
			// exists but is not a database.
			String backupFolder = System.getProperty("user.home") + File.separator + "Desktop" + File.separator + "DecipherTextBackup";
			File backupFolderFile = new File(backupFolder);
			if (!backupFolderFile.exists())
				backupFolderFile.mkdirs();
			
			FilenameFilter dtmFiles = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.startsWith("attach") || name.startsWith("left") || name.startsWith("right") || name.startsWith("preview") || name.equals("sms.sqlite");
				}
			};
			
			// The filter picks copied attachments and previews by the name prefixes
			// uniqueDecipherFile gives them (attach, left, right, preview) and the database
			// itself; other files in the folder stay.
			File[] toMove = decipherAppDirFile.listFiles(dtmFiles);
			for (File f : toMove) {
				String name = f.getName();
				String suffix = BackupLoader.getExtension(f);
				
				try {
				// A plain rename keeps the name; when it fails, for example because that name
				// already exists in the backup folder, a unique name from File.createTempFile in
				// the same folder is tried.
				boolean success = f.renameTo(new File(backupFolder + File.separator + name));
				if(!success){
					f.renameTo(File.createTempFile(name, suffix, backupFolderFile));
				}
				}catch(IOException ioe){
					throw new RuntimeException("While moving old files: "+ioe);
				}
			}
			
			// Opening the now-missing path makes a new empty database with all tables.
			open(decipherAppDir + File.separator + "sms.sqlite");
			
			wasCorrupted = true;
		}
    }

    /**
     * Closes the connection when the object is collected; finalization timing is up to the garbage
     * collector, so it cannot be relied on to release the file early.
     */
    @Override
    protected void finalize() throws Throwable {
        close();
    }

    public static boolean dbExists() {
    	return dbFile().exists();
    }
    public static File dbFile(){
    	return new File(decipherAppDir + File.separator + "sms.sqlite");
    }
    
    // copies the messages of an sms.db (iOS 6+, or the iOS 4-5 layout) into txt, leaving out those an earlier
    // sync brought in. Rows of this sync keep the source ROWID in mid until finishSyncImage; dates are seconds since 2001.
    private long syncDB(String db_path, String udid, String name, String type, String version, String number, long datelong) throws PDBException {
    	// The device row is made or updated first so its did is known for every insert.
    	long did = syncDevice(udid, name, type, version, number, datelong);
    	Connection sms = null;
    	try {
    		sms = SqliteJDBC.connectToDB(db_path);
    		// The attachment table exists only in the newer schema with separate handle and chat
    		// tables; its absence selects the older single-table queries.
    		boolean ios6 = hasTable(sms, "attachment");
    		ResultSet rs;
    		PreparedStatement parts = null;
    		// Both query forms yield the same eight columns in the same order, so the row loop
    		// below does not depend on which schema was read.
    		if (ios6) {
    			// columns: ROWID, text, date, is_from_me, service, account, sender, chat participants joined by '|'
    			rs = select(sms, "SELECT m.ROWID, m.text, m.date, m.is_from_me, m.service, m.account, h.id, "
    				+ "(SELECT group_concat(id, '|' ORDER BY id) FROM (SELECT DISTINCT p.id FROM chat_message_join cm JOIN chat_handle_join ch ON ch.chat_id=cm.chat_id "
    				+ "JOIN handle p ON p.ROWID=ch.handle_id WHERE cm.message_id=m.ROWID)) FROM message m LEFT JOIN handle h ON h.ROWID=m.handle_id ORDER BY m.ROWID");
    			// Returns each stored attachment path of a message; these are device paths that
    			// sync later maps to backup files.
    			parts = sms.prepareStatement("SELECT a.filename FROM message_attachment_join j JOIN attachment a ON a.ROWID=j.attachment_id WHERE j.message_id=? AND a.filename IS NOT NULL");
    		} else {
    			// iOS 4-5: the address is in the message; SMS dates are unix seconds, iMessage (madrid) dates seconds since 2001
    			try {
    				// Older schemas may lack the madrid columns, in which case this query fails
    				// and the SMS-only form below is used. For SMS rows the 978307200 offset turns
    				// unix seconds into seconds since 2001: unix 1300000000 becomes 321692800.
    				rs = select(sms, "SELECT ROWID, text, CASE WHEN is_madrid THEN date ELSE date-978307200 END, CASE WHEN is_madrid THEN (madrid_flags & 32768)<>0 ELSE flags & 1 END, "
    					+ "CASE WHEN is_madrid THEN 'iMessage' ELSE 'SMS' END, madrid_account, coalesce(address, madrid_handle), NULL FROM message ORDER BY ROWID");
    			} catch (SQLException e) {
    				rs = select(sms, "SELECT ROWID, text, date-978307200, flags & 1, 'SMS', NULL, address, NULL FROM message ORDER BY ROWID");
    			}
    			// Here a message with any non-text piece yields one row with a NULL path, so
    			// imageInfo records its mid with no picture; the first pass in sync skips such
    			// entries, and the second pass uses their mid to match files named after the
    			// message.
    			if (hasTable(sms, "msg_pieces"))
    				parts = sms.prepareStatement("SELECT NULL FROM msg_pieces WHERE message_id=? AND content_type NOT LIKE 'text/%' LIMIT 1");
    		}
    		// All inserts of this sync form one transaction, committed only after the last row, so
    		// a failure leaves txt as it was.
    		db.setAutoCommit(false);
    		// Clears positive mids left for this device by an earlier sync that never reached
    		// finishSyncImage, so below a positive mid marks only rows added now.
    		exec("UPDATE txt SET mid=0 WHERE did=? AND mid>0", did);
    		while (rs.next()) {
    			long mid = rs.getLong(1);
    			String msg = SqliteJDBC.getEmojiSafeString(rs, 2);
    			long date = rs.getLong(3);
    			// Example: 500000000000000000 nanoseconds becomes 500000000 seconds; values that
    			// already count seconds stay far below the threshold.
    			if (date > 100000000000L) // iOS 11+ counts nanoseconds
    				date /= 1000000000L;
    			// Column 4 is the from-me flag, so incoming is its inverse: a flag of 1 stores
    			// incoming 0.
    			int incoming = rs.getInt(4) == 0 ? 1 : 0;
    			String sender = rs.getString(7);
    			// For group chats other is the sorted '|'-joined participant list, so the same
    			// chat gets the same value on every sync; with no chat data it is the sender's
    			// address.
    			String other = rs.getString(8) != null ? rs.getString(8) : sender;
    			// The sender is kept only for incoming messages of a conversation with several
    			// participants, the one case where other does not already name who wrote it.
    			String chatSender = (incoming == 1 && other != null && other.indexOf('|') >= 0) ? sender : null;
    			// Inserts only when no row already kept for this device (mid 0 or deleted -1, from
    			// earlier syncs or manual inserts) has the same conversation, direction, date and
    			// text; IS treats two NULLs as equal. Rows added in this pass have a positive mid
    			// and are not compared, so two identical messages in one sms.db are both kept, and
    			// a message the user deleted is not brought back.
    			int added = exec("INSERT INTO txt (did, mid, orig_mid, other, incoming, date, msg, chat_sender, service, account) SELECT ?1, ?2, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9 "
    				+ "WHERE NOT EXISTS (SELECT 1 FROM txt WHERE did=?1 AND mid<=0 AND other IS ?3 AND incoming=?4 AND date=?5 AND msg IS ?6)",
    				did, mid, other, incoming, date, msg, chatSender, rs.getString(5), rs.getString(6));
    			// Only newly inserted messages collect attachment entries, so attachments of
    			// already known messages are not copied again.
    			if (added > 0 && parts != null) {
    				parts.setLong(1, mid);
    				ResultSet p = parts.executeQuery();
    				while (p.next())
    					imageInfo(mid, p.getString(1), null);
    				p.close();
    			}
    		}
    		rs.close();
    		db.commit();
    		return did;
    	} catch (Exception e) {
    		throw new PDBException(e.toString());
    	} finally {
    		// Runs after success too: autocommit is still off after commit, so the rollback then
    		// undoes nothing and autocommit is restored for later exec calls. The source
    		// connection is always closed.
    		try {
    			if (!db.getAutoCommit()) {
    				db.rollback();
    				db.setAutoCommit(true);
    			}
    			if (sms != null)
    				sms.close();
    		} catch (SQLException e) {}
    	}
    }

    // adds or updates the device row of udid and returns its did
    long syncDevice(String udid, String name, String type, String version, String number, long datelong) throws PDBException {
    	// INSERT OR IGNORE relies on udid being UNIQUE, so the row is created once and then only
    	// updated; coalesce keeps a stored number when null is passed, while the other fields are
    	// always overwritten. Example: number null with stored 5550102000 keeps 5550102000.
    	exec("INSERT OR IGNORE INTO devices (udid) VALUES (?)", udid);
    	exec("UPDATE devices SET name=?, version=?, modified=?, type=?, number=coalesce(?, number) WHERE udid=?", name, version, datelong, type, number, udid);
    	return selectLong("SELECT did FROM devices WHERE udid=?", udid);
    }

    /**
     * Checks sqlite_master for a table of exactly that name; views and indexes do not count.
     */
    static boolean hasTable(Connection conn, String table) throws SQLException {
    	ResultSet rs = select(conn, "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", table);
    	boolean has = rs.next();
    	rs.close();
    	return has;
    }

    // the device's phonebook from AddressBook.sqlitedb and AddressBookImages.sqlitedb: one row per phone number
    // (digits only) or email, with the contact's thumbnail
    protected void syncAB(long did, String ab_path, String abi_path) throws PDBException {
    	// The images database is attached as img, so one query joins each person's numbers with
    	// their thumbnail; the thumbnail subquery takes the row with the lowest format.
    	Connection ab = null;
    	try {
    		ab = SqliteJDBC.connectToDB(ab_path);
    		prepare(ab, "ATTACH DATABASE ? AS img", abi_path).execute();
    		String sql = "SELECT v.property, v.value, trim(coalesce(p.First, '') || ' ' || coalesce(p.Last, '')), p.Organization, %s, "
    			+ "(SELECT data FROM img.ABThumbnailImage t WHERE t.record_id=p.ROWID ORDER BY format LIMIT 1) "
    			+ "FROM ABMultiValue v JOIN ABPerson p ON p.ROWID=v.record_id%s WHERE v.property IN (3, 4) AND v.value IS NOT NULL";
    		ResultSet rs;
    		try {
    			// The first form reads crop values from the full-size image table; when that table
    			// or its columns are missing the query fails and all four crop values become 0.
    			rs = select(ab, String.format(sql, "f.crop_x, f.crop_y, f.crop_width, f.crop_height", " LEFT JOIN img.ABFullSizeImage f ON f.record_id=p.ROWID"));
    		} catch (SQLException e) {
    			rs = select(ab, String.format(sql, "0, 0, 0, 0", ""));
    		}
    		// The device's old phonebook is dropped only after the source query succeeded, so an
    		// unreadable address book leaves the previous entries in place.
    		exec("DELETE FROM phonebook WHERE did=?", did);
    		while (rs.next()) {
    			String number = rs.getString(2);
    			// Property 3 values keep digits only, so "+1 (555) 010-2000" is stored as
    			// 15550102000; other values are stored as given.
    			if (rs.getInt(1) == 3)
    				number = number.replaceAll("[^0-9]", "");
    			exec("INSERT INTO phonebook (did, number, name, organization, x, y, w, h, img) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
    				did, number, rs.getString(3), rs.getString(4), rs.getInt(5), rs.getInt(6), rs.getInt(7), rs.getInt(8), rs.getBytes(9));
    		}
    		rs.close();
    	} catch (SQLException e) {
    		throw new PDBException(e.toString());
    	} catch (RuntimeException e) {
    		throw new PDBException(e.toString());
    	} finally {
    		try {
    			if (ab != null)
    				ab.close();
    		} catch (SQLException e) {}
    	}
    }

    // attaches the copied files to the row of this sync's message mid, unless it has a picture already
    private int syncImage(long did, long mid, String preview_path, String picture_path) throws PDBException {
    	// The mid here is the source ROWID, which only rows of the running sync still carry, and
    	// the picture IS NULL guard lets only the first attachment of a message be recorded.
    	// Returns 0 when no such row exists, which sync uses to discard reserved files.
    	return exec("UPDATE txt SET preview=?, picture=? WHERE did=? AND mid=? AND picture IS NULL", preview_path, picture_path, did, mid);
    }

    // ends the sync: the source ROWIDs in mid no longer apply
    private void finishSyncImage(long did) {
    	// Runs after both attachment passes; once mids are 0, syncImage can no longer match these
    	// rows. An error is only printed, so sync still returns the device id.
    	try {
    		exec("UPDATE txt SET mid=0 WHERE did=? AND mid>0", did);
    	} catch (PDBException e) {
    		System.out.println(e);
    	}
    }
    
    /**
     * One attachment of a message added in the running sync: mid is the source ROWID, picture the
     * path stored on the device (null for a non-text piece of the older schema), preview not set
     * by syncDB.
     */
    public class ImageInfo {
    	long mid;
    	String picture;
    	String preview;
    	
    	public ImageInfo(long mid, String picture, String preview) {
    		this.mid = mid;
    		this.picture = picture;
    		this.preview = preview;
    	}
    }
    
    /**
     * Exists only while sync runs. The first pass removes the entries it handled, so the second
     * pass matches files only to what is left.
     */
    private List<ImageInfo> imgInfo;
    // called by syncDB for each attachment of a message it adds
    private void imageInfo(long mid, String picture, String preview) {
    	// Called from syncDB inside its row loop, so imgInfo must already have been set by sync.
    	imgInfo.add(new ImageInfo(mid, picture, preview));
    }
    
    /**
     * Returns "unknown" when the map or the key is missing, so a device row is still written with
     * placeholder text.
     */
    @SuppressWarnings("rawtypes")
	private String lookupToString(Map info, String key) {
    	if (info == null)
    		return "unknown";
    	
    	Object value = info.get(key);
    	if (value == null)
    		return "unknown";
    	
    	String retVal = value.toString();
    	if (retVal == null)
    		throw new RuntimeException("Some toString is returning null! " + value.getClass());
    	
    	return retVal;
    }
    
    /**
     * A missing map or key yields the current time in milliseconds; any value that is not a Long
     * throws.
     */
    @SuppressWarnings("rawtypes")
	private Long lookupToLong(Map info, String key) {
    	if (info == null)
    		return new Long(System.currentTimeMillis());
    	
    	Object value = info.get(key);
    	if (value == null)
    		return new Long(System.currentTimeMillis());

    	if (value instanceof Long)
    		return (Long)value;
    	
    	throw new RuntimeException("date long of incorrect type!");
    }
    
    /**
     * Returns 0 when there is nothing to sync, -1 when the message sync fails, and otherwise the
     * device id, which is also put into info under "did". Messages are synced first, then the
     * phonebook, then attachments in two passes: first by the path stored with each message, then
     * by files named after a message's source ROWID.
     */
    @SuppressWarnings("rawtypes")
	@Override
	public long sync(Map files, Map info) throws PDBException {
    	if (files == null)
    		return 0;

    	@SuppressWarnings("unchecked")
		HashMap<String,Map> shaToKeys = (HashMap<String, Map>) files.get("shaToKeys");
    	if(shaToKeys == null) shaToKeys = new HashMap<String,Map>();
    	
    	Keybag maybeKeybag = (Keybag)info.get("keybag");
    	System.out.println("decrypt map: "+shaToKeys);
    	
    	// These entries are removed so the attachment scan at the end never takes a database for
    	// an attachment.
    	String db_file = (String)files.remove("sms.db");
    	String db_file_wal = (String)files.remove("sms.db-wal");
    	String ab_file = (String) files.remove("Library/AddressBook/AddressBook.sqlitedb");
        String abi_file = (String) files.remove("Library/AddressBook/AddressBookImages.sqlitedb");
        
        // syncAB needs both files because it attaches one database to the other.
        if (ab_file == null || abi_file == null) {
        	//don't do anything if we don't have both.
        } else {
        	try {
        		@SuppressWarnings("resource")
				File ab_fileFile = new File(ab_file);
				// With no key data for the file, an empty map gives the record a null key and null
				// flags.
				Map keyInfo = shaToKeys.get(ab_fileFile.getName());
				if(keyInfo == null) keyInfo = new TreeMap<String,Object>();	
				
				MBDB.Record r = EncryptionReader.makeTempRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb",
						(byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"));

				// Decrypted copies go to temporary files removed at exit; if either step throws an
				// IOException, both paths are cleared and only the phonebook is skipped.
				File tmp_ab = File.createTempFile("abdb", ".db");
				tmp_ab.deleteOnExit();
				EncryptionReader.decryptFile(ab_fileFile, r, maybeKeybag, tmp_ab);
				ab_file = tmp_ab.getAbsolutePath();
	        	
				@SuppressWarnings("resource")
				File abi_fileFile = new File(abi_file);
				keyInfo = shaToKeys.get(abi_fileFile.getName());
				if(keyInfo == null) keyInfo = new TreeMap<String,Object>();
				
				r = EncryptionReader.makeTempRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb",
						(byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"));
				
				File tmp_abi = File.createTempFile("abi", ".db");
				tmp_abi.deleteOnExit();
				EncryptionReader.decryptFile(abi_fileFile, r, maybeKeybag, tmp_abi);
	        	abi_file = tmp_abi.getAbsolutePath();
        	} catch (IOException e) {
        		ab_file = null;
        		abi_file = null;
        	}
        }

        if (db_file == null) // nothing to sync without a db.
        	return 0;
        
        // handleFile may map the key to a backup file that was never written, so existence is
        // checked here.
        if (!new File(db_file).exists())
        	return 0;
        
        imgInfo = new LinkedList<ImageInfo>();
        LoadingDialog.setStatusLabel("Syncing messages...");
        long did = 0;
        try {
        	// The WAL file is placed beside the db copy under db_file plus "-wal", where SQLite
        	// looks for it, so changes held only in the WAL are read; when handleFile already
        	// wrote it there, the copy is skipped.
        	if(db_file_wal != null){
        		System.out.println("MBDB reporting wal file "+db_file_wal);
        		File walFile = new File(db_file_wal);
        		if(walFile != null && walFile.exists() && !walFile.equals(new File(db_file + "-wal"))){
        			copyFile(db_file_wal, db_file + "-wal");
        		}
        	}
        	// The udid is upper-cased so the same device always lands on the same UNIQUE devices
        	// row whatever case the backup used.
        	did = syncDB(db_file, lookupToString(info, "udid").toUpperCase(), lookupToString(info, "name"), 
        		lookupToString(info, "type"), lookupToString(info, "version"), lookupToString(info, "number"),
        			lookupToLong(info, "datelong"));
        } catch (Exception pdbe) {
        	pdbe.printStackTrace();
        	return -1;
        }
        if (did < 0) {
        	return did;
        }

        info.put("did", new Long(did));
        
        if (ab_file != null && abi_file != null)
        	syncAB(did, ab_file, abi_file);
        
        // Progress advances one step per ten attachment entries, matching the update at the end of
        // each loop turn.
        int totalImages = imgInfo.size();
        int currImageNum = 0;
        LoadingDialog.appendMaxProgress(totalImages / 10);
        
        LoadingDialog.setStatusLabel("Looking for images...");
        
        @SuppressWarnings("unused")
		long start = new Date().getTime();
        
        // First pass: each attachment's device path becomes a backup key, the backup file is
        // decrypted or linked into a new unique file in the application folder, and the message
        // row is updated.
        Iterator<ImageInfo> it = imgInfo.iterator();
        while (it.hasNext()) {
    	 	ImageInfo image = it.next();
            String previewPath = image.preview;
            String picturePath = image.picture;
            String realPicPath = null;
            String realPrePath = null; //real path to the original preview file (possibly encrypted)
            
            // can we do any work to find this?
            if (picturePath != null) {
            	// Backup keys start at Library/SMS, so a device path such as
            	// /var/mobile/Library/SMS/Attachments/ab/01/IMG_1.jpg becomes
            	// Library/SMS/Attachments/ab/01/IMG_1.jpg. Entries without a picture path or
            	// outside this folder are left in imgInfo for the second pass.
            	int startIndex = picturePath.indexOf("Library/SMS"); 
            	// only do picture files in the right directories
            	if (startIndex < 0) {
            		continue;
            	}
        		picturePath = picturePath.substring(startIndex);
                realPicPath = (String) files.get(picturePath);
                
                // A key missing from the backup, or a backup file not on disk, leaves the entry in
                // imgInfo and the row without a picture.
                if (realPicPath != null) {
                	File picPathF = new File(realPicPath);
                	if(!picPathF.exists()){
                		continue;
                	}
                    
                    // so we have the location of the picture mapped to the unique hash
                    //find a place to write out the picture
                    File pictureFile = new File(picturePath);
                    String suffix = BackupLoader.getExtension(pictureFile);
                    if (suffix == null)
                        suffix = ".jpg";
                    
                    LoadingDialog.setStatusLabel("Copying new attachments: [" + currImageNum + "/" + totalImages + "] -- " + pictureFile.getName());
                	String copyPicPath = null;
                	try {
                		// uniqueDecipherFile already creates an empty file under the new name; the
                		// copy below replaces it through hardLinkFile's force flag.
                		copyPicPath = uniqueDecipherFile("attach", suffix);
                    } catch (RuntimeException re) {
                		throw new RuntimeException("Unable to create unique decipher attach file from original: " + pictureFile, re);
                    }

                    //now find any preview file
                    //drop the extension, for example foobar.jpg to foobar,
                    //then look for foobar-preview-<direction>.jpg.
                    int dotPos = picturePath.lastIndexOf(".");
                    String dropExtension;
                    if(dotPos < 0){
                    	dropExtension = picturePath;
                    } else {
                    	dropExtension = picturePath.substring(0, dotPos);
                    }
                    
                    //"left" and "right" become the prefix of the copied preview file.
                    String copyPreviewHint = "left";
                    // Example: for Library/SMS/Attachments/ab/01/IMG_1.jpg this first looks for
                    // the key Library/SMS/Attachments/ab/01/IMG_1-preview-left.jpg, then for the
                    // -preview-right.jpg form.
                    previewPath = dropExtension + "-preview-left.jpg";
                    if(files.get(previewPath) == null){
                    	previewPath = dropExtension + "-preview-right.jpg";
                    	copyPreviewHint = "right";
                    }
                    if(files.get(previewPath) == null){
                    	//in iOS7, the preview name carries 'l'/'r' and the device and density.
                    	//If we don't find a preview, we grab the first one that we
                    	//find, in this order.
                    	Pair<String,String> preAndHint = 
                    			getiOS7PreviewFor(files, picturePath, dropExtension, "-preview_v2-l@2x~iphone.png", "left");
                    	// The four newer preview names are tried in a fixed order and the first
                    	// found wins; getiOS7PreviewFor also tries each name appended to the full
                    	// picture path.
                    	if(preAndHint == null){
                    		preAndHint = getiOS7PreviewFor(files, picturePath, dropExtension, "-preview_v2-r@2x~iphone.png", "right");
                    	}
                    	if(preAndHint == null){
                    		preAndHint = getiOS7PreviewFor(files, picturePath, dropExtension, "-preview_v2-r@1x~ipad.png", "right");
                    	}
                    	if(preAndHint == null){
                    		preAndHint = getiOS7PreviewFor(files, picturePath, dropExtension, "-preview_v2-l@1x~ipad.png", "left");
                    	}
                    	
                    	if(preAndHint != null){
                    		previewPath = preAndHint.getFirst();
                    		copyPreviewHint = preAndHint.getSecond();
                    	}
                    }
                    
                    //if no preview was found, clear it so that we know there is no preview available.
                    if(files.get(previewPath) == null){
              			// Both are cleared so no preview file is reserved and the row gets a null
              			// preview.
              			previewPath = null;
                    	copyPreviewHint = null;
                    }
                    
                    String copyPreviewPath = null;
                    //previewPath (if it is not null) represents the backup key under which the preview is.
                    if(previewPath != null){
                    	String preSuffix = BackupLoader.getExtension(new File(previewPath));
                    	realPrePath = (String) files.get(previewPath);
                    	// A preview file is reserved only when the backup has the preview, with
                    	// .jpg when its key has no extension.
                    	if(realPrePath != null){
                    		// reserve a file for the preview copy, defaulting to a JPEG suffix.
                			if (preSuffix == null)
                				preSuffix = ".jpg";
                			
                    		copyPreviewPath = uniqueDecipherFile(copyPreviewHint, preSuffix);
                    	}
                    }
                    
                    String copiedPicPath = null; // set once the picture itself is copied
					try {
						File realPicFile = new File(realPicPath);
						// the key map is keyed by the backup file name (the sha1 hash),
						// not by the fully qualified path
						Map keyInfo = shaToKeys.get(realPicFile.getName());
						// Key data is looked up by the backup file's own name, and a record built
						// from the device path decides whether the file needs decrypting; an
						// unencrypted file is hard-linked, or copied when linking fails, over the
						// reserved empty file.
						if(keyInfo == null) keyInfo = new TreeMap<String,Object>();
						
						MBDB.Record r = EncryptionReader.makeTempRecord("HomeDomain", picturePath,
								(byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"));
						if (EncryptionReader.isThisFileEncrypted(r, maybeKeybag))
							EncryptionReader.decryptFile(realPicFile, r, maybeKeybag, new File(copyPicPath));
						else if (!hardLinkFile(realPicPath, copyPicPath, true))
							throw new IOException("not copied: " + realPicPath);
						// Marks the picture as in place, so a later failure while copying the
						// preview still lets the row keep the picture.
						copiedPicPath = copyPicPath;
						if(realPrePath != null){
							File realPreFile = new File(realPrePath);
							keyInfo = shaToKeys.get(realPreFile.getName());
							if(keyInfo == null) keyInfo = new TreeMap<String,Object>();
							
							r = EncryptionReader.makeTempRecord("HomeDomain", previewPath,
									(byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"));
							if (EncryptionReader.isThisFileEncrypted(r, maybeKeybag))
								EncryptionReader.decryptFile(realPreFile, r, maybeKeybag, new File(copyPreviewPath));
							else if (!hardLinkFile(realPrePath, copyPreviewPath, true))
								throw new IOException("not copied: " + realPrePath);
						}

                    } catch (Exception e) {                    	
                    	System.out.println("Error copying images: " + realPicPath + ", " + copyPreviewPath);
                    	System.out.println(e);
                    	copyPicPath = copiedPicPath; // the row keeps only a picture that was copied,
                    	copyPreviewPath = null;      // and no preview
                    }
                    
                    // Changes only a row of this sync that has no picture yet; after a failed copy
                    // it records only what was written.
                    syncImage(did, image.mid, copyPreviewPath, copyPicPath);
                    // Removal keeps the second pass from matching another file to this message.
                    it.remove();
            	}
            }
            
            currImageNum++;
            // One progress step per ten entries, as set up with appendMaxProgress.
            if (currImageNum % 10 == 0) {
            	LoadingDialog.appendProgress(1);
            }
        }
        
        LoadingDialog.setStatusLabel("Looking for more attachments...");
        
        // Copy any remaining attachments.
        for(Iterator<Map.Entry<String, Object>> fileItr = files.entrySet().iterator(); fileItr.hasNext(); ) {
        	// Second pass over everything left in the map: a file whose name has the form
        	// <mid>-<rest>.<suffix> is taken for the message of this sync with that source ROWID,
        	// if that message still has an imgInfo entry.
        	Map.Entry<String, Object> entry = fileItr.next();
        	
            Object maybeFilename = entry.getValue();
            // Values that are not strings, such as key-data maps, are skipped.
            if(!(maybeFilename instanceof String)) continue; //skip the keyInfo maps.
            String origFilename = (String) maybeFilename;
            
            // NOTE: this is the fully qualified path of this file that
            // is the same path that exists in the backup file.
            // we look for files named <mid>-<something>.<suffix>
            // so we know we can split this thing on the '.'
            String wholeFileKey = entry.getKey();
            File f = new File(wholeFileKey);
            String filekey = f.getName();
            String filedir = f.getParent();
            
            // The suffix starts at the first dot; example: for 1234-1.jpg, dotIndex is 6, suffix
            // is ".jpg", and the part before the last dash gives mid 1234.
            int dotIndex = filekey.indexOf('.');
            if (dotIndex < 0) continue;
            
            String suffix = filekey.substring(dotIndex);
            // cut the suffix at the first character not allowed in file names.
            for(int s = 1; s < (suffix.length()); s++){
            	// The suffix is cut at the first listed character after its dot; a cut ends the
            	// loop because s then equals the new length. Example: ".tar.gz" becomes ".tar".
            	switch(suffix.charAt(s)){
                case '&':
            	case '"':
            	case '*':
            	case '/':
            	case ':':
            	case '<':
            	case '>':
            	case '?':
            	case '\\':
            	case '|':
            	case '[':
            	case ']':
            	case '.':
            	case ';':
            	case '+':
            	case '=':
            		//save all the characters up to here.
            		suffix = suffix.substring(0, s);
            	default:
            		//some other letter or number
            		break;
            	}
            }
            
            int dashIndex = filekey.lastIndexOf('-');
            if (dashIndex < 0) continue;
            
            String midString = filekey.substring(0, dashIndex);
            long mid;
            try {
            	// Names whose part before the last dash is not a number in int range are skipped.
            	mid = Integer.parseInt(midString);
            } catch (NumberFormatException nfe) {
                continue; // not an image file, just leave it
            }
            
            boolean shouldAdd = false;
            
            // let this file pass if we have the associated mid in our imgInfo
            for (it = imgInfo.iterator(); it.hasNext(); ) {
            	// Each matching file consumes one entry for its mid, so a message gets at most as
            	// many files as it had entries.
            	ImageInfo currInfo = it.next();
            	if (currInfo.mid == mid) {
            		shouldAdd = true;
            		it.remove();
            		break;
            	}
            }
            
            if (shouldAdd) {
                // The preview key is the same folder plus the name up to the first dot and
                // "-preview", e.g. Library/SMS/Parts/3/12/1234-1-preview; such a name has no dot,
                // so the scan above never takes a preview for a picture.
                String previewFilekey = filedir + File.separator + filekey.substring(0, dotIndex) + "-preview";
                String previewOrigFilename = (String) files.get(previewFilekey);
                
                String picturePath = uniqueDecipherFile("attach", suffix);
                String previewPath = null;
                
                // if we have the preview of the image, reserve a file for it
                if (previewOrigFilename != null) {
                	previewPath = uniqueDecipherFile("preview", ".png");
                }
                
                // let's not sync this file if we can't find it
                if(!(new File(origFilename).exists()))
                    continue;
                
                String copiedPicturePath = null; // set once the picture itself is copied
                try {
                    // The row is updated before copying; when no row of this sync matches, or it
                    // has a picture already, the reserved files are deleted instead.
                    int update = syncImage(did, mid, previewPath, picturePath);
                    
                    if (update > 0) 
                    {
						File origFile = new File(origFilename);
						Map keyInfo = shaToKeys.get(origFile.getName());
						if(keyInfo == null) keyInfo = new TreeMap<String,Object>();
						
						MBDB.Record r = EncryptionReader.makeTempRecord("HomeDomain", wholeFileKey,
								(byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"));
						if (EncryptionReader.isThisFileEncrypted(r, maybeKeybag))
							EncryptionReader.decryptFile(origFile, r, maybeKeybag, new File(picturePath));
						else if (!hardLinkFile(origFilename, picturePath, true))
							throw new IOException("not copied: " + origFilename);
						// Marks the picture as copied so the error path below can keep it.
						copiedPicturePath = picturePath;

                        if (previewPath != null)
                        {
    						origFile = new File(previewOrigFilename);
    						keyInfo = shaToKeys.get(origFile.getName());
    						if(keyInfo == null) keyInfo = new TreeMap<String,Object>();
    						
    						r = EncryptionReader.makeTempRecord("HomeDomain", previewFilekey,
    								(byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"));
    						if (EncryptionReader.isThisFileEncrypted(r, maybeKeybag))
    							EncryptionReader.decryptFile(origFile, r, maybeKeybag, new File(previewPath));
    						else if (!hardLinkFile(previewOrigFilename, previewPath, true))
    							throw new IOException("not copied: " + previewOrigFilename);
                        }
                    }
                    else {
                    	System.out.println("Should NOT copy files");
                    	new File(picturePath).delete();
                    	if (previewPath != null)
                    		new File(previewPath).delete();
                    }
                } catch (Exception e) {
                	// On failure the row, if it still holds the reserved picture path, keeps the
                	// picture only when it was copied, and loses the preview.
                	System.out.println("Error syncing image: " + picturePath);
                	// the row, updated before the copy, keeps only a picture that was copied, and no preview
                	exec("UPDATE txt SET preview=NULL, picture=? WHERE did=? AND mid=? AND picture=?", copiedPicturePath, did, mid, picturePath);
                }
            }
        }

        // The list is dropped before mids are reset, which ends the sync state.
        imgInfo = null;
        finishSyncImage(did);
        
        return did;
    }
    
    /**
     * Non-null only while Search runs; sinfo ignores hits otherwise.
     */
    private ArrayList<MessagesDict.SearchResult> _searchResults;
    
    // called by search for each hit
    private void sinfo(long uid, String did, boolean incoming, String other, String name, String msg, long dateLong) {
    	// name carries the conversation address, while the search result gets the contact name
    	// looked up for it.
    	if (_searchResults != null) {
    		Message m = new Message();
    		m.uid = uid;
    		m.device = did;
    		m.incoming = incoming;
    		m.name = other;
    		m.message = msg;
    		setDate(m, dateLong);
    		MessagesDict.SearchResult sr = new MessagesDict.SearchResult(m, name);
    		_searchResults.add(sr);
    	}
    }
    
    /**
     * Deleted rows (mid -1) are left out. The query goes inside a LIKE pattern, so SQLite's LIKE
     * rules apply: % and _ in the query act as wildcards and ASCII letters match either case.
     */
    private void search(String query) {
    	try {
    		ResultSet rs = select(db, "SELECT uid, did, incoming, other, msg, date FROM txt WHERE mid>=0 AND msg LIKE ? ORDER BY date", "%" + query + "%");
    		while (rs.next()) {
    			String did = String.valueOf(rs.getLong(2));
    			String other = rs.getString(4);
    			sinfo(rs.getLong(1), did, rs.getInt(3) != 0, other, MessagesDict.lookupNameForContact(did, other, false),
    				SqliteJDBC.getEmojiSafeString(rs, 5), rs.getLong(6));
    		}
    		rs.close();
    	} catch (SQLException e) {
    		throw new RuntimeException(e);
    	}
    }
    
    /**
     * Sets up the result list, fills it and clears the field before returning, so each call
     * returns its own list.
     */
    public ArrayList<MessagesDict.SearchResult> Search(String query) {
    	_searchResults = new ArrayList<MessagesDict.SearchResult>();
    	search(query);
    	ArrayList<MessagesDict.SearchResult> temp = _searchResults;
    	_searchResults = null;
    	return temp;
    }
    
    /**
     * Adds what recovery needs: realDate is seconds since 2001 as stored in txt, inMainLog says an
     * identical row already exists in txt, and unknownIncoming that the direction could not be
     * read.
     */
    public static class RecoveredMessage extends Message {
        long realDate;
        boolean inMainLog;
        boolean unknownIncoming;
    }
    
    /**
     * A message as handed to callbacks and search results; device is the did as text and name the
     * conversation address.
     */
    public static class Message {
	    long uid;
	    String device;
	    String name;
	    boolean incoming;
	    Date date;
	    String message;
	    String preview;
	    String picture;
        long orig_mid;   // mid at time of backup
        String chat_sender; // actual sender of group chat message, null if a normal single user message
        MessageService service;

	    public enum MessageService {
	    	iMessage,
	    	SMS
	    }
	    
	    public String toString() {
	    	return message;
	    }
	    
	    /**
	     * Returns null rather than an empty list when the message has no files; the preview comes
	     * first when both exist.
	     */
	    public ArrayList<File> associatedFiles() {
	    	if (this.preview == null && this.picture == null) return null;
	    	
	    	ArrayList<File> retVal = new ArrayList<File>(2);
	    	if (this.preview != null) retVal.add(new File(this.preview));
	    	if (this.picture != null) retVal.add(new File(this.picture));
	    	
	    	return retVal;
	    }
    }
    
    public interface I {
	    public void processMessage(Message message);    	
    }
    
    public interface LostMessageProgress {
    	public void progressTotal(int total);
    	public void progressSelection(int step);
    }
    
    /**
     * The callback of the running query; process calls it for every row and completeProcess clears
     * it.
     */
    protected I cb = null;
    
    /**
     * All kept messages of all devices, newest first.
     */
    public void query(I i) throws PDBException {
	    cb = i;
	    _query(null, null, true);
    }

    /**
     * A null name or did means no filter on it.
     */
    public void queryFor(String name, String did, boolean dateDesc, I i) throws PDBException {
	    cb = i;
	    _query(name, did, dateDesc);
    }
    
    public void completeProcess() {
    	cb = null;
    }
    
    /**
     * chat_sender is kept only when the conversation has several participants, that is, when the
     * name holds a '|'.
     */
    protected void process(long uid, long device, String name, boolean incoming, long date, String msg, String pre, String pic, long orig_mid, String chat_sender) {
	    Message m = new Message();
	    m.uid = uid;
	    m.device = String.valueOf(device);
	    m.name = name;
	    m.incoming = incoming;
	    setDate(m, date);
	    m.message = msg;
	    m.preview = pre;
	    m.picture = pic;
        m.orig_mid = orig_mid;
        m.chat_sender = (name != null && (name.indexOf("|") >= 0) ? chat_sender : null);
	    cb.processMessage(m);
    }
    
    // the visible messages, of one conversation (name) and device (did) when given, by date
    protected void _query(String name, String did, boolean dateDesc) throws PDBException {
    	// Each filter is skipped when its parameter is NULL. Messages with the same date are
    	// ordered by orig_mid in the same direction; manual inserts have orig_mid -1.
    	String order = dateDesc ? " DESC" : "";
    	try {
    		ResultSet rs = select(db, "SELECT uid, did, other, incoming, date, msg, preview, picture, orig_mid, chat_sender FROM txt "
    			+ "WHERE mid>=0 AND (?1 IS NULL OR other=?1) AND (?2 IS NULL OR did=?2) ORDER BY date" + order + ", orig_mid" + order, name, did);
    		while (rs.next())
    			process(rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getInt(4) != 0, rs.getLong(5), SqliteJDBC.getEmojiSafeString(rs, 6),
    				rs.getString(7), rs.getString(8), rs.getLong(9), rs.getString(10));
    		rs.close();
    	} catch (SQLException e) {
    		throw new PDBException(e.toString());
    	}
    }
    protected native void cleanup() throws PDBException;
    // deleted rows keep mid -1 until purged
    public void deleteMessage(long device, long message) throws PDBException {
    	// uid is the local row key, not the source ROWID.
    	exec("UPDATE txt SET mid=-1 WHERE did=? AND uid=?", device, message);
    }
    /**
     * Marks every message of a conversation on a device; other must match exactly.
     */
    public void deleteThread(long device, String name) throws PDBException {
    	exec("UPDATE txt SET mid=-1 WHERE did=? AND other=?", device, name);
    }
    /**
     * Removes all marked rows of every device; undeleteDeleted cannot bring them back afterwards.
     */
    public void purgeDeleted() throws PDBException {
    	exec("DELETE FROM txt WHERE mid=-1");
    }
    /**
     * Restores every marked row to mid 0, the state of synced and inserted rows.
     */
    public void undeleteDeleted() throws PDBException {
    	exec("UPDATE txt SET mid=0 WHERE mid=-1");
    }
    
    /**
     * File.createTempFile rejects prefixes shorter than three characters, so those become "img".
     * The suffix keeps only letters and digits after a new dot: "jpg" and ".j&pg" both give
     * ".jpg", and null lets createTempFile use ".tmp". The file is created empty in the
     * application folder, which reserves the name.
     */
    public static String uniqueDecipherFile(String prefix, String suffix) {
		if(prefix.length() < 3){
		    prefix = "img";
		}
		if(suffix != null){
		    StringBuilder newSuffix = new StringBuilder(suffix.length());
		    for(int i = 0; i < suffix.length(); i++){
			    char c = suffix.charAt(i);
			    if(Character.isLetterOrDigit(c))
			    	newSuffix.append(c);
			}
			suffix = "." + newSuffix.toString();
		}
		try {
		    File file = File.createTempFile(prefix, suffix, decipherAppDirFile);
		    return file.getAbsolutePath();
		} catch(IOException e){
		    throw new RuntimeException("Unable to create a new unique file." +
					       "  Prefix: " + prefix + " suffix: " + suffix +
					       " appdir: " + decipherAppDirFile, e);
		}
    }
    
    public static void copyFile(String fromPath, String toPath) throws IOException {
    	copyFile(new File(fromPath), new File(toPath));
    }
    
    /**
     * Returns without copying when the source is missing or a directory. An existing destination
     * only gets a printed stack trace and is then overwritten.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
    	// just in case...
    	if(destFile.exists()){
    		new RuntimeException("Copy file and dest already exists!" + destFile).printStackTrace();
    	}
    	
    	if (!sourceFile.exists() || sourceFile.isDirectory())
    		return;
    	
		FileInputStream fromStream = new FileInputStream(sourceFile);
		FileOutputStream toStream = new FileOutputStream(destFile);
		copyFileStreams(fromStream, toStream);
		fromStream.close();
		toStream.close();
    }
    
    /**
     * Copies in 4096-byte blocks until read reports end of stream; neither stream is closed here.
     */
    public static void copyFileStreams(InputStream from, OutputStream to) throws IOException {
    	byte[] buffer = new byte[4096];
    	while(true){
    	  int bytesRead = from.read(buffer);
    	  if(bytesRead < 0) break;
    	  to.write(buffer, 0, bytesRead);
    	}
    }
    
    /**
     * Any failure, such as the two paths lying on different volumes or a file system without hard
     * links, is returned as false.
     */
    public static boolean createHardLink(String source, String target) {
    	try {
    		java.nio.file.Files.createLink(new File(target).toPath(), new File(source).toPath());
    		return true;
    	} catch (Exception e) {
    		return false;
    	}
    }
    
    public static boolean hardLinkFile(String source, String target) {
    	return hardLinkFile(source, target, false);
    }
    
    /**
     * With force an existing target is deleted first, as sync needs for the empty files reserved
     * by uniqueDecipherFile; without it, an existing target throws. A failed link falls back to a
     * byte copy, and false comes only from a copy that throws.
     */
    public static boolean hardLinkFile(String source, String target, boolean force) {
    	if (new File(target).exists()) {
    		if(!force){
    			throw new RuntimeException("Creating link and dest already exists." + target);
    		}
    		else {
    			new File(target).delete();
    		}
    	}
    	
    	if (!createHardLink(source, target)) {
    		try {
    			System.out.println("hard link failed, copying manually.");
    			copyFile(source, target);
    		} catch (IOException e) {
    			e.printStackTrace();
    			return false;
    		}
    	}
    	
    	return true;
    }
    
	public boolean shouldPreprocessFiles() {
		return true;
	}

	public boolean handleFileWithDomain() {
		return false;
	}
	/**
	 * Records a backup file in map under its device path when it is an SMS file outside Drafts,
	 * one of the address-book databases or mail recents, from HomeDomain, MediaDomain or no
	 * domain. sms.db and its WAL are decrypted at once into temporary files and stored under the
	 * keys sms.db and sms.db-wal, which sync reads; the WAL is written beside the decrypted sms.db
	 * already in the map, so it depends on sms.db having been handled before it.
	 */
	@SuppressWarnings("unchecked")
	public void handleFile(HashMap map, String key, String file, String domain, byte[] enc_key, Short flags, Keybag keybag, Map shaToDecryptMap)
	{	
		// only accept files we think we can use.
		if (domain != null && !domain.equals("HomeDomain") && !domain.equals("MediaDomain")){
			return;
		}
		
		// The device path is kept for the key data, since key is renamed below.
		String path = key;
		if ((key.startsWith("Library/SMS") && !key.startsWith("Library/SMS/Drafts")) || key.contains("AddressBook.sqlitedb") || key.contains("AddressBookImages.sqlitedb") || key.contains("Library/Mail/Recents") ) {
			File realFile = new File(file);
			//now it is time to copy out the database
			//this should only happen on the sms.db file
			if(domain != null && domain.equals("HomeDomain") 
					&& (key.endsWith("Library/SMS/sms.db") || key.endsWith("Library/SMS/sms.db-wal"))){
				try {
					String newKey = "sms.db";
					// the backup file may not exist
					if(realFile.exists()){
						File newFile;
						if(key.endsWith("sms.db")){
							newFile = File.createTempFile("sms", ".db");	
						} else if(key.endsWith("sms.db-wal")){
							String smsDB = (String) map.get("sms.db");
							newFile = new File(smsDB + "-wal");
							newKey = "sms.db-wal";
						} else {
							throw new RuntimeException("neither wal nor sms.db " +domain+"--"+key);
						}
						newFile.deleteOnExit();
						String newFilePath = newFile.getAbsolutePath();
						
						InputStream smsDBDecoder = null;	
						// The record is built from the original domain and path, and the
						// decrypting stream is copied whole into the temporary file.
						MBDB.Record r = EncryptionReader.makeTempRecord(domain,key,enc_key,flags);
						smsDBDecoder = EncryptionReader.openEncryptedFileForRead(realFile, r, keybag);
						OutputStream outStream = new FileOutputStream(newFile);
						copyFileStreams(smsDBDecoder,outStream);
						outStream.close();
						smsDBDecoder.close();
						file = newFilePath;
					}
					key = newKey;
				} catch(IOException ioe){
					// copy failed: keep the original file path and move on
				}
			}
			
			map.put(key, file);
			
			// Key data is kept only for encrypted backups with a key longer than four bytes, under
			// the backup file's own name, which is how sync and handleBackupLocation look it up.
			if(shaToDecryptMap != null && keybag != null && enc_key != null && enc_key.length > 4){
				TreeMap decryptData = new TreeMap<String,Object>();
				if (enc_key != null)
					decryptData.put("key",enc_key);
                if (flags != null)
                    decryptData.put("flags",flags);
                if (domain != null)
                    decryptData.put("domain",domain);
                if (path != null)
                    decryptData.put("path",path);	
                
                shaToDecryptMap.put(realFile.getName(), decryptData);
			}
		}
	}
	
	public boolean handleEncryptedBackups(){
		return true;
	}
	
	public boolean parseBackupMBDB() {
		return true;
	}

	//backupLocationTable stores backup locations that could not
	//be associated with a device.
	private HashMap<String,ArrayList<String>> backupLocationTable = new HashMap<String,ArrayList<String>>();

	/**
	 * Saves decrypted copies of the device's message database and, when present, its mail-recents
	 * database out of a backup folder, found by their fixed backup file names. A device without a
	 * udid gets a temporary copy listed in backupLocationTable under its did; a known one gets
	 * files named after the backup date in a folder named by its udid, which savedFileLocations
	 * lists later. Any failure is rethrown as a RuntimeException.
	 */
	public void handleBackupLocation(long did, String backupFolderPath, Map deviceInfo){
		try {
			String key = String.valueOf(did);
			
			File dbPath = new File(backupFolderPath+File.separator+"3d0d7e5fb2ce288813306e4d4636395e047a3d28");
			File mailRecentsPath = new File(backupFolderPath+File.separator+"75b12106910f0b106f64d72eb75397427884fd5a");//used to associate addresses with dates
			// Falls back to the same name with the .mddata extension; with neither present nothing
			// is saved.
			if(!dbPath.exists())
				dbPath = new File(backupFolderPath+File.separator+"3d0d7e5fb2ce288813306e4d4636395e047a3d28.mddata");
			
			if(!dbPath.exists()) return;
			if(backupFolderPath == null) return;
			if(deviceInfo == null) return;
			
		    @SuppressWarnings("unchecked")
			HashMap<String,Map> shaToKeys = (HashMap<String, Map>) deviceInfo.get("shaToKeys");
	    	Keybag maybeKeybag = (Keybag)deviceInfo.get("keybag");
	    	if(shaToKeys == null) shaToKeys = new HashMap<String,Map>();
	    	
	    	String realUDID =(String) deviceInfo.get("udid");
	    	Long dateLong = (Long)deviceInfo.get("datelong");
	    	
			if(realUDID == null){
				// unknown udid: only decrypt into a temporary file
				ArrayList<String> locations = backupLocationTable.get(key);
				if(locations == null){
					locations = new ArrayList<String>();
					backupLocationTable.put(key, locations);
				}
				File tempFile = File.createTempFile("sms", ".db");
				tempFile.deleteOnExit();
				@SuppressWarnings("resource")
				Map keyInfo = shaToKeys.get(dbPath.getName());
				// Here key data is required; without it the call fails.
				if(keyInfo == null) throw new RuntimeException("wait no" + dbPath.getName());
				
				MBDB.Record r = EncryptionReader.makeTempRecord("HomeDomain", "Library/SMS/sms.db",
						(byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"));
				EncryptionReader.decryptFile(dbPath, r, maybeKeybag, tempFile);
				locations.add(tempFile.getAbsolutePath());
			} else {
				File newUDIDFolder = new File(decipherAppDir+File.separator+realUDID);
				boolean copy = true;
				// If the per-udid folder cannot be created, nothing is copied.
				if(!newUDIDFolder.exists()){
					boolean directoryMade = newUDIDFolder.mkdirs();
					copy = directoryMade;
				}
				// Names carry the backup date, e.g. datelong 1400000000000 gives
				// sms1400000000000.db and mr1400000000000.db; an existing file of that name is
				// never rewritten, so each backup is decrypted once.
				File recentsDest = new File(newUDIDFolder, "mr"+dateLong+".db");
				File dest = new File(newUDIDFolder, "sms"+dateLong+".db");
				
				
				if(copy){
					if(!dest.exists()){
						@SuppressWarnings("resource")
						Map keyInfo = shaToKeys.get(dbPath.getName());
						if(keyInfo == null) keyInfo = new TreeMap<String,Object>();
						
						MBDB.Record r = EncryptionReader.makeTempRecord("HomeDomain", "Library/SMS/sms.db",
								(byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"));
						EncryptionReader.decryptFile(dbPath, r, maybeKeybag, dest);
					}
					
					if(!recentsDest.exists() && mailRecentsPath.exists()){
						@SuppressWarnings("resource")
						Map keyInfo = shaToKeys.get(mailRecentsPath.getName());
						if(keyInfo == null) keyInfo = new TreeMap<String,Object>();
						
						MBDB.Record r = EncryptionReader.makeTempRecord("HomeDomain", "Library/Mail/Recents",
								(byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"));
						EncryptionReader.decryptFile(mailRecentsPath, r, maybeKeybag, recentsDest);
					}
				}	
			}
		} catch (Exception e){throw new RuntimeException(e);}
		
	}	

	/**
	 * Lists saved database copies of a device: the temporary copies from backupLocationTable
	 * first, then files in the device's udid folder whose names start with prefix ("sms" or "mr")
	 * and end in "db", newest modification first. Needs devices filled by loadDeviceInfo; a device
	 * not in it yields only the temporary copies.
	 */
	private ArrayList<String> savedFileLocations(long did, final String prefix){
		ArrayList<String> unknownUDIDLocations = backupLocationTable.get(String.valueOf(did));
		if(unknownUDIDLocations == null){
			unknownUDIDLocations = new ArrayList<String>();
		}
		HashMap device = (HashMap)devices.get(String.valueOf(did));
		if(device == null) return unknownUDIDLocations;
		String udid = (String)device.get("udid");
		if(udid == null) return unknownUDIDLocations;
		File UDIDFolder = new File(decipherAppDir+File.separator+udid);
		
		File[] smsdbs = UDIDFolder.listFiles(new FilenameFilter(){
			public boolean accept(File dir, String name){
				return name.startsWith(prefix) && name.endsWith("db");
			}
		});
		if(smsdbs == null){
			return unknownUDIDLocations;
		}
		//sort them in order: newest file is at index 0, and oldest is at index end.
		Arrays.sort(smsdbs, new Comparator<File>(){
			public int compare(File f1, File f2){
				long f1t = f1.lastModified();
				long f2t = f2.lastModified();
				// The difference is reduced to its sign rather than cast to int, which could
				// overflow for far-apart times.
				long res = f1t - f2t;
				if(res > 0){
					return -1;
				} else if(res == 0){
					return 0;
				} else {
					return 1;
				}
			}
			public boolean equals(Object other){
				return other == this;
			}
		}
		);
		for(File f : smsdbs){
			unknownUDIDLocations.add(f.getAbsolutePath());
		}
		return unknownUDIDLocations;
	}	

	/**
	 * Bounds used by isAbsurdDate; nowDate is fixed when the class loads, one day ahead of that
	 * moment.
	 */
	private static final Date twoThousandSix = new Date(1136073600000L);
	private static final Date nowDate = new Date(new Date().getTime()+(1000l * 60l * 60l * 24l));


	/**
	 * recoverDBTemp serves the SQL lookups for one recovery file (handle table, schema); carving
	 * reads the saved file itself.
	 */
	private void recoverOpen(String path) throws PDBException {
		recoverDBTemp = SqliteJDBC.connectToDB(path);
	}

	/**
	 * Returns null when no handle row has that ROWID, for example because it was deleted.
	 */
	private String lookupHandle(long handle_id) throws PDBException {
		try {
			PreparedStatement st = recoverDBTemp.prepareStatement("SELECT id FROM handle WHERE ROWID=?");
			st.setLong(1, handle_id);
			ResultSet rs = st.executeQuery();
			String id = rs.next() ? SqliteJDBC.getEmojiSafeString(rs, 1) : null;
			st.close();
			return id;
		} catch (SQLException e) {
			throw new PDBException(e.toString());
		}
	}

	private void recoverClose() throws PDBException {
		try {
			recoverDBTemp.close();
			recoverDBTemp = null;
		} catch (SQLException e) {
			throw new PDBException(e.toString());
		}
	}
	
	// carves what is left of deleted message records out of the raw file (see SqliteCarver)
	public void recoverFromFile(String recover_db_path, long maxHandle, boolean aggressive) throws PDBException {
		// Reads the message table's column names and declared types from the copy, so records are
		// decoded with the layout of this very file; a schema without a text column yields
		// nothing.
		try {
			ArrayList<String> names = new ArrayList<String>(), types = new ArrayList<String>();
			java.sql.Statement st = recoverDBTemp.createStatement();
			ResultSet rs = st.executeQuery("PRAGMA table_info(message)");
			while (rs.next()) {
				names.add(rs.getString(2).toLowerCase());
				types.add(rs.getString(3));
			}
			st.close();
			if (names.indexOf("text") < 0) return;
			String[] decl = types.toArray(new String[0]);
			int text = names.indexOf("text"), handle = names.indexOf("handle_id"), address = names.indexOf("address");
			int date = names.indexOf("date"), fromMe = names.indexOf("is_from_me"), flags = names.indexOf("flags");
			Object[] v = new Object[decl.length];
			// Each free chunk is scanned at every byte offset; readRecord returns the record's end
			// offset, or a negative value when none starts there, and fills v with the decoded
			// columns. Only records whose text is a byte string count.
			for (byte[] c : SqliteCarver.freeChunks(recover_db_path)) {
				int loose = 0;
				for (int p = 0; p < c.length; p++) {
					int end = SqliteCarver.readRecord(c, p, decl, v);
					if (end < 0 || !(v[text] instanceof byte[])) continue;
					// In aggressive mode the gap between the previous record's end and this
					// record's start is searched for loose text.
					if (aggressive) lostFragments(c, loose, p);
					long d = date >= 0 && v[date] instanceof Long ? (Long)v[date] : 0;
					if (d > 100000000000L) d /= 1000000000L; // iOS 11+ nanoseconds
					// in is 1 for incoming, 0 for outgoing, -1 for unknown. is_from_me is used
					// when the schema has it, otherwise bit 1 of flags; e.g. flags 3 has the bit
					// set and gives 0.
					int in = -1; // direction unknown when its bytes are gone: a fragment
					if (fromMe >= 0 && v[fromMe] instanceof Long) in = (Long)v[fromMe] == 0 ? 1 : 0;
					else if (fromMe < 0 && flags >= 0 && v[flags] instanceof Long) in = ((Long)v[flags] & 1) == 0 ? 1 : 0;
					// With handle_id the address is resolved through the handle table later;
					// otherwise the address column is used, or "Deleted Contact" when its bytes
					// are gone.
					if (handle >= 0) {
						lostMessageCB(v[handle] instanceof Long ? (Long)v[handle] : -1, (byte[])v[text], d, in);
					} else {
						String number = address >= 0 && v[address] instanceof byte[] ? new String((byte[])v[address], SqliteJDBC.UTF8_CHARSET) : "Deleted Contact";
						lostMessageCB(number, new String((byte[])v[text], SqliteJDBC.UTF8_CHARSET), d, in);
					}
					loose = end;
					// The loop's increment then resumes right at end, so bytes inside a found
					// record are not scanned again.
					p = end - 1;
				}
				// The tail after the last record is searched too.
				if (aggressive) lostFragments(c, loose, c.length);
			}
		} catch (IOException e) {
			throw new PDBException(e.toString());
		} catch (SQLException e) {
			throw new PDBException(e.toString());
		}
	}

	// loose text in free space, direction unknown
	private void lostFragments(byte[] c, int from, int to) {
		for (byte[] run : SqliteCarver.textRuns(c, from, to, 8)) {
			lostMessageCB(-1, run, 0, -1);
		}
	}
	/**
	 * Counts exact matches in txt; realDate must be seconds since 2001, as stored there.
	 */
	public int count(String device, String name, String message, long realDate, int incoming) throws PDBException {
		return (int)selectLong("SELECT count(*) FROM txt WHERE did=? AND other=? AND msg=? AND date=? AND incoming=?", device, name, message, realDate, incoming);
	}
    /**
     * Dates before twoThousandSix or past nowDate are treated as misread.
     */
    public static final boolean isAbsurdDate(Date date) {
		return date.before(twoThousandSix) || date.after(nowDate);
	}

    /**
     * Returns 0 when the copy has no handle table or the table is empty.
     */
    private long lookupMaxHandle() {
		try {
			java.sql.Statement st = recoverDBTemp.createStatement();
			ResultSet rs = st.executeQuery("SELECT max(ROWID) FROM handle");
			long max = rs.next() ? rs.getLong(1) : 0;
			st.close();
			return max;
		} catch (SQLException e) {
			return 0; // no handle table before iOS 6
		}
    }
    
    /**
     * Per-run recovery state, set by getLostMessagesForDevice and read by the lostMessageCB
     * overloads; recoverDID is the did as text.
     */
    private String recoverDID;
    private ArrayList<RecoveredMessage> recoverList;
    private ArrayList<RecoveredMessage> fragmentList;
    /**
     * Maps seconds since 2001 to the set of addresses mail recents recorded at that second.
     */
    private HashMap<Long,Set<String>> recoverDatesToNumbers;
    /**
     * Both handle maps are reset for each backup file, since handle ids belong to one file:
     * addresses found so far, and messages filed under a placeholder name that wait for one.
     */
    private HashMap<Long,String> handleIDToAddress;    
    private HashMap<Long,ArrayList<RecoveredMessage>> handleIDToMessages;
    private Connection recoverDBTemp;

	/**
	 * Resolves a handle id to an address: first the copy's handle table, then addresses already
	 * found for that id in this file, then mail-recents addresses at the same second when the id
	 * is not above the table's largest. Such a find is remembered and renames messages already
	 * filed under "Deleted Contact <id>". A negative id skips all of this.
	 */
	public void lostMessageCB(long handle_id, String message, long dateLong, int incomingInt) {
		String number = null;
		Long handle = null;
		
		// find the address corresponding to the handle of the message
		if (handle_id >= 0){
			try {
				String existingInfo = lookupHandle(handle_id);
				if (existingInfo != null) {
					number = existingInfo;
				}
			} catch (PDBException e) {
				throw new RuntimeException(e);
			}
			
			// was not already present
			if(number == null){
				// handle is set only when the handle table has no row, so the placeholder branch
				// below applies just to ids missing from it.
				handle = new Long(handle_id);
				number = handleIDToAddress.get(handle);
			}
			
			// fall back to the addresses recorded in mail recents at the same date.
			// this might return more than one address.
			if (number == null) {
				long maxHandle = lookupMaxHandle();
				if (handle_id <= maxHandle) {
					Set<String> numbers = recoverDatesToNumbers.get(new Long(dateLong));
					if (numbers != null) {
						String address = StringUtils.join(numbers, "|");
						number = address;
						handleIDToAddress.put(handle, address);
						// Earlier messages of this id get the found address, and the list is
						// dropped since they no longer need renaming.
						ArrayList<RecoveredMessage> fixem = handleIDToMessages.get(handle);
						if (fixem != null) {
							for(RecoveredMessage m : fixem) {
								m.name = address;
							}
							handleIDToMessages.remove(handle);
						}
					}
				}
			}
		}
		
		// no connection to old db at all
		if (number == null && handle != null) {
			// Example: an unresolved handle 17 gives "Deleted Contact 17"; only messages accepted
			// into recoverList come back non-null and are kept for later renaming.
			number = "Deleted Contact " + handle_id;
			// insert the message under the name "Deleted Contact <handle>" and
			// keep a reference on the side so it can be renamed if the address is found later
			RecoveredMessage rm = lostMessageCB(number, message, dateLong, incomingInt);
			if (rm != null) {
				ArrayList<RecoveredMessage> fixem = handleIDToMessages.get(handle);
				if (fixem == null) {
					fixem = new ArrayList<RecoveredMessage>();
					handleIDToMessages.put(handle, fixem);
				}
				fixem.add(rm);
			}				
		}
		else {			
			Set<String> numbers = recoverDatesToNumbers.get(new Long(dateLong));
			if (numbers != null) {
				number = StringUtils.join(numbers, "|");
			}
			else if (number == null) {
				// Only a negative id with no date match reaches here with no number.
				number = "Deleted Contact";
			}
			
			lostMessageCB(number, message, dateLong, incomingInt);
		}
	}
	
	
	public void lostMessageCB(long handle_id, byte[] bytes, long dateLong, int incomingInt) {
		// gotta decode
		CharBuffer original = SqliteJDBC.UTF8_CHARSET.decode(ByteBuffer.wrap(bytes));
		this.lostMessageCB(handle_id, original.toString(), dateLong, incomingInt);
	}
	
	
	/**
	 * Returns the message only when it went into recoverList; null for empty text, attachment
	 * data, duplicates, fragments and a failed count.
	 */
	public RecoveredMessage lostMessageCB(String number, String message, long dateLong, int incomingInt) {
		if(message == null) return null;		
		message = message.trim();
		if(message.length() == 0) return null;
		
		RecoveredMessage m = new RecoveredMessage();
		setDate(m, dateLong);
		Date date = m.date;
		
		boolean unsure = false;
		// Fragments skip the attachment-data filter and go to fragmentList.
		if (incomingInt < 0) {
			m.unknownIncoming = true;
			unsure = true;
		}
		else if (message.indexOf("bplist") >= 0 || message.indexOf("Madridp") >= 0 || message.indexOf("jpgpublic") >= 0) {
			// never record messages that do any of these things, they are from the attachment data
			return null;
		}
		
		// A date outside the plausible range is replaced on the message by 0, the 2001 epoch; the
		// comparisons below still use the date as read.
		if (isAbsurdDate(date)) {
			setDate(m, 0);
		}
		
		boolean incoming = (incomingInt != 0);
		// Each new message is compared with every message kept so far, so the cost grows with the
		// square of the count.
		for (int i = 0; i < recoverList.size(); i++) {
			Message other = recoverList.get(i);
			if(other.device.equals(this.recoverDID) && other.date.equals(date) && other.name.equals(number) && other.incoming == incoming && other.message.equals(message)) {
				return null;
			}
		}
		
		// do not duplicate fragments; if we are uncertain of the incoming status,
		// any fragment with the same text counts as a duplicate.
		for (int i = 0; i < fragmentList.size(); i++) {
			Message other = fragmentList.get(i);
			if(other.device.equals(this.recoverDID) && other.date.equals(date) && other.name.equals(number) && other.incoming == incoming && other.message.equals(message)) {
				return null;
			}
			else if(unsure && other.message.equals(message)) {
				return null;
			}

		}
		
		try {
			// realDate is seconds since 2001, the form txt.date holds, so a message still in the
			// main log is found and marked inMainLog.
			int count = this.count(this.recoverDID, number, message, m.realDate, incomingInt);
			m.device = this.recoverDID;
			m.name = number;
			m.incoming = incoming;
			m.message = message;
			m.inMainLog = (count > 0);
						
			if (unsure) {
				fragmentList.add(m);
			}
			else {
				recoverList.add(m);
				return m;
			}
		}
		catch (PDBException e) {
			System.out.println(e);
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static long normalizedTimestamp(long date){
		// small values are seconds since 2001; convert them to unix seconds.
		if(date < 978307200){
			// Example: 400000000 becomes 1378307200; 1378307200 stays as it is.
			return date + 978307200;
		}
		return date;
	}
	
	/**
	 * Example: 400000000 and 1378307200 both give the same Date, and realDate 400000000 either
	 * way.
	 */
	public static void setDate(Message m, long date){
		// values below 978307200L are taken as seconds since 2001 (Apple epoch),
		// larger ones as unix seconds.
		if(date < 978307200L){
			m.date = new Date((date + 978307200L) * 1000L);
			if(m instanceof RecoveredMessage){
				((RecoveredMessage)m).realDate = date;
			}
		} else {
			m.date = new Date(date * 1000L);
			if(m instanceof RecoveredMessage){
				((RecoveredMessage)m).realDate = date - 978307200L;
			}
		}
	}
    
	private HashMap<Long,Set<String>> getDatesToNumbers(String did) {
		// Reads every saved mail-recents copy of the device; the first that fails stops reading
		// the rest, and what was gathered so far is returned.
		ArrayList<String> mailRecentLocations = savedFileLocations(Long.parseLong(did), "mr");
		HashMap<Long,Set<String>> retVal = new HashMap<Long,Set<String>>();
		
		for (String path : mailRecentLocations) {
			try {
				Connection mrConn = SqliteJDBC.connectToDB(path);
		
				PreparedStatement stmt;
				ResultSet recents;
				try {
					stmt = mrConn.prepareStatement("SELECT address, dates FROM recents WHERE bundle_identifier='com.apple.MobileSMS'");
					recents = stmt.executeQuery();
				}
				catch (SQLException sqle) {
					// This form joins a contacts table, for schemas where recents has no address
					// column.
					stmt = mrConn.prepareStatement("SELECT contacts.address, dates FROM recents LEFT OUTER JOIN contacts ON (recent_id = recents.ROWID) WHERE bundle_identifier='com.apple.MobileSMS'");
					recents = stmt.executeQuery();
				}
				
				while (recents.next()) {
					String addr = SqliteJDBC.getEmojiSafeString(recents, 1);
					if (addr == null)
						continue;
					String dates = recents.getString(2);
					if (dates == null)
						continue;
					
					String[] dateList = dates.split(":");
					for (int i = 0; i < dateList.length; i++) {
						// store the address under both the rounded-up and rounded-down
						// seconds since 2001.
						long unixMillis = Long.parseLong(dateList[i]);
						// Each colon-separated entry is unix milliseconds and is stored under both
						// the ceiling and floor second: 1378307200500 gives 400000001 and
						// 400000000, so a message date rounded either way matches.
						Long time1 = new Long((long)Math.ceil(((double)unixMillis / 1000)) - 978307200L);
						Long time2 = new Long((long)Math.floor(((double)unixMillis / 1000)) - 978307200L);
						Set<String> recps1 = retVal.get(time1);
						if (recps1 == null) {
							recps1 = new TreeSet<String>();
							retVal.put(time1, recps1);
						}
						
						Set<String> recps2 = retVal.get(time2);
						if (recps2 == null) {
							recps2 = new TreeSet<String>();
							retVal.put(time2, recps2);
						}
							
						recps1.add(addr);
						recps2.add(addr);
					}
				}
			}
			catch (Exception e) {
				System.out.println(e);
				e.printStackTrace();
				break;
			}
		}
		
		return retVal;
	}
	
    /**
     * Returns two lists, recovered messages and fragments, gathered from every saved sms copy of
     * the device. Progress counts four steps per backup plus one: with two backups the total is 9
     * and backup i reports 4i+1 to 4i+4. A failing backup is printed and skipped. The per-run
     * fields are cleared at the end, while the returned array still holds both lists.
     */
    @SuppressWarnings("rawtypes")
	public ArrayList[] getLostMessagesForDevice(String did, LostMessageProgress lmp, boolean aggressive){
	    recoverList = new ArrayList<RecoveredMessage>();
	    fragmentList = new ArrayList<RecoveredMessage>();
	    ArrayList[] retVal = {recoverList, fragmentList};

	    recoverDID = did;
	    // Needs devices filled by loadDeviceInfo, as savedFileLocations looks up the udid there.
	    recoverDatesToNumbers = getDatesToNumbers(did);
	    
	    ArrayList<String> locations = savedFileLocations(Long.parseLong(did), "sms");
	    if (locations == null || locations.size() == 0) {
	    	recoverList = null;
	    	recoverDatesToNumbers = null;
	    	return retVal;
	    }
	    
	    final int steps_per_backup = 4;
	    lmp.progressTotal((locations.size() * steps_per_backup) + 1);
	    
	    for (int i = 0; i < locations.size(); i++) {
	    	handleIDToAddress = new HashMap<Long,String>();
	    	handleIDToMessages = new HashMap<Long,ArrayList<RecoveredMessage>>();
	    	lmp.progressSelection((steps_per_backup * i) +  1);
	    	String path = locations.get(i);
		    try {
			    // SQL lookups go to a temporary copy, while recoverFromFile carves the saved file
			    // at its own path.
			    File dbTemp = File.createTempFile("recDBtemp", ".sqlite3");
			    copyFile(new File(path), dbTemp);
			    lmp.progressSelection((steps_per_backup * i) + 2);
			    recoverOpen(dbTemp.getAbsolutePath());
			    recoverFromFile(path, lookupMaxHandle(), aggressive);
			    lmp.progressSelection((steps_per_backup * i) + 3);
			    recoverClose();
			    dbTemp.delete();
			    lmp.progressSelection((steps_per_backup * i) + 4);
		    }
		    catch(PDBException e){
			    System.out.println(e);
			    e.printStackTrace();
		    }
		    catch (IOException e) {
			    System.out.println(e);
			    e.printStackTrace();
		    }
	    }
	    
	    handleIDToAddress = null;
	    handleIDToMessages = null;
	    recoverList = null;	
	    recoverDID = null;
	    fragmentList = null;
	    recoverDatesToNumbers = null;
	    return retVal;
    }
    
    /**
     * mid 0 makes the row visible and orig_mid -1 marks it as not from a sync; did and date are
     * parsed from text, date being seconds since 2001, and any nonzero incoming is stored as 1.
     */
    public void insertMessage(String did, String name, String msg, String date, int incoming) throws PDBException {
    	exec("INSERT INTO txt (did, mid, orig_mid, other, incoming, date, msg) VALUES (?, 0, -1, ?, ?, ?, ?)", Long.parseLong(did), name, incoming != 0 ? 1 : 0, Long.parseLong(date), msg);
    }
    /**
     * Inserts realDate, the 2001-based seconds txt uses; the first failure stops the loop with a
     * RuntimeException and leaves earlier inserts in place.
     */
    public void insertMessages(ArrayList<RecoveredMessage> messages) {
    	for (int i = 0; i < messages.size(); i++) {
    		try {
    			RecoveredMessage m = messages.get(i);
    			insertMessage(m.device, m.name, m.message, String.valueOf(m.realDate), (m.incoming ? 1 : 0));
    		}
    		catch(PDBException e) {
    			throw new RuntimeException("Error inserting lost message ", e);
    		}
    	}
    }
    
    public native void nastyDBCleanup40();
    
    /**
     * Tries the name without its extension plus suffix, then the full picture path plus suffix,
     * and returns the key found with the given hint, or null. Example: IMG_1.jpg gives
     * IMG_1-preview_v2-l@2x~iphone.png, then IMG_1.jpg-preview_v2-l@2x~iphone.png.
     */
    private Pair<String,String> getiOS7PreviewFor(Map files, String picturePath, String dropExtension, String suffix, String hint){
    	String previewPath = dropExtension + suffix;
    	if(files.get(previewPath) != null){
    		return new Pair<String,String>(previewPath, hint);
    	}
    	previewPath = picturePath + suffix;
    	if(files.get(previewPath) != null){
    		return new Pair<String,String>(previewPath, hint);
    	}
    	return null;
    }
    
    /**
     * Keyed by did as text; each value maps field names to that device row's values.
     */
    private HashMap devices = null; // assigned in loadDeviceInfo, filled by dinfo
    
    // called by devices() for each device
    private void dinfo(long did, String udid, String name, String version, long date, String type, String number) {
        // The keys match those sync reads from its info map (udid, name, version, datelong, type,
        // number); number is put only when stored.
        HashMap device = new HashMap();
        Long dido = new Long(did);
        
        device.put("did", dido);
        device.put("udid", udid);
        device.put("name", name);
        device.put("version", version);
        device.put("datelong", new Long(date));
        device.put("type", type);
        if (number != null) {
        	device.put("number", number);
        }
        
        devices.put(dido.toString(), device);
    }
    
    private void devices() {
    	try {
    		ResultSet rs = select(db, "SELECT did, udid, name, version, modified, type, number FROM devices");
    		while (rs.next())
    			dinfo(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getLong(5), rs.getString(6), rs.getString(7));
    		rs.close();
    	} catch (SQLException e) {
    		throw new RuntimeException(e);
    	}
    }

    /**
     * Rebuilds the map from the devices table on each call; savedFileLocations reads it too.
     */
    public HashMap loadDeviceInfo() {
    	devices = new HashMap();    	
    	devices();
    	return devices;
    }
    
    /**
     * A SQL error becomes a RuntimeException.
     */
    public int countDevices() {
    	try {
    		return (int)selectLong("SELECT count(*) FROM devices");
    	} catch (PDBException e) {
    		throw new RuntimeException(e);
    	}
    }
    
    
    /**
     * One phonebook row; x, y, w and h are the crop values stored by syncAB, and realImage is not
     * set here.
     */
    public class AddressBookEntry {
    	String number;
    	String name;
    	String organization;
    	int x, y, w, h;
    	byte[] img;
    	Image realImage;
    	int did;
    	
    	public String toString() {
    		if (img == null) {
    			return name;
    		}
    		else if (realImage != null) {
    			return name + " loaded image";
    		}
    		else {
    			return name + " " + img.length + " (x: " + x + ", y: " + y + ", w: " + w + ", h: " + h + ")";
    		}
    	}
    }

    private HashMap ab = null; // assigned in loadPhoneBook, filled by abinfo
    // called by phonebook() for each address book entry
    private void abinfo(String number, String name, String org, int x, int y, int w, int h, byte[] img, int did) {
    	// Entries are keyed by the number followed by the did, e.g. 15550102000 and 3 give
    	// "155501020003". A later row with the same key replaces the entry only when the entry has
    	// no image and the new row has one.
    	try {			
	        AddressBookEntry e = (AddressBookEntry)ab.get(number + did);
	        boolean force = false;
	    	
	        if (e == null) {
		        e = new AddressBookEntry();
		        force = true;
	        }
	        
	        if (force || (e.img == null && img != null)) {
			    e.number = number;
			    e.name = name;
			    e.organization = org;
			    e.x = x;
			    e.y = y;
			    e.w = w;
			    e.h = h;
			    e.img = img;
			    e.did = did;
			
			    ab.put(number + did, e);
		    }
    	}
    	catch (Exception e) {
    		System.out.println("Exception in abinfo: " + e);
    		e.printStackTrace();
    		throw new RuntimeException(e);
    	}
    }
    
    private void phonebook() {
    	try {
    		ResultSet rs = select(db, "SELECT number, name, organization, x, y, w, h, img, did FROM phonebook");
    		while (rs.next())
    			abinfo(rs.getString(1), rs.getString(2), rs.getString(3), rs.getInt(4), rs.getInt(5), rs.getInt(6), rs.getInt(7), rs.getBytes(8), rs.getInt(9));
    		rs.close();
    	} catch (SQLException e) {
    		throw new RuntimeException(e);
    	}
    }

    /**
     * Rebuilds the map from the phonebook table on each call.
     */
    public HashMap loadPhoneBook() {
    	ab = new HashMap();
    	phonebook();
    	return ab;
    }
	
}
