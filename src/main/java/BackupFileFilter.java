import java.util.HashMap;
import java.util.Map;

public interface BackupFileFilter {

	public boolean handleEncryptedBackups();
	
	public boolean parseBackupMBDB();
	
	public boolean handleFileWithDomain();
	
	public void handleFile(HashMap fileMap, String domain, String relativePath, String filename, byte[] digest, Short mode, Keybag keybag, Map filters);
	
	public long sync(Map domainHits, Map domainExtensionHits) throws PDBException;
	
	public void handleBackupLocation(long bid, String backupDir, Map bundleHits);
}
