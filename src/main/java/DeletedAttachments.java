import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Attachment directories are not deleted from the backup on the phone when the database is altered.
 * Thus, updating an iMessages db by deleting some conversations does not cause e.g. your images to
 * be deleted from the filesystem Apple uses.  So we search the filesystem for deleted attachments.
 */
public class DeletedAttachments {
	/**
	 * Scans the direct subfolders of each search path for backups. Each hit is a map with "file",
	 * "name" and, when known, "date". Search paths that don't exist are skipped.
	 */
	@SuppressWarnings("rawtypes")
	public static ArrayList<HashMap> filterBackupsForUDID(ArrayList<String> backupPaths, String udid)
			throws Exception {
		ArrayList<HashMap> retVal = new ArrayList<HashMap>();
		
		for (String searchPath : backupPaths) {
			File parent = new File(searchPath);
			if (!parent.exists()) {
				continue;
			}
			File[] possiblyBackups = parent.listFiles();
			if (possiblyBackups != null && possiblyBackups.length != 0) {
				for (File backup : possiblyBackups) {
					if (backup.exists() && backup.isDirectory()) {
						// Only a subfolder that contains this hashed file is treated as a backup.
						File smsdbF = new File(backup, "3d0d7e5fb2ce288813306e4d4636395e047a3d28");
						if (smsdbF.exists()) {
							// This is highly likely to be a distinct iPhone backup,
							// but what iPhone? Consult the Info.plist file,
							// which might not be here.
							String name = "Unknown Device";
							Date d = null;
							
							File infoF = new File(backup, "Info.plist");
							if (infoF.exists()) {
								// A parse failure propagates and ends the whole scan.
								NSDictionary infoDict = (NSDictionary)PropertyListParser.parse(infoF);
								if (infoDict != null) {
									NSString nsname = (NSString)infoDict.objectForKey("Unique Identifier");
									if (nsname != null) {
										String aUDID = nsname.toString();
										if (aUDID != null) {
											// The comparison ignores case. A backup without
											// Info.plist or without an identifier is kept, named
											// "Unknown Device".
											if (!udid.equalsIgnoreCase(aUDID)) {
												// wrong UDID, this is a different phone
												continue;
											}
										}
									}
									nsname = (NSString)infoDict.objectForKey("Display Name");
									if (nsname != null) {
										name = nsname.toString();
									}
									NSObject dateObject = infoDict.objectForKey("Last Backup Date");
									if (dateObject != null && dateObject instanceof NSDate) {
										NSDate nsdate = (NSDate) dateObject;
										d = nsdate.getDate();
									}
								}
							}
			
			
							HashMap backupToScan = new HashMap();
							backupToScan.put("file", backup);
							backupToScan.put("name", name);
							if (d != null) {
								backupToScan.put("date", d);
							}
							retVal.add(backupToScan);
						}
					}
				}
			}
		}
		
		return retVal;
	}

	/**
	 * Pairs a manifest record with the backup folder its file lives in.
	 */
	public static class BackupRecord {
		public File inBackup;
		public MBDB.Record mbdbRecord;
	}
	
	/**
	 * Find all the backup entries for the given backup folder
	 * @throws Exception if a file couldn't be read or something
	 * @return BackupRecords for the missing locations
	 */
	public static ArrayList<BackupRecord> addDeletedAttachmentsFor(File backupF, Set<String> hashesWeHave) throws Exception {
		// An unreadable manifest, or a manifest without sms.db, gives an empty list rather than an
		// error.
		ArrayList<MBDB.Record> manifest = MBDB.parseMBDB(backupF);
		if (manifest == null) {
			return new ArrayList<BackupRecord>(); // some problem happened
		}
		
		MBDB.Record smsDB = MBDB.findRecord(manifest, "HomeDomain", "Library/SMS/sms.db");
		MBDB.Record smsWAL = MBDB.findRecord(manifest, "HomeDomain", "Library/SMS/sms.db-wal");
		if (smsDB == null) {
			return new ArrayList<BackupRecord>(); // some problem happened (shouldn't, though, outside of a bug)
		}

		// must handle move of WAL stuff for accessing DB before move of attachments,
		// in case it's WAL mode
		boolean mbdbHasAWal = false;
		// The backup's WAL is moved to the database's name plus "-wal" so SQLite applies it when
		// opening. The finally block moves it back.
		if (smsWAL != null) {
			File backupWal = new File(backupF, smsWAL.backupLocation());
			File newWal = new File(backupF, smsDB.backupLocation()+"-wal");
			FileUtils.moveFile(backupWal, newWal);
			
			mbdbHasAWal  = true;
		}
		Connection smsConn = null;
		
		ArrayList<BackupRecord> retVal = null;
		
		try { // the connection closed and the backup's WAL put back, also when this fails
			smsConn = SqliteJDBC.connectToDB(new File(backupF, smsDB.backupLocation()).getAbsolutePath());
			
			if (hasAttachmentsTable(smsConn)) {
				retVal = doV6Recovery(smsConn, manifest, backupF, hashesWeHave);
			} else {
				retVal = new ArrayList<BackupRecord>();
			}
			
			if (smsConn != null) {
				try {
					Statement s = smsConn.createStatement();
					
					// The checkpoint writes the WAL's pages into the database. A non-zero first
					// column means the checkpoint was blocked; the exception still runs the
					// finally block.
					ResultSet checkSuccess = s.executeQuery("PRAGMA wal_checkpoint;");
					
					checkSuccess.next();
					int shouldBe0 = checkSuccess.getInt(1);
					if (shouldBe0 != 0) {
						throw new RuntimeException("Checkpoint failed during attachment recovery!");
					}
					checkSuccess.close();
					
					s.close();
					
					File possibleWal = new File(backupF, smsDB.backupLocation()+"-wal");
					if (possibleWal.exists()) {
						// After a successful checkpoint the WAL's content is in the database. The
						// finally block then finds no WAL and leaves an empty file in the backup's
						// WAL slot.
						possibleWal.delete();
					}
				} catch (SQLException notADB) {}
			}
		} finally {
			if (smsConn != null) {
				smsConn.close(); // its statements with it
			}
			
			File possibleWal = new File(backupF, smsDB.backupLocation()+"-wal");
			// A non-empty WAL goes back under the backup's hashed name. If the backup had no WAL,
			// none may be added to it, so this throws.
			if (possibleWal.exists() && possibleWal.length() > 0) {
				if (!mbdbHasAWal) {
					// should have copied original backup WAL, alas
					throw new RuntimeException("We introduced a WAL");
				}
				// smsWAL is non-null here, because mbdbHasAWal is set only when it is.
				File backupWal = new File(backupF, smsWAL.backupLocation());
				FileUtils.moveFile(possibleWal, backupWal);
			} else if (mbdbHasAWal) {
				// leave an empty file where the backup's WAL was
				File backupWal = new File(backupF, smsWAL.backupLocation());
				// An empty file is left so the manifest's WAL entry still points at a file.
				backupWal.createNewFile();
			}
		}
		
		return retVal;
	}

