/*
 * Builds an HTML report of recently used mail and SMS/iMessage contacts from the Recents SQLite
 * database in a backup, along with its write-ahead log. The constructor locates both database
 * records, and the main database alone decides whether the summary is enabled. getHTMLForSummary
 * opens the database and queries recents newest first. It writes one HTML row per contact to a
 * temp file, with an icon, the escaped name and address, the sending address and a list of dates.
 * In trial mode it renders only the first few rows but still counts all of them for the footer.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/*
        Summary of recently used contacts, read from the Library/Mail/Recents
        database (together with its write-ahead log Recents-wal).  Covers both
        email and iMessage/SMS contacts.
 */
 

public class MailRecentsSummary extends ScavengerHTMLSummary
{
    /**
     * Main Recents database record; when null, the summary is disabled and never reads the
     * database.
     */
    private MBDB.Record recentsDB;
    /**
     * Write-ahead log record, passed alongside the main database when connecting; it may be null
     * because enabling does not depend on it.
     */
    private MBDB.Record recentsDB_wal;

    public MailRecentsSummary(ArrayList<MBDB.Record> mbdb, File backupFolder)
    {
        recentsDB = MBDB.findRecord("HomeDomain", "Library/Mail/Recents", mbdb);
        recentsDB_wal = MBDB.findRecord("HomeDomain", "Library/Mail/Recents-wal", mbdb);
        isEnabled = (recentsDB != null);
    }

    @Override
    public String getTitle()
    {
        return "Recently Used Contacts";
    }

    @Override
    public String getImageName()
    {
        return "contacts.png";
    }

    @Override
    public String getLoadingTitle()
    {
        return "Accessing Mail and Messages Recents";
    }

    @Override
    public String getLoadingMessage()
    {
        return "Reading Recent Contacts...";
    }

    @Override
    public String getDefaultSaveName()
    {
        return "mail_recents.html";
    }
    
