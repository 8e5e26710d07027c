/*
 * Base class for one section of a phone report. Subclasses supply a name, introduction text and
 * generateReport, which writes XSL-FO markup to one Writer and XML to another. The shared helpers
 * read files out of a backup folder, decrypting through EncryptionReader when the keybag pair's
 * right flag is set. They lazily build two per-instance resources: a CopyCache in a temporary
 * directory and a SQLite connection to the backup's sms.db. SMS attachments are described by
 * querying that database, images become small thumbnails in temp files, and static helpers turn
 * backup timestamps into dates.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class Report {
	/**
	 * Set by the first writeHeader call; later calls on the same instance write nothing, so the
	 * title and introduction appear once.
	 */
	private boolean _headerWritten = false;
	public void writeHeader(Writer output) throws IOException 
	{
		if(_headerWritten)
			return;
		
		_headerWritten = true;
		// Two fo:block elements: an orange 14pt title from getReportName, then a 12pt block
		// holding the introduction. Both strings are written as given, without XML escaping.
		output.write("<fo:block font-size=\"14pt\" font-family=\"Helvetica, sans-serif\" space-after.optimum=\"3pt\" text-align=\"left\" color=\"orange\" space-before.optimum=\"15pt\" >");
		output.write(getReportName());
		output.write("</fo:block>");
		output.write("<fo:block font-size=\"12pt\" font-family=\"Helvetica, sans-serif\" space-after.optimum=\"3pt\" text-align=\"left\" >");
		output.write(getReportIntroductionText());
		output.write("</fo:block>");
	}
	
	public abstract String getReportName();
	public abstract String getReportIntroductionText();
	
	//output for writing, xmlWriter for analysis.
	public abstract ArrayList<MBDB.Record> generateReport(ArrayList<MBDB.Record> mbdb, File backupFolder, org.apache.commons.lang3.tuple.ImmutablePair<Keybag, Boolean> keybagPair, Writer output, Writer xmlWriter, PhoneReport phoneReport);
	
	
	/**
	 * Opens both records through EncryptionReader with the pair's keybag and compares the streams
	 * byte for byte. The result is true only if the contents match and both streams then close
	 * without an IOException.
	 */
	public static boolean compareFileContents(MBDB.Record r1, MBDB.Record r2, File backupFolder, org.apache.commons.lang3.tuple.ImmutablePair<Keybag, Boolean> keybagPair) throws IOException
	{
		InputStream fis1 = EncryptionReader.openEncryptedFileForRead(new File(backupFolder, r1.backupLocation()), r1, keybagPair.left);
		InputStream fis2 = EncryptionReader.openEncryptedFileForRead(new File(backupFolder, r2.backupLocation()), r2, keybagPair.left);
		boolean retVal = IOUtils.contentEquals(fis1, fis2);
		boolean readFully = true;
		
		try{ fis1.close(); } catch(IOException bpe) { readFully = false; }
		try{ fis2.close(); } catch(IOException bpe) { readFully = false; }
		return retVal && readFully;
	}
	
	/**
	 * Opened on first need by ensureSMSConn and then kept for the life of this Report.
	 */
	private Connection _smsConn = null;
	
	
	/**
	 * Created on first use by ensureCopyCache in a fresh temp directory prefixed copyCache;
	 * copyDBAndOpen reads backup files through it.
	 */
	private CopyCache _copyCache = null;
	private void ensureCopyCache(File backupFolder)
	{
		if(_copyCache == null)
			_copyCache = new CopyCache(backupFolder, createTempDirectory("copyCache"));

	}

	
	private void ensureSMSConn(File backupFolder, org.apache.commons.lang3.tuple.ImmutablePair<Keybag, Boolean> keybagPair, ArrayList<MBDB.Record> mbdb)
	{
		if(_smsConn == null)
		{
			// Looks up sms.db in HomeDomain. If the backup has none, the null record makes
			// copyDBAndOpen throw a RuntimeException.
			MBDB.Record smsDB = MBDB.findRecord(mbdb, "HomeDomain", "Library/SMS/sms.db");
			_smsConn = copyDBAndOpen(smsDB, backupFolder, keybagPair, mbdb);
		}
	}
	
	public Connection getSMSConn(File backupFolder, org.apache.commons.lang3.tuple.ImmutablePair<Keybag, Boolean> keybagPair, ArrayList<MBDB.Record> mbdb)
	{
		ensureSMSConn(backupFolder, keybagPair, mbdb);
		return _smsConn;
	}
	
	public void writeXMLFileDescribe(MBDB.Record r, File backupFolder, org.apache.commons.lang3.tuple.ImmutablePair<Keybag, Boolean> keybagPair, ArrayList<MBDB.Record> mbdb, Writer xmlWriter) throws IOException
	{
		{
			boolean written = false;
			// Only MediaDomain files under Library/SMS/Attachments get the SMS lookup. Anything
			// else, or an attachment with no matching message, gets the generic misc element.
			if((r.domain != null && r.domain.equals("MediaDomain") &&
					r.path != null && r.path.startsWith("Library/SMS/Attachments")))
			{
				written = writeXMLSMSDescribe( r,  backupFolder,  keybagPair,  mbdb,  xmlWriter);
			}
			
			if(!written)
			{
				xmlWriter.write("<misc>");
				// escapeXml keeps characters such as < or & in a domain or path from breaking the
				// XML.
				xmlWriter.write("<domain>"); xmlWriter.write(StringEscapeUtils.escapeXml(r.domain)); xmlWriter.write("</domain>");
				xmlWriter.write("<path>"); xmlWriter.write(StringEscapeUtils.escapeXml(r.path)); xmlWriter.write("</path>");				
				xmlWriter.write("</misc>");
			}
		}
	}
	
	public String describeFile(MBDB.Record r, File backupFolder, org.apache.commons.lang3.tuple.ImmutablePair<Keybag, Boolean> keybagPair, ArrayList<MBDB.Record> mbdb)
	{
		// SMS attachments get a sentence built from the message database. If the query fails, the
		// stack trace is printed and a short fallback with the path is returned.
		if((r.domain != null && r.domain.equals("MediaDomain") &&
				r.path != null && r.path.startsWith("Library/SMS/Attachments")))
		{
			try {
				return describeSMSAttachment(r, backupFolder, keybagPair, mbdb);
			} catch (SQLException e) {
				e.printStackTrace();
				return "SMS Attachment: " + r.path;
			}
		}
		// For example, domain HomeDomain and path Library/Notes/notes.db give "HomeDomain,
		// Library/Notes/notes.db"; a null part shows as the text null.
		return r.domain + ", "+ r.path;
	}
	
	/** Copies the given file from the backup, decrypting it (and its -wal and -shm files) if necessary, and opens it with sqlite for further processing. */
	private Connection copyDBAndOpen(MBDB.Record r, File backupFolder, org.apache.commons.lang3.tuple.ImmutablePair<Keybag, Boolean> keybagPair, ArrayList<MBDB.Record> mbdb)
	{
		try 
		{			
			if(r == null)
				throw new RuntimeException("We have a problem, the record is null!"+r);
			
			ensureCopyCache(backupFolder);
			
			File dbFile, walFile, shmFile;
			// The right flag of the keybag pair marks the backup as encrypted. Without encryption,
			// the copy cache supplies the database together with its -wal and -shm companions as a
			// three-element array.
			if(!keybagPair.right)
			{
				//not encrypted, just use backup file.
				File workingFiles[] = _copyCache.copyADatabase(r.backupLocation(), r.domain, r.path, mbdb);
				dbFile = workingFiles[0];
				walFile = workingFiles[1];
				shmFile = workingFiles[2];
			}
			else
			{
				// Each record's key is checked before any decryption. A failure for the database,
				// the -wal or the -shm record aborts with a message naming that file.
				if(!r.verifyEncryptionKey(keybagPair.left))
					throw new RuntimeException("Invalid encrypted file: " + r.domain+ " "+ r.path + " " + r.unknown1);
				else
				{
					MBDB.Record wal = MBDB.findRecord(mbdb, r.domain, r.path+"-wal");
					MBDB.Record shm = MBDB.findRecord(mbdb, r.domain, r.path+"-shm");
					
					if(wal != null && !wal.verifyEncryptionKey(keybagPair.left))
						throw new RuntimeException("Invalid encrypted file: " + wal.domain+ " "+ wal.path + " " + wal.unknown1);
					if(shm != null && !shm.verifyEncryptionKey(keybagPair.left))
						throw new RuntimeException("Invalid encrypted file: " + shm.domain+ " "+ shm.path + " " + shm.unknown1);
					
					// Decrypt the db file which is encrypted to the temp file.					
					File encDBFile = _copyCache.getPathForRead(r.backupLocation());
					// The decrypted copy goes to a fresh temp file that is removed when the JVM
					// exits.
					dbFile = File.createTempFile("phone_report", ".sqlite");
					dbFile.deleteOnExit();
					EncryptionReader.decryptFile(encDBFile, r, keybagPair.left, dbFile);
					
					//decrypt the associated -wal and -shm files if they are set.
					if(wal != null)
					{
						File encWalFile = _copyCache.getPathForRead(wal.backupLocation());
						// Companions are written beside the temp database under the same name plus
						// -wal or -shm. That naming is how SQLite finds a database's write-ahead
						// log and shared-memory file when it opens the database.
						walFile = new File(dbFile.getParentFile(), dbFile.getName() + "-wal");
						walFile.deleteOnExit();
						EncryptionReader.decryptFile(encWalFile, wal, keybagPair.left, walFile);
						
						new Exception("DECRYPTED A WAL FILE IN BACKUP" + wal).printStackTrace();
					}
					else
					{
						walFile = null;
					}
					if(shm != null)
					{
						File encShmFile = _copyCache.getPathForRead(shm.backupLocation());
						shmFile = new File(dbFile.getParentFile(), dbFile.getName() + "-shm");
						shmFile.deleteOnExit();
						EncryptionReader.decryptFile(encShmFile, shm, keybagPair.left, shmFile);
					
						new Exception("DECRYPTED A WAL FILE IN BACKUP" + shm).printStackTrace();
					}
					else
					{
						shmFile = null;
					}
				}
					
			}
			
		
			// Only the database path is passed, and SQLite finds the companions by name. Any
			// failure, including a null record, surfaces as a RuntimeException.
			Connection conn = SqliteJDBC.connectToDB(dbFile.getAbsolutePath());
			
			return conn;
		} catch (Throwable e) 
		{
			throw new RuntimeException(e);
		}
	}
	
	private boolean writeXMLSMSDescribe(MBDB.Record r, File backupFolder, org.apache.commons.lang3.tuple.ImmutablePair<Keybag, Boolean> keybagPair, ArrayList<MBDB.Record> mbdb, Writer xmlWriter) 
	{
		ensureSMSConn(backupFolder, keybagPair, mbdb);
		
		try
		{
			// Returns one row per participant of each chat that the attachment's message belongs
			// to. The left joins keep the message row even with no sender handle or no chat,
			// leaving those columns null.
			PreparedStatement s = _smsConn.prepareStatement("SELECT message.ROWID, sender_handle.id, message.date, message.is_from_me, chat_handle_join.chat_id, chat_participant.id" +
					" FROM attachment  join message_attachment_join on (message_attachment_join.attachment_id = attachment.ROWID)" +
					"  join message on (message_attachment_join.message_id = message.ROWID)" +
					"  left  join handle as sender_handle on (sender_handle.ROWID = message.handle_id)" +
					"  left  join chat_message_join on (message.ROWID = chat_message_join.message_id)" +
					"  left  join chat_handle_join on (chat_handle_join.chat_id = chat_message_join.chat_id)" +
					"  left join handle as chat_participant " +
					" on (chat_handle_join.handle_id = chat_participant.ROWID)" +
					"  WHERE attachment.filename LIKE ?");
			// The pattern is % followed by the path, so it matches any stored filename ending with
			// the record's path, whatever comes before it. Any % or _ inside the path also acts as
			// a wildcard.
			s.setString(1, "%" + r.path);
			ResultSet textMessageInfo = s.executeQuery();
			if(!textMessageInfo.next())
			{
				// No message refers to this attachment, so the caller writes the generic element
				// instead.
				return false;
			}
			else
			{
				// Sender, date and direction come from the first row only. The loop below adds the
				// participant column of every row, so a chat with three members gives three
				// recipients.
				boolean isFromMe = textMessageInfo.getBoolean(4);
				String other = textMessageInfo.getString(2);
				long date = textMessageInfo.getLong(3);
				ArrayList<String> chatOthers = new ArrayList<String>();
				chatOthers.add(textMessageInfo.getString(6)); //always at least one. (even if null)
				while(textMessageInfo.next())
				{
					chatOthers.add(textMessageInfo.getString(6)); 
				}
				textMessageInfo.close();
				s.close();
				xmlWriter.write("<sms>");
				// makeDate normalizes the stored seconds, and Date.toString formats the result.
				xmlWriter.write("<date>"); xmlWriter.write(makeDate(date).toString()); xmlWriter.write("</date>");
				xmlWriter.write("<from>"); 
					if(isFromMe) xmlWriter.write("me");
					else xmlWriter.write(StringEscapeUtils.escapeXml(other)); 
				xmlWriter.write("</from>");
				
				for(String otherz: chatOthers)
				{
					// defaultString turns a null participant, meaning there was no chat row, into
					// empty recp content.
					xmlWriter.write("<recp>"); xmlWriter.write(StringEscapeUtils.escapeXml(StringUtils.defaultString(otherz))); xmlWriter.write("</recp>");
				}
				xmlWriter.write("</sms>");
				return true;
			}
		}
		catch(Exception sqle) 
		{
			//it just goes without the sms info
			return false;
		}
	}
	
	/**
	 * Runs the same query as writeXMLSMSDescribe but builds a sentence. A SQLException here is
	 * passed to the caller instead of being swallowed.
	 */
	private String describeSMSAttachment(MBDB.Record r, File backupFolder, org.apache.commons.lang3.tuple.ImmutablePair<Keybag, Boolean> keybagPair, ArrayList<MBDB.Record> mbdb) throws SQLException
	{
		ensureSMSConn(backupFolder, keybagPair, mbdb);
		PreparedStatement s = _smsConn.prepareStatement("SELECT message.ROWID, sender_handle.id, message.date, message.is_from_me, chat_handle_join.chat_id, chat_participant.id" +
				" FROM attachment  join message_attachment_join on (message_attachment_join.attachment_id = attachment.ROWID)" +
				"  join message on (message_attachment_join.message_id = message.ROWID)" +
				"  left  join handle as sender_handle on (sender_handle.ROWID = message.handle_id)" +
				"  left  join chat_message_join on (message.ROWID = chat_message_join.message_id)" +
				"  left  join chat_handle_join on (chat_handle_join.chat_id = chat_message_join.chat_id)" +
				"  left join handle as chat_participant " +
				" on (chat_handle_join.handle_id = chat_participant.ROWID)" +
				"  WHERE attachment.filename LIKE ?");
		s.setString(1, "%" + r.path);
		ResultSet textMessageInfo = s.executeQuery();
		StringBuffer sb = new StringBuffer(200);
						
		if(textMessageInfo.next())
		{
			//WE FOUND TEXT MESSAGE ASSOCIATED WITH ATTACHMENT
			boolean isFromMe = textMessageInfo.getBoolean(4);
			String other = textMessageInfo.getString(2);
			long date = textMessageInfo.getLong(3);
			ArrayList<String> chatOthers = new ArrayList<String>();
			chatOthers.add(textMessageInfo.getString(6)); //always at least one. (even if null)
			while(textMessageInfo.next())
			{
				chatOthers.add(textMessageInfo.getString(6)); 
			}
		
			// With several participants the text reads "chat with: a, b, " with a separator after
			// each name. With one participant it is that name alone, which prints as null when the
			// column was null.
			sb.append("Text Message Attchment in message dated ");
			
			sb.append(Report.makeDate(date));
			sb.append(" from ");
			if(isFromMe) 
				sb.append(" me");
			else 
				sb.append(other); 
			
			sb.append(", to ");
			if(chatOthers.size() == 1)
				sb.append(chatOthers.get(0));
			else
			{
				sb.append("chat with: ");
				for(String otherz: chatOthers)
				{
					sb.append(otherz);
					sb.append(", ");
				}
			}
		}
		else
		{
			// When no message matches, only the attachment's file name is used, e.g. IMG_0001.jpg
			// from its full path.
			sb.append("Text Message Attachment named: ");
			sb.append(new File(r.path).getName());
		}
		textMessageInfo.close();
		s.close();
		return sb.toString();
		
	}
	
	public String maybeImageExGraphic(MBDB.Record record, File backupFolder, org.apache.commons.lang3.tuple.ImmutablePair<Keybag, Boolean> keybagPair, ArrayList<MBDB.Record> mbdb)
	{
		try
		{
			String src = maybeImageExGraphicSrc(record, backupFolder, keybagPair, mbdb);
			// A null src means the record is not an image, or thumbnail creation failed;
			// placeholder text is returned in place of a graphic.
			if(src == null)
				return "(failed to create thumbnail)";
			
			StringBuilder sb = new StringBuilder(500);
			sb.append("<fo:external-graphic src=\"");
			sb.append(src);
			// The graphic is shown with a content width of 100.
			sb.append("\" content-width=\"100\" >");
			sb.append("</fo:external-graphic>");
			return sb.toString();
		}
		catch(OutOfMemoryError oom)
		{
			// An out-of-memory error from decoding a large image becomes placeholder text here,
			// after the callee has deleted its partial temp file.
			return "(Thumbnail too large to render.)"; 
		}
	}
	
	/** If the record is an image or the thumb for an image re-write it to a thumbnail and return an external file URL.  Otherwise null*/
	public String maybeImageExGraphicSrc(MBDB.Record record, File backupFolder, org.apache.commons.lang3.tuple.ImmutablePair<Keybag, Boolean> keybagPair, ArrayList<MBDB.Record> mbdb) throws OutOfMemoryError
	{
		if(Util.isImage(record.path) || record.path.endsWith("-preview"))
		{
			//write a thumbnail into a temp file
			File tmp = null;
			try
			{
				File original = new File(backupFolder, record.backupLocation());
				File toUse;
				// Only unencrypted files whose path already marks them as previews are referenced
				// in place; everything else is decoded and shrunk.
				if(!keybagPair.right && 
						(record.path.endsWith("-preview") || 
						 record.path.endsWith("preview-left.jpg") || 
						 record.path.endsWith("preview-right.jpg"))) //if its not encrypted, and its already a thumbnail, then use it
				{
					toUse = original;
				}
				else
				{
					tmp = File.createTempFile("thumb", ".jpg");
					InputStream is = EncryptionReader.openEncryptedFileForRead(original, record, keybagPair.left);
					// Thumbnailator fits the image within 100x100, keeping its aspect ratio. It
					// writes JPEG because the temp file name ends in .jpg.
					Thumbnails.of(is).size(100,100).toFile(tmp);
					System.out.println("thumb is: " + tmp);
					tmp.deleteOnExit();
					toUse = tmp;
					is.close();
				}
				
				return Util.imgSrcUrl(toUse.getAbsolutePath());
			}
			catch(OutOfMemoryError oom)
			{
				// The partial thumbnail is removed and the error rethrown, so maybeImageExGraphic
				// can turn it into placeholder text.
				if(tmp != null && tmp.exists())
					tmp.delete();
				throw oom;
			}
			catch(Exception e)
			{
				// Any other failure, such as an unreadable or undecodable image, yields null.
				return null;
			}
		}
		return null;
	}
	
	public MBDB.Record getAssociatedImage(MBDB.Record r, ArrayList<MBDB.Record> mbdb)
	{
		// A record that is itself an image stands for itself.
		if(Util.isImage(r.path))
			return r;
		
		if(r.domain != null && r.domain.equals("CameraRollDomain") &&
				r.path != null && r.path.startsWith("Media/DCIM/"))
		{
			//Look for a thumbnail under Media/PhotoData/Thumbnails/V2/DCIM/ matching this path
			String thumbDir = r.path.replace("Media/DCIM/","Media/PhotoData/Thumbnails/V2/DCIM/");
			System.out.println("attempt1: " + thumbDir + "/5003.JPG");
			// For example, Media/DCIM/100APPLE/IMG_0001.MOV is looked up as
			// Media/PhotoData/Thumbnails/V2/DCIM/100APPLE/IMG_0001.MOV/5003.JPG, then 5005.JPG, in
			// the same domain. The first record found is returned.
			MBDB.Record attempt = MBDB.findRecord(mbdb, r.domain, thumbDir + "/5003.JPG");
			if(attempt != null)
				return attempt;

			System.out.println("attempt1: " + thumbDir + "/5005.JPG");
			attempt = MBDB.findRecord(mbdb, r.domain, thumbDir + "/5005.JPG");
			if(attempt != null)
				return attempt;
		}
		
		// A non-image record outside the camera roll, or one with neither thumbnail, has no
		// associated image.
		return null;
	}
	
	public static File createTempDirectory(final String prefix) {
	    // The name is the prefix plus the current time in milliseconds, placed directly under the
	    // system temp directory.
	    final File tmp = new File(FileUtils.getTempDirectory().getAbsolutePath()+"/"+prefix+System.currentTimeMillis());
	    tmp.mkdir();
	    // A shutdown hook deletes the whole directory tree when the JVM exits; if deletion fails,
	    // the error is only printed.
	    Runtime.getRuntime().addShutdownHook(new Thread()
	    {
	      public void run() 
	      {
	    	try
			{
				FileUtils.deleteDirectory(tmp);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
	      }
	    });
	    return tmp;
	}
	
	public void writeNewline(Writer output) throws IOException
	{
		output.write("<fo:block />");
	}
	
	public static long normalizedTimestamp(long date)
	{
		// The threshold equals the offset itself. For example, 0 becomes 978307200, while
		// 1000000000 is already past the threshold and is returned unchanged.
		if(date <  978307200)
			return date + 978307200; //converts from Apple's 2001-01-01 reference date to unix time
		
		return date;
	}
	
	public static java.util.Date makeDate(long date) 
	{
		// Seconds are multiplied by 1000 because java.util.Date takes milliseconds.
		long use = normalizedTimestamp(date) * 1000L;
		return new java.util.Date(use);
	}
	/**
	 * A short date-and-time format in the JVM's default locale, shared by all formatDate calls.
	 */
	public static final DateFormat dateTimeShort = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	public static String formatDate(long date)
	{
		Date d = Report.makeDate(date);
		return formatDate(d);
	}
	public static String formatDate(Long date)
	{
		// Unboxes the value, so a null Long throws NullPointerException.
		return formatDate(date.longValue());
	}
	public static String formatDate(Date date)
	{
		return dateTimeShort.format(date);
	}

	/**
	 * Extracts a bundle identifier from an app domain name. It returns null for a null domain, a
	 * domain not starting with AppDomain, or one with no dash.
	 */
	protected String getBundleFromDomain(String domain)
	{
		if(domain == null)
			return null;
		
		if(!domain.startsWith("AppDomain"))
			return null;
		
		// For a plain domain such as AppDomain-com.example.app, everything after the first dash is
		// returned: com.example.app.
		int dashIndex = domain.indexOf("-");
		if(dashIndex < 0)
			return null;
		
		// Skips seven characters after the dash, e.g. AppDomainGroup-group.com.example.shared
		// gives com.example.shared.
		if(domain.startsWith("AppDomainGroup-"))
			return domain.substring(dashIndex+7);
		else if(domain.startsWith("AppDomainPlugin-"))
		{
			// Drops the last dot-separated part, e.g. AppDomainPlugin-com.example.app.widget gives
			// com.example.app.
			String bundleID = domain.substring(dashIndex+1);
			int lastDot = bundleID.lastIndexOf(".");
			return bundleID.substring(0, lastDot);
		}
		else
			return domain.substring(dashIndex+1);
	}
}