	private static boolean hasAttachmentsTable(Connection smsConn)
			throws Exception {
		try {
			Statement s = smsConn.createStatement();
			// Backups without an "attachment" table, or whose database can't be queried, yield no
			// records.
			ResultSet tableNames = s.executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='attachment'");
			boolean retVal = tableNames.next();
			tableNames.close();
			s.close();
			return retVal;
		} catch (SQLException notADBOrEncrypted) {
			return false;
		}
	}

	/**
	 * Reports MediaDomain files under Library/SMS whose folder no attachment filename mentions.
	 * hashesWeHave is updated, so a hash found in one backup isn't reported again from another.
	 */
	private static ArrayList<BackupRecord> doV6Recovery(Connection smsConn,
			ArrayList<MBDB.Record> mbdb, File backupF,
			Set<String> hashesWeHave) throws Exception {
		PreparedStatement inAttachmentFilename = smsConn.prepareStatement(
				"select ROWID from attachment WHERE filename LIKE ?");

		ArrayList<BackupRecord> retVal = new ArrayList<BackupRecord>();
		
		for (int ridx = 0; ridx < mbdb.size(); ridx++) {
			MBDB.Record record = mbdb.get(ridx);
			if (!record.isDirectory()) {
				if (record.domain == null || record.path == null) {
					continue;
				}
				if (!record.domain.equals("MediaDomain")) {
					continue;
				}
				if (!record.path.startsWith("Library/SMS")) {
					continue;
				}
			} else {
				continue;
			}
			
			// For example, "Library/SMS/Attachments/ab/12/IMG_0001.JPG" becomes
			// "Attachments/ab/12/IMG_0001.JPG", then "Attachments/ab/12".
			String choppedPath = record.path;
			
			// chop off the "Library/SMS" bit
			int smsSlashEnd = choppedPath.indexOf("SMS/");
			if (smsSlashEnd >= 0) {
				if (choppedPath.length() > smsSlashEnd + 4) {
					choppedPath = choppedPath.substring(smsSlashEnd + 4);
				} else {
					continue; // isn't anything there anymore
				}
			} else {
				continue;
			}
			
			// chop off bits after the deepest directory
			int lastSlash = choppedPath.lastIndexOf("/");
			// Files directly under Library/SMS have no folder part, so they are skipped.
			if (lastSlash >= 0) {
				choppedPath = choppedPath.substring(0, lastSlash);
			} else {
				continue;
			}
			
			// now check to see if the most specific item in
			// the path actually exists in the database
			inAttachmentFilename.clearParameters();
			// LIKE with "%" on both sides matches the folder anywhere in the filename. Any "%" or
			// "_" inside the folder name also acts as a wildcard.
			inAttachmentFilename.setString(1, "%"+choppedPath+"%");
			ResultSet rs = inAttachmentFilename.executeQuery();
			boolean noReference = !rs.next();
			rs.close();
			
			String shaHashName = record.backupLocation();
			if (noReference && !hashesWeHave.contains(shaHashName)) {
				hashesWeHave.add(shaHashName);
				
				BackupRecord br = new BackupRecord();
				br.inBackup = backupF;
				br.mbdbRecord = record;
				
				retVal.add(br);
			}
		}
		inAttachmentFilename.close();
		
		return retVal;
	}

