/*
 * Renders notes from a backup's notes SQLite database as an HTML page, with attachments inlined as
 * images. The constructor finds the database, its WAL file and all attachment records, and the
 * summary is enabled only when the database record exists. getHTMLForSummary reads note bodies
 * newest first and replaces each attachment object tag with an image decrypted into a temp file
 * next to the page. Tags whose attachment can't be resolved are written unchanged.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class NotesSummary extends ScavengerHTMLSummary {
	
	private MBDB.Record notesDB;
	private MBDB.Record notesDB_wal;
	private ArrayList<MBDB.Record> notesAttachments;
	
	public NotesSummary(ArrayList<MBDB.Record> mbdb, File backupFolder) {
		// Both records are passed to SqliteJDBC.connectToDB later, so changes still held in the
		// WAL file can be read along with the main database.
		notesDB = MBDB.findRecord("HomeDomain", "Library/Notes/notes.sqlite", mbdb);
		notesDB_wal = MBDB.findRecord("HomeDomain", "Library/Notes/notes.sqlite-wal", mbdb);
		isEnabled = notesDB!=null;
		
		if ( isEnabled ) {
			notesAttachments = new ArrayList<MBDB.Record>();
			for ( MBDB.Record r : mbdb ) {
				// Attachments are gathered once here, so later lookups search this short list
				// instead of the whole backup.
				if ( r.domain!=null && r.domain.equals("HomeDomain") && r.path!=null && r.path.startsWith("Library/Notes/attachments") ) {
					notesAttachments.add(r);
				}
			}
		}
	}

	@Override
	public String getTitle() {
		return "Notes (iOS8.1)";
	}
	
	@Override
	public String getImageName() {
		return "notes.png";
	}

	@Override
	public String getLoadingTitle() {
		return "Accessing Notes";
	}

	@Override
	public String getLoadingMessage() {
		return "Reading Notes...";
	}

	@Override
	public String getDefaultSaveName() {
		return "notes.html";
	}

	@Override
	public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException {
		try {
			int limit = 3;
			int total = 0;
			
			File htmlTempFile = File.createTempFile("notes", ".html");
			htmlTempFile.deleteOnExit();
			BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Decipher Backup Browser Notes");
			htmlWriter.write("<br/><br/>");
			
			// A null connection skips all note output, and the page then holds only the header and
			// trial footer.
			Connection notesConn = SqliteJDBC.connectToDB(notesDB, notesDB_wal, backupFolder, keybag);
			if ( notesConn != null ) {
				PreparedStatement stmt = notesConn.prepareStatement("SELECT ZCONTENT, ZMODIFICATIONDATE from ZNOTEBODY LEFT JOIN ZNOTE ON (ZNOTE.Z_PK = ZNOTEBODY.ZOWNER) ORDER BY ZMODIFICATIONDATE DESC");
				String uuid = null;
				// The store UUID from Z_METADATA forms part of every attachment's backup path;
				// without it, attachment lookup is turned off by leaving attachStmt null.
				PreparedStatement attachStmt = notesConn.prepareStatement("SELECT Z_UUID FROM Z_METADATA");
				if ( attachStmt != null ) {
					ResultSet uuidSet = attachStmt.executeQuery();
					if ( uuidSet != null && uuidSet.next() ) {
						uuid = uuidSet.getString(1);
					}
					uuidSet.close();
					attachStmt.close();
				}
				if ( uuid != null ) {
					try {
						attachStmt = notesConn.prepareStatement("SELECT Z_PK, ZFILENAME FROM ZNOTEATTACHMENT WHERE ZCONTENTID=?");
					} catch ( Exception e ) {
						attachStmt = null;
					}
				} else {
					attachStmt = null;
				}
				ResultSet notes = stmt.executeQuery();
				while ( notes.next() ) {
					total++;
					// In trial mode, notes past the first three are still counted in total so the
					// footer can report how many exist.
					if ( trial && total > limit ) {
						continue;
					}
					String body = SqliteJDBC.getEmojiSafeString(notes, 1);
					htmlWriter.write("<div>");
					if ( body != null ) {
						// Right single quotes in the body are written as &apos;.
						body = body.replace("\u2019", "&apos;");
						int bodyStart = 0;
						while ( bodyStart < body.length() ) {
							// Scans the body for attachment tags in a loop: text before each tag
							// is copied out, the tag is replaced, and scanning resumes just after
							// its closing '>'.
							int cid = body.indexOf("<object type=\"application/x-apple-msg-attachment\" data=\"cid:", bodyStart);
							if ( cid >= 0 ) {
								int endCid = body.indexOf(">", cid);
								if ( endCid >= 0 ) {
									// The search prefix is 60 characters long, so the ID starts at
									// cid + 60, and endCid - 1 drops the closing quote before '>';
									// e.g. data="cid:ABC"> yields ABC.
									String cidString = body.substring(cid + 60, endCid - 1);
									System.out.println("cidString: " + cidString);
									if ( uuid == null ) {
										// can't use attachments we don't have metadata for
										htmlWriter.write(body.substring(bodyStart));
										break;
									}
									boolean wroteAttachment = false;
									htmlWriter.write(body.substring(bodyStart, cid));
									bodyStart = endCid + 1;
									attachStmt.setString(1, cidString);
									ResultSet attachment = attachStmt.executeQuery();
									if ( attachment.next() ) {
										long attachmentID = attachment.getLong(1);
										String name = attachment.getString(2);
										
										String domain = "HomeDomain";
										String path = "Library/Notes/attachments/x-coredata:%2F%2F" +
												uuid + "%2FNoteAttachment%2Fp" + attachmentID + "/" + name;
										
										MBDB.Record attach = MBDB.findRecord(domain, path, notesAttachments);
										if ( attach != null ) {
											try {
												File f = new File(backupFolder, attach.backupLocation());
												// The decrypted copy goes in the same folder as the
												// page so the img tag can point at it by absolute
												// path.
												File newFile = File.createTempFile(name, "", htmlTempFile.getParentFile());
												InputStream attachIS = EncryptionReader.openEncryptedFileForRead(f, attach, keybag);
												PDB.copyFileStreams(attachIS, new FileOutputStream(newFile));
												htmlWriter.write("<img src=\"");
												htmlWriter.write(Util.imgSrcUrl(newFile.getAbsolutePath()));
												htmlWriter.write("\">");
												wroteAttachment = true;
											} catch ( Throwable t ) {
												wroteAttachment = false;
											}
										}
									}
									// If lookup or decryption failed, the original object tag is
									// kept as it was.
									if ( !wroteAttachment ) {
										htmlWriter.write(body.substring(cid, endCid + 1));
									}
									// Goes back to scan for the next attachment tag starting at
									// bodyStart.
									continue;
								}
							}
							// Reached when no further complete tag remains; the rest of the body
							// is written as is.
							htmlWriter.write(body.substring(bodyStart));
							break;
						}
					} else {
						htmlWriter.write("empty note");
					}
					htmlWriter.write("</div>");
					htmlWriter.write("<hr style=\"border-style:solid; border-color:darkgray\"/>");
				}
				notes.close();
				stmt.close();
				notesConn.close();
			}
			
			// total counts all notes read, including those hidden in trial mode.
			writeTrialFooter(htmlWriter, limit, "notes", total, actualUDID, trial);
			closeBootstrapHeadersAndWriter(htmlWriter);
			return htmlTempFile;
		} catch ( Exception e ) {
			throw new RuntimeException(e);
		}
	}
}
