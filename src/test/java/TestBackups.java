import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;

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
		r.length = BigInteger.valueOf(data.length);
		r.dataHash = MessageDigest.getInstance("SHA-1").digest(data);
		r.unknown3 = records.size() + 1;
		records.add(r);
		Files.write(new File(dir, r.backupLocation()).toPath(), data);
		return r;
	}

	/** adds a file made from a local file */
	public MBDB.Record add(String domain, String path, File f) throws Exception {
		return add(domain, path, Files.readAllBytes(f.toPath()));
	}

	/** the file the record's data is stored in */
	public File fileFor(String domain, String path) {
		return new File(dir, MBDB.Record.getBackupLocation(domain, path));
	}

	/** writes Info.plist, Manifest.plist and Manifest.mbdb */
	public TestBackups write() throws Exception {
		PropertyListParser.saveAsXML(info, new File(dir, "Info.plist"));
		PropertyListParser.saveAsXML(manifest, new File(dir, "Manifest.plist"));
		MBDB.writeDB(records, new File(dir, "Manifest.mbdb"));
		return this;
	}

	/** makes a SQLite database in a temporary file from the given statements */
	public static File sqlite(File tmpDir, String name, String... sql) throws Exception {
		File f = new File(tmpDir, name);
		f.getParentFile().mkdirs();
		Connection c = DriverManager.getConnection("jdbc:sqlite:" + f.getAbsolutePath());
		Statement st = c.createStatement();
		for (String s : sql) st.executeUpdate(s);
		st.close();
		c.close();
		return f;
	}

	/** a date before 2016, as the code's era: year, month (1-12), day */
	@SuppressWarnings("deprecation")
	public static Date date(int year, int month, int day) {
		return new Date(year - 1900, month - 1, day, 12, 0, 0);
	}
}
