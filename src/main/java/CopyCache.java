import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/*
 * Hardlinks unmodified files to the new backup and copies
 * files that we're going to add content to.
 * 
 * If a file's copied to the new backup, it can be modified. 
 * Otherwise it should only be read.
 */
public class CopyCache {
	/**
	 * originalBackup is only ever read here. Every link and copy lands in newBackup.
	 */
	private File originalBackup, newBackup;
	
	/**
	 * A name in copiedFilenames owns an independent file in newBackup that may be written. The
	 * name is also added when the original was found missing, so being in the list doesn't mean a
	 * file exists.
	 */
	private ArrayList<String> copiedFilenames;
	/**
	 * A name in linkedFilenames is a hard link that shares data with the original backup, so it
	 * must not be written through.
	 */
	private ArrayList<String> linkedFilenames;
	
	public CopyCache(File orig, File newBack) {
		originalBackup = orig;
		newBackup = newBack;
		
		copiedFilenames = new ArrayList<String>();
		linkedFilenames = new ArrayList<String>();
	}
	
	public File getOriginalBKFolder() {
		return originalBackup;
	}
	public File getNewBKFolder() {
		return newBackup;
	}

	/*
	 * Gets a path for reading, without modifying anything
	 * NOTE: this won't account for a different path under
	 * the Snapshot folder (used for incremental backups)
	 */
	public File getPathForRead(String filename)
			throws IOException {
		// Once a name is linked or copied, reads go to newBackup so they see later writes to a
		// copy.
		if (copiedFilenames.contains(filename)
				|| linkedFilenames.contains(filename)) {
			return new File(newBackup, filename);
		} else {
			return new File(originalBackup, filename);
		}
	}

