/*
 * Opens files from a backup folder for reading, decrypting them when the backup's manifest marks
 * it as encrypted. getKeybag finds Manifest.plist (or Snapshot/Manifest.plist) and reads its
 * IsEncrypted flag. It then builds a keybag from BackupKeyBag by trying the password cached for
 * that folder, then passwords cached for the same device UDID, then a Swing prompt repeated until
 * it succeeds or is cancelled. The openEncryptedFileForRead overloads use the keybag and a record
 * to choose between a plain stream and Keybag.AESDecrypt, and decryptFile and parsePlist build on
 * them.
 */
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class EncryptionReader {
	/**
	 * Maps a lower-cased device UDID to each password that has opened a keybag for a backup of
	 * that device, so other backups of the same device can be opened without prompting.
	 */
	private static final Map<String, ArrayList<String>> knownPasswords = new TreeMap<>();
	/**
	 * Maps a backup folder's absolute path to the password that opened its keybag; it is checked
	 * before the per-device list.
	 */
	private static final Map<String, String> passwordsForBackups = new TreeMap<>();

	/**
	 * Builds a throwaway record carrying only domain, path, flags and the given key, which is
	 * stored in unknown1.
	 */
	public static MBDB.Record makeTempRecord(String domain, String path, byte[] key, short flags) {
		MBDB.Record r = new MBDB.Record();
		r.domain = domain;
		r.path = path;
		r.unknown1 = key;
		r.flags = flags;
		return r;
	}

	/**
	 * Boxed-flags overload; a null flags value becomes 0.
	 */
	public static MBDB.Record makeTempRecord(String domain, String path, byte[] key, Short flags) {
		return makeTempRecord(domain, path, key, flags == null ? (short) 0 : flags.shortValue());
	}

	/**
	 * Counts a file as encrypted when the record yields a decryption key, and also when key lookup
	 * throws InvalidPasswordException. Without a keybag the backup is treated as unencrypted.
	 */
	public static boolean isThisFileEncrypted(MBDB.Record r, Keybag maybeKeybag) {
		if (maybeKeybag == null)
			return false;
		try {
			if (r.getDecryptionKey(maybeKeybag) != null) {
				return true;
			} else {
				return false;
			}
		} catch (Keybag.InvalidPasswordException e) {
			return true;
		}
	}

	/**
	 * Returns null for a missing file, a null record or a wrong-password failure, so callers must
	 * null-check; an IOException is rethrown unchecked. With no keybag, or a record with no key,
	 * the raw file is streamed.
	 */
	public static InputStream openEncryptedFileForRead(File theFile, MBDB.Record r, Keybag keybag) {
		if (r == null || !theFile.exists()) {
			return null;
		}
		try {
			if (keybag == null) {
				return FileUtils.openInputStream(theFile);
			} else {
				byte[] dkey = r.getDecryptionKey(keybag);
				if (dkey == null) {
					// the file itself is stored unencrypted
					return FileUtils.openInputStream(theFile);
				}
				return Keybag.AESDecrypt(dkey, theFile);
			}
		} catch (Keybag.InvalidPasswordException ipe) {
			System.out.println("encrypted with the wrong password?");
			ipe.printStackTrace();
			return null;
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	/**
	 * With no keybag the record lookup is skipped entirely; otherwise the record found for domain
	 * and path decides whether to decrypt.
	 */
	public static InputStream openEncryptedFileForRead(File theFile, String domain, String path, ArrayList<MBDB.Record> mbdb, Keybag keybag) throws IOException {
		if (!theFile.exists()) {
			return null;
		}
		if (keybag == null) {
			return FileUtils.openInputStream(theFile);
		}
		MBDB.Record r = MBDB.findRecord(domain, path, mbdb);
		return openEncryptedFileForRead(theFile, r, keybag);
	}

	/**
	 * The file's parent folder must be the backup folder holding the manifest, and this call may
	 * show a password dialog. The mbdb is parsed only when the caller passed null.
	 */
	public static InputStream openEncryptedFileForRead(File theFile, String domain, String path, ArrayList<MBDB.Record> mbdbCanBeNull) throws IOException {
		File containingBackup = theFile.getParentFile();
		ImmutablePair<Keybag, Boolean> kbpair = EncryptionReader.getKeybag(containingBackup, "Please enter the password for this backup", "or cancel.");
		boolean isEncrypted = kbpair.right;
		if (!isEncrypted) {
			return FileUtils.openInputStream(theFile);
		}
		Keybag keybag = kbpair.left;
		// encrypted but no keybag, e.g. the password prompt was cancelled
		if (keybag == null) {
			return null;
		}
		if (mbdbCanBeNull == null) {
			mbdbCanBeNull = MBDB.parseMBDB(containingBackup);
		}
		return openEncryptedFileForRead(theFile, domain, path, mbdbCanBeNull, keybag);
	}

	/**
	 * A null input stream from the open, for example after a wrong password or with a null record,
	 * is reported as an IOException.
	 */
	public static void decryptFile(File theOriginalFile, MBDB.Record r, Keybag keybag, File destinationFile) throws IOException {
		if (!theOriginalFile.exists()) {
			throw new FileNotFoundException("original file missing: " + theOriginalFile.getAbsolutePath());
		}
		InputStream is = EncryptionReader.openEncryptedFileForRead(theOriginalFile, r, keybag);
		FileOutputStream os = FileUtils.openOutputStream(destinationFile);
		try {
			if (is == null) {
				throw new IOException("input stream not opened: " + theOriginalFile.getAbsolutePath());
			}
			if (os == null) {
				throw new IOException("output stream not opened: " + destinationFile.getAbsolutePath());
			}
			PDB.copyFileStreams(is, os);
		} finally {
			// Closing in finally releases both streams even when the copy throws.
			IOUtils.closeQuietly(os);
			IOUtils.closeQuietly(is);
		}
	}


	/**
	 * Resolves the record's backupLocation under backupFolder. It returns null when that file is
	 * missing or cannot be opened, and otherwise returns the parsed plist, closing the stream
	 * either way.
	 */
	public static NSObject parsePlist(Keybag keybag, File backupFolder, MBDB.Record plistRecord) throws Exception {
		File backupFile = new File(backupFolder, plistRecord.backupLocation());
		InputStream plistInputStream = null;
		if (backupFile.exists()) {
			if (keybag != null) {
				// when keybag is not null, it's because the backup is encrypted (and the mbdb)
				// and file itself may or may not be encrypted.
				// this function shall handle both cases properly.
				plistInputStream = EncryptionReader.openEncryptedFileForRead(backupFile, plistRecord, keybag);
			} else {
				// we aren't an encrypted backup. Just read it.
				plistInputStream = FileUtils.openInputStream(backupFile);
			}
		}
		if (plistInputStream == null) {
			return null;
		}
		try {
			return PropertyListParser.parse(plistInputStream);
		} finally {
			IOUtils.closeQuietly(plistInputStream);
		}
	}


	/**
	 * Null gives false and an NSNumber gives its boolean value. An NSString is true only for "yes"
	 * or "true" in any case, so "YES" gives true and "1" gives false; any other type throws.
	 */
	public static boolean isEncryptedAsBoolean(NSObject encryptedNum) {
		if (encryptedNum == null) {
			return false;
		} else if (encryptedNum instanceof NSNumber) {
			return ((NSNumber) encryptedNum).boolValue();
		} else if (encryptedNum instanceof NSString) {
			String encryptedString = ((NSString) encryptedNum).toString();
			return (encryptedString.equalsIgnoreCase("yes") || encryptedString.equalsIgnoreCase("true"));
		} else {
			throw new RuntimeException("Expected num/bool encryption entry. Got: " + encryptedNum);
		}
	}


	/**
	 * Uses abortEncrypted false, so an encrypted backup leads to password attempts.
	 */
	public static ImmutablePair<Keybag, Boolean> getKeybag(File cleaningBackup, String prompt, String cancelText) {
		return getKeybag(cleaningBackup, prompt, cancelText, false);
	}

	/**
	 * In the returned pair, left is the keybag or null and right says whether the backup is
	 * encrypted. A non-directory, or a folder with neither manifest location, yields (null,
	 * false).
	 */
	public static ImmutablePair<Keybag, Boolean> getKeybag(File cleaningBackup, String prompt, String cancelText, boolean abortEncrypted) {
		if (!cleaningBackup.isDirectory()) {
			return new ImmutablePair<Keybag, Boolean>(null, false);
		}
		File manifestF = new File(cleaningBackup, "Manifest.plist");
		if (!manifestF.exists()) {
			manifestF = new File(cleaningBackup, "Snapshot/Manifest.plist");
			if (!manifestF.exists()) {
				return new ImmutablePair<Keybag, Boolean>(null, false);
			}
		}
		return getKeybagFromFile(manifestF, prompt, cancelText, abortEncrypted, cleaningBackup);
	}

	public static ImmutablePair<Keybag, Boolean> getKeybagFromFile(File manifestF, String prompt, String cancelText, boolean abortEncrypted,
			File cleaningBackup) {
		try {
			// Any parse failure, including a root that is not a dictionary, is reported as
			// unencrypted (null, false).
			NSDictionary manifestPlist = (NSDictionary) PropertyListParser.parse(manifestF);
			return getKeybagFromFile(manifestPlist, prompt, cancelText, abortEncrypted, cleaningBackup);
		} catch (Exception e) {
			return new ImmutablePair<Keybag, Boolean>(null, false);
		}
	}

	public static ImmutablePair<Keybag, Boolean> getKeybagFromFile(NSDictionary manifestPlist, String prompt, String cancelText, boolean abortEncrypted,
			File cleaningBackup) {
		// The outer catch turns any failure, including the exception thrown for an unexpected
		// IsEncrypted type, into (null, false).
		try {
			NSObject encryptedNum = manifestPlist.objectForKey("IsEncrypted");

			boolean isEncrypted = false;
			if (encryptedNum != null) {
				if (encryptedNum instanceof NSNumber) {
					isEncrypted = ((NSNumber) encryptedNum).boolValue();
				} else if (encryptedNum instanceof NSString) {
					String encryptedString = ((NSString) encryptedNum).toString();
					isEncrypted = (encryptedString.equalsIgnoreCase("yes") || encryptedString.equalsIgnoreCase("true"));
				} else {
					throw new RuntimeException("Expected num/bool encryption entry. Got: " + encryptedNum);
				}
			}
			if (!isEncrypted) {
				return new ImmutablePair<Keybag, Boolean>(null, false);
			}

			// Lets callers learn that a backup is encrypted without any password attempt or
			// dialog.
			if (abortEncrypted)
				return new ImmutablePair<Keybag, Boolean>(null, true);

			NSData keybag = (NSData) manifestPlist.objectForKey("BackupKeyBag");
			// An encrypted manifest without BackupKeyBag skips all password attempts and returns
			// (null, true).
			if (keybag != null) {
				String password = null;
				// first try the password already entered for this backup folder
				if (cleaningBackup != null) {
					password = passwordsForBackups.get(cleaningBackup.getAbsolutePath());
					if (password != null) {
						// A cached password that no longer opens the keybag is ignored, and the
						// next source is tried.
						try {
							Keybag k = new Keybag(keybag, password);
							return new ImmutablePair<Keybag, Boolean>(k, true);
						} catch (Exception e) {

						}
					}
				}
				String udid = null;
				// A missing or wrongly typed Lockdown or UniqueDeviceID entry leaves udid null,
				// which disables the per-device cache.
				try {
					NSDictionary lockdown = (NSDictionary) manifestPlist.objectForKey("Lockdown");
					NSString udidNS = (NSString) lockdown.objectForKey("UniqueDeviceID");
					udid = udidNS.toString().toLowerCase();
				} catch (Throwable t) {
					udid = null;
				}
				// then any passwords that worked for other backups of the same device
				if (udid != null) {
					ArrayList<String> pwsToTry = knownPasswords.get(udid);
					if (pwsToTry != null) {
						for (String pw : pwsToTry) {
							password = pw;
							try {
								Keybag k = new Keybag(keybag, password);
								return new ImmutablePair<Keybag, Boolean>(k, true);
							} catch (Exception e) {

							}
						}
					}
				}
				// Cancelling returns (null, true), so callers see an encrypted backup with no
				// keybag. Each failed attempt replaces the prompt text shown next time.
				while (true) {
					System.out.println("prompting...");
					password = getPasswordOrNull(prompt, cancelText);
					if (password == null) {
						return new ImmutablePair<Keybag, Boolean>(null, true);
					}
					try {
						Keybag k = new Keybag(keybag, password);
						// Both caches are updated only after the Keybag constructor succeeds, so a
						// wrong password is never stored.
						if (cleaningBackup != null) {
							passwordsForBackups.put(cleaningBackup.getAbsolutePath(), password);
						}
						if (udid != null) {
							ArrayList<String> pwsToTry = knownPasswords.get(udid);
							if (pwsToTry == null) {
								pwsToTry = new ArrayList<>();
								knownPasswords.put(udid, pwsToTry);
							}
							pwsToTry.add(password);
						}
						return new ImmutablePair<Keybag, Boolean>(k, true);
					} catch (Exception e) {
						e.printStackTrace();
						prompt = "Incorrect backup password, please try again.";
					}
				}
			}
			return new ImmutablePair<Keybag, Boolean>(null, true);
		} catch (Exception e2) {
			return new ImmutablePair<Keybag, Boolean>(null, false);
		}
	}

	/**
	 * The dialog is modal and shows the prompt, a masked field and the cancel text. OK returns the
	 * typed text, which may be empty, and any other choice returns null.
	 */
	public static String getPasswordOrNull(String prompt, String cancelText) {
		JTextField password = new JPasswordField();
		Object[] ob = {prompt, password, cancelText };

		int result = JOptionPane.showConfirmDialog(null, ob, "Please enter your backup password", JOptionPane.OK_CANCEL_OPTION);
		if (result == JOptionPane.OK_OPTION) {
			String passwordValue = password.getText();
			return passwordValue;
		}
		return null;
	}


}
