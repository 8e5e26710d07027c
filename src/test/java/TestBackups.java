import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.imageio.ImageIO;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/**
 * Builds made-up iOS 4-9 backups (Info.plist, Manifest.plist, Manifest.mbdb, sha1-named files)
 * with the project's own MBDB.writeDB, for tests.
 */
public class TestBackups {
	public final File dir;
	public final ArrayList<MBDB.Record> records = new ArrayList<MBDB.Record>();
	public final NSDictionary manifest = new NSDictionary();
	private final NSDictionary info = new NSDictionary();

	/** the default backup folder under the given home: home/Apple Computer/MobileSync/Backup */
	public static File backupRoot(File home) {
		// On Windows this is the default iTunes backup folder under the user's application data.
		return new File(home, "Apple Computer" + File.separator + "MobileSync" + File.separator + "Backup");
	}

	/** a backup folder named id under root, for the device udid; date is the backup date */
	public TestBackups(File root, String id, String udid, String name, String version, Date date) {
		dir = new File(root, id);
		dir.mkdirs();
		info.put("Device Name", name);
		info.put("Display Name", name);
		info.put("Product Version", version);
		info.put("Unique Identifier", udid);
		info.put("Product Type", "iPhone7,2");
		info.put("Phone Number", "+1 (555) 010-0000");
		info.put("Last Backup Date", date);
		info.put("IMEI", "013977000123456");
		info.put("Serial Number", "F2LTEST0SERIAL");
		manifest.put("Date", date);
		manifest.put("IsEncrypted", false);
		NSDictionary lockdown = new NSDictionary();
		lockdown.put("UniqueDeviceID", udid);
		lockdown.put("DeviceName", name);
		lockdown.put("ProductVersion", version);
		lockdown.put("ProductType", "iPhone7,2");
		manifest.put("Lockdown", lockdown);
		manifest.put("Applications", new NSDictionary());
	}

	/** adds a file record and its sha1-named data file; returns the record */
	public MBDB.Record add(String domain, String path, byte[] data) throws Exception {
		MBDB.Record r = new MBDB.Record(domain, path);
		// The length and the SHA-1 are taken from the same bytes written below, so a fresh record
		// always matches its file.
		r.length = BigInteger.valueOf(data.length);
		r.dataHash = MessageDigest.getInstance("SHA-1").digest(data);
		// Numbered from 1 in the order records are added.
		r.unknown3 = records.size() + 1;
		r.unknown1 = null; // no encryption key
		records.add(r);
		// The data file is named by the record's backupLocation, as fileFor names it.
		Files.write(new File(dir, r.backupLocation()).toPath(), data);
		return r;
	}

	/** adds a directory record */
	public MBDB.Record dir(String domain, String path) {
		MBDB.Record r = new MBDB.Record(domain, path, true);
		r.unknown1 = null;
		records.add(r);
		return r;
	}

	/** adds a file made from a local file */
	public MBDB.Record add(String domain, String path, File f) throws Exception {
		return add(domain, path, Files.readAllBytes(f.toPath()));
	}

	/** the file the record's data is stored in */
	public File fileFor(String domain, String path) {
		// Gives the same name add writes to, without needing the record.
		return new File(dir, MBDB.Record.getBackupLocation(domain, path));
	}

	/** writes Info.plist, Manifest.plist and Manifest.mbdb */
	public TestBackups write() throws Exception {
		PropertyListParser.saveAsXML(info, new File(dir, "Info.plist"));
		PropertyListParser.saveAsXML(manifest, new File(dir, "Manifest.plist"));
		// Records are written in the order they were added.
		MBDB.writeDB(records, new File(dir, "Manifest.mbdb"));
		return this;
	}

