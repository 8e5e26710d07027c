/*
 * Finds Messages attachment files in the backup that no row of the SMS database's attachment table
 * refers to any more. It writes them as XML entries with thumbnail, name, size and date, followed
 * by a total, and returns them. generateReport opens the SMS database through getSMSConn and
 * checks that an attachment table exists. It then walks every MediaDomain record under Library/SMS
 * and looks up the record's directory with a LIKE query. Records with no match are collected,
 * sorted by time3 and reported; when none are found, no XML is written at all.
 */
import java.io.File;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.lang3.StringEscapeUtils;

public class ReportSMSOrphans
    extends Report
{
    @Override
    public String getReportName()
    {
        return "SMS Orphans";
    }

    @Override
    public String getReportIntroductionText()
    {
        return "We found the following files in your Messages app attachments folder that were deleted in the Messages app, but weren't"
            + " fully deleted off of the phone. There is not a good way to delete these files yourself.";
    }

    /**
     * Fills xmlOutput only; output is not written here. Progress is reset to zero and the status
     * line is set before any database work.
     */
    @Override
    public ArrayList<MBDB.Record> generateReport(ArrayList<MBDB.Record> mbdb, File backupFolder, org.apache.commons.lang3.tuple.ImmutablePair<Keybag, Boolean> keybagPair, Writer output, Writer xmlOutput, PhoneReport ui)
    {
        try
        {
            ui.incrementPhaseProgressToPercent(0.0);
            ui.updatePrimaryStatusText("Looking for text message wasted space.");

            // ok, we need the list of sms attachments to see if the dirs exist.
            Connection smsConn = getSMSConn(backupFolder, keybagPair, mbdb);
            // Without an SMS connection the method fails; the exception is caught below and
            // rethrown wrapped in another RuntimeException.
            if (smsConn == null)
                throw new RuntimeException("No SMS file?");

            Statement s = smsConn.createStatement();
            // Checks sqlite_master for a table named exactly attachment; a database without it
            // gets a console note and an empty result, with no XML written.
            ResultSet tableNames = s.executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='attachment'");
            if (!tableNames.next())
            {
                System.out.println("*******Not a compatible sms database, so we couldn't clean the sms orphans.");
                tableNames.close();
                s.close();
                return new ArrayList<>();
            }

            tableNames.close();
            s.close();

            ArrayList<MBDB.Record> retVal = new ArrayList<>();

            // One prepared statement is reused for every candidate record, and its parameters are
            // cleared before each run.
            PreparedStatement inAttachmentFilename = smsConn.prepareStatement("select ROWID from attachment WHERE filename LIKE ?");

            for (int ridx = 0; ridx < mbdb.size(); ++ridx)
            {
                MBDB.Record record = mbdb.get(ridx);
                // Only non-empty, non-directory files in MediaDomain whose path starts with
                // Library/SMS are candidates; a null domain or path is skipped.
                if (!record.isDirectoryOrEmpty() && record.domain != null && record.path != null && record.domain.equals("MediaDomain") && record.path.startsWith("Library/SMS"))
                {
                    // keep only the directory part of the path below "SMS/"
                    String choppedPath = record.path;
                    // Example: Library/SMS/Attachments/ab/01/IMG_1.jpg has SMS/ at index 8, so the
                    // substring from 12 is Attachments/ab/01/IMG_1.jpg, and cutting at the last
                    // slash leaves Attachments/ab/01. A path with nothing after SMS/, or with no
                    // SMS/ at all, is skipped.
                    int smsSlashEnd = choppedPath.indexOf("SMS/");
                    if (smsSlashEnd >= 0 && choppedPath.length() > smsSlashEnd + 4)
                    {
                        choppedPath = choppedPath.substring(smsSlashEnd + 4);
                        int lastSlash = choppedPath.lastIndexOf("/");
                        // Files directly under SMS/, such as a database file, have no slash left
                        // and are never checked.
                        if (lastSlash >= 0)
                        {
                            choppedPath = choppedPath.substring(0, lastSlash);
                            System.out.println("Our chopped path is: " + choppedPath);

                            inAttachmentFilename.clearParameters();
                            // The directory is wrapped in percent signs so that it matches
                            // anywhere inside a stored filename.
                            inAttachmentFilename.setString(1, "%" + choppedPath + "%");

                            ResultSet rs = inAttachmentFilename.executeQuery();
                            // A record is an orphan only when the query returns no row at all; a
                            // single matching attachment keeps it.
                            boolean shouldRemove = !rs.next();
                            rs.close();

                            if (shouldRemove)
                                retVal.add(record);
                        }
                    }
                }
            }

            inAttachmentFilename.close();
            inAttachmentFilename = null;

            // When no orphans were found, nothing is written, not even the smsorphans element.
            if (retVal.size() > 0)
            {
                long total = 0;
                xmlOutput.write("<smsorphans>");

                // Orders the orphans by ascending time3.
                Collections.sort(retVal, new Comparator<MBDB.Record>() {
                    @Override
                    public int compare(MBDB.Record r1, MBDB.Record r2)
                    {
                        return (int)(r1.time3 - r2.time3);
                    }
                });

                for (MBDB.Record record : retVal)
                {
                    // total sums each file's real size in the backup folder and is written once,
                    // as totalsize, after the loop.
                    total += record.getRealFileSize(backupFolder);
                    xmlOutput.write("<orphan>");
                    // The thumb element appears only when a source string comes back.
                    String src = maybeImageExGraphicSrc(record, backupFolder, keybagPair, mbdb);
                    if (src != null)
                    {
                        xmlOutput.write("<thumb>");
                        xmlOutput.write(src);
                        xmlOutput.write("</thumb>");
                    }
                    xmlOutput.write("<name>");
                    // Only the last path component is shown, XML-escaped.
                    xmlOutput.write(StringEscapeUtils.escapeXml(new File(record.path).getName()));
                    xmlOutput.write("</name>");
                    xmlOutput.write("<size>");
                    xmlOutput.write(CleanerBrowser.byteCountToDisplaySize(record.getRealFileSize(backupFolder)));
                    xmlOutput.write("</size>");

                    xmlOutput.write("<date>");
                    // The date text is whatever toString of the value returned by makeDate
                    // produces.
                    xmlOutput.write(makeDate(record.time3).toString());
                    xmlOutput.write("</date>");
                    xmlOutput.write("</orphan>");
                }
                xmlOutput.write("<totalsize>");
                xmlOutput.write(CleanerBrowser.byteCountToDisplaySize(total));
                xmlOutput.write("</totalsize>");
                xmlOutput.write("</smsorphans>");
            }
            // The returned records are the orphans themselves; the list is empty when none were
            // found.
            return retVal;
        }
        catch (Exception e)
        {
            // Any failure, including database and write errors, reaches the caller unchecked.
            throw new RuntimeException(e);
        }
    }
}