	/*
	 * Link the file into the new backup, if needed
	 * 
	 * Returns the new path, or null if it failed
	 */
	public File linkIfNeeded(String filename) throws IOException {
		File newFile = new File(newBackup, filename);
		// A name already recorded is never linked again. Null means it was recorded as missing or
		// the file has since gone.
		if (linkedFilenames.contains(filename) || copiedFilenames.contains(filename)) {
			// we've already linked
			if (newFile.exists()) {
				return newFile;
			} else {
				return null;
			}
		} else {
			// need to link
			File oldFile = new File(originalBackup, filename);
			if (oldFile.exists()) {				
				// This is only reached when the original exists. A hard link shares data with the
				// original, so a write through it would change the old backup too.
				boolean success = PDB.hardLinkFile(oldFile.getAbsolutePath(),
						newFile.getAbsolutePath());
				if (success) {
					// The name is recorded only on success, so a failed link can be retried.
					linkedFilenames.add(filename);
					return newFile;
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
	}
	
	/*
	 * Copy the file for writing if necessary
	 * 
	 * Returns the new path, or null if the original
	 * didn't exist to copy (and nothing is there now)
	 */
	public File copyForWriteIfNeeded(String filename) {
		File newFile = new File(newBackup, filename);
		// An existing file that isn't a tracked link is returned as already writable. This
		// includes untracked files from newBlankFile.
		if (newFile.exists() && !linkedFilenames.contains(filename)) {
			return newFile;
		} else {
			if (copiedFilenames.contains(filename)) {
				if (newFile.exists()) {
					return newFile;
				} else {
					return null;
				}
			} else if (linkedFilenames.contains(filename)) {
				if (newFile.exists()) {					
					// The link must be removed before copying, or the copy would write through
					// into the original backup's data.
					linkedFilenames.remove(filename);
					newFile.delete();
				} else {
					return null;
				}
			}
			File oldFile = new File(originalBackup, filename);
			if (oldFile.exists()) {
				try {
					PDB.copyFile(oldFile, newFile);
					copiedFilenames.add(filename);
					return newFile;
				} catch (IOException e) {
					// A partial copy is removed so the exists() check above never hands it out as
					// complete. The name stays unrecorded, so the next call retries.
					if (newFile.exists()) {
						newFile.delete();
					}
				}
			} else {
				// Recording a missing original lets later calls return null without checking
				// originalBackup again.
				copiedFilenames.add(filename);
				return null;
			}
			return null;
		}
	}

	/**
	 * Copies walshmExtension from the original backup
	 * folder, if needed, renaming it to db with 
	 * walshmExtension. Use MBDB.findRecord to get 
	 * walshmHashName
	 * 
	 * Copying the records from the original
	 * backup may be necessary since WAL files might
	 * need changes, and so be copied.
	 * 
	 * Mostly here to handle -wal and -shm files
	 * rather than the main database itself.
	 * 
	 * @throws IOException 
	 * @return The new copied file, or null if it
	 * doesn't exist
	 */
	private File copyWalShm(String dbHashName, String walshmExtension,
			String walShmHashName) throws IOException {
		// A second call returns null even when a copy was made, so callers must keep the first
		// result.
		if (copiedFilenames.contains(walShmHashName)) {
			return null; // already copied or confirmed doesn't exist
		} else if (linkedFilenames.contains(walShmHashName)) {
			// A hard link under the backup's hashed name is removed. The copy itself goes under
			// the database's name below.
			File f = new File(newBackup, walShmHashName);
			if (f.exists()) {
				f.delete();
			}
		}
		
		File originalWal = new File(originalBackup, walShmHashName);
		
		if (originalWal.exists()) {
			// For example, dbHashName "abc" and "-wal" give "abc-wal", the sidecar name SQLite
			// looks for next to the database "abc".
			File newWal = new File(newBackup, dbHashName + walshmExtension);
			PDB.copyFile(originalWal, newWal);
			// The name is tracked under the hashed name, not under the file actually written.
			copiedFilenames.add(walShmHashName);
			return newWal;
		} else {
			copiedFilenames.add(walShmHashName);
			return null;
		}
	}

	/**
	 * Copies a database from the original backup, if possible,
	 * including any wal and shm files.
	 * 
	 * @return an array of File objects (which, if copies failed, may be
	 * null). The first record is the main DB, then the WAL file,
	 * then the SHM file.
	 */
	public File[] copyADatabase(String hashName, String backupDomain,
			String backupPath, ArrayList<MBDB.Record> mbdb) throws IOException {
		// Slots 1 and 2 stay null when the manifest has no such record or when copyWalShm returns
		// null.
		File[] retVal = new File[3];
		
		retVal[0] = copyForWriteIfNeeded(hashName);
		
		// The sidecar's manifest path is the database path plus the suffix, e.g.
		// "Library/SMS/sms.db-wal".
		MBDB.Record wal = MBDB.findRecord(mbdb, backupDomain, backupPath+"-wal");
		if (wal != null) {
			new Exception("FOUND A WAL FILE IN BACKUP").printStackTrace();
			retVal[1] = copyWalShm(hashName, "-wal", wal.backupLocation());
			System.out.println("Wal file copy is" + retVal[1]);
		}
		
		MBDB.Record shm = MBDB.findRecord(mbdb, backupDomain, backupPath+"-shm");
		if (shm != null) {
			new Exception("FOUND A SHM FILE IN BACKUP").printStackTrace();
			retVal[2] = copyWalShm(hashName, "-shm", shm.backupLocation());
			System.out.println("Shm file copy is" + retVal[2]);
		}
		
		return retVal;
	}

	/*
	 * Check to see if the file has been saved in
	 * the Snapshot folder.
	 * Return path if so, null if not
	 * 
	 * This does NOT link it to the new folder, nor
	 * does it check to see if it exists there
	 */
	public File getPathForSnapshotRead(String filename) throws IOException {
		File snapshot = new File(originalBackup, "Snapshot");
		if (snapshot.exists() && snapshot.isDirectory()) {
			File retVal = new File(snapshot, filename);
			if (retVal.exists()) {
				return retVal;
			}
		}
		return null;
	}

	/*
	 * Link in the Snapshot version of the file,
	 * if it exists
	 * 
	 * Returns true iff it was linked in successfully
	 */
	public boolean linkSnapshot(String filename) throws IOException {
		File oldFile = getPathForSnapshotRead(filename);
		File newFile = new File(newBackup, filename);

		if (oldFile != null) {				
			// The file is recorded as linked, so getPathForRead afterwards resolves it to
			// newBackup, not to Snapshot.
			boolean success = PDB.hardLinkFile(oldFile.getAbsolutePath(),
					newFile.getAbsolutePath());
			if (success) {
				linkedFilenames.add(filename);
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/*
	 * If the file exists at otherFile, link it into the
	 * new folder under filename, if it's not already there
	 * 
	 * Returns true iff it was linked in successfully
	 */
	public boolean linkExternal(String filename, File otherFile) {
		File newFile = new File(newBackup, filename);

		// An existing file in newBackup is never replaced; that case returns false.
		if (otherFile != null && otherFile.exists() && !newFile.exists()) {
			boolean success = PDB.hardLinkFile(otherFile.getAbsolutePath(),
					newFile.getAbsolutePath());
			if (success) {
				linkedFilenames.add(filename);
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/*
	 * If the file exists at otherFile, copy it into the
	 * new folder under filename, if it's not already there
	 * 
	 * Returns true iff it was copied in successfully
	 */
	public boolean copyExternal(String filename, File otherFile) {
		try {
			File newFile = new File(newBackup, filename);

			if (otherFile != null && otherFile.exists() && !newFile.exists()) {	
				PDB.copyFile(otherFile, newFile);
				copiedFilenames.add(filename);
				return true;
			} else {
				return false;
			}
		} catch (IOException ioe) {
			return false;
		}
	}

	/**
	 * Encrypts the plaintext to the record's backup location
	 * in the new backup folder
	 * @throws Exception if something goes wrong
	 */
	public void encryptFromExternal(MBDB.Record r, File plainToEncryptIn,
			Keybag keybag) throws Exception {
		String backupPath = r.backupLocation();
		byte[] unwrapped = r.getDecryptionKey(keybag);
		Keybag.AESEncrypt(unwrapped, plainToEncryptIn, new File(newBackup, backupPath));
		
		// The file is recorded as copied, so reads go to newBackup and copyForWriteIfNeeded
		// returns this file as it stands.
		copiedFilenames.add(backupPath);
	}

	/**
	 * Creates a new, blank file at filename in the new backup.
	 * @throws IOException if creating the blank file failed
	 */
	public boolean newBlankFile(String filename) throws IOException {
		File newFile = new File(newBackup, filename);
		// The name isn't recorded, so getPathForRead still returns the original path, while
		// copyForWriteIfNeeded returns this file as it stands. Returns false if the file already
		// exists.
		return newFile.createNewFile();
	}

	/**
	 * Copies the file with hash backupFileSHA to a location represented
	 * by tempFile, which is usually somewhere in the tmp directory (but
	 * not always). If backupFileSHA represents a file that exists and
	 * copying succeeds, returns true, otherwise false
	 */
	public boolean copyToTemp(String backupFileSHA, File tempFile)
			throws IOException {
		// Only the original backup is read, never a linked or copied version.
		File backupFile = new File(originalBackup, backupFileSHA);
		if (backupFile.exists()) {
			PDB.copyFile(backupFile, tempFile);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks to see if the file represented by the hashed value
	 * filenameSha exists in the original backup. NOTE - DOES NOT CHECK
	 * TO SEE IF IT'S ALREADY BEEN LINKED OR COPIED TO NEW BACKUP.. MUST
	 * BE CALLED BEFORE THAT. WILL NOT MODIFY ANYTHING ON DISK
	 * @param filenameSha the SHA1 hash
	 * @return true iff the file exists.
	 */
	public boolean fileExists(String filenameSha) {
		// A link or copy in newBackup doesn't count here; only the original backup is checked.
		File newFile = new File(originalBackup, filenameSha);
		return newFile.exists();
	}
}