	/** encrypts every data file with its own key under a new keybag for password, as iTunes does, and marks the backup encrypted */
	public TestBackups encrypt(String password) throws Exception {
		byte[] blob = TestKeybags.makeKeybag(password);
		Keybag keybag = new Keybag(new NSData(blob), password);
		for (MBDB.Record r : records) {
			File f = new File(dir, r.backupLocation());
			// Directory records have no data file.
			if (!f.exists()) continue;
			r.flags = 3;
			// The encrypted file replaces the plain one under the same name.
			Files.move(r.createKeyAndEncrypt(keybag, f).toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		manifest.put("IsEncrypted", true);
		manifest.put("BackupKeyBag", new NSData(blob));
		return this;
	}

	/** a SQLite database whose rows from walSql are only in its -wal file: returns {database, wal} */
	public static File[] sqliteWithWal(File tmpDir, String name, String[] sql, String... walSql) throws Exception {
		File f = sqlite(tmpDir, name, sql);
		Connection c = DriverManager.getConnection("jdbc:sqlite:" + f.getAbsolutePath());
		Statement st = c.createStatement();
		st.execute("PRAGMA journal_mode=WAL");
		// With autocheckpoint off, the walSql rows stay in the -wal file instead of being moved
		// into the database.
		st.execute("PRAGMA wal_autocheckpoint=0");
		for (String s : walSql) st.executeUpdate(s);
		// Both copies are taken while the connection is open. Closing the last connection lets
		// SQLite checkpoint the WAL into the database and remove the -wal file.
		File[] copies = { new File(tmpDir, name + ".copy"), new File(tmpDir, name + ".copy-wal") };
		Files.copy(f.toPath(), copies[0].toPath());
		Files.copy(new File(f.getPath() + "-wal").toPath(), copies[1].toPath());
		c.close();
		return copies;
	}

	/** makes a SQLite database in a temporary file from the given statements */
	public static File sqlite(File tmpDir, String name, String... sql) throws Exception {
		File f = new File(tmpDir, name);
		// The name may hold subfolders.
		f.getParentFile().mkdirs();
		Connection c = DriverManager.getConnection("jdbc:sqlite:" + f.getAbsolutePath());
		Statement st = c.createStatement();
		for (String s : sql) st.executeUpdate(s);
		st.close();
		c.close();
		return f;
	}

	/** AddressBook.sqlitedb's statements; each contact is {first, last, phone (labelled Mobile) or email} */
	public static String[] addressBookSql(String[]... contacts) {
		ArrayList<String> ab = new ArrayList<String>();
		ab.add("CREATE TABLE ABPerson (ROWID INTEGER PRIMARY KEY, First TEXT, Last TEXT, Organization TEXT, JobTitle TEXT, StoreID INTEGER, LastSort TEXT)");
		ab.add("CREATE TABLE ABStore (ROWID INTEGER PRIMARY KEY, ExternalSyncTag TEXT)");
		ab.add("CREATE TABLE ABMultiValue (UID INTEGER PRIMARY KEY, record_id INTEGER, property INTEGER, label INTEGER, value TEXT)");
		ab.add("CREATE TABLE ABMultiValueLabel (value TEXT)");
		ab.add("CREATE TABLE ABMultiValueEntry (parent_id INTEGER, key INTEGER, value TEXT)");
		ab.add("CREATE TABLE ABMultiValueEntryKey (value TEXT)");
		// The only label row, so label 1 means Mobile.
		ab.add("INSERT INTO ABMultiValueLabel VALUES ('_$!<Mobile>!$_')");
		for (int i = 0; i < contacts.length; i++) {
			String[] c = contacts[i];
			ab.add("INSERT INTO ABPerson VALUES (" + (i + 1) + ", '" + c[0] + "', '" + c[1] + "', NULL, NULL, 0, '" + c[1] + "')");
			// A value with '@' is stored under property 4 with no label; anything else under
			// property 3 with label 1.
			ab.add("INSERT INTO ABMultiValue (record_id, property, label, value) VALUES (" + (i + 1) + ", " + (c[2].contains("@") ? "4, NULL" : "3, 1") + ", '" + c[2] + "')");
		}
		return ab.toArray(new String[0]);
	}

	/** adds AddressBook.sqlitedb (see addressBookSql) and AddressBookImages.sqlitedb, with a thumbnail for each contact (HomeDomain) */
	public void addAddressBook(File tmpDir, String[]... contacts) throws Exception {
		ArrayList<String> abi = new ArrayList<String>();
		abi.add("CREATE TABLE ABThumbnailImage (record_id INTEGER, format INTEGER, data BLOB)");
		abi.add("CREATE TABLE ABFullSizeImage (record_id INTEGER, crop_x INTEGER, crop_y INTEGER, crop_width INTEGER, crop_height INTEGER, data BLOB)");
		for (int i = 1; i <= contacts.length; i++) {
			abi.add("INSERT INTO ABThumbnailImage VALUES (" + i + ", 0, X'FFD8FFD9')");
			abi.add("INSERT INTO ABFullSizeImage VALUES (" + i + ", 1, 2, 30, 40, X'FFD8FFD9')");
		}
		add("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb", sqlite(tmpDir, "ab" + dir.getName() + ".db", addressBookSql(contacts)));
		add("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb", sqlite(tmpDir, "abi" + dir.getName() + ".db", abi.toArray(new String[0])));
	}

	/** adds an iOS 6+ Library/SMS/sms.db; each message is {chat, text, apple seconds or nanoseconds, "1" if sent, attachment name
	 *  or null[, service]}: chat is the handle, or handles joined by '|' for a group chat whose received messages come from the
	 *  first; service is iMessage unless given; an attachment is stored in MediaDomain with the given bytes */
	public void addMessages(File tmpDir, byte[] attachment, String[]... msgs) throws Exception {
		addMessages(tmpDir, attachment, 0, msgs);
	}

	/** the same, with the last inWal messages only in sms.db-wal */
	public void addMessages(File tmpDir, byte[] attachment, int inWal, String[]... msgs) throws Exception {
		ArrayList<String> sql = new ArrayList<String>(), chats = new ArrayList<String>();
		sql.add("CREATE TABLE handle (ROWID INTEGER PRIMARY KEY, id TEXT UNIQUE)");
		sql.add("CREATE TABLE message (ROWID INTEGER PRIMARY KEY, text TEXT, handle_id INTEGER, date INTEGER, is_from_me INTEGER, service TEXT, account TEXT)");
		sql.add("CREATE TABLE chat_message_join (chat_id INTEGER, message_id INTEGER)");
		sql.add("CREATE TABLE chat_handle_join (chat_id INTEGER, handle_id INTEGER)");
		sql.add("CREATE TABLE attachment (ROWID INTEGER PRIMARY KEY, filename TEXT)");
		sql.add("CREATE TABLE message_attachment_join (message_id INTEGER, attachment_id INTEGER)");
		int wal = 0;
		for (int i = 0; i < msgs.length; i++) {
			String[] m = msgs[i];
			// wal is the first statement of the first WAL message. With inWal 0, i never reaches
			// msgs.length, so wal stays 0 and the full list is written without a WAL.
			if (i == msgs.length - inWal) wal = sql.size();
			if (!chats.contains(m[0])) {
				chats.add(m[0]);
				for (String id : m[0].split("\\|")) {
					sql.add("INSERT OR IGNORE INTO handle (id) VALUES ('" + id + "')");
					// The chat id is the chat's 1-based place in chats, matching
					// chats.indexOf(m[0]) + 1 below.
					sql.add("INSERT INTO chat_handle_join SELECT " + chats.size() + ", ROWID FROM handle WHERE id='" + id + "'");
				}
			}
			// In a group chat, received messages take the first handle.
			String h = "(SELECT ROWID FROM handle WHERE id='" + m[0].split("\\|")[0] + "')";
			sql.add("INSERT INTO message VALUES (" + (i + 1) + ", '" + m[1] + "', " + h + ", " + m[2] + ", " + m[3] + ", '" + (m.length > 5 ? m[5] : "iMessage") + "', NULL)");
			sql.add("INSERT INTO chat_message_join VALUES (" + (chats.indexOf(m[0]) + 1) + ", " + (i + 1) + ")");
			if (m[4] != null) {
				// The attachment ROWID reuses the message number, so each message has at most one
				// attachment.
				sql.add("INSERT INTO attachment VALUES (" + (i + 1) + ", '~/Library/SMS/Attachments/00/00/" + m[4] + "')");
				sql.add("INSERT INTO message_attachment_join VALUES (" + (i + 1) + ", " + (i + 1) + ")");
				add("MediaDomain", "Library/SMS/Attachments/00/00/" + m[4], attachment);
			}
		}
		// Example: with 3 messages and inWal 1, wal is the size of sql when the third message
		// starts.
		addDatabase(tmpDir, "Library/SMS/sms.db", "sms" + dir.getName() + ".db", sql, inWal == 0 ? sql.size() : wal);
	}

	/** adds the database made from sql at the HomeDomain path; the statements from walStart on are only in its -wal file */
	private void addDatabase(File tmpDir, String path, String name, ArrayList<String> sql, int walStart) throws Exception {
		// walStart equal to the statement count means nothing goes to a WAL.
		if (walStart == sql.size()) {
			add("HomeDomain", path, sqlite(tmpDir, name, sql.toArray(new String[0])));
			return;
		}
		File[] db = sqliteWithWal(tmpDir, name, sql.subList(0, walStart).toArray(new String[0]), sql.subList(walStart, sql.size()).toArray(new String[0]));
		add("HomeDomain", path, db[0]);
		// The -wal file is a record of its own, at the database path plus "-wal".
		add("HomeDomain", path + "-wal", db[1]);
	}

	/** adds Library/Voicemail/voicemail.db and one N.amr per voicemail {sender or null, unix seconds, duration[, callback number]},
	 *  with the given audio */
	public void addVoicemails(File tmpDir, byte[] audio, String[]... vms) throws Exception {
		addVoicemails(tmpDir, audio, 0, vms);
	}

	/** the same, with the last inWal voicemails only in voicemail.db-wal */
	public void addVoicemails(File tmpDir, byte[] audio, int inWal, String[]... vms) throws Exception {
		ArrayList<String> sql = new ArrayList<String>();
		sql.add("CREATE TABLE voicemail (ROWID INTEGER PRIMARY KEY, sender TEXT, callback_num TEXT, date INTEGER, duration INTEGER)");
		for (int i = 0; i < vms.length; i++) {
			String[] v = vms[i];
			sql.add("INSERT INTO voicemail VALUES (" + (i + 1) + ", " + quote(v[0]) + ", " + quote(v.length > 3 ? v[3] : null) + ", " + v[1] + ", " + v[2] + ")");
			add("HomeDomain", "Library/Voicemail/" + (i + 1) + ".amr", audio);
		}
		// Each voicemail is one statement, so its last inWal statements are its last inWal
		// voicemails. With inWal 0 there is no WAL.
		addDatabase(tmpDir, "Library/Voicemail/voicemail.db", "vm" + dir.getName() + ".db", sql, sql.size() - inWal);
	}

	private static String quote(String s) {
		return s == null ? "NULL" : "'" + s + "'";
	}

	/** the bytes of a black picture in format ("png", "jpg"), padded with zeros to size bytes when it is shorter */
	public static byte[] image(String format, int width, int height, int size) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
		return Arrays.copyOf(out.toByteArray(), Math.max(size, out.size()));
	}

	/** a date before 2016, as the code's era: year, month (1-12), day */
	@SuppressWarnings("deprecation")
	public static Date date(int year, int month, int day) {
		// The deprecated constructor counts years from 1900 and months from 0, in local time, at
		// noon.
		return new Date(year - 1900, month - 1, day, 12, 0, 0);
	}
}
