/*
 * Finds the chat app's databases in a backup and turns them into summaries. generateSummaries runs
 * the same scan twice, once for the app domain and once for the shared group domain, and puts the
 * app domain's results first. Each scan adds a deleted-data recovery summary, then one
 * WhatsAppSummary per chat session, newest activity first. Each session summary carries a
 * thumbnail path that getThumbnail finds through the group table or the contacts database. A
 * missing chat database, a missing key for an encrypted one, or a failure part way through ends a
 * scan early with what it has gathered.
 */
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class WhatsAppFileFilter extends ScavengerFileFilter {
	
	public static final String WA_DOMAIN = "AppDomain-net.whatsapp.WhatsApp";
	public static final String WA_CHAT_STORAGE = "Documents/ChatStorage.sqlite";
	public static final String WA_CONTACTS = "Documents/Contacts.sqlite";
	
	public static final String WA_SHARED_DOMAIN = "AppDomainGroup-group.net.whatsapp.WhatsApp.shared";
	public static final String WA_SHARED_CHAT_STORAGE = "ChatStorage.sqlite";
	public static final String WA_SHARED_CONTACTS = "Contacts.sqlite";
	
	@Override
	public ArrayList<ScavengerSummary> generateSummaries(ArrayList<MBDB.Record> mbdb, File backupFolder) {
		// The two scans are independent, and a domain with no chat storage adds nothing, so the
		// result may hold summaries from one domain, both, or neither.
		ArrayList<ScavengerSummary> summariesNormal = generateSummaries(mbdb, backupFolder, WA_DOMAIN, WA_CHAT_STORAGE, WA_CONTACTS);
		ArrayList<ScavengerSummary> summariesShared = generateSummaries(mbdb, backupFolder, WA_SHARED_DOMAIN, WA_SHARED_CHAT_STORAGE, WA_SHARED_CONTACTS);
		
		summariesNormal.addAll(summariesShared);
		return summariesNormal;
	}
	
	public ArrayList<ScavengerSummary> generateSummaries(ArrayList<MBDB.Record> mbdb, File backupFolder, String domain, String storagePath, String contactsPath) {
		
		if (mbdb == null) { 
			return new ArrayList<ScavengerSummary>();
		}
		
		ArrayList<ScavengerSummary> summaries = new ArrayList<ScavengerSummary>();		
		
		MBDB.Record chatStorage = MBDB.findRecord(domain, storagePath, mbdb);
		if(chatStorage == null){
			System.out.println("No chat storage file found");
			return summaries;
		}
		MBDB.Record contacts = MBDB.findRecord(domain, contactsPath, mbdb);
		
		ArrayList<MBDB.Record> waFiles = new ArrayList<MBDB.Record>();
		for (MBDB.Record r : mbdb) {
			// Files of both domains are gathered on every scan, so a thumbnail can be found in
			// either domain whichever database is being read.
			if ((r.domain != null) && (WA_SHARED_DOMAIN.equals(r.domain) || WA_DOMAIN.equals(r.domain))) {
				waFiles.add(r);
			}
		}
		
		// parseKeybag returns a keybag and a flag; the scan stops when the flag is true, no keybag
		// came back and the chat storage record has an encryption key.
		ImmutablePair<Keybag, Boolean> keyPair = parseKeybag(this.currentDID, true);
		if ((keyPair.right == true) && (keyPair.left == null) && chatStorage.hasEncryptionKey()) {
			System.out.println("encrypted file but no decrypt key for " + backupFolder);
			return summaries; //nothing can be read without a key
		}
		
		
		// The recovery summary is added before any session query, so it is kept even if the
		// queries below fail.
		summaries.add(new WhatsAppRecoverySummary(mbdb, backupFolder, chatStorage));

		try {
			
			// The contacts database is optional; without its record contactsConn stays null and
			// getThumbnail skips the status lookup for one-to-one chats.
			Connection contactsConn = (contacts == null) ? null : SqliteJDBC.connectToDB(contacts, null, backupFolder, keyPair.left);
			
			Connection chatConn = SqliteJDBC.connectToDB(chatStorage, null, backupFolder, keyPair.left);
			
			Statement stmt = chatConn.createStatement();
			try {
			
			ResultSet chatSessions = stmt.executeQuery("SELECT ZCONTACTJID, ZPARTNERNAME, Z_PK, ZGROUPINFO from ZWACHATSESSION ORDER BY ZLASTMESSAGE DESC");
			
			while (chatSessions.next()) {
				String name = SqliteJDBC.getEmojiSafeString(chatSessions, 2); 
				String cid = SqliteJDBC.getEmojiSafeString(chatSessions, 1); 
				
				long sid = chatSessions.getLong(3);
				long gid = chatSessions.getLong(4);
				
				System.out.println(name);
				
				if(cid == null){
					System.out.println("foo");
					continue;
				}
				
				String thumb = getThumbnail(backupFolder, waFiles, keyPair.left, gid, cid, chatConn, contactsConn);
				
				summaries.add(new WhatsAppSummary(mbdb, backupFolder, chatConn, contacts, waFiles, name, cid, sid, thumb));
				System.out.println("<-------");
			}
			
			chatSessions.close();
			} finally {
			// Only the statement and the contacts connection are closed here; chatConn has been
			// handed to each WhatsAppSummary.
			stmt.close();
			if (contactsConn != null) contactsConn.close();
			}
			
			System.out.println("all is ok");
		} catch (Exception e) {
			// ignored; the summaries collected so far are returned
		}

		System.out.println("Summaries[" + summaries.size() + "]: " + summaries);
		return summaries;
	}
	
	private String getThumbnail(File backupFolder, ArrayList<MBDB.Record> waFiles, Keybag keybag, long gid, String cid, Connection chatConn, Connection contactsConn) {
		 try {
			String iconPartialPath = null;
			if (gid > 0) {
				Statement chatStmt = chatConn.createStatement();
				ResultSet chatIcon = chatStmt.executeQuery("SELECT ZPICTUREPATH FROM ZWAGROUPINFO WHERE Z_PK="+gid);
				if (chatIcon.next()) {
					iconPartialPath = chatIcon.getString(1);
					System.out.println("Icon partial path is: " + iconPartialPath);
				}
				chatIcon.close();
				chatStmt.close();				
				
			} else if (contactsConn != null) {
				int atIndex = cid.indexOf("@");
				if (atIndex > 0) {
					String whatsappid = cid.substring(0, atIndex);
					System.out.println("Whatsappid = " + whatsappid);
					if (whatsappid == null || whatsappid.length() == 0) {
						return null;
					}
					
					PreparedStatement contactsStmt = contactsConn.prepareStatement("SELECT ZPICTUREPATH FROM ZWASTATUS WHERE ZWHATSAPPID=?");
					contactsStmt.setString(1, whatsappid);
					ResultSet statusIcon = contactsStmt.executeQuery();
					if (statusIcon.next()) {
						iconPartialPath = statusIcon.getString(1);
						System.out.println("Status icon partial path is: " + iconPartialPath);
					}
					statusIcon.close();
					contactsStmt.close();
				}
			}
			
			if (iconPartialPath == null) {
				return null;
			} 
			
			// A stored path p is tried as "Library/p.thumb" in the app domain first, then as
			// "p.thumb" in the shared group domain.
			MBDB.Record iconRecord = MBDB.findRecord(WA_DOMAIN, "Library/"+iconPartialPath+".thumb", waFiles);
			if (iconRecord == null) {
				iconRecord = MBDB.findRecord(WA_SHARED_DOMAIN, iconPartialPath+".thumb", waFiles);
			}
			
			if (iconRecord == null) {
				return null;
			}
			
			File thumb = new File(backupFolder, iconRecord.backupLocation());
			System.out.println("Thumb is: " + thumb);
			if (!thumb.exists()) {
				return null;
			} else {
				// An encrypted thumbnail is decrypted into a temporary .jpg deleted at exit, and
				// the path of that copy is returned instead of the backup file's.
				if (iconRecord.hasEncryptionKey()) {	
					File tmp = File.createTempFile("tmp", ".jpg");
					tmp.deleteOnExit();
					EncryptionReader.decryptFile(thumb, iconRecord, keybag, tmp);
					return tmp.getAbsolutePath();
				}
				return thumb.getAbsolutePath();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
	

}
