import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * One WhatsApp chat session: its messages from ZWAMESSAGE, with the media
 * from ZWAMEDIAITEM that the backup holds.
 */
public class WhatsAppSummary extends ScavengerHTMLSummary {

	private Connection chatConn;
	private ArrayList<MBDB.Record> waFiles;
	private String partnerName;
	private String contactJid;
	private long chatSessionPk;
	private String thumbPath;

	public WhatsAppSummary(ArrayList<MBDB.Record> mbdb, File backupFolder, Connection chatConn, MBDB.Record contactsRecord,
			ArrayList<MBDB.Record> waFiles, String partnerName, String contactJid, long chatSessionPk, String thumbPath) {
		this.chatConn = chatConn;
		this.waFiles = waFiles;
		this.partnerName = partnerName;
		this.contactJid = contactJid;
		this.chatSessionPk = chatSessionPk;
		this.thumbPath = thumbPath;
		this.isEnabled = true;
	}

	public String getTitle() {
		return (partnerName != null) ? partnerName : contactJid;
	}

	public String getImageName() {
		return "wa_icon32.png";
	}

	public String getNonResourceImage() {
		return thumbPath;
	}

	public String getLoadingMessage() {
		return "Formatting WhatsApp Messages...";
	}

	public String getLoadingTitle() {
		return "Formatting";
	}

	public String getDefaultSaveName() {
		return "whatsapp_chat.html";
	}

	@Override
	public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException {
		try {
			// In trial mode only the first 3 messages are written, but total still counts every
			// row for the footer.
			int limit = 3, total = 0;
			File htmlTempFile = File.createTempFile("whatsapp_chat", ".html");
			htmlTempFile.deleteOnExit();
			BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Decipher WhatsApp " + getTitle());
			try {
			htmlWriter.write("<br/><h3>" + StringEscapeUtils.escapeHtml4(getTitle()) + "</h3><br/>");

			DateFormat formatter = getShortDateFormatter();
			// Because of the LEFT JOIN on ZWAMEDIAITEM, a message with several media items comes
			// back once per item.
			PreparedStatement stmt = chatConn.prepareStatement("SELECT ZWAMESSAGE.ZISFROMME, ZWAMESSAGE.ZMESSAGEDATE, ZWAMESSAGE.ZTEXT, "
					+ "ZWAGROUPMEMBER.ZCONTACTNAME, ZWAGROUPMEMBER.ZMEMBERJID, ZWAMEDIAITEM.ZMEDIALOCALPATH FROM ZWAMESSAGE "
					+ "LEFT JOIN ZWAGROUPMEMBER ON (ZWAGROUPMEMBER.Z_PK = ZWAMESSAGE.ZGROUPMEMBER) "
					+ "LEFT JOIN ZWAMEDIAITEM ON (ZWAMEDIAITEM.ZMESSAGE = ZWAMESSAGE.Z_PK) "
					+ "WHERE ZWAMESSAGE.ZCHATSESSION=? ORDER BY ZWAMESSAGE.ZMESSAGEDATE");
			try {
			stmt.setLong(1, chatSessionPk);
			ResultSet messages = stmt.executeQuery();
			while (messages.next()) {
				total++;
				// continue rather than break, so total reaches the full message count.
				if (trial && total > limit) continue;

				boolean fromMe = messages.getInt(1) != 0;
				String sender = fromMe ? "Me" : SqliteJDBC.getEmojiSafeString(messages, 4);
				// Falls back to the member JID, then to the chat title when no group member row
				// joined, as in one-to-one chats.
				if (sender == null) sender = messages.getString(5);
				if (sender == null) sender = getTitle();
				String text = SqliteJDBC.getEmojiSafeString(messages, 3);

				htmlWriter.write("<div class=\"panel " + (fromMe ? "panel-success" : "panel-default") + "\">");
				htmlWriter.write("<div class=\"panel-heading\">" + (fromMe ? "Sent by " : "Received from ") + StringEscapeUtils.escapeHtml4(sender)
						+ " - " + formatter.format(new Date(1000 * PDB.normalizedTimestamp(messages.getLong(2)))) + "</div>");
				htmlWriter.write("<div class=\"panel-body\">");
				if (text != null) htmlWriter.write(StringEscapeUtils.escapeHtml4(text));
				writeMedia(htmlWriter, messages.getString(6), keybag, backupFolder);
				htmlWriter.write("</div></div>");
			}
			messages.close();
			} finally {
			// The statement is closed even if writing a row fails; the outer finally closes the
			// writer even if the query fails.
			stmt.close();
			}

			writeTrialFooter(htmlWriter, limit, "messages", total, actualUDID, trial);
			closeBootstrapHeadersAndWriter(htmlWriter);
			} finally {
			htmlWriter.close();
			}
			return htmlTempFile;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// the media item's file, shown if it is a picture, linked otherwise
	private void writeMedia(BufferedWriter htmlWriter, String localPath, Keybag keybag, File backupFolder) throws IOException {
		if (localPath == null || localPath.length() == 0) return;
		MBDB.Record media = null;
		for (MBDB.Record r : waFiles) {
			// Matches by path suffix; the first record whose path ends with localPath is used.
			if (r.path != null && r.path.endsWith(localPath)) {
				media = r;
				break;
			}
		}
		File f = (media == null) ? null : new File(backupFolder, media.backupLocation());
		// A missing record and a record whose file is absent both produce the same note.
		if (f == null || !f.exists()) {
			htmlWriter.write("<p>Media file not in backup: " + StringEscapeUtils.escapeHtml4(localPath) + "</p>");
			return;
		}
		htmlWriter.write("<p><a href=\"galry://" + URLEncoder.encode(media.domain) + "/" + URLEncoder.encode(media.path) + "\">");
		if (Util.isImage(media.path)) {
			if (EncryptionReader.isThisFileEncrypted(media, keybag)) {
				// Encrypted pictures are decrypted into a temp .jpg so the img tag can load them;
				// the link still points to the backup record.
				File tmp = File.createTempFile("wamedia", ".jpg");
				tmp.deleteOnExit();
				EncryptionReader.decryptFile(f, media, keybag, tmp);
				f = tmp;
			}
			htmlWriter.write("<img class=\"img-thumbnail\" width=\"200\" src=\"" + Util.imgSrcUrl(f.getAbsolutePath()) + "\"/>");
		} else {
			htmlWriter.write(StringEscapeUtils.escapeHtml4(localPath));
		}
		htmlWriter.write("</a></p>");
	}
}
