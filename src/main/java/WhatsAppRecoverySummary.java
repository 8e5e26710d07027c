/*
 * Recovers message text from the free space of the chat database and writes it as an HTML page.
 * generateHTML decrypts the database to a temporary file when needed. writeRecoveredWhatsApp then
 * stores the writer and trial flag in fields and feeds each free chunk to lostWAMessageCB. That
 * scan looks for '@' bytes followed by a group or user id suffix, takes the digits and dashes
 * before the '@' as the id, and decodes nearby text as the message. The text is read after the id
 * when a dash follows within 20 bytes, otherwise back from the id to the previous dash. Fragments
 * with known non-message markers are dropped, and the rest become panels labelled group, incoming
 * or outgoing.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;

public class WhatsAppRecoverySummary extends ScavengerHTMLSummary {

	private MBDB.Record myChatStorage;
	
	public String getTitle() {
		return "Deleted Message Data";
	}
	
	public String getImageName() {
		return "recover_48.png";
	}
	
	public String getLoadingMessage() {
		return "Formatting WhatsApp History...";
	}
	
	public String getLoadingTitle() {
		return "Formatting";
	}

	public String getDefaultSaveName() {	
		return "whatsapp_recovery.html"; 
	}
	
	public WhatsAppRecoverySummary(ArrayList<MBDB.Record> mbdb, File backupFolder, MBDB.Record chatStorage) {
		
		// The summary is enabled only when a chat storage record is given and its file exists in
		// the backup folder.
		if (chatStorage != null) {
			myChatStorage = chatStorage;
			File f = new File(backupFolder, chatStorage.backupLocation());
			this.isEnabled = ((chatStorage != null) && f.exists());
		} else {
			this.isEnabled = false;
		}
	}
	
	@Override
	public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException {
		
		File htmlTempFile = File.createTempFile("whatsapp", ".html");
		htmlTempFile.deleteOnExit();
		
		return generateHTML(htmlTempFile, false, keybag, trial, backupFolder, actualUDID);
	}
	
	public File generateHTML(File htmlTempFile, boolean forSave, Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException {
		try (BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Decipher Backup Browser WhatsApp Recovered Messages")) {
			htmlWriter.write("<style> info { color: blue }</style>");
			htmlWriter.write("<br/><h3>Recovered WhatsApp Message Data</h3><br/>");
			htmlWriter.write("<p class=\"lead text-info\"><b>"
					+ "Below is the recovered data found in the WhatsApp message database."
					+ " Sometimes the messages include the sender's name when it's an incoming message."
					+ "</b></p>");

			//to the extent we're able, recover stuff back into the HTML
			File f = new File(backupFolder, myChatStorage.backupLocation());
			// The carver reads a path, so an encrypted database is first decrypted to a temporary
			// file deleted at exit, and that file's path is used instead.
			if (myChatStorage.hasEncryptionKey()) {
				File tmp = File.createTempFile("tmp", "sqlite");
				tmp.deleteOnExit();
				EncryptionReader.decryptFile(f, myChatStorage, keybag, tmp);
				f = tmp;
			}
			writeRecoveredWhatsApp(f.getAbsolutePath(), htmlWriter, trial);

			closeBootstrapHeadersAndWriter(htmlWriter);
			return htmlTempFile;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public boolean doCustomSave(String newLocation, Keybag keybag, boolean trial, File backupFolder, String actualUDID) {
		// Reports false and writes nothing for a custom save.
		return false;
	}


	
	// the page and trial state that writeRecoveredAsHTML writes with
	
	private BufferedWriter _htmlWriter;
	private boolean _isTrial = true;
	
	/**
	 * The fields hold the writer only for the length of this call; once it is cleared,
	 * writeRecoveredAsHTML returns without writing.
	 */
	private void writeRecoveredWhatsApp(String path, BufferedWriter htmlWriter, boolean trial) {
		_isTrial = trial;
		_htmlWriter = htmlWriter;
		recoverWAFromFile(path);
		_htmlWriter = null;
	}
	
	// hands each chunk of free space of the database to lostWAMessageCB (see SqliteCarver)
	private void recoverWAFromFile(String path) {
		try {
			for (byte[] chunk : SqliteCarver.freeChunks(path)) {
				lostWAMessageCB(chunk);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void writeRecoveredAsHTML(String jid, String msg, boolean incoming) {
		try {
			System.out.println("WRITING: " +msg);
		
			BufferedWriter htmlWriter = _htmlWriter;
			if (htmlWriter == null)
				return;

			htmlWriter.write("<div class=\"panel panel-default\">");
			// An id containing "g.us" labels the panel as a group message whatever incoming says;
			// otherwise incoming chooses the from or to heading.
			if (jid.indexOf("g.us") >= 0) {
				htmlWriter.write("<div class=\"panel-heading\"><h4 class=\"panel-title\">Possible group message data with: ");
				htmlWriter.write(StringEscapeUtils.escapeHtml4(jid));
				htmlWriter.write("</h4></div>");
			}
			else if (incoming) {
				htmlWriter.write("<div class=\"panel-heading\"><h4 class=\"panel-title\">Possible incoming message data from: ");
				htmlWriter.write(StringEscapeUtils.escapeHtml4(jid));
				htmlWriter.write("</h4></div>");
			}
			else {
				htmlWriter.write("<div class=\"panel-heading\"><h4 class=\"panel-title\">Possible outgoing message data to: ");
				htmlWriter.write(StringEscapeUtils.escapeHtml4(jid));
				htmlWriter.write("</h4></div>");
			}
			
			htmlWriter.write("<div class=\"panel-body\">");
			// Trial mode shows at most the first 5 characters, so "hello world" appears as "hello"
			// followed by the register notice.
			if (_isTrial) {
				String toShow = msg.substring(0, Math.min(msg.length(), 5));
				htmlWriter.write(StringEscapeUtils.escapeHtml4(toShow));
				htmlWriter.write("...please register and activate to see this message text!");
			} else {
				htmlWriter.write(StringEscapeUtils.escapeHtml4(msg));
			}
			htmlWriter.write("</div>");
			
			htmlWriter.write("</div>");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Scans a chunk for '@' bytes and, after each one, jumps past the index scanFromAtSign
	 * returns. That index also bounds how far back the next backward search may reach, so text
	 * already used for one message is not reused.
	 */
	public void lostWAMessageCB(byte[] msg_bytes) {
		int lastUsedIndex = 0;
		for (int i = 0; i < msg_bytes.length; i++) {
			
			byte b = msg_bytes[i];
			if (b != '@') continue;
			
			lastUsedIndex = scanFromAtSign(msg_bytes, i, lastUsedIndex);
			i = lastUsedIndex + 1;
		}
	}
	
	/**
	 * Returns the index to resume from: atIndex + 1 when no id is found, the chunk position where
	 * decoding stopped for text after the id, the id's last byte for text before it, or atIndex
	 * when no text is found.
	 */
	private int scanFromAtSign(byte[] msg_bytes, int atIndex, int earliestIndex) {
		int[] jabberStartEnd = new int[2];
		if (!fillInStartEndJabberID(msg_bytes, atIndex, jabberStartEnd)) {
			return atIndex + 1;
		}
		
		//we have what we hope is a jabberID
		String jid = new String(msg_bytes, 
				jabberStartEnd[0], 
				jabberStartEnd[1]-jabberStartEnd[0]+1, 
				Charset.forName("US-ASCII"));
		
		int afterJid = jabberStartEnd[1]+1;		
		CharsetDecoder utf8decoder = SqliteJDBC.UTF8_CHARSET.newDecoder();
		utf8decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
		utf8decoder.onMalformedInput(CodingErrorAction.REPORT);

		//look for a dash
		boolean hasDash = false;
		// A dash within 20 bytes after the id marks text that follows the id; the search stops
		// early at the end of the chunk.
		for (int i = afterJid; i < afterJid+20 && i < msg_bytes.length; i++) {
			if ((char)msg_bytes[i] == '-') {
				hasDash = true;
				break;
			}
		}
		
		if (hasDash) {
			//potential message from someone else or in a chat
			
			int length = (msg_bytes.length - afterJid);
			// One char per byte plus one is enough, because UTF-8 never yields more chars than
			// bytes, and it leaves room for the NUL appended after decoding.
			CharBuffer attempt = CharBuffer.allocate(length+1);
			ByteBuffer toDecode = ByteBuffer.wrap(msg_bytes, afterJid, length);
			
			utf8decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
			utf8decoder.onMalformedInput(CodingErrorAction.REPORT);
			// With REPORT set, decoding stops at the first malformed or unmappable byte, so the
			// message is the valid UTF-8 run after the id, and toDecode.position() marks where it
			// ended within the whole chunk.
			utf8decoder.decode(toDecode, attempt, true);
			attempt.append((char)0);
			attempt.limit(attempt.position());
			attempt.rewind();
			
			// Limit and rewind make the decoded chars the readable range; NULs before the appended
			// final one are turned into spaces so the text reads as one string.
			for (int i = 0; i < attempt.limit()-1; i++) {
				if (attempt.get(i) == 0) 
					attempt.put(i, ' ');
			}
			String msg = attempt.toString();				
			System.out.println("from someone else or chat ["+toDecode.position()+"]: " + msg);
			if (!shouldRejectMessage(msg))
				writeRecoveredAsHTML(jid, msg, true);
			return toDecode.position();
		} else {
			//the message text may come before the jabberID
			System.out.println("not a first...." + jid);
			
			//scan backward to search for a dash
			int newStart = -1;
			int length = 0;
			// The backward search runs from the id's first byte down to earliestIndex, so text
			// consumed by an earlier match is not reached again.
			for (int i = jabberStartEnd[0]; i >= earliestIndex; i--) {
				if (msg_bytes[i] == '-') {
					newStart = i+1;
					break;
				}
			}
			

			if (newStart < 0) return atIndex;
			
			
			if (newStart < jabberStartEnd[0]) {
				//there's something there
				length = jabberStartEnd[0]-newStart;
				CharBuffer attempt = CharBuffer.allocate(length+1);

				if (newStart >= msg_bytes.length || newStart < 0) {
					return atIndex;
				}
				
				if (length > (msg_bytes.length-newStart) || length < 0) {
					return atIndex;
				}
				
				ByteBuffer toDecode = ByteBuffer.wrap(msg_bytes, newStart, length);
				
				// Here bad bytes are skipped rather than ending the text, because the span is
				// already bounded by the dash and the id.
				utf8decoder.onUnmappableCharacter(CodingErrorAction.IGNORE);
				utf8decoder.onMalformedInput(CodingErrorAction.IGNORE);
				utf8decoder.decode(toDecode, attempt, true);
				

				attempt.append((char)0);

				attempt.limit(attempt.position());
				attempt.rewind();
				for (int i = 0; i < attempt.limit()-1; i++) {
					if (attempt.get(i) == 0) 
						attempt.put(i, ' ');
				}
				String msg = attempt.toString();
				if (!shouldRejectMessage(msg))
					writeRecoveredAsHTML(jid, msg, false);
				// Returning the id's last byte lets the outer scan continue beyond this id.
				return jabberStartEnd[1];
			}
			return atIndex;
		}
	}

	/**
	 * Drops fragments whose trimmed text ends in "Media/", or that contain "bplist", the binary
	 * property list marker, or "keysZNS.objects".
	 */
	private boolean shouldRejectMessage(String msg) {
		if (msg.trim().endsWith("Media/"))
			return true;
		
		if (msg.contains("bplist")) {
			return true;
		}
		
		if (msg.contains("keysZNS.objects")) {
			return true;
		}
		
		return false;
	}
	
	private boolean fillInStartEndJabberID(byte[] msg_bytes, int atIndex, int[] outputParam) {
		if (outputParam.length != 2) return false;
		
		outputParam[0] = atIndex;
		for (int i = atIndex-1; i > 0; i--) {
			byte b = msg_bytes[i];
			if (Character.isDigit((char)b) || (char)b == '-') continue;
			
			outputParam[0] = i+1;
			break;
		}
		
		final char[] gus = {'g', '.', 'u', 's'};
		final char[] cid = {'s', '.', 'w', 'h', 'a', 't', 's', 'a', 'p', 'p', '.', 'n', 'e', 't'};
		char[][] suffixList = {gus, cid};
		
		for (int i = 0; i < suffixList.length; i++) {
			char[] suffix = suffixList[i];
			if (hasSuffix(suffix, msg_bytes, atIndex)) {
				//we're there
				outputParam[1] = atIndex+suffix.length;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Counts matching bytes after the '@'; near the end of the chunk the loop stops early, so a
	 * cut-off suffix has too few matches and fails.
	 */
	private boolean hasSuffix(char[] suffix, byte[] msg_bytes, int atIndex) {
		int isSuffix = 0;
		for (int i = 0; i < suffix.length && (i+atIndex+1) < msg_bytes.length; i++) {
			if (suffix[i] == (char)msg_bytes[atIndex+1+i]) {
				isSuffix++;
			}
		}
		return isSuffix == suffix.length;
	}
}
