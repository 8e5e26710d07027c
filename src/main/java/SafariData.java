/*
 * Turns Safari data found in a phone backup into HTML pages: bookmarks from a SQLite database,
 * browsing history from either a SQLite database or a property list, and recent searches from a
 * property list. Each nested summary's constructor looks up its file in the backup's MBDB record
 * list and sets isEnabled from what it finds. The render method later reads that record, writes a
 * temporary UTF-8 HTML file and returns it. SQL-backed summaries open a connection through
 * SqliteJDBC with the keybag, while plist-backed ones receive the parsed root object as oDict.
 * Text from the backup goes through escapeHtml before it is written, and three of the four
 * summaries cap the items shown in trial mode and add an upgrade footer.
 */
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * This class deals with parsing information and history related to the Safari
 * Browser.
 * 
 */
public class SafariData {
	public static final boolean SAFARI_DEBUG = false;

	public static String SAFARI_HISTORY = "Safari History";
	public static String SAFARI_OLD_HISTORY = "Old Safari History";
	public static final String SAFARI_DOMAIN = "AppDomain-com.apple.mobilesafari";
	public static final String SAFARI_OLD_DOMAIN = "HomeDomain";

	/**
	 * Replaces the five characters that can end HTML text or a quoted attribute with entities, so
	 * backup strings show as plain text; for example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 * s must not be null, which is why callers substitute defaults for missing URLs and titles
	 * first.
	 */
	private static String escapeHtml(String s) {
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

	/**
	 * Renders the bookmarks database as a Netscape-format bookmark file, which desktop browsers
	 * can import as well as display.
	 */
	public static class SafariBookmarksSummary extends ScavengerHTMLSummary {
		public static final String SAFARI_BOOKMARKS_PATH = "Library/Safari/Bookmarks.db";
		/**
		 * Backup record of Bookmarks.db, set only when the constructor finds it; getHTMLForSummary
		 * relies on it being present whenever the summary is enabled.
		 */
		private MBDB.Record bookmarksDB;

		@Override
		public String getTitle() {
			return "Safari Bookmarks";
		}

		@Override
		public String getImageName() {
			return "safari.png";
		}

		@Override
		public String getLoadingMessage() {
			return "Formatting Safari Bookmarks...";
		}

		@Override
		public String getLoadingTitle() {
			return "Formatting";
		}

		@Override
		public String getDefaultSaveName() {
			return "safari_bookmarks.html";
		}

		public SafariBookmarksSummary(ArrayList<MBDB.Record> mbdb,
				File backupFolder) {
			MBDB.Record r = MBDB.findRecord(SAFARI_OLD_DOMAIN,
					SAFARI_BOOKMARKS_PATH, mbdb);
			// Enabled only when the record is listed and its file really exists under the backup
			// folder; a listed but absent file leaves the summary disabled and bookmarksDB null.
			if (r != null && new File(backupFolder, r.backupLocation()).exists()) {
				isEnabled = true;
				bookmarksDB = r;
			} else {
				isEnabled = false;
			}
		}

		/**
		 * Writes every bookmark whose parent is parentID, recurses into each folder, and returns
		 * the number of rows seen, including those in subfolders. Rows are sorted by type, so
		 * plain bookmarks (type 0) come before folders (type 1). Rows of any other type, and
		 * bookmarks without a URL, are counted but write nothing. SQL errors become
		 * RuntimeException.
		 */
		private static int writeBookmarksForParent(long parentID,
				BufferedWriter htmlWriter, Connection conn, boolean trial)
				throws IOException {
			try {
				final int LIMIT = 3;
				int total = 0;
				PreparedStatement stmt = conn
						.prepareStatement("select title, url, type, id from bookmarks where parent=? ORDER BY type ");
				stmt.setLong(1, parentID);
				ResultSet bookmarks = stmt.executeQuery();
				while (bookmarks.next()) {
					total++;
					// The trial limit applies per call because each folder starts its own count:
					// in trial, a folder with 5 children writes the first 3 and still returns 5,
					// so the footer can report the full total.
					if (trial && total > LIMIT) {
						continue;
					}
					String title = bookmarks.getString(1);
					String url = bookmarks.getString(2);
					long type = bookmarks.getLong(3);
					long id = bookmarks.getLong(4);
					if (type == 1) {
						// this is a folder
						htmlWriter.write("<DT><H3 FOLDED>");
						if (title != null && title.length() > 0)
							htmlWriter.write(escapeHtml(title));
						else
							htmlWriter.write("Untitled Bookmark Folder");
						htmlWriter.write("</H3>");
						htmlWriter.write("<DL><p>");
						// Nested output sits between <DL><p> and </DL><p> so the bookmark format
						// sees the folder's contents; the child count is added to this level's
						// total.
						total += writeBookmarksForParent(id, htmlWriter, conn, trial);
						htmlWriter.write("</DL><p>");
					} else if (type == 0 && url != null && url.length() != 0) {
						// bookmark
						htmlWriter.write("<DT><A HREF=\"");
						htmlWriter.write(escapeHtml(url));
						htmlWriter.write("\">");
						if (title != null && title.length() > 0)
							htmlWriter.write(escapeHtml(title));
						else
							htmlWriter.write("Untitled Bookmark");
						htmlWriter.write("</A>\n");
					}
				}
				bookmarks.close();
				stmt.close();
				return total;
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}

		}

		@Override
		public File getHTMLForSummary(Keybag keybag, boolean trial,
				File backupFolder, String actualUDID) throws IOException {
			final int LIMIT = 3;
			int total = 0;
			// The temporary file is removed when the JVM exits, so callers must copy it to keep
			// the page.
			File htmlTempFile = File.createTempFile("saf_bookmark", ".html");
			htmlTempFile.deleteOnExit();
			BufferedWriter htmlWriter = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(htmlTempFile),
							Charset.forName("UTF-8")));
			try {

			// write an extremely basic bookmark file that includes the proper
			// header
			htmlWriter.write("<!-- Safari bookmarks from the backup, in the Netscape format desktop browsers import -->\n"); // a leading bookmark doctype is taken for a download on Linux
			htmlWriter.write("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<HTML>");
			htmlWriter
					.write("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n");
			htmlWriter.write("<Title>Bookmarks</Title>\n");
			htmlWriter.write("<H1>Bookmarks</H1>\n");

			try {
				// The connection is closed in finally even if writing fails. A null connection
				// leaves an error line in place of the list, and the footer then reports 0 items.
				Connection conn = SqliteJDBC.connectToDB(bookmarksDB,
						backupFolder, keybag);
				if (conn != null) {
					try {
						// Top-level entries are the rows whose parent is 0, so the walk starts
						// there.
						total += writeBookmarksForParent(0L, htmlWriter, conn, trial);
					} finally {
						conn.close();
					}
				} else {
					htmlWriter.write("Error reading bookmarks database.");
				}
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}

			htmlWriter.write("<br/><br/>");
			writeTrialFooter(htmlWriter, LIMIT, "Safari Bookmarks", total,
					actualUDID, trial);
			htmlWriter.write("</HTML>");
			} finally {
			// Closing in finally flushes the buffered page and releases the file even when an
			// exception escapes.
			htmlWriter.close();
			}
			return htmlTempFile;
		}

	}

	/**
	 * Reads iOS 8+ history from History.db, joining each history item with its visits so that one
	 * row is written per visit, newest first.
	 */
	public static class SafariBrowsingSummary2 extends ScavengerHTMLSummary {
		public static final String SAFARI_BROWSING_IOS_8_PATH = "Library/Safari/History.db";
		public static final String SAFARI_BROWSING_IOS_8_PATH_WAL = "Library/Safari/History.db-wal";
		public static final String SAFARI_BROWSING_IOS_8_DOMAIN = "AppDomain-com.apple.mobilesafari";
		private MBDB.Record historyDB;
		/**
		 * The write-ahead log record may be null; it is passed along with the main database to
		 * SqliteJDBC.connectToDB.
		 */
		private MBDB.Record historyDB_wal;

		public SafariBrowsingSummary2(ArrayList<MBDB.Record> mbdb, File backupFolder) {
			historyDB = MBDB.findRecord(SAFARI_BROWSING_IOS_8_DOMAIN,
					SAFARI_BROWSING_IOS_8_PATH, mbdb);
			historyDB_wal = MBDB.findRecord(SAFARI_BROWSING_IOS_8_DOMAIN,
					SAFARI_BROWSING_IOS_8_PATH_WAL, mbdb);
			// Enabled on the main database record alone; unlike the other summaries, this does not
			// check that the file exists on disk.
			isEnabled = historyDB != null;
		}

		@Override
		public String getTitle() {
			return "Safari History (iOS8 and Above)";
		}

		@Override
		public String getImageName() {
			return "safari.png";
		}

		@Override
		public String getLoadingMessage() {
			return "Formatting Safari Browsing History...";
		}

		@Override
		public String getLoadingTitle() {
			return "Formatting";
		}

		@Override
		public String getDefaultSaveName() {
			return "safari_history.html";
		}

		@Override
		public File getHTMLForSummary(Keybag keybag, boolean trial,
				File backupFolder, String actualUDID) throws IOException {

			try {
				final int LIMIT = 3;
				int total = 0;
				File htmlTempFile = File.createTempFile("saf_srch", ".html");
				htmlTempFile.deleteOnExit();
				BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(
						htmlTempFile, "Phone Archive Viewer Safari History");
				try {
				// Closes the container div the header opened. The <div> written before the footer
				// is the one closeBootstrapHeadersAndWriter later closes, which keeps the tags
				// balanced.
				htmlWriter.write("</div>");

				Connection conn = SqliteJDBC.connectToDB(historyDB,
						historyDB_wal, backupFolder, keybag);
				if (conn != null) {
					try {
					DateFormat shortFormatter = getShortDateFormatter();
					Statement s = conn.createStatement();
					// The join condition sits in the WHERE clause, so only items with at least one
					// visit appear, and each appears once per visit.
					ResultSet results = s
							.executeQuery("select url,  visit_time, title from history_items left outer join history_visits where history_items.id=history_visits.history_item order by visit_time DESC");
					htmlWriter.write("<div class=\"list-group\">");
					while (results.next()) {
						total++;
						if (trial && total > LIMIT) {
							continue;
						}
						String url = results.getString(1);
						// A missing URL becomes "#" so escapeHtml and the link always get a
						// non-null string.
						if (url == null) {
							url = "#";
						}
						long time = results.getLong(2);
						String title = results.getString(3);
						htmlWriter.write("<a href=\"");
						htmlWriter.write(escapeHtml(url));
						htmlWriter.write("\" class=\"list-group-item\">");
						if (title != null && title.length() > 0) {
							htmlWriter.write("<h4>");
							htmlWriter.write(escapeHtml(title));
							htmlWriter.write("<br/><small>");
							htmlWriter.write(escapeHtml(url));
							htmlWriter.write("</small>");
							htmlWriter.write("</h4>");
						} else {
							htmlWriter.write("<h4>");
							htmlWriter.write(escapeHtml(url));
							htmlWriter.write("</h4>");
						}
						// The PDB.normalizedTimestamp result is treated as seconds and multiplied
						// by 1000 because Date takes milliseconds; the formatter prints a short
						// date and time in the default locale.
						htmlWriter
								.write("<p>"
										+ shortFormatter.format(new Date(
												PDB.normalizedTimestamp(time) * 1000L))
										+ "</p>");
						htmlWriter.write("</a>");
					}

					htmlWriter.write("</div>");

					results.close();
					s.close();
					} finally {
					conn.close();
					}
				}
				htmlWriter.write("<div>");
				writeTrialFooter(htmlWriter, LIMIT, "Safari history items", total,
						actualUDID, trial);
				// Writes the closing tags and closes the writer; the close in finally then has no
				// effect, since closing a closed writer does nothing.
				closeBootstrapHeadersAndWriter(htmlWriter);
				} finally {
				htmlWriter.close();
				}
				return htmlTempFile;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Renders iOS 7 and earlier history from History.plist; the parsed root arrives as oDict.
	 */
	public static class SafariBrowsingSummary extends PListScavengerSummary {
		public static final String SAFARI_BROWSING_OLD_PATH = "Library/Safari/History.plist";

		@Override
		public String getTitle() {
			return "Safari Browsing History (iOS7 and Below)";
		}

		@Override
		public String getImageName() {
			return "safari.png";
		}

		@Override
		public String getLoadingMessage() {
			return "Formatting Safari Browsing History...";
		}

		@Override
		public String getLoadingTitle() {
			return "Formatting";
		}

		@Override
		public String getDefaultSaveName() {
			return "safari_history.html";
		}

		public SafariBrowsingSummary(ArrayList<MBDB.Record> mbdb,
				File backupFolder) {
			// Looks in HomeDomain first and falls back to the Safari app domain. The summary is
			// enabled only if the chosen record's file exists in the backup folder.
			plistRecord = MBDB.findRecord(SAFARI_OLD_DOMAIN,
					SAFARI_BROWSING_OLD_PATH, mbdb);
			if (plistRecord == null)
				plistRecord = MBDB.findRecord(SAFARI_DOMAIN,
						SAFARI_BROWSING_OLD_PATH, mbdb);

			if (plistRecord != null
					&& new File(backupFolder, plistRecord.backupLocation())
							.exists()) {
				isEnabled = true;
			} else {
				isEnabled = false;
			}
		}

		@Override
		public File getHTMLForPlistContents(Keybag keybag, boolean trial,
				File backupFolder, String actualUDID, NSObject oDict)
				throws IOException {
			// Each WebHistoryDates entry is a dict holding the URL under the
			// empty key, plus lastVisitedDate, title and visitCount.

			File htmlTempFile = File.createTempFile("saf_history", ".html");
			htmlTempFile.deleteOnExit();
			BufferedWriter htmlWriter = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(htmlTempFile),
							Charset.forName("UTF-8")));
			try {
			htmlWriter
					.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n<html>\n    <head>");
			htmlWriter
					.write("<link rel=\"stylesheet\" href=\"http://netdna.bootstrapcdn.com/bootstrap/3.1.1/css/bootstrap.min.css\">");
			htmlWriter
					.write("<title>Phone Archive Viewer Safari Browsing History</title>");
			htmlWriter.write("</head><body><div class=\"container\">");

			// Any root other than a dictionary, including null, gets the support message instead
			// of a list.
			if (oDict != null && oDict instanceof NSDictionary) {
				htmlWriter.write("<div class=\"list-group\">");
				NSDictionary history = (NSDictionary) oDict;
				NSArray webHistoryDates = (NSArray) history
						.objectForKey("WebHistoryDates");
				// A dictionary without WebHistoryDates yields an empty list rather than an error.
				// No trial limit applies here, so every entry is written.
				if (webHistoryDates != null) {
					NSObject[] webHistoryArray = webHistoryDates.getArray();
					for (int i = 0; i < webHistoryArray.length; i++) {
						NSDictionary webHistoryItem = (NSDictionary) webHistoryArray[i];
						NSString url = (NSString) webHistoryItem
								.objectForKey("");
						NSString date = (NSString) webHistoryItem
								.objectForKey("lastVisitedDate");
						NSString title = (NSString) webHistoryItem
								.objectForKey("title");
						NSNumber visitCount = (NSNumber) webHistoryItem
								.objectForKey("visitCount");
						htmlWriter.write("<a href=\"");
						htmlWriter.write(escapeHtml(url == null ? "#" : url.toString()));
						htmlWriter.write("\" class=\"list-group-item\">");
						// The heading prefers the title, then the URL, then an empty string, so
						// untitled pages still show something.
						htmlWriter
								.write("<h4 class=\"list-group-item-heading\">"
										+ escapeHtml(title != null ? title.toString() : url != null ? url.toString() : "") + "</h4>");
						htmlWriter
								.write("<p class=\"list-group-item-text\">(Visited "
										+ visitCount + " times)</p>");
						if (date != null) {
							// lastVisitedDate is a decimal string of seconds. It is parsed,
							// truncated toward zero to whole seconds, normalized by
							// PDB.normalizedTimestamp and multiplied by 1000 for Date; for example
							// "12.75" becomes 12 before normalizing. It is then printed with
							// Date.toString rather than the short formatter.
							Double secondsAppleEpoch = new Double(
									date.toString());
							long seconds = (long) secondsAppleEpoch.doubleValue();
							Date d = new Date(PDB.normalizedTimestamp(seconds) * 1000L);

							htmlWriter.write("<p class=\"list-group-item-text\">Last visit: "
									+ d + "</p>");
						}
						htmlWriter.write("</a>");
					}
				}
				htmlWriter.write("</div>");
			} else {
				htmlWriter
						.write("<p>There was an error reading your Safari history file! We would love to know about this error. Please click below to contact our customer support.</p>");
				htmlWriter
						.write("<a href=\"http://vendor.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
			}
			htmlWriter.write("</body></html>");
			} finally {
			htmlWriter.close();
			}
			return htmlTempFile;
		}
	}

	/**
	 * Lists recent Safari search strings from RecentSearches.plist in their stored order.
	 */
	public static class SafariSearchSummary extends PListScavengerSummary {
		public static String SAFARI_SEARCH_PATH = "Library/Safari/RecentSearches.plist";

		@Override
		public String getTitle() {
			return "Safari Search History";
		}

		@Override
		public String getImageName() {
			return "safari.png";
		}

		@Override
		public String getLoadingMessage() {
			return "Formatting Safari Search History...";
		}

		@Override
		public String getLoadingTitle() {
			return "Formatting";
		}

		@Override
		public String getDefaultSaveName() {
			return "safari_search.html";
		}

		public SafariSearchSummary(ArrayList<MBDB.Record> mbdb, File backupFolder) {
			MBDB.Record r = MBDB.findRecord(SAFARI_DOMAIN, SAFARI_SEARCH_PATH,
					mbdb);
			if (r != null && new File(backupFolder, r.backupLocation()).exists()) {
				isEnabled = true;
				plistRecord = r;
			} else {
				isEnabled = false;
			}
		}

		@Override
		public File getHTMLForPlistContents(Keybag keybag, boolean trial,
				File backupFolder, String actualUDID, NSObject oDict)
				throws IOException {
			final int LIMIT = 3;
			File htmlTempFile = File.createTempFile("saf_srch", ".html");
			htmlTempFile.deleteOnExit();
			BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(
					htmlTempFile, "Phone Archive Viewer Safari Search History");
			
			if (oDict != null && oDict instanceof NSDictionary) {
				NSDictionary dict = (NSDictionary) oDict;
				NSArray arr = (NSArray) dict.objectForKey("RecentSearches");
				if (arr == null) {
					htmlWriter
							.write("<p>Safari search history has an unexpected format. Please let us know!</p><br/><a href=\"http://vendor.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
				} else {
					htmlWriter.write("<ul class=\"list-group\">");
					// In trial, max is cut to LIMIT. With 10 stored searches, the first 3 are
					// shown, while the footer is given arr.count() and reports all 10.
					int max = arr.count();
					if (trial) {
						max = Math.min(LIMIT, max);
					}

					for (int i = 0; i < max && !(trial && i > LIMIT); i++) {
						NSObject oEntry = arr.objectAtIndex(i);
						String entry = null;
						// A null element is shown as a placeholder rather than skipped, so
						// positions still match the stored array.
						if (oEntry != null)
							entry = oEntry.toString();
						else
							entry = "Null search";
						htmlWriter.write("<li class=\"list-group-item\">");
						htmlWriter.write(escapeHtml(entry));
						htmlWriter.write("</li>");
					}
					htmlWriter.write("</ul>");
					writeTrialFooter(htmlWriter, LIMIT, "Safari searches", arr.count(),
							actualUDID, trial);
				}

			} else {
				htmlWriter
						.write("<p>Safari search history not found or has an unexpected format. Please let us know!</p><br/><a href=\"http://vendor.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
			}
			// Writes the closing tags and closes the writer, which also flushes the file before it
			// is returned.
			closeBootstrapHeadersAndWriter(htmlWriter);
			return htmlTempFile;
		}
	}

}
