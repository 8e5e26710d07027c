/*
 * Builds the voice-memo page for a backup. The constructor locates the recordings database, its
 * write-ahead log and every m4a record under Media/Recordings/. generateHTML then queries the
 * database newest first and writes one list item per recording, with the label, date and duration.
 * Each item also gets a player, a decrypt link, or a note that the audio is missing.
 * getHTMLForSummary writes to a temporary file for viewing, while doCustomSave writes into a
 * chosen folder and decrypts each audio file beside the page.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class VoiceMemoData extends ScavengerHTMLSummary {
	private MBDB.Record voiceMemoDB;
	private MBDB.Record voiceMemoDB_wal;
	private ArrayList<MBDB.Record> voiceMemos;
	private ScavengerFileFilter fileFilter;
	
	
	public VoiceMemoData(ArrayList<MBDB.Record> mbdb, File backupFolder, ScavengerFileFilter scavFileFilter) {	
		voiceMemoDB = MBDB.findRecord("MediaDomain", "Media/Recordings/Recordings.db", mbdb);
		voiceMemoDB_wal = MBDB.findRecord("MediaDomain", "Media/Recordings/Recordings.db-wal", mbdb);
		fileFilter = scavFileFilter;
		// The summary is enabled only when the database record exists; the WAL record is not
		// checked and is passed as is to SqliteJDBC.connectToDB.
		isEnabled = voiceMemoDB != null;
		
		if (isEnabled) {
			voiceMemos = new ArrayList<MBDB.Record>();
			for (MBDB.Record r : mbdb) {
				if (r.domain != null && r.domain.equals("MediaDomain")) {
					// Candidate audio files are kept so database rows can be matched to them by
					// path later; the test is on the "m4a" ending without the dot.
					if (r.path != null && r.path.startsWith("Media/Recordings/") && r.path.endsWith("m4a")) {
						voiceMemos.add(r);
					}
				}
			}
		}
	}
	
	public String getTitle() {
		return "Voice Memos";
	}
	
	public String getImageName() {
		return "voicememos.png";
	}
	
	public String getLoadingTitle() {
		return "Accessing Voice Memos";
	}
	
	public String getLoadingMessage() {
		return "Reading voice memos...";
	}
	
	public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException {
		
		File htmlTempFile = File.createTempFile("voice_memos", ".html");
		htmlTempFile.deleteOnExit();
		
		return generateHTML(htmlTempFile, false, keybag, trial, backupFolder, actualUDID);
	}
	
	
	public File generateHTML(File htmlTempFile, boolean forSave, Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException {
		
		BufferedWriter htmlWriter = null;
		try {
			
			// In trial mode at most limit (3) rows are written: total counts rows read, so the
			// fourth row makes total 4 and ends the loop, and that total is handed to
			// writeTrialFooter.
			int limit = 3, total = 0;
			htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Decipher Backup Browser Voice Memos");
			
			

			Connection voiceMemoConn = SqliteJDBC.connectToDB(voiceMemoDB, voiceMemoDB_wal, backupFolder, keybag);
			if (voiceMemoConn != null) {
			
				DateFormat formatter = getShortDateFormatter();
				Statement stmt = voiceMemoConn.createStatement();
				ResultSet recordingInfo = stmt.executeQuery("SELECT ZCUSTOMLABEL, ZPATH, ZDURATION, ZDATE from ZRECORDING order by ZDATE desc");
				// The list is written outside the enclosing div: that div is closed here and a
				// container div is reopened after the list, so the markup written by the header
				// and closing helpers stays balanced.
				htmlWriter.write("</div>");
				
				htmlWriter.write("<div class=\"list-group\">");
				
				while (recordingInfo.next()) {
					total ++;
					// trial mode only shows the first few recordings
					if (trial && total > limit) {
						break;
					}
					String path = recordingInfo.getString(2);
					MBDB.Record recordingRecord = null;
					// ZPATH is cut down to its part from "Media/Recordings/" on, so
					// "/private/var/mobile/Media/Recordings/memo.m4a" becomes
					// "Media/Recordings/memo.m4a", the form the backup records use; a path without
					// that part gets no audio record.
					int i = path.indexOf("Media/Recordings/");
					if (i >= 0) {
						path = path.substring(i);
						recordingRecord = MBDB.findRecord("MediaDomain", path, voiceMemos);
						if (recordingRecord != null) {
							File realFile = new File(backupFolder, recordingRecord.backupLocation());
							// A record whose file is absent from the backup folder is dropped, so
							// the row falls through to the "No audio file found" note.
							if (!realFile.exists())
								recordingRecord = null;
						}
					}
					
					String label = recordingInfo.getString(1);
					long duration = recordingInfo.getLong(3);
					long date = recordingInfo.getLong(4);
					
					
					
					htmlWriter.write("<li class=\"list-group-item\">");
					
					if (label != null) {
						htmlWriter.write("<h4>");
						htmlWriter.write(StringEscapeUtils.escapeHtml4(label));
						htmlWriter.write("</h4>");
					}
					
					htmlWriter.write("<p>");
					// ZDATE goes through PDB.normalizedTimestamp and is multiplied by 1000, so the
					// normalized value is treated as seconds for java.util.Date, which takes
					// milliseconds.
					htmlWriter.write(formatter.format(new Date(1000*(PDB.normalizedTimestamp(date)))));
					htmlWriter.write("</p>");
					htmlWriter.write("<p>");
					htmlWriter.write(CallHistorySummary.convertSecondsToWords(duration));
					htmlWriter.write("</p>");
					
					
					if (recordingRecord != null) {
						if (!forSave && EncryptionReader.isThisFileEncrypted(recordingRecord, keybag)) {
							String urlDomain = URLEncoder.encode(recordingRecord.domain);
							String urlPath = URLEncoder.encode(recordingRecord.path);
							htmlWriter.write("<a href=\"vmemo://");
							htmlWriter.write(urlDomain);
							htmlWriter.write("/");
							htmlWriter.write(urlPath);
							
							htmlWriter.write("\" class=\"btn btn-lg btn-success\">Click here to decrypt and play voice memo.</a>");
						} else {
							htmlWriter.write("<audio controls> <source src=\"");
							File realFile;
							// For viewing, the player points straight at the unencrypted backup
							// file; for saving, the file is decrypted into the page's own folder
							// under its last path name, so the saved page and its audio stay
							// together.
							if (forSave == false) {
								realFile = new File(backupFolder, recordingRecord.backupLocation());
							} else {
								realFile = new File(htmlTempFile.getParent(), FilenameUtils.getName(path));
								File originalFile = new File(backupFolder, recordingRecord.backupLocation());
								EncryptionReader.decryptFile(originalFile, recordingRecord, keybag, realFile);
							}
						
							htmlWriter.write(Util.imgSrcUrl(realFile.getAbsolutePath()));
							
							htmlWriter.write("\" type=\"audio/mpeg\">");
							htmlWriter.write("Your browser does not support the audio tag.");
							htmlWriter.write("<a href=\"");
							
							htmlWriter.write(Util.imgSrcUrl(realFile.getAbsolutePath()));
							
							htmlWriter.write("\" class=\"btn btn-lg btn-normal\">Click here to open the voice memo.</a>");
							htmlWriter.write("</audio>");
						}
					} else {
						htmlWriter.write("<p>No audio file found in backup for this recording.</p>");	
					}
				
					
					htmlWriter.write("</li>");
				}
				// These closes run only on the normal path; on any exception the catch rethrows it
				// as a RuntimeException and the finally block still closes the page writer.
				recordingInfo.close();
				stmt.close();
				voiceMemoConn.close();
				htmlWriter.write("</div>");
				htmlWriter.write("<div class=\"container\">");
			}
			
			writeTrialFooter(htmlWriter, limit, "voice memos", total, actualUDID, trial);
		
			return htmlTempFile;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (htmlWriter != null)
				closeBootstrapHeadersAndWriter(htmlWriter);
		}	
	}
	
	public String getDefaultSaveName() {
		return "voice_memos";
	}
	
	/**
	 * Creates the target folder and writes "Voice Memo List.html" there with forSave set; a
	 * failure is rethrown as a RuntimeException rather than reported by returning false.
	 */
	public boolean doCustomSave(String newLocation, Keybag keybag, boolean trial, File backupFolder, String actualUDID) {
		try {
			File dir = new File(newLocation);
			dir.mkdirs();
			
			File newIndex = new File(dir, "Voice Memo List.html");
			generateHTML(newIndex, true, keybag, trial, backupFolder, actualUDID);

			return true;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
