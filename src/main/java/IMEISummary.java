/*
 * Builds an HTML page of the device name, IMEI, serial number and ICCID read from Info.plist at
 * the root of the backup folder. The constructor only records where that file is and enables the
 * summary. Each getHTMLForSummary call parses the file into a temp HTML file that is deleted on
 * JVM exit, and every value is escaped before it is written.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class IMEISummary extends ScavengerHTMLSummary {
	File infoFile;
	public IMEISummary(ArrayList<MBDB.Record> mbdb, File backupFolder) {
		// Info.plist is read directly from the folder root, not located through a record or
		// decrypted.
		infoFile = new File(backupFolder, "Info.plist");
		isEnabled = true;
	}

	@Override
	public String getTitle() {
		return "IMEI and Serial Number";
	}

	@Override
	public String getImageName() {
		return "search.png";
	}

	@Override
	public String getLoadingTitle() {
		return "Accessing Device Information";
	}

	@Override
	public String getLoadingMessage() {
		return "Reading Device Info...";
	}

	@Override
	public String getDefaultSaveName() {
		return "imei_serial.html";
	}

	@Override
	public File getHTMLForSummary(Keybag keybag, final boolean isTrial, final File backupFolder, final String actualUDID) throws IOException {
		try {
			File htmlTempFile = File.createTempFile("imei_serial", ".html");
			htmlTempFile.deleteOnExit();
			BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Decipher Backup Browser Device Summary");
			htmlWriter.write("<br/><br/>");

			boolean showBackupInfo = false;
			if (this.infoFile == null || !this.infoFile.exists()) {
				htmlWriter.write("No Info.plist file found in this backup, so we cannot show the IMEI number.");
			} else {
				// read the device identifiers from the backup's Info.plist
				try {
					// Every cast comes before the first write inside this try, so a malformed file
					// produces only the error sentence, with no partial device details.
					NSDictionary info = (NSDictionary) PropertyListParser.parse(this.infoFile);
					NSString imei = (NSString) info.objectForKey("IMEI");
					NSString serial = (NSString) info.objectForKey("Serial Number");
					NSString iccid = (NSString) info.objectForKey("ICCID");
					NSString displayName = (NSString) info.objectForKey("Display Name");
					// Falls back to "Device Name" when "Display Name" is absent.
					if (displayName == null)
						displayName = (NSString) info.objectForKey("Device Name");
					htmlWriter.write("<p>This information may be helpful if your device is stolen and you need to file a police report.</p><br/>");
					htmlWriter.write("<h3>" + escapeHtml(displayName == null ? "Device name not recorded" : displayName.toString()) + "</h3>");
					htmlWriter.write("<p>IMEI: " + escapeHtml(imei == null ? "Not recorded" : imei.toString()) + "</p>");
					htmlWriter.write("<p>Serial Number: " + escapeHtml(serial == null ? "Not recorded" : serial.toString()) + "</p>");
					htmlWriter.write("<p>ICCID: " + escapeHtml(iccid == null ? "Not recorded" : iccid.toString()) + "</p>");
				} catch (Exception e) {
					htmlWriter.write("There was a problem reading this backup's Info.plist file.");
				}
			}
			closeBootstrapHeadersAndWriter(htmlWriter);
			return htmlTempFile;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Escapes the five HTML-special characters so that plist values are written as text; for
	 * example "A&B <x>" becomes "A&amp;B &lt;x&gt;". A null argument becomes the text "null"
	 * through String.valueOf.
	 */
	private static String escapeHtml(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
