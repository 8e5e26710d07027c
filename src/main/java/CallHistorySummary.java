/*
 * Builds a temporary HTML page listing every call found in an iOS backup's call history, newest
 * first, with the matching contact's name, organization and thumbnail when the address book holds
 * one. The constructor finds the backup records for the call history and address book databases
 * and their WAL files, and getHTMLForSummary opens them through SqliteJDBC. It registers a SQL
 * function on the address book connection so phone numbers can be matched by digits alone. In
 * trial mode only the first three calls are written, but every row is still counted for the
 * footer.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.sqlite.Function;

public class CallHistorySummary extends ScavengerHTMLSummary {
	
	/**
	 * Backup records for the call history database and its WAL file; the WAL record may be null
	 * when the backup has none.
	 */
	private MBDB.Record callHistoryDB, callHistoryDB_wal;
	private MBDB.Record addressBookDB, addressBookPhotosDB, addressBookDB_wal, addressBookPhotosDB_wal;
	
	public CallHistorySummary(ArrayList<MBDB.Record> mbdb, File backupFolder) {
		// The newer HomeDomain call history layout is tried first; the WirelessDomain paths below
		// are searched only when it is absent.
		callHistoryDB = MBDB.findRecord("HomeDomain", "Library/CallHistoryDB/CallHistory.storedata", mbdb);
		callHistoryDB_wal = MBDB.findRecord("HomeDomain", "Library/CallHistoryDB/CallHistory.storedata-wal", mbdb);
		if (callHistoryDB == null) {//old style
			callHistoryDB = MBDB.findRecord("WirelessDomain", "Library/CallHistory/call_history.db", mbdb);
			callHistoryDB_wal = MBDB.findRecord("WirelessDomain", "Library/CallHistory/call_history.db-wal", mbdb);
		}
		addressBookDB = MBDB.findRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb", mbdb);
		addressBookPhotosDB = MBDB.findRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb", mbdb);
		addressBookDB_wal = MBDB.findRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb-wal", mbdb);
		addressBookPhotosDB_wal = MBDB.findRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb-wal", mbdb);
		// The summary is offered only when a call history record was found and its backup file
		// exists on disk, so getHTMLForSummary can assume callHistoryDB is non-null.
		isEnabled = callHistoryDB != null && (new File(backupFolder, callHistoryDB.backupLocation())).exists();
	}
	
	public String getTitle() { return "Call History"; }
	
	public String getImageName() { return "phone.png"; }
	
	public String getLoadingTitle() { return "Accessing Call History"; }
	
	public String getLoadingMessage() { return "Reading Call History and Contacts..."; }
	
	public String getDefaultSaveName() { return "call_history.html"; }

	public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException {
		try {
			// limit caps the rows written in trial mode; total counts every row read, including
			// skipped ones, and feeds the trial footer.
			int limit = 3;  int total = 0;
			File htmlTempFile = File.createTempFile("call_history", ".html");
			htmlTempFile.deleteOnExit();
			BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Decipher Backup Browser Call History");
			
			// Either address book connection stays null when its database is not in the backup;
			// calls are then shown by raw address only.
			Connection abConn = (addressBookDB == null) ? null : SqliteJDBC.connectToDB(addressBookDB, addressBookDB_wal, backupFolder, keybag);
			Connection abiConn = (addressBookPhotosDB == null) ? null : SqliteJDBC.connectToDB(addressBookPhotosDB, addressBookPhotosDB_wal, backupFolder, keybag);
			PreparedStatement rowNumStmt = null;
			Connection callHistoryConn = null;
			try {
			if (abConn != null) {
				// Registers unformat(text) on this connection only: null stays null, any value
				// containing '@' is returned whole, otherwise only digits are kept, so "(555)
				// 123-4567" becomes "5551234567". Its registration is removed again before the
				// connection closes.
				Function.create(abConn, "unformat", new Function() {
					@Override
					protected void xFunc() {
						try  {
							String toUnformat = value_text(0);
							if (toUnformat == null) {
								result((String)null);
								return;
							}
							StringBuilder sb = new StringBuilder(toUnformat.length());
							for (char c : toUnformat.toCharArray()) {
								if (c == '@') {
									result(toUnformat);
									return;
								}
								if (Character.isDigit(c)) {
									sb.append(c);
								}
							}
							result(sb.toString());
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
				});
				// With no % or _ in the bound value, LIKE matches only values whose unformatted
				// form equals the bound suffix, ignoring ASCII case.
				rowNumStmt = abConn.prepareStatement("SELECT record_id FROM ABMultiValue WHERE unformat(value) LIKE ?");
			}
			
			callHistoryConn = SqliteJDBC.connectToDB(callHistoryDB, callHistoryDB_wal, backupFolder, keybag);
			PreparedStatement stmt = null; boolean newCallDB = true;
			// If preparing the ZCALLRECORD query fails, for example because the table does not
			// exist, the older call table layout is queried instead; newCallDB records which
			// column set and timestamp format the loop must read.
			try {
				//default is new call history db
				stmt = callHistoryConn.prepareStatement("SELECT ZADDRESS, ZDATE, ZDURATION, ZANSWERED, ZORIGINATED, ZFACE_TIME_DATA FROM ZCALLRECORD ORDER BY ZDATE DESC");
				newCallDB = true;
			}
			catch (Exception e) {
				stmt = callHistoryConn.prepareStatement("SELECT address, date, duration, flags FROM call ORDER BY date DESC");
				newCallDB = false;
			}
			ResultSet results = stmt.executeQuery();
			DateFormat formatter = getShortDateFormatter();
			while (results.next()) {
				total++;
				// Rows past the trial limit are still counted so the footer can report the full
				// total.
				if (trial && total > limit) continue;
				String address = results.getString(1);
				long date = results.getLong(2);
				long duration = results.getLong(3);
				
				String displayName = address; // raw phone # by default
				byte[] thumb = null;
				String orgz = null;				
				String suffix = ScavengerUI.getPhoneSuffix(address);
				// The lookup runs only when a suffix could be derived and the address book is
				// open; only the first matching record_id is used.
				if (suffix != null && rowNumStmt != null) { //change display name to match what's in address book
					rowNumStmt.setString(1, suffix);
					ResultSet contacts = rowNumStmt.executeQuery();
					if (contacts.next()) {
						long rownum = contacts.getLong(1);
						Map<String, Object> hm = AddressBookData.getContactInfoForNum(abConn, abiConn, rownum);
						String first = ((String) hm.get("first"));
						String last = ((String) hm.get("last"));
						orgz = ((String) hm.get("org"));
						thumb = (byte[]) hm.get("thumb");
						// The display name falls back to the raw address inside formatDisplayName;
						// the org and thumbnail come from the same contact lookup.
						displayName = AddressBookData.formatDisplayName(first, last, null, address);
					}
					contacts.close();
				}
				//details
				String callType = "No Answer";
				// New layout: an outgoing call counts as "Outgoing" only if answered, while an
				// incoming call counts as "Incoming" only if its duration is above zero, else
				// "Missed".
				if (newCallDB) {
					boolean answered = results.getBoolean(4);
					boolean outgoing = results.getBoolean(5);
					if (outgoing) {
						if (answered) 
							callType = "Outgoing";
						else
							callType = "No Answer";
					}
					else {//incoming
						if (duration > 0) callType = "Incoming";
						else callType = "Missed";
					}
					// A non-zero ZFACE_TIME_DATA marks a FaceTime call; a SQL NULL reads as 0
					// here.
					long ft = results.getLong(6);
					if (ft != 0L) {
						callType += " Facetime";
					}
				}
				else {
					// Old layout packs direction and type into flags: bit 1 means outgoing, bit 16
					// means FaceTime. For example flags 17 with duration 30 gives "Outgoing
					// Facetime", and flags 0 with duration 0 gives "Missed".
					long flags = results.getLong(4);
					if ((flags & 1L)  > 0) { //bit set for outgoing
						if (duration > 0) callType = "Outgoing";
						else callType = "No Answer";
					}
					else {
						if (duration > 0L) callType = "Incoming";
						else callType = "Missed";
					}
					if ((flags & 16L)  > 0) {
						callType += " Facetime";
					}
				}
				try {
				// IOExceptions from the writer are rethrown unchecked so the loop ends and the
				// finally block below still closes every resource.
				htmlWriter.write("<div class=\"growing\">");
				htmlWriter.write("<table>");
				htmlWriter.write("<tr>");
				htmlWriter.write("<td style=\"padding-right:15px; margin-right:15px\">");
				htmlWriter.write("<img width=\"50\" class=\"img img-responsive img-circle\" src=\"data:image;base64,");
					// The contact's thumbnail bytes are written as base64 inline image data; the
					// literal below is used otherwise.
					if (thumb != null) {
						htmlWriter.write(Base64.encodeBase64String(thumb));
					}
					else { //default phone icon
						htmlWriter.write("iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAMAAAAp4XiDAAADBmlDQ1BJQ0MgUHJvZmlsZQAAKJGNlE1IFGEYx/+7jQixBpGZCMXQwSRUJg1SAnPXrzZlW8ZVU4TYnX13d3J2dpqZXVMkQoiOWcfoYkl0kOgUHjp0ykOEkGkXCTpaBJHgJWR7ZmY/ZkmxF2b2N8/H//mYZYCq11FNU7w8kFZNXRwI8DfGJ/jqT6hCDXygE5UMzR8OD9lMsag8HmB307oD6y37+A87NToVJBnqALVJhy9aHHP4qsXTpmYST1ospaJxYo24WY+IPcRPiY8lXRxzcZwZElDVTZyRNJ10vLXEHTkpaWkuEwtqXFaJtyx73JDSFEPzen9bu3DaNAeBrtPAkQ9l24QBLL8ATjWWbU31wMkxYKW9bNsR7f146taMRHubszVfgHr6ms/vNALVj4G9R/n8n2f5/N5zqkF9vFOkrJ4r7tjzEXD6Le58RSzSQezMZJ8OYJH2OHYUGLwPPPkGnHsFnHgDhGuASCe891C8THbHrtOT0WZ0OZky+TZBuMT76dUyPqhKrc18VFF422XwOjOYnmPxVqSVrFSod5wuH1NHhumX5vPeZUZfgT3z8Wgv7RKtxN/jrLfPeo/ELxNyf9BaIF1bCb1/xGHPedkMRhz2jqpKaKjA9WosdL2gyWlmQCzqG7nhvqL9VvRamLiBWJzKDFoxdZTbPZuKjDnsUWZTPaECf9azolX3LMUsaYr9n6fevO8xDgUMMlS6q+AhYgABtECDjgwS5JEpQiYrs2N0YgNT+0YqCLuYJ/825WzbObeRpWwraxSBEOabSwq88EX4KWwIi8KS8GOhIdtU9szrN2Vp7eEv0rUqF3UL3kJPjr5Edf3kVZAka7o0k+Hq1NVdQl1oKCtZNdiD0K5rSuaq1IKYrTRlV8rZPoPufle1g7ZHsatzb+vLtTa4lcl13+pcxa4y/0zFSlNVPpfj3PmMO8Nd4IJcB9cJnrvCdXNdXC89XeaGShkjpCJj2lYyEKUsFTPk1SremRML59tin9oBpjJdlnjrGxrWMwlZYa7P3CHu/zx/AbhwDd9yRqGKAAAACXBIWXMAAAsTAAALEwEAmpwYAAACf1BMVEX///8AAAAAAACAgIBAQEBmZmZtbW05OTlVVVVdXV1AQEBiYmJmZmZgYGBaWlpVVVU2NjYzMzM9PT1hYWFdXV1VVVU7OztYWFhVVVVVVVVSUlJYWFhiYmJXV1dVVVVXV1c5OTk2NjY5OTk6OjpSUlI5OTlSUlJgYGA6OjpSUlJSUlJaWlpUVFQ4ODhTU1NgYGA3NzdiYmJaWlo5OTk6OjpeXl44ODhUVFQ3NzdTU1M4ODhPT09XV1c4ODhcXFw3Nzc6OjpTU1M4ODg5OTlaWlo4ODhbW1tUVFQ5OTleXl45OTk5OTk4ODhaWlpeXl5TU1M6Ojo5OTk4ODg5OTlfX185OTlSUlJSUlJWVlY6OjpSUlJRUVFcXFxISEhKSkpeXl5aWlpdXV09PT1PT09PT09eXl5SUlJbW1tdXV09PT1CQkI6OjpdXV1bW1s6OjpSUlJcXFxCQkJBQUFRUVFPT086OjpRUVFWVlY7OztWVlZOTk5QUFA7OztPT09XV1ddXV07Ozs7OztbW1s7OztcXFxXV1dOTk5YWFhcXFxNTU1SUlJWVlZYWFhPT09VVVU/Pz9WVlZQUFBNTU1OTk5QUFA9PT1NTU1bW1s9PT09PT0/Pz9bW1tVVVU9PT1NTU1PT09OTk5dXV1cXFxbW1s+Pj5fX18+Pj5KSkpRUVFSUlJXV1c9PT0+Pj4/Pz9AQEBBQUFCQkJDQ0NERERFRUVGRkZHR0dISEhJSUlKSkpLS0tMTExNTU1OTk5PT09QUFBRUVFSUlJTU1NUVFRVVVVWVlZXV1dYWFhaWlpbW1tcXFxdXV1eXl5fX19gYGBhYWFjY2NmZmZnZ2dqamptbW1ubm6szOukAAAAq3RSTlMAAQICBAUHCQkLDA0PEBESExQVFRYYGhobHh8gIiMkKS0vMTU1Njg4Pj5BQUNEREVGRkdIS0xbW1xcZGdnaWlqamxtb29yc3R1dXh5enp6e3x9f4GBgoKDg4WGh4iKioqLkZOVl5ucnZ2goqOlpqirq6+wtLi5ubq/wMPDxsjKzM/Q0NPT1Nna2tzd4uLj4+Xn6erq6uvr7O3u7u7x8vLz9PX2+fr6+/39/f7kMHEMAAADN0lEQVRIx8WWz28bVRDHvzO7a7ulLoU4dSrygyZQVUqVhB6gVAhaCQnEiQMSR/4Bbtz6p3Dl2gMSR1RVoNJWQg0QcCPaRIiqTUsTlDiYOuv33nw5eG3HdsL6BHPY1c6bj+bHzpv3gP9C5CBl+WxlLImL8fbVvw9YjQ/QVS4tjD8XnaWtbi8/HMnLax+/pSVVpblW7fPvh9ajIc3iZwuqreCfNfaafqJ0Iwwa6KAi+XA6tJriGo3ms1ZwlxaRi8zOO2e6u5sGMzPvLuSnP1NN0XKAiChoNnOskYfMGpxFsSiEZqQLuV5IQxwJSJAgzOUiqwIVy3CAKXORPwF2HYowzS/yKQOsLQSByliul0n03ECAF0q5yIaA2Bf/7l+5gW1pXwPKZj6y/qN2W5WC+BfmtmW6MV8mQKFAJP7qyzTXC1ZWVYB2QhJ9vZvflsDNqFszufMbRkF+rQlAEoQuN0dCNmvSaRf5acS9H4wkADBEGMnL1JmQpWLh/SMYYe/PfHLePAHQoK+MbdTzJsypy+9WAy0QgEYi8ZNr1zf+DTnz9tJSPRhAUNoNUyreXf723iHI9NzFhamSfwx4ydSMrDQR9h6u3Fp/MIRULyzMvVyIYHs7UHi0GyBGSMY0gkt/X1+5/Ucf8uZH55KC0ECrGxJxAUCcBM9imSoq5tzPV2/tq9h7V04WNbhgweADGCeB0CPmiKJYMB9M48o7m+td5I0rlpg3mplRPEjPWC3QoIVgNKMFRuHi/UcZMvFpWS2YGUljNo4EJIEEBpJmNBM39UOjjXxw2YvRmIkYBSABIoo6ajMyVOo1QIHSUmDLe+sIFaIkoaIaOtoQXGq2WAJiYPI0Sb//HwmzhqHv7GgCENjpyTUoUC0bs1HXE8j+72zL0cpVQIFZ9k2hw883gpwDFCjzoCOWHDBvP46102dvmQMWYP+LRSAGmsKedZeRfmNQAEDqgAI3nsQgORT4UKREtPYNEAFPHx+fUGH+rSKSO1/cz+py8tzrr54QEuBhVxARbq19t7rdK+XRl6bnx8ePF4Yq2/berG89rT14lA5UX088/2JSLESqsYhojBZIOlrYS1s7O/X8yP9v+Qeck/CDH0bsaAAAAABJRU5ErkJggg==");
					}
				htmlWriter.write("\" />");
				htmlWriter.write("</td><td>");
				htmlWriter.write("<h4>" + escapeHtml(displayName) + "</h4>");
				if (orgz != null) {
					htmlWriter.write("<div style=\"color:#BBB\">"+ escapeHtml(orgz)+ "</div>");
				}
				htmlWriter.write("</td></tr>");
				// The raw address is shown as an extra line only when a contact name replaced it.
				if (address != null && !(displayName.equals(address))) {
					htmlWriter.write("<tr><td></td><td>"+ escapeHtml(address) +"</td></tr>");
				}
				String dateStr;
				// Both branches treat the timestamp as seconds and multiply by 1000 for
				// java.util.Date; new-layout values are first passed through
				// PDB.normalizedTimestamp.
				if (newCallDB) {//new style timestamps need normalizing
					dateStr = formatter.format(new Date(PDB.normalizedTimestamp(date)*1000L));
				}
				else {//unix timestamp
					dateStr = formatter.format(new Date(date*1000L));
				}
				htmlWriter.write("<tr><td></td><td>"+ dateStr +"</td></tr>");
				htmlWriter.write("<tr><td></td><td>"+ callType +"</td></tr>");
				// Zero-length calls, such as missed ones, get no duration line.
				if (duration > 0L) {
					htmlWriter.write("<tr><td></td><td> "+ convertSecondsToWords(duration) +"</td></tr>");
				}
				htmlWriter.write("</table></div><hr/>");
				} catch (IOException ioe) {
					throw new RuntimeException(ioe);
				}
			}

			writeTrialFooter(htmlWriter, limit, "contacts", total, actualUDID, trial);
			closeBootstrapHeadersAndWriter(htmlWriter);
			} finally {
			// Cleanup runs even if the query loop throws: the writer and call history connection
			// close first, then the prepared statement, then the photos connection.
			htmlWriter.close();
			if (callHistoryConn != null) {
				callHistoryConn.close();
			}
			if (rowNumStmt != null) {
				rowNumStmt.close();
			}
			if (abiConn != null) {
				abiConn.close();
			}
			if (abConn != null) {
				// unformat is removed before the address book connection closes; a failure here is
				// only printed so the close still happens.
				try {
					Function.destroy(abConn, "unformat");
				} catch (Throwable t) {
					System.out.println(t);
					t.printStackTrace();
				}
				abConn.close();
			}
			}
			return htmlTempFile;
		} catch (Exception e) {
			// Every checked failure, including SQL errors, reaches the caller as an unchecked
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Escapes the five HTML-special characters so contact and address text cannot break the
	 * markup; null input returns null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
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
	 * assume seconds as input
	 * @param seconds
	 */
	public static String convertSecondsToWords(long seconds)
	{
	   // Below a minute only seconds are shown, e.g. 45 gives "45 seconds"; 125 gives "2 minutes,
	   // 5 seconds". Negative input also lands here.
	   if  (seconds < 60L) return (seconds+ " seconds");
	   else if (seconds < 60L*60L) {
		   return ((seconds/60L)+ " minutes, "+ (seconds%60L) + " seconds");
	   }
	   else {//assume hours
		   // For 3725 seconds: hours = 1, (3725 - 3600) / 60 = 2 minutes, and 3725 % 60 = 5
		   // seconds, giving "1 hours, 2 minutes, 5 seconds". Units are always plural.
		   long hours = seconds/3600L;
		   return (hours + " hours, "+ ((seconds - hours*3600L)/60L) + " minutes, "+ (seconds%60L)+ " seconds");
	   }
	}
}
