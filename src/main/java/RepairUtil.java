/*
 * Helpers that repair a backup from material found elsewhere on disk. findReplacementFileFor scans
 * the sibling folders under the backup root and parses each unencrypted folder's MBDB. It maps
 * backup-location names to existing files whose record matches one of the wanted records.
 * searchForOtherKeybags walks a directory tree for the Manifest.plist files of encrypted backups.
 * It collects, through EncryptionReader, the keybags whose UUID differs from the current one. The
 * methods are static and share no state between calls.
 */
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class RepairUtil
{
	private final static boolean UDID_CHECK_KEYBAGS = false;

	
	/** Search through other backups looking for files that we can just import into this backup from other backups. */
	public static HashMap<String, File> findReplacementFileFor(ArrayList<MBDB.Record> NOTTOUCHrecordsToFind) 
	{
		// Works on a copy because matched records are removed as they are found, so the caller's
		// list is left as it was passed.
		ArrayList<MBDB.Record> recordsToFind = new ArrayList<MBDB.Record>(NOTTOUCHrecordsToFind);
		String backupPath = BackupLoader.getBackupPath();
		File backupDirectory = new File(backupPath);
		File directories[] = backupDirectory.listFiles();
		
		HashMap<String, File> retVal = new HashMap<String, File>();
		
		for(File aBackupFolder: directories)
		{
			try
			{
				// Encrypted folders are skipped, and a folder whose encryption check throws is
				// treated as unusable and skipped too.
				if(CleanerBrowser.isBackupEncrypted(aBackupFolder))
					continue; //ignore encrypted backups
			}
			catch(Exception ex)
			{
				continue; //assume its a bad backup
			}
			
			ArrayList<MBDB.Record> mbdb = null;
			// A parse failure skips just this folder, but running out of memory ends the whole
			// search and returns whatever was already found.
			try { mbdb = MBDB.parseMBDB(aBackupFolder); }
			catch(Exception e) {} //ignore this backup
			catch(OutOfMemoryError ooe) { return retVal; } //stop looking 
			
			if(mbdb == null)
				continue;
			
			for(MBDB.Record otherBKRecord : mbdb)
			{
				for(int rn=0; rn<recordsToFind.size(); rn++)
				{
					MBDB.Record recordToFind = recordsToFind.get(rn);
					// A record matches on equal path and domain, with two nulls counting as equal.
					// It must also be an inserted record, or agree on either timestamp. For
					// example, the same path and domain with equal time2 but different time1 still
					// matches.
					if(MBDB.equalOrBothNull(otherBKRecord.path, recordToFind.path) &&
					   MBDB.equalOrBothNull(otherBKRecord.domain, recordToFind.domain) &&
					   ((recordToFind.isInsertedRecord || (recordToFind.time1 == otherBKRecord.time1) || (recordToFind.time2 == otherBKRecord.time2))))
					{
						String bkLocation = otherBKRecord.backupLocation();
						File candidate = new File(aBackupFolder, bkLocation);
						// Only a candidate whose file exists counts; otherwise the record stays
						// wanted and later folders are still searched for it.
						if(candidate.exists())
						{
							// The key is the location name inside the other backup; the value is
							// the file in that backup.
							retVal.put(bkLocation, candidate);
							// Removing the match means the first folder that supplies a record
							// wins; rn-- keeps the loop from skipping the element that slides into
							// this index.
							recordsToFind.remove(rn);
							rn--;
						}
					}
				}
			}
		}
		
		return retVal;
	}
	
	public static void searchForPhotoRolls(ArrayList<MBDB.Record> mbdb, CopyCache copyCache, HashSet<Long> idents)
	{
		ArrayList<MBDB.Record> filtered = new ArrayList<MBDB.Record>();
		ArrayList<MBDB.Record> rolls = new ArrayList<>(); 
		for(MBDB.Record r : mbdb)
		{
			//various formats for found rolls
			if(MBDB.equalOrBothNull(r.domain, "CameraRollDomain"))
			{
				if(r.isBackedUpFile())
				{
					if(r.path != null && r.path.startsWith("Media/DCIM"))
						filtered.add(r);
				}
				else
				{
					if(r.path != null && r.path.startsWith("Media/DCIM/") &&
					   r.path.indexOf("APPLE") > 0)
						rolls.add(r);
				}
			}
		}
	}

	
	//Search through the folders under rootDirectory looking for encrypted backups whose keybags differ from the existing one.
	@SuppressWarnings("unchecked")
	public static ArrayList<Keybag> searchForOtherKeybags(File rootDirectory, String deviceUDID, Keybag existingKeybag)
	{
		// Recurses into every directory, since the directory filter is TrueFileFilter, but keeps
		// only files named Manifest.plist in any letter case. The iterator also yields the
		// directories themselves, hence the isDirectory check below.
		Iterator<File> itr = FileUtils.iterateFilesAndDirs(rootDirectory, FileFilterUtils.nameFileFilter("Manifest.plist", IOCase.INSENSITIVE), TrueFileFilter.INSTANCE);
		ArrayList<Keybag> retval = new ArrayList<Keybag>();
		while(itr.hasNext())
		{
			File manifestF = itr.next();
			if(manifestF.isDirectory()) continue;
			
			try
			{
				NSDictionary manifestPlist = (NSDictionary)PropertyListParser.parse(manifestF);
				// Only manifests flagged as encrypted are considered; others are passed over.
				boolean encrypted = EncryptionReader.isEncryptedAsBoolean(manifestPlist.objectForKey("IsEncrypted"));
				
				if(!encrypted)
					continue;
				
				NSData keybagBlob = ((NSData)manifestPlist.objectForKey("BackupKeyBag"));
				if(keybagBlob ==null)
				{
					//No keybag stored in this manifest, nothing to use.
					continue; 
				}
				
				//Get the UUID of THIS blob
				if(!existingKeybag.dataHasSameUUID(keybagBlob))
				{
					// Only a keybag whose UUID differs from the current one is requested. The
					// prompt text includes the folder holding this manifest. A null pair, or a
					// pair with a null keybag, adds nothing.
					org.apache.commons.lang3.tuple.ImmutablePair<Keybag, Boolean> kbp = EncryptionReader.getKeybagFromFile(manifestPlist, 
							"Some files in your backup are encrypted with an older password.\n" + 
							"We located an older backup made with a different password for us to use in folder:\n" +
									manifestF.getParent() + "\nPlease enter an old backup password if you would like to try to use it.", 
									"Press cancel to skip using this old file, or if you cannot remember the password.", 
									false, 
									null);
							if(kbp != null && kbp.left != null)
							{
								retval.add(kbp.left);
							}
						}
					}
					catch(Exception e)
					{
						// Any parse, cast or read error on one manifest skips that manifest, and
						// the walk goes on to the next.
						continue;
					}
				}
				return retval;
			}
		
		}
