/*
 * Declares the callbacks a backup reader calls. Three flags choose which backup parts it
 * processes, and the rest handle each file, a sync step that may throw PDBException, and the
 * backup's location.
 */
import java.util.HashMap;
import java.util.Map;

public interface BackupFileFilter {

	public boolean handleEncryptedBackups();
	
	public boolean parseBackupMBDB();
	
	public boolean handleFileWithDomain();
	
	public void handleFile(HashMap files, String phonePath, String filePath, String domain, byte[] encKey, Short flags, Keybag keybag, Map shaToKeys);
	
	public long sync(Map files, Map deviceInfo) throws PDBException;
	
	public void handleBackupLocation(long did, String backupPath, Map deviceInfo);
}