	/**
	 * Write out all of the recovered attached images at bkRecords
	 * @throws Exception if a file couldn't be read or something
	 */
	public static void writeAllRecoveredImages(ArrayList<BackupRecord> bkRecords,
			BufferedWriter htmlWriter, boolean isTrial, boolean isTrialForDevice) throws Exception {
		// first, sort in descending order so the most recent come first
		Collections.sort(bkRecords, new Comparator<BackupRecord>() {
			@Override
			public int compare(BackupRecord bkr1, BackupRecord bkr2) {
				MBDB.Record r1 = bkr1.mbdbRecord;
				MBDB.Record r2 = bkr2.mbdbRecord;
				
				// The most recent time3 comes first. Collections.sort is stable, so equal times
				// keep their input order.
				return (r1.time3 > r2.time3)
						? -1 : ((r1.time3 == r2.time3) ? 0 : 1);
			}
			public boolean equals(BackupRecord bkr1, BackupRecord bkr2) {
				MBDB.Record r1 = bkr1.mbdbRecord;
				MBDB.Record r2 = bkr2.mbdbRecord;
				
				return r1.time1 == r2.time1;
			}
		});
		
		for (BackupRecord bkrecord : bkRecords) {
			writeRecoveredImage(bkrecord.mbdbRecord, bkrecord.inBackup, htmlWriter, isTrialForDevice);
		}
	}

	/**
	 * Write out a recovered attached image
	 * @throws Exception if something went wrong
	 */
	private static void writeRecoveredImage(MBDB.Record record, File backupF, BufferedWriter htmlWriter,
			boolean isTrial) throws Exception {
		String thePath = new File(backupF, record.backupLocation()).getAbsolutePath();
		// _numImages is static and reset only by writePageStart, so output must run start, then
		// records, then end, one page at a time. The comma separates array entries.
		if (_numImages != 0) {
			htmlWriter.write(",");
		}
		_numImages++;
		htmlWriter.write("{");
		
		// _numImages has already been incremented, so with isTrial set only the first two entries
		// carry a path. The rest have only name, isImage and date.
		if (!isTrial || _numImages < 3) {
			htmlWriter.write("path:");
			htmlWriter.write("\"");
			// The path is escaped so quotes and backslashes in it can't end the JavaScript string
			// early.
			htmlWriter.write(StringEscapeUtils.escapeEcmaScript(thePath));
			htmlWriter.write("\",");
		}
		
		String filename = FilenameUtils.getName(record.path);
		htmlWriter.write("name: \"");
		htmlWriter.write(StringEscapeUtils.escapeEcmaScript(filename));
		htmlWriter.write("\", isImage: ");
		// Names ending in "preview" count as images too.
		htmlWriter.write(""+(Util.isImage(filename) || filename.endsWith("preview")));
		
		htmlWriter.write(", date:");
		htmlWriter.write(""+record.time3);
		htmlWriter.write("}");
	}
	private static int _numImages = 0;

	public static void writePageStart(BufferedWriter htmlWriter, boolean isTrial,
			boolean deviceActivated) throws Exception {
		// The template is copied as US-ASCII, and the stream is closed even when copying fails.
		InputStream stream = Util.class.getResourceAsStream("res/recover_images.html");
		try {
			IOUtils.copy(stream, htmlWriter, Charset.forName("US-ASCII"));
		} finally {
			stream.close();
		}
		
		htmlWriter.write("<script>");
		// Trial takes precedence over the activation state.
		if (isTrial) {
			htmlWriter.write("var upgradeButtonText='Upgrade!';\n");
			htmlWriter.write("var upgradeButtonLink='http://www.vendor.example/product.html';\n");
		} else if (!deviceActivated) {
			htmlWriter.write("var upgradeButtonText='Activate!';\n");
			htmlWriter.write("var upgradeButtonLink='http://faq.vendor.example/support/not-activated';\n");
		} else {
			htmlWriter.write("var upgradeButtonText='Open';\n");
			htmlWriter.write("var upgradeButtonLink='';\n");
		}
		// The array is left open: writeRecoveredImage appends the entries and writePageEnd closes
		// it.
		htmlWriter.write("var allImages=[");
		_numImages = 0;
	}

	public static void writePageEnd(BufferedWriter htmlWriter, boolean isTrial,
			boolean deviceActivated) throws Exception {
		htmlWriter.write("];\n");
		htmlWriter.write("var clippyURI=encodeURI('");
		htmlWriter.write(Util.getResURL("res/default_preview.png"));
		htmlWriter.write("');");
		htmlWriter.write("addPagination();");
		htmlWriter.write("render();");
		// The count covers every entry written, including trial entries without a path.
		htmlWriter.write("$('#num_recovered').text('"+_numImages+"');");

		// Only a full version that isn't activated shows this notice.
		if (!isTrial && !deviceActivated) {
			htmlWriter.write("$('#notActivated').show();");
		}
		
		htmlWriter.write("</script>");
		
		htmlWriter.write("</body></html>");
	}
}
