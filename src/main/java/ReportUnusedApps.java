/*
 * Estimates when each app was last used from the newest file time in the backup. It lists, oldest
 * first, the apps whose newest time is at least about a month old. generateReport builds a
 * per-bundle maximum over all records and sorts bundle IDs by it. It then writes an unused element
 * for each qualifying app that is known to the bundle mapping and not typed System, with name,
 * date, optional icon, disk usage and optional location. Nothing is returned for removal.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringEscapeUtils;

public class ReportUnusedApps
    extends Report
{
    /**
     * Supplies the mapping, display names, icons and location text used for each listed app.
     */
    private BundleInfo bundleInfo = null;

    public ReportUnusedApps(BundleInfo bi)
    {
        bundleInfo = bi;
    }

    @Override
    public String getReportName()
    {
        return "Infrequently-Used Apps";
    }

    @Override
    public String getReportIntroductionText()
    {
        return "We've estimated the last time each of your apps were opened based on files in the backup. Review this list of infrequently-used apps to help you remove apps you no longer use.";
    }

    @Override
    public ArrayList<MBDB.Record> generateReport(ArrayList<MBDB.Record> mbdb, File backupFolder, org.apache.commons.lang3.tuple.ImmutablePair<Keybag, Boolean> keybagPair, Writer output, Writer xmlOutput, PhoneReport ui)
    {
        try
        {
            ui.incrementPhaseProgressToPercent(0.0);
            ui.updatePrimaryStatusText("Looking for unused apps.");
            // find the newest file time per bundle id.
            Map<String, Long> bundleIDToDate = new TreeMap<>();
            for (MBDB.Record r : mbdb)
            {
                // Records whose domain yields no bundle ID are not counted.
                String bundleID = getBundleFromDomain(r.domain);
                if (bundleID == null)
                    continue;

                // The later of time1 and time2 is taken per record and stored only if it is later
                // than the value already held, so each entry ends as the maximum over all of that
                // bundle's records.
                long newest = Math.max(r.time1, r.time2);
                Long currDate = bundleIDToDate.get(bundleID);
                if (currDate != null)
                    newest = Math.max(currDate, newest);
                bundleIDToDate.put(bundleID, new Long(newest));
            }

            // sort bundleids, oldest first
            ArrayList<String> appsByLastMod = new ArrayList<>(bundleIDToDate.keySet());
            // Every sorted ID comes from the map's key set, so both lookups return values. Ties
            // keep the TreeMap's alphabetical order because Collections.sort is stable.
            Collections.sort(appsByLastMod, new Comparator<String>()
            {
                @Override
                public int compare(String bi1, String bi2)
                {
                    Long d1 = bundleIDToDate.get(bi1);
                    Long d2 = bundleIDToDate.get(bi2);

                    return d1.compareTo(d2);
                }
            });

            // 2629740000 ms is 2,629,740 seconds, so the cutoff is about 30.4 days before now.
            Date markDate = new Date(System.currentTimeMillis() - 2629740000L); // about one month

            Map<String, NSDictionary> bimapping = bundleInfo.getMapping();

            // print out data
            xmlOutput.write("<unusedApps>");
            for (String bi : appsByLastMod)
            {
                Long dateLong = bundleIDToDate.get(bi);
                Date date = makeDate(dateLong);
                // Apps whose newest time falls on or before the cutoff are listed, and the sort
                // makes them appear oldest first.
                if (date.compareTo(markDate) <= 0)
                {
                    NSDictionary appInfo = bimapping.get(bi);
                    // Bundle IDs absent from the mapping are skipped, as are apps whose
                    // ApplicationType is System; a missing ApplicationType counts as not System.
                    if (appInfo != null)
                    {
                        NSObject maybeKind = appInfo.objectForKey("ApplicationType");
                        if (maybeKind == null || !maybeKind.toString().equals("System"))
                        {
                            // escapeXml passes null through, so an app with no display name gets
                            // no entry.
                            String display = StringEscapeUtils.escapeXml(bundleInfo.getDisplayNameForBundleID(bi));
                            if (display != null)
                            {
                                String displayDate = formatDate(date);
                                String icon = bundleInfo.getBundleIcon(bi);

                                xmlOutput.write("<unused><name>");
                                xmlOutput.write(display);
                                xmlOutput.write("</name><date>");
                                xmlOutput.write(displayDate);
                                xmlOutput.write("</date>");
                                if (icon != null)
                                {
                                    xmlOutput.write("<icon>");
                                    xmlOutput.write(icon);
                                    xmlOutput.write("</icon>");
                                }
                                xmlOutput.write("<size>");
                                NSNumber n1 = (NSNumber)appInfo.objectForKey("StaticDiskUsage");
                                NSNumber n2 = (NSNumber)appInfo.objectForKey("DynamicDiskUsage");
                                // A missing StaticDiskUsage or DynamicDiskUsage counts as zero;
                                // for example, 1,000,000 and 250,000 give 1,250,000 bytes to
                                // format.
                                long l1 = n1 == null ? 0 : n1.longValue();
                                long l2 = n2 == null ? 0 : n2.longValue();
                                xmlOutput.write(CleanerBrowser.byteCountToDisplaySize(l1 + l2));
                                xmlOutput.write("</size>");

                                // The location element is written, XML-escaped, only when a
                                // description exists.
                                String location = bundleInfo.getLocationDescription(bi);
                                if (location != null)
                                {
                                    xmlOutput.write("<location>");
                                    xmlOutput.write(StringEscapeUtils.escapeXml(location));
                                    xmlOutput.write("</location>");
                                }

                                xmlOutput.write("</unused>");
                            }
                            else
                                display = StringEscapeUtils.escapeXml(bi);
                        }
                    }
                }
            }
            xmlOutput.write("</unusedApps>");
            // The report only writes XML; it always returns an empty list and rethrows any failure
            // unchecked.
            return new ArrayList<>();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