    @Override
    public File getHTMLForSummary(Keybag keybag, boolean isTrial, File backupFolder, String actualUDID) throws IOException
    {
        BufferedWriter htmlWriter = null;
        try
        {
            // Trial cap: with isTrial, only rows 1 to 3 are written, while numContactItems keeps
            // counting every row so the footer can report the full total.
            int limit = 3;
            int numContactItems = 0;
            File htmlTempFile = File.createTempFile("mail_recents", ".html");
            // The report is a temp file that is removed when the JVM exits, so callers must copy
            // it elsewhere if they want to keep it.
            htmlTempFile.deleteOnExit();
            htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Phone Backup Viewer Contacts");

            Connection recentsConn = SqliteJDBC.connectToDB(recentsDB, recentsDB_wal, backupFolder, keybag);
            
            // With no connection, an error notice replaces the contact rows and the footer is
            // still written with a count of zero.
            if (recentsConn == null)
            {
                htmlWriter.write("<p>There was an error reading the mail-recents database file in this backup. Please let us know if you see this error!</p>");
                htmlWriter.write("<a href=\"http://helpdesk.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
            }
            else
            {
                Statement recentsStmt = recentsConn.createStatement();
                ResultSet recents = null;
                try
                {
                    // Simple query tried first; if it throws, the fallback keeps columns 1 to 6 in
                    // the same order, so the index-based reads below work with either query, and
                    // its seventh column is never read.
                    recents = recentsStmt.executeQuery("SELECT display_name, bundle_identifier, address, sending_address, dates, last_date FROM recents ORDER BY last_date DESC");
                }
                catch (SQLException sqle)
                {
                    // fallback query that joins the contacts table, and includes additional information
                    recents = recentsStmt.executeQuery("SELECT recents.display_name, bundle_identifier, address, sending_address, dates, last_date, contacts.display_name FROM recents LEFT OUTER JOIN contacts on (contacts.recent_id = recents.ROWID) WHERE " +
                        " (bundle_identifier = 'com.apple.mobilemail' OR " +
                        "  bundle_identifier = 'com.apple.MobileSMS') " +
                        " AND original_source != 'com.apple.imdpersistence.IMDPersistenceAgent'" +
                        " ORDER BY last_date DESC");
                }

                // Icons are copied once per report and shared by every row of the same type.
                String emailThumbFile = copyResFile("res/sent.png", "email");
                String smsThumbFile = copyResFile("res/sms.png", "sms");

                DateFormat formatter = getShortDateFormatter();

                while (recents.next())
                {
                    // Counted before the trial check. For example, 10 rows in trial mode write
                    // rows 1 to 3, skip 4 to 10, and leave numContactItems at 10.
                    numContactItems++;

                    if (isTrial && (numContactItems > limit))
                        continue;

                    String displayType = null;
                    String displayAddress = null;
                    String displayName = null;
                    String displayIcon = null;
                    String fromAddress = null;


                    // The bundle identifier picks both the label and the icon, and only the two
                    // known identifiers get an icon. A null identifier and any other value are
                    // labelled as unknown types.
                    String type = recents.getString(2);
                    
                    if (type == null)
                    {
                        displayType = "Unknown Contact Type";
                    }
                    else if (type.equals("com.apple.mobilemail"))
                    {
                        displayType = "Email";
                        displayIcon = emailThumbFile;
                    }
                    else if (type.equals("com.apple.MobileSMS"))
                    {
                        displayType = "SMS/iMessage";
                        displayIcon = smsThumbFile;
                    }
                    else
                    {
                        displayType = "Unknown Contact Type: " + type;
                    }

                    htmlWriter.write("<div class=\"row\">");
                    htmlWriter.write("<div class=\"col-xs-2 col-sm-2 col-md-2 col-lg-2\">");
                    htmlWriter.write("<img class=\"img img-responsive\" src=\"" + Util.imgSrcUrl(displayIcon) + "\"/>");
                    htmlWriter.write("</div>");
                    htmlWriter.write("<div class=\"col-xs-10 col-sm-10 col-lg-10 col-md-10\" style=\"white-space:normal;\">");

                    // The name heading is shown only when an address exists, so a row without an
                    // address shows no name even if one is stored.
                    displayAddress = SqliteJDBC.getEmojiSafeString(recents, 3);

                    if (displayAddress != null)
                    {
                        displayName = SqliteJDBC.getEmojiSafeString(recents, 1);
                        if (displayName != null)
                        {
                            htmlWriter.write("<h3>");
                            htmlWriter.write(escapeHtml(displayName));
                            htmlWriter.write("</h3>");
                        }

                        htmlWriter.write("<h4>");
                        htmlWriter.write(escapeHtml(displayAddress));
                        htmlWriter.write("</h4>");
                    }

                    htmlWriter.write("<p>");

                    htmlWriter.write(escapeHtml(displayType));

                    // The sending address is appended when present. A mail row without one gets an
                    // explanatory note, while an SMS row without one gets nothing extra.
                    fromAddress = SqliteJDBC.getEmojiSafeString(recents, 4);
                    if (fromAddress != null)
                    {
                        htmlWriter.write(" connected to ");
                        htmlWriter.write(escapeHtml(fromAddress));
                    }
                    else if ("com.apple.mobilemail".equals(type))
                    {
                        htmlWriter.write(" with no sent-from address, possibly sent from a computer. ");
                    }

                    htmlWriter.write("</p>");

                    // The dates column is read as colon-separated numbers, each parsed as
                    // milliseconds since the epoch. For example, "1500000000000:1500000100000"
                    // gives two list items under the plural heading.
                    String dates = recents.getString(5);
                    if (dates != null)
                    {
                        String[] dateList = dates.split(":");

                        htmlWriter.write("<p>");
                        if (dateList.length > 1)
                        {
                            htmlWriter.write("Dates of communication:");
                        }
                        else
                        {
                            htmlWriter.write("Date of communication:");
                        }

                        htmlWriter.write("<ul>");
                        // An unparsable entry becomes "???" and the loop goes on. An empty string
                        // splits into one empty entry, so it shows as a single "???" under the
                        // singular heading.
                        for (int i = 0; i < dateList.length; i++)
                        {
                            htmlWriter.write("<li>");

                            try
                            {
                                long time = Long.parseLong(dateList[i]);
                                htmlWriter.write(formatter.format(new Date(time)));
                            }
                            catch (NumberFormatException nfe)
                            {
                                htmlWriter.write("???");
                            }

                            htmlWriter.write("</li>");
                        }

                        htmlWriter.write("</ul>");
                        htmlWriter.write("</p>");
                    }

                    htmlWriter.write("</div></div><hr/>");

                }
                recents.close();
                recentsStmt.close();
                recentsConn.close();
            }

            // Runs on both the success and the no-connection paths, receiving the cap and the full
            // row count so it can describe what the trial omitted.
            writeTrialFooter(htmlWriter, limit, "recently used contacts", numContactItems, actualUDID, isTrial);

            return htmlTempFile;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            // The finally block closes the page markup and the writer even when building the
            // report fails partway.
            if (htmlWriter != null)
                closeBootstrapHeadersAndWriter(htmlWriter);
        }
    }

    /**
     * Replaces the five HTML-special characters with entities and copies everything else, so `A &
     * "B"` becomes `A &amp; &quot;B&quot;`. Callers check for null before calling, because
     * text.length() would throw on null.
     */
    private static String escapeHtml(String text)
    {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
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
     * Copies a classpath resource, loaded relative to Util, into a new temp .png that is deleted
     * on JVM exit. It returns the file's absolute path for use in image tags, and tempPrefix only
     * names the temp file.
     */
    private String copyResFile(String resLocation, String tempPrefix) throws IOException
    {
        InputStream inStream = Util.class.getResourceAsStream(resLocation);
        File outFile = File.createTempFile(tempPrefix, ".png");
        outFile.deleteOnExit();
        FileOutputStream outStream = new FileOutputStream(outFile);
        PDB.copyFileStreams(inStream, outStream);
        inStream.close();
        outStream.close();
        return outFile.getAbsolutePath();
    }
}
